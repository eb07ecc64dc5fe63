/*
 * Binds a list of DeviceInfo entries to RecyclerView rows. Each row shows a ScalePlayerView
 * preview, a name caption, an ID caption, an optional MyCanvas grid and a settings panel.
 * onBindViewHolder passes each row to setAdapterView, which styles the preview and its clicks from
 * the device's kind, installs input filters and reopens the panel when the device's visible field
 * is 2. The info caption opens the panel through setInfoView, and close or save sets visible back
 * to 0 and hides the keyboard. The flag lives on DeviceInfo, so the panel state follows the device
 * rather than the recycled holder.
 */
package com.valvano.matrix.adapter

import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.method.NumberKeyListener
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.valvano.imms.R
import com.valvano.matrix.MatrixActivity
import com.valvano.matrix.ui.InputFilterMinMax
import com.valvano.matrix.ui.MyCanvas
import com.valvano.matrix.ui.ScalePlayerView
import com.valvano.matrix.util.BytesLengthFilter
import com.valvano.matrix.util.saveInfo
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo

class MatrixAdapter(val context:MatrixActivity, val data:List<DeviceInfo>, windowHeight:Int) : RecyclerView.Adapter<MatrixAdapter.MyHolder>() {
    interface OnChanged {
        fun onGroupIdChanged(deviceInfo: DeviceInfo)
        fun onAudioChanged(deviceInfo: DeviceInfo)
        fun onNameChanged(deviceInfo: DeviceInfo)
    }
    val deviceControl = DeviceControl.get()
    val playerLiveData = PlayerLiveData.get()
    var mCallback:OnChanged? = null
    /**
     * When false, setInfoView disables every field and hides save, and tapping save only shows the
     * admin-only toast. If LkConfig.crc is also nonzero, the control button is hidden and its
     * clicks are ignored.
     */
    var isManager = false
    /**
     * When false, the handlers for the preview, control, close, save and info views return at
     * once. The DHCP checkbox handler does not check it.
     */
    var mClickAble = true
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_playview, parent, false)
        return MyHolder(v)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val i = data[position]
        setAdapterView(holder, i)
    }

    /**
     * Refreshes one row so an audio device's play/stop icon is redrawn. It looks only at the first
     * device with the group id and notifies only when that device is audio-only. Example: with
     * group ids [3, 3 audio-only] and groupId 3, the first match is not audio-only, so index stays
     * -1 and nothing is notified.
     */
    fun notifyItemForId(groupId: Int) {
        var index:Int = -1
        // only the first device with this group id is considered
        for ((i, device) in data.withIndex()) {
            if (device.groupId == groupId) {
                if (device.onlyAudio()) {
                    index = i
                }
                break
            }
        }
        if (index > -1) {
            notifyItemChanged(index)
        }
    }

    /**
     * Holders are reused across positions, so most views get both their shown and their hidden
     * state here. Grid, control, frature and panel visibility are all reset on every bind.
     */
    fun setAdapterView(holder: MyHolder, deviceInfo: DeviceInfo) {
        holder.info.text = getDeviceName(deviceInfo)
        // Only video devices that pass featVideo bind the preview to their group id. Any other
        // device gets group id -1 and a null player, so a reused view drops the player it had.
        if (deviceInfo.isVideoDevice() && deviceInfo.featVideo()) {
            holder.surfaceView.setImageResource(R.color.transparent)
            holder.surfaceView.setBackgroundColor(Color.BLACK)
            holder.surfaceView.setGroupId(deviceInfo.groupId)
            if (deviceInfo.deviceId == 0) {
                val id = deviceInfo.groupId
                val deviceType = deviceInfo.type
                val groupId = holder.surfaceView.groupId
                Log.e("Matrix", "matrix: rx device $deviceInfo,id:$id,device type:$deviceType,player id:$groupId")
            }
        } else {
            holder.surfaceView.setGroupId(-1)
            holder.surfaceView.setPlayer(null)
        }
        holder.surfaceView.setTimeOut(deviceInfo.timeOut)
        // A type 20 device must carry a non-null rxList, or the !! below throws.
        if (deviceInfo.type == 20) {
            println("adapter video wall name:${deviceInfo.name}")
            holder.grid.visibility = View.VISIBLE
            holder.grid.row = deviceInfo.column
            holder.grid.colum = deviceInfo.raw
            holder.grid.rxList = deviceInfo.rxList!!
        } else {
            holder.grid.visibility = View.INVISIBLE
        }
        if (deviceInfo.onlyControl() || deviceInfo.isRxPro) {
            holder.surfaceView.setBackgroundColor(context.getColor(R.color.play_back_gray))
            holder.surfaceView.setImageResource(R.mipmap.control_icon)
            holder.surfaceView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            holder.surfaceView.setOnClickListener { v ->
                if (!mClickAble) {
                    return@setOnClickListener
                }
            }
        } else if (deviceInfo.onlyAudio()) {
            holder.surfaceView.setBackgroundColor(context.getColor(R.color.play_back_gray))
            // The icon follows the playback state of the group in playerLiveData: audio_stop while
            // playing, audio_start otherwise.
            if (playerLiveData.audioIsPlay(deviceInfo.groupId)) {
                holder.surfaceView.setImageResource(R.mipmap.audio_stop)
            } else {
                holder.surfaceView.setImageResource(R.mipmap.audio_start)
            }
            holder.surfaceView.setOnClickListener { v ->
                if (!mClickAble) {
                    return@setOnClickListener
                }
                // Preview clicks are ignored while the settings panel is showing.
                if (holder.infoC.visibility == View.VISIBLE) {
                    return@setOnClickListener
                }
                // When the group's audio is playing, a click resets the icon, stops the audio for
                // the group and closes the preview for the device's mac.
                if (playerLiveData.audioIsPlay(deviceInfo.groupId)) {
                    holder.surfaceView.setImageResource(R.mipmap.audio_start)
                    playerLiveData.stopAudio(deviceInfo.groupId)
                    deviceControl.closePreview(deviceInfo.mac)
                }
            }
            holder.surfaceView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        } else if (deviceInfo.featVideo()) {
            holder.surfaceView.setOnClickListener { v ->
                if (!mClickAble) {
                    return@setOnClickListener
                }
            }
        }
        holder.note.text = getDeviceId(deviceInfo)
        // the IP field accepts digits and dots only
        holder.etIp.setKeyListener(object : NumberKeyListener() {
            override fun getInputType(): Int {
                return InputType.TYPE_CLASS_NUMBER
            }

            override fun getAcceptedChars(): CharArray {
                return "0123456789.".toCharArray()
            }
        })
        if (deviceInfo.type == 20) {
            // The control button is shown only for type 20, and then only if LkConfig.crc is 0 or
            // the user is a manager. The click handler checks the same rule again.
            val gone = if (LkConfig.crc != 0 && !isManager) View.GONE else View.VISIBLE
            holder.control.visibility = gone
        } else {
            holder.control.visibility = View.GONE
        }
        holder.control.setOnClickListener { v ->
            if (!mClickAble) {
                return@setOnClickListener
            }
            if ((LkConfig.crc != 0) && !isManager) {
                return@setOnClickListener
            }
            if (deviceInfo.type == 20) {
                toVideoWall(deviceInfo.uid.toInt())
            }
        }
        holder.close.setOnClickListener { v ->
            if (!mClickAble) {
                return@setOnClickListener
            }
            holder.infoC.visibility = View.INVISIBLE
            deviceInfo.visible = 0
            hideKeyBoard()
        }
        holder.dhcp.setOnClickListener { v ->
            val isChecked = holder.dhcp.isChecked
            holder.etIp.isEnabled = !isChecked
            if (isChecked) {
                holder.etIp.setText(deviceInfo.ipAddress)
            }
        }
        holder.save.setOnClickListener { v ->
            if (!mClickAble) {
                return@setOnClickListener
            }
            if (isManager) {
                // saveInfo returns a message to show. If it is not empty, the message is toasted
                // and the panel stays open with the user's input.
                val saveInfo = saveInfo(
                    holder.etName.text.toString().trim(),
                    holder.etId.text.toString(),
                    holder.etIp.text.toString(),
                    holder.dhcp.isChecked,
                    deviceInfo,
                    context
                )
                if (saveInfo.isNotEmpty()) {
                    Toast.makeText(context, saveInfo, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            } else {
                Toast.makeText(context, context.getString(R.string.adminOnly), Toast.LENGTH_SHORT)
                    .show()
            }
            // The panel closes after an empty saveInfo result and also after a non-manager's
            // toast.
            holder.infoC.visibility = View.INVISIBLE
            deviceInfo.visible = 0
            hideKeyBoard()
        }
        holder.info.setOnClickListener { v ->
            if (!mClickAble) {
                return@setOnClickListener
            }
            // Setting visible to 2 makes later binds of this row reopen the panel.
            deviceInfo.visible = 2
            setInfoView(holder, deviceInfo)
        }
        // InputFilterMinMax is given bounds "0" and "255" for the device ID.
        holder.etId.filters = arrayOf(InputFilterMinMax("0", "255"))
        if (deviceInfo.visible == 2) {
            setInfoView(holder, deviceInfo)
        }
        // The first filter lets empty input such as deletions through. It rejects a whole
        // insertion over 32 bytes: pasting 11 three-byte characters gives 33 bytes and inserts
        // nothing. It takes newlines and carriage returns out of an insertion.
        // The later filters cap the name at 15 characters and 32 bytes.
        holder.etName.filters = arrayOf<InputFilter>(
            InputFilter label@ { source: CharSequence, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int ->
                if (source.isEmpty()) {
                    return@label null
                }
                // toByteArray uses UTF-8 here. It measures the whole source, not only the inserted
                // range from start to end.
                val bytes = source.toString().toByteArray()
                if (bytes.size > 32) {
                    return@label ""
                }
                // A null result keeps the insertion as typed, and a string replaces it. Example:
                // pasting "ab\ncd" inserts "abcd".
                var filterStr: String? = null
                val toString = source.subSequence(start, end).toString()
                if (toString.contains('\n') || toString.contains('\r')) {
                    filterStr = toString.replace("\n", "").replace("\r", "")
                }
                filterStr
            },
            InputFilter.LengthFilter(15),
            BytesLengthFilter(32)
        )
        if (deviceInfo.type == 20) {
            holder.frature.text = context.getString(R.string.VideoWall)
            holder.frature.visibility = View.VISIBLE
        } else {
            holder.frature.text = ""
            holder.frature.visibility = View.INVISIBLE
        }
        // When visible is not 2, the panel is GONE. Close and save make it INVISIBLE instead.
        if (deviceInfo.visible == 2) {
            holder.infoC.visibility = View.VISIBLE
        } else {
            holder.infoC.visibility = View.GONE
        }
    }


    /**
     * Sets each field's enabled state from the role. The name is editable for managers. The ID is
     * editable for managers unless the device isRxPro. The IP is editable for managers only while
     * dhcp_mode is 0. It then reloads name, deviceId2, ver and ipAddress, so a rebind while the
     * panel is open replaces unsaved edits.
     */
    private fun setInfoView(holder: MyHolder, deviceInfo: DeviceInfo) {
        holder.etName.isEnabled = isManager
        holder.etId.isEnabled = isManager and !deviceInfo.isRxPro
        holder.etIp.isEnabled = isManager and (deviceInfo.dhcp_mode == 0)
        holder.tvVersion.text = deviceInfo.ver
        holder.save.visibility = if (isManager) View.VISIBLE else View.INVISIBLE
        holder.dhcp.isEnabled = isManager
        holder.dhcp.isChecked = deviceInfo.dhcp_mode == 1

        holder.infoC.visibility = View.VISIBLE
        holder.etName.setText(deviceInfo.name)
        holder.etId.setText(deviceInfo.deviceId2)

        holder.etIp.setText(deviceInfo.ipAddress)
    }

    private fun toVideoWall(uid:Int) {
        context.toVideoWall(uid)
    }

    /**
     * Uses the decor view's window token, so it works whichever field has focus. If peekDecorView
     * returns null, nothing happens.
     */
    fun hideKeyBoard() {
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusView = context.window.peekDecorView()
        if (null != focusView) {
            inputManager.hideSoftInputFromWindow(focusView.windowToken, 0)
        }
    }


    /**
     * Types 20 and 10 get an empty caption. A matrix device of type 0 shows its group id, padded
     * to two digits, and the name of the TX with that id. Example: groupId 7 with a TX named Cam
     * gives "From TX ID:07 (Cam)", and groupId 12 gives "From TX ID:12 (Cam)". Any other device
     * uses idStr.
     */
    fun getDeviceId(deviceInfo:DeviceInfo): String {
        if (deviceInfo.type == 20 || deviceInfo.type == 10) {
            return ""
        }
        if (deviceInfo.isMatrix && deviceInfo.type==0) {
            val txNameForId = getTxNameForId(deviceInfo.groupId)
            return if (deviceInfo.groupId < 10) {
                "From TX ID:0${deviceInfo.groupId} ($txNameForId)"
            } else "From TX ID:${deviceInfo.groupId} ($txNameForId)"
        }

        return deviceInfo.idStr
    }

    /**
     * Returns the name of the first matrix TX in deviceMap's iteration order whose group id
     * matches. If none matches, it returns an empty string and the caption reads "()".
     */
    fun getTxNameForId(groupId: Int) : String {
        for (info in deviceControl.deviceMap.values) {
            if (info.isMatrixTx && info.groupId == groupId) {
                return info.name
            }
        }
        return ""
    }

    /**
     * Uses the same type rules as getDeviceId. Matrix devices of type 0 get a padded RX label, so
     * deviceId 5 gives "RX ID:05 (name)" and deviceId 15 gives "RX ID:15 (name)".
     */
    fun getDeviceName(deviceInfo: DeviceInfo): String {
        if (deviceInfo.type == 20 || deviceInfo.type == 10) {
            return deviceInfo.name
        }
        if (deviceInfo.isMatrix && deviceInfo.type== 0) {
            if (deviceInfo.deviceId < 10) {
                return "RX ID:0${deviceInfo.deviceId} (${deviceInfo.name})"
            }
            return "RX ID:${deviceInfo.deviceId} (${deviceInfo.name})"
        }
        return deviceInfo.name
    }

    fun setOnChanged(callback:OnChanged) {
        mCallback = callback
    }

    /**
     * Looks up the child views once, when an item_playview row is inflated. setAdapterView then
     * reads them on every bind.
     */
    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val surfaceView: ScalePlayerView = view.findViewById(R.id.surfaceView)
        val info: TextView = view.findViewById(R.id.info)
        val note: TextView = view.findViewById(R.id.note)
        val control: TextView = view.findViewById(R.id.control)
        val infoC: View = view.findViewById(R.id.infoC)
        val etName: EditText = view.findViewById(R.id.etName)
        val etId: EditText = view.findViewById(R.id.etId)
        val etIp: EditText = view.findViewById(R.id.etIp)
        val tvVersion: TextView = view.findViewById(R.id.version)
        val close: View = view.findViewById(R.id.close)
        val save: TextView = view.findViewById(R.id.save)
        val dhcp: CheckBox = view.findViewById(R.id.dhcp)
        val frature:TextView = view.findViewById(R.id.frature)
        val grid:MyCanvas = view.findViewById(R.id.grid)
    }
}
