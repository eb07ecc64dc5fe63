package com.valvano.video.util

import com.valvano.video.model.Acount

/**
 * Takes the accounts read from units (their manager and the users on each page of getDevicePwd).
 */
fun interface AcountInterface {
    fun addAcount(acount: Acount)
}
