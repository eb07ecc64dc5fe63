/*
 * Tests AccountActvity with a real DataCenter and LkCommand. setUp points broadcasts at loopback,
 * initialises MMKV and LocaleHelper, and makes sure the boss account exists and is the current
 * one. It then starts LkCommand and waits briefly for its socket. The addAccount helper fills and
 * confirms the add dialog, and the tests check the outcome both on the dialog and by querying
 * DataCenter directly with boss's credentials.
 */
package com.valvano.matrix

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.tencent.mmkv.MMKV
import com.valvano.imms.R
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.util.LocaleHelper
import com.valvano.video.LkConfig
import com.valvano.video.command.LkCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The admin screen as the main screen opens it: an admin adds a sub-account, which can then log in.
 */
@RunWith(RobolectricTestRunner::class)
class AccountActvityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Loopback keeps the scans and commands of the test on the test machine.
        LkConfig.broadcastIp = "127.0.0.1"
        // Must come before the screen or DataCenter reads MMKV.
        MMKV.initialize(app)
        // MatrixActivity, which opens this screen, gives LocaleHelper its context
        LocaleHelper.context = app
        // the key database outlives a test, so boss may be there from an earlier one
        DataCenter().addAccount("boss", "secret", "boss", "secret", app)
        // getAcount checks boss's name and password, and setAcount makes that result the logged-in
        // account the screen works under.
        DataCenter().setAcount(DataCenter().getAcount("boss", "secret", app))
        LkCommand.init()
        // Polls every 20 ms for up to 5 s; after that setUp goes on even if socketClient is still
        // null.
        val end = System.currentTimeMillis() + 5000
        while (LkCommand.socketClient == null && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    private fun addAccount(activity: AccountActvity, name: String, pwd: String): AlertDialog {
        activity.findViewById<View>(R.id.add).performClick()
        // The cast lets findViewById be called on the dialog; its result is nullable there, hence
        // the !! below.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.name)!!.setText(name)
        dialog.findViewById<EditText>(R.id.pwd)!!.setText(pwd)
        dialog.findViewById<View>(R.id.confirm)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test(timeout = 30000)
    fun anAddedSubAccountLogsInAndAWrongPasswordIsRefused() {
        val activity = Robolectric.buildActivity(AccountActvity::class.java).setup().get()
        val dialog = addAccount(activity, "guest", "pw1234")

        // The dialog closes only when the name and password are accepted.
        assertEquals(false, dialog.isShowing)
        assertNull(DataCenter().getAcount("guest", "pw1234", app).error)
        // The right password gives a null error, and a wrong one gives the password_error string.
        assertEquals(app.getString(R.string.password_error), DataCenter().getAcount("guest", "wrong1", app).error)
        assertEquals(true, DataCenter().getAccounts("boss", "secret", app).any { it.name == "guest" })
    }

    @Test(timeout = 30000)
    fun anEmptyNameIsRefusedAndNothingIsAdded() {
        // Counted before the screen is built, so the comparison sees only what this test adds.
        val before = DataCenter().getAccounts("boss", "secret", app).size
        val activity = Robolectric.buildActivity(AccountActvity::class.java).setup().get()
        val dialog = addAccount(activity, "", "pw1234")

        // The refusal leaves the dialog open, and checkNamePwd is called directly to confirm which
        // message an empty name gets.
        assertEquals(true, dialog.isShowing)
        assertEquals(app.getString(R.string.AccountIsEmpty), DataCenter().checkNamePwd("", "pw1234"))
        assertEquals(before, DataCenter().getAccounts("boss", "secret", app).size)
    }

    @Test(timeout = 30000)
    fun theAccountListIsShownAgainWhenTheScreenIsRecreated() {
        // a turn of the pad: the restored list goes back into the screen's container
        val activity = Robolectric.buildActivity(AccountActvity::class.java).setup().recreate().get()
        assertNotNull(activity.findViewById(R.id.add))
    }

    @Test(timeout = 30000)
    fun theDeviceExtraOpensTheAllocationAtOnce() {
        val intent = Intent(app, AccountActvity::class.java).putExtra("device", true)
        val activity = Robolectric.buildActivity(AccountActvity::class.java, intent).setup().get()
        // With the device extra the allocation view, which has selectAll, is shown in place of the
        // list with its add button.
        assertNotNull(activity.findViewById(R.id.selectAll))
        assertNull(activity.findViewById<View>(R.id.add))
    }
}
