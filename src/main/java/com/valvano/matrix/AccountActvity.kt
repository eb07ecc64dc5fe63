package com.valvano.matrix

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.fragment.AccountFragment
import com.valvano.matrix.fragment.AllocateDeviceFragment

/**
 * The admin screen. It lists the logged-in admin's sub-accounts (AccountFragment); an account's
 * devices are given to it in AllocateDeviceFragment, which the extra "device" opens at once for
 * the admin's own account.
 */
class AccountActvity : AppCompatActivity() {
    private var containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            containerId = savedInstanceState.getInt("containerId", containerId)
        }
        setContentView(FrameLayout(this).apply { id = containerId })
        if (savedInstanceState == null) {
            val acount = DataCenter().acount
            val fragment = if (intent.getBooleanExtra("device", false)) {
                AllocateDeviceFragment.newInstance(acount.name, acount.pwd, acount.admin, acount.adminPwd)
            } else {
                AccountFragment.newInstance(acount.admin, acount.adminPwd)
            }
            supportFragmentManager.beginTransaction().add(containerId, fragment).commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("containerId", containerId)
    }

    fun allocateDevice(name: String, pwd: String) {
        val acount = DataCenter().acount
        supportFragmentManager.beginTransaction()
            .replace(containerId, AllocateDeviceFragment.newInstance(name, pwd, acount.admin, acount.adminPwd))
            .addToBackStack(null)
            .commit()
    }
}
