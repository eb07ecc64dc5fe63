/*
 * Shows a login dialog that checks the typed user name and password through DataCenter. The result
 * goes to the callback as a code: 1 after a successful login stores the account, 2 when the
 * sign-up link is tapped, and 0 from the dismiss listener on every close. Because every path
 * dismisses the dialog, a login or sign-up also produces a 0.
 */
package com.valvano.phone.ui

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
import com.valvano.video.model.Acount

class LoginDialogVertical (val context: Context,callback: (code:Int)->Unit) {
    init {
        val view = View.inflate(context, R.layout.dialog_login_vertical, null)
        val etUserName:EditText = view.findViewById(R.id.name)
        val etPwd:EditText = view.findViewById(R.id.pwd)
        val reg:TextView = view.findViewById(R.id.signUp)
        reg.visibility = View.VISIBLE

        val dialog = AlertDialog.Builder(context).setView(view).create()
        reg.setOnClickListener {
            dialog.dismiss()
            callback(2)
        }
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            val name = etUserName.text.toString().trim()
            val pwd = etPwd.text.toString()
            // A non-null error on the returned account is shown as a toast, and the dialog stays
            // open for another try.
            val acount = DataCenter().getAcount(name,pwd,context)
            if(acount.error != null){
                Toast.makeText(context,acount.error,Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            DataCenter().setAcount(acount)
	        dialog.dismiss()
            callback(1)
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setOnDismissListener{
            callback(0)
        }
        dialog.show()
        // Phones use 90% of the window width. Pads use a fixed 437 dp converted to pixels, so a
        // density of 2.0 gives 874 px.
        var wd = ((LkConfig.windowWidth * 0.9)).toInt()
	    if(LkConfig.isPad) {
		    wd = (437*context.resources.displayMetrics.density).toInt()
	    }
        val window = dialog.window
        if (window != null) {
            val lp = window.attributes
            lp.width = wd
            window.attributes = lp
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

    }

}
