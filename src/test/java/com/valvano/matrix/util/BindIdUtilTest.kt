package com.valvano.matrix.util

import com.valvano.matrix.db.BindId
import com.valvano.matrix.db.ServerDb
import com.valvano.testing.waitFor
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.units.AvUnit
import stubs.units.UnitStandIn

/** BindIdUtil with ServerDb against the unit stand-in, on 127.0.0.57 with broadcasts to 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class BindIdUtilTest {
    private lateinit var units: UnitStandIn
    private lateinit var rx: AvUnit
    private lateinit var control: DeviceControl

    @Before
    fun setUp() {
        LkConfig.broadcastIp = "127.0.0.1"
        units = UnitStandIn()
        rx = units.add("127.0.0.57", AvUnit.TYPE_RX, "RX Lobby", 7, 2)
        control = DeviceControl.get()
    }

    @After
    fun tearDown() {
        control.stopScan()
        units.close()
        // the command socket on 9199 closes within its 100 ms receive timeout
        Thread.sleep(400)
    }

    @Test(timeout = 40000)
    fun rxWhoseIdIsTakenIsBoundToTheNextFreeIdAndMovedToIt() {
        val serverDao = ServerDb.getKeyDao(RuntimeEnvironment.getApplication())
        // IDs 0, 1, 2 and 7 are bound to other receivers.
        listOf(0, 1, 2, 7).forEachIndexed { i, id ->
            serverDao.bindIdMac(BindId("[2, 0, 0, 0, 0, ${90 + i}]", id, 0, 0L, ""))
        }
        control.scan { }
        assertTrue(waitFor { control.getDeviceForMac(rx.mac) != null })
        val device = control.getDeviceForMac(rx.mac)!!
        val bindIdUtil = BindIdUtil()

        bindIdUtil.bindId(device)
        // A unit in its factory state is locked first; its own ID 7 is taken, so it is bound to 3.
        assertTrue(waitFor { rx.keyStatus == 1 })
        assertEquals(3, serverDao.getBind(device.deviceMac.toString())!!.deviceId)
        assertNull(bindIdUtil.getId(device.deviceMac!!))
        assertEquals(7, rx.deviceId)

        // Seen again, the unit is moved to its bound ID, and once it reports that ID it is listed.
        bindIdUtil.bindId(device)
        assertTrue(waitFor { rx.deviceId == 3 })
        assertTrue(waitFor { control.getDeviceForMac(rx.mac)?.deviceId == 3 })
        val moved = control.getDeviceForMac(rx.mac)!!
        bindIdUtil.bindId(moved)
        assertEquals(3, bindIdUtil.getId(device.deviceMac!!))
        assertSame(moved, bindIdUtil.getDevice(3, 0))
    }
}
