package com.valvano.matrix.util

import android.os.Looper
import com.tencent.mmkv.MMKV
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.db.KeyModel
import com.valvano.testing.waitFor
import com.valvano.video.LkConfig
import com.valvano.video.model.Acount
import com.valvano.video.udp.ShadowSleepingSystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.controller.ControllerPeer
import java.net.InetAddress

/**
 * Key-database sync, DbSyncUtil joined to MultiviewLiveData's socket as the control screen joins
 * it: this app (not the account's manager) asks for the database version, and a second controller
 * on 127.0.0.71 with its own database file offers a newer one, which comes over TCP and replaces
 * the keys here; and, this app being the manager, the other way round, while a version offered to
 * it unasked is not taken. (The screen itself also
 * starts the unit scan, whose socket would keep this test's broadcast address for the test
 * classes after it.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSleepingSystemClock::class])
class DbSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var peer: ControllerPeer
    private val dbSyncUtil = DbSyncUtil()
    @Volatile private var synced = false
    private val mac = byteArrayOf(2, 0, 0, 0, 0, 72)

    @Before
    fun setUp() {
        // The version query goes to the broadcast address: here the other controller.
        LkConfig.broadcastIp = "127.0.0.71"
        MMKV.initialize(app)
        MMKV.defaultMMKV().remove(DbSyncUtil.dbMd5).remove(DbSyncUtil.userUpdateTime)
        val keyDao = AppDb.getKeyDao(app)
        keyDao.deleteAllKey()
        keyDao.addKey(KeyModel("Old", byteArrayOf(1, 2), 0, 0, 1, "0", 1, mac = mac))
        peer = ControllerPeer(app, "127.0.0.71", "peer_keys", 0)
        peer.keyDao.deleteAllKey()
        peer.keyDao.addKey(KeyModel("Power", ByteArray(40) { it.toByte() }, 0, 0, 1, "0", 0, mac = mac))
        peer.keyDao.addKey(KeyModel("Mute", byteArrayOf(0x10, 0x20), 2, 1, 1, "0", 1, mac = mac))
        peer.export()
    }

    @After
    fun tearDown() {
        dbSyncUtil.stop()
        dbSyncUtil.release()
        MultiviewLiveData.get().release()
        peer.close()
        LkConfig.broadcastIp = "127.0.0.1"
    }

    private val callback = object : DbSyncUtil.Callback {
        override fun onStart() {}
        override fun onProgress(i: Int) {}
        override fun onError(msg: String) {}
        override fun onSuccess() {
            synced = true
        }
    }

    @Test(timeout = 40000)
    fun newerKeyDatabaseOfTheOtherControllerArrives() {
        dbSyncUtil.setSocket(MultiviewLiveData.get().udpUtil)
        dbSyncUtil.setContext(app)
        dbSyncUtil.setCallback(callback)
        dbSyncUtil.checkDbVersion()
        dbSyncUtil.start()
        val keyDao = AppDb.getKeyDao(app)

        val end = System.currentTimeMillis() + 30_000
        while (!synced) {
            if (System.currentTimeMillis() > end) fail("keys not synced: " + keyDao.getAllKey().map { it.name })
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(listOf("Mute", "Power"), keyDao.getAllKey().map { it.name }.sorted())
        val mute = keyDao.getAllKeysForMac(mac).first { it.name == "Mute" }
        assertEquals(2, mute.rate)
        assertEquals(peer.md5(), MMKV.defaultMMKV().getString(DbSyncUtil.dbMd5, null))
    }

    @Test(timeout = 40000)
    fun theOtherControllerAsksForTheManagersKeyDatabase() {
        // This app is the account's manager (as after its login) and has changed its keys.
        DataCenter().setAcount(Acount().apply { name = "boss"; pwd = "pw1"; admin = "boss"; adminPwd = "pw1" })
        MMKV.defaultMMKV().putInt(DbSyncUtil.currentDbVersion, 1)
        dbSyncUtil.setSocket(MultiviewLiveData.get().udpUtil)
        dbSyncUtil.setContext(app)
        dbSyncUtil.setCallback(callback)
        dbSyncUtil.checkDbVersion()
        // A second controller in the same account asks this app.
        ControllerPeer(app, "127.0.0.73", "asker_keys", LkConfig.crc).use { asker ->
            asker.ask("127.0.0.1")
            assertTrue(waitFor { asker.keyDao.getAllKey().map { it.name } == listOf("Old") })
        }
        // The manager asks no one: a newer version offered to it unasked is not taken.
        peer.offer(InetAddress.getByName("127.0.0.1"))
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertFalse(synced)
        assertEquals(listOf("Old"), AppDb.getKeyDao(app).getAllKey().map { it.name })
    }
}
