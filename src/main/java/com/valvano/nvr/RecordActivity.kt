/*
 * Drives a network video recorder from an Android screen: it finds the recorder, lists transmitter
 * devices that have video, and lets each one be started, stopped or browsed for recordings. The
 * Start button fills MyAdapter from LkCommand, then scans again and refreshes the disk and
 * record-status lists. Every recorder request is sent to mIp, which scan replaces with the address
 * the recorder reports. Disk paths fetched by getDisks_2 feed the disk-choice dialog that starts a
 * recording. LkCommand.init runs in onCreate before any other LkCommand call this screen makes.
 */
package com.valvano.nvr

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valvano.imms.R
import com.valvano.nvr.model.SystemTimeMode
import com.valvano.video.UdpUtil
import com.valvano.video.command.Command
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.DeviceMac
import com.valvano.video.command.LkCommand
import java.util.Arrays
import kotlin.system.exitProcess

class RecordActivity : AppCompatActivity() {
    lateinit var adapter: MyAdapter
    var diskDevice: DeviceInfo? = null
    val code = 200060
    // The recorder's address until scan finds one; runs and tests point it at this machine with
    // -Dimms.nvr=127.0.0.x.
    var mIp: String = System.getProperty("imms.nvr", "192.168.1.107")

    val ipAddr = byteArrayOf(116, 1, -88, -64)

    /**
     * Replaced as a whole by getDisks_2. showListDialog builds its choices from this list, so a
     * choice's index in the dialog is its index here.
     */
    val disks = mutableListOf<DiskModel>()
    /**
     * Keyed by a DeviceMac wrapper around the raw MAC bytes. The Start button adds or overwrites
     * entries, but nothing here removes them, so devices from earlier presses stay.
     */
    var deviceMap: MutableMap<DeviceMac, DeviceInfo> = mutableMapOf()
    /**
     * Replaced as a whole by getRecordStatus_2 each time a status reply arrives.
     */
    var recordStatus: MutableList<RecordModel> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        LkCommand.init()
        val recyclerView: RecyclerView = findViewById(R.id.deviceRecycler)
        adapter = MyAdapter(this, mIp)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        findViewById<Button>(R.id.start).setOnClickListener {
            // The local address is copied into Command only when one is found; otherwise the
            // previous value stays.
            UdpUtil.getNativeIpAddress()?.apply {
                Command.localIp = this
            }
            val list = LkCommand.getAllDevice()
            // The list is cleared before filtering, so each press shows only the transmitters with
            // video from the latest getAllDevice result.
            adapter.data.clear()
            for (it in list) {
                if (it.isTx && it.featVideo()) {
                    adapter.data.add(it)
                    deviceMap[DeviceMac(it.mac)] = it
                }
            }
            adapter.notifyDataSetChanged()
            // getDisks_2 and getRecordStatus_2 read mIp as it stands now. Scan's reply sets mIp
            // and loads the disks again for the address it reports.
            scan()
            getDisks_2()
            getRecordStatus_2()
        }

