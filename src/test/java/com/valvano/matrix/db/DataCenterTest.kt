/*
 * Robolectric tests of DataCenter account handling on the real Room database. They add a
 * sub-account under an admin login and log in with it, refuse a wrong password, an empty name and
 * a duplicate name, and list and delete one admin's sub-accounts. LocaleHelper.context is set
 * before each test and cleared after it, because error messages are read through it.
 */
package com.valvano.matrix.db

import com.valvano.imms.R
import com.valvano.matrix.util.LocaleHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Accounts through DataCenter, as the login and account screens use it, on the app's Room database.
 */
@RunWith(RobolectricTestRunner::class)
class DataCenterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dataCenter = DataCenter()

    @Before
    fun setUp() {
        // The matrix screens set this while they are open; checkNamePwd reads its messages through it.
        LocaleHelper.context = context
        // Wipes all accounts first, so each test starts from an empty table whatever an earlier
        // test left behind.
        AppDb.getKeyDao(context).removeAllAcount()
    }

    @After
    fun tearDown() {
        LocaleHelper.context = null
    }

    @Test(timeout = 20000)
    fun addedAccountLogsIn() {
        // The sub-account guest/guest123 is created under admin/admin123; the uid in this result
        // is what the later login must report.
        val added = dataCenter.addAccount("guest", "guest123", "admin", "admin123", context)
        assertNull(added.error)

        val login = dataCenter.getAcount("guest", "guest123", context)
        assertNull(login.error)
        assertEquals("admin", login.admin)
        assertEquals(added.uid, login.uid)
    }

    @Test(timeout = 20000)
    fun wrongPasswordIsRefused() {
        dataCenter.addAccount("guest", "guest123", "admin", "admin123", context)

        val login = dataCenter.getAcount("guest", "guest124", context)
        // A password one character off yields the localized password_error string.
        assertEquals(context.getString(R.string.password_error), login.error)
    }

    @Test(timeout = 20000)
    fun emptyNameIsRefused() {
        assertEquals(context.getString(R.string.AccountIsEmpty), dataCenter.getAcount("", "guest123", context).error)
        assertEquals(context.getString(R.string.AccountIsEmpty),
            dataCenter.addAccount("", "guest123", "admin", "admin123", context).error)
    }

    @Test(timeout = 20000)
    fun subAccountsAreListedAndDeleted() {
        dataCenter.addAccount("guest", "guest123", "admin", "admin123", context)
        val second = dataCenter.addAccount("viewer", "viewer123", "admin", "admin123", context)
        dataCenter.addAccount("other", "other123", "boss", "boss1234", context)
        // A second add with an existing name fails with this literal English message rather than a
        // string resource, even though its password differs.
        assertEquals("The account already exists",
            dataCenter.addAccount("guest", "guest999", "admin", "admin123", context).error)

        // Only accounts created under admin are listed; "other", created under boss, must be left
        // out.
        assertEquals(setOf("guest", "viewer"),
            dataCenter.getAccounts("admin", "admin123", context).map { it.name }.toSet())
        dataCenter.delAccount(second, context)
        assertEquals(listOf("guest"), dataCenter.getAccounts("admin", "admin123", context).map { it.name })
    }
}
