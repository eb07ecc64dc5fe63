package com.valvano.auto

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.test2.A
import com.valvano.matrix.test2.ControllerTest
import com.valvano.testing.idleUntil
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
 * The screens that are started by name: RX auto-switch and the UART controller grid, against the
 * unit stand-in.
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

    @Test(timeout = 40000)
    fun savedListOfTwoTxsIsHeldByTheRxInOrder() {
        DeviceControl.get().scan { }
        assertTrue(idleUntil { DeviceControl.get().getDeviceForMac(rx.mac) != null })

        val activity = Robolectric.buildActivity(RxAutoSwitchActivity::class.java).setup().get()
        val rxList = activity.findViewById<RecyclerView>(R.id.rvRxList)
        rxList.layOut()
        rxList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tvRxInfo).performClick()
        // the RX's current list (empty) comes back before TXs are added
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<View>(R.id.btnAddTx).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val txSelect = dialog.findViewById<RecyclerView>(R.id.rvTxSelect)
        txSelect.layOut()
        // rows are sorted by TX id: fixed entries "tx 0" … "tx 9" and the online TX (id 5)
        val adapter = txSelect.adapter as ItemTxSelectAdapter
        val first = txSelect.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.cbClick)
        txSelect.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.cbClick).performClick()
        assertTrue(idleUntil { adapter.getSelectedItems().size == 1 })
        first.performClick()
        assertTrue(idleUntil { adapter.getSelectedItems().size == 2 })
        dialog.findViewById<View>(R.id.btnConfirmAdd).performClick()
        activity.findViewById<View>(R.id.btnSave).performClick()

        assertTrue(idleUntil { rx.autoSwitch.size == 13 })
        assertEquals(2, rx.autoSwitch[0].toInt())
        // entries keep the list's order (ids 1 then 3), each with the dialog's default time 6
        assertArrayEquals(byteArrayOf(0, 1, 0, 0, 0, 6, 0, 3, 0, 0, 0, 6), rx.autoSwitch.copyOfRange(1, 13))
    }

    @Test(timeout = 40000)
    fun controllerGridSendReachesTheUnit() {
        val activity = Robolectric.buildActivity(ControllerTest::class.java).setup().get()
        // the grid sends to the last unit that the activity's scan reported
        assertTrue(idleUntil { activity.deviceInfo.name.isNotEmpty() })
        val grid = activity.findViewById<RecyclerView>(R.id.keyRv)
        grid.layOut()
        grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btn).performClick()

        assertTrue(idleUntil { units.units.any { it.uartOut.toString().contains(String(A.datas()[1])) } })
    }
}
