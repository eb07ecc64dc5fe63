/*
 * Builds and shows a modal dialog that creates or edits one key command for a device: a learned IR
 * code, a serial payload typed as hex or ASCII, or a set of GPIO values. keyDialog must run first,
 * because it sets the lateinit context and binding that every other method reads. The Learn button
 * drives the IR flow: learnIr starts a capture, and the reply or a delayed handler message ends it
 * in learnIrSuccess or learnIrTimeOut. irState, learning and irData carry that progress between
 * the calls. OK goes through save and buildKeyModel and hands the result to the caller's callback.
 */
package com.valvano.matrix.ui

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.text.method.NumberKeyListener
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import com.valvano.imms.R
import com.valvano.imms.databinding.LayoutAddKey3Binding
import com.valvano.matrix.adapter.IoAdapter
import com.valvano.matrix.db.KeyModel
import com.valvano.matrix.model.getDeviceId
import com.valvano.matrix.util.CustomTextWatcher
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.StringUtil
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.CaptrueIr
import com.valvano.video.model.MsgCode
import com.valvano.video.model.UartDataModel
import kotlin.math.min

class AddKeyDialog {

    var dialog: Dialog? = null
    lateinit var context: Context
    lateinit var binding: LayoutAddKey3Binding
    /**
     * Holds the IR code that testIr sends and that save stores for type 0. It stays empty until a
     * capture succeeds or an edited key supplies it, and save refuses an empty IR code.
     */
    var irData: ByteArray = byteArrayOf()
    /**
     * Set by the format spinner, whose positions run the other way round: position 1 gives 0 and
     * any other position gives 1. buildKeyModel copies it into dataType.
     */
    var dataFormateType = 0//数据类型，0：数值；1:ascii
    var learning = false
    /**
     * Tracks the capture: learnIr sets 1, learnIrSuccess sets 2, and learnIrTimeOut only acts
     * while it is 1, so a late timeout after a success changes nothing.
     */
    var irState = 0
    val customTextWatcher: CustomTextWatcher = CustomTextWatcher()
    val deviceControl = DeviceControl.get()
    /**
     * Capture length in seconds. learnIr passes it to the device and also uses it for the timeout
     * delay, 10 × 1000 = 10000 ms.
     */
    var second = 10
    /**
     * Replaced by the device's GPIO count in keyDialog. It picks the grid span, and save adds a
     * length prefix to GPIO data only when it exceeds 3.
     */
    var ioCount = 3
    /**
     * The handler is bound to the main looper, so learnIrTimeOut runs on the UI thread. Message
     * 112 is the only one it handles, and the Learn button removes it before each toggle.
     */
    var hander = Handler(Looper.getMainLooper(), Handler.Callback {
        if (it.what == 112) {
            Log.w("captrue_ir", "hander cancel")
            learnIrTimeOut()
        }
        true
    })