        // Runs once on create, so the recorder's address and clock are checked before any button
        // is pressed.
        scan()
        //获取指定服务器的所有包含视频文件的磁盘
        findViewById<View>(R.id.getAllVideo).setOnClickListener {
            LkCommand.getAllVideos(mIp) {
                println("231000 message:" + it.message)
                val type1 = object : TypeToken<List<DiskModel>>() {}.type
                val list: List<DiskModel> = Gson().fromJson(it.message, type1)
            }
        }
        findViewById<View>(R.id.getAllTx).setOnClickListener {
            LkCommand.getAllTx(mIp) {
                println("232000 message:" + it.message)
                val type1 = object : TypeToken<List<DiskModel>>() {}.type
                val list: List<DiskModel> = Gson().fromJson(it.message, type1)
            }
        }

    }

    private fun scan() {
        val activity = this
        LkCommand.scanNvr {
            println("200000 message:" + it.message)
            val deviceInfo = Gson().fromJson(it.message, DeviceInfo::class.java)
            // mIp must be replaced before the next two calls, since both send their requests to
            // it.
            activity.mIp = deviceInfo.ipAddress
            getRecordSystemTime()
            getDisks_2()
        }
    }

    private fun getRecordSystemTime() {
        LkCommand.getRecordSystemTime(mIp) {
            val time = Gson().fromJson(it.message, SystemTimeMode::class.java)
            // The difference is in milliseconds in either direction. For example, a recorder 12 s
            // behind gives 12000, which is above the 10000 limit, so its clock is reset to this
            // device's current time.
            val abs = Math.abs(time.time - System.currentTimeMillis())
            if (abs > 10000) setRecordSystemTime()
        }
    }

    private fun setRecordSystemTime() {
        LkCommand.setRecordSystemTime(mIp, System.currentTimeMillis()) {
        }
    }

    private fun getDisks_2() {
        println("getDisks:L  $mIp")
        val activity = this
        LkCommand.getDisks(mIp) {
            println("240000 message:" + it.message)
            val type1 = object : TypeToken<List<DiskModel>>() {}.type
            val list: List<DiskModel> = Gson().fromJson(it.message, type1)
            activity.disks.clear()
            activity.disks.addAll(list)
        }
    }

    private fun getRecordStatus_2() {
        val activity = this
        LkCommand.getRecordStatus(mIp) {
            println("240000 message:" + it.message)
            val type1 = object : TypeToken<List<RecordModel>>() {}.type
            val list: List<RecordModel> = Gson().fromJson(it.message, type1)
            println("record status:" + list.size)
            activity.recordStatus.clear()
            activity.recordStatus.addAll(list)
            // The adapter is notified through runOnUiThread, since RecyclerView changes belong on
            // the UI thread.
            activity.runOnUiThread {
                activity.adapter.notifyDataSetChanged()
            }
        }
    }

    private fun showListDialog(
        mac: ByteArray,
        groupId: Int,
        startRecord: Boolean = true,
    ) {
        // Each path is asserted non-null with !!, so a disk without a path throws a
        // NullPointerException while the dialog is built.
        val items: Array<String> = Array(disks.size) { i: Int ->
            disks.get(i).path!!
        }
        val builder =
            AlertDialog.Builder(this)
        builder.setTitle("选择磁盘")
            .setItems(
                items
            ) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                // With startRecord false, a click only dismisses the dialog. Otherwise recording
                // starts on the chosen disk at the current time, and the reply message is shown as
                // a toast.
                if (startRecord)
                    LkCommand.startRecordeVideo(
                        mIp,
                        mac,
                        disks[which].path,
                        groupId,
                        System.currentTimeMillis(),
                        0
                    ) {
                        showToast(it.message)
                    }
            }
        builder.show()
    }

    /**
     * Posts the toast to the UI thread, so it can be called from request callbacks.
     */
    private fun showToast(msg: String?) {
        val activity = this
        runOnUiThread {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Holds the views of one item_device row, looked up once when the row is created.
     */
    class MyHoder(itemView: View) : RecyclerView.ViewHolder(itemView!!) {
        val deviceInfo: TextView = itemView.findViewById(R.id.deviceInfo)
        val record: Button = itemView.findViewById(R.id.startRecord)
        val stop: Button = itemView.findViewById(R.id.stopRecord)
        val videos = itemView.findViewById<Button>(R.id.videos)
        val time: TextView = itemView.findViewById(R.id.time)
    }

    /**
     * As an inner class, its listeners read the activity's current mIp at click time rather than
     * the ip passed in.
     */
    inner class MyAdapter(val context: Context, val ip: String) :
        RecyclerView.Adapter<MyHoder>() {
        var data: MutableList<DeviceInfo> = mutableListOf()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHoder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false)
            return MyHoder(view)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Listeners are set again on every bind and capture the DeviceInfo at this position, so a
         * recycled row acts on its new device.
         */
        override fun onBindViewHolder(holder: MyHoder, position: Int) {
            val it = data[position]
            holder.deviceInfo.text =
                "${it.name} [${it.groupId}] ${Arrays.toString(it.mac)}"
            holder.record.setOnClickListener { _ ->
                showListDialog(it.mac, it.groupId)
            }
            holder.stop.setOnClickListener { _ ->
                LkCommand.stopRecordeVideo(mIp, it.mac, System.currentTimeMillis()) { }
            }
            holder.videos.setOnClickListener { _ ->
                context.startActivity(
                    Intent(context, VideoListActivity::class.java).putExtra(
                        "ip",
                        mIp
                    ).putExtra("mac", it.mac)
                )
            }
        }

        fun notifyTime() {
        }
    }

    fun getTextureView(groupId: Int): TextureView {
        val textureView = TextureView(this)
        // The size is fixed at 1920 by 1080 pixels, whatever the size of the container.
        val params = RelativeLayout.LayoutParams(1920, 1080)
        textureView.layoutParams = params
        // Views are staggered horizontally in steps of 30, with 20 positions before the pattern
        // repeats. For example, groupId 25 gives 25 % 20 = 5, so x = 30 + 150 = 180.
        val x = 30 + (30 * (groupId % 20)).toFloat()
        textureView.x = x
        findViewById<RelativeLayout>(R.id.container).addView(textureView)
        return textureView
    }

    /**
     * After the default back handling finishes the activity, exitProcess(0) ends the whole app
     * process.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        exitProcess(0)
    }

}
