/*
 * Screen that pairs one receiver with an ordered auto-switch list of transmitters. onCreate fills
 * the left list with online receivers that pass the matrix and crc checks. Tapping a receiver
 * selects it and asks DeviceControl for its stored list; the reply reaches the respCallback set in
 * setCallback and is parsed into the right-hand TX list. Rows can be dragged, deleted or added
 * through a dialog, and Save sends the selected receiver with the rows in display order. The
 * callback replaces DeviceControl's respCallback, and onDestroy clears it only while it is still
 * this one.
 */
package com.valvano.auto

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.databinding.ActivityRxAutoSwitchBinding
import com.valvano.imms.databinding.DialogAddTxBinding
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.DeviceMac

class RxAutoSwitchActivity : AppCompatActivity() {

    // View Binding
    private lateinit var binding: ActivityRxAutoSwitchBinding

    // 适配器 & 数据
    private lateinit var rxAdapter: RxAdapter
    private lateinit var txAdapter: TxAdapter
    /**
     * Receivers kept by the onCreate filter, handed to rxAdapter once; nothing refreshes it later.
     */
    private val rxList = mutableListOf<DeviceInfo>()
    /**
     * Working copy of TX rows: onDelete refills it from the adapter before editing, onItemMoved
     * swaps its entries by position, and refreshTxWhenRxSelected empties it.
     */
    private val txList = mutableListOf<TxData>()
    /**
     * Kept so onDestroy can compare by identity and clear only its own registration.
     */
    private var autoSwitchCallback: DeviceControl.RespCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 绑定视图
        binding = ActivityRxAutoSwitchBinding.inflate(layoutInflater)
        // Hides the status and navigation bars in sticky immersive mode; full() then makes the
        // bars transparent and lets content draw behind them.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        full()
        setContentView(binding.root)

        // indexOf returns -1 for an item not in currentList; selection is then skipped, but the TX
        // refresh still runs.
        rxAdapter = RxAdapter {
            val pos = rxAdapter.currentList.indexOf(it)
            if(pos != -1){
                rxAdapter.setSelectItem(pos)
            }
            // 选择 Rx 后，自动刷新右侧 TX
            refreshTxWhenRxSelected(it)
        }
        binding.rvRxList.layoutManager = LinearLayoutManager(this)
        binding.rvRxList.adapter = rxAdapter
        DeviceControl.get().deviceMap.forEach {
            // A receiver must be type 0, matrix-capable, seen in a scan under 4000 ms ago and
            // match LkConfig.crc; one scanned 5 s ago is left out.
            if(it.value.type == 0 && it.value.featMatrix() && (System.currentTimeMillis() - it.value.scanTime) < 4000 && it.value.crc == LkConfig.crc){
                // 在线且为当前版本设备
                rxList.add(it.value)
            }
        }
        // Ascending deviceId, so the list order does not depend on deviceMap iteration order.
        if (rxList.size > 1) {
            rxList.sortBy { it.deviceId }
        }
        rxAdapter.setItems(rxList)

        // 3. 初始化右侧 TX 列表适配器（支持拖拽排序 + 删除）
        txAdapter = TxAdapter(
            onDelete = { position ->
                // the rows are the adapter's: txList takes them before one is removed
                txList.clear()
                txList.addAll(txAdapter.currentList)
                txList.removeAt(position)
                refreshTxOrder() // 刷新序号
                txAdapter.setItems(txList)
            },
            onItemMoved = { from, to ->
                // 拖拽排序：交换数据
                val fromItem = txList[from]
                txList[from] = txList[to]
                txList[to] = fromItem
                refreshTxOrder() // 刷新序号
                txAdapter.notifyItemMoved(from, to)
            }
        )
        binding.rvTxList.layoutManager = LinearLayoutManager(this)
        binding.rvTxList.adapter = txAdapter

