package com.valvano.matrix.util

import android.content.Context
import com.valvano.imms.R
import com.valvano.video.command.DeviceInfo

/**
 * Checks the fields of a device's edit panel before they are saved. Returns "" when they can be
 * saved, else the message to show: the name must not be empty, the ID must be a number from 0 to
 * 255, and without DHCP the IP must be a valid address.
 */
fun saveInfo(
    name: String,
    id: String,
    ip: String,
    dhcp: Boolean,
    device: DeviceInfo,
    context: Context
): String {
    if (name.isEmpty()) {
        return context.getString(R.string.NameIsEmpty)
    }
    if (id.isEmpty() || (!dhcp && ip.isEmpty())) {
        return context.getString(R.string.InputIsEmpty)
    }
    val number = id.toIntOrNull()
    if (number == null || number < 0 || number > 255) {
        return context.getString(R.string.SaveFailedInvalid)
    }
    // The address only matters when it is set by hand; with DHCP the field shows the device's own.
    if (!dhcp && IpUtil.isInvaliIp(ip)) {
        return context.getString(R.string.SaveFailedInvalid)
    }
    return ""
}
