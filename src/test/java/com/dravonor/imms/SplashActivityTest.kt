/*
 * Drives SplashActivity through Robolectric and checks its result three ways: the dialog's
 * visibility, the MMKV keys "policy" and "firstStart", and the activity it starts. firstStart
 * builds the activity and drains the main looper, and each test then reads the consent dialog it
 * left open. agreeToBoth clicks both consent boxes and then confirm. The class qualifier sets up a
 * landscape pad, and one test overrides it with a portrait phone to reach the other branch.
 */
package com.dravonor.imms

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import androidx.viewpager.widget.ViewPager
import com.tencent.mmkv.MMKV
import com.valvano.imms.R
import com.valvano.matrix.MainActivity
import com.valvano.matrix.MatrixActivity
import com.valvano.matrix.PolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The launcher on a first start: the consent dialog, its refusal message, the guide on a pad
 * leading to MatrixActivity, a phone going to MainActivity, and the policy link.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SplashActivityTest {

    /**
     * setup runs create, start and resume; idling the main looper then runs what the activity
     * posted before the tests look up the dialog.
     */
    private fun firstStart(): SplashActivity {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Ticks both boxes of the consent dialog and confirms it. */
    private fun agreeToBoth() {
        val dialog = ShadowDialog.getLatestDialog()
        // Clicking cbClick and cbClick2 ticks the cb_service and cb_privacy boxes, as the first
        // test asserts.
        dialog.findViewById<View>(R.id.cbClick).performClick()
        dialog.findViewById<View>(R.id.cbClick2).performClick()
        dialog.findViewById<View>(R.id.confirm).performClick()
        // Drained so that what confirming posted has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test(timeout = 60000)
    fun bothBoxesCheckedOpensTheGuideOnAPad() {
        val activity = firstStart()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.cbClick).performClick()
        dialog.findViewById<View>(R.id.cbClick2).performClick()
        assertTrue(dialog.findViewById<CheckBox>(R.id.cb_service).isChecked && dialog.findViewById<CheckBox>(R.id.cb_privacy).isChecked)
        dialog.findViewById<View>(R.id.confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(false, dialog.isShowing)
        // "policy" becomes 1 only on consent; the refusal test expects it to stay 0.
        assertEquals(1, MMKV.defaultMMKV().getInt("policy", 0))
        // On the pad qualifier, consent shows the guide pager instead of starting another screen.
        assertEquals(View.VISIBLE, activity.findViewById<ViewPager>(R.id.viewpager).visibility)
    }

    @Test(timeout = 60000)
    fun oneBoxUncheckedKeepsTheDialogWithItsMessage() {
        firstStart()
        val dialog = ShadowDialog.getLatestDialog()
        // Only the first box is ticked, so confirm must be refused.
        dialog.findViewById<View>(R.id.cbClick).performClick()
        dialog.findViewById<View>(R.id.confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(dialog.isShowing)
        // The toast text is compared literally, so changing that string breaks this check.
        assertEquals("Please agree to all agreements", ShadowToast.getTextOfLatestToast())
        assertEquals(0, MMKV.defaultMMKV().getInt("policy", 0))
    }

    @Test(timeout = 60000)
    fun thePolicyLinkOpensPolicyActivityWithTypeZero() {
        val activity = firstStart()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvPolicy).performClick()
        // nextStartedActivity takes the first start intent the activity recorded.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PolicyActivity::class.java.name, started.component!!.className)
        // The default of -1 makes a missing extra fail rather than pass as 0.
        assertEquals(0, started.getIntExtra("type", -1))
    }

    @Test(timeout = 60000)
    fun pagingPastTheGuidesLastPageOpensMatrixActivity() {
        val activity = firstStart()
        agreeToBoth()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        // Each page is selected in turn up to the last index, idling after each, so the guide's
        // page-change handling runs as it would on a swipe.
        for (page in 1..pager.adapter!!.count - 1) {
            pager.currentItem = page
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(1, MMKV.defaultMMKV().getInt("firstStart", 0))
        assertEquals(MatrixActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * This qualifier overrides the class one with a portrait phone, where consent leads straight
     * to MainActivity.
     */
    @Test(timeout = 60000)
    @Config(qualifiers = "w360dp-h640dp-port")
    fun bothBoxesCheckedOpensMainActivityOnAPhone() {
        val activity = firstStart()
        agreeToBoth()

        assertEquals(1, MMKV.defaultMMKV().getInt("policy", 0))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
