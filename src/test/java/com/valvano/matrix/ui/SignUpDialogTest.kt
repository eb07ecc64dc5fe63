/*
 * Opens SignUpDialog on a bare activity, fills its name and password fields and presses confirm,
 * then checks whether the dialog is still showing, which toast appeared, how often the login
 * callback ran and what account was stored. setUp starts MMKV, gives LocaleHelper the application
 * context and empties the account table, so each test begins with no accounts. tearDown clears the
 * LocaleHelper context again.
 */
package com.valvano.matrix.ui

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mmkv.MMKV
import com.valvano.imms.R
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.util.LocaleHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Sign-up as the login dialog's "Sign up" opens it: it stores an account that is its own admin,
 * and refuses an empty field or a bad password with its message.
 */
@RunWith(RobolectricTestRunner::class)
class SignUpDialogTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counts calls of the dialog's callback. Each test gets a new instance, so the count starts at
     * 0.
     */
    private var loginAsked = 0

    @Before
    fun setUp() {
        MMKV.initialize(app)
        LocaleHelper.context = app
        AppDb.getKeyDao(app).removeAllAcount()
    }

    @After
    fun tearDown() {
        LocaleHelper.context = null
    }

    private fun signUp(name: String, pwd: String): AlertDialog {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        // The constructor shows the dialog itself, and ShadowDialog picks it up on the next line.
        SignUpDialog(activity) { loginAsked++ }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.name)!!.setText(name)
        dialog.findViewById<EditText>(R.id.pwd)!!.setText(pwd)
        dialog.findViewById<View>(R.id.confirm)!!.performClick()
        // Idling the main looper runs any posted work, such as the dismiss, the toast or the
        // callback, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test(timeout = 30000)
    fun signUpStoresTheAdminAccountAndAsksForALogin() {
        // The padded name " boss " is stored trimmed, because the login below uses "boss".
        val dialog = signUp(" boss ", "secret1")

        assertEquals(false, dialog.isShowing)
        assertEquals(1, loginAsked)
        val login = DataCenter().getAcount("boss", "secret1", app)
        assertNull(login.error)
        // The new account is its own admin, with the same name and password.
        assertEquals("boss", login.admin)
        assertEquals("secret1", login.adminPwd)
    }

    @Test(timeout = 30000)
    fun anEmptyFieldOrABadPasswordIsRefusedWithItsMessage() {
        val emptyName = signUp("", "secret1")
        assertEquals(true, emptyName.isShowing)
        assertEquals(app.getString(R.string.AccountIsEmpty), ShadowToast.getTextOfLatestToast())

        val emptyPwd = signUp("boss", "")
        assertEquals(true, emptyPwd.isShowing)
        assertEquals(app.getString(R.string.PasswordIsEmpty), ShadowToast.getTextOfLatestToast())

        // A five-character password is refused as too short, while the seven-character one in the
        // first test passes.
        val shortPwd = signUp("boss", "12345")
        assertEquals(true, shortPwd.isShowing)
        assertEquals(app.getString(R.string.PasswordShort), ShadowToast.getTextOfLatestToast())

        assertEquals(0, loginAsked)
        // No refused attempt left an account behind or asked for a login.
        assertNull(AppDb.getKeyDao(app).getAccount("boss"))
    }
}
