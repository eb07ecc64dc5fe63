/*
 * Listens for UDP broadcasts on port 9002 on a background thread and hands each payload, with its
 * sender address, to a callback. start() records the callback and launches the listener unless a
 * socket already exists. stop() only clears isRun. The thread notices this within the 100 ms
 * receive timeout, closes the socket and starts a new listener if start() ran in the meantime.
 * isConnect reports liveness from the socket, the run flag and the timestamps that received
 * packets reset.
 */
package com.valvano.matrix.util;

import android.util.Log;

import com.valvano.video.MsgUdp;
import com.valvano.video.UdpUtil;
import com.valvano.video.command.Command;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class UdpTest {

    private static final String TAG = "CommandUdp";

    private DatagramSocket udpSocket = null;
    InetAddress udpAddress;

    public boolean isRun = true;

    private MsgUdp.OnRecvMsg mCallback;

    private static final int SEND_UDP_PORT = 9002;
    int timeOutCount = 0;
    /**
     * Zeroed on each received packet; isConnect treats 0 as connected.
     */
    public long sendTime = 0;
    public long recvTime = 0;
    public long startTime = 0;
    public void start() {
        start(null);
    }

    /**
     * Also resets the counters and clock, even when a listener is already running.
     */
    public synchronized void start(MsgUdp.OnRecvMsg callback) {
        isRun = true;
        timeOutCount = 0;
        mCallback = callback;
        startTime = System.currentTimeMillis();
        createUdp(callback);
    }


    private void createUdp(final MsgUdp.OnRecvMsg callback) {

        // A socket means a listener is running. That thread keeps delivering to the callback it
        // was created with; a new one takes effect only when the thread relaunches with mCallback.
        if (udpSocket != null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // If binding fails, the thread ends with udpSocket still null, so a later
                    // start() can try again.
                    udpSocket = new DatagramSocket(SEND_UDP_PORT);
                    udpSocket.setBroadcast(true);
                    // The short timeout lets the loop recheck isRun about every 100 ms; timeouts
                    // are caught and ignored.
                    udpSocket.setSoTimeout(100);
                    udpSocket.setReuseAddress(true);
                    udpAddress = InetAddress.getByName(com.valvano.video.LkConfig.broadcastIp);
                } catch (Exception e) {
                    Log.i(TAG, "constructor socketexception", e);
                    return;
                }
                // Fixed once per thread. It filters out this device's own broadcasts and is given
                // to Command for outgoing messages.
                String localIp = UdpUtil.Companion.getNativeIpAddress();
                if(localIp != null)
                    Command.Companion.setLocalIp(localIp);
                Log.i(TAG, "start ");
                byte[] recvBuf = new byte[1024 * 40];
                DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
                while (isRun && udpSocket != null && !udpSocket.isClosed()) {
                    try {
                        if (udpSocket != null) {
                            udpSocket.receive(recvPacket);
                        } else {
                            return;
                        }
                        if (recvPacket.getLength() > 0) {
                            String recvIP = recvPacket.getAddress().getHostAddress();
                            // Ignore our own broadcasts
                            if(localIp != null && localIp.equals(recvIP)) {
                                continue;
                            }
                            // The payload is copied to an exact-length array because recvBuf is
                            // reused by the next receive.
                            byte[] recvdata = new byte[recvPacket.getLength()];
                            System.arraycopy(recvPacket.getData(), 0, recvdata, 0, recvPacket.getLength());
                            String msg = new String(recvdata);
                            if(msg.contains("socketPort")) {
                                Log.i(TAG, "receive msg :" + recvIP + "," + msg);
                            }
                            // Any packet marks the link alive for isConnect and stamps the last
                            // receive time.
                            sendTime = 0;
                            recvTime = System.currentTimeMillis();
                            if (callback != null) {
                                callback.onRecvMsg(recvdata, recvIP);
                            }
                        } else {
                            Log.i(TAG, "receive msg length 0");
                        }
                    } catch (SocketTimeoutException e) {
                    } catch (IOException e) {
                        Log.e(TAG, "run IOException " + this, e);
                    }
                }

                // Holds the same lock as start() and stop(), so a start() cannot fall between
                // closing the socket and checking isRun.
                synchronized (UdpTest.this) {
                    if (udpSocket != null) {
                        udpSocket.close();
                        udpSocket = null;
                    }
                    // A start() that came while this thread was finishing found the socket still
                    // set; listen again for it.
                    if (isRun) {
                        createUdp(mCallback);
                    }
                }
            }
        }.start();
    }


    public synchronized void stop() {
        timeOutCount = 0;
        isRun = false;
    }

    /**
     * True while a socket exists and isRun is set. Otherwise it is true when sendTime is 0 or
     * under 3000 ms old: 2500 ms gives true, 3500 ms gives false.
     */
    public boolean isConnect() {
        if (udpSocket != null && isRun) {
            return true;
        }
        if (sendTime == 0) return true;
        if (System.currentTimeMillis() - sendTime < 3000) {
            return true;
        }
        return false;
    }
}
