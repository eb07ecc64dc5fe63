package com.valvano.video

import android.graphics.Bitmap

/**
 * A view that shows the frames of one TX group, fed by PlayControll.
 */
interface RxView {
    fun setBitmap(bitmap: Bitmap)

    /** The group whose frames this view shows. */
    fun getGroupId1(): Int
}
