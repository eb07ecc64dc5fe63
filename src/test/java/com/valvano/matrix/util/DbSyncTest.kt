package com.valvano.matrix.util

import android.os.Looper
import com.tencent.mmkv.MMKV
import com.valvano.matrix.IrMainActivity
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.KeyModel
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.udp.ShadowSleepingSystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.controller.ControllerPeer

/**
 * Key-database sync as the control screen joins DbSyncUtil: this app (not the account's manager)
 * asks for the database version, and a second controller on 127.0.0.71 with its own database file
 * offers a newer one, which comes over TCP and replaces the keys here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSleepingSystemClock::class])
class DbSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val defaultBroadcast = LkConfig.broadcastIp
    private lateinit var peer: ControllerPeer
    private var screen: ActivityController<IrMainActivity>? = null
    private val mac = byteArrayOf(2, 0, 0, 0, 0, 72)

    @Before
    fun setUp() {
        // The version query goes to the broadcast address: here the other controller.
        LkConfig.broadcastIp = "127.0.0.71"
        MMKV.initialize(app)
        MMKV.defaultMMKV().putBoolean("showIrMain", true)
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
        screen?.pause()?.stop()?.destroy()
        DeviceControl.get().stopScan()
        peer.close()
        LkConfig.broadcastIp = defaultBroadcast
    }

    @Test(timeout = 40000)
    fun newerKeyDatabaseOfTheOtherControllerArrives() {
        screen = Robolectric.buildActivity(IrMainActivity::class.java).setup()
        val keyDao = AppDb.getKeyDao(app)

        val end = System.currentTimeMillis() + 30_000
        while (keyDao.getAllKey().map { it.name }.sorted() != listOf("Mute", "Power")) {
            if (System.currentTimeMillis() > end) fail("keys not synced: " + keyDao.getAllKey().map { it.name })
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val mute = keyDao.getAllKeysForMac(mac).first { it.name == "Mute" }
        assertEquals(2, mute.rate)
        assertEquals(peer.md5(), MMKV.defaultMMKV().getString(DbSyncUtil.dbMd5, null))
    }
}
