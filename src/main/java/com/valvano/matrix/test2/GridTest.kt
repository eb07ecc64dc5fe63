/*
 * Builds a full-screen screen that plays a local video file in a VideoView while a device scan
 * collects transmitters. onCreate sets immersive system UI flags and starts DeviceControl's scan,
 * whose callback appends each device with isTx set to txList. It then inflates the layout and
 * starts playback. MyAdapter reports a single item and labels it with a receiver's mGroupIp and
 * lostFrameCount when receivers has an entry at that position. onDestroy releases every
 * PlayControll in playControllArr and stops the scan.
 */
package com.valvano.matrix.test2

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.valvano.imms.R
import com.valvano.video.DataReceiver
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.PlayControll

class GridTest : AppCompatActivity() {
    var txList = mutableListOf<DeviceInfo>()
    var receivers = mutableListOf<DataReceiver>()
    var task: Runnable = Runnable { refresh() }


    val playControllArr: MutableList<PlayControll> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The HIDE_NAVIGATION, FULLSCREEN and IMMERSIVE_STICKY flags hide the system bars. The
        // LAYOUT_ flags lay out content as if the bars were absent, so the view does not resize
        // when a swipe brings them back.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // Also sets fullscreen on the window itself, which hides the status bar on top of the
        // decor view flags.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        DeviceControl.get().scan {
            // Only transmitters are kept. Devices are not de-duplicated, so a device reported
            // twice is added twice.
            if (it.isTx) {
                txList.add(it)
            }
        }

        setContentView(R.layout.test_grid)
        // findViewById needs setContentView to have run first, which is why focus is requested
        // after the layout is set.
        findViewById<View>(R.id.tv).requestFocus()
        var video = findViewById<VideoView>(R.id.video)
        video.setVideoPath("/storage/emulated/0/Download/1713144951download/94250304b141de9b533b5d7cc371fae5.mp4")
        // The prepared listener calls start() again once the file has loaded.
        video.setOnPreparedListener { it.start() }
        video.start()
    }


    inner class MyAdapter(val context: Context) : Adapter<MyHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            return MyHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_playview2,
                    parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: MyHolder, position: Int) {
            Log.e("adapter", "add surface view")
            // The size check stops the bind from indexing past receivers; when the list is empty,
            // the label keeps the text from the layout.
            if (position < receivers.size) {
                holder.info.text =
                    receivers.get(position).mGroupIp + ",lost pack:" + receivers.get(position).lostFrameCount
            }
        }

        override fun getItemCount(): Int {
            // The count is fixed at one, so only position 0 is ever bound.
            return 1
        }

    }

    fun refresh() {
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return super.onTouchEvent(event)
    }

    class MyHolder(itemView: View) :
        ViewHolder(itemView) {
        val surfaceView: SurfaceView = itemView.findViewById(R.id.surfaceView)
        val info: TextView = itemView.findViewById(R.id.info)
    }


    override fun onBackPressed() {
        // Calls finish() directly, which leads to onDestroy releasing the players and stopping the
        // scan.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        for (controll in playControllArr) {
            controll.release()
        }
        // Stops the scan started from onCreate, as ControllerTest does.
        DeviceControl.get().stopScan()
    }
}
