/*
 * Shows the recordings of one video recorder, chosen by the "ip" extra, for one calendar day, with
 * a player on top, a timeline scale and a horizontal list of thumbnails. onResume calls loadData
 * while no transmitter is selected. loadData fetches the transmitter list and picks the MAC.
 * setDate then turns the stored year, month and day into a millisecond range for getVideos, which
 * fills the list and the scale and plays the first clip. The fields year, month, day, Mac, records
 * and map are shared by the date dialog, the delete dialogs and the scale listener, and each of
 * them ends by calling setDate or getVideos again.
 */
package com.valvano.nvr

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.valvano.imms.R
import com.valvano.imms.databinding.ActivityVideosBinding
import com.valvano.matrix.ui.MessageDialog
import com.valvano.nvr.adapter.NvrTxAdapter
import com.valvano.nvr.model.RecordTx
import com.valvano.nvr.model.RespModel
import com.valvano.nvr.video.VideoPlayer
import com.valvano.nvr.view.MeiZuMonthView
import com.valvano.video.command.LkCommand
import com.tencent.mmkv.MMKV
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.text.SimpleDateFormat

/**
 * Every user action here is gated by clickAble, so taps on the list, the picker and the title are
 * ignored while the player is in full screen.
 */
class VideoListActivity : AppCompatActivity() {
    val code = 200060
    lateinit var binding: ActivityVideosBinding
    lateinit var myAdapter: MyAdapter
    /**
     * Assigned in onCreate after toPlayFragment. onResume reads its selected index, and -1 there
     * means the transmitter list still has to be loaded.
     */
    private lateinit var nvrTxAdapter: NvrTxAdapter

    /**
     * Stays empty unless the intent carries "ip". It is passed to PlayFragment, to every LkCommand
     * call and to the cover URL.
     */
    var mIp = ""
    /**
     * Empty until a loadData response sets it. getVideos and getRecordDay send it to the device as
     * the recording source.
     */
    var Mac = byteArrayOf()

    var year: Int = 0// 当前年
    /**
     * Month is 1-based (1 = January), so java.util.Calendar calls subtract 1 and the name arrays
     * are indexed with month - 1.
     */
    var month: Int = 0// 当前月
    var day: Int = 0// 当前日期
    /**
     * 0 stands for Sunday, matching dayOfWeekEn. Today's value comes from DAY_OF_WEEK minus 1
     * (Sunday 1 becomes 0), and later values come from the calendar view's week field.
     */
    var dayOfWeek: Int = 0

    var monthEn = arrayOf("Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec.")

    var monthEn2 = arrayOf(
        "January", "February", "March", "April", "May", "June", "July",
        "August", "September", "October", "November", "December"
    )
    var dayOfWeekEn = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

    /**
     * Days that have recordings, keyed by the library Calendar's toString(). getRecordDay rebuilds
     * it on each response, and showDialog hands it to setSchemeDate so those days are marked.
     */
    val map: MutableMap<String, Calendar> = mutableMapOf()
    /**
     * Set to the same instance as nvrTxAdapter once the first transmitter list has been attached
     * to recyclerTx.
     */
    var txAdapter: NvrTxAdapter? = null

    /**
     * The value play() last sent to scaleView.setNowIndex for the start of the clip being played.
     */
    var videoStartSecond = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏虚拟按键
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // AppCompat needs window features requested before setContentView, so this call stays
        // above the inflate and setContentView lines.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = ActivityVideosBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // MMKV must be initialized before the defaultMMKV() calls in the lock-time helpers, which
        // run from onPause and onDestroy.
        MMKV.initialize(this)
        // 屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val ip = intent.getStringExtra("ip")

        binding.recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        myAdapter = MyAdapter(this)
        binding.recycler.adapter = myAdapter

        // Today's date is the default day. For example, a Sunday gives DAY_OF_WEEK 1, which is
        // stored as 0 and shown as "Sun".
        val c = java.util.Calendar.getInstance()
        year = c[java.util.Calendar.YEAR]
        month = c[java.util.Calendar.MONTH] + 1
        day = c[java.util.Calendar.DAY_OF_MONTH]
        dayOfWeek = c[java.util.Calendar.DAY_OF_WEEK] - 1
        binding.time.text = "$year-$month-$day"

