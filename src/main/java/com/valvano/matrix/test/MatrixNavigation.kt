/*
 * Switches MatrixActivity between its main screen and overlay screens for IR, video wall, guide
 * and policy. Each open method blocks clicks, hides header items or the menu, puts a fragment into
 * a fixed container and keeps it in an activity field. The matching close methods for IR, guide
 * and policy remove that fragment, clear the field, restore the views and click handling, then
 * refresh the players through PlayerLiveData. closeVideoWall only restores view state.
 */
package com.valvano.matrix.test

import android.content.Intent
import android.view.View
import com.jakewharton.processphoenix.ProcessPhoenix
import com.valvano.PolicyFragment2
import com.valvano.imms.R
import com.valvano.matrix.MatrixActivity
import com.valvano.matrix.fragment.HelpFragment
import com.valvano.matrix.fragment.IrFragment
import com.valvano.matrix.fragment.VideoWallFragment2
import com.valvano.matrix.livedata.IrLiveData
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.nvr.VideoListActivity
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.CaptureIrRsp
import com.tencent.mmkv.MMKV

object MatrixNavigation {

    fun toIrFragment(activity: MatrixActivity) {
        activity.apply {
            // Clicks on the main screen stay blocked until closeIrFragment re-enables them.
            setClickAble(false)
            binding.apply {
                titleBack.setBackgroundResource(R.color.blue6)
                ivRefresh.visibility = View.INVISIBLE
                ivsetting.visibility = View.INVISIBLE
                ivModeSet.visibility = View.INVISIBLE
                ivdeviceManager.visibility = View.INVISIBLE
                user.visibility = View.GONE
            }

            irFragment = IrFragment.newInstance("", "")
            irFragment?.setVisibleHelper(getPreviewHelper())
            // The `!!` relies on irFragment having been assigned just above, and replace drops
            // whatever was in R.id.ir.
            supportFragmentManager.beginTransaction().replace(R.id.ir, irFragment!!).commit()

        }

    }

    fun closeIrFragment(activity: MatrixActivity) {
        activity.apply {
            binding.apply {
                // A CaptureIrRsp with type -1 is posted to IrLiveData observers before the header
                // is restored.
                val helper = CaptureIrRsp()
                helper.type = -1
                IrLiveData.get().setNewMsg(helper)
                titleBack.setBackgroundResource(R.mipmap.title_back)
                ivRefresh.visibility = View.VISIBLE
                ivsetting.visibility = View.VISIBLE
                ivModeSet.visibility = View.VISIBLE
                ivdeviceManager.visibility = View.VISIBLE
                // The user icon is shown again only when LkConfig.crc is nonzero.
                if(LkConfig.crc !=0) user.visibility = View.VISIBLE
            }
            // When the "showIrMain" flag is stored, the activity is released and the process
            // restarted. The return skips the fragment removal and refresh below.
            if (MMKV.defaultMMKV().getBoolean("showIrMain", false)) {
                release()
                ProcessPhoenix.triggerRebirth(activity)
                return
            }
            setClickAble(true)
            irFragment?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
            irFragment = null
            // These steps run only after the IR fragment is removed: refresh, a database version
            // check, then a refresh of all players.
            refresh()
            dbSyncUtil.checkDbVersion()
            PlayerLiveData.get().refreshAll()

        }
    }

    fun toVideoWall(activity: MatrixActivity, uid: Int = -1) {
        activity.apply {
            setClickAble(false)
            binding.apply {
                // A non-negative uid is passed as text, so 5 becomes "5". The default of -1 gives
                // "".
                val value = if (uid >= 0) "" + uid else ""
                addVideoWall.visibility = View.GONE
                layoutVideoWall.visibility = View.VISIBLE
                hideMenu()
                videoWallSelect(type22)
                videoWallback.visibility = View.VISIBLE
                // The preview helper is set before the transaction commits.
                videoWallFragment = VideoWallFragment2.newInstance(value, "")
                videoWallFragment?.visibleHelper = getPreviewHelper()
                supportFragmentManager.beginTransaction().replace(
                    R.id.videoWall,
                    videoWallFragment!!
                ).commit()
            }
        }
    }


    /**
     * The video wall fragment stays in R.id.videoWall and in videoWallFragment. Only the layout
     * and menu state change here.
     */
    fun closeVideoWall(activity: MatrixActivity) {
        activity.apply {
            binding.apply {
                showMenu()
                addVideoWall.visibility = View.VISIBLE
                layoutVideoWall.visibility = View.GONE
                setClickAble(true)
            }
        }
    }

    fun toMultiview(activity: MatrixActivity, deviceInfo: DeviceInfo) {

    }

    fun launchVideoListActivity(activity: MatrixActivity, ip: String) {
        activity.apply {
            val intent = Intent(this, VideoListActivity::class.java)
                .putExtra("ip", ip)
            // The result comes back through the activity's luancher, carrying the device ip as the
            // "ip" extra.
            luancher.launch(intent)
        }
    }

    fun toGuideFragment(activity: MatrixActivity) {
        activity.apply {
            setClickAble(false)
            hideMenu()
            val guide = HelpFragment.newInstance()
            // Guide and policy share R.id.userGuide, so opening one replaces the other in the
            // container.
            supportFragmentManager.beginTransaction().replace(R.id.userGuide, guide).commit()
            guideFragment = guide
        }
    }

    fun closeGuideFragment(activity: MatrixActivity) {
        activity.apply {
            setClickAble(true)
            showMenu()
            // Removal happens only if a guide is stored. The field is then cleared so a later
            // close does nothing.
            guideFragment?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
            guideFragment = null
            PlayerLiveData.get().refreshAll()
        }
    }

    fun toPolicyFragment(activity: MatrixActivity) {
        activity.apply {
            setClickAble(false)
            hideMenu()
            val guide = PolicyFragment2.newInstance(0)
            // The policy screen is created with argument 0.
            supportFragmentManager.beginTransaction().replace(R.id.userGuide, guide).commit()
            policyFragment = guide
        }
    }

    fun closePolicyFragment(activity: MatrixActivity) {
        activity.apply {
            setClickAble(true)
            showMenu()
            // Removal happens only if a policy fragment is stored, and the field is cleared
            // afterwards.
            policyFragment?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
            policyFragment = null
            PlayerLiveData.get().refreshAll()
        }
    }

    fun toNvr(activity: MatrixActivity, deviceInfo: DeviceInfo? = null) {

    }
}
