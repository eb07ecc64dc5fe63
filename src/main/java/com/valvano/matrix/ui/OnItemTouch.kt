/*
 * Lets a user drag an item out of a horizontal or vertical RecyclerView as a floating image.
 * onInterceptTouchEvent follows each gesture from ACTION_DOWN. Once the finger travels more than
 * moveXMin along the list axis, it finds the item under the finger, copies that item's bitmap into
 * iv over the item, and returns true so the RecyclerView sends the rest of the gesture to
 * onTouchEvent. onTouchEvent then moves iv with the finger and, on ACTION_UP, passes the event and
 * item position to onactionUp when isTx is set. The two methods share mFirstX/mFirstY, location
 * and index, and every gesture end hides iv and resets index to -1.
 */
package com.valvano.matrix.ui

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvano.video.command.DeviceInfo

class OnItemTouch(
    val recyclerView: RecyclerView,
    val iv: ImageView,
    val deviceList: List<DeviceInfo>,
    val onactionUp: (event: MotionEvent, index: Int) -> Unit
) : RecyclerView.OnItemTouchListener {
    /**
     * Holds the raw screen position of ACTION_DOWN, then is overwritten with the point where the
     * drag starts, so onTouchEvent measures movement from the drag start.
     */
    var mFirstX = 0f
    var mFirstY = 0f
    var isHorizontalMove = false
    var orientation = RecyclerView.HORIZONTAL
    /**
     * Window position of the dragged child, captured once at drag start and reused as iv's base
     * position on every later move.
     */
    val location = IntArray(2)
    /**
     * Offset subtracted from window coordinates before iv is placed, so iv's position is relative
     * to this origin.
     */
    val parentLocation = intArrayOf(0, 0)
    /**
     * Adapter position of the dragged item, or -1 while no drag is active.
     */
    var index = -1
    /**
     * A move must exceed this many pixels along the list axis to start a drag; with 80, a move of
     * 81 px starts one and 80 px does not.
     */
    var moveXMin = 80
    /**
     * ACTION_UP invokes onactionUp only when this is true; the floating image is shown either way.
     */
    var isTx = true

    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isHorizontalMove = false
                index = -1
                mFirstX = event.rawX
                mFirstY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // The threshold is tested only until it is first exceeded, so the snapshot is
                // taken once per gesture.
                if (!isHorizontalMove) {
                    isHorizontalMove =
                        if (orientation == RecyclerView.HORIZONTAL) Math.abs(event.rawX - mFirstX) > moveXMin
                        else Math.abs(event.rawY - mFirstY) > moveXMin
                    if (isHorizontalMove) {
                        mFirstX = event.rawX
                        mFirstY = event.rawY
                        // Hit-tests the current finger position after the threshold was crossed,
                        // not the down point.
                        index = getItem(event, recyclerView)
                        // index stays set even when groupId is negative, so no image appears but
                        // ACTION_UP can still report that position.
                        if (index >= 0 && index < deviceList.size && deviceList[index].groupId >= 0) {
                            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                            val child =
                                recyclerView.getChildAt(index - layoutManager.findFirstVisibleItemPosition())
                                    ?: return false
                            child.getLocationInWindow(location)
                            val bitmap = ScreenShotUtil.setBitmap(child)
                            val layoutParams = iv.layoutParams
                            layoutParams.width = child.width
                            layoutParams.height = child.height
                            iv.requestLayout()
                            iv.x = (location[0] - parentLocation[0]).toFloat()
                            iv.y = (location[1] - parentLocation[1]).toFloat()
                            iv.scaleType = ImageView.ScaleType.FIT_XY
                            iv.setImageBitmap(bitmap)
                            this.iv.visibility = View.VISIBLE
                            Log.e(
                                "Matrix",
                                "isTx:$isTx,index:$index,childView:" + child.width + "," + child
                                    .height
                            )
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                iv.visibility = View.INVISIBLE
                isHorizontalMove = false
                index = -1
            }
        }
        // Returning true hands the remaining events of this gesture to onTouchEvent instead of
        // letting the list handle them.
        return isHorizontalMove
    }

    override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_CANCEL -> {
                iv.visibility = View.INVISIBLE
                isHorizontalMove = false
                index = -1
            }
            MotionEvent.ACTION_MOVE -> {
                val yDistance = event.rawY - mFirstY
                val xDistance = event.rawX - mFirstX
                // iv follows the finger at the child's start offset plus the displacement since
                // drag start; for example, a child at 200 with the drag begun at rawX 500 and the
                // finger now at 560 gives iv.x 260.
                val dx = (location[0] - parentLocation[0]).toFloat()
                val dy = (location[1] - parentLocation[1]).toFloat()
                iv.x = dx + xDistance
                iv.y = dy + yDistance
            }
            MotionEvent.ACTION_UP -> {
                if (isTx) {
                    // The range check skips the callback when the threshold was crossed without
                    // landing on an item, which leaves index at -1.
                    if (index in 0 until deviceList.size) {
                        onactionUp(event, index)
                        Log.e("Matrix", "action up ,isTx:$isTx,index:$index")
                    }
                }
                iv.visibility = View.INVISIBLE
                isHorizontalMove = false
                index = -1
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        Log.e("event", "disallowIntercept$disallowIntercept")
    }

    /**
     * Maps visible child i to adapter position first + i, assuming children are ordered from the
     * first visible item; for example, i=2 with first 5 gives 7, and no hit gives -1.
     */
    fun getItem(event: MotionEvent, recyclerView: RecyclerView): Int {
        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            val childView: View = recyclerView.getChildAt(i)
            if (inArea(event, childView)) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                return i + layoutManager.findFirstVisibleItemPosition()
            }
        }
        return -1
    }

    private fun inArea(motionEvent: MotionEvent, v: View): Boolean {
        return inArea(motionEvent.rawX, motionEvent.rawY, v)
    }

    /**
     * Edges are inclusive: a view at (100,50) sized 200x100 accepts x from 100 to 300 and y from
     * 50 to 150.
     */
    private fun inArea(x: Float, y: Float, v: View): Boolean {
        val location = IntArray(2)
        v.getLocationInWindow(location)
        val p0 = location[0]
        val p1 = location[1]
        val width = v.width
        val height = v.height
        if (x < p0 || x > p0 + width) {
            return false
        }
        if (y < p1 || y > p1 + height) {
            return false
        }
        return true
    }
}
