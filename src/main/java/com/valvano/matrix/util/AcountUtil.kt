package com.valvano.matrix.util

import android.content.Context
import com.valvano.matrix.db.DataCenter
import com.valvano.video.model.Acount
import com.valvano.video.util.AcountInterface

/**
 * Keeps the accounts that units report in the local account table (DataCenter.addAccount skips
 * one whose name is already there).
 */
class AcountUtil(val context: Context) : AcountInterface {

    override fun addAcount(acount: Acount) {
        DataCenter().addAccount(acount, context)
    }
}
