package com.valvano.matrix.util

import android.content.Context
import android.content.res.Configuration

object TableUtil {

    /**
     * A large or extra-large screen counts as a pad; phones are normal or small.
     */
    fun isPad(context: Context): Boolean {
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
