/*
 * Drives RxProView, RxProAdapter and MatrixActivity against a MultiviewUnit listening locally, and
 * checks that layout, play, sound and rename commands reach the unit and that its state reads
 * back. setUp points LkConfig's broadcast address at the unit, starts MultiviewLiveData's scan and
 * gives its UDP socket to LkCommand, so scans and commands from the screen reach that unit.
 * tearDown undoes these steps, because LkConfig, LkCommand and MultiviewLiveData hold state that
 * later test classes would otherwise inherit. Tests use await to wait for the scan to list the
 * unit and for the unit to show each command, and they find the unit's windows by their index
 * field.
 */
package com.valvano.matrix.ui

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.valvano.imms.R
import com.valvano.matrix.MatrixActivity
import com.valvano.matrix.adapter.RxProAdapter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.testing.await
import com.valvano.testing.idleUntil
import com.valvano.testing.tap
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import com.valvano.video.model.PlayControll
import com.valvano.video.udp.ShadowSleepingSystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.multiview.MultiviewUnit

/**
 * The multiview part of the pad's main screen as MatrixActivity joins it, against the multiview
 * unit stand-in on 127.0.0.45: RxProView sends through the sender MultiviewLiveData gives for the
 * unit, and the unit's tile in RxProAdapter opens its edit dialog on a long press.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSleepingSystemClock::class])
class RxProViewTest {
    private val unitIp = "127.0.0.45"
    private val wsPort = 18945
    /**
     * JUnit builds a new instance for each test, so this field reads the broadcast address before
     * setUp changes it, and tearDown restores that value.
     */
    private val defaultBroadcast = LkConfig.broadcastIp
    private lateinit var unit: MultiviewUnit
    private lateinit var live: MultiviewLiveData

    @Before
    fun setUp() {
        // This is set before the unit and the scan exist, so scan traffic sent to the broadcast
        // address goes to the unit.
        LkConfig.broadcastIp = unitIp
        unit = MultiviewUnit(unitIp, wsPort)
        live = MultiviewLiveData.get()
        live.startScan()
        // LkCommand sends on the scan's own socket, so getMultiviews in screen() sees what this
        // scan found.
        LkCommand.setSocketClient(live.udpUtil)
    }

    @After
    fun tearDown() {
        // The scan is released before LkCommand loses its socket and before the unit closes.
        live.release()
        LkCommand.setSocketClient(null)
        unit.close()
        LkConfig.broadcastIp = defaultBroadcast
    }

    /** The view as the pad lays it out (960 x 540), pointed at the scanned unit. */
    private fun screen(): RxProView {
        // The view is built only after the scan has listed the unit, because the same info object
        // becomes the view's device.
        val info = await("the unit in LkCommand.getMultiviews()") {
            LkCommand.getMultiviews().firstOrNull { it.ipAddress == unitIp }
        }
        val view = RxProView(RuntimeEnvironment.getApplication())
        // The layout is fixed at 960 x 540, so the touch points below fall in known cells.
        view.setChildViewMaxSize(960, 540)
        view.layout(0, 0, 960, 540)
        view.setSender(await("a sender for the unit") { live.getClient(unitIp) })
        view.setDeviceInfo_2(info)
        view.touchAble()
        return view
    }

    private fun window(index: Int) = unit.windows.firstOrNull { it.get("index").asInt == index }

    private fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    @Test
    fun aTxDroppedOnAQuarterWindowPlaysThereOnTheUnit() {
        val view = screen()
        view.setQuarter()
        await("four windows at the unit") { unit.windows.takeIf { it.size == 4 } }
        // The quarter split reaches the unit as count 2 in every window, and each window has width
        // 960.
        assertTrue(unit.windows.all { it.get("count").asInt == 2 && it.get("width").asInt == 960 })

        // The TX is a bare DeviceInfo with only groupId 3. The drop at (720, 400) below lands in
        // the lower right cell: a 2 x 2 split of 960 x 540 gives 480 x 270 cells, so the column is
        // 720/480 = 1, the row is 400/270 = 1, and the index is 1*2+1 = 3.
        val tx = DeviceInfo()
        tx.groupId = 3
        val player = PlayControll()
        player.device = tx
        // The lower right quarter is window 3.
        view.getItemView(event(MotionEvent.ACTION_UP, 720f, 400f))!!.setPlayer(player)
        // await polls until the unit's window 3 reports gruopId 3, then returns that window.
        val played = await("TX 3 in window 3") { window(3)?.takeIf { it.get("gruopId").asInt == 3 } }
        assertEquals(player.getHightGroupIp(), played.get("gruopIp").asString)
        // Window 0 still reports -1, so only the window that received the drop changed.
        assertEquals(-1, window(0)!!.get("gruopId").asInt)

        // Another screen reads the same layout back from the unit.
        val other = screen()
        var read = false
        // The callback only raises the flag, and await polls that flag until the read has
        // finished.
        other.getPlayInfos { read = true }
        await("the layout read back") { read.takeIf { it } }
        // The second view learns the quarter split (two per row) and the playing group from the
        // unit alone.
        assertEquals(2, other.spanCount)
        assertEquals(setOf(3), other.groupIds)
    }

    @Test
    fun aTapOnAWindowGivesItTheSound() {
        val view = screen()
        view.setNine()
        await("nine windows at the unit") { unit.windows.takeIf { it.size == 9 } }

        // The middle of nine is window 4.
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 480f, 270f))
        // A DOWN and an UP at the same point make a tap. In the 3 x 3 split each cell is 320 x
        // 180, so (480, 270) is column 1, row 1, index 1*3+1 = 4.
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 480f, 270f))
        await("the sound on window 4") { window(4)?.takeIf { it.get("playSound").asBoolean } }
        // Only window 4 has the sound afterwards, so the tap gives the sound to one window and
        // none of the others.
        assertEquals(listOf(4), unit.windows.filter { it.get("playSound").asBoolean }.map { it.get("index").asInt })
    }

    @Test
    fun aTileEditWithAnEmptyNameIsRefusedAndAGoodOneReachesTheUnit() {
        val info = await("the unit in LkCommand.getMultiviews()") {
            LkCommand.getMultiviews().firstOrNull { it.ipAddress == unitIp }
        }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The tile's click callback is empty, because this test only long-presses.
        val adapter = RxProAdapter(activity) { }
        adapter.addDevice(info)
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        list.adapter = adapter
        activity.setContentView(list)
        // RecyclerView binds no ViewHolder until it is measured and laid out, and without this
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 100)
        val tile = (list.findViewHolderForAdapterPosition(0) as RxProAdapter.ViewHolder).nameTv
        // The long press on the name view opens the edit dialog, which ShadowDialog reports as the
        // latest dialog.
        tile.performLongClick()
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.etName)
        val save = dialog.findViewById<View>(R.id.save)

        name.setText("")
        save.performClick()
        assertEquals(activity.getString(R.string.NameIsEmpty), ShadowToast.getTextOfLatestToast())
        // An empty name shows the NameIsEmpty toast and leaves the dialog open for a second try.
        assertTrue(dialog.isShowing)

        name.setText("Hall")
        save.performClick()
        await("the new name at the unit") { unit.name.takeIf { it == "Hall" } }
        // The adapter's own list takes the new name as well.
        assertEquals("Hall", adapter.deviceList[0].name)
    }

    /**
     * The qualifiers give a 1280 x 800 landscape mdpi screen. The long timeout covers the whole
     * activity start and the scan.
     */
    @Test(timeout = 120000)
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    fun onThePadTheUnitsTileShowsAndItsVolumeBarEndsAtTheUnitsMaximum() {
        // MMKV is started and the lock-dialog key is stored before the activity is built, because
        // the activity reads them when it starts.
        MMKV.initialize(RuntimeEnvironment.getApplication())
        // the first-run key-lock dialog was answered on an earlier start
        MMKV.defaultMMKV().putInt("LockDialog", 1)
        val screen = Robolectric.buildActivity(MatrixActivity::class.java).setup()
        try {
            val activity = screen.get()
            // without Refresh, the unit's tile where a finger reaches it
            val tiles = activity.binding.rxProRecycle
            // idleUntil returns whether the condition was met. The tile must be shown and have a
            // width, otherwise the tap below would miss it.
            assertTrue("the unit's tile", idleUntil { tiles.childCount == 1 && tiles.getChildAt(0).isShown && tiles.getChildAt(0).width > 0 })
            tap(activity, tiles.getChildAt(0))
            assertEquals(View.VISIBLE, activity.binding.rxproView.visibility)
            assertEquals(15, activity.binding.seekBar.max)
            // The bar's progress matches the volume the unit reports.
            assertEquals(unit.volume, activity.binding.seekBar.progress)
        } finally {
            // This runs in finally, so the activity is taken down even when an assertion fails.
            screen.pause().stop().destroy()
        }
    }
}
