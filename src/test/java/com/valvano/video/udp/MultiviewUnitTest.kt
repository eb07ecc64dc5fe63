/*
 * Runs the app's JSON command channel against a MultiviewUnit. MultiviewLiveData scans for the
 * unit, LkCommand sends through the same UDP client, and the unit records what it is sent and what
 * it holds. setUp points the broadcast at the unit, starts observing and scanning, then hands the
 * client to LkCommand; tearDown undoes each step and closes the unit. Each test first waits for
 * the scan to list the unit, then issues commands and awaits their effect at the unit, in LiveData
 * posts or in callbacks. The sleeping clock shadow keeps the scan loops from spinning while the
 * tests wait.
 */
package com.valvano.video.udp

import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.valvano.matrix.livedata.IrLiveData
import com.valvano.matrix.livedata.PlayinfoLiveData
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.testing.await
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import com.valvano.video.model.BaseMsgMode
import com.valvano.video.model.CaptureIrRsp
import com.valvano.video.model.PlayerInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.multiview.MultiviewUnit
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The JSON channel as MatrixActivity joins it: MultiviewLiveData scans with its UdpSocketClient,
 * which LkCommand also uses, against the multiview unit stand-in on 127.0.0.41.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSleepingSystemClock::class])
class MultiviewUnitTest {
    private val unitIp = "127.0.0.41"
    private val wsPort = 18941
    /**
     * Read when the test object is built, before setUp, so tearDown can restore it.
     */
    private val defaultBroadcast = LkConfig.broadcastIp
    private lateinit var unit: MultiviewUnit
    private lateinit var live: MultiviewLiveData
    private val posted = CopyOnWriteArrayList<BaseMsgMode>()
    /**
     * Keeps every message MultiviewLiveData posts, in a copy-on-write list so await can read it
     * while posts are added.
     */
    private val observer = Observer<BaseMsgMode> { posted.add(it) }

    @Before
    fun setUp() {
        // Scan broadcasts go straight to the unit's address.
        LkConfig.broadcastIp = unitIp
        unit = MultiviewUnit(unitIp, wsPort)
        live = MultiviewLiveData.get()
        // observeForever has no lifecycle owner, so the observer stays until tearDown removes it.
        live.observeForever(observer)
        live.startScan()
        // From here LkCommand's commands and the scan share one client.
        LkCommand.setSocketClient(live.udpUtil)
    }

    @After
    fun tearDown() {
        live.removeObserver(observer)
        live.closeConnect()
        live.release()
        LkCommand.setSocketClient(null)
        unit.close()
        LkConfig.broadcastIp = defaultBroadcast
    }

    /**
     * Polls LkCommand.getMultiviews() until the scan lists a device at unitIp, and returns that
     * device.
     */
    private fun scanUnit(): DeviceInfo =
        await("the unit in LkCommand.getMultiviews()") { LkCommand.getMultiviews().firstOrNull { it.ipAddress == unitIp } }

    @Test
    fun scanFindsTheUnit() {
        val info = scanUnit()
        assertTrue(info.isRxPro)
        assertEquals(unit.name, info.name)
        assertTrue(info.featIrin())
    }

    @Test
    fun windowsOnceSetAreWhatTheUnitHolds() {
        val info = scanUnit()
        val window = PlayerInfo(gruopIp = "239.0.0.3", index = 2, x = 960f, y = 0f, width = 960, height = 540, gruopId = 3)
        LkCommand.setMultiview(info, window) { _, _, _ -> }
        // beside the full-screen window the unit starts with
        val held = await("the window at the unit") { unit.windows.takeIf { it.size == 2 } }
        var read: List<PlayerInfo>? = null
        LkCommand.getPlayinfos(info, LkCommand.Callback<List<PlayerInfo>> { data, _, _ -> read = data })
        val infos = await("the unit's player infos") { read }
        assertEquals(held.size, infos.size)
        // Reads the unit's JSON for the new window into a PlayerInfo and compares it with what the
        // app read back, so every field must survive the round trip.
        assertEquals(Gson().fromJson(held[1], PlayerInfo::class.java), infos[1])
        assertEquals(2, infos[1].index)
        assertEquals("239.0.0.3", infos[1].gruopIp)
        assertEquals(960, infos[1].width)
    }

    @Test
    fun theWebSocketGivesTheWindowsTheUnitHolds() {
        val info = scanUnit()
        LkCommand.setMultiview(info, PlayerInfo(index = 0, width = 1920, height = 1080, gruopId = 1)) { _, _, _ -> }
        // Waits for the new group before connecting, so the WebSocket's first list already holds
        // it.
        await("the window at the unit") { unit.windows.takeIf { it[0].get("gruopId").asInt == 1 } }
        val sources = CopyOnWriteArrayList<String>()
        val playinfoObserver = Observer<String> { sources.add(it) }
        PlayinfoLiveData.get().observeForever(playinfoObserver)
        try {
            live.connectServer(unitIp, wsPort)
            val uri = "ws://$unitIp:$wsPort"
            // PlayinfoLiveData posts the URI of the server whose windows arrived. getPlayInfo
            // gives those windows as JSON.
            await("player infos over the WebSocket") { sources.firstOrNull { it == uri } }
            val infos = Gson().fromJson(live.getPlayInfo(uri), Array<PlayerInfo>::class.java)
            assertEquals(unit.windows.map { Gson().fromJson(it, PlayerInfo::class.java) }, infos.toList())
            // a device info that came over the open WebSocket outlasts the scan passes that drop units
            // gone quiet on UDP
            live.udpUtil.setVol(12, info.ipAddress)
            await("the device info over the WebSocket") { MultiviewLiveData.getDevices()!![uri] }
            // Leaves time for scan passes to run before the volume is read again.
            Thread.sleep(2500)
            assertEquals(12, MultiviewLiveData.getDevices()!![uri]?.volNum)
        } finally {
            PlayinfoLiveData.get().removeObserver(playinfoObserver)
        }
    }

