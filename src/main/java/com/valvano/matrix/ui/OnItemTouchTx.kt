/*
 * Drags an eligible source device out of a RecyclerView of txDeviceArr entries, shows a preview in
 * iv that follows the finger, and reports the dropped device through onActionUp.
 * onInterceptTouchEvent records the down point. After a move past moveXMin, it picks the item
 * under that down point and checks that its DeviceInfo is a matrix Tx. It then shows either an
 * audio placeholder or a screenshot from the device's player over the item. Returning true routes
 * the rest of the gesture to onTouchEvent, which moves iv and, on ACTION_UP, hands
 * txDeviceArr[index] to onActionUp.
 */
package com.valvano.matrix.ui

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.video.LkConfig
import com.valvano.video.Players
import com.valvano.video.command.DeviceInfo

class OnItemTouchTx(
    val recyclerView: RecyclerView
) :
    RecyclerView.OnItemTouchListener {
    /**
     * When false, ACTION_MOVE is never intercepted, so no drag can start and the list keeps its
     * normal touch handling.
     */
    var mClickAble = true
    var mFirstX = 0f
    var mFirstY = 0f
    var isHorizontalMove = false
    var orientation = RecyclerView.HORIZONTAL
    val location = IntArray(2)
    var index = -1
    /**
     * init replaces this with one twentieth of LkConfig.windowWidth; for example, 1920 gives 96
     * px.
     */
    var moveXMin = 150
    /**
     * Read by position, so the index returned by getItem must be valid here or the drag is
     * dropped.
     */
    var txDeviceArr: List<DeviceInfo> = mutableListOf()
    /**
     * Must be assigned before touches reach this listener, because ACTION_UP and ACTION_DOWN read
     * it, and reading an unset lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var iv: ImageView
    var ivWidth = 0
    var enable = true

    init {
        moveXMin = LkConfig.windowWidth / 20
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isHorizontalMove = false
                index = -1
                mFirstX = event.rawX
                mFirstY = event.rawY
                enable = true
                // While ivWidth is 0, iv is sized from the first visible child at 16:9; for
                // example, a 320 px wide child gives 320x180.
                if (ivWidth == 0) {
                    val child = recyclerView.getChildAt(0)
                    if (child != null) {
                        val layoutParams = iv.layoutParams
                        layoutParams.width = child.width
                        layoutParams.height = child.width * 9 / 16
                        iv.requestLayout()
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!mClickAble) return false
                if (!isHorizontalMove) {
                    isHorizontalMove =
                        if (orientation == RecyclerView.HORIZONTAL) event.rawX - mFirstX > moveXMin
                        else Math.abs(event.rawY - mFirstY) > moveXMin
                    if (isHorizontalMove) {
                        // Hit-tests the down point, so it must run before mFirstX and mFirstY are
                        // overwritten with the drag-start point.
                        index = getItem(mFirstX, mFirstY, recyclerView)
                        mFirstX = event.rawX
                        mFirstY = event.rawY
                        // Crossing the threshold outside every item still returns true, so the
                        // gesture is taken from the list even though nothing is dragged.
                        if (index < 0) {
                            return isHorizontalMove
                        }
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val child =
                            recyclerView.getChildAt(index - layoutManager.findFirstVisibleItemPosition())
                                ?: return false
                        // Each rejection clears index and the flag and returns false, so the list
                        // keeps the gesture; the next move re-tests the threshold from the point
                        // just stored.
                        if (index >= txDeviceArr.size) {
                            index = -1
                            isHorizontalMove = false
                            return false
                        }
                        val deviceInfo = txDeviceArr[index]
                        // A drag needs both isMatrixTx and isMatrix to hold.
                        if (!deviceInfo.isMatrixTx) {
                            index = -1
                            isHorizontalMove = false
                            return false
                        }
                        if (!deviceInfo.isMatrix) {
                            index = -1
                            isHorizontalMove = false
                            return false
                        }
                        child.getLocationInWindow(location)
                        // Audio-only devices get a fixed audio icon sized to the child instead of
                        // a video frame.
                        if (deviceInfo.onlyAudio()) {
                            val layoutParams = iv.layoutParams
                            layoutParams.width = child.width
                            layoutParams.height = child.height
                            iv.requestLayout()
                            iv.x = location[0].toFloat()
                            iv.y = location[1].toFloat()
                            iv.setBackgroundResource(R.mipmap.audio_04)
                            iv.setImageResource(R.mipmap.audio_start)
                            iv.scaleType = ImageView.ScaleType.CENTER_INSIDE
                            iv.visibility = View.VISIBLE
                            return isHorizontalMove
                        }

                      val playControll = Players.getPlayer( deviceInfo.groupId)
                        Log.e("Matrix", "index:$index,playControll:$playControll")
                        // Without a player for the groupId there is no frame to show, so the drag
                        // is abandoned and the list keeps the gesture.
                        if (playControll == null) {
                            isHorizontalMove = false
                            return false
                        }
                        // iv keeps the size set on ACTION_DOWN here; only the audio branch resizes
                        // it to the child.
                        iv.x = location[0].toFloat()
                        iv.y = location[1].toFloat()
                        iv.setBackgroundResource(0)
                        iv.scaleType = ImageView.ScaleType.FIT_XY
                        iv.visibility = View.VISIBLE
                        child.getLocationInWindow(location)
                        if (deviceInfo.previewIsShort()) {
                            iv.setImageBitmap(playControll.getScreenShot())
                        } else {
                            iv.setImageBitmap(playControll.getScreenShot())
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
                // Unlike OnItemTouch, there is no parent offset: iv sits at the child's window
                // position plus the finger displacement since drag start.
                val dx = location[0].toFloat()
                val dy = location[1].toFloat()
                iv.x = dx + xDistance
                iv.y = dy + yDistance
            }
            MotionEvent.ACTION_UP -> {
                // If txDeviceArr shrank during the drag, or onActionUp is null, the callback is
                // skipped, but iv is still hidden and the state reset.
                if (index in 0 until txDeviceArr.size) {
                    if (onActionUp != null) {
                        onActionUp!!.onActionUp(event, txDeviceArr[index])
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
     * Uses the same first-visible-plus-child-index mapping as OnItemTouch.getItem, but takes
     * explicit coordinates so the caller can pass the down point.
     */
    fun getItem(x: Float, y: Float, recyclerView: RecyclerView): Int {
        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            val childView: View = recyclerView.getChildAt(i)
            if (inArea(x, y, childView)) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val first = layoutManager.findFirstVisibleItemPosition()
                val p = first + i
                Log.e(
                    "rxTest", "getItem:" + i + ",first:" + first + ",abs:" + p
                )
                return p
            }
        }
        return -1
    }

    private fun inArea(motionEvent: MotionEvent, v: View): Boolean {
        return inArea(motionEvent.rawX, motionEvent.rawY, v)
    }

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

    /**
     * Called once per completed drag with the ACTION_UP event and the DeviceInfo that was dragged.
     */
    interface OnActionUp {
        fun onActionUp(event: MotionEvent, device: DeviceInfo)
    }

    var onActionUp: OnActionUp? = null
}
