package com.valvano.matrix.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A unit as stored in the device table, with the fields of DeviceInfo that are kept.
 * Fields here must match the columns AppDb_Impl validates for device.
 */
@Entity(tableName = "device")
class DeviceInfoDb {
    @PrimaryKey(autoGenerate = true)
    var uid: Long = 0
    var keyStatus = 0
    var feature = 0
    var mode = -1
    var controllMode = 0
    var platformType = byteArrayOf(0)
    var name = ""
    var managerName = ""
    var managerPwd = ""
    var sysName = ""
    var sysPwd = ""
    var crc = 0
    var ip = ByteArray(4)
    var gatWay = ByteArray(4)
    var netMask = ByteArray(4)
    var groupIp = ""
    var groupId = 0
    var groupPort = 0
    var mac = ByteArray(6)
    var rxList: ByteArray? = null
    var random_mac = ByteArray(6)
    var state = 0
    var port = 9002
    var type = 0
    var hdmiStatus = 0
    var position = 0
    var deviceId = 0
    var dhcp_mode = 0
    var videoEnable = 0
    var audioEnable = 0
    var scanTime: Long = 0
    var playVideo = 0
    var volNum = 0
    var volMax = 0
    var windowWidth = 0
    var windowHeight = 0
    var raw = 1
    var column = 1
    var checkSum = 0
    var visible = 0
}
