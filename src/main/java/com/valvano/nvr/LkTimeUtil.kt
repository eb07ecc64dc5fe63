package com.valvano.nvr

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Local-time helpers for recordings, whose times are epoch milliseconds.
 */
object LkTimeUtil {

    /**
     * Midnight (local time) of the day that holds time.
     */
    fun getZeroTimeMill(time: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = time
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /**
     * Seconds since that day's midnight, 0..86399.
     */
    fun getSecondOfDay(time: Long): Int {
        return ((time - getZeroTimeMill(time)) / 1000).toInt()
    }

    fun getHour(time: Long): Int {
        val c = Calendar.getInstance()
        c.timeInMillis = time
        return c.get(Calendar.HOUR_OF_DAY)
    }

    fun formatTime(time: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(time))
    }
}
