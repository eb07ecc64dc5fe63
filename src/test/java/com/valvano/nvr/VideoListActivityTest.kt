/*
 * Robolectric tests that open VideoListActivity for one MAC against an NvrStandIn on its own
 * loopback address, seed it with recordings and delete them through the activity's confirm dialog.
 * setUp starts the NVR, waits out any earlier socket, then installs a fresh UdpSocketClient into
 * LkCommand. tearDown undoes this in reverse: it destroys the activity if one was opened, stops
 * the client, clears LkCommand's client and closes the NVR. Each check goes through await, which
 * runs the main looper between polls, so the activity's answers have been delivered before a test
 * asserts on them.
 */
package com.valvano.nvr

import android.content.Intent
import android.view.View
import com.valvano.imms.R
import com.valvano.testing.await
import com.valvano.video.command.LkCommand
import com.valvano.video.udp.UdpSocketClient
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import stubs.nvr.NvrStandIn

/**
 * The recordings browser (VideoListActivity) against the NVR stand-in on 127.0.0.33: the day's
 * recordings of a TX, and deleting them.
 */
@RunWith(RobolectricTestRunner::class)
class VideoListActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val nvrIp = "127.0.0.33"
    /**
     * The same MAC goes into the intent and into addRecording, so the seeded recordings belong to
     * the TX the activity is opened for.
     */
    private val mac = byteArrayOf(3, 5, 7, 9, 11, 13)
    private lateinit var nvr: NvrStandIn
    private lateinit var client: UdpSocketClient
    /**
     * Stays null until open() runs, so tearDown only destroys an activity that a test actually
     * built.
     */
    private var controller: ActivityController<VideoListActivity>? = null

    @Before
    fun setUp() {
        nvr = NvrStandIn(nvrIp, tmp.newFolder("nvr"))
        nvr.serveHttp = false
        nvr.start()
        // A MsgUdp closed before this test holds port 9006 until its 3 s receive timeout, and may
        // take answers meant for the new one; wait it out.
        Thread.sleep(3500)
        client = UdpSocketClient()
        // Set after the port wait, so the activity's commands go through this test's client.
        LkCommand.setSocketClient(client)
    }

    @After
    fun tearDown() {
        // The lifecycle is ended in order (pause, then stop, then destroy), and only when open()
        // was called.
        controller?.pause()?.stop()?.destroy()
        client.stop()
        LkCommand.setSocketClient(null)
        nvr.close()
    }

    private fun open(): VideoListActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoListActivity::class.java)
            .putExtra("ip", nvrIp).putExtra("mac", mac)
        controller = Robolectric.buildActivity(VideoListActivity::class.java, intent).setup()
        return controller!!.get()
    }

    private fun confirmDelete(activity: VideoListActivity, record: RecordModel) {
        activity.deleteDialog(record)
        // Clicks the dialog's confirm button, as a user would, instead of asking the NVR directly.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
    }

    @Test(timeout = 60_000)
    fun theDaysRecordingsAreListedAndDeletingOneRemovesItFromTheNvr() {
        // The tests treat this as the start of today: +3 600 000 ms is one hour into the day, and
        // −3 600 000 ms falls on the day before, which must not be listed.
        val today = LkTimeUtil.getZeroTimeMill(System.currentTimeMillis())
        nvr.addRecording(mac, 5, today + 3_600_000, today + 3_602_000)
        nvr.addRecording(mac, 5, today + 7_200_000, today + 7_202_000)
        nvr.addRecording(mac, 5, today - 3_600_000, today - 3_598_000) // the day before

        val activity = open()
        // await only returns on a non-null value, so null stands for "not yet".
        await("the day's two recordings") { if (activity.myAdapter.data.size == 2) true else null }
        assertEquals(listOf(today + 3_600_000, today + 7_200_000), activity.myAdapter.data.map { it.startTime })

        val first = activity.myAdapter.data[0]
        // the later recording is the one picked; deleting the first leaves it picked
        activity.myAdapter.seletedPosition = 1
        confirmDelete(activity, first)
        await("the row removed") { if (activity.myAdapter.data.size == 1) true else null }
        // The NVR keeps the other two recordings in their stored order, the one from the day
        // before included.
        assertEquals(listOf(today + 7_200_000, today - 3_600_000), nvr.recordings().map { it.startTime })
        // The picked row drops from 1 to 0 because the row before it is gone.
        assertEquals(0, activity.myAdapter.seletedPosition)
    }

    @Test(timeout = 60_000)
    fun anErrorAnswerIsShownNotTakenAsData() {
        val today = LkTimeUtil.getZeroTimeMill(System.currentTimeMillis())
        nvr.addRecording(mac, 5, today + 3_600_000, today + 3_602_000)
        val activity = open()
        // singleOrNull stays null until exactly one row is listed.
        await("the recording") { activity.myAdapter.data.singleOrNull() }

        // A file the NVR no longer has: it answers status 406.
        val gone = RecordModel().apply { fileName = "/storage/sda1/gone/1"; startTime = today + 3_600_000 }
        confirmDelete(activity, gone)
        await("the NVR's reason shown") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "File not found." } }
        assertEquals(1, activity.myAdapter.data.size)
        // Neither the list nor the NVR lost anything.
        assertEquals(1, nvr.recordings().size)
    }
}
