/*
 * Edits one video wall. Its state is 16 cell slots in row-major order, of which only the first
 * raw*column count. onCreateView must find the wall before initData fills the lists, and initData
 * must run before initView wires the adapters to those lists. Each drop sends the affected RX a
 * preview with setVideoWall status 1. Save sends status 0 with the final uid, and close sends each
 * RX the sizes kept in allRx, which editing never changes. moveImageView is lateinit and read in
 * initView, so it has to be set before the view is created.
 */
package com.valvano.phone.adapter

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvano.imms.R
import com.valvano.imms.databinding.FragmentAddVideoWall3Binding
import com.valvano.matrix.MainActivity
import com.valvano.matrix.ui.GridLayoutManagerNoScroll
import com.valvano.matrix.ui.OnItemTouch
import com.valvano.matrix.ui.OrientDialog
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.PreviewHelper
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.PlayControll

import java.util.Arrays
import java.util.Random

/**
 * The phone's video wall editor, the counterpart of VideoWallFragment2: an RX is dragged from the
 * list below onto a cell of the wall, a cell dragged out of the wall frees it, and the tabs set a
 * 1x1, 2x2, 3x3 or 4x4 wall. Save gives every placed RX the wall's uid; cancel puts the sizes read
 * at start back. Both return to MainActivity through closeVideoWall.
 */
class VideoWallFragmentVertical : Fragment() {
    /**
     * Gets the group ids of the listed RX during editing (rxScroll); onPause sets it back to an
     * empty set.
     */
    var visibleHelper: PreviewHelper? = null
    lateinit var moveImageView: ImageView

    /**
     * Indexed by an orientation value mod 4.
     */
    val orientation = arrayOf("0°", "90°", "180°", "270°")

    private lateinit var binding: FragmentAddVideoWall3Binding
    /**
     * -1 while the editor works on a new wall.
     */
    private var mUid = -1
    /**
     * A default object until onCreateView finds a saved wall; raw and column give the wall's size.
     */
    var deviceVideoWall = DeviceInfo()

