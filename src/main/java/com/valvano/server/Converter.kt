/*
 * Builds a DeviceInfoResp from a DeviceInfo, choosing fields by the numeric device type. Type 1
 * becomes "tx", 0 becomes "rx" and 10 becomes "multiview". Any other type gets only the name and
 * firmware version.
 */
package com.valvano.server

import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.DeviceInfoResp

fun DeviceInfo.toResp(): DeviceInfoResp {
    val deviceInfo = this
    fun init(): DeviceInfoResp {
        val resp = DeviceInfoResp()
        resp.name = deviceInfo.name
        if (deviceInfo.type == 1 || deviceInfo.type == 0) {
            resp.txId = deviceInfo.groupId
        }
        if (deviceInfo.type == 1) {
            resp.deviceType = "tx"
            resp.txId = deviceInfo.groupId
        } else if (deviceInfo.type == 0) {
            resp.deviceType = "rx"
            resp.txId = deviceInfo.groupId
            resp.rxId = deviceInfo.deviceId
            // Multiplies the stored orientation by 90, so a value of 3 yields 270.
            resp.rxScreenOrientation = deviceInfo.orientation * 90
        } else if (deviceInfo.type == 10) {
            resp.deviceType = "multiview"
            resp.volumeCurrent = deviceInfo.volNum
            resp.volumeMax = deviceInfo.volMax
            resp.displayWidthPixel = deviceInfo.windowWidth
            resp.displayHeightPixel = deviceInfo.windowHeight
            resp.multiviewId = deviceInfo.deviceId
        }
        resp.firmwareVersion = deviceInfo.ver
        resp.name = deviceInfo.name
        return resp
    }
    return init()
}

class Converter
