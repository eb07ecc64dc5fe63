/*
 * Declares the callbacks that deliver device command results. Every callback except scan is keyed
 * by the device's DeviceMac, the request seqNo and a succes code.
 */
package com.valvano.video.command

import com.valvano.server.mode.VideoWallMode
import com.valvano.video.model.Acount

interface LkCallback {
    /**
     * scan receives only the decoded DeviceInfo, with no sequence number or status.
     */
    fun scan(deviceInfo: DeviceInfo)
    fun getDeviceName(mac: DeviceMac, seqNo: Int, succes: Int, name: String)
    fun getDeviceID(mac: DeviceMac, seqNo: Int, succes: Int, deviceId: Int)
    fun getGroupID(mac: DeviceMac, seqNo: Int, succes: Int, groupId: Int)
    fun getUsers(mac: DeviceMac, seqNo: Int, succes: Int, acount: Acount)
    fun getManager(mac: DeviceMac, seqNo: Int, succes: Int, acount: Acount)
    fun getVideoWall(mac: DeviceMac, seqNo: Int, succes: Int, videoWallMode: VideoWallMode)
    fun captureIr(mac: DeviceMac, seqNo: Int, succes: Int, irData: ByteArray)
    fun getPreviewStatus(mac: DeviceMac, seqNo: Int, succes: Int, status: Int)
    /**
     * The set, send and add callbacks report only the outcome, while the get callbacks and
     * captureIr also pass the value that came back.
     */
    fun setDeviceName(mac: DeviceMac, seqNo: Int, succes: Int)
    fun setDeviceID(mac: DeviceMac, seqNo: Int, succes: Int)
    fun setGroupID(mac: DeviceMac, seqNo: Int, succes: Int)
    fun setManager(mac: DeviceMac, seqNo: Int, succes: Int)
    fun sendIr(mac: DeviceMac, seqNo: Int, succes: Int)
    fun setGpio(mac: DeviceMac, seqNo: Int, succes: Int)
    fun sendUart(mac: DeviceMac, seqNo: Int, succes: Int)

    fun setVideoWall(mac: DeviceMac, seqNo: Int, succes: Int)

    fun setPreviewStatus(mac: DeviceMac, seqNo: Int, succes: Int)

    fun addUser(mac: DeviceMac, seqNo: Int, succes: Int)
}