    @Test
    fun aVolumeChangeArrives() {
        val info = scanUnit()
        live.udpUtil.setVol(12, info.ipAddress)
        // The unit's own volume, set by the UDP command.
        await("volume 12 at the unit") { unit.volume.takeIf { it == 12 } }
        // MatrixActivity's observer reads the volume from the device infos MultiviewLiveData posts.
        await("a device info with volume 12") {
            posted.firstOrNull {
                (it.code == 100006 || it.code == 100013) && Gson().fromJson(it.data, DeviceInfo::class.java).volNum == 12
            }
        }
    }

    @Test
    fun anIrCaptureReachesIrLiveDataAndIsSentAgain() {
        val info = scanUnit()
        val ir = ByteArray(120) { (it * 7).toByte() }
        unit.seeIr(ir)
        val captures = CopyOnWriteArrayList<CaptureIrRsp>()
        val irObserver = Observer<CaptureIrRsp> { captures.add(it) }
        IrLiveData.get().observeForever(irObserver)
        try {
            var learned: ByteArray? = null
            LkCommand.captrueIr(info, 5) { data, _, _ -> learned = data }
            // The capture is matched by its bytes against what seeIr gave the unit.
            val rsp = await("the capture in IrLiveData") { captures.firstOrNull { it.irdata.contentEquals(ir) } }
            assertEquals(1, rsp.success)
            assertArrayEquals(ir, await("the capture at LkCommand's callback") { learned })
            // what was learned is sent out again through the unit
            LkCommand.sendIr(info, learned) { _, _, _ -> }
            assertArrayEquals(ir, await("the IR sent by the unit") { unit.irSent.firstOrNull() })
        } finally {
            IrLiveData.get().removeObserver(irObserver)
        }
    }

    @Test
    fun uartAndGpioGoThroughTheUnit() {
        val info = scanUnit()
        LkCommand.sendUart232(info, byteArrayOf(1, 2, 3), 9600) { _, _, _ -> }
        LkCommand.setGpio(info, 1, 1) { _, _, _ -> }
        val sent = await("UART and GPIO at the unit") { unit.uartSent.takeIf { it.size == 2 } }
        // One UART message (type 1) and one GPIO message (type 3) are expected. Keying by type
        // relies on the size check above to see both.
        val byType = sent.associateBy { it.get("type").asInt }
        assertEquals(9600, byType.getValue(1).get("baudrate").asInt)
        assertArrayEquals(byteArrayOf(1, 2, 3), Gson().fromJson(byType.getValue(1).get("data"), ByteArray::class.java))
        // GPIO port 1 is sent as 4 - port
        assertArrayEquals(byteArrayOf(3, 1), Gson().fromJson(byType.getValue(3).get("data"), ByteArray::class.java))
    }

    @Test
    fun nameManagerAndUsersAreKeptByTheUnit() {
        val info = scanUnit()
        LkCommand.setDeviceName(info, "Hall", LkCommand.Callback<String> { _, _, _ -> })
        LkCommand.setManager(info, "admin", "pw", 0) { _, _, _ -> }
        LkCommand.addUser(info, "guest", "1234", "admin", "pw") { _, _, _ -> }
        // The three commands go out without waiting on replies. The test waits for the user, sent
        // last, before it checks the name and the manager.
        await("the user at the unit") { unit.users.takeIf { it.isNotEmpty() } }
        assertEquals("Hall", unit.name)
        assertEquals("admin", unit.managerName)
        // The answer lands in deviceAccountsMap under the unit's MAC.
        live.udpUtil.getAccounts(unitIp)
        // the app also asks for them itself once a manager is set, possibly before the user was added
        val accounts = await("the unit's users") { live.udpUtil.deviceAccountsMap[info.deviceMac]?.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("guest"), accounts.map { it.name })
    }

    @Test
    fun setMultiviewRefusesAnRxThatIsNotMultiview() {
        val info = scanUnit()
        // A copy made through JSON, so the scanned info keeps its type. Type 0 makes the copy a
        // plain RX.
        val rx = Gson().fromJson(Gson().toJson(info), DeviceInfo::class.java)
        rx.type = 0
        var status: Int? = null
        LkCommand.setMultiview(rx, PlayerInfo(index = 0)) { _, _, s -> status = s }
        // Checked with no wait, so the refusal must come through the callback before setMultiview
        // returns.
        assertEquals(LkCommand.ERROR_UNSUPPORTED_DEVICE, status)
        Thread.sleep(500)
        // Half a second on, the unit still holds only its starting window, with group -1, so
        // nothing was sent.
        assertEquals(-1, unit.windows.single().get("gruopId").asInt)
    }

    @Test
    fun aReplyWithAnUnknownCodeIsDropped() {
        scanUnit()
        val irBefore = IrLiveData.get().value
        posted.clear()
        // The unknown code goes first, so by the time 100006 has been posted, the unit has also
        // sent 100099.
        unit.notifyApps(100099, unit.deviceInfo().toString())
        unit.notifyApps(100006, unit.deviceInfo().toString())
        await("the known message sent after it") { posted.firstOrNull { it.code == 100006 } }
        assertFalse(posted.any { it.code == 100099 })
        // IrLiveData still holds the same object as before, so the dropped message did not reach
        // it either.
        assertTrue(irBefore === IrLiveData.get().value)
    }
}
