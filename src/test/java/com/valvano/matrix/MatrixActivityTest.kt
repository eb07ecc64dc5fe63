package com.valvano.matrix

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.test.MyHolder
import com.valvano.video.CommandUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.units.AvUnit
import stubs.units.UnitStandIn

/**
 * The pad main screen against the unit stand-in: two TX on 127.0.0.71-72 and two RX on
 * 127.0.0.73-74, broadcasts to 127.0.0.70, replies to 19281.
 */
@RunWith(RobolectricTestRunner::class)
class MatrixActivityTest {
    private lateinit var units: UnitStandIn
    private var screen: ActivityController<MatrixActivity>? = null
    private val broadcastIp = LkConfig.broadcastIp
    private val commandPort = CommandUdp.MULTICAST_PORT

    @Before
    fun setUp() {
        DeviceControl.get().stopScan()
        LkConfig.broadcastIp = "127.0.0.70"
        CommandUdp.MULTICAST_PORT = 19281
        units = UnitStandIn()
        units.add("127.0.0.71", AvUnit.TYPE_TX, "TX Stage", 0, 1)
        units.add("127.0.0.72", AvUnit.TYPE_TX, "TX Podium", 0, 2)
        units.add("127.0.0.73", AvUnit.TYPE_RX, "RX Hall", 3, 1)
        units.add("127.0.0.74", AvUnit.TYPE_RX, "RX Foyer", 4, 2)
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

    private fun idleUntil(timeoutMs: Long = 40000, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return true
            Thread.sleep(50)
        }
        return check()
    }

    /** The name each row of the list shows, as the screen's own adapter binds it. */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.names(): Set<String> {
        val rows = adapter as RecyclerView.Adapter<MyHolder>
        return (0 until rows.itemCount).map {
            val holder = rows.createViewHolder(this, rows.getItemViewType(it))
            rows.bindViewHolder(holder, it)
            holder.info.text.toString()
        }.toSet()
    }

    @Test(timeout = 120000)
    fun theScreenListsTheFoundTxsAndRxs() {
        screen = Robolectric.buildActivity(MatrixActivity::class.java).setup()
        val activity = screen!!.get()
        // the first start asks about locking unit keys; confirming it starts the scan
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        assertTrue(idleUntil { activity.txDeviceArr.size == 2 && activity.rxDeviceArr.size == 2 })

        val txNames = activity.findViewById<RecyclerView>(R.id.txRecycler).names()
        val rxNames = activity.findViewById<RecyclerView>(R.id.recycler).names()
        assertEquals(2, txNames.size)
        assertTrue(txNames.toString(), txNames.any { "TX Stage" in it } && txNames.any { "TX Podium" in it })
        assertEquals(2, rxNames.size)
        assertTrue(rxNames.toString(), rxNames.any { "RX Hall" in it } && rxNames.any { "RX Foyer" in it })
    }
}
