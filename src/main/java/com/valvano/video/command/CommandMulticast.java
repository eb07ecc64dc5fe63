/*
 * Runs a UDP multicast channel for command messages. start spawns a thread that joins the group on
 * MULTICAST_PORT, opens a second multicast socket for sending, and loops receiving packets,
 * passing those from other hosts to the callback. The receive loop uses a 100 ms timeout so it can
 * notice isRun or a newer generation, then leaves the group and closes. send writes through the
 * send socket to SEND_PORT or through the receive socket to a given port. isConnect judges
 * liveness from sendTime, which send sets and each received packet clears.
 */
package com.valvano.video.command;

import com.valvano.video.MsgUdp;
import com.valvano.video.UdpUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class CommandMulticast {

    private static final String TAG = "CommandUdp";
    private static final int SEND_PORT = 9003;
    private static final String MULTICAST_IP = "239.255.46.39";
    InetAddress inetAddress;
    InetAddress udpAddress;
    private MsgUdp.OnRecvMsg mCallback;
    public volatile boolean isRun = true;
    /**
     * Bumped by each start; a receive thread keeps running only while its captured value still
     * matches, so a restart ends the older thread within one timeout.
     */
    private volatile int generation = 0;

    public static int MULTICAST_PORT = 9199;

    private MulticastSocket multicastSocket = null;
    private MulticastSocket sendSocket = null;

    public void start() {
        start(mCallback);
    }

    /**
     * Counts receive timeouts since the last packet from another host; start and stop also reset
     * it.
     */
    int timeOutCount = 0;
    public long sendTime = 0;
    public long recvTime = 0;
    public long startTime = 0;

    public void start(MsgUdp.OnRecvMsg callback) {
        isRun = true;
        final int gen = ++generation;
        timeOutCount = 0;
        mCallback = callback;
        startTime = System.currentTimeMillis();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    inetAddress = InetAddress.getByName(MULTICAST_IP);
                } catch (UnknownHostException e) {
                    throw new RuntimeException(e);
                }

                MulticastSocket socket = null;
                try {
                    System.out.println("udp socket start");
                    socket = new MulticastSocket(MULTICAST_PORT);
                    // Published so send(content, port) can reuse the receiving socket.
                    multicastSocket = socket;
                    socket.setTimeToLive(10);
                    // The short timeout makes receive return regularly so the loop can recheck
                    // isRun and generation.
                    socket.setSoTimeout(100);
                    socket.joinGroup(inetAddress);
                    recvTime = System.currentTimeMillis();
                    // If the send socket cannot be created, sendSocket stays null and isConnect
                    // reports false.
                    createSendSocket();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (socket != null) {
                        socket.close();
                    }
                    return;
                }

                // Datagrams longer than 40 KiB are truncated to this buffer.
                byte[] receiveBuffer = new byte[1024 * 40];//40K
                String localIAddress = UdpUtil.Companion.getNativeIpAddress();

                DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length, inetAddress, MULTICAST_PORT);
                while (isRun && gen == generation) {
                    try {
                        socket.receive(packet);
                        String address = packet.getAddress().getHostAddress();
                        // Copied out because the next receive overwrites the shared buffer.
                        byte[] data = Arrays.copyOfRange(packet.getData(), 0, packet.getLength());

                        // ignore packets sent by this device
                        if (localIAddress != null && !localIAddress.equals(address)) {
                            // A packet from another host resets the timeout count and clears
                            // sendTime, so isConnect sees the link as live again; if the local
                            // address is unknown, every packet is ignored.
                            timeOutCount = 0;
                            sendTime = 0;
                            recvTime = System.currentTimeMillis();

                            // Uses the callback captured by this start, so a later start with
                            // another callback affects only the newer thread.
                            if (callback != null) {
                                callback.onRecvMsg(data, address);
                            }
                        }
                    } catch (SocketTimeoutException ignored) {
                        timeOutCount++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (socket != null) {
                    try {
                        socket.leaveGroup(inetAddress);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socket.close();
                    System.out.println("socket close");
                }
            }
        }).start();
    }

    /**
     * Closes the send socket at once, trying to leave the group first and closing even if that
     * throws; the receive thread closes its own socket after its current receive times out, up to
     * 100 ms later.
     */
    public synchronized void stop() {
        timeOutCount = 0;
        try {
            if (sendSocket != null && !sendSocket.isClosed()) {
                System.out.println("sendSocket colse");
                try {
                    sendSocket.leaveGroup(inetAddress);
                } finally {
                    sendSocket.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        isRun = false;
    }

    private void createSendSocket() {
        try {
            // Bound to local port 9999 with a 1 s timeout, separate from the receiving socket.
            sendSocket = new MulticastSocket(9999);
            sendSocket.setTimeToLive(10);
            sendSocket.setSoTimeout(1000);
            sendSocket.joinGroup(inetAddress);
            System.out.println("sendSocket join");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * False without a send socket; true if nothing was sent since the last received packet;
     * otherwise true only within 3 s of that first send. Example: a send at t=0 with no reply
     * gives true at 2.9 s and false at 3 s.
     */
    public boolean isConnect() {
        if (sendSocket == null) {
            return false;
        }

        if (sendTime == 0) {
            return true;
        }

        return System.currentTimeMillis() - sendTime < 3 * 1000;
    }

    public void send(byte[] content) {
        DatagramPacket packet = new DatagramPacket(content, content.length, inetAddress, SEND_PORT);
        try {
            // Only the first send after a reply stamps the time, so the 3 s window counts from the
            // oldest unanswered send.
            if (sendTime == 0) {
                sendTime = System.currentTimeMillis();
            }
            if (sendSocket != null) {
                sendSocket.send(packet);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends to the given port on the group address through the receiving socket; nothing is sent
     * before that socket exists, and send errors are dropped.
     */
    public void send(byte[] content, int port) {

        DatagramPacket packet = new DatagramPacket(content, content.length, inetAddress, port);
        try {
            if (multicastSocket != null) {
                if (sendTime == 0) {
                    sendTime = System.currentTimeMillis();
                }
                multicastSocket.send(packet);
            }
        } catch (IOException ignored) {
        }
    }

    public void send(byte[] content, InetAddress inetAddress) {
    }
}