        // Without the extra, both the list adapter and mIp keep the empty string.
        if (ip != null) {
            myAdapter.ip = ip
            mIp = ip
        }
        binding.recyclerTx.layoutManager = LinearLayoutManager(this)
        // Must run after mIp is set, because the fragment is created with it.
        toPlayFragment()
        nvrTxAdapter = NvrTxAdapter(this)
        binding.picker.setOnClickListener {
            if (!clickAble()) {
                return@setOnClickListener
            }
            showDialog()
        }

        // The scale reports a value in seconds counted from what getZeroTimeMill returns for the
        // first record's start. For example, if that value is M and a record runs from M+3,600,000
        // to M+4,200,000 ms, its window is 3600..4200. A reported 4000 then seeks to 4000. Only
        // the first matching record seeks, and a value that falls between recordings seeks
        // nothing.
        binding.scaleView.setOnScaleChangeListener {
            if (records.isNotEmpty()) {
                val startSec = LkTimeUtil.getZeroTimeMill(records[0].startTime)
                records.forEach { model ->
                    if ((model.startTime - startSec) / 1000 <= it
                        && (model.endTime - startSec) / 1000 >= it
                    ) {
                        val format = "seekTime:$it,startTime:${(model.startTime - startSec) / 1000},endTime${(model.endTime - startSec) / 1000}"
                        println(format)
                        playFragment?.seek(it)
                        return@setOnScaleChangeListener
                    }
                }
            }
        }
        binding.titleTv.setOnClickListener {
            if (!clickAble()) {
                return@setOnClickListener
            }
            finish()

        }

    }

    /**
     * Guarded so that only one fragment is ever placed in the container. Its duration callback
     * moves the scale marker, and runOnUiThread posts that view update to the main thread.
     */
    fun toPlayFragment() {
        if (playFragment != null) {
            return
        }
        val playFragment = PlayFragment.newInstance(this.mIp)
        supportFragmentManager.beginTransaction().replace(R.id.container, playFragment).commit()
        playFragment.durationCallback = VideoPlayer.DurationCallback {
            runOnUiThread {
                binding.scaleView.setNowIndex(LkTimeUtil.getSecondOfDay(it))
            }
        }
        this.playFragment = playFragment
    }


    /**
     * Null until toPlayFragment runs. Every use goes through ?. or the null check in clickAble.
     */
    var playFragment: PlayFragment? = null

    /**
     * Playback is stopped and the selection reset to -1 first. If onResume runs again before the
     * response arrives, it therefore calls loadData once more.
     */
    private fun loadData() {
        playFragment?.stopPlay()
        val mac = intent.getByteArrayExtra("mac")

        nvrTxAdapter.data.clear()
        nvrTxAdapter.selected = -1
        nvrTxAdapter.notifyDataSetChanged()

        // The response message is parsed as a JSON list of RecordTx. When the intent supplied a
        // MAC, the row whose converted MAC has the same bytes is selected, and Mac takes the
        // intent value even if no row matches. Without an intent MAC, row 0 is selected and its
        // MAC is used.
        LkCommand.getAllTx(mIp) {
            val type = object : TypeToken<MutableList<RecordTx>>() {}.type
            val macArr = Gson().fromJson<MutableList<RecordTx>>(it.message, type)
            println("record:${it.message}")
            println("macArr size :${macArr.size}")
            nvrTxAdapter.data.addAll(macArr)
            macArr.forEachIndexed { index, record ->
                val byteMac = conversMac(record.mac)
                if (mac != null && byteMac.contentEquals(mac)) {
                    nvrTxAdapter.selected = index
                }
            }
            if (mac != null) {
                Mac = mac
            } else if (macArr.size > 0) {
                nvrTxAdapter.selected = 0
                Mac = conversMac(macArr[0].mac)!!
            }
            // Starts the video query for the stored date. The adapter is attached to recyclerTx
            // only after the first response.
            setDate(year, month, day)
            binding.recyclerTx.adapter = nvrTxAdapter
            this.txAdapter = nvrTxAdapter
        }
    }

    /**
     * The container's size is only known after layout, so the fragment is given the current width
     * and height on every focus change.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        this.playFragment?.let {
            it.rootWidth = binding.container.width
            it.rootHeight = binding.container.height
            println("onWindowFocusChanged:${it.rootWidth}:${it.rootHeight}")
        }
    }


    /**
     * Expects a bracketed, comma-space list such as "[1, 2, 3, 4, 5, 6]". The first and last
     * characters are dropped, the rest is split on ", ", and the first six parts are parsed as Int
     * and narrowed to Byte, so 200 becomes -56. It returns null for input shorter than 10
     * characters, for fewer than six parts, or when any part is not a number.
     */
    fun conversMac(mac: String): ByteArray? {
        if (mac.isEmpty() || mac.length < 10) {
            return null
        }
        val s = mac.substring(1, mac.length - 1)
        val s2 = s.split(", ")
        if (s2.size < 6) {
            return null
        }
        return try {
            val byteMac = ByteArray(6)
            for (index in 0 until 6) {
                byteMac[index] = s2[index].toInt().toByte()
            }
            byteMac
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only year, month and day are set, so two timestamps on the same day give equal toString()
     * keys in map.
     */
    private fun getSchemeCalendar(year: Int, month: Int, day: Int): Calendar {
        val calendar = Calendar()
        calendar.setYear(year)
        calendar.setMonth(month)
        calendar.setDay(day)
        return calendar
    }

    /**
     * The dialog opens on the stored date. Selecting a day only refreshes the header texts.
     * Confirm copies the selection into the fields and reloads through setDate, while Cancel
     * leaves everything unchanged.
     */
    private fun showDialog() {
        val view = View.inflate(this, R.layout.dialog_date_picker, null)
        val dialog: AlertDialog = AlertDialog.Builder(this)
            .setView(view)
            .create()
        val year: TextView = view.findViewById(R.id.year)
        val day: TextView = view.findViewById(R.id.day)
        val month: TextView = view.findViewById(R.id.month)
        val calendar: CalendarView = view.findViewById(R.id.c2)

        calendar.scrollToCalendar(this.year, this.month, this.day)

        year.text = "${this.year}"
        month.text = "${monthEn2[this.month - 1]} ${this.year}"
        // The week index is range-checked before the array lookup. Anything outside 0..6 shows an
        // empty weekday.
        val week = if (this.dayOfWeek in 0..6) dayOfWeekEn[this.dayOfWeek] else ""
        day.text = "${monthEn[this.month - 1]} ${this.day}\n$week"
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            val selected = calendar.selectedCalendar
            this.year = selected.year
            this.month = selected.month
            this.day = selected.day
            this.dayOfWeek = selected.week
            setDate(selected.year, selected.month, selected.day)
            dialog.dismiss()
        }
        calendar.setMonthView(MeiZuMonthView::class.java)
        calendar.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(selected: Calendar?) {
            }

            // 选中日期时刷新对话框顶部的日期显示
            override fun onCalendarSelect(selected: Calendar?, isClick: Boolean) {
                if (selected == null) {
                    return
                }
                year.text = "${selected.year}"
                month.text = "${monthEn2[selected.month - 1]} ${selected.year}"
                val selectedWeek = if (selected.week in 0..6) dayOfWeekEn[selected.week] else ""
                day.text = "${monthEn[selected.month - 1]} ${selected.day}\n$selectedWeek"
            }
        })
        // Uses whatever the last getRecordDay response put in map.
        calendar.setSchemeDate(map)
        dialog.setView(view)
        dialog.show()
    }

    /**
     * Returns true when there is no player yet or the player is not in full screen.
     */
    fun clickAble(): Boolean {
        if (playFragment == null) {
            return true
        }
        return !playFragment!!.isFull
    }

    /**
     * The query range runs from this day's local 00:00:00 to the next day's 00:00:00. Because
     * Calendar is lenient, day + 1 on the last day of a month rolls over into day 1 of the next
     * month.
     */
    private fun setDate(year: Int, montn: Int, day: Int) {
        val calendar = java.util.Calendar.getInstance()
        calendar.set(year, montn - 1, day, 0, 0, 0)
        val startTime = calendar.timeInMillis
        println("timeInMillis:$startTime")
        calendar.set(year, montn - 1, day + 1, 0, 0, 0)
        val endTime = calendar.timeInMillis
        binding.time.text = "${year}-${montn}-${day}"
        getVideos(startTime, endTime)
    }

    /**
     * Replaced by each getVideos response. The same list is handed to the fragment as recordList
     * and read by the scale listener.
     */
    var records: MutableList<RecordModel> = mutableListOf()


    /**
     * Reloads the videos for the stored date, used after a whole-day delete.
     */
    fun getVideos() {
        setDate(year, month, day)
    }

    /**
     * getRecordDay is called with its defaults of 0 and 0 to refresh the calendar marks. The list
     * selection, the scale ranges, playback and the list are cleared before the request, and the
     * progress bar shows until the reply.
     */
    fun getVideos(startTime: Long, endTime: Long) {
        getRecordDay()
        val toByteArray = Mac
        myAdapter.seletedPosition = -1
        binding.scaleView.setRange(mutableListOf())
        playFragment?.stopPlay()
        binding.progress.visibility = View.VISIBLE
        myAdapter.clear()
        LkCommand.getAllVideos(mIp, toByteArray, startTime, endTime) {
            println("record video list ${it.message}")

            val listTypeToken = object : TypeToken<MutableList<RecordModel>>() {}.type
            // The message is parsed as a JSON list of RecordModel. A non-empty list puts one range
            // per record on the scale, highlights item 0 and plays it. An empty list shows the
            // fragment's tip instead.
            records = Gson().fromJson<MutableList<RecordModel>>(it.message, listTypeToken)
            binding.progress.visibility = View.INVISIBLE
            playFragment?.recordList = records
            myAdapter.data.clear()
            if (records.size > 0) {
                playFragment?.invisibleVideoTip()
                myAdapter.data.addAll(records)
                myAdapter.seletedPosition = 0
                val mutableListOf = mutableListOf<IntArray>()
                records.forEach {
                    mutableListOf.add(getRange(it))
                }
                binding.scaleView.setRange(mutableListOf)
                play(records[0])
            } else {
                playFragment?.stopPlay()
                playFragment?.visibleVideoTip()
            }

            myAdapter.notifyDataSetChanged()
        }
    }

    fun deleteRecords(mac: String) {
        deleteDialog(mac)
    }

    /**
     * After confirmation, all recordings of the given MAC string between the day's two local
     * midnights are deleted. The progress bar is hidden, the list and player are cleared, and the
     * day is queried again.
     */
    private fun deleteDialog(mac: String) {
        MessageDialog(this).show("Delete all recordings of the day.", "") {
            binding.progress.visibility = View.VISIBLE
            val c = java.util.Calendar.getInstance()
            c.set(year, month - 1, day, 0, 0, 0)
            val timeInMillis = c.timeInMillis
            println("delete all record start time:$timeInMillis")
            c.set(year, month - 1, day + 1, 0, 0, 0)
            LkCommand.deleteRecord(mIp, mac, timeInMillis, c.timeInMillis) {
                binding.progress.visibility = View.INVISIBLE
                myAdapter.data.clear()
                myAdapter.notifyDataSetChanged()
                playFragment?.stopPlay()
                getVideos()
            }
        }
    }

    /**
     * Walks the cache folder depth-first. Files are deleted in visitFile, and each directory in
     * postVisitDirectory once its contents are gone, so the "video" folder itself is removed as
     * well.
     */
    private fun deleteCache() {
        val path = "${externalCacheDir!!.absolutePath}/video"
        if (!File(path).exists()) {
            return
        }
        val dir = Paths.get(path)
        // 递归删除缓存目录下的文件和目录
        Files.walkFileTree(dir, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(directory: Path, exc: IOException?): FileVisitResult {
                Files.delete(directory)
                return FileVisitResult.CONTINUE
            }
        })
    }

    /**
     * Loads the transmitter list only while none is selected. Coming back to the screen after a
     * selection therefore keeps the current data.
     */
    override fun onResume() {
        super.onResume()
        if (nvrTxAdapter.selected == -1) {
            loadData()
        }

    }

    /**
     * The time stored in MMKV under "LockTime". 0 means none is recorded.
     */
    private fun getLockTime(): Long {
        return MMKV.defaultMMKV().getLong("LockTime", 0)
    }

    private fun setLockTime() {
        MMKV.defaultMMKV().putLong("LockTime", System.currentTimeMillis())
    }

    private fun clearLockTime() {
        MMKV.defaultMMKV().putLong("LockTime", 0)
    }

    /**
     * True only when a pause time is stored and more than 180 * 1000 ms have passed since it. For
     * example, a pause 200 s ago gives true, and 90 s ago gives false.
     */
    private fun needReboot(): Boolean {
        val lockTime = getLockTime()
        if (lockTime == 0L) {
            return false
        }
        return System.currentTimeMillis() - lockTime > 180 * 1000
    }

    /**
     * Saves the pause time. onDestroy resets it to 0 after stopping playback and before clearing
     * the cache.
     */
    override fun onPause() {
        super.onPause()
        setLockTime()
    }

    override fun onDestroy() {
        super.onDestroy()
        playFragment?.stopPlay()
        clearLockTime()
        deleteCache()
    }

    /**
     * Makes the player container match its parent with no margins. The ConstraintLayout anchors
     * are left as they were.
     */
    fun fullPlay() {
        val layoutParams = binding.container.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        layoutParams.leftMargin = 0
        layoutParams.topMargin = 0
        layoutParams.rightMargin = 0
        layoutParams.bottomMargin = 0
        binding.container.layoutParams = layoutParams
    }

    /**
     * In ConstraintLayout, a size of 0 means the container fills its constraints: aligned to
     * back_right and ending above scaleView. The margin is 9 dp rounded, so a density of 2.0 gives
     * 18.5, which becomes 18 px. The bottom margin is left as it was.
     */
    fun windowPlay() {
        val layoutParams = binding.container.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.height = 0
        layoutParams.width = 0
        layoutParams.leftToLeft = R.id.back_right
        layoutParams.rightToRight = R.id.back_right
        layoutParams.topToTop = R.id.back_right
        layoutParams.bottomToTop = R.id.scaleView
        val margin = (9 * resources.displayMetrics.density + 0.5).toInt()
        layoutParams.leftMargin = margin
        layoutParams.topMargin = margin
        layoutParams.rightMargin = margin
        binding.container.layoutParams = layoutParams
    }

    /**
     * The end comes from startTime + duration when duration is non-zero, otherwise from endTime.
     * deleteDialog builds its range the same way for deleteRange, so the pair it removes from the
     * scale matches the one getVideos added.
     */
    fun getRange(record: RecordModel): IntArray {
        var startSecond = LkTimeUtil.getSecondOfDay(record.startTime)
        var endSecond = if (record.duration != 0L) LkTimeUtil.getSecondOfDay(record.startTime + record.duration) else LkTimeUtil.getSecondOfDay(record.endTime)
        println("startTime:$startSecond:$endSecond")
        return intArrayOf(startSecond, endSecond)
    }

    /**
     * The list selection is reset here too. Each returned timestamp is put into one reused
     * Calendar, its month is shifted to 1-based, and it is stored under the day key, so several
     * timestamps on the same day leave one entry.
     */
    fun getRecordDay(startTime: Long = 0, endTime: Long = 0) {
        val mac = Mac
        val instance = java.util.Calendar.getInstance()
        myAdapter.seletedPosition = -1
        LkCommand.getRecordDay(mIp, mac, startTime, endTime) {
            println("getRecordDay ${it.message}")
            val listTypeToken = object : TypeToken<MutableList<Long>>() {}.type
            val timeList = Gson().fromJson<MutableList<Long>>(it.message, listTypeToken)
            map.clear()
            timeList.forEach {
                println("getRecordDay :${LkTimeUtil.formatTime(it)}")
                instance.timeInMillis = it
                val schemeCalendar: Calendar = getSchemeCalendar(instance.get(java.util.Calendar.YEAR),
                    instance[java.util.Calendar.MONTH] + 1, instance[java.util.Calendar.DAY_OF_MONTH])
                map[schemeCalendar.toString()] = schemeCalendar
            }
        }
    }


    /**
     * Deletes the single file after confirmation. A non-zero status shows the returned msg as a
     * toast and keeps the list as it is. On success the item leaves the list, the player stops if
     * it was playing that file path, and the item's range leaves the scale.
     */
    fun deleteDialog(recordModel: RecordModel) {
        println("delete video:${recordModel.fileName}")
        MessageDialog(this).show(getString(R.string.DeleteVideoTitle), getString(R.string.delete_video)) {
            LkCommand.deleteRecord(mIp, mutableListOf(recordModel.fileName)) {
                println("deleteRecord ${it.message}")
                val respModel = Gson().fromJson(it.message, RespModel::class.java)
                if (respModel.status != 0) {
                    Toast.makeText(this, respModel.msg, Toast.LENGTH_SHORT).show()
                    return@deleteRecord
                }
                myAdapter.remove(recordModel)
                if (recordModel.fileName == playFragment?.mPlayVideo?.filePath) {
                    playFragment?.stopPlay()
                }
                val range = getRange(recordModel)
                binding.scaleView.deleteRange(range)
            }
        }
    }

    /**
     * The scale marker is moved to the clip's start before the fragment starts playback.
     */
    private fun play(recordModel: RecordModel) {
        videoStartSecond = LkTimeUtil.getSecondOfDay(recordModel.startTime)
        binding.scaleView.setNowIndex(videoStartSecond)
        println("startTime:${recordModel.startTime},${LkTimeUtil.getHour(recordModel.startTime)}")
        playFragment?.play(recordModel)
    }

    /**
     * An inner class, so it can reach clickAble, play, deleteDialog, mIp and playFragment of the
     * activity.
     */
    inner class MyAdapter(val context: Context) : RecyclerView.Adapter<MyHolder>() {
        var data: MutableList<RecordModel> = mutableListOf()
        var ip = ""
        /**
         * -1 means no item is highlighted.
         */
        var seletedPosition: Int = -1
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false)
            return MyHolder(view)
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * A click uses holder.layoutPosition so the highlight follows the row's current place
         * after removals. The old and new rows are both rebound before the record bound to this
         * holder is played.
         */
        override fun onBindViewHolder(holder: MyHolder, position: Int) {
            val recordModel = data[position]
            holder.iv.setOnClickListener {
                if (!clickAble()) {
                    return@setOnClickListener
                }
                val old = seletedPosition
                seletedPosition = holder.layoutPosition
                if (old >= 0) {
                    notifyItemChanged(old)
                }
                notifyItemChanged(seletedPosition)
                play(recordModel)
            }
            holder.iv.setOnLongClickListener {
                if (!clickAble()) {
                    return@setOnLongClickListener true
                }
                deleteDialog(
                    data[holder.layoutPosition]
                )
                return@setOnLongClickListener true
            }
            // The cover is loaded only when fileName is non-null. It uses the URL from
            // getCoverPaht, shows nvr_screen while loading and on error, and uses a 10 s timeout.
            val substring = recordModel.fileName?.substring(8)


            if (substring != null) {
                Glide.with(context)
                    .load(recordModel.getCoverPaht(mIp))
                    .placeholder(R.mipmap.nvr_screen)
                    .error(R.mipmap.nvr_screen)
                    .timeout(10 * 1000)
                    .into(holder.iv)
            }
            try {
                // The last path segment of fileName is parsed as epoch milliseconds. Any parse
                // failure clears the label.
                val lastIndexOf = recordModel.fileName?.lastIndexOf("/")
                val substring1 = recordModel.fileName?.substring(lastIndexOf!! + 1)
                println("substring1:$substring1")
                // The label uses the device's default locale and time zone.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val formatTime: String = dateFormat.format(substring1!!.toLong())
                println("formatTime:$formatTime")
                holder.fileName.text = formatTime
            } catch (e: Exception) {
                holder.fileName.text = ""
            }
            // Both branches set the background, because recycled views still carry the previous
            // row's state.
            if (seletedPosition == position) {
                holder.root.setBackgroundResource(R.drawable.back_select_nvr)
            } else {
                holder.root.setBackgroundColor(0)
            }
        }

        /**
         * Matches records by startTime and walks backwards, so removeAt never shifts an index that
         * has not been checked yet. Removing the selected row clears the selection and stops
         * playback. Removing a row before it moves the selection up one, for example from 3 to 2
         * when row 1 goes.
         */
        fun remove(recordModel: RecordModel) {
            for (index in data.size - 1 downTo 0) {
                val model = data[index]
                if (model.startTime == recordModel.startTime) {
                    if (seletedPosition == index) {
                        seletedPosition = -1
                        playFragment?.stopPlay()
                    } else if (seletedPosition > index) {
                        seletedPosition--
                    }
                    data.removeAt(index)
                    notifyItemRemoved(index)
                }
            }
        }

        /**
         * Moves the highlight to the row whose startTime matches, rebinding the previous and the
         * new row.
         */
        fun setRecord(recordModel: RecordModel) {
            data.forEachIndexed { index, model ->
                if (model.startTime == recordModel.startTime) {
                    if (seletedPosition != index) {
                        val old = seletedPosition
                        seletedPosition = index
                        notifyItemChanged(old)
                        notifyItemChanged(seletedPosition)
                    }
                }
            }
        }

        /**
         * Empties the list and rebinds every row.
         */
        fun clear() {
            data.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * The three views are looked up once per holder and reused on every bind.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv = itemView.findViewById<ImageView>(R.id.iv)
        val fileName = itemView.findViewById<TextView>(R.id.name)
        val root = itemView.findViewById<View>(R.id.root)
    }

    fun showLog() {
    }

}
