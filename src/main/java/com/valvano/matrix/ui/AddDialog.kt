/*
 * Shows a dialog with a title and a one-line text field capped at 20 characters. build() must run
 * first, because it inflates the layout and sets the lateinit views that the other methods use.
 * Each method returns this, so calls can be chained. Cancel dismisses the dialog, but the confirm
 * callback must dismiss it itself.
 */
package com.valvano.matrix.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.valvano.imms.R

class AddDialog(val context: Context) {
    var dialog: AlertDialog = AlertDialog.Builder(context).create()
    lateinit var view: View
    lateinit var title: TextView
    lateinit var et: EditText
    private val maxLength = 20

    fun build(): AddDialog {
        view = View.inflate(context, R.layout.dialog_add_key, null)
        title = view.findViewById(R.id.title)
        et = view.findViewById(R.id.et)
        et.requestFocus()
        // Drop line breaks typed or pasted into the field
        et.filters = arrayOf(InputFilter { source, start, end, _, _, _ ->
            if (source.isEmpty())
                // An empty source, as from a deletion, is kept unchanged.
                return@InputFilter null
            val s = source.subSequence(start, end).toString()
            // Returning null keeps the input as typed, so a new string is built only when it holds
            // a line break.
            if (s.contains('\n') || s.contains('\r'))
                s.replace("\n", "").replace("\r", "")
            else null
        }, InputFilter.LengthFilter(maxLength))
        dialog.setView(view)
        dialog.show()
        dialog.window?.let {
            // Sets the width to 332 dp in pixels, for example 996 px at density 3.0.
            it.setLayout((332 * context.resources.displayMetrics.density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setBackgroundDrawable(ColorDrawable(0x00000000))
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        return this
    }

    fun setPositiveButton(callback: (AlertDialog, content: String) -> Unit): AddDialog {
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            callback(dialog, et.text.trim().toString())
        }
        return this
    }

    fun setText(text: String): AddDialog {
        et.setText(text)
        // The length filter cuts longer text to 20 characters, so the cursor is placed no further
        // than that.
        if (text.length > maxLength) {
            et.setSelection(maxLength)
        } else {
            et.setSelection(text.length)
        }
        return this
    }

    fun setTitle(text: String): AddDialog {
        title.text = text
        return this
    }
}
