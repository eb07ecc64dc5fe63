package com.valvano.video

import android.util.Log
import com.valvano.server.h265.VaDataHandle2
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException

/**
 * Receives UDP datagrams on one port and hands each one to the handler registered for its sender,
 * looked up by a single address byte.
 */
class DataReceiverUdp {
    // 视频服务端口
    private var mPort = 0
    var multicastSocket // 接收数据的socket
            : DatagramSocket? = null

    var isRun = false
    var receiveBufferSize = 0

    //音频监听回调
    var mAudioCallback: DataReceiver.OnRecvAudio? = null
    var audioEnable = true
    var uid = 0.2
    var timeoutCount = 0
    var length = 6
    var lostFrameCount = -1
    var name: String = "default"
    var timeout : Int = 200

    //ip-帧处理
    var dataHandleMap = mutableMapOf<Byte,VaDataHandle>()

    var dataHandleMap2 = mutableMapOf<Byte,VaDataHandle2>()

    fun addRecv(ip: ByteArray,audioTx: Boolean = false,callback: DataReceiver.OnRecvFrame) {
        println(" datarecv add ${ip.contentToString()}")
        // Handlers are keyed by the first byte of ip only. A second registration with the same
        // first byte keeps the existing handler and only swaps its callback.
        if(dataHandleMap[ip[0]] == null){
            val vaDataHandle = VaDataHandle(audioTx,ip)
            vaDataHandle.mCallback=callback
            dataHandleMap[ip[0]] = vaDataHandle
        }else{
            dataHandleMap[ip[0]]?.mCallback=callback
        }

    }

    fun addRecv2(ip: ByteArray,callback: VaDataHandle2.OnRecvFrame) {
        println(" datarecv add ${ip.contentToString()}")
        if(dataHandleMap2[ip[0]] == null){
            val vaDataHandle = VaDataHandle2(false,ip)
            vaDataHandle.mCallback=callback
            dataHandleMap2[ip[0]] = vaDataHandle
        }else{
            dataHandleMap2[ip[0]]?.mCallback=callback
        }

    }

    fun removeRecv(ip: ByteArray) {
        // Any address that is not 4 bytes long is ignored.
        if (ip.size != 4) return
        val dataHandle = dataHandleMap.remove(ip[0])
        dataHandle?.release()
    }

    fun start(port: Int = 5005):Boolean{
        mPort = port
        try {
            multicastSocket = DatagramSocket(port)
            println("start datarecv upd")
            //开启端口复用
            multicastSocket?.reuseAddress = true
            // Each receive waits at most timeout ms (200 by default), so the loop rechecks isRun
            // at least that often.
            multicastSocket?.soTimeout = timeout
            // The buffer size is only a request, and the OS may grant less.
            multicastSocket?.receiveBufferSize = 100 * 1024 * 1024
            uid = Math.random()
            startRecv()
        }catch (e:Exception){
            return false
        }
        return true
    }
    fun startRecv(): Unit {
        if(isRun) return
        println("datarecv start")
        isRun = true
        val thread = Thread {
            // Datagrams longer than 40 KB are truncated. The same buffer is reused for every
            // packet and passed whole, not trimmed to the received length.
            val receiveBuff = ByteArray(40 * 1024)
            val receivePacket = DatagramPacket(receiveBuff, receiveBuff.size)
            while (isRun) {
                try {
                    multicastSocket?.receive(receivePacket)
                    timeoutCount = 0
                    // Dispatch uses the last byte of the sender's IPv4 address.
                    val ip = receivePacket.address.address[3]
                    dataHandleMap2[ip]?.onrecvData(receivePacket.data,ip)
                    dataHandleMap[ip]?.onrecvData(receivePacket.data,ip)
                } catch (e: SocketTimeoutException) {
                    // lostFrameCount starts at -1 and rises by one for each timeout while running.
                    if(isRun){
                        ++lostFrameCount
                    }
                } catch (e: Exception) {
                }
            }
            // Closing here as well as in stop does no harm, because closing a DatagramSocket a
            // second time has no effect.
            try {
                multicastSocket?.close()
                multicastSocket = null
            }catch (e: Exception) {}
            println("datarecv thread stoped")
        }
        thread.priority = Thread.MAX_PRIORITY
        thread.start()
    }
    //5028端口时把数据交给音频回调
    private fun audioTx(data: ByteArray):Boolean{
        // Only a receiver bound to port 5028 passes data to the audio callback.
        if(mPort != 5028) return false
        mAudioCallback?.invoke(data)
        return true
    }

    fun stop(){
        // Closing the socket makes a blocked receive throw, and the loop swallows that exception.
        // Handlers are cleared first, so packets arriving in between find nothing in
        // dataHandleMap.
        dataHandleMap.clear()
        isRun = false
        try {
            println("datarecv stop")
            multicastSocket?.close()
            multicastSocket = null
        }catch (e: Exception) {}
    }

    fun release(){
        Log.e("datarecv", "release ")
        this.stop()
    }

}
