/*
 * Sends and receives UDP datagrams through one shared instance. Unicast sends run on a thread pool
 * through a sender socket, which targets PORT by default. Broadcasts and the port-specific sendMsg
 * go out through the socket bound to RecvPORT. run is the receive loop and needs its own thread;
 * it passes a trimmed copy of each datagram, with the sender's IP string, to the single registered
 * listener. close stops that loop and the pool and drops the shared instance, so the next
 * getInstance starts afresh.
 */
package com.valvano.video;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MsgUdp implements Runnable {
    private static final String TAG = "MsgUdp";
    /**
     * Cleared by close, so a getInstance after close builds a new instance with new sockets and a
     * new pool.
     */
    static private MsgUdp instansce = null;
    public static final int TIMEOUT = 3;
    private static final long TIME_OUT_CLOSE = 30;
    private static final long TIME_OUT_THREE = 3;
    static public final int PORT = 9007;
    static public final int RecvPORT = 9006;
    /**
     * Left unbound, so the system picks a local port on its first send; close sets it to null, and
     * tasks still queued then skip sending.
     */
    private  DatagramSocket udpSocketSender = null;
    private DatagramSocket mDatagramSocket;
    private volatile boolean mIsRecvData = true;
    private String localIp = "";
    /**
     * Up to four core threads are kept; extra threads, up to ten, start only once the 100-slot
     * queue is full, and beyond that execute throws RejectedExecutionException.
     */
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
            4, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(100));
    private OnRecvMsg mOnRecvMsg;
    private boolean mIsRecMsg;

    private MsgUdp() {
        try {
            mDatagramSocket = new DatagramSocket(null);
            mDatagramSocket.setBroadcast(true);
            // The timeout makes receive return every 3 s when there is no traffic, so the loop can
            // notice mIsRecvData turning false.
            mDatagramSocket.setSoTimeout(3000);
            mDatagramSocket.setReuseAddress(true);
            mDatagramSocket.bind(new InetSocketAddress(RecvPORT));
            udpSocketSender = new DatagramSocket(null);
            udpSocketSender.setBroadcast(true);
            udpSocketSender.setSoTimeout(1000);
            udpSocketSender.setReuseAddress(true);
            localIp = UdpUtil.Companion.getNativeIpAddress();
        } catch (SocketException e1) {
            // On failure the instance is still created, with whatever sockets were set up before
            // the exception.
            Log.i(TAG, "constructor socketexception", e1);
            return;
        }
    }

    static public MsgUdp getInstance() {
        if (null == instansce) {
            instansce = new MsgUdp();
        }
        return instansce;
    }

    /**
     * Queues the send of pos bytes, starting at offset i, to ia on PORT and returns at once; a
     * null address queues nothing, and send errors are dropped inside the task.
     */
    public void sendPacket(final InetAddress ia, final byte[] bytes, final int i, final int pos) {
        if (ia == null) {
            return;
        }
        threadPoolExecutor.execute(
                new Runnable() {

                    @Override
                    public void run() {
                        try {
                            DatagramPacket pack = new DatagramPacket(bytes, i, pos, ia, PORT);
                            if (udpSocketSender != null) {
                                udpSocketSender.send(pack);
                            }
                        } catch (Exception e1) {
                        }
                    }
                });

    }

    public void sendPacket(final String ip, final byte[] bytes, final int i, final int pos) {
        sendPacket(ip, bytes, i, pos, PORT);
    }

    public void sendPacket(final String ip, final byte[] bytes, final int port) {
        sendPacket(ip, bytes, 0, bytes.length, port);
    }

    /**
     * Name resolution also happens on the pool thread, so the caller does not wait for it.
     */
    public void sendPacket(final String ip, final byte[] bytes, final int i, final int pos, int port) {
        threadPoolExecutor.execute(
                new Runnable() {

                    @Override
                    public void run() {
                        try {
                            DatagramPacket pack = new DatagramPacket(bytes, i, pos, InetAddress.
                                    getByName(ip), port);
                            if (udpSocketSender != null) {
                                udpSocketSender.send(pack);
                            }
                        } catch (Exception e1) {
                        }
                    }
                });
    }

    public void sendBroadPacket(final byte[] bytes){
        sendBroadPacket(bytes,PORT);
    }

    /**
     * Sends the whole array to LkConfig.broadcastIp on the given port from the RecvPORT socket, so
     * the datagram's source port is 9006; failures are only logged.
     */
    public void sendBroadPacket(final byte[] bytes,int port) {
        threadPoolExecutor.execute(
                new Runnable() {

                    @Override
                    public void run() {
                        try {
                            int byteCount = bytes.length;
                            InetAddress host = InetAddress.getByName(LkConfig.broadcastIp);
                            DatagramPacket packet = new DatagramPacket(bytes, 0,
                                     byteCount, host, port);

                            mDatagramSocket.send(packet);
                        } catch (SocketException e2) {
                            Log.w(TAG, "sendPacket SocketException ", e2);
                        } catch (Exception e2) {
                            Log.w(TAG, "sendPacket exception", e2);
                        }
                    }
                });

    }


    public void sendMsg(String ip, String msg) {
        try {
            sendMsg(InetAddress.getByName(ip), msg);
        } catch (UnknownHostException e) {
            Log.e(TAG, "sendMsg exception", e);
        }
    }

    /**
     * Unlike the other sends, this resolves the name and sends on the caller's thread, through the
     * RecvPORT socket, using the platform default charset.
     */
    public void sendMsg(String ip, String msg,int port) {
        try {
            Log.i("MsgUdp","sendMsg "+msg);
            byte[] bytes = msg.getBytes();
            DatagramPacket packet = new DatagramPacket(bytes, 0, bytes.length, InetAddress.getByName(ip), port);
            mDatagramSocket.send(packet);
        } catch (UnknownHostException e) {
            Log.e(TAG, "sendMsg exception", e);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendMsg(InetAddress ia, String msg) {
        byte[] bytes = msg.getBytes();

        sendPacket(ia,msg.getBytes(),0,bytes.length);
    }


    /**
     * The receive socket is not closed here; the receive loop closes it once it sees the flag,
     * within its 3 s receive timeout.
     */
    public void close(){
        mIsRecvData = false;
        if(null != udpSocketSender && !udpSocketSender.isClosed()){
            udpSocketSender.close();
            udpSocketSender  = null;
        }
        // shutdown lets already queued tasks run, but any later send on this instance is rejected
        // with RejectedExecutionException.
        threadPoolExecutor.shutdown();
        Log.i(TAG,"close");
        instansce = null;
    }

    /**
     * Waits for datagrams on RecvPORT until close clears mIsRecvData or the socket is closed;
     * timeouts and other IOExceptions just start the next wait.
     */
    public void run() {
        Log.i(TAG,"start ");
        byte[] arrayOfByte = new byte[40 * 1024];
        while(mIsRecvData) {
            if (mDatagramSocket.isClosed()) {
                break;
            }
            try {
                if (null !=  mDatagramSocket) {
                    DatagramPacket localDatagramPacket = new DatagramPacket(arrayOfByte, arrayOfByte.length);
                    mDatagramSocket.receive(localDatagramPacket);
                    int packetSize = localDatagramPacket.getLength();
                    if (0 < packetSize) {
                        final String serialNo = localDatagramPacket.getAddress().getHostAddress();

                        // ignore our own broadcasts (localIp is null on a machine with no network
                        // address but loopback)
                        if (serialNo.equals(localIp)) {
                            continue;
                        }

                        if(null != mOnRecvMsg){
                            // Copies only the received bytes, so the listener keeps valid data
                            // after the buffer is reused; the callback runs on this receive
                            // thread.
                            mOnRecvMsg.onRecvMsg(Arrays.copyOfRange(localDatagramPacket.getData(),0,packetSize), serialNo);
                        }
                    }else{
                        Log.i(TAG,"receive msg length 0");
                    }
                }

            } catch (IOException io) {
            }
        }
        if(null != mDatagramSocket){
            mDatagramSocket.close();
        }
    }



    /**
     * Only one listener is kept; a later call replaces it, and null stops delivery.
     */
    public void setOnRecvMsgListener(OnRecvMsg onRecv) {
        mOnRecvMsg = onRecv;
    }


    public  interface OnRecvMsg{
        void onRecvMsg(byte[] bytes, String ip);
    }

}
