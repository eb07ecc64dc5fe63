package com.valvano.matrix

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.valvano.imms.R
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.phone.adapter.RxTextAdapter
import com.valvano.phone.adapter.TxAdapter
import com.valvano.testing.awaitFree
import com.valvano.testing.drag
import com.valvano.testing.idleUntil
import com.valvano.video.CommandUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.LkCommand
import com.valvano.video.udp.ShadowSleepingSystemClock
import com.valvano.video.udp.ShadowStalledSender
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowToast
import stubs.multiview.MultiviewUnit
import stubs.units.AvUnit
import stubs.units.UnitStandIn

/**
 * The phone's main screen on a phone-sized screen, against the unit stand-in on 127.0.0.51-54
 * with broadcasts to 127.0.0.50 and replies to 19150.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp", shadows = [ShadowSleepingSystemClock::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var units: UnitStandIn
    private lateinit var rxHall: AvUnit
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private var multiview: MultiviewUnit? = null

    private val broadcastIp = LkConfig.broadcastIp
    private val commandPort = CommandUdp.MULTICAST_PORT

    @Before
    fun setUp() {
        // a DeviceControl left running by another test class keeps its own address and port
        DeviceControl.get().stopScan()
        // broadcasts and replies of their own, apart from other classes and other runs
        LkConfig.broadcastIp = "127.0.0.50"
        // each test its own reply port, so a socket the app still holds from the last one is no bother
        CommandUdp.MULTICAST_PORT = 19150 + nextPort++
        awaitFree(CommandUdp.MULTICAST_PORT)
        // the activity's feedback loop goes to a closed loopback port
        System.setProperty("imms.feedback", "http://127.0.0.1:9/imms/feedback")
        MMKV.initialize(app)
        // no account on this controller (a test before may have logged one in): the scans keep units of no account
        DataCenter().acount
        units = UnitStandIn()
        units.add("127.0.0.51", AvUnit.TYPE_TX, "TX Stage", 0, 5)
        units.add("127.0.0.52", AvUnit.TYPE_TX, "TX Desk", 0, 6)
        rxHall = units.add("127.0.0.53", AvUnit.TYPE_RX, "RX Hall", 3, 5)
        units.add("127.0.0.54", AvUnit.TYPE_RX, "RX Lobby", 4, 6)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun tearDown() {
        // onStop stops the activity's receiver; onDestroy would end the process
        controller.pause().stop()
        // the players' picture requests go on for up to 5 s, each opening a DeviceControl on this
        // test's port: let them end before the scan is stopped (as MatrixActivityTest does)
        Thread.sleep(5500)
        DeviceControl.get().stopScan()
        MultiviewLiveData.get().release()
        LkCommand.setSocketClient(null)
        multiview?.close()
        units.close()
        awaitFree(CommandUdp.MULTICAST_PORT)
        LkConfig.broadcastIp = broadcastIp
        CommandUdp.MULTICAST_PORT = commandPort
    }

    private val rxList get() = activity.findViewById<RecyclerView>(R.id.rxTvRecycler)
    private val rxAdapter get() = rxList.adapter as RxTextAdapter
    private val txAdapter get() = activity.findViewById<RecyclerView>(R.id.txRecycler).adapter as TxAdapter

    private fun names(adapter: RxTextAdapter) = adapter.data.map { it.name }

    private fun awaitUnits() {
        assertTrue("${names(rxAdapter)} ${txAdapter.data.map { it.name }}", idleUntil {
            names(rxAdapter).containsAll(listOf("RX Hall", "RX Lobby")) &&
                    txAdapter.data.map { it.name }.containsAll(listOf("TX Stage", "TX Desk"))
        })
    }

    /** The shown row of the RX with this name, laid out on the screen. */
    private fun rxRow(name: String): View {
        val position = rxAdapter.data.indexOfFirst { it.name == name }
        rxList.scrollToPosition(position)
        var row: View? = null
        assertTrue(idleUntil { row = rxList.findViewHolderForAdapterPosition(position)?.itemView; row != null })
        return row!!
    }

    @Test(timeout = 120000)
    fun theUnitsRxsAndTxsAreListed() {
        awaitUnits()
        val hall = rxAdapter.data.first { it.name == "RX Hall" }
        assertEquals("RX ID:03 (RX Hall)", rxAdapter.getDeviceName(hall))
        // the RX row names the TX it shows
        assertTrue(rxAdapter.getDeviceId(hall).endsWith("TX ID:05 (TX Stage)"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.warnGroup).visibility)
    }

    @Test(timeout = 120000)
    fun aTxDroppedOnAnRxSwitchesThatUnit() {
        awaitUnits()
        val row = rxRow("RX Hall")
        val location = IntArray(2)
        row.getLocationInWindow(location)
        val x = location[0] + row.width / 2f
        val y = location[1] + row.height / 2f
        val now = SystemClock.uptimeMillis()
        val up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0)
        // as OnItemTouchTx reports the drop of the dragged TX
        activity.onActionUp(up, txAdapter.data.first { it.name == "TX Desk" })

        assertTrue(idleUntil { rxHall.groupId == 6 })
        assertEquals(6, rxAdapter.data.first { it.name == "RX Hall" }.groupId)
    }

    @Test(timeout = 120000)
    fun theEditDialogRefusesAnEmptyNameAndSavesAGoodOneToTheUnit() {
        awaitUnits()
        rxRow("RX Hall").findViewById<View>(R.id.tvName).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.etName)

        name.setText("")
        dialog.findViewById<View>(R.id.save).performClick()
        assertEquals(app.getString(R.string.NameIsEmpty), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        name.setText("Stage Left")
        dialog.findViewById<View>(R.id.save).performClick()
        assertTrue(idleUntil { rxHall.name == "Stage Left" })
        assertTrue(!dialog.isShowing)
    }

    /** With the unit's answer in before the app's next step (see ShadowStalledSender). */
    @Test(timeout = 120000)
    @Config(shadows = [ShadowStalledSender::class])
    fun aStaticIpSavedInTheEditDialogReachesTheUnit() {
        awaitUnits()
        rxRow("RX Hall").findViewById<View>(R.id.tvName).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etIp).setText("127.0.0.63")
        dialog.findViewById<View>(R.id.save).performClick()
        // the address follows the answer to the static mode
        assertTrue(idleUntil(10000) { rxHall.ip.contentEquals(byteArrayOf(127, 0, 0, 63)) })
    }

    @Test(timeout = 120000)
    fun anRxDraggedOntoA1x1WallIsSavedAsThatWall() {
        awaitUnits()
        activity.findViewById<View>(R.id.addVideoWall).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val wall = activity.findViewById<RecyclerView>(R.id.recycler)
        val rxs = activity.findViewById<RecyclerView>(R.id.rxRecycler)
        activity.findViewById<View>(R.id.type1_1).performClick()
        var row: View? = null
        assertTrue(idleUntil {
            row = (0 until rxs.childCount).map { rxs.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.name).text.contains("RX Hall") }
            row != null && wall.childCount == 1 && wall.getChildAt(0).width > 0
        })
        // down on the row, sideways past OnItemTouch's 80 px, up over the wall's only cell
        drag(activity, row!!, wall.getChildAt(0), -100f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, wall.getChildAt(0).findViewById<View>(R.id.selectRx).visibility)
        val save = activity.findViewById<View>(R.id.save)
        assertTrue(save.isEnabled)
        save.performClick()

        assertTrue(idleUntil { rxHall.uid != 0 })
        assertEquals(listOf(1, 1, 1, 1), listOf(rxHall.maxRow, rxHall.maxColumn, rxHall.row, rxHall.column))
    }

    @Test(timeout = 120000)
    fun aLoginWithAWrongPasswordIsRefused() {
        DataCenter().addAccount("guest", "pw1234", "boss", "secret", app)
        activity.findViewById<View>(R.id.userLL).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.name).setText("guest")
        dialog.findViewById<EditText>(R.id.pwd).setText("wrong12")
        dialog.findViewById<View>(R.id.confirm).performClick()

        assertEquals(app.getString(R.string.password_error), ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.pwd).setText("12345")
        dialog.findViewById<View>(R.id.confirm).performClick()
        assertEquals(app.getString(R.string.PasswordShort), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertNotEquals("guest", DataCenter().acount.name)
    }

    @Test(timeout = 120000)
    fun theMultiviewTabListsTheMultiviewUnitAndKeepsIt() {
        // on the address the scans go to
        multiview = MultiviewUnit("127.0.0.50", 18950)
        val units = activity.findViewById<RecyclerView>(R.id.rxProRecycle)
        // the screen looks at the multiview units once a second of its looper's clock, and goes
        // back to RX when there are none
        val looper = shadowOf(Looper.getMainLooper())
        assertTrue(idleUntil { looper.idleFor(Duration.ofMillis(200)); units.adapter!!.itemCount == 1 })
        activity.findViewById<View>(R.id.rxPro).performClick()
        looper.idleFor(Duration.ofSeconds(3))

        assertTrue(activity.findViewById<View>(R.id.rxPro).isSelected)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rxProView).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutSet).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.addVideoWall).visibility)

        activity.findViewById<View>(R.id.rxName).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.addVideoWall).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutSet).visibility)
    }

    @Test(timeout = 120000)
    fun signUpFromTheLoginMakesAnAccountThatLogsIn() {
        activity.findViewById<View>(R.id.userLL).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.signUp).performClick()
        val signUp = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.signUp), signUp.findViewById<TextView>(R.id.title).text.toString())
        signUp.findViewById<EditText>(R.id.name).setText("owner")
        signUp.findViewById<EditText>(R.id.pwd).setText("pw4321")
        signUp.findViewById<View>(R.id.confirm).performClick()

        // the login comes back for the new account
        val login = ShadowDialog.getLatestDialog()
        assertTrue(login !== signUp && login.isShowing)
        login.findViewById<EditText>(R.id.name).setText("owner")
        login.findViewById<EditText>(R.id.pwd).setText("pw4321")
        login.findViewById<View>(R.id.confirm).performClick()
        assertEquals("owner", activity.findViewById<TextView>(R.id.user).text.toString())
    }

    companion object {
        private var nextPort = 0
    }
}
