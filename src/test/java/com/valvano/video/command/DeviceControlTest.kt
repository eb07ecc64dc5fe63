/*
 * Drives DeviceControl's scan and commands against units simulated by UnitStandIn, and checks both
 * what the units hold and what DeviceControl reports. setUp stops any running scan, then moves the
 * broadcast address and the reply port, and adds a TX and an RX before it fetches the control.
 * tearDown stops the scan, closes the units and puts both globals back. Each test starts a scan
 * whose callback fills seen, then polls with waitFor, since answers come in over the network at
 * their own pace.
 */
package com.valvano.video.command

import com.valvano.testing.awaitFree
import com.valvano.testing.waitFor
import com.valvano.video.CommandUdp
import com.valvano.video.LkConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.units.AvUnit
import stubs.units.UnitStandIn
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * DeviceControl against the unit stand-in, on 127.0.0.121-123 with broadcasts to 127.0.0.120 and
 * replies to 19199 and up (one port a test), apart from other classes.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceControlTest {
    private lateinit var units: UnitStandIn
    private lateinit var tx: AvUnit
    private lateinit var rx: AvUnit
    private lateinit var control: DeviceControl
    /**
     * A concurrent map, as the scan callback can write it while waitFor reads it on the test
     * thread. A unit's later answers replace its entry, so size counts units, not answers.
     */
    private val seen = ConcurrentHashMap<DeviceMac, DeviceInfo>()
    /**
     * Read when the test object is built, before setUp changes them, so tearDown can put the
     * defaults back.
     */
    private val broadcastIp = LkConfig.broadcastIp
    private val commandPort = CommandUdp.MULTICAST_PORT

    @Before
    fun setUp() {
        // a DeviceControl left running by another test class keeps its own address and port
        DeviceControl.get().stopScan()
        LkConfig.broadcastIp = "127.0.0.120"
        // each test its own reply port, so a socket the app still holds from the last one is no bother
        CommandUdp.MULTICAST_PORT = 19199 + nextPort++
        awaitFree(CommandUdp.MULTICAST_PORT)
        units = UnitStandIn()
        // The last two arguments come back as deviceId and groupId: the scan test reads group 3
        // from the TX and id 7 from the RX.
        tx = units.add("127.0.0.121", AvUnit.TYPE_TX, "TX Hall", 0, 3)
        rx = units.add("127.0.0.122", AvUnit.TYPE_RX, "RX Desk", 7, 3)
        control = DeviceControl.get()
    }

    @After
    fun tearDown() {
        control.stopScan()
        units.close()
        Thread.sleep(200)
        LkConfig.broadcastIp = broadcastIp
        CommandUdp.MULTICAST_PORT = commandPort
    }

    private fun scan() {
        control.scan { device -> seen[device.deviceMac!!] = device }
    }

    /**
     * Null until a scan answer from the unit has come in, and null again once the unit has timed
     * out.
     */
    private fun device(unit: AvUnit) = control.getDeviceForMac(unit.mac)

    @Test(timeout = 60000)
    fun scanListsTheUnitsWithNamesIdsAndTypes() {
        scan()
        assertTrue(waitFor { seen.size >= 2 })
        // A freshly built DeviceMac finds the callback's entry only because DeviceMac compares by
        // value.
        val t = seen[DeviceMac(tx.mac)]!!
        val r = seen[DeviceMac(rx.mac)]!!
        assertEquals("TX Hall", t.name)
        assertTrue(t.isTx)
        assertEquals(3, t.groupId)
        assertEquals("127.0.0.121", t.ipAddress)
        assertEquals("RX Desk", r.name)
        assertTrue(r.isRx)
        assertEquals(7, r.deviceId)
        assertTrue(control.txList.contains(t))
        assertTrue(control.rxList.contains(r))
    }

    @Test(timeout = 60000)
    fun switchingAnRxChangesTheUnitAndTheDeviceInfo() {
        scan()
        assertTrue(waitFor { device(rx) != null })
        var answer: ByteArray? = null
        control.setGroupIp(9, rx.mac) { answer = it }
        assertTrue(waitFor { answer != null })
        assertEquals(0, control.getRespCode(answer!!))
        // The unit's own group changes at once. The DeviceInfo follows only through later scan
        // answers.
        assertEquals(9, rx.groupId)
        // a scan answer sent before the switch may still arrive; the ones after it carry 9
        assertTrue(waitFor { device(rx)!!.groupId == 9 })
        // Waits past more scan answers, so a late answer that puts back the old group 3 after the
        // first match would fail the test.
        Thread.sleep(2500)
        assertEquals(9, device(rx)!!.groupId)
    }

    @Test(timeout = 60000)
    fun aNameThatIsSetIsReadBack() {
        scan()
        assertTrue(waitFor { device(tx) != null })
        control.setDeviceName("Lobby", device(tx)!!)
        assertTrue(waitFor { tx.name == "Lobby" })
        var read: ByteArray? = null
        control.getDeviceName(device(tx)!!) { read = it }
        assertTrue(waitFor { read != null })
        // The name sits in the 32 bytes from offset 20 of the answer. trim drops the padding and
        // any byte at or below a space.
        assertEquals("Lobby", String(read!!, 20, 32).trim { it <= ' ' })
        assertTrue(waitFor { device(tx)!!.name == "Lobby" })
    }

    @Test(timeout = 60000)
    fun aReplyWithABadCheckByteIsNotTaken() {
        val garbled = units.add("127.0.0.123", AvUnit.TYPE_RX, "RX Garbled", 8, 3)
        garbled.badCheck = true
        scan()
        assertTrue(waitFor { device(rx) != null })
        // two more scan rounds
        Thread.sleep(4500)
        // None of the garbled answers made it into the list.
        assertNull(device(garbled))
        garbled.badCheck = false
        // Once the check byte is right the same unit appears, so only the check byte kept it out.
        assertTrue(waitFor { device(garbled) != null })
    }

    @Test(timeout = 60000)
    fun aUnitThatStopsAnsweringDropsOut() {
        scan()
        assertTrue(waitFor { device(tx) != null && device(rx) != null })
        rx.answering = false
        // Taken before the unit drops out, since device(rx) gives null afterwards.
        val info = device(rx)!!
        assertTrue(waitFor(20000) { control.isTimeOut(info) })
        assertNull(device(rx))
        // The TX, still answering, keeps its place.
        assertFalse(control.isTimeOut(device(tx)!!))
        assertNotNull(device(tx))
    }

    @Test(timeout = 60000)
    fun theCommandSocketSendsWhenStartedAgainRightAfterAStop() {
        // setUp's DeviceControl has its socket (it finds a unit) before this one takes another port
        scan()
        assertTrue(waitFor { device(tx) != null })
        CommandUdp.MULTICAST_PORT = 19199 + nextPort++
        awaitFree(CommandUdp.MULTICAST_PORT)
        LkConfig.broadcastIp = "127.0.0.124"
        DatagramSocket(InetSocketAddress("127.0.0.124", 9002)).use { unit ->
            unit.soTimeout = 3000
            val udp = CommandUdp()
            udp.start { _, _ -> }
            Thread.sleep(500)
            // started again while the last receive loop still waits on its socket
            udp.stop()
            udp.start()
            udp.send(byteArrayOf(1, 2, 3))
            val packet = DatagramPacket(ByteArray(16), 16)
            unit.receive(packet)
            // All three bytes arrive in one datagram.
            assertEquals(3, packet.length)
            udp.stop()
        }
    }

    companion object {
        /**
         * Kept in the companion so one counter serves every test, because JUnit builds a new test
         * object for each.
         */
        private var nextPort = 0
    }
}
