/*
 * Keeps one process-wide registry of matrix devices and republishes their messages to LiveData
 * observers. Devices are found two ways: the startScan loop broadcasts over UdpSocketClient and
 * passes each reply to handMsg, and connectServer opens websocket clients whose messages take the
 * same route. handMsg turns device-info replies into DeviceInfo entries, a per-IP MsgSender and a
 * MAC-to-IP mapping, which the static command methods then use to address UDP sends by MAC. The
 * scan loop drops devices that stay silent for over five seconds, and release stops everything and
 * nulls the singleton so get() builds a fresh one.
 */
package com.valvano.matrix.util;

import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valvano.matrix.livedata.IrLiveData;
import com.valvano.matrix.livedata.PlayinfoLiveData;
import com.valvano.matrix.socket.JWebSocketClient;
import com.valvano.matrix.socket.WebSocketCallback;
import com.valvano.server.mode.IpModel;
import com.valvano.video.MsgInterface;
import com.valvano.video.command.DeviceControl;
import com.valvano.video.command.DeviceInfo;
import com.valvano.video.model.Acount;
import com.valvano.video.model.BaseMsgMode;
import com.valvano.video.model.CaptureIrRsp;
import com.valvano.video.model.MsgCode;
import com.valvano.video.model.PlayerInfo;
import com.valvano.video.udp.UdpSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MultiviewLiveData extends LiveData<BaseMsgMode> {
    /**
     * Every static method below returns early while this is null, that is, before get() or after
     * release().
     */
    private static MultiviewLiveData sInstance;
    private HashMap<String, JWebSocketClient> clients = new HashMap<>();
    /**
     * The same clients keyed by bare IP, read only by getClientForIp.
     */
    private final HashMap<String, JWebSocketClient> clientsIp = new HashMap<>();
    /**
     * One DeviceInfo per source string handMsg receives, which is the sender IP for UDP replies.
     * handMsg's put and the scan sweep both lock this map.
     */
    private HashMap<String, DeviceInfo> deviceInfos = new HashMap<>();

    Gson gson = new Gson();

    public UdpSocketClient udpUtil = new UdpSocketClient();
    /**
     * Raw play-info JSON per source key, filled by the 100015 case of handMsg and read back with
     * the same key through getPlayInfo.
     */
    public HashMap<String, String> playinfos = new HashMap<>();

    /**
     * Guards startScan against a second loop and is the loop's run condition; release sets it
     * false.
     */
    boolean isStart = false;

    /**
     * Last time any UDP packet arrived from each IP; isTimeOut compares the current time against
     * it.
     */
    ConcurrentHashMap<String, Long> ipMap = new ConcurrentHashMap<>();
    /**
     * A UDP-backed sender per device IP, created the first time that IP reports device info.
     */
    ConcurrentHashMap<String, MsgSender> senders = new ConcurrentHashMap<>();
    /**
     * Maps MAC to IP and is written together with the sender, so the MAC-addressed methods can
     * find where to send.
     */
    ConcurrentHashMap<String, String> macIpMap = new ConcurrentHashMap<>();

    private MultiviewLiveData() {
    }

    /**
     * Synchronized so threads that call at the same moment get one instance. After release(), the
     * next call creates a new, empty instance.
     */
    public static synchronized MultiviewLiveData get() {
        if (sInstance == null) {
            sInstance = new MultiviewLiveData();
        }

        return sInstance;
    }

    public void connectServer(String ip, int port) {
        String uri = "ws://" + ip + ":" + port;
        // An open client for this exact host and port is reused. A closed or unregistered client
        // is replaced by a new connection.
        if (clients.containsKey(uri)) {
            JWebSocketClient client = clients.get(uri);
            if (client != null && client.isOpen()) {
                return;
            }
        }

        URI uri1 = URI.create(uri);
        Log.e("LiveData", "JWebSocketClient start connect");
        JWebSocketClient newClient = new JWebSocketClient(uri1);
        newClient.setCallback(new WebSocketCallback() {
            @Override
            public void onOpen() {

                // Registered only here, on open, so a socket that never opens is never in clients
                // or clientsIp.
                clients.put(uri1.toString(), newClient);
                clientsIp.put(ip, newClient);
                // Asks the device for its 100015 message as soon as the link is up; handMsg stores
                // the reply in playinfos.
                newClient.send(MsgCode.addCode2("", 100015));
            }

            @Override
            public void onClose(int closeCode, String reason, boolean p) {

                Log.e("LiveData", "JWebSocketClient onClose:" + closeCode);
                // Both arguments are the same URI string. close() clears every client, not just
                // this one.
                close(uri1.toString(), uri, closeCode);
            }

            @Override
            public void onMessage(String s, int msg, String msg1) {
                handMsg(s, msg, msg1);
            }
        });
        newClient.connect();
    }

    public String getPlayInfo(String uri1) {
        return playinfos.get(uri1);
    }

    /**
     * Dispatches one message by its code. s identifies the source (the UDP sender IP, or the
     * string a websocket client passes) and msg1 is the JSON payload. Codes not listed here are
     * ignored.
     */
    private void handMsg(String s, int msg, String msg1) {
        DeviceInfo deviceInfo;
        switch (msg) {
            case -100:
                // Posted only for a client that is still registered, so a second close for a
                // source already removed is dropped.
                if (clients.containsKey(s)) {
                    Log.e("LiveData", "JWebSocketClient SokcetClose");
                    BaseMsgMode msgMode = new BaseMsgMode();
                    msgMode.code = msg;
                    msgMode.data = msg1;
                    postValue(msgMode);
                    clients.remove(s);
                }

                break;
            case 100006:
            case 100013:
                try {
                    // Bad JSON, a null result or a missing MAC leave all maps untouched. This
                    // keeps a non-null MAC on every stored DeviceInfo, which the sort in
                    // getDeviceList relies on.
                    deviceInfo = gson.fromJson(msg1, DeviceInfo.class);
                } catch (JsonSyntaxException e) {
                    Log.e("LiveData", "invalid device info from " + s);
                    break;
                }
                if (deviceInfo == null || deviceInfo.getMacStr() == null) {
                    break;
                }
                String ip = uriToIp(s);
                if (ip != null) {
                    deviceInfo.setIpAddr(ip);
                }

                // Only the first report from an IP creates its sender and MAC mapping. A later
                // report from the same IP with a different MAC does not update macIpMap.
                if (!senders.containsKey(ip)) {
                    senders.put(ip, new MsgSender(ip));
                    macIpMap.put(deviceInfo.getMacStr(), ip);
                }

                // A device that already has a manager name is asked for its 100017 message, routed
                // by its MAC through the mapping just written.
                if (deviceInfo.getManagerName() != null && (!deviceInfo.getManagerName().isEmpty())) {
                    sendMsgForMac(MsgCode.addCode2(new Object(), 100017), deviceInfo.getMacStr(), 100017);
                }

            {
                synchronized (deviceInfos) {
                    // Replaces any earlier entry for the same source, so repeated reports keep one
                    // DeviceInfo per key.
                    deviceInfos.put(s, deviceInfo);
                }
                DeviceControl.Companion.get().addDevice(deviceInfo);

                BaseMsgMode msgMode = new BaseMsgMode();
                msgMode.code = msg;
                msgMode.data = msg1;
                // postValue is used because this runs on socket or scan threads. Observers get the
                // raw JSON in data, not the parsed object.
                postValue(msgMode);
            }
            break;
            case 100012:
                // IR capture results go to IrLiveData rather than to this LiveData's observers.
                CaptureIrRsp captureIrRsp = new Gson().fromJson(msg1, CaptureIrRsp.class);
                IrLiveData.get().setNewMsg(captureIrRsp);
                break;
            case 100026:
                captureIrRsp = new CaptureIrRsp();
                // Code 100026 carries no payload here; observers see an empty response marked with
                // that type.
                captureIrRsp.type = 100026;
                IrLiveData.get().setNewMsg(captureIrRsp);
                break;
            case 100015:
                playinfos.put(s, msg1);
                // PlayinfoLiveData gets only the source key; observers fetch the JSON with
                // getPlayInfo.
                PlayinfoLiveData.get().setNewMsg(s);

                break;

        }
    }

    private String uriToIp(String s) {
        if (s.startsWith("ws://")) {
            String uri1 = s.substring("ws://".length());
            String[] strings = uri1.split(":");
            if (strings.length > 0) {
                uri1 = strings[0];
            }
            return uri1;
        } else {
            return s;
        }
    }

    /**
     * Returns the live map rather than a copy, or null before the singleton exists.
     */
    public static Map<String, DeviceInfo> getDevices() {
        if (sInstance == null) {
            return null;
        }

        return sInstance.deviceInfos;
    }

    public static void sendMsgForMac(String msg, String mac, int msgCode) {
        if (sInstance == null) {
            return;
        }

        // Sends over UDP when the MAC is known, then always also through sendMsg with an empty
        // key. getClient resolves that key to the first websocket client when no sender is stored
        // under it.
        String s = sInstance.macIpMap.get(mac);
        if (s != null) {
            sInstance.udpUtil.sendText(msgCode, msg, s);
        }
        sendMsg(msg, "");
    }

    public static void sendIr(byte[] data, String mac) {
        if (sInstance == null) {
            return;
        }

        // An unknown MAC sends nothing; IR data has no websocket path.
        String s = sInstance.macIpMap.get(mac);
        if (s != null) {
            sInstance.udpUtil.sendIr(s, data);
        }
    }

    public static void setDeviceCount(Acount acount, String mac) {
        if (sInstance == null) {
            return;
        }
        // getDeviceInfo returns the first entry of an unordered HashMap whatever key is passed, so
        // with several devices the one updated here is not tied to mac.
        DeviceInfo selected = sInstance.getDeviceInfo("");
        if (selected == null) {
            return;
        }
        selected.setSysName(acount.getName());
        selected.setSysPwd(acount.getPwd());

        selected.setManagerName(acount.getAdmin());
        selected.setManagerPwd(acount.getAdminPwd());

        selected.setCrc(acount.getCrc());

        // The local copy already holds the new account whether or not the device ever receives the
        // 1000018 message.
        sendMsgForMac(MsgCode.addCode2(acount, 1000018), mac, 1000018);
    }

    public static void addDeviceCount(Acount acount) {

        if (sInstance == null) {
            return;
        }

        Map<String, DeviceInfo> deviceInfos = sInstance.deviceInfos;
        UdpSocketClient udpUtil = sInstance.udpUtil;

        Set<Map.Entry<String, DeviceInfo>> entries = deviceInfos.entrySet();
        // Sends 1000020 to every stored device whose manager name and password match the account's
        // admin pair, using the map key as the UDP destination.
        for (Map.Entry<String, DeviceInfo> entry : entries) {

            DeviceInfo value = entry.getValue();
            if (value.getManagerName() != null && value.getManagerName().equals(acount.getAdmin()) && value.getManagerPwd().equals(acount.getAdminPwd())) {
                udpUtil.sendText(1000020, MsgCode.addCode2(acount, 1000020), entry.getKey());
            }
        }
    }

    public static void delDeviceCount(Acount acount) {

        if (sInstance == null) {
            return;
        }

        Map<String, DeviceInfo> deviceInfos = sInstance.deviceInfos;
        UdpSocketClient udpUtil = sInstance.udpUtil;

        Set<Map.Entry<String, DeviceInfo>> entries = deviceInfos.entrySet();
        // Uses the same match as addDeviceCount(Acount) but sends 1000022.
        for (Map.Entry<String, DeviceInfo> entry : entries) {

            DeviceInfo value = entry.getValue();
            if (value.getManagerName() != null && value.getManagerName().equals(acount.getAdmin()) && value.getManagerPwd().equals(acount.getAdminPwd())) {
                udpUtil.sendText(1000022, MsgCode.addCode2(acount, 1000022), entry.getKey());
            }
        }
    }

    public static void addDeviceCount(Acount acount, String mac) {
        if (sInstance == null) {
            return;
        }

        String s = sInstance.macIpMap.get(mac);
        // A known MAC is sent to directly, with no credential check. Otherwise the first stored
        // device must match the admin pair, and because mac then has no IP, sendMsgForMac reaches
        // only the websocket path.
        if (s != null && !s.isEmpty()) {
            sInstance.udpUtil.sendText(1000020, MsgCode.addCode2(acount, 1000020), s);
        } else {
            DeviceInfo selected = sInstance.getDeviceInfo("");
            if (selected != null && selected.getManagerName() != null && selected.getManagerName().equals(acount.getAdmin()) && selected.getManagerPwd().equals(acount.getAdminPwd())) {
                sendMsgForMac(MsgCode.addCode2(acount, 1000020), mac, 1000020);
            }
        }
    }

    public static void delDeviceCount(Acount acount, String mac) {
        if (sInstance == null) {
            return;
        }

        String s = sInstance.macIpMap.get(mac);
        // Follows addDeviceCount(Acount, String), with code 1000022.
        if (s != null && !s.isEmpty()) {
            sInstance.udpUtil.sendText(1000022, MsgCode.addCode2(acount, 1000022), s);
        } else {
            DeviceInfo selected = sInstance.getDeviceInfo("");
            if (selected != null && selected.getManagerName() != null && selected.getManagerName().equals(acount.getAdmin()) && selected.getManagerPwd().equals(acount.getAdminPwd())) {
                sendMsgForMac(MsgCode.addCode2(acount, 1000022), mac, 1000022);
            }
        }
    }

    public static void setVol(int vol) {
        if (sInstance == null) {
            return;
        }
        Map<String, DeviceInfo> deviceInfos = sInstance.deviceInfos;

        Set<Map.Entry<String, DeviceInfo>> entries = deviceInfos.entrySet();
        // Only the local DeviceInfo copies change; no message goes to any device.
        for (Map.Entry<String, DeviceInfo> entry : entries) {
            entry.getValue().setVolNum(vol);
        }
    }

    public static void setDeviceCount(Acount oldAcount, Acount acount, String mac) {
        if (sInstance == null) {
            return;
        }
        DeviceInfo selected = sInstance.getDeviceInfo("");
        if (selected == null) {
            return;
        }

        // The new account is applied only when the old name and password match the first stored
        // device's system credentials; otherwise nothing is sent.
        if (oldAcount.getName().equals(selected.getSysName()) && oldAcount.getPwd().equals(selected.getSysPwd())) {
            selected.setSysName(acount.getName());
            selected.setSysPwd(acount.getPwd());

            selected.setManagerName(acount.getAdmin());
            selected.setManagerPwd(acount.getAdminPwd());

            selected.setCrc(acount.getCrc());

            sendMsgForMac(MsgCode.addCode2(acount, 1000018), mac, 1000018);
        }

    }

    public static void getDeviceInfoFromRxPro(String mac) {
        if (sInstance == null) {
            return;
        }

        // Requests the 100015, 100013 and 100017 messages in that order. handMsg handles the
        // 100015 and 100013 replies when they come back.
        sendMsgForMac(MsgCode.addCode2(new Object(), 100015), mac, 100015);
        sendMsgForMac(MsgCode.addCode2(new Object(), 100013), mac, 100013);
        sendMsgForMac(MsgCode.addCode2(new Object(), 100017), mac, 100017);
    }

    public static void sendMsg(String s, String ip) {
        if (sInstance == null) {
            return;
        }
        // getClient picks the UDP sender for ip, or else the first websocket client.
        MsgInterface client = sInstance.getClient(ip);
        if (client != null) {
            Log.e("MsgLive", "send msg :" + s);
            client.sendText(s);
        }

    }

    public static void sendMsg(String s, DeviceInfo ip) {
        if (sInstance == null) {
            return;
        }
        sendMsg(s, ip.getIpAddress());
    }

    public void release() {
        this.isStart = false;
        // The list is copied before closing because each close can fire onClose, which clears
        // clients while the loop would otherwise still be iterating it.
        for (JWebSocketClient client : new ArrayList<>(clients.values())) {
            client.close();
        }
        clients.clear();
        deviceInfos.clear();
        // After this, every static method does nothing until get() is called again. Setting
        // isStart false above ends the scan loop after its current pass.
        sInstance = null;
        udpUtil.stop();
    }

    public void clear() {
        // Keys are collected first and removed afterwards, since removing from a HashMap while
        // iterating its entry set throws ConcurrentModificationException.
        Set<Map.Entry<String, JWebSocketClient>> entries = clients.entrySet();
        ArrayList<String> needClose = new ArrayList<>();
        for (Map.Entry<String, JWebSocketClient> entry : entries) {
            if (!entry.getValue().isOpen()) {
                needClose.add(entry.getKey());
            }
        }

        for (String ip : needClose) {
            clients.remove(ip);
            // The device entry with the same key as the closed client is removed along with it.
            deviceInfos.remove(ip);
        }
    }

    public static boolean isConnectWithMac(String mac) {
        if (sInstance == null) {
            return false;
        }

        // The result depends only on whether any websocket client is registered.
        return !sInstance.clients.isEmpty();
    }

    public MsgInterface getClient(String ip) {
        // A stored UDP sender is returned however long its device has been silent.
        MsgSender sender = senders.get(ip);
        if (sender != null) {
            isTimeOut(ip);
            return sender;
        }
        // without a UDP sender, fall back to the first websocket client
        Set<Map.Entry<String, JWebSocketClient>> entries = clients.entrySet();
        for (Map.Entry<String, JWebSocketClient> entry : entries) {
            return entry.getValue();
        }

        // Reached only when clients is empty, so this lookup yields null.
        JWebSocketClient client = clients.get(ip);
        return client;
    }

    private boolean isTimeOut(String ip) {
        // An IP never heard from counts as timed out. Example: with the last packet at t, a check
        // at t + 6000 ms gives 6000 > 5000, so true; a check at t + 4000 gives false.
        Long aLong = ipMap.get(ip);
        if (aLong == null) {
            return true;
        }

        return System.currentTimeMillis() - aLong > 5000;
    }

    public MsgInterface getClientForIp(String ip) {
        MsgInterface client = clientsIp.get(ip);
        return client;
    }

    public DeviceInfo getDeviceInfo(String ip) {

        // Returns the first entry whenever the map is non-empty, so ip matters only when the map
        // is empty, and then the lookup finds nothing and null comes back.
        Set<Map.Entry<String, DeviceInfo>> entries = deviceInfos.entrySet();
        for (Map.Entry<String, DeviceInfo> entry : entries) {
            return entry.getValue();
        }

        DeviceInfo deviceInfo = deviceInfos.get(ip);
        if (deviceInfo != null)
            return deviceInfo;

        return null;
    }

    public void setIp(String localIp, String ip, boolean isAuto) {
        IpModel ipModel = new IpModel();
        ipModel.dhcp = isAuto;
        // Static mode fills in a fixed DNS server and a /16 mask; DHCP mode sends only the flag.
        if (!isAuto) {
            ipModel.ip = localIp;
            // The gateway is the local address up to its last dot, plus 1: a.b.c.d gives a.b.c.1,
            // and a string with no dot gives just 1.
            ipModel.gate = localIp.substring(0, localIp.lastIndexOf(".") + 1) + "1";
            ipModel.dns = "8.8.8.8";
            ipModel.mask = "255.255.0.0";
        }

        // Sent over UDP straight to ip, without a MAC lookup.
        udpUtil.sendText(100026, MsgCode.addCode2(ipModel, 100026), ip);

    }

    public static List<DeviceInfo> getDeviceList() {
        if (sInstance == null) {
            System.out.println("empty");
            return new ArrayList<>();
        }
        if (sInstance.deviceInfos.size() == 0) {
            System.out.println("empty");
            return new ArrayList<>();
        }

        // A fresh list, so callers can change it without touching the registry. It is ordered by
        // MAC string, which handMsg guarantees is non-null.
        List<DeviceInfo> list = new ArrayList();
        Set<Map.Entry<String, DeviceInfo>> entries = sInstance.deviceInfos.entrySet();
        for (Map.Entry<String, DeviceInfo> entry : entries) {
            list.add(entry.getValue());
        }
        list.sort((o1, o2) -> {
            return o1.getMacStr().compareTo(o2.getMacStr());
        });
        return list;
    }

    public void closeConnect() {
        Set<Map.Entry<String, JWebSocketClient>> entries = clients.entrySet();
        for (Map.Entry<String, JWebSocketClient> entry : entries) {
            // Closes only the first client. Its onClose then runs close(), which clears the whole
            // clients map.
            entry.getValue().close();
            break;
        }
    }

    private void close(String uri, String uri1, int closeCode) {
        Log.e("LiveData", "JWebSocketClient onClose:" + closeCode);
        clients.clear();
        // Observers get code -100 with no data here, unlike the sweep's -100, which names the key
        // that was dropped.
        deviceInfos.remove(uri1);

        BaseMsgMode msgMode = new BaseMsgMode();
        msgMode.code = -100;
        postValue(msgMode);
    }

    public void startScan() {
        if (isStart) {
            return;
        }
        isStart = true;

        // Every UDP packet, whatever its code, refreshes its sender's timestamp in ipMap, and that
        // timestamp is what keeps the device past the sweep.
        udpUtil.setCallback(new UdpSocketClient.Callback() {
            @Override
            public void invoke(String s, int msg, String msg1, byte[] msgArray) {
                ipMap.put(s, System.currentTimeMillis());
                if (msg != 100011) {
                    BaseMsgMode mode;
                    try {
                        // Non-IR packets wrap their payload in a BaseMsgMode; only its data string
                        // goes on to handMsg, keyed by the sender IP.
                        mode = gson.fromJson(msg1, BaseMsgMode.class);
                    } catch (JsonSyntaxException e) {
                        Log.e("LiveData", "invalid message from " + s);
                        return;
                    }
                    if (mode == null) {
                        return;
                    }
                    handMsg(s, msg, mode.data);
                } else {
                    System.out.println("CaptrueIr ip:" + s + ";" + msg1);
                    CaptureIrRsp rsp = new CaptureIrRsp();
                    rsp.irdata = msgArray;
                    // Code 100011 carries raw IR bytes. A capture counts as successful only when
                    // more than 60 bytes arrive; otherwise success keeps its default.
                    if (msgArray != null && msgArray.length > 60) {
                        rsp.success = 1;
                    }
                    IrLiveData.get().setNewMsg(rsp);
                }
            }

        });

        new Thread() {
            @Override
            public void run() {
                super.run();
                // Each pass, about once a second, broadcasts both scans, sweeps stale devices,
                // then sleeps.
                while (isStart) {
                    udpUtil.scan();
                    udpUtil.scanNvr();

                    // drop devices that have not answered within the timeout; one that came over
                    // an open websocket stays until that socket closes
                    synchronized (deviceInfos) {
                    Iterator<String> iterator = deviceInfos.keySet().iterator();
                    while (iterator.hasNext()) {
                        {
                            String next = iterator.next();
                            if (!clients.containsKey(next) && isTimeOut(next)) {
                                BaseMsgMode msgMode = new BaseMsgMode();
                                msgMode.code = -100;
                                msgMode.data = next;

                                postValue(msgMode);

                                // Clears every per-IP trace of the device, so a later reply
                                // rebuilds its sender and MAC mapping from scratch.
                                // values().remove drops only one MAC entry that points to this IP.
                                ipMap.remove(next);
                                macIpMap.values().remove(next);
                                senders.remove(next);
                                udpUtil.closeIp(next);

                                DeviceInfo deviceInfo = deviceInfos.get(next);
                                // Removing through the iterator is what allows deletion while
                                // walking the key set. The DeviceInfo is read first so
                                // DeviceControl can be told which device left.
                                iterator.remove();
                                if (deviceInfo != null) {
                                    DeviceControl.Companion.get().removeDevice(deviceInfo);

                                }
                            }
                        }
                    }
                    }
                    SystemClock.sleep(1000);
                }
            }

        }.start();
    }

    public static void setInfos(List<PlayerInfo> infos, String mac) {
        if (sInstance == null) {
            return;
        }
        String s = sInstance.macIpMap.get(mac);
        if (s != null) {
            // The list goes out as plain JSON under code 101008, without the addCode2 wrapper the
            // other sends use.
            sInstance.udpUtil.sendText(101008, sInstance.gson.toJson(infos), s);
        }
    }

    public static void setInfo(PlayerInfo info, String mac) {
        if (sInstance == null) {
            return;
        }
        String s = sInstance.macIpMap.get(mac);
        // Example: index 0 sends under 100108 and index 2 under 100308, while the wrapped payload
        // always carries 100008.
        if (s != null) {
            // the send code carries the player index
            sInstance.udpUtil.sendText(100008 + (info.getIndex() + 1) * 100, MsgCode.addCode2(info, 100008), s);
        }
    }

    public void reboot(String ip) {
    }

    public void reboot(DeviceInfo info) {
        if (sInstance == null) {
            return;
        }
        sInstance.udpUtil.sendText(100056, "{}", info.getIpAddress());
        // A zero timestamp makes isTimeOut true at once. Unless the device answers again first,
        // the next sweep drops it about a second later.
        ipMap.put(info.getIpAddress(), 0l);
    }

    /**
     * An inner class, so it shares the outer instance's udpUtil; each sender is bound to one IP.
     */
    class MsgSender implements MsgInterface {
        private String mIp;

        public MsgSender(String ip) {
            mIp = ip;
        }

        @Override
        public void sendText(String text, int msgCode) {
            // The caller supplies the message code, and the text goes over UDP to the stored IP.
            udpUtil.sendText(msgCode, text, mIp);
        }

        @Override
        public void sendText(String text) {

        }

        @Override
        public void sendText(String uri1, String text) {

        }

        @Override
        public void stop() {

        }
    }


}
