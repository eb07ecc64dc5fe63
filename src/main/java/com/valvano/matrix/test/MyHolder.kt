/*
 * RecyclerView row holder that finds its views once and keeps per-row state for a video preview
 * and a device-edit panel. groupId, isAudio and isShort drive both the touch listener and the
 * image callback. Touching a non-audio row asks PlayerLiveData for a screenshot of groupId, and
 * the callback shows the returned bitmap only when its group still matches this row.
 * editDeviceView fills the edit fields.
 */
package com.valvano.matrix.test

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.ui.MyCanvas
import com.valvano.matrix.ui.ScalePlayerView
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.video.model.PlayControll

class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val surfaceView: ScalePlayerView
    val audio: ImageView
    val info: TextView
    val note: TextView
    /**
     * -1 means no group is bound. The callback also reports -1 for audio rows.
     */
    var groupId = -1
    var isAudio = false
    var isShort = false
    val etName: EditText
    val tvVersion: TextView
    val etId: EditText
    val etIp: EditText
    val infoC: View
    val control: TextView
    val kvm: TextView
    val close: View
    val save: TextView
    val dhcp: CheckBox
    val frature: TextView
    val orient: TextView
    val grid: MyCanvas
    val editDeviceView = EditDeviceView()
    /**
     * Returning true consumes every touch event, not just ACTION_DOWN.
     */
    val onTouchListener = View.OnTouchListener { view, event ->
        if (event?.action == MotionEvent.ACTION_DOWN && !isAudio) {
            // Short rows are blanked to black before the screenshot request is sent.
            if (isShort)
                surfaceView.setBackgroundColor(Color.BLACK)
            PlayerLiveData.get().startScreenShot(groupId)
        }
        true
    }

    val callback = object : PlayControll.ImageCallback {
        override fun invoke(bp: Bitmap, groupId: Int) {
            // A bitmap for a group the row no longer shows, for example after it was rebound, is
            // ignored.
            if (!isAudio && this@MyHolder.groupId == groupId) {
                surfaceView.setBackground(BitmapDrawable(bp))
            }

        }

        override fun getGroupId(): Int {
            return if (isAudio) -1 else this@MyHolder.groupId
        }

        override fun isShort(): Int {
            // The boolean is reported as 1 or 0 for the callback interface.
            return if (isShort) 1 else 0
        }

        override fun getType(): Int {
            // This callback always reports type 0.
            return 0
        }
    }

    init {
        surfaceView = itemView.findViewById(R.id.surfaceView)
        audio = itemView.findViewById(R.id.audio)
        info = itemView.findViewById(R.id.info)
        note = itemView.findViewById(R.id.note)
        groupId = -1
        etName = itemView.findViewById(R.id.etName)
        tvVersion = itemView.findViewById(R.id.version)
        etId = itemView.findViewById(R.id.etId)
        etIp = itemView.findViewById(R.id.etIp)
        infoC = itemView.findViewById(R.id.infoC)
        control = itemView.findViewById(R.id.control)
        kvm = itemView.findViewById(R.id.kvm)
        close = itemView.findViewById(R.id.close)
        save = itemView.findViewById(R.id.save)
        dhcp = itemView.findViewById(R.id.dhcp)
        frature = itemView.findViewById(R.id.frature)
        orient = itemView.findViewById(R.id.orient)
        grid = itemView.findViewById(R.id.grid)
    }
}
