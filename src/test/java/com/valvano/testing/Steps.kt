package com.valvano.testing

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.DatagramSocket
import java.net.SocketException

// The tests' polling waits (waitFor only polls; idleUntil and await run the main looper between
// checks, as the app's would) and their finger drag.

fun waitFor(timeoutMs: Long = 20000, check: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        if (check()) return true
        Thread.sleep(20)
    }
    return check()
}

fun idleUntil(timeoutMs: Long = 40000, check: () -> Boolean): Boolean =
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

/**
 * A finger put down on the centre of [from], moved [sideways] px along the row (the app's drag
 * handlers take a gesture over past 80 px), moved onto the centre of [to] and lifted there, each
 * step dispatched through [activity]'s window and run on the main looper.
 */
fun drag(activity: Activity, from: View, to: View, sideways: Float = 100f) {
    val (x0, y0) = centre(from)
    val (x1, y1) = centre(to)
    val down = SystemClock.uptimeMillis()
    for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, x0, y0),
            Triple(MotionEvent.ACTION_MOVE, x0 + sideways, y0), Triple(MotionEvent.ACTION_MOVE, x1, y1),
            Triple(MotionEvent.ACTION_UP, x1, y1))) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A finger put down on the centre of [view] and lifted there, through [activity]'s window. */
fun tap(activity: Activity, view: View) {
    val (x, y) = centre(view)
    val down = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

private fun centre(view: View): Pair<Float, Float> {
    val at = IntArray(2)
    view.getLocationInWindow(at)
    return Pair(at[0] + view.width / 2f, at[1] + view.height / 2f)
}
