/*
 * Sets up the device-edit fields of a MyHolder row. bind installs input rules and the DHCP toggle,
 * and setDeviceInfo fills in the values and enables fields by manager rights and DHCP mode.
 * setText runs through the filters that bind installed, so calling bind first also caps a loaded
 * name at 15 characters.
 */
package com.valvano.matrix.test

import android.text.InputFilter
import android.text.InputType
import android.text.method.NumberKeyListener
import android.view.View
import com.valvano.matrix.ui.InputFilterMinMax
import com.valvano.matrix.util.BytesLengthFilter
import com.valvano.matrix.util.CharUtil
import com.valvano.video.command.DeviceInfo

class EditDeviceView {

    fun bind(holder: MyHolder, deviceInfo: DeviceInfo) {
        val editIp = holder.etIp
        // Typed input is limited to CharUtil.getIpChars(), while the reported input type stays
        // plain text.
        editIp.keyListener = object : NumberKeyListener() {
            override fun getAcceptedChars(): CharArray {
                return CharUtil.getIpChars()
            }

            override fun getInputType(): Int {
                return InputType.TYPE_CLASS_TEXT
            }
        }
        // The listener uses the deviceInfo passed to this bind call. Checking DHCP locks the IP
        // field and puts back that device's stored address.
        holder.dhcp.setOnClickListener {
            val dhcp = holder.dhcp.isChecked
            holder.etIp.isEnabled = !dhcp
            if (dhcp) {
                holder.etIp.setText(deviceInfo.ipAddress)
            }

        }
        holder.etName.filters = arrayOf(
            InputFilter { source, start, end, dest, dstart, dend ->
                if (source.isEmpty()) {
                    // An empty source is a deletion, so returning null keeps it unchanged.
                    return@InputFilter null
                }

                val temp = source.toString()
                // An insertion over 32 UTF-8 bytes is rejected whole. For example, 11 three-byte
                // characters make 33 bytes.
                if (temp.toByteArray(Charsets.UTF_8).size > 32) {
                    return@InputFilter ""
                }
                // Every inserted character is checked, and line breaks anywhere in the insertion
                // are taken out.
                val str = source.subSequence(start, end).toString()
                // Returning the stripped string replaces the insertion, and null accepts it as
                // typed. LengthFilter(15) then caps the field at 15 characters.
                if (str.contains('\n') || str.contains('\r')) str.replace("\n", "").replace("\r", "")
                else null
            },
            InputFilter.LengthFilter(15),
            BytesLengthFilter(32)
        )
        holder.etId.filters = arrayOf(
            InputFilterMinMax("0", "255")
        )

        holder.tvVersion.text = deviceInfo.ver
    }

    fun setDeviceInfo(holder: MyHolder, deviceInfo: DeviceInfo, isManager: Boolean) {
        // The ID field is filled from deviceId2, not deviceId.
        holder.etId.setText(deviceInfo.deviceId2)
        holder.etIp.setText(deviceInfo.ipAddress)
        holder.etName.setText(deviceInfo.name)
        holder.dhcp.isChecked = deviceInfo.dhcp_mode == 1
        holder.etName.isEnabled = isManager
        // RxPro devices keep a read-only ID even for a manager.
        holder.etId.isEnabled = !deviceInfo.isRxPro && isManager
        // The IP is editable only when dhcp_mode is 0. Any other mode, not just 1, locks it.
        holder.etIp.isEnabled = deviceInfo.dhcp_mode == 0 && isManager
        // INVISIBLE keeps the save button's layout space, so the row does not shift for
        // non-managers.
        holder.save.visibility = if (isManager) View.VISIBLE else View.INVISIBLE
        holder.dhcp.isEnabled = isManager
    }


}
