/*
 * Builds, fills and shows a modal dialog for viewing and editing one device's name, ID or group,
 * and IP/DHCP settings, all inside the constructor's init block. Edit rights come from isManager.
 * On save, the input is checked by saveInfo and the DeviceInfo is updated in memory. The name, the
 * group or ID, and the IP or DHCP commands are then sent on a GlobalScope coroutine, and their
 * replies are ignored. The callback gets code 1 with the new name on save, then code 0 with an
 * empty name from the dismiss listener, which runs on every close.
 */
package com.valvano.phone.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.method.NumberKeyListener
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.valvano.imms.R
import com.valvano.matrix.ui.InputFilterMinMax
import com.valvano.matrix.util.BytesLengthFilter
import com.valvano.matrix.util.IpUtil
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.saveInfo
import com.valvano.server.mode.IpModel
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import kotlin.math.min
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EditDeviceDialog(val context: Context, val deviceInfo: DeviceInfo, isManager: Boolean, callback: (code: Int, name: String) -> Unit) {
    init {
        val view = View.inflate(context, R.layout.dialog_edit_device, null)
        val etName:EditText = view.findViewById(R.id.etName)
        val version:TextView = view.findViewById(R.id.version)
        val etId:EditText = view.findViewById(R.id.etId)
        val etIp:EditText = view.findViewById(R.id.etIp)
        val save:TextView = view.findViewById(R.id.save)
        val dhcp: CheckBox = view.findViewById(R.id.dhcp)
        val close: ImageView = view.findViewById(R.id.close)
        val dialog = AlertDialog.Builder(context).setView(view).create()

        etName.setEnabled(isManager)
        etIp.setEnabled(isManager && deviceInfo.dhcp_mode == 0)
        save.setVisibility(if (isManager) View.VISIBLE else View.INVISIBLE)
        dhcp.isEnabled = isManager


        val control = DeviceControl.get()
        etId.isEnabled = !deviceInfo.isRxPro
        // The ID field takes its bounds from InputFilterMinMax with the strings "0" and "255".
        etId.filters = arrayOf<InputFilter>(InputFilterMinMax("0", "255"))
        // only digits and dots are accepted for the IP address
        etIp.keyListener = object : NumberKeyListener() {
            override fun getAcceptedChars(): CharArray = "0123456789.".toCharArray()
            override fun getInputType(): Int = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        // Android runs these filters in order. The lambda lets deletions (empty source) through
        // unchanged. It rejects outright any inserted text over 32 bytes in the platform charset,
        // for example a paste of 20 three-byte characters, which is 60 bytes. Otherwise it strips
        // CR and LF from the inserted span, where returning null keeps the text as typed. After
        // that, LengthFilter caps the name at 15 characters.
        etName.filters = arrayOf<InputFilter>(
            InputFilter { source: CharSequence, start: Int, end: Int, _: Spanned?, _: Int, _: Int ->
                if (source.isEmpty()) {
                    return@InputFilter null
                }
                val bytes = source.toString().toByteArray()
                if (bytes.size > 32) {
                    return@InputFilter ""
                }
                // line breaks are not allowed in the name
                val c = source.subSequence(start, end).toString()
                if (c.contains('\n') || c.contains('\r')) c.replace("\n", "").replace("\r", "") else null
            },
            InputFilter.LengthFilter(15),
            BytesLengthFilter(32)
        )
        etId.setText(deviceInfo.deviceId2)
        // RX Pro and NVR devices always have the ID field locked, whatever the role.
        if (deviceInfo.isRxPro || deviceInfo.isNvr) {
            etId.isEnabled = false
        } else {
            etId.isEnabled = true
        }
        etIp.setText(deviceInfo.ipAddress)
        etName.setText(deviceInfo.name)
        version.text = deviceInfo.ver
        etIp.isEnabled = deviceInfo.dhcp_mode == 0
        // With DHCP checked the device gets its address automatically, so the manual IP field is
        // disabled.
        dhcp.setOnCheckedChangeListener { _, isChecked -> etIp.isEnabled = !isChecked }
        save.setOnClickListener {
            if (isManager) {
                var name = etName.text.toString().trim()
                val id = etId.text.toString()
                val ip = etIp.text.toString()
                // A non-empty string from saveInfo is an error message; it is shown and nothing is
                // changed or sent.
                val err = saveInfo(name, id, ip, dhcp.isChecked, deviceInfo, context)
                if (err.isNotEmpty()) {
                    Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val d = IpUtil.toByteArr(ip)
                val oldIp = deviceInfo.ipAddress
                // The typed address is compared byte by byte with the stored one, so only a real
                // change marks ipChanged.
                val ipChanged = !java.util.Arrays.equals(d, deviceInfo.ip)
                if (ipChanged) {
                    deviceInfo.ip = d
                }
                deviceInfo.ipAddr = ""
                deviceInfo.name = name
                deviceInfo.setTime = System.currentTimeMillis()
                // For TX devices the ID field holds the group. Audio on the old group is stopped
                // before the group is switched. parseInt throws if the text is not a number.
                if (deviceInfo.isTx) {
                    val gp = Integer.parseInt(id)
                    if (deviceInfo.groupId != gp) {
                        PlayerLiveData.get()
                            .stopAudio(deviceInfo.groupId)
                        deviceInfo.setGroup(gp)
                    }
                }
                // The commands run on GlobalScope, not bound to the dialog, so they keep going
                // after it closes; the dialog is dismissed straight away without waiting for them.
                GlobalScope.launch {
                    deviceInfo.setDeviceName(name)
                    LkCommand.setDeviceName(deviceInfo, name) { bs, len, arg3 -> }

                    if (deviceInfo.isTx) {
                        control.setGroupIp(deviceInfo.groupId, deviceInfo) { bytes -> }
                    } else {
                        deviceInfo.deviceId = Integer.parseInt(id)
                        control.setDeviceID(deviceInfo.deviceId, deviceInfo) { bytes ->
                        }
                    }
                    // This must be read before dhcp_mode is overwritten on the next line;
                    // afterwards the comparison would always be false.
                    val dhcpChanged = dhcp.isChecked != (deviceInfo.dhcp_mode == 1)
                    deviceInfo.dhcp_mode = if (dhcp.isChecked) 1 else 0
                    //ipchange
                    if (ipChanged || dhcpChanged) {
                        System.out.println("setDeviceIp ipChanged")
                        if (deviceInfo.isRxPro) {
                            val ipModel = IpModel()
                            ipModel.ip = ip
                            val end = ip.lastIndexOf(".")
                            val gate = ip.substring(0, end + 1)
                            ipModel.gate = "$gate" + "1"
                            ipModel.mask = "255.255.255.0"
                            ipModel.dhcp = dhcp.isChecked
                            LkCommand.setIp(deviceInfo, oldIp, ipModel) { bs, len, arg3 -> }
                        } else {
                            // Other devices get a static address if DHCP is off; otherwise only
                            // DHCP mode 1 is sent, keyed by MAC.
                            if (deviceInfo.dhcp_mode == 0) {
                                control.setDeviceIp(ip, deviceInfo) { bytes ->
                                    System.out.println("setDeviceIp:" + ip + ",succec:" + bytes[20])
                                }
                            } else {
                                control.setDhcpMode(deviceInfo.mac, 1) {
                                        bytes ->
                                    System.out.println("setDeviceIp dhcp ,succec:" + bytes[20])
                                }
                            }
                        }
                    }
                }
                // The result is reported before dismiss, so the 0 from the dismiss listener always
                // follows this 1.
                callback(1, name)
                dialog.dismiss()
            } else {
                Toast.makeText(context, context.getString(R.string.adminOnly), Toast.LENGTH_SHORT)
                    .show()
            }
        }
        // This is set after the listener is registered, so if it changes the box state it also
        // disables the IP field.
        dhcp.isChecked = deviceInfo.dhcp_mode == 1
        close.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setOnDismissListener {
            callback(0, "")
        }
        dialog.show()
        val window = dialog.window
        if (window != null) {
            val lp = window.attributes
            // The width is 90% of LkConfig.windowWidth, capped at 1080 px: 1440 gives 1296, capped
            // to 1080, while 720 gives 648.
            lp.width = min(((LkConfig.windowWidth*0.9)).toInt(),1080)
            window.attributes = lp
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
