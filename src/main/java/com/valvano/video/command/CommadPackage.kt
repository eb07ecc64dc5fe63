package com.valvano.video.command

/**
 * A command waiting for its reply in DeviceControl's queue: the numbered packet, its encrypted
 * form that is resent, and where it goes. mac (the payload's first 6
 * bytes), cmdId and seqNo are read from the packet.
 */
class CommadPackage(val data: ByteArray, val encryptData: ByteArray, val ip: String) {
    val cmdId = Command.getCmdId(data)
    val mac = DeviceMac(data.copyOfRange(Command.HEAD_SIZE, Command.HEAD_SIZE + 6))
    // the sequence number sits just before the check byte
    val seqNo = DeviceControl.getSeqNo(data, -5)
    var resendCount = 0
}
