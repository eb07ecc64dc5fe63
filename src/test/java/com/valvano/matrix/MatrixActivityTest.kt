/*
 * Robolectric tests of the pad screen MatrixActivity against two simulated TX and two RX units on
 * loopback. They cover unit listing, drag-to-switch, audio preview, tile edits, NVR discovery,
 * manager and sub-account handling, key sync from another controller, and the language switch.
 * setUp fixes the broadcast address and reply port and registers the units. Each test opens the
 * screen through open() or openAsManagerOfStage, which confirm the first-start dialog and poll
 * txDeviceArr and rxDeviceArr. tearDown restores the default port before destroying the screen,
 * waits out background picture requests, then stops the scan and closes the units.
 */
package com.valvano.matrix

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.valvano.imms.R
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.db.KeyModel
import com.valvano.matrix.test.MyHolder
import com.valvano.testing.drag
import com.valvano.testing.idleUntil
import com.valvano.video.CommandUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.udp.ShadowSleepingSystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.controller.ControllerPeer
import stubs.nvr.NvrStandIn
import stubs.units.AvUnit
import stubs.units.UnitStandIn
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The pad main screen against the unit stand-in: two TX on 127.0.0.71-72 and two RX on
 * 127.0.0.73-74, broadcasts to 127.0.0.70, replies to 19281. A landscape pad screen;
 * SystemClock.sleep really sleeps, else the app's scan and sync loops spin and starve the main
 * thread.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = [ShadowSleepingSystemClock::class])
class MatrixActivityTest {
    /**
     * Replaced in every setUp; units.unit(ip) returns the object whose fields the app's commands
     * change.
     */
    private lateinit var units: UnitStandIn
    /**
     * Holds the current controller so tearDown can destroy it; the language test reads the
     * recreated activity from it.
     */
    private var screen: ActivityController<MatrixActivity>? = null
    /**
     * Both values are read when the instance is built, before setUp overwrites them, so tearDown
     * can restore them.
     */
    private val broadcastIp = LkConfig.broadcastIp
    private val commandPort = CommandUdp.MULTICAST_PORT

