package com.valvano.matrix.util

import android.text.InputFilter
import android.text.Spanned

/**
 * Caps a field at maxBytes bytes of UTF-8 (the size a device name takes on the wire). An insert
 * that would go over is cut at a character boundary so the field stays within the cap.
 */
class BytesLengthFilter(private val maxBytes: Int) : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length)
        val room = maxBytes - kept.toByteArray(Charsets.UTF_8).size
        if (room <= 0) {
            return ""
        }
        val insert = source.subSequence(start, end).toString()
        if (insert.toByteArray(Charsets.UTF_8).size <= room) {
            return null
        }
        // Walks code points so a surrogate pair is never split.
        var used = 0
        var index = 0
        while (index < insert.length) {
            val codePoint = insert.codePointAt(index)
            val count = Character.charCount(codePoint)
            val size = insert.substring(index, index + count).toByteArray(Charsets.UTF_8).size
            if (used + size > room) {
                break
            }
            used += size
            index += count
        }
        return insert.substring(0, index)
    }
}
