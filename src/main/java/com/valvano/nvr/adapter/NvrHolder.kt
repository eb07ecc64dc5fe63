/*
 * Holds one NVR card's views and its two callbacks, which both find their group through
 * surface.tag. NvrAdapter stores the groupId in that tag and sets `recording` on each bind.
 */
package com.valvano.nvr.adapter

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.video.model.PlayControll

class NvrHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val surface = itemView.findViewById<ImageView>(R.id.iv)
    val txName = itemView.findViewById<TextView>(R.id.info)
    val txId = itemView.findViewById<TextView>(R.id.txId)
    val stop = itemView.findViewById<TextView>(R.id.stop)
    val review = itemView.findViewById<TextView>(R.id.review)
    val tvPaused = itemView.findViewById<TextView>(R.id.tvPaused)
    val status = itemView.findViewById<View>(R.id.status)

    var recording = false

    /**
     * Tapping the surface requests a new screenshot for the card's group. Returning true consumes
     * every touch event.
     */
    val onTouchListener = object  : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event?.action == MotionEvent.ACTION_DOWN) {
                // Throws ClassCastException if the tag has not been set to an Int by a bind.
                PlayerLiveData.get().startScreenShot(surface.tag as Int)
            }
            return true;
        }
    }

    /**
     * Registered with PlayerLiveData on each bind and may receive bitmaps for any group. It paints
     * only frames whose groupId matches this card's tag, and only while `recording` is true.
     */
    val callback2 = object : PlayControll.ImageCallback {
        override fun invoke(bp: Bitmap, groupId: Int) {
            if (recording && groupId == surface.tag as Int) {
                surface.background = BitmapDrawable(bp)
            }
        }

        override fun getGroupId(): Int {
            return surface.tag as Int
        }

        override fun getType(): Int {
            return 0
        }

        override fun isShort(): Int {
            return 2
        }

    }
}
