package com.valvano.nvr.video

import com.valvano.video.DataReceiver
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException

/**
 * Receives a played-back recording's frames on one UDP port, a 40-byte header and its payload per
 * datagram, and hands each one to callback.
 */
class DataReceiverRecord {
    @Volatile
    private var socket: DatagramSocket? = null
    var callback: DataReceiver.OnRecvFrame? = null

    /**
     * False when the port can't be bound, so the caller can try another.
     */
    fun start(port: Int): Boolean {
        try {
            socket = DatagramSocket(port).apply { soTimeout = 200 }
        } catch (e: Exception) {
            return false
        }
        val thread = Thread {
            val buffer = ByteArray(64 * 1024)
            val packet = DatagramPacket(buffer, buffer.size)
            while (socket != null) {
                try {
                    socket?.receive(packet)
                    if (packet.length >= 40) {
                        callback?.onRecvFrame(buffer.copyOf(packet.length))
                    }
                } catch (e: SocketTimeoutException) {
                } catch (e: Exception) {
                    break
                }
            }
        }
        thread.isDaemon = true
        thread.start()
        return true
    }

    /**
     * Ends the receive loop and releases the port.
     */
    fun stop() {
        val s = socket
        socket = null
        s?.close()
    }
}
