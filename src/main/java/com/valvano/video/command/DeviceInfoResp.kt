/*
 * Holds a device's reported state in nullable fields, plus feature and type words that are queried
 * through bit and code tests. The build factory fills these fields from a DeviceInfo according to
 * its type code: 1 becomes tx, 0 becomes rx and 0x0a becomes multiview. Any other code gets only
 * the name and firmware version. build copies neither type nor feature, so a built object keeps
 * type 1 and feature 0 until those are set separately.
 */
package com.valvano.video.command

open class DeviceInfoResp {
    var txId: Int? = null
    var rxId: Int? = null
    var multiviewId: Int? = null
    var previewPictureAddress: String? = null
    var previewStreamRtspAddress: String? = null
    var previewStreamWebRtcAddress: String? = null
    var displayWidthPixel: Int? = null
    var displayHeightPixel: Int? = null
    var rxScreenOrientation: Int? = null
    var volumeCurrent: Int? = null
    var volumeMax: Int? = null
    var name: String? = null
    var firmwareVersion: String? = null
    var deviceType: String? = null

    @Transient
    var feature = 0

    @Transient
    var type = 1

    /**
     * With the default type of 1, an object counts as tx. Every other code, including 0x0a and
     * 0x6a, counts as rx.
     */
    fun isRx(): Boolean {
        return type != 1
    }

    fun isTx(): Boolean {
        return type == 1
    }

    fun isRxPro(): Boolean {
        return type == 0x0a
    }

    fun isNvr(): Boolean {
        return type == 0x6a
    }

    var state: Int? = null

    val icInfo: String
        get() {
            // Joins the available interfaces with slashes, then drops the trailing slash. Feature
            // 0x1040 (bits 6 and 12) gives RS232/GPIO. IR is listed only when both bits 4 and 5
            // are set.
            var ss = ""
            if (featIrout() && featIrin()) {
                ss += "IR/"
            }
            if (feat232()) {
                ss += "RS232/"
            }
            if (feat485()) {
                ss += "RS485/"
            }

            if (featIO()) {
                ss += "GPIO/"
            }
            if (feat422()) {
                ss += "RS422/";
            }
            if (ss.isNotEmpty()) {
                ss = ss.substring(0, ss.length - 1);
            }
            if (ss.isEmpty()) {
                return ""
            }
            return ss
        }

    fun featMultiview(): Boolean {
        // Infix shr and and bind tighter than ==, so this tests bit 17. Unlike the other checks,
        // this one and featVideoWall return true when their bit is clear.
        return 0 == feature shr 17 and 0x01
    }
    fun featVideoWall(): Boolean {
        return 0 == feature shr 16 and 0x01
    }

    fun featAudioSample(): Boolean {
        return 1 == feature shr 18 and 0x01
    }
    fun isVideoDevice(): Boolean {
        return type == 0 || type == 1 || type == 0x14
    }

    fun isMatrixTx(): Boolean {
        return type == 0x01
    }
    fun featVideo(): Boolean {
        return 1 == (feature and 0x01)
    }

    fun featImKvm(): Boolean {
        return 1 == feature shr 20 and 0x01
    }

    fun previewIsShort(): Boolean {
        return 1 == feature shr 19 and 0x01
    }

    fun featAudio(): Boolean {
        return 1 == (feature shr 1 and 0x01)
    }

    /**
     * Bit 0 flags video and bit 1 flags audio. A device with neither bit set counts as control
     * only.
     */
    fun onlyAudio(): Boolean {
        return featAudio() && !featVideo()
    }

    fun onlyControl(): Boolean {
        return !featVideo() && !featAudio()
    }

    fun featMatrix(): Boolean {
        return featVideo() || featAudio()
    }

    fun featIrin(): Boolean {
        return 1 == feature shr 4 and 0x01
    }

    fun featIrout(): Boolean {
        return 1 == (feature shr 5 and 0x01)
    }

    fun feat232(): Boolean {
        return 1 == (feature shr 6 and 0x01)
    }

    fun feat485(): Boolean {
        return 1 == (feature shr 7 and 0x01)
    }


    fun featIO(): Boolean {
        return 1 == feature shr 12 and 0x01;
    }

    fun featKVM(): Boolean {
        return 1 == feature shr 13 and 0x01
    }

    fun feat422(): Boolean {
        return 1 == feature shr 14 and 0x01
    }

    companion object {
        /**
         * This never returns null, despite the nullable return type.
         */
        fun build(deviceInfo: DeviceInfo): DeviceInfoResp? {
            val data = DeviceInfoResp()
            data.name = deviceInfo.name
            if (deviceInfo.type == 1 || deviceInfo.type == 0) {
                data.txId = deviceInfo.groupId
            }
            if (deviceInfo.type == 1) {
                data.deviceType = "tx"
                data.txId = deviceInfo.groupId
            } else if (deviceInfo.type == 0) {
                data.deviceType = "rx"
                data.txId = deviceInfo.groupId
                data.rxId = deviceInfo.deviceId
                if (deviceInfo.featVideoWall()) {
                    // A stored orientation of 2 gives 180 degrees.
                    data.rxScreenOrientation = deviceInfo.orientation * 90
                }
            } else if (deviceInfo.type == 0x0a) {
                data.deviceType = "multiview"
                data.volumeCurrent = deviceInfo.volNum
                data.volumeMax = deviceInfo.volMax
                data.displayWidthPixel = deviceInfo.windowWidth
                data.displayHeightPixel = deviceInfo.windowHeight
                data.multiviewId = deviceInfo.deviceId
            }
            data.firmwareVersion = deviceInfo.ver
            data.name = deviceInfo.name
            return data
        }
    }
}
