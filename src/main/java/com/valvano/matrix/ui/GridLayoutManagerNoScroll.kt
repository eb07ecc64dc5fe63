package com.valvano.matrix.ui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * A grid that never scrolls, so every cell stays laid out and a child's index is its adapter
 * position (the video wall grid relies on that when it maps a touch to a cell).
 */
class GridLayoutManagerNoScroll(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    override fun canScrollVertically(): Boolean {
        return false
    }

    override fun canScrollHorizontally(): Boolean {
        return false
    }
}
