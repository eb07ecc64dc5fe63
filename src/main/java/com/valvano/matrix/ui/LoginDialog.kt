/*
 * Builds and shows a login dialog as soon as it is constructed, and reports the outcome through an
 * integer callback. Sign-up reports 2, a login accepted by DataCenter reports 1, and every
 * dismissal reports 0. The buttons that close the dialog also trigger the dismiss listener, so 1
 * or 2 is followed by 0.
 */
package com.valvano.matrix.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.valvano.imms.R
import com.valvano.matrix.db.DataCenter
import com.valvano.video.LkConfig

class LoginDialog(val context: Context, callback: (Int) -> Unit) {
    init {
        val view = View.inflate(context, R.layout.dialog_login, null)
        val name = view.findViewById<EditText>(R.id.name)
        val pwd = view.findViewById<EditText>(R.id.pwd)
        val signUp = view.findViewById<TextView>(R.id.signUp)
        signUp.visibility = View.VISIBLE
        val alertDialog = AlertDialog.Builder(context).setView(view).create()
        signUp.setOnClickListener {
            alertDialog.dismiss()
            callback(2)
        }
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            // The user name is trimmed, but the password is used exactly as typed.
            val userName = name.text.toString().trim()
            val userPwd = pwd.text.toString()
            val msg = DataCenter().getAcount(userName, userPwd, context)
            // A non-null error is shown as a toast, and the dialog stays open for another try.
            if (msg.error != null) {
                Toast.makeText(context, msg.error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The returned account is stored through a new DataCenter before success is reported.
            DataCenter().setAcount(msg)
            alertDialog.dismiss()
            callback(1)
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.setOnDismissListener {
            callback(0)
        }
        alertDialog.show()
        // The dialog is 437 dp wide on a pad and 80% of the window width on a phone. It is applied
        // through the window attributes after show().
        val topDialogW = if (LkConfig.isPad) {
            (437 * context.resources.displayMetrics.density).toInt()
        } else {
            (LkConfig.windowWidth * 0.8).toInt()
        }
        alertDialog.window?.apply {
            val layoutParams = attributes
            layoutParams.width = topDialogW
            attributes = layoutParams
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
