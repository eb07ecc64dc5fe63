/*
 * Shows a three-column grid of buttons, one for each entry in UartCommands.names, and sends a UART
 * payload to a scanned device when a button is tapped. onCreate installs the adapter and starts a
 * scan on GlobalScope. The scan callback stores each reported device in deviceInfo, and every
 * click reads its mac from there. A click passes the datas entry, rate and UartCommands.types
 * entry at that position to DeviceControl.sendUart, and the completion callback shows a toast.
 * onDestroy stops the scan.
 */
package com.valvano.matrix.test2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.valvano.imms.R
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ControllerTest : AppCompatActivity() {
    var groupId: Int = 0
    var i: Int = 0
    var deviceArr: Array<DeviceInfo> = arrayOf<DeviceInfo>(DeviceInfo())
    var deviceInfo: DeviceInfo = DeviceInfo()
    /**
     * datas, UartCommands.types and UartCommands.names are read at the same position, so datas
     * and UartCommands.types need at least UartCommands.names.size entries or a click throws an
     * index error.
     */
    val datas: Array<ByteArray>

    /**
     * Passed unchanged as the rate argument of every sendUart call, so changing it affects all
     * buttons.
     */
    var rate: Int = 2

    init {
        // Assigned in init, so datas is already filled when onCreate builds the adapter.
        datas = UartCommands.datas()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.controll_test)

        val keyRv = findViewById<RecyclerView>(R.id.keyRv)
        // The item count is UartCommands.names.size, so the grid has ceil(size / 3) rows; for
        // example, 7 names give 3 rows.
        keyRv.layoutManager = GridLayoutManager(this, 3)
        keyRv.adapter = KeyAdapter()
        scan()
    }

    fun scan() {
        GlobalScope.launch {
            // deviceArr has one slot and each scan result overwrites slot 0, so it only ever holds
            // the latest device reported; the grid sends to that device.
            DeviceControl.get().scan {
                deviceArr[0] = it
                deviceInfo = it
            }
        }
    }


    inner class KeyHolder(itemView: View) : ViewHolder(itemView) {
        val btn: Button = itemView.findViewById(R.id.btn)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the scan started in scan(), so the callback stops writing into this activity's
        // fields.
        DeviceControl.get().stopScan()
    }

    inner class KeyAdapter : Adapter<KeyHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyHolder {
            return KeyHolder(
                LayoutInflater.from(this@ControllerTest)
                    .inflate(R.layout.item_key_test, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return UartCommands.names.size
        }

        override fun onBindViewHolder(holder: KeyHolder, position: Int) {
            // The payload and type come from the position captured at bind time, while the toast
            // text is looked up from holder.layoutPosition when the callback fires.
            holder.btn.setOnClickListener {
                //send control
                DeviceControl.get().sendUart(
                    deviceInfo.mac,
                    datas[position],
                    rate,
                    UartCommands.types[position]
                ) {
                    // runOnUiThread posts the toast to the main thread, whatever thread sendUart
                    // calls back on.
                    runOnUiThread {
                        Toast.makeText(
                            this@ControllerTest,
                            "发送成功：" + UartCommands.names[holder.layoutPosition],
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            // Each bind replaces both the listener and the label, so a recycled holder sends the
            // command for its current position.
            holder.btn.text = UartCommands.names[position]
        }

    }
}
