/*
 * Robolectric tests of KeyDao on AppDb. They cover keys stored per MAC, saved modes made of Rx2Tx
 * pairs grouped by groupUid, a separately listed mode kind, and key profiles joined to keys
 * through KeyItemMode rows. setUp empties only the key table, so tests that create modes or
 * profiles delete them themselves. Key updates and profile links need the row id that addKey or
 * addKeyPro returned, so it is written back into the model first.
 */
package com.valvano.matrix.db

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * KeyDao on the app's Room database (AppDb), as the key, mode and profile screens use it.
 */
@RunWith(RobolectricTestRunner::class)
class KeyDaoTest {
    /**
     * The two MACs differ only in their last byte, so per-MAC queries must compare the whole array
     * to keep the keys apart.
     */
    private val macA = byteArrayOf(0x10, 0x20, 0x30, 0x40, 0x50, 0x61)
    private val macB = byteArrayOf(0x10, 0x20, 0x30, 0x40, 0x50, 0x62)
    private lateinit var keyDao: KeyDao

    @Before
    fun setUp() {
        keyDao = AppDb.getKeyDao(RuntimeEnvironment.getApplication())
        keyDao.deleteAllKey()
    }

    /**
     * Only name, seq, mac and type vary; the code bytes and the other fields are the same for
     * every key.
     */
    private fun key(name: String, seq: Int, mac: ByteArray, type: Int = 0) =
        KeyModel(name, byteArrayOf(1, 2, 3), 0, seq, 1, "", type, mac = mac, deviceName = "RX 1")

    @Test(timeout = 20000)
    fun keysOfOneMacAreListedForItOnly() {
        keyDao.addKey(key("Power", 1, macA))
        keyDao.addKey(key("Mute", 0, macA))
        keyDao.addKey(key("Input", 0, macB))

        val forA = keyDao.getAllKeysForMac(macA)
        // The expected order is Mute then Power, the reverse of insertion; both seq order (0
        // before 1) and name order give that result.
        assertEquals(listOf("Mute", "Power"), forA.map { it.name })
        assertEquals(2, keyDao.getAllKeysCountForMac(macA))
        assertEquals(listOf("Input"), keyDao.getAllKeysForMac(macB).map { it.name })
        // A MAC with no keys must count as 0 rather than fail.
        assertEquals(0, keyDao.getAllKeysCountForMac(byteArrayOf(9, 9, 9, 9, 9, 9)))
    }

    @Test(timeout = 20000)
    fun editedKeyKeepsItsDataAndFormat() {
        val key = key("Hello", 0, macA, type = 1)
        // The returned row id is written into keyId so updateKey can find the row; updateKey then
        // returns the number of rows changed, 1.
        key.keyId = keyDao.addKey(key).toInt()
        key.keyCode = "hello".toByteArray()
        key.dataType = 1
        assertEquals(1, keyDao.updateKey(key))

        val stored = keyDao.getAllKeysForMac(macA).single()
        assertArrayEquals("hello".toByteArray(), stored.keyCode)
        assertEquals(1, stored.dataType)
        // isUart must still hold on the read-back row after its code and dataType were replaced.
        assertTrue(stored.isUart())
        assertEquals(1, keyDao.deleteKey(stored))
        assertEquals(0, keyDao.getAllKeysCountForMac(macA))
    }

    @Test(timeout = 20000)
    fun savedModeIsReadBackWithItsPairsAndDeleted() {
        val list = ArrayList<Rx2Tx>()
        for ((rxId, txId, mac) in listOf(Triple(1, 5, macA), Triple(2, 6, macB))) {
            val rx2Tx = Rx2Tx()
            rx2Tx.rxId = rxId
            rx2Tx.txId = txId
            rx2Tx.rxMac = mac
            rx2Tx.groupName = "Meeting"
            rx2Tx.groupUid = 3
            list.add(rx2Tx)
        }
        // One call stores both pairs under groupUid 3; rxMode then lists the group by its uid and
        // name.
        keyDao.setRx2Tx(list)

        assertTrue(keyDao.rxMode.any { it.groupUid == 3 && it.groupName == "Meeting" })
        val pairs = keyDao.getRx2Tx(3).sortedBy { it.rxId }
        assertEquals(listOf(1 to 5, 2 to 6), pairs.map { it.rxId to it.txId })
        assertArrayEquals(macB, pairs[1].rxMac)

        // deleteRxMode returns 2, one per stored pair, and must leave neither pairs nor a listed
        // mode behind.
        assertEquals(2, keyDao.deleteRxMode(3))
        assertTrue(keyDao.getRx2Tx(3).isEmpty())
        assertTrue(keyDao.rxMode.none { it.groupUid == 3 })
    }

    @Test(timeout = 20000)
    fun multiviewModeIsListedApartFromRxModes() {
        val rx2Tx = Rx2Tx()
        rx2Tx.groupName = "Quad"
        rx2Tx.groupUid = 10000007
        rx2Tx.txId = 1920
        rx2Tx.rxId = 1080
        keyDao.setRx2Tx(listOf(rx2Tx))

        // This group is listed by multiviweMode and not by rxMode, and getRxpro reads its row back
        // by uid.
        assertTrue(keyDao.multiviweMode.any { it.groupUid == 10000007 })
        assertTrue(keyDao.rxMode.none { it.groupUid == 10000007 })
        assertEquals(1920, keyDao.getRxpro(10000007).txId)
        // Removed here because setUp clears only keys.
        keyDao.deleteRxMode(10000007)
    }

    @Test(timeout = 20000)
    fun keyProfileListsItsKeys() {
        val power = key("Power", 0, macA)
        power.keyId = keyDao.addKey(power).toInt()
        val mute = key("Mute", 1, macA)
        mute.keyId = keyDao.addKey(mute).toInt()
        val input = key("Input", 2, macA)
        input.keyId = keyDao.addKey(input).toInt()
        val pro = KeyProModel("Living room", 0)
        pro.proId = keyDao.addKeyPro(pro).toInt()
        keyDao.addKeyItem(KeyItemMode(power.keyId, pro.proId))
        keyDao.addKeyItem(KeyItemMode(input.keyId, pro.proId))

        // keyProWithItems joins each profile to its keys through KeyItemMode rows; Mute was never
        // linked, so only Power and Input appear.
        val items = keyDao.keyProWithItems.single { it.keyPro.proId == pro.proId }
        assertEquals("Living room", items.keyPro.name)
        assertEquals(setOf("Power", "Input"), items.keys.map { it.name }.toSet())

        // Deleting the link row takes Input out of the profile; the profile itself is deleted at
        // the end.
        keyDao.deleteKeyItem(KeyItemMode(input.keyId, pro.proId))
        assertEquals(listOf("Power"),
            keyDao.keyProWithItems.single { it.keyPro.proId == pro.proId }.keys.map { it.name })
        keyDao.deleteKeyPro(pro)
    }
}
