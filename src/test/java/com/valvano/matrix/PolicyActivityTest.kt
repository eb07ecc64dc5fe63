/*
 * Robolectric tests that start PolicyActivity with an Intent extra "type" and check which bundled
 * asset page its WebView loaded and which tab view is selected. The helper open builds and runs
 * each activity through its setup lifecycle before any view is read.
 */
package com.valvano.matrix

import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.valvano.imms.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PolicyActivityTest {

    /**
     * setup() drives the activity to resumed, so the WebView has already been given its URL when
     * the shadow's lastLoadedUrl is read.
     */
    private fun open(type: Int): PolicyActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PolicyActivity::class.java).putExtra("type", type)
        return Robolectric.buildActivity(PolicyActivity::class.java, intent).setup().get()
    }

    @Test
    fun typeZeroShowsThePolicyAndTypeOneTheAgreement() {
        val policy = open(0)
        assertEquals("file:///android_asset/policy.html", shadowOf(policy.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        assertTrue(policy.findViewById<View>(R.id.userGuide).isSelected)

        val agreement = open(1)
        assertEquals("file:///android_asset/agreement.html", shadowOf(agreement.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        assertTrue(agreement.findViewById<View>(R.id.quickAcces).isSelected)
    }
}
