/*
 * Robolectric tests that drive MatrixActivity's video wall overlay and modes popup against
 * UnitStandIn units on loopback, then check what the units recorded. setUp stops any running scan,
 * moves LkConfig.broadcastIp and CommandUdp.MULTICAST_PORT to this class's values and marks the
 * key-lock dialog answered. tearDown destroys the activity and closes the units, then waits 400 ms
 * before restoring both statics. Each test uses idleUntil to wait for the activity's device lists
 * to fill before touching the UI, and uses the drag and tap helpers to move RXs into cells and
 * touch given views.
 */
package com.valvano.matrix.fragment

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.valvano.imms.R
import com.valvano.matrix.MatrixActivity
import com.valvano.testing.drag
import com.valvano.testing.idleUntil
import com.valvano.testing.tap
import com.valvano.testing.waitFor
import com.valvano.video.CommandUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.units.AvUnit
import stubs.units.UnitStandIn
import java.util.concurrent.CountDownLatch

/**
 * The video wall overlay and the modes popup as MatrixActivity opens them, against the unit
 * stand-in: units on 127.0.0.141-154, broadcasts to 127.0.0.140, replies to 19340.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class VideoWallAndModeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var units: UnitStandIn
    private var screen: ActivityController<MatrixActivity>? = null
    /**
     * Both statics are saved when the class is built, before setUp changes them, so tearDown can
     * restore them.
     */
    private val broadcastIp = LkConfig.broadcastIp
    private val commandPort = CommandUdp.MULTICAST_PORT

    @Before
    fun setUp() {
        // Stops any scan still running before the broadcast address and port are changed under it.
        DeviceControl.get().stopScan()
        LkConfig.broadcastIp = "127.0.0.140"
        CommandUdp.MULTICAST_PORT = 19340
        MMKV.initialize(app)
        // the first-run key-lock dialog was answered on an earlier start
        MMKV.defaultMMKV().putInt("LockDialog", 1)
        units = UnitStandIn()
    }

    @After
    fun tearDown() {
        screen?.pause()?.stop()?.destroy()
        DeviceControl.get().stopScan()
        units.close()
        Thread.sleep(400)
        LkConfig.broadcastIp = broadcastIp
        CommandUdp.MULTICAST_PORT = commandPort
    }

    private fun open(): MatrixActivity {
        screen = Robolectric.buildActivity(MatrixActivity::class.java).setup()
        return screen!!.get()
    }

    @Test(timeout = 120000)
    fun aSaved2x2WallWithItsCellsRotatedSendsSetVideoWallToEachRxInIt() {
        // Units on .141 to .144 are RXs named RX 1 to RX 4; the two numeric arguments are both n
        // for each.
        val rxs = (1..4).map { units.add("127.0.0.14$it", AvUnit.TYPE_RX, "RX $it", it, it) }
        val activity = open()
        // The wall button must be visible as well as the list full, because it is clicked next.
        assertTrue(idleUntil { activity.rxDeviceArr.size == 4 && activity.binding.addVideoWall.visibility == View.VISIBLE })

        activity.binding.addVideoWall.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // type22 selects the 2x2 layout, which gives the four cells the next wait looks for.
        activity.binding.type22.performClick()
        val wall = activity.videoWallFragment!!.view!!
        val list = wall.findViewById<RecyclerView>(R.id.rxRecycler)
        val cells = wall.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(idleUntil(5000) { list.childCount == 4 && cells.childCount == 4 })
        // the list is sorted by RX ID: RX n goes into cell n - 1
        for (i in 0 until 4) drag(activity, list.getChildAt(i), cells.getChildAt(i))
        // each cell's rotate, tapped where it shows, turns its RX by 90 degrees
        for (i in 0 until 4) {
            // o2 is the option chosen in each cell's rotate dialog; the final check expects
            // orientation 1 on every RX.
            tap(activity, cells.getChildAt(i).findViewById(R.id.reverseLL))
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.o2).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        }
        val save = wall.findViewById<View>(R.id.save)
        // Save must be enabled once all four cells hold an RX.
        assertTrue(save.isEnabled)
        // Dispatchers.IO's 64 threads busy until the RXs have answered and the app has read the
        // answers: they count however late the fragment's wait starts
        val busy = CountDownLatch(1)
        // The coroutines are launched before the click, so IO work started by the save cannot run
        // until busy.countDown().
        repeat(64) { CoroutineScope(Dispatchers.IO).launch { busy.await() } }
        save.performClick()
        // Returns once every RX has recorded a non-zero uid; the 300 ms pause then gives the app
        // time to read the answers before the IO threads are freed.
        waitFor { rxs.all { it.uid != 0 } }
        Thread.sleep(300)
        busy.countDown()

        // every RX answered (the overlay closes) and holds its cell of one 2x2 wall
        assertTrue(idleUntil(10000) { activity.videoWallFragment == null })
        // Every RX must carry the uid that the first one holds.
        val uid = rxs[0].uid
        assertTrue(uid != 0)
        for ((i, rx) in rxs.withIndex()) {
            // Row and column come from the index: for i = 3, row is 3 / 2 + 1 = 2 and column is 3
            // % 2 + 1 = 2. The other values are the 2x2 size, the shared uid, orientation 1 and
            // wallPreview 0.
            assertEquals(listOf(2, 2, i / 2 + 1, i % 2 + 1, uid, 1, 0),
                listOf(rx.maxRow, rx.maxColumn, rx.row, rx.column, rx.uid, rx.orientation, rx.wallPreview))
        }
    }

    @Test(timeout = 120000)
    fun aCustom1x3WallIsOneRowOfThree() {
        // Three RXs on .141 to .143, one for each cell of the 1x3 wall.
        for (i in 1..3) units.add("127.0.0.14$i", AvUnit.TYPE_RX, "RX $i", i, i)
        val activity = open()
        assertTrue(idleUntil { activity.rxDeviceArr.size == 3 && activity.binding.addVideoWall.visibility == View.VISIBLE })
        activity.binding.addVideoWall.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Custom, tapped where it shows, asks for the size: 1 row, 3 columns
        tap(activity, activity.binding.typeMore)
        val size = ShadowDialog.getLatestDialog()
        // colum is the columns field, so finding it shows that the latest dialog is the size
        // dialog.
        assertTrue("Custom opens its dialog", size?.findViewById<View>(R.id.colum) != null && size.isShowing)
        choose(size, "Rows", 1)
        choose(size, "Columns", 3)
        size.findViewById<View>(R.id.confirm).performClick()

        val wall = activity.videoWallFragment!!.view!!
        val list = wall.findViewById<RecyclerView>(R.id.rxRecycler)
        val cells = wall.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(idleUntil(5000) { list.childCount == 3 && cells.childCount == 3 })
        // Each cell's top and left: one distinct top and three distinct lefts mean the cells lie
        // in a single row of three.
        val places = (0 until 3).map { cells.getChildAt(it).let { c -> c.top to c.left } }
        assertEquals(1, places.map { it.first }.toSet().size)
        assertEquals(3, places.map { it.second }.toSet().size)

        // Save is on once every cell holds an RX; another size empties the cells and turns it off
        for (i in 0 until 3) drag(activity, list.getChildAt(i), cells.getChildAt(i))
        val save = wall.findViewById<View>(R.id.save)
        assertTrue(save.isEnabled)
        // type2_2 picks another size, which must clear the cells and switch Save off again.
        wall.findViewById<View>(R.id.type2_2).performClick()
        assertFalse(save.isEnabled)
    }

    /** Picks [n] for the size dialog's field on the row of the label [label]. */
    private fun choose(dialog: Dialog, label: String, n: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val name = dialog.window!!.decorView.withText(label)!!
        // The field is the one of raw and colum whose vertical span overlaps the label's, so the
        // row is found by layout rather than by id; single fails if both or neither overlap.
        val field = listOf(R.id.raw, R.id.colum).map { dialog.findViewById<View>(it) }
            .single { it.top < name.bottom && it.bottom > name.top }
        field.performClick()
        val rows = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recycler)
        // The picker must show five rows before the one whose name text equals n is clicked.
        assertTrue(idleUntil(5000) { rows.childCount == 5 })
        (0 until 5).map { rows.getChildAt(it).findViewById<View>(R.id.name) }
            .single { (it as TextView).text == "$n" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals text exactly; a
     * non-group view with no match gives null.
     */
    private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    @Test(timeout = 120000)
    fun aSavedModeSwitchesTheRxsWhenApplied() {
        units.add("127.0.0.151", AvUnit.TYPE_TX, "TX Stage", 0, 1)
        units.add("127.0.0.152", AvUnit.TYPE_TX, "TX Podium", 0, 2)
        // The saved mode must keep hall on group 1 and foyer on group 2, as the final check
        // expects.
        val hall = units.add("127.0.0.153", AvUnit.TYPE_RX, "RX Hall", 3, 1)
        val foyer = units.add("127.0.0.154", AvUnit.TYPE_RX, "RX Foyer", 4, 2)
        val activity = open()
        assertTrue(idleUntil { activity.txDeviceArr.size == 2 && activity.rxDeviceArr.size == 2 })

        // save the routing as a mode
        activity.binding.modeSetClick.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Save in the modes popup opens a name dialog, and confirm stores the mode as Evening.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.save).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val edit = ShadowDialog.getLatestDialog()
        edit.findViewById<EditText>(R.id.et).setText("Evening")
        edit.findViewById<View>(R.id.confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // the routing changes on the units, and the screen sees it
        hall.groupId = 2
        foyer.groupId = 1
        // Waits for the screen to pick up the swap, so the popup is opened against the changed
        // state.
        assertTrue(idleUntil { activity.rxDeviceArr.map { it.groupId }.toSet() == setOf(1, 2) &&
                activity.rxDeviceArr.first { it.name == "RX Hall" }.groupId == 2 })

        // apply the mode: its row in the popup, then confirm
        activity.binding.modeSetClick.performClick()
        val rows = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recycler)
        // The popup lists two rows; the test applies the one at index 1.
        assertTrue(idleUntil(5000) { rows.childCount == 2 })
        rows.getChildAt(1).findViewById<View>(R.id.name).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()

        // Applying the mode must send the saved routing back, with hall returning to group 1 and
        // foyer to group 2.
        assertTrue(idleUntil(10000) { hall.groupId == 1 && foyer.groupId == 2 })
    }
}
