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

/**
 * Creates the admin account: an account that is its own admin, so its sub-accounts are listed
 * under it. The name is trimmed and the password kept as typed, as LoginDialog reads them. The
 * callback runs once the account is stored, and the caller then asks for a login.
 */
class SignUpDialog(val context: Context, callback: () -> Unit) {
    init {
        val view = View.inflate(context, R.layout.dialog_login, null)
        val name = view.findViewById<EditText>(R.id.name)
        val pwd = view.findViewById<EditText>(R.id.pwd)
        view.findViewById<TextView>(R.id.title).setText(R.string.signUp)
        view.findViewById<View>(R.id.signUp).visibility = View.GONE
        val alertDialog = AlertDialog.Builder(context).setView(view).create()
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            val userName = name.text.toString().trim()
            val userPwd = pwd.text.toString()
            // An empty field, a too long name or a bad password comes back as the error; the
            // dialog stays open for another attempt.
            val acount = DataCenter().addAccount(userName, userPwd, userName, userPwd, context)
            if (acount.error != null) {
                Toast.makeText(context, acount.error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            alertDialog.dismiss()
            callback()
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.show()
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
