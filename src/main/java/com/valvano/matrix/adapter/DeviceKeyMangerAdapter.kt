/*
 * Binds each DeviceInfo into a row with its name, RX or TX type, two-digit ids, IP address, a
 * reboot button and a checkbox that is checked when keyStatus is 0. A tap on the checkbox or on
 * cb2 changes keyStatus and sends it through DeviceControl. A change from 0 to 1 is sent at once,
 * while a change to 0 first needs confirmation in openKeyWarnDialog and then notifies callback.
 * Editing is off for non-video devices and, when LkConfig.crc is nonzero, for accounts that are
 * not managers.
 */
package com.valvano.matrix.adapter

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.ui.MessageDialog
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo

class DeviceKeyMangerAdapter(val deviceList: List<DeviceInfo>, val context: Context,
                             val callback: OnItemClick) :
    RecyclerView.Adapter<DeviceKeyMangerAdapter.ViewHolder>() {

    /**
     * Time of the last accepted key tap, shared by every row and by both tap targets.
     */
    var lastClickTime: Long = 0
    var select = 0
    /**
     * Most recent warning dialog; it is kept after dismissal, when isShowing turns false.
     */
    var warnDialog: AlertDialog? = null

    var height = 700
    var width = 50
    /**
     * Read once when the adapter is built; it decides at bind time whether a non-manager may edit
     * keys.
     */
    val account = DataCenter().getAcount()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device_key, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position >= deviceList.size) {
            holder.name.visibility = View.INVISIBLE
            holder.type.visibility = View.INVISIBLE
            holder.deviceId.visibility = View.INVISIBLE
            holder.cb.visibility = View.INVISIBLE
            return
        }

        holder.root.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)

        // Restores visibility that the guard above may have cleared on a recycled holder.
        holder.name.visibility = View.VISIBLE
        holder.type.visibility = View.VISIBLE
        holder.deviceId.visibility = View.VISIBLE
        holder.cb.visibility = View.VISIBLE
        val device = deviceList[position]
        holder.name.text = device.name
        holder.type.text =
            if (device.isRx) "RX" else "TX"
        // The deviceId view shows groupId and the rxId view shows deviceId, both padded to two
        // digits.
        holder.deviceId.text = getTxId(device)
        holder.rxId.text = getDeviceRxId(device)

        holder.deviceIP.text = device.ipAddress;
        holder.reboot.setOnClickListener{
            MessageDialog(context).show(context.getString(R.string.Reboot), context.getString(R.string.RebootTips)){
                if (device.isRxPro) {
                    MultiviewLiveData.get().reboot(device)
                } else {
                    DeviceControl.get().reboot(device)
                }
            }

        }
        holder.cb.visibility = View.VISIBLE
        holder.cb.isChecked = device.keyStatus == 0
        println("check click ${device.isVideoDevice()}")
        // Cleared first so rows that return early below keep no cb2 listener from an earlier
        // binding of this holder.
        holder.cb2.setOnClickListener(null)
        if (!device.isVideoDevice()) {
            holder.cb.isEnabled = false
            return
        } else {
            holder.cb.isEnabled = true
            // With a nonzero crc only managers may toggle keys; for others the checkbox takes no
            // clicks and cb2 gets no listener.
            if (LkConfig.crc != 0 && !account!!.isManager()) {
                holder.cb.setClickable(false)
                return
            } else {
                holder.cb.setOnClickListener(View.OnClickListener {
                    val time = System.currentTimeMillis()
                    // Drops repeat taps: after an accepted tap at 1000 ms, a tap at 1150 is
                    // ignored and one at 1250 is accepted.
                    if (time - lastClickTime < 200) return@OnClickListener
                    if (warnDialog != null && warnDialog!!.isShowing) return@OnClickListener
                    lastClickTime = time

                    // Undoes the toggle the click already made, so the box ends up matching
                    // keyStatus. A change from 0 to 1 leaves it unchecked, and cancelling the
                    // warning leaves it unchecked with keyStatus unchanged. Confirming checks it
                    // again with keyStatus 0.
                    holder.cb.isChecked = false

                    if (device.keyStatus == 0)  {
                        device.keyStatus = 1
                        DeviceControl.get().setDeviceKey(device, device.keyStatus)
                    } else {
                        openKeyWarnDialog{
                            holder.cb.isChecked = true
                            device.keyStatus = 0
                            DeviceControl.get().setDeviceKey(device, device.keyStatus)
                            // callback hears only of confirmed changes to keyStatus 0, with the
                            // row's current position.
                            callback.invoke(holder.layoutPosition)
                        }
                    }
                })
            }
        }
        // Repeats the checkbox flow for taps on cb2, sharing the same debounce time and
        // open-dialog check.
        holder.cb2.setOnClickListener(View.OnClickListener {
            val time = System.currentTimeMillis()
            if (time - lastClickTime < 200) return@OnClickListener
            if (warnDialog != null && warnDialog!!.isShowing) return@OnClickListener
            lastClickTime = time

            holder.cb.isChecked = false

            //现在按键是禁用的
            if (device.keyStatus == 0)  {
                device.keyStatus = 1
                DeviceControl.get().setDeviceKey(device, device.keyStatus)
            } else {
                //现在按键是启用的
                openKeyWarnDialog{
                    //禁用按键
                    holder.cb.isChecked = true
                    device.keyStatus = 0
                    DeviceControl.get().setDeviceKey(device, device.keyStatus)
                    callback.invoke(holder.layoutPosition)
                }
            }
        })
    }

    /**
     * Pads to two digits: groupId 7 gives 07, and 12 stays 12.
     */
    private fun getTxId(deviceInfo: DeviceInfo): String {
        return if (deviceInfo.groupId < 10) "0" + deviceInfo.groupId else deviceInfo.groupId.toString()
    }

    private fun getDeviceRxId(deviceInfo: DeviceInfo): String {
        if (deviceInfo.type == 1) {
            return "-"
        }
        return if (deviceInfo.deviceId < 10) "0" + deviceInfo.deviceId else deviceInfo.deviceId.toString()
    }

    /**
     * Sets the dialog's width to 550 dp converted to pixels, which is 1100 px at density 2.0.
     * Confirm dismisses and then runs callBack with the clicked view, while cancel only dismisses.
     * The dialog is stored in warnDialog so the key listeners ignore taps while it is showing.
     */
    fun openKeyWarnDialog(callBack: View.OnClickListener) {
        val contentView: View = View.inflate(context, R.layout.dialog_warn, null)
        val dialog: AlertDialog = AlertDialog.Builder(context)
            .setView(contentView).create()
        dialog.show()
        val scale: Float = context.getResources().getDisplayMetrics().density
        val window = dialog.window
        if (window != null) {
            val lp = window.attributes
            lp.width = (550 * scale).toInt()
            window.setAttributes(lp)
            window.setBackgroundDrawable(ColorDrawable(0))
        }
        contentView.findViewById<View>(R.id.cancel)
            .setOnClickListener { dialog.dismiss() }
        contentView.findViewById<View>(R.id.confirm) .setOnClickListener { v ->
            dialog.dismiss()
            callBack.onClick(v)
        }
        dialog.setOnDismissListener {
        }
        warnDialog = dialog
    }

    fun interface OnItemClick {
        fun invoke(index: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val type: TextView = view.findViewById(R.id.type)
        val deviceId: TextView = view.findViewById(R.id.deviceId)
        val rxId: TextView = view.findViewById(R.id.rxId)
        val deviceIP: TextView = view.findViewById(R.id.deviceIP)
        val name: TextView = view.findViewById(R.id.name)
        val cb: CheckBox = view.findViewById(R.id.cb)
        val cb2: View = view.findViewById(R.id.cb2)
        val reboot: View = view.findViewById(R.id.reboot)

        val root: View =view.findViewById(R.id.root)
    }
}
