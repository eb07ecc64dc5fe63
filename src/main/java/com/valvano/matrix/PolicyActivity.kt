package com.valvano.matrix

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.valvano.PolicyFragment3

/**
 * Shows the privacy policy (extra "type" 0, policy.html) or the service agreement (type 1,
 * agreement.html) in PolicyFragment3; back closes it.
 */
class PolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = intent.getIntExtra("type", 0)
        // The fragment opens on its agreement tab; the policy is its other tab.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (type == 0) {
                    (f as PolicyFragment3).bind.userGuide.performClick()
                }
            }
        }, false)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, PolicyFragment3.newInstance(type)).commit()
    }
}
