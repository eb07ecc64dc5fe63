/*
 * Builds a feedback form with a text body and an email field, restoring the last draft and email
 * from MMKV storage. On first use it creates an install ID and a JSON summary of the device,
 * caches both in MMKV, and sends them with each submission through FeedBackHttp. build() must run
 * before setText, since setText uses the lateinit EditText. On confirm, a non-empty message is
 * saved as the new draft, sent, and the dialog closes.
 */
package com.valvano.matrix.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.valvano.imms.R
import com.valvano.matrix.util.FeedBackHttp
import com.valvano.matrix.util.NetworkUtil
import com.valvano.video.LkConfig
import com.tencent.mmkv.MMKV
import java.util.UUID

class FeedbackDialog(val context: Context) {

    var dialog: AlertDialog = AlertDialog.Builder(context).create()
    lateinit var view: View
    lateinit var et: EditText
    private val maxLength = 20
    lateinit var title: TextView

    fun build(): FeedbackDialog {
        // Pads and phones use different layouts. The sizes below also branch on LkConfig.isPad.
        view = if (LkConfig.isPad) {
            View.inflate(context, R.layout.dialog_feedback, null)
        } else {
            View.inflate(context, R.layout.dialog_feedback_vertical, null)
        }
        val density = context.resources.displayMetrics.density
        title = view.findViewById(R.id.title)
        et = view.findViewById(R.id.feedbackEt)
        // On a pad the box is 500 dp wide and 80% of the window height minus 164 dp tall. For
        // example, with windowHeight 1600 and density 2 that gives 1280 - 328 = 952 px. On a phone
        // it is 80% of the window width and 200 dp tall.
        val params: ConstraintLayout.LayoutParams = if (LkConfig.isPad) {
            ConstraintLayout.LayoutParams(
                (500 * density).toInt(),
                (LkConfig.windowHeight * 0.8 - 164 * density).toInt()
            )
        } else {
            ConstraintLayout.LayoutParams(
                (LkConfig.windowWidth * 0.8).toInt(),
                (200 * density).toInt()
            )
        }
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        params.topToBottom = R.id.title
        params.topMargin = (15 * density).toInt()
        et.layoutParams = params
        et.requestFocus()
        val mmkv = MMKV.defaultMMKV()
        val msg = mmkv.getString("feedbackmsg", "")
        et.setText(msg)
        // The cursor goes after the restored draft, so typing continues where it stopped.
        et.setSelection(msg!!.length)
        // The ID is made only while the stored value is empty, so later sessions reuse the same
        // ID.
        var uniqueID = mmkv.getString("uniqueID", "")
        if (uniqueID != null && uniqueID.isEmpty()) {
            uniqueID = UUID.randomUUID().toString()
            mmkv.putString("uniqueID", uniqueID)
        }
        var feedbackData = mmkv.getString("feedbackData", "")
        // The device details are gathered and serialised once. Later builds reuse the cached JSON
        // string.
        if (feedbackData != null && feedbackData.isEmpty()) {
            val map = mutableMapOf<String, String>()
            map["SDK_INT"] = Build.VERSION.SDK_INT.toString()
            map["BRAND"] = Build.BRAND
            map["DEVICE"] = Build.DEVICE
            map["BOARD"] = Build.BOARD
            map["HARDWARE"] = Build.HARDWARE
            map["width"] = LkConfig.windowWidth.toString()
            map["height"] = LkConfig.windowHeight.toString()
            feedbackData = Gson().toJson(map)
            mmkv.putString("feedbackData", feedbackData).commit()
        }
        val emailEt = view.findViewById<EditText>(R.id.emailEt)
        val contentLenTv = view.findViewById<TextView>(R.id.contentLenTv)
        emailEt.setText(mmkv.getString("feedbackemail", ""))
        // Shows the current length against the 1000-character limit
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                contentLenTv.text = (s?.length ?: 0).toString() + "/1000"
            }
        })
        // The watcher fires only on later edits, so the counter is set here for the restored
        // draft.
        contentLenTv.text = msg.length.toString() + "/1000"
        dialog.setView(view)
        // Only the cancel and confirm buttons close the dialog, not a tap outside it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The window is 600 dp wide on a pad and 90% of the window width on a phone, which is
        // wider than the text box inside it.
        val dp = if (LkConfig.isPad) {
            (600 * density).toInt()
        } else {
            (LkConfig.windowWidth * 0.9).toInt()
        }
        dialog.window?.apply {
            setLayout(dp, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Cancel closes the dialog without saving what was typed.
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            val value = et.text.toString()
            // An empty body is refused with a toast, and the dialog stays open.
            if (value.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.ContentIsEmpty), Toast.LENGTH_SHORT).show()
            } else {
                val email = emailEt.text.toString()
                mmkv.putString("feedbackmsg", value)
                mmkv.putString("feedbackemail", email).commit()
                // lastSendTime is set to 0 before the send call is made.
                FeedBackHttp.lastSendTime = 0L
                FeedBackHttp.feeback(value, getAppVersion(), feedbackData, uniqueID, email)
                Toast.makeText(context, context.getString(R.string.SubmitSuccess), Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
        return this

    }

    fun getAppVersion(): String {
        return NetworkUtil.getVerName(context)
    }

    /**
     * The cursor goes at the end of the text but never past maxLength (20). A 25-character text
     * puts it at 20, and a 12-character text puts it at 12.
     */
    fun setText(text: String): FeedbackDialog {
        et.setText(text)
        if (text.length > maxLength) {
            et.setSelection(maxLength)
        } else {
            et.setSelection(text.length)
        }
        return this
    }

}
