/*
 * Application subclass that publishes itself through the static INSTANCE and resets splashInit
 * each time the process starts.
 */
package com.valvano.matrix

import android.app.Application

class LkApplication :Application(){
    companion object{
        var INSTANCE: LkApplication? = null
    }
    var i = 0
    var splashInit = false
    var isManagement = false

    override fun onCreate() {
        super.onCreate()
        splashInit = false
        INSTANCE = this
        println("LkApplication onCreated")
    }


}
