package com.valvano.testing

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.DatagramSocket
import java.net.SocketException

// The tests' polling waits: waitFor only polls; idleUntil and await run the main looper between
// checks, as the app's would.

fun waitFor(timeoutMs: Long = 20000, check: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        if (check()) return true
        Thread.sleep(20)
    }
    return check()
}

fun idleUntil(timeoutMs: Long = 20000, check: () -> Boolean): Boolean =
    waitFor(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        check()
    }

fun <T> await(what: String, get: () -> T?): T {
    var value: T? = null
    if (!idleUntil(15000) { value = get(); value != null }) fail("timed out waiting for $what")
    return value!!
}

/** Waits, without running the main looper, until a test before this one has let go of the UDP port. */
fun awaitFree(port: Int) {
    assertTrue("port $port still taken", waitFor {
        try {
            DatagramSocket(port).close()
            true
        } catch (e: SocketException) {
            false
        }
    })
}
