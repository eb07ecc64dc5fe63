/*
 * Robolectric tests that open MatrixActivity in a landscape tablet-sized configuration and drive
 * its settings popup. The policy entry must show the policy page in the activity's policy
 * fragment, and the control entry must start IrActivity. setUp points LkConfig.broadcastIp at
 * loopback, initializes MMKV with the key-lock dialog marked answered, and starts UnitStandIn.
 * tearDown destroys the activity, stops the DeviceControl scan and closes the units before it
 * restores the broadcast address.
 */
package com.valvano.matrix.fragment

import android.os.Looper
import android.view.View
import com.tencent.mmkv.MMKV
import com.valvano.imms.R
import com.valvano.matrix.IrActivity
import com.valvano.matrix.MatrixActivity
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.units.UnitStandIn

/**
 * The pad overlays as MatrixActivity opens them, with the unit stand-in taking the broadcasts on
 * 127.0.0.1 (units of this class go on 127.0.0.61-66).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PadOverlaysTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read when the class is built, before setUp changes it, so tearDown can put the shared static
     * back for later test classes.
     */
    private val broadcastIp = LkConfig.broadcastIp
    private lateinit var units: UnitStandIn
    private var screen: ActivityController<MatrixActivity>? = null

    @Before
    fun setUp() {
        LkConfig.broadcastIp = "127.0.0.1"
        MMKV.initialize(app)
        // the first-run key-lock dialog was answered on an earlier start
        MMKV.defaultMMKV().putInt("LockDialog", 1)
        units = UnitStandIn()
    }

    @After
    fun tearDown() {
        // screen stays null when a test fails before open, and the chain then does nothing.
        screen?.pause()?.stop()?.destroy()
        DeviceControl.get().stopScan()
        units.close()
        LkConfig.broadcastIp = broadcastIp
    }

    private fun open(): MatrixActivity {
        screen = Robolectric.buildActivity(MatrixActivity::class.java).setup()
        return screen!!.get()
    }

    @Test(timeout = 60000)
    fun thePolicyFragmentShowsPolicyHtml() {
        val activity = open()
        activity.findViewById<View>(R.id.settingClick).performClick()
        // Idling the main looper runs the queued UI work before the shadow application is asked
        // for the latest popup.
        shadowOf(Looper.getMainLooper()).idle()
        val pop = shadowOf(app).latestPopupWindow
        pop.contentView.findViewById<View>(R.id.policy).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // policyFragment is non-null once the idle has run; its bind.web is the WebView checked.
        val fragment = activity.policyFragment!!
        assertEquals("file:///android_asset/policy.html", shadowOf(fragment.bind.web).lastLoadedUrl)
    }

    @Test(timeout = 60000)
    fun controlKeysOpenTheIrScreen() {
        val activity = open()
        activity.findViewById<View>(R.id.settingClick).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.control).performClick()
        // No idle is needed here: the shadow activity records the start request at the click.
        assertEquals(IrActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
