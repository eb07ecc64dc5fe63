package com.valvano.matrix

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.test.MyHolder
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.DeviceMac
import java.util.Arrays

class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {

    lateinit var deviceControl: DeviceControl
    private var playerLiveData = PlayerLiveData.get()

    /**
     * Declared with the base ViewHolder type, so the overrides below cast down to MyHolder.
     */
    inner class RxAdapter(val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_playview, parent, false)

            return MyHolder(view)
        }

        override fun getItemCount(): Int {
            return rxDeviceArr.size
        }

        fun onBindViewHolder(holder: MyHolder, position: Int) {
            val deviceInfo = rxDeviceArr[position]
            setAdapterView(holder, deviceInfo)
        }

        override fun onBindViewHolder(
            myHolder: RecyclerView.ViewHolder,
            position: Int
        ) {
            // onCreateViewHolder always returns a MyHolder, so this cast holds for every row.
            onBindViewHolder(myHolder as MyHolder, position)
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            onBindViewHolder(holder as MyHolder, position, payloads)
        }

        // Empty payloads mean a full rebind. Otherwise only group, media, KVM and note views are
        // refreshed. Every payload must be an Int, or the cast below throws ClassCastException.
        fun onBindViewHolder(holder: MyHolder, position: Int, payloads: MutableList<Any>) {
            Log.d("PayloadAdapter", "onBindViewHolder payload: $payloads")
            val deviceInfo = rxDeviceArr[position]
            if (payloads.isEmpty()) {
                // 如果 payload 为空，进行无 payload 的处理
                onBindViewHolder(holder, position)
            } else {
                // 进行部分刷新，处理 payload
                holder.getSurfaceView().groupId = deviceInfo.groupId
                holder.groupId = deviceInfo.groupId
                if (deviceInfo.isVideoDevice && deviceInfo.featVideo()) {
                    val deviceId = deviceInfo.deviceId
                    val type = deviceInfo.type
                    Log.e(
                        "Matrix",
                        "matrix: rx device $deviceInfo,id:$deviceId,device type:$type"
                    )
                    holder.getSurfaceView().setVideo(true)
                } else if (deviceInfo.onlyAudio()) {
                    holder.getSurfaceView().setVideo(false)
                    holder.getSurfaceView().scaleType = ImageView.ScaleType.CENTER_INSIDE
                    holder.getSurfaceView().setBackgroundResource(R.mipmap.audio_04)
                    if (playerLiveData.audioIsPlay(deviceInfo.groupId)) {
                        holder.getAudio().setImageResource(R.mipmap.audio_stop)
                    } else {
                        holder.getAudio().setImageResource(R.mipmap.audio_start)
                    }
                } else {
                    // Rows that are neither video nor audio-only get groupId -1 and no player, so
                    // the view no longer follows any group.
                    holder.getSurfaceView().groupId = -1
                    holder.getSurfaceView().setPlayer(null)
                    holder.getSurfaceView().setBackgroundColor(getColor(R.color.play_back_audio))
                    holder.getSurfaceView().scaleType = ImageView.ScaleType.CENTER_INSIDE
                    holder.getSurfaceView().setImageResource(R.mipmap.control_icon)
                }

                if (deviceInfo.featImKvm()) {
                    // Status 1 shows the KVM button as selected. Any other value shows it
                    // unselected.
                    if (deviceControl.getKvmStatus(deviceInfo) == 1) {
                        holder.getKvm().setBackgroundResource(R.drawable.back_set)
                    } else {
                        holder.getKvm().setBackgroundResource(R.drawable.back_kvm_unselect)
                    }
                }
                holder.getNote().text = getDeviceId(deviceInfo)
                for (payload in payloads) {
                    // Payloads of 1000 or more also refresh the id and name text. The groupId
                    // payloads sent by notifyItem(txid, oldId) and notifyKvm only reach this when
                    // the groupId is that large.
                    if ((payload as Int) >= 1000) {
                        holder.getEtId().text = deviceInfo.deviceId2
                        holder.getInfo().text = getDeviceName(deviceInfo)
                    }
                }
            }
        }

        // Only the first row with an equal mac is rebound. Contents are compared, not array
        // identity.
        fun notifyItem(mac: ByteArray) {
            println("notifyItem mac:" + Arrays.toString(mac))
            for ((i, deviceInfo) in rxDeviceArr.withIndex()) {
                if (deviceInfo.mac.contentEquals(mac)) {
                    notifyItemChanged(i)
                    break
                }
            }
        }

        // The update is dropped, not retried, while the list scrolls or computes layout. In that
        // case the new orientation is not copied either. RecyclerView rejects change notifications
        // during layout.
        fun notifyItem(deviceInfo: DeviceInfo) {
            println("notifyItem:" + deviceInfo.name)
            for ((i, info) in rxDeviceArr.withIndex()) {
                if (info.mac.contentEquals(deviceInfo.mac)) {
                    runOnUiThread {
                        if (binding.recycler.scrollState == RecyclerView.SCROLL_STATE_IDLE && !binding.recycler.isComputingLayout) {
                            info.orientation = deviceInfo.orientation
                            notifyItemChanged(i)
                        }
                    }
                    break
                }
            }
        }

        // Every matching row is refreshed, not just the first. Rows on the old and the new group
        // are both redrawn. The groupId payload keeps this a partial bind.
        fun notifyItem(txid: Int, oldId: Int) {
            println("notifyItem:$txid")
            for ((i, info) in rxDeviceArr.withIndex()) {
                if (info.featMatrix() && !info.isRxPro && (info.groupId == txid || info.groupId == oldId)) {
                    notifyItemChanged(i, info.groupId)
                }
            }
        }

        // Posted to the UI thread so the loop and notifications run there. A row refreshes when
        // the tx device on its group has the given mac.
        fun notifyKvm(deviceMac: DeviceMac) {
            println("notifyKvm:$deviceMac")
            runOnUiThread {
                for ((i, info) in rxDeviceArr.withIndex()) {
                    if (info.featImKvm()) {
                        val txDevice = deviceControl.getTxDevice(info.groupId)
                        if (txDevice != null && txDevice.getDeviceMac() == deviceMac) {
                            notifyItemChanged(i, info.groupId)
                        }
                    }
                }
            }
        }

        fun notifyVideoWall(deviceId: Int) {
            for ((i, info) in rxDeviceArr.withIndex()) {
                // type 20 marks a video wall device
                if (info.type == 20 && info.deviceId == deviceId) {
                    notifyItemChanged(i)
                }
            }
        }
    }

    inner class TxAdapter(val context: Context) : RecyclerView.Adapter<MyHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_playview, parent, false)
            return MyHolder(view)
        }

        override fun getItemCount(): Int {
            return txDeviceArr.size
        }

        override fun onBindViewHolder(myHolder: MyHolder, position: Int) {
            val deviceInfo = txDeviceArr[position]
            setAdapterView(myHolder, deviceInfo)
        }

        fun notifyItem(mac: ByteArray) {
            for ((i, deviceInfo) in txDeviceArr.withIndex()) {
                if (deviceInfo.mac.contentEquals(mac)) {
                    notifyItemChanged(i)
                    break
                }
            }
        }

        /**
         * Only the first row with this groupId is checked. It is refreshed only when it is
         * audio-only, and the search stops either way.
         */
        fun notifyItemForId(groupId: Int) {
            for (i in txDeviceArr.indices) {
                if (txDeviceArr[i].groupId == groupId) {
                    if (txDeviceArr[i].onlyAudio()) notifyItemChanged(i)
                    break
                }
            }
        }
    }
}
