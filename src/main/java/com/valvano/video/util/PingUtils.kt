package com.valvano.video.util

import android.util.Log

/**
 * Sends one ICMP echo to an address through the system ping, off the calling thread. A call made
 * while the previous ping still runs is skipped.
 */
class PingUtils {
    @Volatile
    private var running = false

    fun start(ip: String) {
        if (ip.isEmpty() || running) {
            return
        }
        running = true
        Thread {
            try {
                val process = ProcessBuilder("ping", "-c", "1", "-W", "1", ip)
                    .redirectErrorStream(true)
                    .start()
                process.inputStream.readBytes()
                Log.d("PingUtils", "ping $ip exit ${process.waitFor()}")
            } catch (e: Exception) {
                Log.d("PingUtils", "ping $ip failed: ${e.message}")
            } finally {
                running = false
            }
        }.start()
    }
}
