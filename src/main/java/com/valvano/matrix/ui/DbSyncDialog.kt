/*
 * Shows a modal dialog while a database sync runs, then ends it in a success or an error state.
 * build() inflates the layout and keeps the view and progress bar, so it must run before
 * setProgress or either dismiss, which read those lateinit fields. Each dismiss swaps the icon and
 * text, hides the bar at once and closes the dialog two seconds later.
 */
package com.valvano.matrix.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valvano.imms.R
import com.valvano.matrix.util.LocaleHelper

class DbSyncDialog(val context: Context) {

    var dialog: AlertDialog = AlertDialog.Builder(context).create()
    lateinit var view: View
    lateinit var progressBar: ProgressBar
    private val maxLength = 20

    fun build(): DbSyncDialog {
        view = View.inflate(context, R.layout.dialog_db_sync, null)
        progressBar = view.findViewById(R.id.progress)
        dialog.setView(view)
        dialog.show()
        dialog.window?.apply {
            // The width is a fixed 332 dp turned into pixels, for example 664 px at density 2.0.
            // The window exists only after show(), so this follows it.
            setLayout((332 * context.resources.displayMetrics.density).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return this
    }

    fun setProgress(progress: Int) {
        // The bar animates to the new value rather than jumping there.
        progressBar.setProgress(progress, true)
    }

    fun dismiss() {
        view.findViewById<ImageView>(R.id.iv).setImageResource(R.mipmap.db_sync_success)
        val tv = view.findViewById<TextView>(R.id.tv)
        tv.text = LocaleHelper.getString(R.string.UpdateingSuccess)
        // The dialog stays open 2000 ms so the result can be read before it closes.
        tv.postDelayed({
            dialog.dismiss()
        }, 2000)
        progressBar.visibility = View.GONE
    }

    /**
     * This is the same as the success path, but it uses the error icon and shows the caller's
     * message text.
     */
    fun dismiss(error: String) {
        view.findViewById<ImageView>(R.id.iv).setImageResource(R.mipmap.db_sync_error)
        val tv = view.findViewById<TextView>(R.id.tv)
        tv.text = error
        tv.postDelayed({
            dialog.dismiss()
        }, 2000)
        progressBar.visibility = View.GONE
    }
}
