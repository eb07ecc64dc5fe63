/*
 * Wraps the shared MsgUdp as a text messenger. Creating the singleton starts MsgUdp's receive loop
 * on a new thread, and messages go out as broadcasts or unicasts. Received datagrams become
 * Strings for one callback while isRun is set.
 */
package com.valvano.video;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class RxProUdp implements MsgInterface {
    static RxProUdp instance;
    InetAddress inetAddress;
    String localIp = UdpUtil.Companion.getNativeIpAddress();

    /**
     * Each new RxProUdp, including one made after close, starts a receive thread on the current
     * MsgUdp.
     */
    private RxProUdp() {
       new Thread(MsgUdp.getInstance()).start();
    }

    public static RxProUdp getInstance() {
        if (instance == null) {
            instance = new RxProUdp();

        }
      return   instance;
    }

    public void send(String msg) {
        byte[] buf = msg.getBytes(StandardCharsets.UTF_8);
        MsgUdp.getInstance().sendBroadPacket(buf);
    }


    public void startRecv(OnRecvMsg callback) {
        MsgUdp.getInstance().setOnRecvMsgListener(new MsgUdp.OnRecvMsg() {
            @Override
            public void onRecvMsg(byte[] msg, String ip) {
                // After stop or close clears isRun, received datagrams are dropped here instead of
                // reaching the callback.
                if (isRun) {
                    String s = new String(msg, 0, msg.length);
                    callback.onRecvMsg(s, ip);
                }
            }
        });
    }

    public void close(){
        isRun = false;
        instance = null;
        // Clearing both singletons lets the next getInstance rebuild MsgUdp with new sockets and a
        // new receive thread.
        MsgUdp.getInstance().close();
    }
    boolean isRun = true;

    @Override
    public void stop() {
        isRun = false;
    }

    @Override
    public void sendText(String t) {
           send(t);
    }

    @Override
    public void sendText(String t, int tick) {

    }

    public void scan() {
       send("scan");
    }
    @Override
    public void sendText(String ip, String msg) {
        MsgUdp.getInstance().sendMsg(ip, msg);
    }

    public interface OnRecvMsg {
        void onRecvMsg(String msg, String ip);
    }
}
