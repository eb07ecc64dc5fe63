/*
 * Applies settings edited in a device row to the device. It renames the device. A TX device then
 * gets its group IP pushed; any other device gets its new device ID and row label. Last, the
 * function sends the IP or DHCP settings if either of them changed.
 */
package com.valvano.matrix

import com.valvano.matrix.test.MyHolder
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import kotlin.jvm.internal.Ref

internal fun updateDeviceSettings(
    device: DeviceInfo,
    newName: Ref.ObjectRef<String>,
    holder: MyHolder,
    mainActivity: MatrixActivity,
    newDid: Ref.ObjectRef<String>,
    ipChanged: Boolean,
    newIp: Ref.ObjectRef<String>,
    oldIp: String
) {
    device.setDeviceName(newName.element);
    LkCommand.setDeviceName(device, newName.element) { _, _, _ -> }
    if (device.isTx) {
        holder.info.text = device.name
        mainActivity.deviceControl.setGroupIp(device.groupId, device) { bs -> }
    } else { // rx
        // newDid must hold an integer, or toInt throws NumberFormatException before anything else
        // is sent.
        device.deviceId = newDid.element.toInt()
        mainActivity.deviceControl.setDeviceID(device.deviceId, device) { bs -> }
        val name = mainActivity.getDeviceName(device)
        holder.info.text = name
    }
    // Compares the checkbox with the stored mode before that mode is overwritten on the next line.
    // Example: checkbox on and dhcp_mode 0 give true.
    val dhcpChanged = (holder.dhcp.isChecked != (device.dhcp_mode == 1))
    device.dhcp_mode = if (holder.dhcp.isChecked) 1 else 0
    if (ipChanged || dhcpChanged) { // new ip
        println("setDeviceIp ipChanged")
        // An RxPro device is reached through udpClient with its old IP. Other devices get the new
        // static IP when DHCP is off, or have DHCP turned on by MAC address; the callbacks only
        // log byte 20 of the reply.
        if (device.isRxPro) {
            mainActivity.udpClient.setIp(newIp.element, holder.dhcp.isChecked, oldIp)
        } else {
            if (device.dhcp_mode == 0) {
                mainActivity.deviceControl.setDeviceIp(newIp.element, device, { bs ->
                    println(
                        "setDeviceIp:" + newIp.element + ",succec:" + bs[20]
                    )
                })
            } else {
                mainActivity.deviceControl.setDhcpMode(device.mac, 1, { bs ->
                    println(
                        "setDeviceIp dhcp ,succec:" + bs[20]
                    )
                })
            }
        }
    }
}
