package com.valvano.matrix.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps a hex data field in the form StringUtil reads: pairs of hex digits split by one space,
 * e.g. "0a 1b 2c". Anything that is not a hex digit is dropped while typing.
 */
class CustomTextWatcher : TextWatcher {
    private var editText: EditText? = null
    private var formatting = false

    fun setEditText(editText: EditText) {
        this.editText = editText
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        if (formatting || s == null) return
        val text = s.toString()
        val digits = StringBuilder()
        for (c in text) {
            if (Character.digit(c, 16) >= 0) digits.append(c)
        }
        val formatted = StringBuilder()
        for (i in digits.indices) {
            if (i > 0 && i % 2 == 0) formatted.append(' ')
            formatted.append(digits[i])
        }
        if (formatted.toString() == text) return
        // The cursor stays after the same number of hex digits as before.
        val view = editText
        var digitsBefore = 0
        val cursor = view?.selectionEnd ?: text.length
        for (i in 0 until minOf(cursor, text.length)) {
            if (Character.digit(text[i], 16) >= 0) digitsBefore++
        }
        formatting = true
        s.replace(0, s.length, formatted)
        formatting = false
        if (view != null) {
            val position = if (digitsBefore == 0) 0 else digitsBefore + (digitsBefore - 1) / 2
            view.setSelection(minOf(position, view.length()))
        }
    }
}
