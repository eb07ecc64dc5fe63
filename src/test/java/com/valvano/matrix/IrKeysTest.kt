/*
 * Robolectric tests that drive the IR control screen (IrMainActivity) and the IR setup screen
 * (IrActivity) against simulated units over loopback UDP. They check both what arrives at the unit
 * (IR code, serial text, GPIO levels) and what KeyDao stores. setUp clears the key table,
 * registers one RX and gives each test a fresh reply port from the companion counter. tearDown
 * destroys whatever screen a test put in `screen`, stops the DeviceControl scan, closes the units
 * and restores the port. The helpers keyView, row, openManager and openAddKeyDialog poll with
 * await or idleUntil, because lists, dialogs and unit replies all appear asynchronously.
 */
package com.valvano.matrix

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.valvano.imms.R
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.db.KeyDao
import com.valvano.matrix.db.KeyModel
import com.valvano.matrix.model.RemoteDevice
import com.valvano.testing.await
import com.valvano.testing.awaitFree
import com.valvano.testing.idleUntil
import com.valvano.video.CommandUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.udp.ShadowSleepingSystemClock
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import stubs.units.AvUnit
import stubs.units.UnitStandIn

/**
 * The control screen (IrMainActivity) and the IR setup screen (IrActivity with IrFragment and
 * AddKeyDialog) against an RX of the unit stand-in on 127.0.0.61, broadcasts to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSleepingSystemClock::class])
class IrKeysTest {
    /**
     * The Robolectric application, used for MMKV, the Room DAO and string lookups in assertions.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created anew in every setUp and closed in tearDown, so units a test adds (such as RX Lobby)
     * end with that test.
     */
    private lateinit var units: UnitStandIn
    private lateinit var rx: AvUnit
    /**
     * Fetched and emptied in setUp, so counts and single() checks see only the keys the current
     * test adds.
     */
    private lateinit var keyDao: KeyDao
    /**
     * Stays null until a test builds an activity; tearDown's ?. chain then skips the lifecycle
     * calls.
     */
    private var screen: ActivityController<*>? = null
    /**
     * 120 bytes where byte i is i*7 truncated, e.g. index 40 gives 280, stored as 24; used as both
     * a stored and a learned IR code and compared byte for byte.
     */
    private val code = ByteArray(120) { (it * 7).toByte() }
    /**
     * Read when the instance is built, before setUp changes MULTICAST_PORT, so tearDown can put
     * the original back.
     */
    private val commandPort = CommandUdp.MULTICAST_PORT

    @Before
    fun setUp() {
        // Scans and commands go to loopback, where the registered units listen on their 127.0.0.x
        // addresses.
        LkConfig.broadcastIp = "127.0.0.1"
        // each test its own reply port, so a socket the app still holds from the last one is no bother
        CommandUdp.MULTICAST_PORT = 19410 + nextPort++
        awaitFree(CommandUdp.MULTICAST_PORT)
        // MMKV must be initialised before defaultMMKV() is used here or by the screens.
        MMKV.initialize(app)
        MMKV.defaultMMKV().putBoolean("showIrMain", true)
        // no account on this controller: loading it also sets LkConfig's account CRC the scan checks
        DataCenter().acount
        keyDao = AppDb.getKeyDao(app)
        // Clears keys left by any earlier test in the shared database.
        keyDao.deleteAllKey()
        units = UnitStandIn()
        // The fourth argument (4) is the unit ID that the KeyModel in
        // storedIrKeyTappedReachesTheRx repeats.
        rx = units.add("127.0.0.61", AvUnit.TYPE_RX, "RX Hall", 4, 2)
    }

    @After
    fun tearDown() {
        // The screen is torn down first so it stops sending before the scan and the units go away.
        screen?.pause()?.stop()?.destroy()
        DeviceControl.get().stopScan()
        units.close()
        Thread.sleep(400)
        // Restored last, after the pause, so the next test's setUp computes its own port from
        // nextPort.
        CommandUdp.MULTICAST_PORT = commandPort
    }

    /**
     * Looks only at laid-out children, so it returns null until the adapter has bound the key;
     * callers wrap it in await to poll. It returns the R.id.btn TextView, which is the view the
     * tests click.
     */
    private fun keyView(rv: RecyclerView, name: String): View? {
        for (i in 0 until rv.childCount) {
            val btn = rv.getChildAt(i).findViewById<android.widget.TextView>(R.id.btn)
            if (btn != null && btn.text.toString() == name) return btn
        }
        return null
    }

    @Test(timeout = 40000)
    fun storedIrKeyTappedReachesTheRx() {
        keyDao.addKey(KeyModel("Power", code, 0, 0, 4, "0", 0, mac = rx.mac, deviceName = "RX Hall"))
        // setup() runs the activity through create, start and resume, so the grid starts loading
        // from the database.
        val controller = Robolectric.buildActivity(IrMainActivity::class.java).setup()
        screen = controller
        val rv = controller.get().findViewById<RecyclerView>(R.id.keyRv)

        // await repeats the lambda until it gives a non-null value, then returns that value.
        val key = await("the key of the RX in the grid") { keyView(rv, "Power") }
        key.performClick()

        // Waits until the unit has recorded any IR code, then compares it with the stored one.
        await("the IR code at the RX") { rx.irCode }
        assertArrayEquals(code, rx.irCode)
    }

    @Test(timeout = 40000)
    fun serialAndGpioKeysReachTheRx() {
        // A key carrying the text "HDMI1" followed by a carriage return; the test only checks that
        // uartOut contains "HDMI1".
        keyDao.addKey(KeyModel("Input", "HDMI1\r".toByteArray(), 2, 0, 4, "1", 1, mac = rx.mac))
        // The test expects IO 1 and IO 3 to go high from this key, read from gpio indices 0 and 2.
        keyDao.addKey(KeyModel("Relay", byteArrayOf(1, 1, 3, 1), 0, 1, 4, "0", 3, mac = rx.mac))
        val controller = Robolectric.buildActivity(IrMainActivity::class.java).setup()
        screen = controller
        val rv = controller.get().findViewById<RecyclerView>(R.id.keyRv)

        await("the keys of the RX in the grid") { keyView(rv, "Input") }.performClick()
        Thread.sleep(150) // taps closer than 100 ms are dropped
        keyView(rv, "Relay")!!.performClick()

        // await needs a non-null result to finish, so the boolean condition is turned into true or
        // null.
        await("the serial text at the RX") { if (rx.uartOut.contains("HDMI1")) true else null }
        await("IO 1 and IO 3 high at the RX") { if (rx.gpio[0] == 1.toByte() && rx.gpio[2] == 1.toByte()) true else null }
    }

    @Test(timeout = 40000)
    fun setupOpensOnlyWithTheControlPassword() {
        // The control password is stored before the screen opens, so the set button's dialog
        // checks against 4711.
        MMKV.defaultMMKV().putString("controlPwd", "4711")
        val controller = Robolectric.buildActivity(IrMainActivity::class.java).setup()
        screen = controller
        val activity = controller.get()
        activity.findViewById<View>(R.id.set).performClick()
        // getLatestDialog gives the password dialog that the set button has just shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val pwd = dialog.findViewById<EditText>(R.id.pwd)!!
        val confirm = dialog.findViewById<View>(R.id.confirm)!!

        pwd.setText("4712")
        confirm.performClick()
        assertEquals(app.getString(R.string.passwordError), ShadowToast.getTextOfLatestToast())
        // A wrong password only shows the toast; nothing is started.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        pwd.setText("4711")
        confirm.performClick()
        // With the right password the next started intent targets IrActivity.
        assertEquals(IrActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Finds the units, opens IrActivity (its device manager) on them. */
    private fun openManager(vararg found: AvUnit): IrActivity {
        // Scans with an empty callback and waits until DeviceControl knows each unit by mac, so
        // IrActivity lists them as soon as it opens.
        val control = DeviceControl.get()
        control.scan { }
        for (unit in found) await("${unit.name} found") { control.getDeviceForMac(unit.mac) }
        val controller = Robolectric.buildActivity(IrActivity::class.java).setup()
        screen = controller
        return controller.get()
    }

    /** Finds the RX, opens IrActivity and its add-key dialog for the RX. */
    private fun openAddKeyDialog(): AlertDialog {
        openManager(rx).findViewById<View>(R.id.addKey).performClick()
        // The cast to a nullable type lets await keep polling while no dialog exists yet.
        return await("the add-key dialog") { ShadowDialog.getLatestDialog() as AlertDialog? }
    }

    /** The row of a list whose view [id] shows [text]. */
    private fun row(rv: RecyclerView, id: Int, text: String): View =
        await("$text in the list") {
            (0 until rv.childCount).map { rv.getChildAt(it).findViewById<android.widget.TextView>(id) }
                .firstOrNull { it?.text.toString() == text }
        }

    @Test(timeout = 40000)
    fun learnedCodeIsSavedWithTheKey() {
        // The unit holds this code, so the learn button receives it from the unit.
        rx.irCode = code
        val dialog = openAddKeyDialog()
        val learn = dialog.findViewById<View>(R.id.learn)!!
        learn.performClick()
        val test = dialog.findViewById<View>(R.id.test)!!
        // The test button becoming visible is taken as the sign that a code has been learned.
        await("the learned code") { if (test.visibility == View.VISIBLE) true else null }
        dialog.findViewById<EditText>(R.id.nameEt)!!.setText("Volume up")
        dialog.findViewById<View>(R.id.ok)!!.performClick()
        // Runs pending main-looper work so the DAO read below sees the saved key.
        shadowOf(Looper.getMainLooper()).idle()

        val saved = keyDao.getAllKeysForMac(rx.mac)
        assertEquals(listOf("Volume up"), saved.map { it.name })
        // A learned key is expected to be stored with cmdType 0.
        assertEquals(0, saved[0].cmdType)
        assertArrayEquals(code, saved[0].keyCode)
    }

    @Test(timeout = 40000)
    fun keyWithAnEmptyNameIsRefused() {
        rx.irCode = code
        val dialog = openAddKeyDialog()
        dialog.findViewById<View>(R.id.learn)!!.performClick()
        val test = dialog.findViewById<View>(R.id.test)!!
        await("the learned code") { if (test.visibility == View.VISIBLE) true else null }
        // OK is pressed with the name field left empty.
        dialog.findViewById<View>(R.id.ok)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(app.getString(R.string.NameIsEmpty), ShadowToast.getTextOfLatestToast())
        // The dialog stays open after the refusal, and no key is stored for the RX.
        assertTrue(dialog.isShowing)
        assertEquals(0, keyDao.getAllKeysCountForMac(rx.mac))
    }

    @Test(timeout = 40000)
    fun storedIrKeyIsRenamed() {
        keyDao.addKey(KeyModel("Power", code, 0, 0, 0, "0", 0, mac = rx.mac))
        val activity = openManager(rx)
        // A long click on the key opens a menu whose edit entry leads to the edit dialog.
        row(activity.findViewById(R.id.keyRv), R.id.btn, "Power").performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.edit).performClick()
        val dialog = await("the edit dialog") { ShadowDialog.getLatestDialog() as AlertDialog? }
        dialog.findViewById<EditText>(R.id.nameEt)!!.setText("On/Off")
        dialog.findViewById<View>(R.id.ok)!!.performClick()

        // single() requires exactly one key, so the rename must update the stored key rather than
        // add another.
        val saved = keyDao.getAllKeysForMac(rx.mac).single()
        assertEquals("On/Off", saved.name)
        assertArrayEquals(code, saved.keyCode)
    }

    @Test(timeout = 60000)
    fun removingARemoteTakesItsKeysFromTheGridAndKeepsTheKeysOfOtherUnits() {
        keyDao.addRemotDevice(RemoteDevice("TV", mac = rx.mac))
        // addRemotDevice returns the new row's ID as a Long; its Int value is both the key's
        // remote number and lobby's unit ID.
        val radio = keyDao.addRemotDevice(RemoteDevice("Radio", mac = rx.mac)).toInt()
        // Tune belongs to the Radio remote of the RX.
        keyDao.addKey(KeyModel("Tune", code, 0, 0, radio, "0", 0, mac = rx.mac))
        // another unit whose ID is the number of the RX's remote
        val lobby = units.add("127.0.0.62", AvUnit.TYPE_RX, "RX Lobby", radio, 3)
        // Lets learning on lobby return a code, as in learnedCodeIsSavedWithTheKey.
        lobby.irCode = code
        val activity = openManager(rx, lobby)
        val devices = activity.findViewById<RecyclerView>(R.id.deviceRv)
        val remotes = activity.findViewById<RecyclerView>(R.id.remoteRv)
        (row(devices, R.id.name, "RX Hall").parent as View).performClick()
        // Selecting Radio is what puts Tune into the key grid checked further down.
        row(remotes, R.id.name, "Radio").performClick()

        // a key learned on the other unit
        (row(devices, R.id.name, "RX Lobby").parent as View).performClick()
        activity.findViewById<View>(R.id.addKey).performClick()
        val dialog = await("the add-key dialog") { ShadowDialog.getLatestDialog() as AlertDialog? }
        dialog.findViewById<View>(R.id.learn)!!.performClick()
        val test = dialog.findViewById<View>(R.id.test)!!
        await("the learned code") { if (test.visibility == View.VISIBLE) true else null }
        dialog.findViewById<EditText>(R.id.nameEt)!!.setText("Lights")
        dialog.findViewById<View>(R.id.ok)!!.performClick()
        // The key learned on lobby is stored under lobby's mac.
        assertEquals(1, keyDao.getAllKeysCountForMac(lobby.mac))

        // the RX's remote deleted from its menu, then confirmed
        val keys = activity.findViewById<RecyclerView>(R.id.keyRv)
        await("the remote's key in the grid") { keyView(keys, "Tune") }
        (row(devices, R.id.name, "RX Hall").parent as View).performClick()
        // A long click on Radio opens its menu; item 1 deletes it, and the following dialog
        // confirms.
        row(remotes, R.id.name, "Radio").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()

        assertEquals(listOf("TV"), keyDao.getAllRemote(rx.mac).map { it.name })
        // Lobby's key survives even though lobby's ID equals the deleted remote's number.
        assertEquals(listOf("Lights"), keyDao.getAllKeysForMac(lobby.mac).map { it.name })
        // idleUntil polls for up to 3 s for the grid to drop Tune and show Lights.
        assertTrue(idleUntil(3000) { keyView(keys, "Tune") == null && keyView(keys, "Lights") != null })
    }

    @Test(timeout = 40000)
    fun keysTickedIntoANewProfileAreStoredWithIt() {
        // Two keys, so the profile check shows that only the ticked key is kept.
        keyDao.addKey(KeyModel("Power", code, 0, 0, 0, "0", 0, mac = rx.mac))
        keyDao.addKey(KeyModel("Mute", code, 0, 1, 0, "0", 0, mac = rx.mac))
        val activity = openManager(rx)
        activity.findViewById<View>(R.id.addKeyPro).performClick()
        val add = ShadowDialog.getLatestDialog()
        add.findViewById<EditText>(R.id.et).setText("Movie")
        // Creates the profile named Movie.
        add.findViewById<View>(R.id.confirm).performClick()

        // Enters profile editing, where clicking a key in the grid ticks it into the profile.
        activity.findViewById<View>(R.id.keyProEdit).performClick()
        row(activity.findViewById(R.id.keyRv), R.id.btn, "Power").performClick()
        // Reads profiles with their keys straight from the DAO; single fails unless exactly one
        // profile is named Movie.
        val movie = keyDao.keyProWithItems.single { it.keyPro.name == "Movie" }
        assertEquals(listOf("Power"), movie.keys.map { it.name })

        activity.findViewById<View>(R.id.keyProEdit).performClick()
        row(activity.findViewById(R.id.keyProRv), R.id.btn, "Movie").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Item 1 of the profile's long-click menu removes Movie from the stored profiles.
        assertTrue(keyDao.allKeyPro.none { it.name == "Movie" })
    }

    companion object {
        /**
         * In the companion object, so the counter outlives the fresh test instance JUnit builds
         * for each test: ports run 19410, 19411 and onward.
         */
        private var nextPort = 0
    }
}
