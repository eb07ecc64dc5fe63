/*
 * Edits one video wall: the user picks a grid size, drags receiver screens from a side list into
 * grid cells, moves or removes them, sets each cell's orientation, then saves or deletes the wall.
 * `rxListVideoWall` holds the grid slots and `rxListSource` holds the receivers offered in the
 * list, and both hold the same `DeviceInfo` objects once a receiver is placed. Every edit updates
 * these lists, refreshes both adapters and sends a preview layout to the device through
 * `DeviceControl`. `onCreateView` must run `initData`, then `initView`, then
 * `resetRxlistVideoWall`, because each step reads what the one before built. Save and delete
 * install a response callback, send their commands, and commit or show a failure toast once every
 * grouped receiver answers or 3 seconds pass.
 */
package com.valvano.matrix.fragment

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvano.imms.R
import com.valvano.imms.databinding.FragmentAddVideoWall3Binding
import com.valvano.matrix.MatrixActivity
import com.valvano.matrix.ui.GridLayoutManagerNoScroll
import com.valvano.matrix.ui.OnItemTouch
import com.valvano.matrix.ui.OrientDialog
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.PreviewHelper
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.DeviceMac
import com.valvano.video.model.PlayControll

import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoWallFragment2 : Fragment() {
    /**
     * False until the first `onResume`, so only later resumes refresh both adapters.
     */
    var isResume: Boolean = false
    /**
     * Goes up by one for each drop into the grid and down by one when the dropped receiver is
     * taken out of another slot.
     */
    var size: Int = 0
    /**
     * Time of the last accepted save tap; taps less than 500 ms later are ignored.
     */
    var lastTime: Long = 0

    /**
     * When set, it is given the group ids of the rows visible in the receiver list, and an empty
     * set in `onPause`.
     */
    var visibleHelper: PreviewHelper? = null

    /**
     * Labels indexed by a cell's orientation after it is reduced with `% 4` in
     * `MyAdapter.onBindViewHolder`.
     */
    val orientation:

                Array<String> =
        arrayOf<String>("0°", "90°", "180°", "270°")
    val orientationIcon: Array<Int> =
        arrayOf<Int>(R.mipmap.orien0, R.mipmap.orien90, R.mipmap.orien180, R.mipmap.orien270)

    /**
     * Created in `initView`; `resetVideoWall` calls it when loading an existing wall, so it must
     * exist before `resetRxlistVideoWall(mUid)`.
     */
    lateinit var rxAdapter: RxAdapter2
    /**
     * Starts as a new 2x2 object; when editing, it is replaced by the matching entry of
     * `videowallList`, so later changes to its size, `rxList` and `feature` are made on that entry
     * itself.
     */
    var deviceVideoWall: DeviceInfo = DeviceInfo()

    private lateinit var binding: FragmentAddVideoWall3Binding

    /**
     * Uid of the wall to edit, as text; when absent or empty, a new wall is being created.
     */
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Fixed pool of 36 slots, of which only the first `raw * column` are shown and checked; a
     * `groupId` of -1 marks an empty slot.
     */
    var rxListVideoWall: MutableList<DeviceInfo> =
        MutableList(36) { DeviceInfo().also { it.groupId = -1 } }

    /**
     * Replaced in `onCreateView` with the real display height, and used to size grid cells and
     * their text.
     */
    var windowHeight: Int = 1080
    /**
     * Set in `onCreateView` to 0.7 * 0.69 of the display width, e.g. 1920 gives 927, and used as
     * the upper bound for cell text size.
     */
    var wallWidth: Int = 1080
    /**
     * Every eligible receiver found by `initData`, sorted by `deviceId`; the source list and the
     * grid are rebuilt from it.
     */
    var allRx: MutableList<DeviceInfo> = mutableListOf()
    /**
     * MAC strings of receivers already in some other wall (uid above 0 and not `mUid`); these
     * never enter `rxListSource`.
     */
    var usedRxArr: MutableSet<String> = mutableSetOf()
    /**
     * MAC strings of receivers that currently belong to this wall; delete uses it to pick which
     * reset command a receiver gets.
     */
    var oldRxArr: MutableSet<String> = mutableSetOf()

    /**
     * Set to 0 when save is tapped.
     */
    var previewStatus: Int = 1
    /**
     * -1 means a new wall; otherwise it is the number parsed from `param1`.
     */
    var mUid = -1

    //所有可用Rx
    var rxListSource = ArrayList<DeviceInfo>()
    /**
     * The four size tabs; the tab at index i makes an (i+1) x (i+1) wall.
     */
    var selectGroup = mutableListOf<View>()


    /**
     * Drag image supplied by the activity and shared by both `OnItemTouch` listeners.
     */
    lateinit var moveIv: ImageView

    lateinit var adaper: MyAdapter

    /**
     * Posted 500 ms after creation and after each scroll stop, so the visible receivers are
     * reported once the list settles.
     */
    val scrollAction = Runnable {
        rxScroll()
    }

    /**
     * Cleared while `checkResult` waits for replies, so save and delete cannot start a second
     * round.
     */
    var clickAble = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Replaced by the display density in `onCreateView`; it scales the cell text size.
     */
    var density = 2.5f

    @SuppressLint("CheckResult")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // `toInt` throws if `param1` is not a number.
        if (param1 != null && param1!!.isNotEmpty()) {
            mUid = param1!!.toInt()
        }
        binding = FragmentAddVideoWall3Binding.inflate(inflater)

        density = requireActivity().resources.displayMetrics.density



        // Defaults to 2x2; if no wall in `videowallList` has uid `mUid`, the new object keeps this
        // size.
        deviceVideoWall!!.column = 2
        deviceVideoWall!!.raw = 2
        if (mUid != -1) {
            for (d in DeviceControl.get().videowallList) {
                if (d.uid == mUid.toLong()) {
                    deviceVideoWall = d
                    break
                }
            }

        }
        val mainActivity = activity as MatrixActivity

        // Maps the wall size to the activity's size selector: 2x2, 3x3 and 4x4 select 0 to 2, and
        // any other size selects 3 and passes `raw` as `videoWallCloum` and `column` as
        // `videoWallRaw`.
        if (deviceVideoWall!!.column == 2 && deviceVideoWall!!.raw == 2) {
            mainActivity.videoWallSelect(0)
        } else if (deviceVideoWall!!.column == 3 && deviceVideoWall!!.raw == 3) {
            mainActivity.videoWallSelect(1)

        } else if (deviceVideoWall!!.column == 4 && deviceVideoWall!!.raw == 4) {
            mainActivity.videoWallSelect(2)
        } else {
            mainActivity.videoWallSelect(3)
            mainActivity.videoWallCloum = deviceVideoWall!!.raw
            mainActivity.videoWallRaw = deviceVideoWall!!.column

        }

        moveIv = mainActivity.getMoveIv()


        // `getRealSize` gives the full display size, including system bars.
        val wm = ContextCompat.getSystemService(requireContext(), WindowManager::class.java)
        val point = Point()
        wm?.defaultDisplay?.getRealSize(point)

        windowHeight = point.y
        var windowWidth = point.x
        wallWidth = (windowWidth * 0.7 * 0.69).toInt()
        // `initData` fills `allRx` and the MAC sets; `initView` creates both adapters; only then
        // can the grid be loaded with `mUid`.
        initData()
        initView()
        resetRxlistVideoWall(mUid)


        binding.descrip.text =
            "1. Check the RX ID displayed in the upper-right corner of the physical screen.  \n" +
                    "2. Drag the RX ID from the right-side list in the APP to the corresponding slot in the central editing box, ensuring that the arrangement matches the physical screen positions."
        binding.recycler.postDelayed(scrollAction, 500)


        return binding.root
    }

    @SuppressLint("CheckResult")
    private fun initView() {
        System.out.println("rxList size:" + DeviceControl.get().rxList.size)
        System.out.println("rxListSource size:" + rxListSource.size)
        // `adaper` must exist before `setMaxCloumRaw` runs below, since `resetRxlistVideoWall`
        // only refreshes views once it is initialized.
        adaper = MyAdapter()
        binding.recycler.also {
            it.layoutManager = GridLayoutManager(requireContext(), deviceVideoWall.column)
            it.adapter = adaper
        }



        //添加矩阵维度选项卡
        selectGroup.add(binding.type11)
        selectGroup.add(binding.type22)
        selectGroup.add(binding.type33)
        selectGroup.add(binding.type14)


        // 设置点击监听器
        for ((index, group) in selectGroup.withIndex()) {
            // Choosing a tab makes the wall square, empties all slots and resets previews via
            // `resetRxlistVideoWall(-1)`, rebuilds the grid layout, turns save off until the grid
            // is full again, and highlights just that tab.
            group.setOnClickListener { v ->

                deviceVideoWall!!.column = index + 1

                deviceVideoWall!!.raw = index + 1
                resetRxlistVideoWall(-1)


                setLayoutManager()
                setSaveEnable()


                for (i in 0 until 4) {
                    selectGroup[i].isSelected = index == i

                }
            }
        }



        // Highlights the tab matching the loaded column count; with more than 4 columns no tab is
        // highlighted.
        for (i: Int in 0 until 4) {
            selectGroup[i].isSelected = deviceVideoWall!!.column - 1 == i
        }




        binding.save.setOnClickListener { v ->
            if (!clickAble || System.currentTimeMillis() - lastTime < 500) {
                return@setOnClickListener
            }
            lastTime = System.currentTimeMillis()
            previewStatus = 0

            // Keeps only the low byte of the existing uid, e.g. "300" gives 44 and "200" gives
            // 200.
            var realUid: Int = if (param1 != null && param1!!.isNotEmpty()) {
                param1!!.toInt().toByte().toInt() and 0xFF
            } else {
                -1
            }
            //所有屏幕分组更改为0
            rxListSource.forEach {
                it.uid=0
            }
            // For a new wall, takes one more than the highest low byte among numbered receivers,
            // e.g. low bytes 3 and 7 give 8.
            if (realUid == -1) {
                var maxUid: Long = 0
                for (info in allRx) {
                    if (info.uid != 0L && info.uid and 0xFF >= maxUid) {
                        maxUid = info.uid and 0xFF
                    }
                }
                realUid = maxUid.toInt() + 1
            }

            // The random value is shifted past the low byte, so the wall number stays in the low
            // byte while it is below 256, e.g. 8 plus 5 shl 8 gives 1288, whose low byte is 8.
            val random: Int = Random().nextInt(1000000) shl 8
            realUid = realUid + random
            System.out.println("video wall save uid:${realUid},random:${random}")
            //分组中的屏幕更新分组
            for (deviceInfo in rxListVideoWall) {
                deviceInfo.uid = realUid.toLong()
            }
            // `checkResult` starts the coroutine that registers the response callback and then
            // waits, and `save` sends the commands those responses answer.
            checkResult(true)
            save()
        }

        // Stays disabled until `setSaveEnable` finds every visible slot filled.
        binding.save.isEnabled = false

        // Sends every eligible receiver its layout with status 0 before the activity closes the
        // editor.
        binding.cancel.setOnClickListener { v ->
            close()
            (activity as MatrixActivity).closeVideoWall()
        }
        // Delete is offered only when an existing wall uid was passed in.
        if (param1 != null && param1!!.isNotEmpty()) {
            binding.delete.visibility = View.VISIBLE
            binding.delete.setOnClickListener { v ->
                if (!clickAble) {
                    return@setOnClickListener
                }
                checkResult(false)
                val mDevicecontrol = DeviceControl.get()

                for (devie in allRx) {
                    // Receivers held by another wall are skipped; receivers that belonged to this
                    // wall get the full single-screen reset by MAC, and the rest get their own
                    // span with status 0.
                    if (devie.groupId >= 0) {
                        //分组的不在使用列表中100%删除,其他再看是否曾经属于这个墙，属于就清除分组
                        if (!usedRxArr.contains(devie.macStr)) {
                            if (oldRxArr.contains(devie.macStr)) {
                                mDevicecontrol.setVideoWall(
                                    devie.mac,
                                    1,
                                    1,
                                    1,
                                    1,
                                    0,
                                    0,
                                    0,
                                    0,
                                    null
                                )
                            } else {
                                mDevicecontrol.setVideoWall(
                                    devie,
                                    devie.maxRaw,
                                    devie.maxColumn,
                                    0
                                )
                            }
                        }


                    }
                }
                // Removes the wall record by uid after the per-receiver commands have been sent.
                mDevicecontrol.deleteVideoWall(mUid.toLong())
            }
        }





        binding.rxRecycler.layoutManager = LinearLayoutManager(requireContext())
        rxAdapter = RxAdapter2()
        binding.rxRecycler.adapter = rxAdapter

        // Removing the pending report before posting a new one keeps at most one report waiting.
        binding.rxRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    binding.recycler.removeCallbacks(scrollAction)
                    binding.recycler.postDelayed(scrollAction, 500)
                }
            }
        })

        // A drag from the receiver list that ends over a grid cell places that receiver there; a
        // drop anywhere else is ignored.
        binding.rxRecycler.addOnItemTouchListener(
            OnItemTouch(
                binding.rxRecycler, moveIv, rxListSource, { e, rvPosition ->
                    System.out.println("OnItemTouch ${e.x},${e.y},${rvPosition}")
                    val getItem = getItem(e, binding.recycler)
                    if (getItem >= 0) {
                        val deviceInfo = rxListSource[rvPosition]

                        addToVideoWall(deviceInfo, getItem)

                        rxAdapter.notifyItemChanged(rvPosition)
                    }
                }
            )
        )



        val mainActivity = activity as MatrixActivity

        // Called with the current size, so it only rebuilds the grid and sets `rxAdapter.maxSize`;
        // the shrink branch does not run.
        setMaxCloumRaw(deviceVideoWall!!.column, deviceVideoWall!!.raw)


        // Dropping a cell on another cell swaps the two; dropping it outside the grid resets that
        // receiver, refreshes its row in the list and empties the slot.
        binding.recycler.addOnItemTouchListener(
            OnItemTouch(
                binding.recycler,
                moveIv,
                rxListVideoWall,
                { e, rvPosition ->
                    val getItem = getItem(e, binding.recycler)
                    System.out.println("OnItemTouch ${e.x},${e.y},${rvPosition},${getItem}")
                    if (getItem >= 0) {
                        //交换位置
                        swapPosition(rvPosition, getItem)
                    } else {
                        resetDevice(rxListVideoWall[rvPosition])

                        rxAdapter.notifyRemove(rxListVideoWall[rvPosition])
                        rxListVideoWall[rvPosition] = DeviceInfo().also {
                            it.groupId = -1
                        }

                        adaper.notifyItemChanged(rvPosition)
                    }
                    setSaveEnable()

                }).also {
                    it.moveXMin = 0
                }
        )


    }

    /**
     * Sets the receiver back to a 1x1 wall with no wall number; only real receivers (groupId 0 or
     * more) get the reset command, which keeps their orientation, and empty slots only change
     * locally.
     */
    private fun resetDevice(deviceInfo: DeviceInfo) {
        deviceInfo.maxRaw = 1
        deviceInfo.maxColumn = 1
        deviceInfo.raw = 1
        deviceInfo.column = 1
        deviceInfo.uid = 0
        //分组的清除分组，曾经加入分组的重置屏幕
        if (deviceInfo.groupId >= 0) {
            DeviceControl.get().setVideoWall(
                deviceInfo.mac, 1, 1, 1, 1, 0, deviceInfo.orientation, 1, 1, null
            )
        }
    }

    /**
     * Collects the group ids of the rows now on screen; the guard covers an empty list, where
     * positions come back as -1.
     */
    private fun rxScroll() {
        val linearLayoutManager = binding.rxRecycler.layoutManager as LinearLayoutManager
        val first = linearLayoutManager.findFirstVisibleItemPosition()
        val last = linearLayoutManager.findLastVisibleItemPosition()
        var visible = mutableSetOf<Int>()
        if (first >= 0 && last < rxListSource.size && first <= last) {
            for (i in first..last) {

                visible.add(rxListSource[i].groupId)
            }
        }
        if (visibleHelper != null) {
            visibleHelper?.setTempDevices(visible)
        }

    }

    /**
     * Rebuilds the slots and the source list from `allRx`; a `uid` of 0 or more also places the
     * receivers stored in the wall's `rxList`.
     */
    @SuppressLint("CheckResult")
    fun resetRxlistVideoWall(uid: Int) {
        resetVideoWall(uid)
        if (this::adaper.isInitialized) {
            setLayoutManager()
            rxAdapter.notifyDataSetChanged()
        }


    }


    /**
     * Keeps receivers whose crc matches `LkConfig.crc`, whose type is 0, and which report video,
     * matrix and video-wall support.
     */
    private fun initData() {
        for (allDevie in DeviceControl.get().deviceMap.values) {
            if (allDevie.crc == LkConfig.crc && allDevie.type == 0 && allDevie.featVideo() && allDevie.isMatrix && allDevie.featVideoWall()) {
                allRx.add(allDevie.copy())
                // With `mUid` at -1, every receiver that already has a uid counts as used by
                // another wall.
                if (allDevie.uid > 0 && allDevie.uid != mUid.toLong()) {
                    usedRxArr.add(Arrays.toString(allDevie.mac))

                }
                if (allDevie.uid > 0 && allDevie.uid == mUid.toLong()) {
                    oldRxArr.add(Arrays.toString(allDevie.mac))

                }
            }

        }


        allRx.sortBy { it.deviceId }
        DeviceControl.get()
    }


    /**
     * Empties all 36 slots and clears screenshots (once per slot), then rebuilds `rxListSource`
     * from `allRx`, leaving out receivers used by another wall.
     */
    private fun resetVideoWall(uid: Int) {

        for (i in 0 until rxListVideoWall.size) {
            val deviceInfo = DeviceInfo()
            deviceInfo.groupId = -1
            rxListVideoWall[i] = deviceInfo

            PlayerLiveData.get().clearScreenShots()
        }

        rxListSource.clear()


        for (info in allRx) {
            val copy = info.copy()
            if (uid >= 0) {
                // A receiver whose MAC is at index i of the wall's `rxList` goes into slot i with
                // its position worked out, e.g. `rxList` [A, B, C, D] puts B in slot 1; only the
                // first match is used.
                val rxList = deviceVideoWall.rxList
                if (rxList != null) {
                    var i = 0
                    for (macArr in rxList) {
                        if (Arrays.equals(info.mac, macArr)) {
                            rxListVideoWall[i] = copy
                            System.out.println(
                                "device info reset,name:${info.name},deviceId:${info.deviceId},raw:${info.raw},colum:${info.column}"
                            )
                            copy.setColumRaw(i, deviceVideoWall!!.raw, deviceVideoWall!!.column)
                            setPreview(copy, 1)
                            // The same `copy` object goes into the slot and, further down, into
                            // `rxListSource`, so later position changes in the grid reach the list
                            // entry as well.
                            rxAdapter.addCheckRx(info.macStr)
                            break
                        } else {
                            i++
                        }

                    }
                }
            }
            val mDevicecontrol = DeviceControl.get()
            if (!usedRxArr.contains(info.macStr)) {
                // For a new or reset wall, each listed receiver starts as a single screen.
                if (uid == -1) {
                    copy.maxColumn = 1
                    copy.maxRaw = 1
                }
                rxListSource.add(copy)
                mDevicecontrol.setVideoWallPreview(copy, 1)
            }

        }
    }

    /**
     * Sends each entry of `allRx` its stored span with status 0; these are the entries built by
     * `initData`, not the copies shown in the grid.
     */
    public fun close() {
        val mDevicecontrol = DeviceControl.get()

        for (devie in allRx) {
            mDevicecontrol.setVideoWall(devie, devie.maxRaw, devie.maxColumn, 0)
        }

    }


    /**
     * Turns a slot index into 1-based cell coordinates, e.g. with 3 columns index 4 gives column
     * 2, row 2; a negative index makes the receiver 1x1 and sends status 0.
     */
    private fun setDevicePosition(position: Int, deviceInfo: DeviceInfo) {
        if (position < 0) {
            deviceInfo.column = 1
            deviceInfo.raw = 1
            deviceInfo.maxColumn = 1
            deviceInfo.maxRaw = 1
        } else {
            deviceInfo.column = position % deviceVideoWall!!.column + 1
            deviceInfo.raw = position / deviceVideoWall!!.column + 1
            deviceInfo.maxColumn = deviceVideoWall!!.column
            deviceInfo.maxRaw = deviceVideoWall!!.raw
        }

        DeviceControl.get().setVideoWall(
            deviceInfo,
            deviceInfo.maxRaw,
            deviceInfo.maxColumn,
            if (position < 0) 0 else 1
        )

    }


    /**
     * Same test as `initData` except for the video-wall feature check.
     */
    private fun filterRx(deviceInfo: DeviceInfo): Boolean {
        return deviceInfo.crc == LkConfig.crc && deviceInfo.type == 0 && deviceInfo.featVideo() && deviceInfo.isMatrix
    }

    override fun onResume() {
        super.onResume()
        if (isResume) {
            adaper.notifyDataSetChanged()
            rxAdapter.notifyDataSetChanged()
        }
        isResume = true

    }

    /**
     * First clears the grid using the old size; when the wall shrinks, e.g. 3x3 (9) to 2x2 (4),
     * every listed receiver is also set back to a single position and sent a preview, and the
     * check marks are cleared.
     */
    fun setMaxCloumRaw(colum: Int, raw: Int) {
        resetRxlistVideoWall(-1)
        val oldSize = deviceVideoWall!!.column * deviceVideoWall!!.raw
        val newSize = colum * raw
        if (oldSize > newSize) {
            rxAdapter.checkSet.clear()
            //去除超出新墙尺寸的关联的屏幕

            for (info in rxListSource) {
                info.setColumRaw(0, 1, 1)

                setPreview(info, 1)

            }

        }
        deviceVideoWall!!.column = colum
        deviceVideoWall!!.raw = raw

        setLayoutManager()
        // The receiver adapter's `maxSize` tracks the number of cells in the wall.
        rxAdapter.maxSize = newSize
        rxAdapter.notifyDataSetChanged()
        adaper.notifyDataSetChanged()
        setSaveEnable()

    }


    /**
     * 横屏竖屏都有切换
     */
    fun changeOrient() {
        // Flips landscape and portrait on the wall and on all 36 slots, then resends each slot's
        // preview; empty slots only re-check the save button.
        val mainActivity = activity as MatrixActivity



        deviceVideoWall.changeLandPort()


        for (deviceInfo in rxListVideoWall) {
            deviceInfo.changeLandPort()
            setPreview(deviceInfo, 1)
        }
        adaper.notifyDataSetChanged()

    }

    /**
     * Status 0 removes the receiver from its visible slot (matched by `macStr`) and resets its
     * position; any status then sends the layout for real receivers and re-checks the save button.
     */
    fun setPreview(deviceInfo: DeviceInfo, status: Int) {
        //如果是去掉屏幕，那么同步去掉视频墙中的分组颜色
        if (status == 0) {
            val size = deviceVideoWall!!.raw * deviceVideoWall!!.column
            for (i in 0 until size) {
                if (rxListVideoWall[i].macStr == deviceInfo.macStr) {
                    rxListVideoWall[i] = DeviceInfo().also {
                        it.groupId = -1
                    }
                    adaper.notifyItemChanged(
                        i
                    )
                    break
                }
            }
            deviceInfo.setColumRaw(0, 1, 1)


        }
        if (deviceInfo.groupId != -1)
            DeviceControl.get()
                .setVideoWall(deviceInfo, deviceInfo.maxRaw, deviceInfo.maxColumn, status)

        setSaveEnable()

    }


    /**
     * A new layout manager is created each time because the column count is fixed when it is
     * built.
     */
    private fun setLayoutManager() {
        val scroll = GridLayoutManagerNoScroll(requireContext(), deviceVideoWall!!.column)

        binding.recycler.layoutManager = scroll
        adaper.notifyDataSetChanged()


    }

    /**
     * Sends status 0 with each grouped receiver's span; for receivers placed in the grid, these
     * are the same objects, so the positions set in the grid are what gets sent.
     */
    private fun save() {

        val mDevicecontrol = DeviceControl.get()

        for (devie in rxListSource) {
            if (devie.groupId >= 0) {
                mDevicecontrol.setVideoWall(devie, devie.maxRaw, devie.maxColumn, 0)
                System.out.println(
                    "device info save 2,name:${devie.name},deviceId:${devie.deviceId},raw:${devie.raw},colum:${devie.column}"
                )
            }

        }

    }


    //获取当前item索引
    fun getItem(event: MotionEvent, recyclerView: RecyclerView): Int {
        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            val childAt = recyclerView.getChildAt(i)
            if (inArea(event, childAt)) {
                val manager = recyclerView.layoutManager as LinearLayoutManager

                return i
            }
        }
        return -1
    }

    private fun inArea(motionEvent: MotionEvent, v: View): Boolean {
        return inArea(motionEvent.rawX, motionEvent.rawY, v)
    }


    /**
     * Edges count as inside, so a point on the border matches the view.
     */
    private fun inArea(x: Float, y: Float, v: View): Boolean {
        val location = IntArray(2)
        v.getLocationInWindow(location)
        val x0 = location[0]
        val y0 = location[1]
        val x1 = x0 + v.width
        val y1 = y0 + v.height
        return !(x < x0 ||  // 条件 1：点的横坐标小于矩形左侧横坐标
                x > x1 ||  // 条件 2：点的横坐标大于矩形右侧横坐标
                y < y0 ||  // 条件 3：点的纵坐标小于矩形上侧纵坐标
                y > y1)    // 条件 4：点的纵坐标大于矩形下侧纵坐标
    }


    fun showFailedToast() {
        Toast.makeText(requireContext(), "Save failed. Please try again.", Toast.LENGTH_SHORT)
            .show()
    }

    private fun showLoading() {
        val mainActivity = requireActivity() as MatrixActivity
        mainActivity.showLoading()
    }

    fun dismissLoading() {
        val mainActivity = requireActivity() as MatrixActivity
        mainActivity.hideLoading()
    }

    /**
     * Blocks clicks and gathers the MACs of all grouped receivers from the grid and the list into
     * one set, then waits on the latch in the background; with no MACs, the latch is already at
     * zero and the result is success.
     */
    private fun checkResult(isSave: Boolean) {
        clickAble = false

        lifecycleScope.launch {
            showLoading()
            val macSet = mutableSetOf<DeviceMac>()
            for (deviceInfo in rxListVideoWall) {
                if (deviceInfo.groupId >= 0) {

                    macSet.add(deviceInfo.deviceMac!!)
                }
            }

            for (deviceInfo in rxListSource) {
                if (deviceInfo.groupId >= 0) {
                    macSet.add(deviceInfo.deviceMac!!)
                }
            }
            // lifecycleScope runs this at once on the main thread up to withContext, so the
            // callback is set before the caller sends; only the wait is on the IO thread.
            val coutDown = waitResult(macSet)
            val result = withContext(Dispatchers.IO) {
                coutDown.await(3, TimeUnit.SECONDS)
            }


            withContext(Dispatchers.Main) {
                Log.i("Videowall", "result:${result}")
                clickAble = true
                if (result) {
                    if (isSave) {

                        // On a successful save, the wall's `rxList` becomes the MACs of its first
                        // `raw * column` slots in grid order, and each of them is also passed to
                        // `addVideoWall`.
                        deviceVideoWall.rxList = ArrayList()

                        val mDevicecontrol = DeviceControl.get()
                        deviceVideoWall.feature = 3
                        for (i in 0 until deviceVideoWall.raw * deviceVideoWall.column) {
                            deviceVideoWall.rxList?.add(rxListVideoWall[i].mac)
                            mDevicecontrol.addVideoWall(rxListVideoWall[i].mac)
                        }
                    }
                    (activity as MatrixActivity).closeVideoWall()
                } else {
                    if (isSave) {
                        showFailedToast()
                    } else {
                        Toast.makeText(
                            requireContext(),
                            "Delete failed. Please try again.",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }

                // Runs on success and on failure, so later responses no longer count down this
                // latch.
                DeviceControl.get().respCallback=null
                dismissLoading()

            }
        }
    }

    /**
     * The latch starts at the number of MACs; only responses whose `cmdId` is 0xA4 + 1 count, and
     * removing the MAC from the set makes repeat replies from one receiver count once.
     */
    fun waitResult(macArr: MutableSet<DeviceMac>): CountDownLatch {
        Log.i("Videowall", "waitResult set respCallback")
        val coutDown = CountDownLatch(macArr.size)

        DeviceControl.get().respCallback = object : DeviceControl.RespCallback {
            override fun invoke(cmdId: Int, mac: DeviceMac, seqNo: Int, data: ByteArray) {
                if (cmdId - 1 == 0xA4) {
                    Log.i("Videowall", "${mac.macStr}")
                    if (macArr.remove(mac)) {
                        coutDown.countDown()
                    }

                }
            }

        }

        // The caller waits at most 3 seconds. It gets false if any MAC has not answered by then,
        // and that is reported as a failed save or delete.
        return coutDown

    }

    /**
     * Pads ids below 10 with a leading zero, e.g. 7 gives "07" and 12 stays "12".
     */
    private fun getDeviceId(deviceInfo: DeviceInfo): String {
        return if (deviceInfo.deviceId < 10) ("0" + deviceInfo.deviceId) else deviceInfo.deviceId.toString()
    }

    /**
     * Dropping a receiver onto the slot it already holds does nothing; otherwise it gets the new
     * position, the receiver it displaces is reset, and its own old slot, if any, is emptied
     * before it is placed.
     */
    private fun addToVideoWall(deviceInfo: DeviceInfo, videoWallPosition: Int) {
        if (Arrays.equals(deviceInfo.mac, rxListVideoWall[videoWallPosition].mac)) {
            return

        }
        deviceInfo.setColumRaw(videoWallPosition, deviceVideoWall!!.raw, deviceVideoWall!!.column)
        //进入墙的就重置，控制静音，矩阵维度1


        //如果有相同的，需要释放掉
        resetDevice(rxListVideoWall[videoWallPosition])
        rxAdapter.notifyRemove(rxListVideoWall[videoWallPosition])
        size++
        for (i in 0 until rxListVideoWall.size) {
            if (rxListVideoWall[i].macStr == deviceInfo.macStr) {
                //清空
                rxListVideoWall[i] = DeviceInfo().also {
                    it.groupId = -1
                }
                size--
                adaper.notifyItemChanged(
                    i
                )
                break
            }
        }

        rxListVideoWall[videoWallPosition] = deviceInfo


        adaper.notifyItemChanged(
            videoWallPosition
        )

        setPreview(deviceInfo, 1)
        setSaveEnable()


    }

    /**
     * Each device is given the other's position before the swap; `setPreview` sends commands only
     * for real receivers, so swapping with an empty slot updates just one device.
     */
    private fun swapPosition(from: Int, to: Int) {

        val deviceInfo = rxListVideoWall[to]
        val oldDevice = rxListVideoWall[from]

        //需要矩阵也重新计算
        deviceInfo.setColumRaw(from, deviceVideoWall!!.raw, deviceVideoWall!!.column)
        oldDevice.setColumRaw(to, deviceVideoWall!!.raw, deviceVideoWall!!.column)
        rxListVideoWall[from] = deviceInfo
        rxListVideoWall[to] = oldDevice
        adaper.notifyItemChanged(
            from
        )
        adaper.notifyItemChanged(
            to
        )

        setPreview(deviceInfo, 1)
        setPreview(oldDevice, 1)
    }

    /**
     * Like `addToVideoWall`, but it first matches the receiver's orientation parity to the wall,
     * e.g. a 90° receiver on a wall with orientation 2 becomes 0; the displaced receiver is only
     * made 1x1 locally.
     */
    private fun moveVideoWall(deviceInfo: DeviceInfo, videoWallPosition: Int) {
        if (Arrays.equals(deviceInfo.mac, rxListVideoWall[videoWallPosition].mac)) {
            return

        }
        deviceInfo.setColumRaw(videoWallPosition, deviceVideoWall!!.raw, deviceVideoWall!!.column)
        if (deviceInfo.orientation % 2 != deviceVideoWall.orientation % 2) {

            //反向，使第一块的横竖屏和墙统一
            deviceInfo.orientation = deviceVideoWall.orientation % 2
        }

        rxListVideoWall[videoWallPosition].maxColumn = 1
        rxListVideoWall[videoWallPosition].maxRaw = 1


        rxAdapter.notifyRemove(rxListVideoWall[videoWallPosition])
        size++
        for (i in 0 until rxListVideoWall.size) {
            if (rxListVideoWall[i].macStr == deviceInfo.macStr) {
                //清空
                rxListVideoWall[i] = DeviceInfo().also {
                    it.groupId = -1
                }
                size--
                adaper.notifyItemChanged(
                    i
                )
                break
            }
        }

        rxListVideoWall[videoWallPosition] = deviceInfo


        adaper.notifyItemChanged(
            videoWallPosition
        )

        setPreview(deviceInfo, 1)
        setSaveEnable()


    }


    /**
     * Save is enabled only when every visible slot holds a receiver, e.g. a 2x2 wall with three
     * receivers leaves it disabled.
     */
    fun setSaveEnable() {
        var enable = true
        for (i in 0 until deviceVideoWall.raw * deviceVideoWall.column) {
            if (rxListVideoWall[i].groupId == -1) {
                enable = false
                break
            }

        }
        binding.save.isEnabled = enable
    }


    /**
     * Drops the registered views and screenshot callbacks and clears the visible-receiver report.
     */
    override fun onPause() {
        super.onPause()
        PlayerLiveData.get().clearViews()
        PlayerLiveData.get().clearScreenShots()
        if (visibleHelper != null) {
            visibleHelper!!.setTempDevices(mutableSetOf())

        }


    }

    /**
     * Grid of `raw * column` cells, each drawn from the slot at the same index in
     * `rxListVideoWall`.
     */
    inner class MyAdapter : RecyclerView.Adapter<MyHoder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHoder {
            val inflate = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_video_wall, parent, false)

            // Each cell is `windowHeight` * 0.48 split across the rows, e.g. 1080 with 2 rows
            // gives 259.
            inflate.layoutParams.height =
                (windowHeight * 0.8 * 0.6 / deviceVideoWall.raw).toInt()
            return MyHoder(inflate)
        }

        override fun getItemCount(): Int {
            System.out.println("video wall raw:${deviceVideoWall.raw},colum:${deviceVideoWall.column}")
            return (deviceVideoWall.raw * deviceVideoWall.column)
        }

        override fun onBindViewHolder(holder: MyHoder, position: Int) {
            val maxWidth = (windowHeight * 0.8 * 0.6 / deviceVideoWall.raw).toInt()
            holder.itemView.layoutParams.height = maxWidth
            // A single-column wall is sized as if it had two columns, which keeps its text from
            // growing too large.
            var column =
                if (deviceVideoWall.column == 1) 2 else deviceVideoWall.column

            // Takes the smaller of the two limits, e.g. height 259, 2 rows, 2 columns, density 2.5
            // and `wallWidth` 927 give min(25.9, 10.3) = 10.3 dp.
            var size = minOf(
                (maxWidth / (density * 2 * deviceVideoWall.raw)), //控制下限
                (wallWidth / (density * column * 18)),//控制上限
            )


            holder.selectRx.visibility = View.INVISIBLE
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
            holder.reverse.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
            val info = rxListVideoWall[position]
            // The tag holds the group id, which the screenshot callbacks compare with each frame's
            // id.
            holder.surface.setTag(info.groupId)
            if (info.groupId == -1) {
                holder.surface.setBackgroundColor(Color.BLACK)
                holder.name.setText("")
                holder.reverseLL.visibility = View.GONE
            } else {
                holder.name.setText(
                    "RX ID : " + getDeviceId(info) + " (" + info.name + ")"
                )

                // Keeps the orientation within 0 to 3 so it can index the label array.
                info.orientation = (info.orientation % 4)

                holder.reverse.setText(orientation[info.orientation])
                holder.reverseLL.visibility = View.VISIBLE
                holder.iv.visibility = View.VISIBLE
            }

            holder.iv.visibility = View.INVISIBLE


            //调整此画面，
            holder.reverseLL.setOnClickListener { view ->
                if (DeviceControl.get().getDeviceForMac2(info.mac) == null) {
                    showFailedToast()
                    return@setOnClickListener
                }

                OrientDialog(requireContext(), info) { orient ->
                    if (orient == info.orientation) {
                        return@OrientDialog
                    }

                    info.orientation = orient
                    info.setColumRaw(
                        holder.layoutPosition, deviceVideoWall!!.raw, deviceVideoWall!!.column
                    )
                    holder.reverse.text = orientation[info.orientation]

                    DeviceControl.get().setVideoWall(
                        info,
                        deviceVideoWall!!.raw,
                        deviceVideoWall!!.column,
                        1
                    )
                }.build()
            }


            // Adds this cell's callback on each bind, so frames for its group id are cut into its
            // slice.
            PlayerLiveData.get().addScreenShot(holder.callback)

        }


        /**
         * Matches by `deviceId` among filled slots; the receiver list uses it to decide its check
         * marks.
         */
        fun containsRx(rxId: Int): Boolean {
            for (info in rxListVideoWall) {
                if (info.groupId != -1 && info.deviceId == rxId) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Used by both adapters, so both row layouts must contain every id looked up here, or creating
     * the holder fails.
     */
    inner class MyHoder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)
        val selectRx: TextView = itemView.findViewById(R.id.selectRx)
        val reverse: TextView = itemView.findViewById(R.id.reverse)
        val reverseLL: ConstraintLayout = itemView.findViewById(R.id.reverseLL)
        val reverse1: ImageView = itemView.findViewById(R.id.reverse1)
        val surface: ImageView = itemView.findViewById(R.id.surface)

        val iv: ImageView = itemView.findViewById(R.id.iv)
        val cb: CheckBox = itemView.findViewById(R.id.cb)

        // 按墙的行列切出本格对应的画面
        val callback = PlayControll.ScreenCallback { bp, cid ->
            if (cid == surface.getTag() as Int) {

                var step = bp.width / deviceVideoWall.column
                var tep2 = bp.height / deviceVideoWall.raw
                try {
                    val i = position % deviceVideoWall.column
                    val j = position / deviceVideoWall.column
                    surface.background = BitmapDrawable(
                        Bitmap.createBitmap(
                            bp, i * step, tep2 * j, step, tep2
                        )
                    )


                } catch (e: Exception) {
                }


            }

        }

        /**
         * A press on a receiver row asks for a screenshot of its group; returning true consumes
         * the events on that row.
         */
        val onTouchListener = object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    PlayerLiveData.get().startScreenShot(surface.getTag() as Int)
                }
                return true
            }

        }

        /**
         * Shows the whole frame, as used by the receiver list rows.
         */
        val callback2 = PlayControll.ScreenCallback { bp, cid ->
            if (cid == surface.getTag() as Int) {
                surface.background = BitmapDrawable(bp)
            }
        }

    }

    inner class RxHoder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.name)


    }

    /**
     * Lists the receivers in `rxListSource`; a row is checked when the grid holds a receiver with
     * the same `deviceId`.
     */
    inner class RxAdapter2() : RecyclerView.Adapter<MyHoder>() {
        var maxSize = 2

        var checkSize = 0
        /**
         * MAC strings of receivers loaded into the grid from a saved wall; it is cleared when the
         * wall shrinks.
         */
        var checkSet = mutableSetOf<String>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHoder {
            val inflate = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_video_wall_rx, parent, false)

            return   MyHoder(inflate)
        }

        override fun getItemCount(): Int {
            return rxListSource.size
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: MyHoder, position: Int) {
            val info = rxListSource[position]
            holder.name.setText("RX ID:" + getDeviceId(info) + "(" + info.name + ")")
            holder.surface.setTag(rxListSource[position].groupId)
            holder.surface.setBackgroundResource(R.color.black)


            holder.reverse.visibility = View.GONE

            // A reused row stays checked internally when no longer in the grid; only the
            // checkbox's visibility is reset.
            if (adaper.containsRx(info.deviceId)) {
                holder.cb.isChecked = true
                holder.cb.visibility = View.VISIBLE
            } else {
                holder.cb.visibility = View.INVISIBLE
            }
            // The checkbox only shows grid membership, so taps on it are turned off.
            holder.cb.isClickable = false

            PlayerLiveData.get().addScreenShot(holder.callback2)
            holder.itemView.setOnTouchListener(holder.onTouchListener)


        }

        fun addCheckRx(mac: String) {
            checkSet.add(mac)
        }

        @SuppressLint("NotifyDataSetChanged")
        fun notifyRemove(deviceInfo: DeviceInfo) {


            // Empty slots (groupId -1) have no row; otherwise the row with the same MAC is redrawn
            // so its check mark updates.
            if (deviceInfo.groupId >= 0) {
                for (item in rxListSource.withIndex()) {
                    if (Arrays.equals(item.value.mac, deviceInfo.mac)) {
                        notifyItemChanged(item.index)
                        break
                    }
                }
            }
        }


    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment VideoWallFragment2.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) = VideoWallFragment2().apply {
            // `param1` is read in `onCreate` as the wall uid, and an empty string opens the editor
            // for a new wall.
            arguments = Bundle().apply {
                putString(ARG_PARAM1, param1)
                putString(ARG_PARAM2, param2)
            }
        }
    }
}
