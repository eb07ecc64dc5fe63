package com.valvano.nvr

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valvano.nvr.adapter.NvrAdapter
import com.valvano.nvr.model.SystemTimeMode
import com.valvano.testing.await
import com.valvano.video.LkConfig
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.nvr.NvrStandIn

/**
 * Recording on the NVR stand-in (127.0.0.32) through LkCommand's JSON channel, with the list of
 * recording TXs the main screen shows (NvrAdapter).
 */
@RunWith(RobolectricTestRunner::class)
class NvrRecordTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val nvrIp = "127.0.0.32"
    private val mac = byteArrayOf(2, 4, 6, 8, 10, -56)
    private lateinit var nvr: NvrStandIn
    private lateinit var client: UdpSocketClient

    @Before
    fun setUp() {
        nvr = NvrStandIn(nvrIp, tmp.newFolder("nvr"))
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
        client.stop()
        LkCommand.setSocketClient(null)
        nvr.close()
    }

    private fun startRecording(): RespData {
        var answer: RespData? = null
        LkCommand.startRecordeVideo(nvrIp, mac, "", 5, 0, LkTimeUtil.getZeroTimeMill(System.currentTimeMillis())) {
            answer = Gson().fromJson(it.message, RespData::class.java)
        }
        return await("the start answer") { answer }
    }

    @Test(timeout = 60_000)
    fun recordingATxShowsItInTheRecordingListAndStoppingRemovesIt() {
        val adapter = NvrAdapter(RuntimeEnvironment.getApplication())
        adapter.nvrIp = nvrIp
        assertEquals(0, startRecording().status)

        adapter.getRecordingTx()
        await("the TX in the recording list") { adapter.data.firstOrNull { it.mac.contentEquals(mac) } }
        assertEquals(5, adapter.data.single().groupId)

        LkCommand.stopRecordeVideo(nvrIp, mac, 0, adapter.respCallback)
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
        assertTrue(Math.abs(await("the clock") { clock }.time - time) < 5_000)

        var disks: List<DiskModel>? = null
        LkCommand.getDisks(nvrIp) {
            disks = Gson().fromJson(it.message, object : TypeToken<List<DiskModel>>() {}.type)
        }
        assertEquals(listOf("/mnt/sda1", "/mnt/sdb1"), await("the disks") { disks }.map { it.path })
    }

    @Test(timeout = 60_000)
    fun aSecondStartOfTheSameTxIsRefusedWithItsReason() {
        assertEquals(0, startRecording().status)
        val again = startRecording()
        assertEquals(1, again.status)
        assertEquals("Recording has started.", again.msg)
        assertEquals(1, nvr.activeRecordings().size)
    }
}