    /**
     * Gives the NVR its own folder, removed after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        // SplashActivity sets MMKV up before it opens this screen, whose attachBaseContext reads it
        MMKV.initialize(RuntimeEnvironment.getApplication())
        // Stops a scan another test class may have left running on its own address and port.
        DeviceControl.get().stopScan()
        LkConfig.broadcastIp = "127.0.0.70"
        // Every test in this class uses the same port, so tearDown must release it before the next
        // test starts.
        CommandUdp.MULTICAST_PORT = 19281
        units = UnitStandIn()
        // The last argument is the group: RX Hall (group 1) starts on TX Stage, and RX Foyer
        // (group 2) on TX Podium.
        units.add("127.0.0.71", AvUnit.TYPE_TX, "TX Stage", 0, 1)
        units.add("127.0.0.72", AvUnit.TYPE_TX, "TX Podium", 0, 2)
        units.add("127.0.0.73", AvUnit.TYPE_RX, "RX Hall", 3, 1)
        units.add("127.0.0.74", AvUnit.TYPE_RX, "RX Foyer", 4, 2)
    }

    @After
    fun tearDown() {
        // The players' picture requests (PlayControll.startRequestImageFlow) go on for up to 5 s
        // after the screen has gone, each opening a DeviceControl, and so a command socket, anew:
        // those take the default port and are let finish, so that none holds this class's port.
        CommandUdp.MULTICAST_PORT = commandPort
        screen?.pause()?.stop()?.destroy()
        // Just over the 5 s the picture requests are said to run.
        Thread.sleep(5500)
        DeviceControl.get().stopScan()
        units.close()
        // A further pause after the units close, before the broadcast address is restored.
        Thread.sleep(400)
        LkConfig.broadcastIp = broadcastIp
    }

    /** The name each row of the list shows, as the screen's own adapter binds it. */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.names(): Set<String> {
        // Binds a fresh holder for every adapter position, not just the laid-out children, so rows
        // off screen are named too. Equal labels collapse in the Set, so a size of 2 also proves
        // that the two labels differ.
        val rows = adapter as RecyclerView.Adapter<MyHolder>
        return (0 until rows.itemCount).map {
            // Each position uses its own view type, so mixed row layouts bind correctly.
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
        // idleUntil returns false on timeout instead of throwing, hence the assertTrue around it.
        assertTrue(idleUntil { activity.txDeviceArr.size == 2 && activity.rxDeviceArr.size == 2 })

        val txNames = activity.findViewById<RecyclerView>(R.id.txRecycler).names()
        val rxNames = activity.findViewById<RecyclerView>(R.id.recycler).names()
        assertEquals(2, txNames.size)
        // Uses `in` rather than equality, because the bound label can hold more than the unit
        // name.
        assertTrue(txNames.toString(), txNames.any { "TX Stage" in it } && txNames.any { "TX Podium" in it })
        assertEquals(2, rxNames.size)
        assertTrue(rxNames.toString(), rxNames.any { "RX Hall" in it } && rxNames.any { "RX Foyer" in it })
    }

    @Test(timeout = 120000)
    fun theNvrIsFoundAndListedAndOpens() {
        // the NVR answers the scan broadcast, as on the units' network
        val nvr = NvrStandIn(LkConfig.broadcastIp, tmp.newFolder("nvr")).apply { serveHttp = false }.start()
        // try/finally closes the NVR even when an assertion fails.
        try {
            val activity = open()
            val list = activity.findViewById<RecyclerView>(R.id.rxProRecycle)
            var row: TextView? = null
            // Allows 20 s; the row must read exactly "NVR" and be shown, not just exist in the
            // list.
            assertTrue(idleUntil(20000) {
                row = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name) }
                    .firstOrNull { it.text == "NVR" && it.isShown }
                row != null
            })
            row!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Clicking the NVR row must make the NVR list visible.
            assertTrue(activity.findViewById<View>(R.id.recyclerNvr).isShown)
        } finally {
            nvr.close()
        }
    }

    /** Opens the screen, confirms the first-start key-lock dialog and waits for the four units. */
    private fun open(): MatrixActivity {
        screen = Robolectric.buildActivity(MatrixActivity::class.java).setup()
        val activity = screen!!.get()
        // Confirming the first-start key-lock dialog is what starts the scan.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        assertTrue(idleUntil { activity.txDeviceArr.size == 2 && activity.rxDeviceArr.size == 2 })
        return activity
    }

    /** The row of the device named [name], as the list lays it out on the screen. */
    private fun RecyclerView.row(name: String): MyHolder {
        // Unlike names(), this needs a laid-out row, because the drag and click helpers need its
        // real view and position.
        var holder: MyHolder? = null
        var shown = listOf<String>()
        idleUntil {
            val rows = (0 until childCount).map { getChildViewHolder(getChildAt(it)) as MyHolder }
            shown = rows.map { it.info.text.toString() }
            holder = rows.firstOrNull { name in it.info.text.toString() }
            holder != null
        }
        // idleUntil's result is ignored here; on timeout the error lists the labels that were laid
        // out and the adapter's item count.
        return holder ?: throw AssertionError("$name not among the rows laid out: $shown of ${adapter!!.itemCount}")
    }

    @Test(timeout = 120000)
    fun aTxDroppedOnAnRxTileSwitchesIt() {
        val activity = open()
        val from = activity.findViewById<RecyclerView>(R.id.txRecycler).row("TX Podium").itemView
        val to = activity.findViewById<RecyclerView>(R.id.recycler).row("RX Hall").itemView
        // a finger down on the TX row, dragged right onto the RX tile and lifted there
        drag(activity, from, to, 200f)
        // TX Podium's group is 2, so RX Hall's group changing from 1 to 2 shows the switch reached
        // the unit.
        assertTrue(idleUntil(10000) { units.unit("127.0.0.73").groupId == 2 })
    }

    @Test(timeout = 120000)
    fun anAudioOnlyTxIsHeardFromItsRxRowAndStoppedThere() {
        // TX Podium and RX Foyer (group 2) carry audio only
        val podium = units.unit("127.0.0.72")
        podium.feature = 2
        units.unit("127.0.0.74").feature = 2
        // The listener may be called off the test thread; each buffer is cloned so later writes
        // into the same array cannot change what was recorded.
        val written = CopyOnWriteArrayList<ByteArray>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written.add(data.clone()) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val activity = open()
            val row = activity.findViewById<RecyclerView>(R.id.recycler).row("RX Foyer")
            row.audio.performClick()
            // the stand-in's tone, as the TX sent it
            assertTrue(idleUntil(20000) { written.size >= 3 })
            // The last buffer must equal AvUnit.pcm(n) for some n from 0 to 5000.
            assertTrue((0..5000).any { AvUnit.pcm(it).contentEquals(written.last()) })
            // preview 1 on TX Podium shows that the app asked that TX for its audio.
            assertEquals(1, podium.preview)

            // A second click on the same audio button stops playback, and preview goes back to 0.
            row.audio.performClick()
            assertTrue(idleUntil(10000) { podium.preview == 0 })
        } finally {
            // The listener is removed so it records nothing in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test(timeout = 120000)
    fun aTileEditRefusesAnEmptyNameAndSavesAGoodOne() {
        val activity = open()
        val tile = activity.findViewById<RecyclerView>(R.id.recycler).row("RX Foyer")
        // Clicking the label opens the tile's edit panel infoC; idle() lets that show before the
        // check.
        tile.info.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, tile.infoC.visibility)

        tile.etName.setText("")
        tile.save.performClick()
        // An empty name is refused with the NameIsEmpty toast.
        assertEquals(activity.getString(R.string.NameIsEmpty), ShadowToast.getTextOfLatestToast())

        tile.etName.setText("RX Lobby")
        tile.save.performClick()
        assertTrue(idleUntil(10000) { units.unit("127.0.0.74").name == "RX Lobby" })
    }

    @Test(timeout = 120000)
    fun aDhcpTickOnATileReachesTheUnit() {
        val activity = open()
        val tile = activity.findViewById<RecyclerView>(R.id.recycler).row("RX Hall")
        tile.info.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Ticks DHCP; save sends it, and the unit's dhcp field turns to 1.
        tile.dhcp.performClick()
        tile.save.performClick()
        assertTrue(idleUntil(10000) { units.unit("127.0.0.73").dhcp == 1 })
    }

    /**
     * The screen opened with [name] logged in as an account's manager who manages TX Stage (the
     * other units have no manager), once it lists TX Stage alone.
     */
    private fun openAsManagerOfStage(name: String, pwd: String): MatrixActivity {
        // addAccount's result is made the current account before the screen opens, so the first
        // scan already runs logged in.
        DataCenter().setAcount(DataCenter().addAccount(name, pwd, name, pwd, RuntimeEnvironment.getApplication()))
        units.unit("127.0.0.71").apply { managerName = name; managerPwd = pwd; crc = LkConfig.crc }
        screen = Robolectric.buildActivity(MatrixActivity::class.java).setup()
        val activity = screen!!.get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        // The logged-in manager's list must hold TX Stage alone.
        assertTrue(idleUntil { activity.txDeviceArr.map { it.name } == listOf("TX Stage") })
        return activity
    }

    @Test(timeout = 120000)
    fun afterLogOutTheUnmanagedUnitsAreListed() {
        val activity = openAsManagerOfStage("boss", "secret1")
        activity.findViewById<View>(R.id.userClick).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.logout).performClick()
        // idleFor advances the main looper's clock by 1 s, so delayed tasks after logout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(idleUntil(10000) {
            // After logout TX Stage drops out, TX Podium is listed, and both RX units remain.
            activity.txDeviceArr.map { it.name } == listOf("TX Podium") && activity.rxDeviceArr.size == 2
        })
    }

    /** Settings › Log in, as the pad's user does it. */
    private fun logIn(activity: MatrixActivity, name: String, pwd: String) {
        activity.findViewById<View>(R.id.settingClick).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The settings menu is a PopupWindow, reached through the application shadow's latest
        // popup.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<View>(R.id.login).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.name).setText(name)
        dialog.findViewById<EditText>(R.id.pwd).setText(pwd)
        dialog.findViewById<View>(R.id.confirm).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test(timeout = 120000)
    fun aTxGivenToASubAccountGoesToItsUnitAndIsListedForIt() {
        val app = RuntimeEnvironment.getApplication()
        // boss is his own manager; alice is then added under boss.
        DataCenter().addAccount("boss", "secret1", "boss", "secret1", app)
        DataCenter().addAccount("alice", "alice1", "boss", "secret1", app)
        val activity = open()
        logIn(activity, "boss", "secret1")

        // Settings › Accounts, alice's Devices: TX Stage ticked and saved
        activity.findViewById<View>(R.id.settingClick).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.admin).performClick()
        // Builds AccountActvity from the intent that the admin entry started.
        val accounts = Robolectric.buildActivity(AccountActvity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get()
        // Measured and laid out at 1280 by 800 so the list has child rows to click.
        accounts.findViewById<RecyclerView>(R.id.recycler).apply { measure(0, 0); layout(0, 0, 1280, 800) }
        accounts.findViewById<RecyclerView>(R.id.recycler).getChildAt(0).findViewById<View>(R.id.setDeivce).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val txRows = accounts.findViewById<RecyclerView>(R.id.txRecycler)
        txRows.measure(0, 0); txRows.layout(0, 0, 1280, 800)
        (0 until txRows.childCount).map { txRows.getChildAt(it) }
            .first { "TX Stage" in it.findViewById<TextView>(R.id.info).text }.findViewById<View>(R.id.cb).performClick()
        accounts.findViewById<View>(R.id.save).performClick()
        val stage = units.unit("127.0.0.71")
        // Saving must make boss the manager of TX Stage and list alice among its users.
        assertTrue(idleUntil(10000) { stage.managerName == "boss" && stage.users.any { it[0] == "alice" } })
        assertEquals("", units.unit("127.0.0.72").managerName)

        activity.findViewById<View>(R.id.userClick).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.logout).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        logIn(activity, "alice", "alice1")
        // Once logged in, alice sees only the TX she was given.
        assertTrue(idleUntil(10000) { activity.txDeviceArr.map { it.name } == listOf("TX Stage") })
    }

    @Test(timeout = 120000)
    fun afterASwitchFromTheManagerToASubAccountThePadTakesTheNewerKeysOfAnotherController() {
        // chief, the account's manager, is logged in; another controller of the account, on the
        // broadcast address, has keys of its own
        val app = RuntimeEnvironment.getApplication()
        val activity = openAsManagerOfStage("chief", "secret2")
        DataCenter().addAccount("carol", "carol1", "chief", "secret2", app)
        // A second controller of the same account on the broadcast address; use closes it after
        // the block.
        ControllerPeer(app, LkConfig.broadcastIp, "peer_keys", LkConfig.crc).use { peer ->
            peer.keyDao.deleteAllKey()
            peer.keyDao.addKey(KeyModel("Power", byteArrayOf(1, 2, 3), 0, 0, 1, "0", 0, mac = units.unit("127.0.0.71").mac))
            // Publishes the peer's key table, which holds only Power after the delete and the add
            // above.
            peer.export()
            activity.findViewById<View>(R.id.userClick).performClick()
            // tvSwitch opens a login for another account, here the sub-account carol.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSwitch).performClick()
            val login = ShadowDialog.getLatestDialog()
            login.findViewById<EditText>(R.id.name).setText("carol")
            login.findViewById<EditText>(R.id.pwd).setText("carol1")
            login.findViewById<View>(R.id.confirm).performClick()
            // Allows up to 30 s for this pad's own key table to become exactly Power.
            assertTrue(idleUntil(30000) { AppDb.getKeyDao(app).getAllKey().map { it.name } == listOf("Power") })
        }
    }

    @Test(timeout = 120000)
    fun theLanguageSwitchRecreatesTheScreenInChinese() {
        val activity = open()
        // The English label is checked first, so a change to the Chinese label proves the switch.
        assertEquals("Settings", activity.findViewById<TextView>(R.id.setting).text.toString())
        activity.findViewById<View>(R.id.settingClick).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<View>(R.id.language).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // After the recreate, the controller returns a new activity instance.
        val again = screen!!.get()
        assertTrue(again !== activity)
        // The recreated screen shows the Chinese label for Settings.
        assertEquals("设置", again.findViewById<TextView>(R.id.setting).text.toString())
        // the new screen gets the command port once the old one has let it go, and finds the units
        assertTrue(idleUntil { again.txDeviceArr.size == 2 && again.rxDeviceArr.size == 2 })
    }
}
