/*
 * Shows confirm/cancel message dialogs in two variants and keeps the most recent one so dissmiss()
 * can close it. Both variants pick a layout by message length: under 30 characters uses
 * dialog_message, otherwise dialog_message3. Both set the window to 437 dp wide after show().
 * show() calls the callback only on confirm. show2() calls it on both buttons and sets tag 1 on
 * the cancel view so the callback can tell them apart.
 */
package com.valvano.matrix.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.valvano.imms.R
import com.valvano.video.LkConfig

class MessageDialog(val context: Context) {

    var alertDialog: AlertDialog? = null

    fun show(title: String, message: String, callback: View.OnClickListener) {
        val view: View
        val topDialogW: Int
        // Both branches give the same 437 dp width, so only the layout differs.
        if (message.length < 30) {
            view = View.inflate(context, R.layout.dialog_message, null)
            topDialogW = (437 * context.resources.displayMetrics.density).toInt()
        } else {
            view = View.inflate(context, R.layout.dialog_message3, null)
            topDialogW = (437 * context.resources.displayMetrics.density).toInt()
        }
        view.findViewById<TextView>(R.id.title).text = title
        view.findViewById<TextView>(R.id.message).text = message
        val dialog = AlertDialog.Builder(context).setView(view).create()
        // The callback runs before the dialog is dismissed.
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            callback.onClick(it)
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        dialog.window?.apply {
            val layoutParams = attributes
            layoutParams.width = topDialogW
            attributes = layoutParams
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        alertDialog = dialog
    }

    fun show2(title: String, message: String, callback: View.OnClickListener) {
        val view: View
        if (message.length < 30) {
            view = View.inflate(context, R.layout.dialog_message, null)
        } else {
            view = View.inflate(context, R.layout.dialog_message3, null)
        }
        val density = context.resources.displayMetrics.density
        view.findViewById<TextView>(R.id.title).text = title
        view.findViewById<TextView>(R.id.message).apply {
            text = message
            // The message box is 295 dp wide and 30% of the window height tall. For example,
            // windowHeight 2000 gives 600 px.
            layoutParams = ConstraintLayout.LayoutParams(
                (295 * density).toInt(),
                (LkConfig.windowHeight * 0.6 * 0.5).toInt()).apply {
                topToBottom = R.id.title
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                // A message of exactly 30 characters gets dialog_message3 but no extra margin,
                // because this test is a strict greater-than.
                if (message.length > 30) {
                    topMargin = (20 * density).toInt()
                }
            }
        }
        val dialog = AlertDialog.Builder(context).setView(view).create()
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            callback.onClick(it)
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            // Tag 1 marks this click as cancel. The confirm view's tag is never set here.
            it.tag = 1
            callback.onClick(it)
            dialog.dismiss()
        }
        dialog.show()
        dialog.window?.apply {
            val layoutParams = attributes
            layoutParams.width = (437 * density).toInt()
            attributes = layoutParams
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Only the latest dialog is kept, so earlier dialogs from this instance can no longer be
        // closed by dissmiss().
        alertDialog = dialog
    }

    fun dissmiss() {
        alertDialog?.dismiss()
    }
}
