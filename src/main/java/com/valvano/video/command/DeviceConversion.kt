/*
 * Converts between a raw device record byte array and DeviceInfo fields. byteToDevice moves a
 * cursor through a received frame whose record starts at byte 20. It decodes big-endian integers
 * with the reading bToI, and also reads a dotted IP string, byte-reversed addresses and 32-byte
 * padded strings. deviceToByte writes the same field order into a fresh 256-byte buffer starting
 * at byte 0, using the writing bToI overload and strToByte. Each written field sits 20 bytes
 * before its read offset, and the group IP slot is skipped on write, so it stays zero.
 */
package com.valvano.video.command

class DeviceConversion {

    companion object {
        /**
         * 16进制数据转设备信息
         * @param data
         * @return
         */
        fun byteToDevice(data: ByteArray): DeviceInfo {
            // Frames shorter than 188 bytes return this default object unchanged. 188 bytes covers
            // every read that has no guard, the last of which is the crc at bytes 175 and 176.
            val diff = DeviceInfo()
            if (data.size < 188) {
                return diff
            }
            // Each pass copies one mac byte from 20..25 and the random_mac byte six further on,
            // from 26..31. The loop leaves i at 26, so the following += 8 lands on 34.
            var i = 20
            run {
                var j = 0
                while (j < 6) {
                    diff.mac[j] = data[i]
                    diff.random_mac[j] = data[i + 6]
                    i++
                    j++
                }
            }
            i += 8
            diff.deviceId = bToI(data, i, 2)
            i += 2
            diff.groupId = bToI(data, i, 2)
            i += 2
            diff.groupPort = bToI(data, i, 2)
            i += 2
            run {
                var j = 0
                while (j < 4) {
                    diff.groupIp = diff.groupIp + (0xff and data[i].toInt()).toString()
                    i++
                    if (j < 3) {
                        diff.groupIp = diff.groupIp + "."
                    }
                    ++j
                }
            }
            diff.type = data[i++].toInt()

            diff.mode = bToI(data, i, 2)
            i += 2
            diff.pcbaVer = bToI(data, i, 2)
            i += 2
            diff.firmwareVer = bToI(data, i, 4)
            i += 4
            diff.state = bToI(data, i, 2)
            i += 2
            diff.feature = bToI(data, i, 4)
            i += 4
            i += 4

            diff.dhcp_mode = (data[i++].toInt() and 0xff)

            diff.keyStatus = (data[i++].toInt() and 0xff)
            var k = 0
            while (k < 4) {
                // Addresses are stored in reverse: bytes 65..68 fill ip[3] down to ip[0], and
                // netMask and gatWay take the next two 4-byte groups the same way.
                diff.ip[3 - k] = data[i + k]
                diff.netMask[3 - k] = data[i + k + 4]
                diff.gatWay[3 - k] = data[i + k + 8]
                ++k
            }
            i += 12

            // Trimming every char up to space strips the zero padding of the fixed 32-byte slot.
            diff.name = String(data, i, 32).trim { it <= ' ' }


            i += 32

            diff.videoEnable = data[i].toInt()
            i++
            diff.audioEnable = data[i].toInt()
            i++
            diff.managerName = String(data, i, 32).trim { it <= ' ' }
            i += 32

            diff.managerPwd = String(data, i, 32).trim { it <= ' ' }
            i += 32
            diff.crc = bToI(data, i, 2)
            i += 2
            // The tail fields are optional. acountVersion needs a size above 181, projectName
            // above 223, and versionData above 227.
            if (i + 4 < data.size) {
                diff.acountVersion = bToI(data, i, 4)
            }
            i += 4
            if (i + 31 < data.size - 11) {
                diff.projectName = String(data, i, 32).trim { it <= ' ' }
            }
            i += 32
            if (i + 3 < data.size - 11) {
                //前三位四位
                for (j in 0..3) {
                    // Each byte adds two decimal digits. Starting from 0, bytes 1, 2, 3, 4 give
                    // 1020304.
                    diff.versionData *= 100
                    diff.versionData += 0xff and data[i + j].toInt()
                }
            }
            // The checksum index is the big-endian length in bytes 17 and 18, plus 19. A length of
            // 168 points at byte 187, the last byte of a 188-byte frame.
            val lens = ((0xff and data[17].toInt()) shl 8) +
                    (0xff and data[18].toInt()) + 19
            if (lens < data.size) {
                diff.checkSum = data[lens].toInt()
            }
            return diff
        }

        /**
         * 字节信息转整数字
         *
         * @param data
         * @param offset
         * @param length
         * @return
         */
        fun bToI(data: ByteArray, offset: Int, length: Int): Int {
            // Reads length bytes as an unsigned big-endian number, so 0x01, 0x02 give 258. With
            // length 4 and the top bit set, the Int wraps negative.
            var b: Int
            var v = 0
            for (i in 0..length - 1) {
                v = v shl 8
                b = 0xff and data[offset + i].toInt()
                v += b
            }
            return v
        }

        /**
         * 设备转底层命令
         * @param deviceInfo
         * @return
         */
        fun deviceToByte(deviceInfo: DeviceInfo): ByteArray {

            val temp = ByteArray(256)
            var i = 0
            run {
                var j = 0
                while (j < 6) {
                    temp[i] = deviceInfo.mac[j]
                    temp[i + 6] = deviceInfo.random_mac[j]
                    ++i
                    ++j
                }
            }

            // The mac loop leaves i at 6, so deviceId lands at 14, which is 20 less than its read
            // offset of 34.
            i += 8
            bToI(deviceInfo.deviceId, temp, i, 2)
            i += 2
            bToI(deviceInfo.groupId, temp, i, 2)
            i += 2
            bToI(deviceInfo.groupPort, temp, i, 2)
            i += 2
            i += 4

            temp[i] = deviceInfo.type.toByte()
            i++
            bToI(deviceInfo.mode, temp, i, 2)
            i += 2
            bToI(deviceInfo.pcbaVer, temp, i, 2)
            i += 2
            bToI(deviceInfo.firmwareVer, temp, i, 4)
            i += 4
            bToI(deviceInfo.state, temp, i, 2)
            i += 2
            bToI(deviceInfo.feature, temp, i, 4)
            i += 4
            i += 4

            temp[i] = deviceInfo.dhcp_mode.toByte()
            i++

            temp[i] = deviceInfo.keyStatus.toByte()
            i++

            var k = 0
            while (k < 4) {
                temp[i + k] = deviceInfo.ip[3 - k]
                temp[i + k + 4] = deviceInfo.netMask[3 - k]
                temp[i + k + 8] = deviceInfo.gatWay[3 - k]
                ++k
            }
            i += 12

            strToByte(deviceInfo.name, temp, i, 32)
            i += 32
            temp[i] = deviceInfo.videoEnable.toByte()
            i++
            temp[i] = deviceInfo.audioEnable.toByte()
            i++
            strToByte(deviceInfo.managerName, temp, i, 32)
            i += 32
            strToByte(deviceInfo.managerPwd, temp, i, 32)
            i += 32
            bToI(deviceInfo.crc, temp, i, 2)
            i += 2

            // In this fixed layout each guard holds: acountVersion lands at 157, projectName at
            // 161 and versionData at 193..196.
            if (i + 4 < 256) {
                bToI(deviceInfo.acountVersion, temp, i, 4)
            }
            i += 4
            if (i + 31 < 256 - 11) {
                strToByte(deviceInfo.projectName, temp, i, 32)
            }
            i += 32
            if (i + 3 < 256 - 11) {
                var dds = deviceInfo.versionData
                //前三位四位
                for (j in 0..3) {
                    // The lowest two decimal digits go to the last byte, so 1020304 writes 1, 2,
                    // 3, 4.
                    temp[i + (3 - j)] = (dds % 100).toByte()
                    dds /= 100
                }
            }

            return temp
        }

        /**
         * 整数转字节
         *
         * @param src
         * @param data
         * @param offset
         * @param length
         */
        fun bToI(src: Int, data: ByteArray, offset: Int, length: Int) {
            var cc = src
            // Writes the low length bytes of src big-endian and drops the higher bytes. 258 with
            // length 2 gives 0x01, 0x02, and 65536 gives two zeros.
            for (i in length - 1 downTo 0) {
                data[offset + i] = cc.toByte()
                cc = cc shr 8
            }
        }

        /**
         * 字符串转字节
         *
         * @param src
         * @param data
         * @param offset
         * @param length
         */
        fun strToByte(src: String, data: ByteArray, offset: Int, length: Int) {
            // The string is encoded as UTF-8 and cut to length bytes if longer. A shorter string
            // leaves the rest of the slot unchanged, which is zero in deviceToByte's buffer.
            val b = src.encodeToByteArray()
            if (b.size > length) {
                System.arraycopy(b, 0, data, offset, length)
            } else {
                System.arraycopy(b, 0, data, offset, b.size)
            }
        }
    }

}
