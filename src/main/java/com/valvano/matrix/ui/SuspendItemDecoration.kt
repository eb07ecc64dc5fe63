/*
 * Groups list rows by the txname of the entry in contacts at each row's layout position. Each row
 * gets a top gap sized to the drawable it will show: the group header for the first row of a
 * group, the plain divider otherwise. onDraw paints those drawables and the group names into the
 * gaps. onDrawOver paints a pinned header for the first visible row and pushes it up as the next
 * group arrives. getItemOffsets and onDraw must pick the same drawable for a row, or the painting
 * will not fit its gap.
 */
package com.valvano.matrix.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvano.matrix.db.KeyModel

/*悬停项装饰器*/
class SuspendItemDecoration(val context: Context) : RecyclerView.ItemDecoration() {
    var textSize: Float = 20f
        set(value) {
            field = value
            // The paint is rebuilt only here and in init, so a new size shows on the next redraw
            // of the list.
            textPaint!!.textSize = value
        }
    /**
     * Holds a color resource id, not a color value; the setter and init resolve it through
     * resources.
     */
    var textColor: Int = android.R.color.black
        set(value) {
            field = value
            textPaint!!.color = context.resources.getColor(value)
        }
    var groupDividerDrawable: Drawable? = null//组分隔drawable
    var dividerDrawable: Drawable? = null//分隔线drawable
    /**
     * Must be indexed by the adapter's layout positions. While it is null, rows get no offsets and
     * nothing is drawn.
     */
    var contacts: List<KeyModel>? = null
    var textTypeface: Typeface = Typeface.DEFAULT_BOLD
        set(value) {
            field = value
            textPaint!!.typeface = value
        }
    /**
     * Scratch rect shared by all three callbacks: it first holds a row's decorated bounds, then
     * the text bounds of the group name.
     */
    private val bounds = Rect()
    private var textPaint: TextPaint? = null

    init {

        // The plain divider defaults to the theme's listDivider. groupDividerDrawable has no
        // default, so no headers or names appear until it is set.
        val ta = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        dividerDrawable = ta.getDrawable(0)
        ta.recycle()

        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint!!.color = context.resources.getColor(textColor)
        textPaint!!.textSize = textSize
        textPaint!!.typeface = textTypeface
    }


    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        if (contacts == null) return
        //可见的分组view 绘制分组分割线和分组文字
        //获取所有可见的item view
        //获取当前item view的分组组名
        //如果上一个item view的分组名跟当前view的分组名称不一致的话则需要绘制分组分割线和分组分名
        c.save()
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val position = params.viewLayoutPosition
            val groupName = contacts!![position].txname
            // Position 0 compares against null, so the first row starts a group unless its own
            // txname is null.
            val preGroupName = if (position < 1) null else contacts!![position - 1].txname
            val drawable: Drawable?
            val needDrawText: Boolean
            if (groupName == preGroupName) { //同一分组名
                needDrawText = false
                drawable = dividerDrawable
            } else {
                needDrawText = true
                drawable = groupDividerDrawable
            }
            parent.getDecoratedBoundsWithMargins(child, bounds)
            val top = bounds.top
            // top is the top of the decorated bounds, so the drawable fills the gap that
            // getItemOffsets reserved above the child.
            drawable?.setBounds(left, top, right, top + (drawable?.intrinsicHeight ?: 0))
            drawable?.draw(c)
            if (!needDrawText) {
                continue
            }
            // Names are drawn only over a group drawable, because its height sets the band the
            // text is centred in.
            if (drawable == null) {
                continue
            }
            val txtHeight = drawable.intrinsicHeight
            textPaint!!.getTextBounds(groupName, 0, groupName!!.length, bounds)
            val xOffset = child.paddingLeft
            // Sets the baseline so the text sits centred in the header band ending at child.top.
            // With a 60px header and 20px-high text, the baseline is child.top - 20 and the text
            // spans child.top - 40 to child.top - 20.
            val yOffset = child.top - (txtHeight - bounds.height()) / 2
            c.drawText(groupName, xOffset.toFloat(), yOffset.toFloat(), textPaint!!)
        }
        c.restore()
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        //获取顶部的分组
        //判断顶部分组跟下一个分组的名称是否一致
        //如果不一致则悬浮相应的高度
        //绘制分组背景和文字
        if (contacts == null) return
        if (groupDividerDrawable == null) return
        val tmpLayoutManager = parent.layoutManager
        val layoutManager = tmpLayoutManager as? LinearLayoutManager
        if (layoutManager != null) {
            val position = layoutManager.findFirstVisibleItemPosition()
            // Also returns when no row is visible, because findFirstVisibleItemPosition then gives
            // a negative value.
            if (position < 0 || position > contacts!!.size - 1) return
            val drawable = groupDividerDrawable
            val holder = parent.findViewHolderForLayoutPosition(position)
            val topView = holder!!.itemView
            var items = contacts!![position].txname

            //判断topView的Position跟下一个position的分组名称显示的有什么区别
            val nextName: String? =
                if (position + 1 < contacts!!.size) contacts!![position + 1].txname else null
            parent.getDecoratedBoundsWithMargins(topView, bounds)
            c.save()
            if (drawable != null) {
                // If the top row is the last of its group and its bottom is above the header's
                // height, the canvas shifts up so the next group pushes the pinned header off.
                // With a 60px header and a bottom at 40, the shift is -20.
                if (items != nextName && topView.top + topView.height < drawable.intrinsicHeight) {
                    c.translate(
                        0f,
                        (topView.top + topView.height - drawable.intrinsicHeight).toFloat()
                    )
                }
                drawable.setBounds(
                    parent.paddingLeft, parent.paddingTop,
                    parent.width - parent.paddingRight,
                    parent.paddingTop + drawable.intrinsicHeight
                )
                drawable.draw(c)
                textPaint!!.getTextBounds(items, 0, items!!.length, bounds)
                val left = topView.paddingLeft
                val top: Int =
                    parent.paddingTop + drawable.intrinsicHeight - (drawable.intrinsicHeight - bounds.height()) / 2
                c.drawText(items, left.toFloat(), top.toFloat(), textPaint!!)
            }
            c.restore()
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Cleared first so that a null contacts list leaves no gap.
        outRect.set(0, 0, 0, 0)
        if (contacts == null) return
        val params = view.layoutParams as RecyclerView.LayoutParams
        val position = params.viewLayoutPosition
        val groupName = contacts!![position].txname
        val drawable: Drawable?
        drawable = if (groupName ==
            (if (position < 1) null else contacts!![position - 1].txname)
        ) {
            dividerDrawable
        } else {
            groupDividerDrawable
        }
        outRect.set(
            0,
            if (drawable != null) drawable.intrinsicHeight else 0,
            0,
            0
        )
    }


}