    // 16 cells, the largest wall the tabs offer; groupId -1 marks an empty cell.
    val rxListVideoWall: MutableList<DeviceInfo> = MutableList(16) { empty() }
    /**
     * Every matching RX, including those that belong to another wall; close() and save's uid
     * search both go over this list.
     */
    val allRx = mutableListOf<DeviceInfo>()
    /**
     * The RX that can be dragged. The wall cells hold these same objects, so a change made through
     * a cell also shows in the list.
     */
    val rxListSource = mutableListOf<DeviceInfo>()
    /**
     * macStr of each RX that belongs to another wall.
     */
    private val usedRxArr = mutableSetOf<String>()
    /**
     * Tabs in the order 1x1, 2x2, 3x3, 4x4; index i means size i+1.
     */
    private val selectGroup = mutableListOf<View>()
    lateinit var wallAdapter: WallAdapter
    lateinit var rxAdapter: RxAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // An empty uid is a new wall; a wall whose uid is not known starts as a new 2x2 one.
        val uid = arguments?.getString(ARG_UID)
        if (!uid.isNullOrEmpty()) {
            // A uid that is not a number makes toInt throw here.
            mUid = uid.toInt()
        }
        // These defaults only last when no saved wall matches; a match replaces the whole object,
        // size included.
        deviceVideoWall.column = 2
        deviceVideoWall.raw = 2
        for (d in DeviceControl.get().videowallList) {
            if (mUid != -1 && d.uid == mUid.toLong()) {
                deviceVideoWall = d
                break
            }
        }
        binding = FragmentAddVideoWall3Binding.inflate(inflater)
        // initData runs first because both adapters read the lists it fills.
        initData()
        initView()
        return binding.root
    }

    private fun empty() = DeviceInfo().also { it.groupId = -1 }

    private fun initData() {
        for (device in DeviceControl.get().deviceMap.values) {
            // Keeps only units with LkConfig's crc, type 0, and the video, matrix and video wall
            // features.
            if (device.crc == LkConfig.crc && device.type == 0 && device.featVideo() && device.isMatrix && device.featVideoWall()) {
                allRx.add(device.copy())
                // RX of another wall are not offered.
                if (device.uid > 0 && device.uid != mUid.toLong()) {
                    usedRxArr.add(device.macStr)
                }
            }
        }
        // Sorted by deviceId, so the list rows appear in ID order.
        allRx.sortBy { it.deviceId }
        for (info in allRx) {
            if (usedRxArr.contains(info.macStr)) continue
            // A second copy goes to the editing lists. Moves and resets change this copy, while
            // the one in allRx keeps the sizes that close() sends back.
            val copy = info.copy()
            // A saved wall puts its RX back in the cells its rxList names.
            deviceVideoWall.rxList?.forEachIndexed { i, mac ->
                if (i < rxListVideoWall.size && Arrays.equals(mac, info.mac)) {
                    rxListVideoWall[i] = copy
                }
            }
            rxListSource.add(copy)
        }
    }

    private fun initView() {
        wallAdapter = WallAdapter()
        rxAdapter = RxAdapter()
        binding.recycler.layoutManager = GridLayoutManagerNoScroll(requireContext(), deviceVideoWall.column)
        binding.recycler.adapter = wallAdapter
        binding.rxRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.rxRecycler.adapter = rxAdapter
        binding.descrip.text =
            "1. Check the RX ID displayed in the upper-right corner of the physical screen.  \n" +
                    "2. Drag the RX ID from the list below to the corresponding slot of the wall, so that the arrangement matches the physical screen positions."

        selectGroup.add(binding.type11)
        selectGroup.add(binding.type22)
        selectGroup.add(binding.type33)
        selectGroup.add(binding.type14)
        for ((index, group) in selectGroup.withIndex()) {
            // The tab for the current size starts selected; for example, a 3x3 wall selects the
            // third tab.
            group.isSelected = deviceVideoWall.column - 1 == index
            // Tab i sets an i+1 by i+1 wall and frees every cell.
            group.setOnClickListener {
                for (i in rxListVideoWall.indices) {
                    // Each placed RX is sent back to 1x1 before its cell is emptied.
                    if (rxListVideoWall[i].groupId != -1) resetDevice(rxListVideoWall[i])
                    rxListVideoWall[i] = empty()
                }
                deviceVideoWall.column = index + 1
                deviceVideoWall.raw = index + 1
                // A new layout manager is set so the grid takes the new column count; the item
                // count follows raw*column.
                binding.recycler.layoutManager = GridLayoutManagerNoScroll(requireContext(), deviceVideoWall.column)
                selectGroup.forEachIndexed { i, v -> v.isSelected = i == index }
                wallAdapter.notifyDataSetChanged()
                rxAdapter.notifyDataSetChanged()
                setSaveEnable()
            }
        }

        // Dragging a list row onto the wall places that RX in the cell under the finger; a drop
        // outside the wall does nothing.
        binding.rxRecycler.addOnItemTouchListener(OnItemTouch(binding.rxRecycler, moveImageView, rxListSource) { e, rvPosition ->
            val cell = getItem(e, binding.recycler)
            if (cell >= 0) {
                addToVideoWall(rxListSource[rvPosition], cell)
            }
        })
        binding.recycler.addOnItemTouchListener(OnItemTouch(binding.recycler, moveImageView, rxListVideoWall) { e, rvPosition ->
            val cell = getItem(e, binding.recycler)
            if (cell >= 0) {
                // A drop on another cell swaps the two slots. Example: cell 0 dropped on cell 3
                // trades the entries, and each gets a preview for its new position. An empty slot
                // is only redrawn, because place stops at groupId -1.
                val from = rxListVideoWall[rvPosition]
                rxListVideoWall[rvPosition] = rxListVideoWall[cell]
                rxListVideoWall[cell] = from
                place(rxListVideoWall[rvPosition], rvPosition)
                place(from, cell)
            } else {
                // Dropped outside the wall: the cell is freed.
                resetDevice(rxListVideoWall[rvPosition])
                rxListVideoWall[rvPosition] = empty()
                wallAdapter.notifyItemChanged(rvPosition)
                rxAdapter.notifyDataSetChanged()
            }
            setSaveEnable()
        }.also { it.moveXMin = 0 })

        // Save starts disabled; setSaveEnable turns it on only when the wall is full.
        binding.save.isEnabled = false
        setSaveEnable()
        binding.save.setOnClickListener { save() }
        binding.cancel.setOnClickListener {
            close()
            (activity as MainActivity).closeVideoWall()
        }
        if (mUid != -1) {
            binding.delete.visibility = View.VISIBLE
            binding.delete.setOnClickListener {
                // Every filled cell of the current size goes back to 1x1 before the wall is
                // deleted.
                for (i in 0 until deviceVideoWall.raw * deviceVideoWall.column) {
                    if (rxListVideoWall[i].groupId != -1) resetDevice(rxListVideoWall[i])
                }
                DeviceControl.get().deleteVideoWall(mUid.toLong())
                (activity as MainActivity).closeVideoWall()
            }
        }
        rxScroll()
    }

    private fun rxScroll() {
        // Collects the group ids of every listed RX.
        val visible = mutableSetOf<Int>()
        rxListSource.forEach { visible.add(it.groupId) }
        visibleHelper?.setTempDevices(visible)
    }

    private fun addToVideoWall(deviceInfo: DeviceInfo, position: Int) {
        // Dropping the RX on the cell it already holds changes nothing.
        if (Arrays.equals(deviceInfo.mac, rxListVideoWall[position].mac)) {
            return
        }
        if (rxListVideoWall[position].groupId != -1) {
            // A displaced RX is sent back to 1x1.
            resetDevice(rxListVideoWall[position])
        }
        // An RX already elsewhere on the wall leaves its old cell.
        for (i in rxListVideoWall.indices) {
            if (rxListVideoWall[i].macStr == deviceInfo.macStr) {
                rxListVideoWall[i] = empty()
                wallAdapter.notifyItemChanged(i)
            }
        }
        rxListVideoWall[position] = deviceInfo
        place(deviceInfo, position)
        rxAdapter.notifyDataSetChanged()
        setSaveEnable()
    }

    /**
     * Shows the RX its part of the wall at once, as a preview (status 1).
     */
    private fun place(deviceInfo: DeviceInfo, position: Int) {
        wallAdapter.notifyItemChanged(position)
        if (deviceInfo.groupId == -1) return
        // setColumRaw records the cell within the raw-by-column wall on the entry; its maxRaw and
        // maxColumn then go to setVideoWall.
        deviceInfo.setColumRaw(position, deviceVideoWall.raw, deviceVideoWall.column)
        DeviceControl.get().setVideoWall(deviceInfo, deviceInfo.maxRaw, deviceInfo.maxColumn, 1)
    }

    private fun resetDevice(deviceInfo: DeviceInfo) {
        // The RX is sent as a single 1x1 screen, with status 0 and uid 0.
        deviceInfo.setColumRaw(0, 1, 1)
        deviceInfo.uid = 0
        DeviceControl.get().setVideoWall(deviceInfo, 1, 1, 0)
    }

    /**
     * A new wall takes the highest wall number in use plus one, in the low byte, with a random
     * value above it, as VideoWallFragment2 does.
     */
    private fun save() {
        // An existing wall keeps the low byte of its uid. A new one takes the highest low byte
        // among the RX plus one: low bytes 2 and 5 give 6.
        var realUid = if (mUid != -1) mUid and 0xFF else -1
        if (realUid == -1) {
            var maxUid = 0L
            for (info in allRx) {
                if (info.uid != 0L && info.uid and 0xFF >= maxUid) maxUid = info.uid and 0xFF
            }
            realUid = maxUid.toInt() + 1
        }
        // The random value is at most 999999, and shifted by 8 it stays below 256,000,000. For
        // example, 6 with a random 3 gives 6 + 768 = 774.
        realUid += Random().nextInt(1000000) shl 8
        val control = DeviceControl.get()
        deviceVideoWall.uid = realUid.toLong()
        // rxList is rebuilt in cell order, so index i names the RX in cell i, which is how
        // initData reads it back.
        deviceVideoWall.rxList = ArrayList()
        // The button is enabled only when every cell of the current size holds an RX, so each cell
        // here has one.
        for (i in 0 until deviceVideoWall.raw * deviceVideoWall.column) {
            val info = rxListVideoWall[i]
            info.uid = realUid.toLong()
            info.setColumRaw(i, deviceVideoWall.raw, deviceVideoWall.column)
            control.setVideoWall(info, info.maxRaw, info.maxColumn, 0)
            deviceVideoWall.rxList?.add(info.mac)
            control.addVideoWall(info.mac)
        }
        (activity as MainActivity).closeVideoWall()
    }

    /**
     * Sends each RX the size it had when the editor opened.
     */
    fun close() {
        for (device in allRx) {
            // Status 0 with the sizes kept in allRx, which moves and resets never change.
            DeviceControl.get().setVideoWall(device, device.maxRaw, device.maxColumn, 0)
        }
    }

    /**
     * Save is enabled only when every cell of the wall holds an RX.
     */
    fun setSaveEnable() {
        var enable = true
        // Only the cells of the current size count; slots past raw*column are ignored.
        for (i in 0 until deviceVideoWall.raw * deviceVideoWall.column) {
            if (rxListVideoWall[i].groupId == -1) enable = false
        }
        binding.save.isEnabled = enable
    }

    /**
     * The wall grid does not scroll, so the child index is the cell; -1 outside every cell.
     */
    fun getItem(event: MotionEvent, recyclerView: RecyclerView): Int {
        val location = IntArray(2)
        // Each child's rectangle, edges included, is tested against the raw touch point, and the
        // first hit wins.
        for (i in 0 until recyclerView.childCount) {
            val v = recyclerView.getChildAt(i)
            v.getLocationInWindow(location)
            if (event.rawX >= location[0] && event.rawX <= location[0] + v.width &&
                event.rawY >= location[1] && event.rawY <= location[1] + v.height
            ) {
                return i
            }
        }
        return -1
    }

    private fun getDeviceId(deviceInfo: DeviceInfo): String {
        // Pads IDs below 10 with a zero, so 7 gives "07".
        return if (deviceInfo.deviceId < 10) "0" + deviceInfo.deviceId else deviceInfo.deviceId.toString()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen drops the screenshots and empties the helper's set.
        PlayerLiveData.get().clearScreenShots()
        visibleHelper?.setTempDevices(mutableSetOf())
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val reverse: TextView = itemView.findViewById(R.id.reverse)
        val reverseLL: View = itemView.findViewById(R.id.reverseLL)
        val surface: ImageView = itemView.findViewById(R.id.surface)
        val cb: CheckBox = itemView.findViewById(R.id.cb)
        val selectRx: View = itemView.findViewById(R.id.selectRx)

        // A wall cell shows its own slice of the RX's picture, a list row the whole picture.
        var slice = false
        val callback = object : PlayControll.ScreenCallback {
            override fun invoke(bp: Bitmap, cid: Int) {
                // Frames for any group arrive here; only the group tagged on this surface is
                // drawn.
                if (cid == surface.tag as Int) {
                    if (!slice) {
                        surface.background = BitmapDrawable(bp)
                    } else {
                        // Each cell takes its share of the frame. Example: a 2x2 wall, a 1920x1080
                        // frame and cell 3 give step 960, step2 540, i 1 and j 1, so the crop
                        // starts at (960, 540) and is 960x540. Integer division drops leftover
                        // pixels at the right and bottom edges.
                        val step = bp.width / deviceVideoWall.column
                        val step2 = bp.height / deviceVideoWall.raw
                        val i = bindingAdapterPosition % deviceVideoWall.column
                        val j = bindingAdapterPosition / deviceVideoWall.column
                        // bindingAdapterPosition is -1 once the holder is detached, and such a
                        // frame is skipped.
                        if (bindingAdapterPosition >= 0) {
                            surface.background = BitmapDrawable(Bitmap.createBitmap(bp, i * step, j * step2, step, step2))
                        }
                    }
                }
            }
        }
    }

    inner class WallAdapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_video_wall, parent, false))
        }

        /**
         * Follows the wall size, up to the 16 slots.
         */
        override fun getItemCount(): Int = deviceVideoWall.raw * deviceVideoWall.column

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val info = rxListVideoWall[position]
            // Wall cells always draw their slice; list rows keep the default false.
            holder.slice = true
            holder.surface.tag = info.groupId
            holder.cb.visibility = View.INVISIBLE
            // "Drop an RX here" only on an empty cell
            holder.selectRx.visibility = if (info.groupId == -1) View.VISIBLE else View.GONE
            if (info.groupId == -1) {
                holder.surface.setBackgroundColor(Color.BLACK)
                holder.name.text = ""
                holder.reverseLL.visibility = View.GONE
                return
            }
            holder.name.text = "RX ID : " + getDeviceId(info) + " (" + info.name + ")"
            // Orientation is taken mod 4 to pick a label.
            holder.reverse.text = orientation[info.orientation % 4]
            holder.reverseLL.visibility = View.VISIBLE
            holder.reverseLL.setOnClickListener {
                OrientDialog(requireContext(), info) { orient ->
                    if (orient != info.orientation) {
                        info.orientation = orient
                        holder.reverse.text = orientation[orient % 4]
                        // A new orientation is sent as a status 1 preview with the wall's full
                        // size.
                        DeviceControl.get().setVideoWall(info, deviceVideoWall.raw, deviceVideoWall.column, 1)
                    }
                }.build()
            }
            PlayerLiveData.get().addScreenShot(holder.callback)
        }
    }

    inner class RxAdapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_video_wall_rx, parent, false))
        }

        override fun getItemCount(): Int = rxListSource.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val info = rxListSource[position]
            holder.name.text = "RX ID:" + getDeviceId(info) + "(" + info.name + ")"
            // The tag lets the screenshot callback match frames to this row.
            holder.surface.tag = info.groupId
            holder.surface.setBackgroundResource(R.color.black)
            holder.reverseLL.visibility = View.GONE
            // The tick shows the RX sits in a cell of the wall.
            holder.cb.isClickable = false
            // The tick shows only when the RX's mac sits in one of the cells of the current size;
            // leftover slots past that size are ignored.
            holder.cb.visibility = if (rxListVideoWall.take(wallAdapter.itemCount).any { Arrays.equals(it.mac, info.mac) }) View.VISIBLE else View.INVISIBLE
            holder.cb.isChecked = true
            PlayerLiveData.get().addScreenShot(holder.callback)
            // The listener returns true, so the row consumes its own touch events.
            holder.itemView.setOnTouchListener { _, event ->
                // A press asks for a fresh screenshot of the RX's group.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    PlayerLiveData.get().startScreenShot(info.groupId)
                }
                true
            }
        }
    }

    companion object {
        /**
         * Bundle key under which newInstance stores the uid and onCreateView reads it.
         */
        private const val ARG_UID = "uid"

        /**
         * uid is the wall's uid as text; empty for a new wall.
         */
        @JvmStatic
        fun newInstance(uid: String) = VideoWallFragmentVertical().apply {
            arguments = Bundle().apply { putString(ARG_UID, uid) }
        }
    }
}
