package com.valvano.matrix.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

object ScreenShotUtil {

    /**
     * Draws the view as it stands into a new bitmap of its size (at least 1x1).
     */
    fun setBitmap(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(
            maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888
        )
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
