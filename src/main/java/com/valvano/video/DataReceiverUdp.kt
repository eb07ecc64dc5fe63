/*
 * Receives UDP datagrams on one bound port in a background thread and hands each packet to
 * per-sender handlers stored in two concurrent maps. start() binds the socket and then calls
 * startRecv(), which launches the loop. The loop re-reads multicastSocket and isRun on every pass.
 * stop() releases and clears the handlers and closes the socket, and the blocked receive then ends
 * the loop. The loop's final cleanup runs only in the thread still recorded in recvThread, so a
 * superseded loop never closes a newer loop's socket.
 */
package com.valvano.video

import android.util.Log
import com.valvano.server.h265.VaDataHandle2
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

class DataReceiverUdp {
    // 视频服务端口
    private var mPort = 0
    /**
     * Volatile so the receive thread sees the socket that start() or stop() replaces or nulls.
     */
    @Volatile
    var multicastSocket // 接收数据的socket
            : DatagramSocket? = null

    @Volatile
    var isRun = false

    /**
     * Identifies the live loop; any older thread whose identity no longer matches leaves its loop
     * on the next pass.
     */
    @Volatile
    private var recvThread: Thread? = null
    var receiveBufferSize = 0

    //音频监听回调
    var mAudioCallback: DataReceiver.OnRecvAudio? = null
    var audioEnable = true
    var uid = 0.2
    var timeoutCount = 0
    var length = 6
    /**
     * Starts at -1 and grows by one per receive timeout while running, so the first timeout brings
     * it to 0.
     */
    var lostFrameCount = -1
    var name: String = "default"
    /**
     * Milliseconds, applied as soTimeout only inside start(), so it must be set before start(); it
     * bounds how long the loop waits before re-checking isRun.
     */
    var timeout : Int = 200

    //ip-帧处理
    var dataHandleMap: MutableMap<Byte,VaDataHandle> = ConcurrentHashMap()

    var dataHandleMap2: MutableMap<Byte,VaDataHandle2> = ConcurrentHashMap()

    /**
     * Throws on an empty array because of ip[0]; when a handler already exists for that byte, only
     * its callback is replaced and audioTx is ignored.
     */
    fun addRecv(ip: ByteArray,audioTx: Boolean = false,callback: DataReceiver.OnRecvFrame) {
        println(" datarecv add ${ip.contentToString()}")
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

    /**
     * Only 4-byte arrays are handled; only first-map handlers get release(), while second-map
     * entries are just dropped.
     */
    fun removeRecv(ip: ByteArray) {
        if (ip.size != 4) return
        val dataHandle = dataHandleMap.remove(ip[0])
        dataHandle?.release()
        dataHandleMap2.remove(ip[0])
    }

    @Synchronized
    fun start(port: Int = 5005):Boolean{
        mPort = port
        var socket: DatagramSocket? = null
        try {
            // Creating the socket unbound lets reuseAddress be set before bind(), the only point
            // where it takes effect.
            socket = DatagramSocket(null as SocketAddress?)
            //开启端口复用
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(port))
            multicastSocket = socket
            println("start datarecv upd")
            multicastSocket?.soTimeout = timeout
            multicastSocket?.receiveBufferSize = 100 * 1024 * 1024
            uid = Math.random()
            // If a loop is already running, startRecv() returns at once and that loop picks up the
            // new socket on its next pass.
            startRecv()
        }catch (e:Exception){
            // Any exception returns false; the local socket is closed only when it was never
            // stored in multicastSocket.
            if (multicastSocket !== socket) socket?.close()
            return false
        }
        return true
    }
    @Synchronized
    fun startRecv(): Unit {
        if(isRun) return
        println("datarecv start")
        isRun = true
        val thread = Thread {
            // One 40 KiB buffer is reused for every packet, and handlers get the whole array, not
            // just the received length, so anything they keep must be copied before the next
            // receive overwrites it.
            val receiveBuff = ByteArray(40 * 1024)
            val receivePacket = DatagramPacket(receiveBuff, receiveBuff.size)
            while (isRun && recvThread === Thread.currentThread()) {
                try {
                    multicastSocket?.receive(receivePacket)
                    timeoutCount = 0
                    // Byte index 3 is the last byte of an IPv4 sender; bytes are signed, so an
                    // address byte of 200 becomes the key -56, matching the same signed byte in
                    // ip[0] given to addRecv.
                    val ip = receivePacket.address.address[3]
                    dataHandleMap2[ip]?.onrecvData(receivePacket.data,ip)
                    dataHandleMap[ip]?.onrecvData(receivePacket.data,ip)
                } catch (e: SocketTimeoutException) {
                    if(isRun){
                        ++lostFrameCount
                    }
                } catch (e: Exception) {
                    // When socket is null, isClosed yields null, and != false is then true, so the
                    // loop also exits when the socket is gone.
                    if (!isRun) break
                    Log.e("datarecv", "receive error", e)
                    if (multicastSocket?.isClosed != false) break
                }
            }
            // Inside the lambda, this is the DataReceiverUdp instance, so this block shares the
            // monitor with start(), startRecv() and stop().
            synchronized(this) {
                if (recvThread === Thread.currentThread()) {
                    isRun = false
                    recvThread = null
                    try {
                        multicastSocket?.close()
                        multicastSocket = null
                    }catch (e: Exception) {}
                }
            }
            println("datarecv thread stoped")
        }
        thread.priority = Thread.MAX_PRIORITY
        // Assigned before start() so the identity check passes on the loop's first pass.
        recvThread = thread
        thread.start()
    }
    //5028端口时把数据交给音频回调
    private fun audioTx(data: ByteArray):Boolean{
        if(mPort != 5028) return false
        mAudioCallback?.invoke(data)
        return true
    }

    @Synchronized
    fun stop(){
        // Closing the socket makes a blocked receive throw, and the loop swallows that exception.
        // Handlers are released and cleared first, so packets arriving in between find nothing
        // in either map.
        dataHandleMap.values.forEach { it.release() }
        dataHandleMap.clear()
        dataHandleMap2.clear()
        // recvThread is left set here; the loop's own cleanup clears it once it exits.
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
