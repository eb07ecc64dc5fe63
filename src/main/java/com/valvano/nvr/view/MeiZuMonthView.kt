/*
 * Paints each day cell from its top-left x and y; onPreviewHook sets padding and corner radius
 * from the cell size before the cells are drawn.
 */
package com.valvano.nvr.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.MonthView

/**
 * The recordings calendar's month: the selected day on a rounded square, a dot under each day
 * that has recordings.
 */
class MeiZuMonthView(context: Context) : MonthView(context) {
    private var radius = 0f
    private var padding = 0f
    private val rect = RectF()

    /**
     * With density 2 and a 100x80 cell, padding is 6 px and radius is 16.
     */
    override fun onPreviewHook() {
        padding = resources.displayMetrics.density * 3
        radius = Math.min(mItemWidth, mItemHeight) / 5f
    }

    override fun onDrawSelected(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean): Boolean {
        rect.set(x + padding, y + padding, x + mItemWidth - padding, y + mItemHeight - padding)
        canvas.drawRoundRect(rect, radius, radius, mSelectedPaint)
        return true
    }

    /**
     * The dot is centred two paddings above the cell bottom with a radius of one padding, so it
     * ends one padding inside the cell.
     */
    override fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int) {
        canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight - padding * 2, padding, mSchemePaint)
    }

    /**
     * Selection is checked before the month, so a selected day from another month still uses the
     * selected text paint.
     */
    override fun onDrawText(canvas: Canvas, calendar: Calendar, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean) {
        val paint = when {
            isSelected -> mSelectTextPaint
            calendar.isCurrentMonth -> mCurMonthTextPaint
            else -> mOtherMonthTextPaint
        }
        canvas.drawText(calendar.day.toString(), x + mItemWidth / 2f, y + mTextBaseLine, paint)
    }
}
