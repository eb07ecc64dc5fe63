package com.valvano.auto

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.test2.ControllerTest
import com.valvano.matrix.test2.GridTest
import com.valvano.matrix.test2.UartCommands
import com.valvano.testing.idleUntil
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.units.AvUnit
import stubs.units.UnitStandIn

/**
 * The screens that are started by name: RX auto-switch, the UART controller grid and the grid test
 * screen, against the unit stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class RxAutoSwitchActivityTest {
    private lateinit var units: UnitStandIn
    private lateinit var rx: AvUnit

    @Before
    fun setUp() {
        LkConfig.broadcastIp = "127.0.0.1"
        units = UnitStandIn()
        units.add("127.0.0.41", AvUnit.TYPE_TX, "TX Stage", 0, 5)
        rx = units.add("127.0.0.42", AvUnit.TYPE_RX, "RX Hall", 4, 5)
    }

    @After
    fun tearDown() {
        DeviceControl.get().stopScan()
        units.close()
        Thread.sleep(400)
    }

    private fun RecyclerView.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 20000)
    }

    /** The row at position, scrolled into view. */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test(timeout = 40000)
    fun txsAddedWithTheirTimesLessADeletedRowAreHeldByTheRxInOrder() {
        DeviceControl.get().scan { }
        assertTrue(idleUntil { DeviceControl.get().getDeviceForMac(rx.mac) != null })

        val activity = Robolectric.buildActivity(RxAutoSwitchActivity::class.java).setup().get()
        val rxList = activity.findViewById<RecyclerView>(R.id.rvRxList)
        rxList.layOut()
        rxList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvRxInfo).performClick()
        // the RX's current list (empty) comes back before TXs are added
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        // rows are sorted by TX id: fixed entries "tx 0" … "tx 9" and the online TX (id 5)
        for (picks in listOf(listOf(1 to "12"), listOf(3 to "30", 2 to "20"))) {
            activity.findViewById<View>(R.id.btnAddTx).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            val txSelect = dialog.findViewById<RecyclerView>(R.id.rvTxSelect)
            val adapter = txSelect.adapter as ItemTxSelectAdapter
            for ((position, time) in picks) {
                txSelect.row(position).findViewById<EditText>(R.id.etTime).setText(time)
                txSelect.row(position).findViewById<View>(R.id.cbClick).performClick()
                assertTrue(idleUntil { adapter.currentList[position].isChecked })
            }
            // scrolled to the end and back: the rows' views are bound to other TXs meanwhile
            txSelect.row(adapter.itemCount - 1)
            txSelect.row(0)
            dialog.findViewById<View>(R.id.btnConfirmAdd).performClick()
        }
        // the TX with id 3 is deleted from the screen's list
        val txList = activity.findViewById<RecyclerView>(R.id.rvTxList)
        txList.row(2).findViewById<View>(R.id.ivDelete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // a time too large for the field's number is typed over before it is saved
        txList.row(1).findViewById<EditText>(R.id.etTime).setText("99999999999")
        txList.row(1).findViewById<EditText>(R.id.etTime).setText("20")
        activity.findViewById<View>(R.id.btnSave).performClick()

        assertTrue(idleUntil { rx.autoSwitch.size == 13 })
        assertEquals(2, rx.autoSwitch[0].toInt())
        // entries keep the list's order (ids 1 then 2), each with the time typed for it
        assertArrayEquals(byteArrayOf(0, 1, 0, 0, 0, 12, 0, 2, 0, 0, 0, 20), rx.autoSwitch.copyOfRange(1, 13))
    }

    @Test(timeout = 40000)
    fun controllerGridSendReachesTheUnit() {
        val activity = Robolectric.buildActivity(ControllerTest::class.java).setup().get()
        // the grid sends to the last unit that the activity's scan reported
        assertTrue(idleUntil { activity.deviceInfo.name.isNotEmpty() })
        val grid = activity.findViewById<RecyclerView>(R.id.keyRv)
        grid.layOut()
        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btn).performClick()

        assertTrue(idleUntil { units.units.any { it.uartOut.toString().contains(String(UartCommands.datas()[1])) } })
    }

    @Test(timeout = 40000)
    fun theGridScreenHearsNoScanOnceClosed() {
        val screen = Robolectric.buildActivity(GridTest::class.java).setup()
        assertTrue(idleUntil { screen.get().txList.any { it.name == "TX Stage" } })
        screen.destroy()
        units.add("127.0.0.43", AvUnit.TYPE_TX, "TX Late", 0, 6)
        assertFalse(idleUntil(6000) { screen.get().txList.any { it.name == "TX Late" } })
    }
}
