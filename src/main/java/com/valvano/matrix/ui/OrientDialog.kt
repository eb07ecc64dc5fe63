/*
 * Shows a dialog with four selectable orientation options and reports the chosen one. build()
 * inflates the layout, wires each option to setChecked, and preselects the device's current
 * orientation. It then shows the dialog, sizes its window, and hooks up Cancel and Confirm;
 * Confirm passes checkedPosition to callback before dismissing. build() has to run before
 * setChecked does anything useful, because build() creates view, title and the ivArr entries.
 */
package com.valvano.matrix.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valvano.imms.R
import com.valvano.video.command.DeviceInfo

class OrientDialog(
    val context: Context,
    val deviceInfo: DeviceInfo,
    val callback: (Int)->Unit
) {
    var dialog: AlertDialog = AlertDialog.Builder(context).create()
    lateinit var view: View
    lateinit var title: TextView
    var checkedPosition = 0
    val ivArr = mutableListOf<ImageView>()
    fun build():OrientDialog {
        view = View.inflate(context, R.layout.dialog_orient, null)
        title = view.findViewById(R.id.title)
        val o1 = view.findViewById<View>(R.id.o1)
        val iv1 = view.findViewById<ImageView>(R.id.iv1)
        val o2 = view.findViewById<View>(R.id.o2)
        val iv2 = view.findViewById<ImageView>(R.id.iv2)
        val o3 = view.findViewById<View>(R.id.o3)
        val iv3 = view.findViewById<ImageView>(R.id.iv3)
        val o4 = view.findViewById<View>(R.id.o4)
        val iv4 = view.findViewById<ImageView>(R.id.iv4)
        // The order of ivArr fixes the position numbers, iv1 as 0 through iv4 as 3, matching the
        // o1 to o4 listeners.
        ivArr.add(iv1!!)
        ivArr.add(iv2!!)
        ivArr.add(iv3!!)
        ivArr.add(iv4!!)
        o1.setOnClickListener {
            setChecked(0)
        }
        o2.setOnClickListener {
            setChecked(1)
        }
        o3.setOnClickListener {
            setChecked(2)
        }
        o4.setOnClickListener {
            setChecked(3)
        }
        // Wraps a non-negative stored orientation into 0..3, so 5 selects position 1; a negative
        // value gives a negative remainder, which highlights no icon.
        setChecked(deviceInfo.orientation % 4)
        println("orientation:"+deviceInfo.orientation)
        dialog.setView(view)
        dialog.show()
        val window = dialog.window
        window?.apply {
            // Width is 400 dp converted to pixels, so density 2.0 gives 800 px, and the height
            // follows the content.
            setLayout((context.resources.displayMetrics.density * 400f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT) // 设置宽高
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }


        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.confirm).apply {
            text = "Confirm & Restart"
            setOnClickListener {
                callback(checkedPosition)
                dialog.dismiss()
            }
        }
        return this
    }

    /**
     * For a position from 0 to 3, exactly one icon shows the selected image; checkedPosition
     * records the position for Confirm.
     */
    fun setChecked(position: Int) {
        for (i in 0 until ivArr.size) {
            if (i == position) {
                ivArr[i].setImageResource(R.mipmap.orient_s)
            }else {
                ivArr[i].setImageResource(R.mipmap.orient_u)
            }
        }
        checkedPosition = position
    }
}
