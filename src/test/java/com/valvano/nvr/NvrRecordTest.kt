/*
 * Checks NVR recording through LkCommand's JSON channel against an NvrStandIn with its HTTP side
 * off: clock, disks, NVR scan, starting and stopping a recording, the recording list in
 * NvrAdapter, and RecordActivity setting the clock and recording a TX. setUp starts the NVR, waits
 * out an earlier socket, and gives LkCommand a new UdpSocketClient. tearDown closes the activity,
 * the units, the client and the NVR, and restores the global broadcast address and command port.
 */
package com.valvano.nvr

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valvano.imms.R
import com.valvano.nvr.adapter.NvrAdapter
import com.valvano.nvr.model.SystemTimeMode
import com.valvano.testing.await
import com.valvano.video.CommandUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.LkCommand
import com.valvano.video.udp.RespData
import com.valvano.video.udp.UdpSocketClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.nvr.NvrStandIn
import stubs.units.AvUnit
import stubs.units.UnitStandIn

/**
 * Recording on the NVR stand-in (127.0.0.32) through LkCommand's JSON channel, with the list of
 * recording TXs the main screen shows (NvrAdapter), and the recording screen RecordActivity (a TX
 * unit on 127.0.0.34, replies to 19480).
 */
@RunWith(RobolectricTestRunner::class)
class NvrRecordTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val nvrIp = "127.0.0.32"
    /**
     * This is the TX MAC sent in the direct start and stop commands. The recording list is matched
     * against it.
     */
    private val mac = byteArrayOf(2, 4, 6, 8, 10, -56)
    private lateinit var nvr: NvrStandIn
    private lateinit var client: UdpSocketClient
    private var controller: ActivityController<RecordActivity>? = null
    private var units: UnitStandIn? = null
    /**
     * These are read when the instance is built, before any test changes them, so tearDown can
     * restore both globals.
     */
    private val broadcastIp = LkConfig.broadcastIp
    private val commandPort = CommandUdp.MULTICAST_PORT

    @Before
    fun setUp() {
        nvr = NvrStandIn(nvrIp, tmp.newFolder("nvr"))
        // Only the JSON channel is used here, so the NVR serves no HTTP.
        nvr.serveHttp = false
        nvr.start()
        // A MsgUdp closed before this test holds port 9006 until its 3 s receive timeout, and may
        // take answers meant for the new one; wait it out.
        Thread.sleep(3500)
        client = UdpSocketClient()
        LkCommand.setSocketClient(client)
    }

    @After
    fun tearDown() {
        // The activity and the unit scan are stopped only if this test created them.
        controller?.pause()?.stop()?.destroy()
        units?.let {
            DeviceControl.get().stopScan()
            it.close()
        }
        LkConfig.broadcastIp = broadcastIp
        CommandUdp.MULTICAST_PORT = commandPort
        client.stop()
        LkCommand.setSocketClient(null)
        nvr.close()
    }

    /** RecordActivity, whose scan broadcast reaches the NVR. */
    private fun openRecordActivity(): RecordActivity {
        LkConfig.broadcastIp = nvrIp
        // RecordActivity's scan broadcast and the imms.nvr property both point at the NVR before
        // the activity starts.
        System.setProperty("imms.nvr", nvrIp)
        controller = Robolectric.buildActivity(RecordActivity::class.java).setup()
        return controller!!.get()
    }

    @Test(timeout = 60_000)
    fun recordActivitySetsTheClockOfTheNvrItsScanFinds() {
        // The NVR's clock starts one day behind, so the activity must set it for the wait below to
        // succeed.
        nvr.setClock(System.currentTimeMillis() - 86_400_000L)
        openRecordActivity()
        // The check passes when the NVR's clock is within 5 s of real time.
        await("the NVR's clock set") { if (Math.abs(nvr.now() - System.currentTimeMillis()) < 5_000) true else null }
    }

    @Test(timeout = 60_000)
    fun recordActivityRecordsATxAfterAllTxs() {
        // a TX unit found by DeviceControl, whose scan goes to the same address as the NVR's
        LkConfig.broadcastIp = nvrIp
        // DeviceControl's command port is moved to the port the TX unit replies to. tearDown
        // restores it.
        CommandUdp.MULTICAST_PORT = 19480
        units = UnitStandIn()
        val tx = units!!.add("127.0.0.34", AvUnit.TYPE_TX, "TX Stage", 0, 5)
        // The NVR holds a two-second recording of this TX, in group 5.
        nvr.addRecording(tx.mac, 5, 1_700_000_000_000L, 1_700_000_002_000L)
        DeviceControl.get().scan { }
        await("the TX found") { DeviceControl.get().getDeviceForMac(tx.mac) }

        val activity = openRecordActivity()
        // Scan lists the TX and reads the disks again; All TXs after that
        activity.findViewById<View>(R.id.start).performClick()
        val row = await("the TX's row") { activity.findViewById<RecyclerView>(R.id.deviceRecycler).findViewHolderForAdapterPosition(0) }
        // The wait ends when no callback is pending under 240000 and the activity lists two disks.
        await("the disks") { if (!client.callbackMap.containsKey(240000) && activity.disks.size == 2) true else null }
        activity.findViewById<View>(R.id.getAllTx).performClick()
        // The wait ends when no callback is pending under 232000.
        await("the TXs' answer") { if (!client.callbackMap.containsKey(232000)) true else null }
        row.itemView.findViewById<View>(R.id.startRecord).performClick()
        // the first disk of the list the Record button shows
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val recording = await("the recording") { nvr.activeRecordings().singleOrNull() }
        assertTrue(recording.mac.contentEquals(tx.mac))
        assertEquals("/mnt/sda1", recording.disk)
    }

    private fun startRecording(): RespData {
        var answer: RespData? = null
        // The start is sent with an empty name, group 5 and the zero time that LkTimeUtil gives
        // for now. The answer is parsed as RespData.
        LkCommand.startRecordeVideo(nvrIp, mac, "", 5, 0, LkTimeUtil.getZeroTimeMill(System.currentTimeMillis())) {
            answer = Gson().fromJson(it.message, RespData::class.java)
        }
        // await polls until the callback has filled the answer, then returns it.
        return await("the start answer") { answer }
    }

    @Test(timeout = 60_000)
    fun recordingATxShowsItInTheRecordingListAndStoppingRemovesIt() {
        val adapter = NvrAdapter(RuntimeEnvironment.getApplication())
        adapter.nvrIp = nvrIp
        assertEquals(0, startRecording().status)

        adapter.getRecordingTx()
        await("the TX in the recording list") { adapter.data.firstOrNull { it.mac.contentEquals(mac) } }
        // The single entry in the list carries the group the recording was started with.
        assertEquals(5, adapter.data.single().groupId)

        LkCommand.stopRecordeVideo(nvrIp, mac, 0, adapter.respCallback)
        // After stopping, the recording stays on the NVR among its kept recordings, though no
        // longer among the active ones.
        await("the recording kept on the NVR") { nvr.recordings().singleOrNull() }
        adapter.getRecordingTx()
        await("an empty recording list") { if (adapter.data.isEmpty()) true else null }
        assertTrue(nvr.activeRecordings().isEmpty())
        assertTrue(nvr.recordings().single().mac.contentEquals(mac))
    }

    @Test(timeout = 60_000)
    fun scanFindsTheNvr() {
        val defaultBroadcast = LkConfig.broadcastIp
        LkConfig.broadcastIp = nvrIp
        try {
            // The scan goes to the broadcast address, which is pointed at the NVR for this test
            // only and restored in finally.
            LkCommand.scanNvr { }
            val info = await("the NVR in LkCommand.getNvrs()") { LkCommand.getNvrs().firstOrNull { it.ipAddress == nvrIp } }
            assertTrue(info.isNvr)
        } finally {
            LkConfig.broadcastIp = defaultBroadcast
        }
    }

    @Test(timeout = 60_000)
    fun theClockIsSetAndReadBackAndTheDisksListed() {
        val time = System.currentTimeMillis() - 86_400_000L
        var set = false
        LkCommand.setRecordSystemTime(nvrIp, time) { set = true }
        await("the clock set") { if (set) true else null }
        var clock: SystemTimeMode? = null
        LkCommand.getRecordSystemTime(nvrIp) { clock = Gson().fromJson(it.message, SystemTimeMode::class.java) }
        // The clock read back must lie within 5 s of the time that was set.
        assertTrue(Math.abs(await("the clock") { clock }.time - time) < 5_000)

        var disks: List<DiskModel>? = null
        LkCommand.getDisks(nvrIp) {
            disks = Gson().fromJson(it.message, object : TypeToken<List<DiskModel>>() {}.type)
        }
        // The disks arrive as a JSON list, which a TypeToken turns into DiskModel objects, in the
        // NVR's order.
        assertEquals(listOf("/mnt/sda1", "/mnt/sdb1"), await("the disks") { disks }.map { it.path })
    }

    @Test(timeout = 60_000)
    fun aSecondStartOfTheSameTxIsRefusedWithItsReason() {
        assertEquals(0, startRecording().status)
        val again = startRecording()
        // A second start of the same TX is answered with status 1 and the reason, and the NVR
        // keeps a single active recording.
        assertEquals(1, again.status)
        assertEquals("Recording has started.", again.msg)
        assertEquals(1, nvr.activeRecordings().size)
    }
}
