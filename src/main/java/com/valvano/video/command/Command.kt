package com.valvano.video.command

import com.valvano.matrix.util.IpUtil

/**
 * Builds the command packets that go to the units on UDP 9002.
 *
 * Layout: a 20-byte header, the payload (a command payload starts with the unit's 6-byte mac),
 * then one check byte. Header bytes 0..3 hold localIp and 4..5 localPort (big-endian), where the
 * unit sends its reply; bytes 15..16 the command id, 17..18 the length counted after the header
 * (payload plus check byte), 19 the low byte of the sum of bytes 15..18. The check byte is the low
 * byte of the sum of every byte from 20 up to it. DeviceControl.addSeqNo puts a 4-byte sequence
 * number before the check byte and keeps both sums right.
 */
class Command {

    companion object {
        var localIp = ""
        var localPort = 0

        const val HEAD_SIZE = 20

        /** Id answered by every unit with its record (reply id 0xF5). */
        const val CMD_SCAN = 0xF4

        private val broadcastMac = byteArrayOf(-1, -1, -1, -1, -1, -1)

        fun getCommand(cmdId: Int, data: ByteArray): ByteArray {
            val cmd = ByteArray(HEAD_SIZE + data.size + 1)
            val ip = ipBytes(localIp)
            System.arraycopy(ip, 0, cmd, 0, 4)
            cmd[4] = (localPort shr 8).toByte()
            cmd[5] = localPort.toByte()
            cmd[15] = (cmdId shr 8).toByte()
            cmd[16] = cmdId.toByte()
            val len = data.size + 1
            cmd[17] = (len shr 8).toByte()
            cmd[18] = len.toByte()
            cmd[19] = (cmd[15] + cmd[16] + cmd[17] + cmd[18]).toByte()
            System.arraycopy(data, 0, cmd, HEAD_SIZE, data.size)
            cmd[cmd.size - 1] = checkSum(cmd, cmd.size - 1).toByte()
            return cmd
        }

        @JvmName("getCommandOf")
        fun getCommand(cmdId: Int, vararg data: Byte): ByteArray {
            return getCommand(cmdId, byteArrayOf(*data))
        }

        /**
         * The command id of a packet, 0xffff when its check byte is wrong or the packet is cut
         * short, 0xfffe when its header sum is wrong.
         */
        fun getCmdId(data: ByteArray): Int {
            if (data.size < HEAD_SIZE + 1) {
                return 0xffff
            }
            if ((data[15] + data[16] + data[17] + data[18]).toByte() != data[19]) {
                return 0xfffe
            }
            val end = HEAD_SIZE + ((data[17].toInt() and 0xff) shl 8 or (data[18].toInt() and 0xff))
            if (end > data.size || end <= HEAD_SIZE) {
                return 0xffff
            }
            if (checkSum(data, end - 1).toByte() != data[end - 1]) {
                return 0xffff
            }
            return (data[15].toInt() and 0xff) shl 8 or (data[16].toInt() and 0xff)
        }

        /** Sum of bytes 20 until end (exclusive). */
        fun checkSum(data: ByteArray, end: Int): Int {
            var sum = 0
            for (i in HEAD_SIZE until end) {
                sum += data[i]
            }
            return sum and 0xff
        }

        fun scan(): ByteArray {
            return getCommand(CMD_SCAN)
        }

        /** The scan every unit answers, whatever its mac. */
        fun scanMuti(): ByteArray {
            return getCommand(CMD_SCAN, broadcastMac.clone())
        }

        fun setGPIO(mac: ByteArray, data: ByteArray): ByteArray {
            return getCommand(0x78, mac + data)
        }

        fun setGPIO(mac: ByteArray, num: Byte, value: Byte): ByteArray {
            return getCommand(0x78, *mac, num, value)
        }

        fun setGroupIdUdp(id: Int, mac: ByteArray): ByteArray {
            return getCommand(0x50, *mac, (id shr 8).toByte(), id.toByte())
        }

        fun setDHCP(mac: ByteArray, mode: Int): ByteArray {
            return getCommand(98, *mac, mode.toByte())
        }

        fun setDeviceIp(mac: ByteArray, ip: String): ByteArray {
            return getCommand(0x5c, mac + ipBytes(ip))
        }

        fun setDeviceIp(mac: ByteArray, ip: String, mask: String, gate: String): ByteArray {
            return getCommand(0x5c, mac + ipBytes(ip) + ipBytes(mask) + ipBytes(gate))
        }

        fun setDeviceId(id: Int, mac: ByteArray): ByteArray {
            return getCommand(0x58, *mac, (id shr 8).toByte(), id.toByte())
        }

        fun setDeviceName(name: String, mac: ByteArray): ByteArray {
            return getCommand(0x54, mac + field32(name))
        }

        fun setMaxBitrate(mac: ByteArray, bitrate: Int): ByteArray {
            return getCommand(
                0x0207, *mac,
                (bitrate shr 24).toByte(), (bitrate shr 16).toByte(), (bitrate shr 8).toByte(), bitrate.toByte()
            )
        }

        /** mac, crc (2 bytes), then name, password and old password in 32 bytes each. */
        fun setManagerPwd(mac: ByteArray, crc: Int, name: String, pwd: String, oldPwd: String): ByteArray {
            return getCommand(
                0x98,
                mac + byteArrayOf((crc shr 8).toByte(), crc.toByte()) + field32(name) + field32(pwd) + field32(oldPwd)
            )
        }

        /** type 1 adds the user, 2 deletes it. */
        fun setPwd(mac: ByteArray, type: Int, name: String, pwd: String): ByteArray {
            return getCommand(0x88, mac + type.toByte() + field32(name) + field32(pwd))
        }

        private fun field32(str: String): ByteArray {
            val data = ByteArray(32)
            DeviceConversion.strToByte(str, data, 0, 32)
            return data
        }

        /** "a.b.c.d" in wire order a, b, c, d; zeros when it is not an address. */
        private fun ipBytes(ip: String): ByteArray {
            if (IpUtil.isInvaliIp(ip)) {
                return ByteArray(4)
            }
            return IpUtil.toByteArr(ip).reversedArray()
        }
    }
}