        // 4. 拖拽排序绑定
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            // The adapter swaps the rows at the two adapter positions; returning true lets the
            // drag go on to later positions.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                txAdapter.swapItem(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            // Swipe directions are 0, so this is never called and rows cannot be swiped away.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            override fun onMoved(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                fromPos: Int,
                target: RecyclerView.ViewHolder,
                toPos: Int, x: Int, y: Int
            ) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
                // Orders are renumbered from 1 by display position: rows A, B, C with C dragged to
                // the top become C=1, A=2, B=3.
                txAdapter.currentList.forEachIndexed { index, tx -> tx.order = index + 1 }
                // Every row is rebound in place so each shows its renumbered order after a move.
                txAdapter.notifyItemRangeChanged(0, txAdapter.itemCount, Unit)
            }
        })
        itemTouchHelper.attachToRecyclerView(binding.rvTxList)

        // 5. 保存按钮
        binding.btnSave.setOnClickListener {
            // 验证是否选中Rx
            val selectRx = rxAdapter.selectItem
            // Save relies on rxAdapter.selectItem, which RxAdapter's click handler sets through
            // setSelectItem.
            if (selectRx == null) {
                Toast.makeText(this, "Please select Rx", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val currentTxList = txAdapter.currentList

            // Sends the rows exactly as the adapter holds them, with each row's order, txId and
            // time.
            DeviceControl.get().setRxAutoSwitch(selectRx, currentTxList)

            // Shown straight after the call, without waiting for any device response.
            Toast.makeText(this, "Save Success", Toast.LENGTH_SHORT).show()
        }

        addClick()
        setCallback()
        // 标题点击返回
        binding.title.setOnClickListener { finish() }
        binding.ivBack.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Another screen may have set its own callback since; it is left in place.
        if (DeviceControl.get().respCallback === autoSwitchCallback) {
            DeviceControl.get().respCallback = null
        }
        autoSwitchCallback = null
    }

    /**
     * Edge-to-edge layout with transparent bars; light appearance off means bar icons are drawn
     * light.
     */
    private fun full() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController?.isAppearanceLightStatusBars = false
        window.navigationBarColor = Color.TRANSPARENT
        insetsController?.isAppearanceLightNavigationBars = false
    }
    private fun setCallback(){
        autoSwitchCallback = object : DeviceControl.RespCallback {
            override fun invoke( cmd: Int, mac: DeviceMac, seqno: Int, data: ByteArray) {
                // The handled command is one above 204, so only cmd 205 reaches the parsing
                // branch.
                val respCmd = cmd - 1
                when (respCmd){
                    204 -> {
                        Log.i("GET_Auto_Switch",mac.macStr)
                        val devices = rxAdapter.currentList
                        for (device in devices){
                            // Only a reply from the currently selected receiver's MAC is applied;
                            // a null deviceMac throws here. The list is built inside runOnUiThread
                            // so the adapter is only touched on the main thread.
                            if (device.deviceMac!! == mac && device.isSelected){
                                // 解析自动切换列表：data[21] 为条目数，每条 6 字节，[1] 为 txId，[2..5] 为时间（大端）
                                runOnUiThread {
                                    val list = mutableListOf<TxData>()
                                    // Entry count is read as a signed byte; the loop also stops
                                    // when the data runs out.
                                    val num = data[21].toInt()
                                    var startPos = 22
                                    var order = 1
                                    var count = num
                                    // Each entry needs bytes startPos..startPos+5: with data.size
                                    // 28 one entry at 22 fits (27 < 28), and the next at 28 does
                                    // not.
                                    while ((startPos+5) < data.size && count > 0){
                                        var txData = TxData(0,0,"",5)
                                        txData.order = order
                                        // Byte 1 of the entry, unsigned, is the txId; byte 0 is
                                        // not read.
                                        val txId = data[startPos+1].toInt() and 0xff
                                        txData.txId = txId
                                        var time = 0
                                        for (i in 2 until 6) {
                                            val byteValue = data[startPos + i].toInt() and 0xff
                                            // Shifts run 24, 16, 8, 0 for i = 2..5, so bytes 00 00
                                            // 01 2C give time 300.
                                            val shiftAmount = 8 * (5 - i)
                                            time += byteValue shl shiftAmount
                                        }
                                        txData.time = time
                                        // Name comes from the TX device with that id; with no
                                        // device or a null name it stays "".
                                        val txDevice = DeviceControl.get().getTxDevice(txData.txId)
                                        if (txDevice != null){
                                            val txName = txDevice.name
                                            if (txName != null){txData.txName =txName }
                                        }
                                        list.add(txData)
                                        startPos += 6
                                        count--
                                        order++
                                    }
                                    // The parsed rows replace the adapter's list wholesale; txList
                                    // is not updated here.
                                    txAdapter.setItems(list)
                                }
                                // Only the first matching receiver is handled.
                                break
                            }
                        }
                    }
                }
            }
        }
        // Assignment replaces any callback DeviceControl held before.
        DeviceControl.get().respCallback = autoSwitchCallback
    }
    private fun addClick(){
        binding.btnAddTx.setOnClickListener {
            // Uses the isSelected flag on the rows rather than rxAdapter.selectItem.
            val selectRx = rxAdapter.currentList.firstOrNull { it.isSelected }
            if (selectRx == null) {
                Toast.makeText(this, "Please select one RX first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 生成 TX 列表数据（带 ID、名称、默认时间）
            val txSelectList = mutableListOf<TxSelectItem>()
            DeviceControl.get().deviceMap.forEach{
                // Candidates are online, matrix-capable transmitters with the current crc; each is
                // listed by groupId as txId.
                if(it.value.isTx && it.value.featMatrix() && it.value.crc == LkConfig.crc && (System.currentTimeMillis() - it.value.scanTime)<4000){
                    txSelectList.add(TxSelectItem(it.value.groupId,it.value.name))

                }
            }
            // Ten fixed entries with ids 0 to 9 are always added, so the dialog is never empty.
            for (i in 0 until 10) {
                txSelectList.add(TxSelectItem(i,"tx $i",false,6))
            }
            if(txSelectList.size >1){
                txSelectList.sortBy { it.txId }
            }

            // 初始化Dialog
            val dialogBinding = DialogAddTxBinding.inflate(layoutInflater)
            val dialog = Dialog(this).apply {
                setContentView(dialogBinding.root)
                // Dialog width is 60% of the screen, e.g. 1920 px gives 1152 px; height wraps its
                // content.
                val width = (resources.displayMetrics.widthPixels * 0.6).toInt()
                window?.attributes = window?.attributes?.apply {
                    this.width = width
                    this.height = WindowManager.LayoutParams.WRAP_CONTENT
                }
            }

            // 设置标题
            dialogBinding.tvDialogTitle.text = "Add TX to ${selectRx.deviceId} (${selectRx.name})"

            // 初始化适配器
            lateinit var txSelectAdapter: ItemTxSelectAdapter
            // Declared lateinit so the toggle lambda can reach the adapter it is passed to; it
            // submits a new list with one copied item so the diff sees the change.
            txSelectAdapter = ItemTxSelectAdapter { position, isChecked ->
                val newList = txSelectAdapter.currentList.mapIndexed { index, item ->
                    if (index == position) item.copy(isChecked = isChecked) else item
                }
                txSelectAdapter.submitList(newList)
            }
            dialogBinding.rvTxSelect.layoutManager = LinearLayoutManager(this)
            dialogBinding.rvTxSelect.adapter = txSelectAdapter
            txSelectAdapter.submitList(txSelectList)

            // 全选监听
            dialogBinding.cbClick.setOnClickListener {
                // cbClick flips cbAll itself, then applies that state to every row.
                dialogBinding.cbAll.isChecked = !dialogBinding.cbAll.isChecked
                txSelectAdapter.selectAll(dialogBinding.cbAll.isChecked)
            }

            // 关闭 & 取消
            dialogBinding.ivClose.setOnClickListener { dialog.dismiss() }
            dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }

            // 确认新增
            dialogBinding.btnConfirmAdd.setOnClickListener {
                val selectedTx = txSelectAdapter.getSelectedItems()
                if (selectedTx.isNotEmpty()) {
                    val newTxList = mutableListOf<TxData>()
                    val currentList = txAdapter.currentList
                    // Orders continue after the existing rows: with 3 rows shown and two picked,
                    // the new ones get 4 and 5.
                    selectedTx.forEach {
                        // 创建新的 TxData（自动序号）
                        val newTxData = TxData(
                            order = newTxList.size + currentList.size + 1,
                            txId = it.txId,
                            txName = it.txName,
                            time = it.time
                        )
                        newTxList.add(newTxData)
                    }

                    // Rows are only appended on screen; nothing reaches the device until Save.
                    txAdapter.addItems(newTxList)
                }
                // The dialog closes whether or not anything was picked.
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    // 刷新 TX 序号
    private fun refreshTxOrder() {
        // Orders are 1-based positions in txList.
        txList.forEachIndexed { index, tx -> tx.order = index + 1 }
    }

    // 选择 Rx 后自动刷新 TX
    private fun refreshTxWhenRxSelected(rxData: DeviceInfo) {
        txList.clear()
        // Only sends the request; the list arrives later through the callback's 204 branch and
        // fills the TX adapter.
        DeviceControl.get().getRxAutoSwitch(rxData)

    }
}