    /**
     * Fills the form, prefilling it from keyModel when one is given, and shows the dialog. The
     * callback gets (name, code, cmdType, rate) for a saved key, or nulls and zeros on cancel, a
     * failed save or dismissal.
     */
    fun keyDialog(
        context: Context,
        device: DeviceInfo,
        keyModel: KeyModel?,
        callback: ((String?, ByteArray?, Int?, Int?) -> Unit)
    ) {
        this.context = context
        val mac = device.mac
        binding = LayoutAddKey3Binding.inflate(LayoutInflater.from(this.context))
        binding.deviceId.text = device.getDeviceId()
        binding.deviceName.text = this.context.getString(R.string.Name) + device.name
        binding.rs232.keyListener = RawKeyListener()
        customTextWatcher.setEditText(binding.rs232)
        binding.rs232.setHorizontallyScrolling(false)
        binding.rs232.isSingleLine = false
        binding.uartGroup.visibility = View.GONE
        binding.nameEt.setText("")
        // Filters run in order: the first strips line breaks and the second caps the name at 16
        // characters.
        binding.nameEt.filters = arrayOf(
            InputFilter { source, start, end, dest, dstart, dend ->
                if (source.isEmpty()) {
                    // An empty source is a deletion; returning null keeps the edit unchanged.
                    return@InputFilter null
                }
                val symbole = source.subSequence(start, end).toString()
                // Newlines and carriage returns are taken out of an insertion, so the name stays
                // on one line.
                if (symbole.contains('\n') || symbole.contains('\r')) {
                    return@InputFilter symbole.replace("\n", "").replace("\r", "")
                }
                return@InputFilter null
            },
            InputFilter.LengthFilter(16)
        )
        ioCount = deviceControl.getGpioCount(device)
        // The grid is horizontal, so spanCount is the number of rows: for example, 8 IOs give 4
        // rows and 6 IOs give 3.
        val spanCount = if (ioCount > 6) 4 else 3

        val adapter = IoAdapter(this.context, ioCount)
        binding.ioRecycler.layoutManager =
            GridLayoutManager(this.context, spanCount, GridLayoutManager.HORIZONTAL, false)
        binding.ioRecycler.adapter = adapter

        // typeList runs parallel to keyList, mapping each spinner position to a command type (0
        // IR, 1 RS/232, 2 RS/485, 3 GPIO, 4 RS/422). A device with only 232 and IO gives [1, 3],
        // so position 1 means GPIO. IR is offered only when the device has both IR in and IR out.
        var typeList = ArrayList<Int>()
        var keyList = ArrayList<String>()
        if (device.featIrin() && device.featIrout()) {
            keyList.add("IR")
            typeList.add(0)
        }
        if (device.feat232()) {
            keyList.add("RS/232")
            typeList.add(1)
        }
        if (device.feat485()) {
            keyList.add("RS/485")
            typeList.add(2)
        }
        if (device.featIO()) {
            keyList.add("GPIO")
            typeList.add(3)
        }
        if (device.feat422()) {
            keyList.add("RS/422")
            typeList.add(4)
        }
        val spinnerAdapter = ArrayAdapter(this.context, R.layout.spinner_key_item, keyList)
        binding.typeSpinner.adapter = spinnerAdapter
        // The command type handed to save on OK; it starts at 0 until the spinner reports a
        // selection.
        var selectedType = 0
        binding.typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, p: Int, id: Long) {
                selectedType = typeList[p]
                // Type 0 shows only the Learn button, type 3 shows the IO grid, and every serial
                // type shows the UART group. The Test button stays hidden until a capture
                // succeeds.
                if (selectedType == 0) {
                    binding.uartGroup.visibility = View.GONE
                    binding.learn.visibility = View.VISIBLE
                    binding.learnTip.visibility = View.INVISIBLE
                    binding.test.visibility = View.INVISIBLE
                    binding.ioRecycler.visibility = View.INVISIBLE
                } else if (selectedType == 3) {
                    binding.uartGroup.visibility = View.INVISIBLE
                    binding.ioRecycler.visibility = View.VISIBLE
                    binding.learn.visibility = View.INVISIBLE
                    binding.learnTip.visibility = View.INVISIBLE
                    binding.test.visibility = View.INVISIBLE
                } else {
                    binding.uartGroup.visibility = View.VISIBLE
                    binding.ioRecycler.visibility = View.INVISIBLE
                    binding.learn.visibility = View.INVISIBLE
                    binding.learnTip.visibility = View.INVISIBLE
                    binding.test.visibility = View.INVISIBLE
                }
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}

        }

        //设置数据格式
        binding.format.onItemSelectedListener = onItemSelectedListener
        //默认波特率
        binding.rate.setSelection(2)

        // Prefills from an existing key. Its cmdType is looked up in typeList, and if the device
        // no longer offers that type the spinner keeps its current position.
        keyModel?.let {
            binding.nameEt.setText(it.name)
            dataFormateType = it.dataType
            var keyType = 0
            while (keyType < typeList.size) {
                if (typeList[keyType] == it.cmdType) {
                    break
                }
                keyType++
            }
            if (keyType < typeList.size) {
                binding.typeSpinner.setSelection(keyType)
            }
            if (it.isUart()) {
                binding.rate.setSelection(it.rate)
                // Format positions are the inverse of dataType: a stored hex key (0) selects
                // position 1, and ASCII (1) selects position 0.
                binding.format.setSelection(1 - it.dataType)
                if (dataFormateType == 0) {
                    binding.rs232.setText(StringUtil.bytesToHexString(it.keyCode))
                } else {
                    binding.rs232.setText(String(it.keyCode!!, Charsets.US_ASCII))
                }
            } else if (it.cmdType == 3) {
                adapter.setValue(it.keyCode!!)
            } else if (it.cmdType == 0) {
                irData = it.keyCode!!
            }
        }


        //init
        learning = false
        // Each press toggles learning. Stopping sends message 100024 to an RxPro device or cancels
        // the capture through DeviceControl; starting checks that the device is online, then calls
        // learnIr.
        binding.learn.setOnClickListener {
            hander.removeMessages(112)
            if (learning) {
                binding.learn.setText(this.context.getString(R.string.StartLearning))
                binding.learnTip.visibility = View.INVISIBLE

                if (device.isRxPro) {
                    MultiviewLiveData.sendMsgForMac(
                        MsgCode.addCode2(100024),
                        device.macStr,
                        100024
                    )
                } else {
                    deviceControl.cancelCaptureIr(mac)
                }
            } else {
                binding.learnTip.visibility = View.VISIBLE
                binding.learn.setText(this.context.getString(R.string.Learning))
                // When the device is offline the handler returns before learning is flipped, so
                // the next press takes the start branch again.
                if (deviceControl.isTimeOut(device)) {
                    Toast.makeText(
                        context,
                        this.context.getString(R.string.deviceIsOffline),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                learnIr(device)
            }
            learning = !learning
        }
        binding.test.setOnClickListener {
            testIr(device)
        }
        binding.test.visibility = View.INVISIBLE
        binding.nameEt.requestFocus()

        // Not cancelable, so only the Cancel and OK buttons close the dialog.
        dialog = AlertDialog.Builder(context).setView(binding.root).setCancelable(false).create()
        // Runs on every dismissal, including those from Cancel and OK. After OK, the callback
        // therefore receives the saved key first and then a second call with nulls.
        dialog?.setOnDismissListener {
            PlayerLiveData.get().playAll()
            callback(null, null, 0, 0)
        }
        dialog?.show()

        // A capture still in progress is stopped the same way as the Learn button's stop branch
        // before the dialog closes.
        binding.cancel.setOnClickListener {
            if (learning) {
                //发送结束学习
                if (device.isRxPro) {
                    MultiviewLiveData.sendMsgForMac(
                        MsgCode.addCode2(100024),
                        device.macStr,
                        100024
                    )
                } else {
                    deviceControl.cancelCaptureIr(mac)
                }
            }
            callback(null, null, 0, 0)
            dialog?.dismiss()
        }
        binding.ok.setOnClickListener {
            // An empty name blocks saving and leaves the dialog open.
            if (binding.nameEt.text!!.isEmpty()) {
                Toast.makeText(
                    this.context,
                    this.context.getString(R.string.NameIsEmpty),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            val k = save(selectedType, adapter, device)
            if (k == null) {
                callback.invoke(null, null, 0, 0)
            } else {
                callback.invoke(k.name, k.keyCode, k.cmdType, k.rate)
            }
            dialog?.dismiss()
        }
        // Pairs with playAll in the dismiss listener, so playback resumes however the dialog
        // closes.
        PlayerLiveData.get().pauseAll()
    }

    /**
     * Switching between hex and ASCII clears the typed text, because a string valid in one format
     * is not valid in the other. Reselecting the same format keeps it.
     */
    private val onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, p: Int, id: Long) {
            if (p == 1) {//数值
                binding.rs232.hint = "Hex Data"
                // The listener is removed before it is added so it is never registered twice;
                // ASCII mode only removes it.
                binding.rs232.removeTextChangedListener(customTextWatcher)
                binding.rs232.addTextChangedListener(customTextWatcher)
                if (dataFormateType != 0) {//类型改变，清空输入数据
                    binding.rs232.setText("")
                }
                dataFormateType = 0
                return
            }
            //Ascii
            binding.rs232.hint = "Ascii Data"
            binding.rs232.removeTextChangedListener(customTextWatcher)
            binding.rs232.keyListener = AsciiKeyListener()
            if (dataFormateType != 1) {//类型改变，清空数据
                binding.rs232.setText("")
            }
            dataFormateType = 1
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }

    /**
     * RxPro devices receive the code as an IR KeyModel through sendIrForMultiview. Other devices
     * use DeviceControl.sendIr, and the reply is only logged.
     */
    private fun testIr(device: DeviceInfo) {
        if(device.isRxPro) {
            sendIrForMultiview(device, KeyModel("", irData, 0, 0, 0, "", 0, 0, 0, 0, 0, byteArrayOf(), "", 0))
        } else
        deviceControl.sendIr(device.mac, irData) {
            // Byte 20 of the reply holds the status: 0 and 4 are logged, while other values and
            // replies of 20 bytes or fewer are ignored.
            if (it.size <= 20) {
                return@sendIr
            }
            val data = it[20]
            if (data.toInt() == 0) {

                Log.e("irLearn", "发送 ir 成功")
            } else if (data.toInt() == 4) {

                Log.e("irLearn", "发送 ir 异常")
            }
        }
    }

    /**
     * Turns the form into a KeyModel for the chosen type. It shows a toast and returns null when
     * there is nothing to save or the text cannot be parsed.
     */
    private fun save(cmdType: Int, adapter: IoAdapter, device: DeviceInfo): KeyModel? {
        when (cmdType) {
            0 -> {
                if (irData.isEmpty()) {
                    Toast.makeText(
                        context,
                        this.context.getString(R.string.SaveFailed),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    return null
                }
                return buildKeyModel(irData, 0, cmdType, device)
            }
            3 -> {
                val values = adapter.getIoValues()
                if (values.isEmpty()) {
                    Toast.makeText(context, this.context.getString(R.string.SaveFailed), Toast.LENGTH_SHORT).show()
                    return null
                }
                // With more than 3 IOs, a count byte equal to half the number of values goes in
                // front. For example, 8 values become 9 bytes starting with 4.
                if (ioCount > 3) {
                    val bs = values.toByteArray()
                    val array = ByteArray(values.size + 1)
                    array[0] = (values.size / 2).toByte()
                    System.arraycopy(bs, 0, array, 1, values.size)
                    return buildKeyModel(array, 0, cmdType, device)
                }
                return buildKeyModel(values.toByteArray(), 0, cmdType, device)
            }
            else -> {
                val substring = binding.rs232.text.toString()
                // Hex text is parsed by StringUtil and gives null when invalid; ASCII text is
                // encoded directly.
                val code = if (dataFormateType == 0) {
                    StringUtil.hexStringToByteArray(substring)
                } else {
                    substring.toByteArray(Charsets.US_ASCII)
                }
                val rate = binding.rate.selectedItemPosition
                // Empty text is checked first, so it reports SaveFailed rather than
                // SaveFailedInvalid.
                if (substring.isEmpty()) {
                    Toast.makeText(
                        context,
                        this.context.getString(R.string.SaveFailed),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    return null
                } else if (code == null) {
                    Toast.makeText(
                        context,
                        this.context.getString(R.string.SaveFailedInvalid),
                        Toast.LENGTH_SHORT
                    ).show()
                    return null
                }
                return buildKeyModel(code, rate, cmdType, device)
            }
        }
    }

    /**
     * RxPro devices get a capture request message and rely on handler message 112 for the timeout.
     * Other devices go through captureIr, whose callback parses each reply.
     */
    private fun learnIr(device: DeviceInfo) {
        irState = 1
        if (device.isRxPro) {
            hander.sendEmptyMessageDelayed(112, (second * 1000).toLong())
            val captrueIr = CaptrueIr(second)
            captrueIr.size = 39000
            MultiviewLiveData.sendMsgForMac(
                MsgCode.addCode2(captrueIr, 100011),
                device.macStr,
                100011
            )
            return
        }
        // The callback can fire several times; only replies carrying this device's MAC are
        // considered.
        deviceControl.captureIr(device, device.mac, second) {
            Log.e("irLearn", "收到 ir data:${it.size}")
            println("irLearn mac1:" + device.mac.contentToString())
            var mac = DeviceControl.getMac(it)
            println("irLearn mac2:" + mac.contentToString())
            if (mac.contentEquals(device.mac)) {//判断mac
                // A reply shorter than 10 bytes ends the capture as a timeout, and one shorter
                // than 23 is too short to hold the length field, so it is ignored.
                if (it.size < 10) {
                    hander.post {
                        learnIrTimeOut()
                    }
                    return@captureIr
                }
                if (it.size < 23) {
                    return@captureIr
                }
                // Big-endian length in bytes 21–22: 0x01, 0x2C gives 300, which needs a reply of
                // at least 323 bytes so that bytes 23 to 322 can be copied.
                val size = (it[21].toInt() and 255 shl 8) + (it[22].toInt() and 255)//数据实际长度
                // Codes under 100 bytes, or lengths running past the reply, are skipped without
                // ending the capture.
                if (size >= 100 && size <= it.size - 23) {
                    Log.e("irLearn", "收到 ir data:${it.size},$size")
                    irData = it.copyOfRange(23, 23 + size)
                    // Posted to the main-looper handler so the UI changes run on the main thread,
                    // whatever thread delivers the reply.
                    hander.post {
                        learnIrSuccess()
                    }
                }
            }
        }
    }

    /**
     * 红外学习成功，可进入下一步
     */
    fun learnIrSuccess() {
        // Marks success, swaps the Learn button's text and reveals the Test button.
        irState = 2
        binding.learnTip.visibility = View.INVISIBLE
        binding.learn.text = context.getString(R.string.Success)
        binding.test.text = context.getString(R.string.TestButton)
        binding.test.visibility = View.VISIBLE
    }

    private fun learnIrTimeOut() {
        if (irState != 1) return
        binding.learnTip.visibility = View.INVISIBLE
        binding.learn.text = context.getString(R.string.irLearnTimeout)
        binding.test.visibility = View.INVISIBLE
        // Clears learning so the next Learn press starts a fresh capture instead of sending a
        // stop.
        learning = false
    }


    /**
     * IR codes are handed straight to MultiviewLiveData.sendIr. Other types are wrapped in a
     * UartDataModel with type, baud index and checksum and sent as message 100005. The size print
     * is only a log.
     */
    private fun sendIrForMultiview(rxMutilview: DeviceInfo, keyModel: KeyModel) {
        val uartDataModel = UartDataModel()
        var length = keyModel.keyCode!!.size
        println("send ir size:" + if (rxMutilview.versionData == 0) min(2000, length) else length)
        if (keyModel.cmdType == 0) {
            MultiviewLiveData.sendIr(keyModel.keyCode, rxMutilview.macStr)
            return
        }
        if (keyModel.cmdType == 3) {//gpio
            keyModel.keyCode?.let {
                val size = it.size
                val dest = ByteArray(size)
                // The loop copies the bytes so the rewrite below leaves keyModel.keyCode
                // untouched.
                for (i in 0 until size) {
                    dest[i] = it[i]
                }
                uartDataModel.data = dest//原始数据
            }
            uartDataModel.data?.let {
                var i = 0
                while (i < it.size) {
                    // Each even-index byte becomes 4 minus its value: 1 becomes 3 and 3 becomes 1,
                    // while odd-index bytes are kept.
                    it[i] = (4 - it[i]).toByte()
                    i += 2
                }
            }
        } else {
            uartDataModel.data = keyModel.keyCode
        }
        uartDataModel.type = keyModel.cmdType
        uartDataModel.baudrate = keyModel.rate
        // The checksum adds up the signed bytes and keeps the low byte: [1, 2, 3] gives 6, and
        // [0x7F, 0x02] gives 129, stored as -127.
        var sum = 0
        uartDataModel.data!!.let {
            sum = it.sum()
        }
        uartDataModel.success = sum.toByte()
        println("ir check sum:" + uartDataModel.success)
        MultiviewLiveData.sendMsgForMac(
            MsgCode.addCode2(
                uartDataModel,
                100005
            ), rxMutilview.macStr, 100005
        )
    }

    /**
     * Every key is stamped with the form's name, the device's MAC and name, and the current
     * dataFormateType.
     */
    private fun buildKeyModel(code: ByteArray, rate: Int, cmdType: Int, device: DeviceInfo): KeyModel {
        val keyModel: KeyModel =
            KeyModel(
                binding.nameEt.text.toString(),
                code,
                rate,
                0,
                0,
                "",
                cmdType,
                0,
                0,
                0,
                0,
                device.mac,
                device.name,
                0
            )
        keyModel.dataType = dataFormateType
        return keyModel
    }

    /**
     * 可输入 ascii 字符
     */
    private class RawKeyListener : NumberKeyListener() {
        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_TEXT
        }

        @NonNull
        override fun getAcceptedChars(): CharArray {
            // Shares AsciiKeyListener's character table, so both listeners accept the same keys.
            return AsciiKeyListener.ascii//可用
        }

    }

    /**
     * 限制输入ascii字符
     */
    private class AsciiKeyListener : NumberKeyListener() {
        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_TEXT
        }

        @NonNull
        override fun getAcceptedChars(): CharArray {
            return ascii//可用
        }

        companion object {
            /**
             * The single list of accepted characters for both key listeners; characters outside it
             * cannot be typed into the data field.
             */
            val ascii = charArrayOf(
                '\u0020', '\u0021', '\u0022', '\u0023', '\u0024', '\u0025',
                '\u0026', '\u0027', '\u0028', '\u0029', '\u002A', '\u002B',
                '\u002C', '\u002D', '\u002E', '\u002F', '\u0030', '\u0031',
                '\u0032', '\u0033', '\u0034', '\u0035', '\u0036', '\u0037',
                '\u0038', '\u0039', '\u003A', '\u003B', '\u003C', '\u003D',
                '\u003E', '\u003F', '\u0040', '\u0041', '\u0042', '\u0043',
                '\u0044', '\u0045', '\u0046', '\u0047', '\u0048', '\u0049',
                '\u004A', '\u004B', '\u004C', '\u004D', '\u004E', '\u004F',
                '\u0050', '\u0051', '\u0052', '\u0053', '\u0054', '\u0055',
                '\u0056', '\u0057', '\u0058', '\u0059', '\u005A', '\u005B',
                '\u005C', '\u005D', '\u005E', '\u005F', '\u0060', '\u0061',
                '\u0062', '\u0063', '\u0064', '\u0065', '\u0066', '\u0067',
                '\u0068', '\u0069', '\u006A', '\u006B', '\u006C', '\u006D',
                '\u006E', '\u006F', '\u0070', '\u0071', '\u0072', '\u0073',
                '\u0074', '\u0075', '\u0076', '\u0077', '\u0078', '\u0079',
                '\u007A', '\u007B', '\u007C', '\u007D', '\u007E'
            )
        }
    }
}
