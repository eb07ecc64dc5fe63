/*
 * Wraps control of matrix, multiview and recorder hardware behind static calls that report results
 * through a Callback carrying data, error text and a status code. Each request first checks the
 * device's type, features and argument ranges, and answers at once with ERROR_UNSUPPORTED_DEVICE
 * or ERROR_INVALID_DATA if a check fails. Devices flagged isRxPro or isNvr are mostly addressed by
 * IP through the shared UdpSocketClient, and are often told "success" as soon as the packet is
 * handed off. Other devices go through the DeviceControl singleton, and their callback waits in
 * callbackMap under the device MAC and a command number until one of the on...Resonse methods
 * removes and calls it. init has to run before any call that uses socketClient, and release tears
 * that client down again.
 */
package com.valvano.video.command;

import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.valvano.matrix.util.BindIdUtil;
import com.valvano.server.mode.IpModel;
import com.valvano.server.mode.VideoWallMode;
import com.valvano.video.DataReceiverUdp;
import com.valvano.video.LkConfig;
import com.valvano.video.model.Acount;
import com.valvano.video.model.BaseMsgMode;
import com.valvano.video.model.MsgCode;
import com.valvano.video.model.PlayControll;
import com.valvano.video.model.PlayerInfo;
import com.valvano.video.udp.RecvData;
import com.valvano.video.udp.UdpSocketClient;
import com.valvano.video.util.IpUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LkCommand {

    /**
     * One Gson instance, shared by discovery parsing in init, the recorder request bodies and the
     * play-info replies in onReceiveData.
     */
    private static Gson gson = new Gson();


    /**
     * Pending replies for the DeviceControl path, keyed by device MAC plus command number; every
     * response method removes the entry before calling it, so each stored callback fires at most
     * once. A plain HashMap holds one value per key, so a second request with the same MAC and
     * command before the first reply replaces the earlier callback, which is then never called.
     * Several requests share a key: setVideoWall and setOrient both use 164, the three serial
     * senders use 158, and addUser and deleteUser use 136. A reply finds its callback only when
     * the DeviceMac it builds equals the one stored here.
     */
    private static HashMap<DeviceMac, Callback> callbackMap = new HashMap<>();

    /**
     * Pending getPlayinfos callbacks, keyed by device IP alone, so there is one outstanding
     * request per IP; onReceiveData removes the entry when a player list arrives under code
     * 100015.
     */
    private static HashMap<String, Callback<List<PlayerInfo>>> getPlayInfoMap = new HashMap<>();

    /**
     * Callbacks found by sender IP only, in onResponse(String, int, int, String); the command
     * number plays no part in the match.
     */
    private static HashMap<String, Callback> callbackMapIp = new HashMap<>();

    /**
     * Status given to a callback when the device's type or features do not allow the requested
     * operation.
     */
    public static final int ERROR_UNSUPPORTED_DEVICE = -1;

    /**
     * Status meaning success; replies built in this class pass the literal 0, which equals this
     * value.
     */
    public static final int SUCCESS = 0;

    /**
     * Status for arguments outside the ranges each method checks, and for empty names, passwords
     * or payloads.
     */
    public static final int ERROR_INVALID_DATA = 4;

    /**
     * Accepted values of isOpen for setKeyStatus; any value other than this one or KEY_UNLOCK is
     * rejected.
     */
    public static final int KEY_LOCK = 1;

    public static final int KEY_UNLOCK = 0;

    /**
     * Accepted values of states for setPreviewStatus; PREVIEW_OPEN leads to openPreview, and the
     * only other value that passes the check leads to closePreview.
     */
    public static final int PREVIEW_CLOSE = 0;

    public static final int PREVIEW_OPEN = 1;

    private static boolean isStart = false;

    /**
     * Handed to every PlayControll that createPlayer makes; release releases it but keeps the
     * reference.
     */
    private static DataReceiverUdp dataReceiverUdp;

    /**
     * Shared UDP client for IP-addressed devices and recorders. init creates it, setSocketClient
     * replaces it directly and release sets it to null. Most methods use it without a null check,
     * so they need init or setSocketClient to run first; among the queries, only getMultiviews
     * checks for null.
     */
    public static UdpSocketClient socketClient;

    /**
     * Read by getDevice; nothing in this class assigns it, so a caller has to set it before
     * getDevice runs.
     */
    public static BindIdUtil bindIdUtil;

    /**
     * Sets isStart on every call, but builds, starts and wires socketClient only when none exists,
     * so repeated calls keep the first client and its callback.
     */
    public static void init() {
        isStart = true;
        // Made here, not on a thread of its own: the caller's next LkCommand call uses it.
        if (socketClient == null) {
            socketClient = new UdpSocketClient();
            socketClient.startScan();
            socketClient.setCallback((ip, cmd, msg, data)->{
                if (cmd == 100013) {
                    if (msg != null) {
                        // A discovery message nests JSON: the envelope decodes to BaseMsgMode, and
                        // its data field is decoded again to DeviceInfo. The sender's IP from the
                        // packet is set on the device before DeviceControl stores it, and
                        // getAllDevice later reads the device from that map. A null msg skips the
                        // packet.
                        BaseMsgMode mode = gson.fromJson(msg, BaseMsgMode.class);
                        DeviceInfo deviceInfo = gson.fromJson(mode.data, DeviceInfo.class);
                        deviceInfo.setIpAddr(ip);
                        DeviceControl.Companion.get().addDevice(deviceInfo);
                    }
                }
            });
        }
    }


    public static void setSocketClient(UdpSocketClient socketClient) {
        LkCommand.socketClient = socketClient;
    }

    /**
     * Order matters here: scanning stops first, then the client is stopped and cleared so a later
     * init builds a fresh one. Only callbackMap is emptied, and its callbacks are dropped without
     * being called; getPlayInfoMap and callbackMapIp keep their entries.
     */
    public static void release() {
        DeviceControl.Companion.get().stopScan();
        if (socketClient != null) {
            socketClient.stop();
            socketClient = null;
        }
        if (dataReceiverUdp != null) {
            dataReceiverUdp.release();
        }
        callbackMap.clear();
    }


    /**
     * The player gets empty strings for its two text arguments and shares the single
     * dataReceiverUdp with every other player this method creates.
     */
    public static PlayControll createPlayer(TextureView textureView) {
        PlayControll playControll = new PlayControll(textureView, "", "");
        playControll.setDataReceiverUdp(dataReceiverUdp);
        return playControll;
    }

    /**
     * 设置设备 id
     * @param position
     */
    public static void setDeviceID(DeviceInfo mode, int position, Callback<String> callback) {
        // isRxPro devices, and devices without the matrix feature, are refused before any range
        // check.
        if (mode.isRxPro()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (!mode.featMatrix()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        // Accepted positions are 0 through 255 inclusive, one unsigned byte: 255 is sent, while
        // 256 or -1 returns ERROR_INVALID_DATA without contacting the device.
        if (position < 0 || position >255) {
            callback.onResponse(null, "Invalid data.", ERROR_INVALID_DATA);
            return;
        }
        // The callback is stored under this MAC and 88 before the request goes out. The
        // DeviceControl call gets null as its own callback, so the result comes back only through
        // callbackMap.
        int cmdId = 88;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().setDeviceID(position, mode, null);
    }

    /**
     * 获取设备 id
     * @param mode
     * @param callback
     */
    public static void getDeviceID(DeviceInfo mode, Callback<Integer> callback) {
        // Same device checks as setDeviceID. The callback is typed Integer, which matches the data
        // onIntResonse delivers for a MAC and command.
        if (mode.isRxPro()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (!mode.featMatrix()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        int cmdId = 90;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getDeviceID(mode, null);
    }

    /**
     * 获取group id
     * @param mode
     */
    public static void getGruopId(DeviceInfo mode, Callback<Integer> callback) {
        if (mode.isRxPro()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (!mode.featMatrix()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        // Reads of the group value wait under 82 and writes under 80; the DeviceControl read call
        // takes no callback argument at all.
        int cmdId = 82;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getGroupIp(mode);
    }

    /**
     * 设置group id
     * @param mode
     * @param gruopId
     */
    public static void setGroupId(DeviceInfo mode, int gruopId, Callback<String> callback) {
        if (mode.isRxPro()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (!mode.featMatrix()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        // Group values use the same one-byte range as device IDs, 0 to 255 inclusive.
        if (gruopId < 0 || gruopId >255) {
            callback.onResponse(null, "Invalid data.", ERROR_INVALID_DATA);
            return;
        }
        int cmdId = 80;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().setGroupIp(gruopId, mode, null);
    }

    /**
     * 获取预览状态
     * @param mode
     * @param callback
     */
    public static void getPreviewStatus(DeviceInfo mode, Callback<Integer> callback) {
        // Preview status applies only to transmitters (isTx) that also have the video feature;
        // receivers get ERROR_UNSUPPORTED_DEVICE.
        if (!mode.isTx()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (!mode.featVideo()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        int cmdId = 174;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getPreviewStatus(mode.getMac());
    }

    /**
     * 设置预览状态
     * @param mode
     * @param states
     * @param callback
     */
    public static void setPreviewStatus(DeviceInfo mode, int states, Callback<String> callback) {
        // Unlike getPreviewStatus, only the isTx check runs here, not featVideo.
        if (!mode.isTx()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        // Only 0 and 1 pass; 2 returns ERROR_INVALID_DATA.
        if (states != 0 && states != 1) {
            callback.onResponse(null, "Invalid data.", ERROR_INVALID_DATA);
            return;
        }
        // Open and close both wait on the same key, the MAC plus 172.
        int cmdId = 172;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        if (states == PREVIEW_OPEN) {
            DeviceControl.Companion.get().openPreview(mode.getMac());
        } else {
            DeviceControl.Companion.get().closePreview(mode.getMac());
        }
    }

    /**
     * 获取videowall
     * @param mode
     * @param callback
     */
    public static void getVideoWall(DeviceInfo mode, Callback<VideoWallMode> callback) {
        // onVideoWallResonse completes the key built with 166, the number used here, and passes
        // the VideoWallMode as data.
        if (mode.isRxPro()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (!mode.featVideoWall()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        int cmdId = 166;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getVideoWall(mode, null);
    }

    /**
     * 设置videowall
     * @param mode
     * @param videoWallMode
     * @param callback
     */
    public static void setVideoWall(DeviceInfo mode, VideoWallMode videoWallMode, Callback<String> callback) {
        // Setting a wall needs featVideoWall and type 0; isRxPro is not checked here, unlike in
        // getVideoWall.
        if (!mode.featVideoWall()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (mode.getType() != 0) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        // The grid is 1 to 5 each way, the position must lie inside it counting from 1,
        // orientation is 0 to 3 and previewStatus is 0 or 1. For example, maxRow 3 with row 3
        // passes and row 4 fails, while maxRow 6 fails whatever row is.
        if (videoWallMode.maxColumn < 1 || videoWallMode.maxColumn > 5
                || videoWallMode.maxRow < 1 || videoWallMode.maxRow > 5) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        if (videoWallMode.row < 1 || videoWallMode.row > videoWallMode.maxRow
                || videoWallMode.column < 1 || videoWallMode.column > videoWallMode.maxColumn) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        if (videoWallMode.orientation < 0 || videoWallMode.orientation > 3
                || videoWallMode.previewStatus < 0 || videoWallMode.previewStatus > 1) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // Shares key 164 with setOrient, so a pending setOrient on the same device has its
        // callback replaced by this one, and the other way round.
        int cmdId = 164;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().setVideoWall(mode, videoWallMode, null);
    }

    /**
     * 设置屏幕方向
     * @param mode
     * @param orient
     * @param callback
     */
    public static void setOrient(DeviceInfo mode, int orient, Callback<String> callback) {
        // orient is sent without any range check, unlike the 0 to 3 rule in setVideoWall.
        if (!mode.featVideoWall()) {
            callback.onResponse(null, "Invalid device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        // Starts from DeviceControl's cached wall settings for the device, so only the orientation
        // changes; the object taken from that map is changed in place before sending. With nothing
        // cached, a single-screen layout is built: a 1 by 1 grid at row 1, column 1, with preview
        // on and group 0.
        VideoWallMode videoWallMode = DeviceControl.Companion.get().getVideoWallMap().get(mode.getDeviceMac());
        if (videoWallMode != null) {
            videoWallMode.orientation = orient;
        } else {
            videoWallMode = new VideoWallMode();
            videoWallMode.orientation = orient;
            videoWallMode.maxRow = 1;
            videoWallMode.maxColumn = 1;
            videoWallMode.row = 1;
            videoWallMode.column = 1;
            videoWallMode.previewStatus = 1;
            videoWallMode.groupid = 0;
        }
        int cmdId = 164;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().setVideoWall(mode, videoWallMode, null);
    }

    public static final int STATIC = 0;

    public static final int DHCP = 1;

    public static void setIp(DeviceInfo mode, String txIp, IpModel ipModel, Callback<String> callback) {
        // All three of ip, gateway and mask must pass IpUtil.isInvaliIp's check, even on the
        // isRxPro path, which sends only ip, the dhcp flag and txIp.
        if (IpUtil.isInvaliIp(ipModel.ip) || IpUtil.isInvaliIp(ipModel.gate) || IpUtil.isInvaliIp(ipModel.mask)) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // The isRxPro path answers "success" once the packet is handed to socketClient, with no
        // reply from the device; other devices wait under command 92.
        if (mode.isRxPro()) {
            socketClient.setIp(ipModel.ip, ipModel.dhcp, txIp);
            callback.onResponse("success", null, 0);
            return;
        }
        int cmdId = 92;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().setDeviceIp(ipModel.ip, ipModel.mask, ipModel.gate, mode);
    }

    public static void getIp(DeviceInfo mode, Callback<IpModel> callback) {
        // For isRxPro devices the answer comes from cached scan data, not from the device: only
        // the ip field is filled, from getIpAddress, and mask and gate stay unset.
        if (mode.isRxPro()) {
            IpModel ipModel = new IpModel();
            ipModel.ip = mode.getIpAddress();
            ipModel.ip = mode.getIpAddress();
            callback.onResponse(ipModel, null, 0);
            return;
        }
        int cmdId = 94;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getDeviceIp(mode);
    }

    public static void getDhcp(DeviceInfo mode, Callback<Integer> callback) {
        // isRxPro devices answer from the cached dhcp_mode without a network round trip; other
        // devices wait under 96.
        if (mode.isRxPro()) {
            callback.onResponse(mode.getDhcp_mode(), null, 0);
            return;
        }
        int cmdId = 96;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getDhcp(mode);
    }

    public static void setDhcp(DeviceInfo mode, int status, Callback<String> callback) {
        // On the isRxPro path only the device's IP is sent and status is not passed; other devices
        // send status and wait under command 98.
        if (mode.isRxPro()) {
            socketClient.setDhcp(mode.getIpAddress());
            callback.onResponse("success", null, 0);
            return;
        }
        int cmdId = 98;
        DeviceMac deviceMac = new DeviceMac(mode.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().setDhcpMode(mode.getMac(), status, null);
    }

    /**
     * 设置设备名称
     *
     * @param name     设备名称
     * @param callback 回调
     */
    public static void setDeviceName(DeviceInfo deviceInfo, String name, Callback<String> callback) {
        // Names must be 1 to 32 chars by String.length, which counts UTF-16 units, so 32 ASCII
        // letters pass and 33 fail; null and empty names fail too.
        if (name == null || name.isEmpty() || name.length() > 32) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // Plain devices go through DeviceControl with command 84; isRxPro and isNvr devices fall
        // through to the UDP client and are told "success" at once.
        if (!deviceInfo.isRxPro() && !deviceInfo.isNvr()) {
            int cmdId = 84;
            DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
            callbackMap.put(deviceMac, callback);
            DeviceControl.Companion.get().setDeviceName(name, deviceInfo, null);
            return;
        }
        socketClient.setDeviceName(name, deviceInfo);
        callback.onResponse("success", null, 0);
    }

    /**
     * 获取设备名称
     * @param deviceInfo
     * @param callback
     */
    public static void getDeviceName(DeviceInfo deviceInfo, Callback<String> callback) {
        // isRxPro names come from the cached scan record.
        if (deviceInfo.isRxPro()) {
            callback.onResponse(deviceInfo.getName(), null, 0);
            return;
        }
        int cmdId = 86;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getDeviceName(deviceInfo, null);
    }


    /**
     * 发送232数据
     *
     * @param content  内容
     * @param callback 回调
     */
    public static void sendUart232(DeviceInfo deviceInfo, byte[] content, int rate, Callback<String> callback) {
        // Each serial method checks its own feature flag first, then checks for a non-empty
        // payload.
        if (!deviceInfo.feat232()) {
            callback.onResponse(null, "Unsupporte.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (content == null || content.length == 0) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        if (deviceInfo.isRxPro()) {
            socketClient.send232(content, rate, deviceInfo);
            callback.onResponse("success", null, 0);
            return;
        }
        // The DeviceControl path for 232, 485 and 422 is the same send485 call, differing only in
        // the fourth argument: 2, 0 and 1 in that order. All three wait under command 158, so only
        // one serial request per device can be pending.
        int cmdId = 158;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().send485(deviceInfo.getMac(), content, rate, 2, null);
    }

    /**
     * 发送485数据
     *
     * @param content  内容
     * @param callback 回调
     */
    public static void sendUart485(DeviceInfo deviceInfo, byte[] content, int rate, Callback<String> callback) {
        if (!deviceInfo.feat485()) {
            callback.onResponse(null, "Unsupporte.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (content == null || content.length == 0) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // isRxPro devices get the 485 payload over UDP and an immediate "success".
        if (deviceInfo.isRxPro()) {
            socketClient.send485(content, rate, deviceInfo);
            callback.onResponse("success", null, 0);
            return;
        }
        int cmdId = 158;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().send485(deviceInfo.getMac(), content, rate, 0, null);
    }

    /**
     * 发送422数据
     *
     * @param content  内容
     * @param callback 回调
     */
    public static void sendUart422(DeviceInfo deviceInfo, byte[] content, int rate, Callback<String> callback) {
        if (!deviceInfo.feat422()) {
            callback.onResponse(null, "Unsupporte.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (content == null || content.length == 0) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // sendUart422 has no isRxPro branch, so every device that passes the checks goes through
        // DeviceControl.
        int cmdId = 158;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().send485(deviceInfo.getMac(), content, rate, 1, null);
    }

    /**
     * 发送红外
     *
     * @param content  数据
     * @param callback 回调
     */
    public static void sendIr(DeviceInfo deviceInfo, byte[] content, Callback<String> callback) {
        if (!deviceInfo.featIrout()) {
            callback.onResponse(null, "Unsupporte.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (content == null || content.length == 0) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // isRxPro devices are sent the bytes by IP and answered at once; the DeviceControl path
        // waits under command 114.
        if (deviceInfo.isRxPro()) {
            socketClient.sendIr(deviceInfo.getIpAddress(), content);
            callback.onResponse("success", null, 0);
            return;
        }
        int cmdId = 114;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().sendIr(deviceInfo.getMac(), content, null);
    }

    /**
     * 获取红外数据
     *
     * @param timeSeconds
     */
    public static void captrueIr(DeviceInfo deviceInfo, int timeSeconds, Callback<byte[]> callback) {
        if (!deviceInfo.featIrin()) {
            callback.onResponse(null, "Unsupporte.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        // Capture time must be 5 to 60 seconds inclusive; 4 or 61 gives ERROR_INVALID_DATA.
        if (timeSeconds < 5 || timeSeconds > 60) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // Unlike most isRxPro branches, this one does not answer at once. It registers under
        // command 112, after the UDP request is sent, and waits for onIrResonse, which completes
        // that key with the captured bytes, error text and status.
        if (deviceInfo.isRxPro()) {
            socketClient.captureIr(timeSeconds, deviceInfo);
            int cmdId = 112;
            DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
            callbackMap.put(deviceMac, callback);
            return;
        }
        int cmdId = 112;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().captureIr(deviceInfo, deviceInfo.getMac(), timeSeconds, null);
    }


    /**
     * 设置gpio
     * @param id
     * @param key
     * @param callback
     */
    public static void setGpio(DeviceInfo deviceInfo, int id, int key, Callback<String> callback) {
        if (!deviceInfo.featIO()) {
            callback.onResponse(null, "Unsupporte.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        // Only pin IDs 1 to 3 and levels 0 or 1 are accepted.
        if (id < 1 || id > 3) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        if (key != 0 && key != 1) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // Both paths register under 120, so an isRxPro device also needs a MAC-keyed response to
        // complete the callback, with no immediate "success".
        int cmdId = 120;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        if (deviceInfo.isRxPro()) {
            socketClient.sendGpio(id, key, deviceInfo.getIpAddress());
        } else {
            DeviceControl.Companion.get().setGpio(deviceInfo.getMac(), id, key);
        }
    }

    /**
     * 获取gpio
     * @param id
     * @param callback
     */
    public static void getGpio(DeviceInfo deviceInfo, int id, Callback<Integer> callback) {
        // Reads check only the pin range, with no feature check, and wait under 122.
        if (id < 1 || id > 3) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        int cmdId = 122;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getGpio(deviceInfo.getMac(), id);
    }


    /**
     * Neither path waits for the device, so "success" means only that the reboot request was
     * issued; no callbackMap entry is made.
     */
    public static void reboot(DeviceInfo deviceInfo, Callback<String> callback) {
        if (deviceInfo.isRxPro()) {
            socketClient.reboot(deviceInfo.getIpAddress());
            callback.onResponse("success", null, 0);
            return;
        }
        DeviceControl.Companion.get().reboot(deviceInfo, null);
        callback.onResponse("success", null, 0);
    }

    /**
     * Reset is refused for isRxPro devices. For the rest, "success" is reported right after the
     * request, as in reboot.
     */
    public static void reset(DeviceInfo deviceInfo, Callback<String> callback) {
        if (deviceInfo.isRxPro()) {
            callback.onResponse(null, "Unsupported device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        DeviceControl.Companion.get().reset(deviceInfo, null);
        callback.onResponse("success", null, 0);
    }


    public static void setManager(DeviceInfo deviceInfo, String name, String pwd, int crc, Callback<String> callback) {
        // The XOR rejects only the case where exactly one of name and pwd is empty: ("a", "")
        // fails, while ("", "") and ("a", "b") both go on.
        if (TextUtils.isEmpty(name) ^ TextUtils.isEmpty(pwd)) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // Plain devices use DeviceControl with command 152 and ignore crc. isNvr and isRxPro
        // devices get an Acount carrying name and pwd both as the admin credentials and as the
        // account itself, plus crc.
        if (!deviceInfo.isNvr() && !deviceInfo.isRxPro()) {
            int cmdId = 152;
            DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
            callbackMap.put(deviceMac, callback);
            DeviceControl.Companion.get().setManagerPwd(deviceInfo.getMac(), name, pwd);
            return;
        }
        Acount acount = new Acount();
        acount.setAdmin(name);
        acount.setAdminPwd(pwd);
        acount.setName(name);
        acount.setPwd(pwd);
        acount.setCrc(crc);
        // Recorders take a dedicated admin-account call, while isRxPro devices get a text message
        // under code 1000018 built by MsgCode.addCode2; both report "success" once sent.
        if (deviceInfo.isNvr()) {
            socketClient.setAdminAccount(acount, deviceInfo.getIpAddress());
        } else {
            socketClient.sendText(1000018, MsgCode.addCode2(acount, 1000018), deviceInfo.getIpAddress());
        }
        callback.onResponse("success", null, 0);
    }

    public static void getManager(DeviceInfo deviceInfo, Callback<Acount> callback) {
        // isRxPro devices answer from the cached manager name, password and crc; the password goes
        // in the pwd field, not in adminPwd.
        if (deviceInfo.isRxPro()) {
            Acount acount = new Acount();
            acount.setAdmin(deviceInfo.getManagerName());
            acount.setPwd(deviceInfo.getManagerPwd());
            acount.setCrc(deviceInfo.getCrc());
            callback.onResponse(acount, null, 0);
            return;
        }
        int cmdId = 154;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getManagerPwd(deviceInfo, null);
    }


    /**
     * Sends the new account to every device in the client's getDeviceNvrs and getDeviceInfos
     * tables whose cached manager name and password equal admin and adminPwd. The per-device
     * results go to empty callbacks, so no outcome, including an invalid name or pwd, is reported
     * here.
     */
    public static void addUser(String name, String pwd, String admin, String adminPwd) {
        for (DeviceInfo deviceInfo: socketClient.getDeviceNvrs().values()) {
            if (deviceInfo.getManagerName() != null && deviceInfo.getManagerName().equals(admin) && deviceInfo.getManagerPwd().equals(adminPwd)) {
                addUser(deviceInfo, name, pwd, admin, adminPwd, (data, err, status)->{
                });
            }
        }
        for (DeviceInfo deviceInfo: socketClient.getDeviceInfos().values()) {
            if (deviceInfo.getManagerName() != null && deviceInfo.getManagerName().equals(admin) && deviceInfo.getManagerPwd().equals(adminPwd)) {
                addUser(deviceInfo, name, pwd, admin, adminPwd, (data, err, status)->{
                });
            }
        }
    }

    public static void addUser(DeviceInfo deviceInfo, String name, String pwd, String admin, String adminPwd, Callback<String> callback) {
        // Both name and password must be non-empty.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // Plain devices store the account through DeviceControl under command 136. isRxPro and
        // isNvr devices get an Acount with the admin credentials attached, and an immediate
        // "success".
        if (!deviceInfo.isRxPro() && !deviceInfo.isNvr()) {
            deviceInfo.isNvr();
            int cmdId = 136;
            DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
            callbackMap.put(deviceMac, callback);
            DeviceControl.Companion.get().addDevicePwd(deviceInfo.getMac(), name, pwd, null);
            return;
        }
        Acount acount = new Acount();
        acount.setName(name);
        acount.setPwd(pwd);
        acount.setAdmin(admin);
        acount.setAdminPwd(adminPwd);
        socketClient.addAccount(acount, deviceInfo);
        callback.onResponse("success", null, 0);
    }

    public static void getUser(DeviceInfo deviceInfo, Callback<List<Acount>> callback) {
        // No type or feature check: every device is queried through DeviceControl, and the List
        // overload of onAccountResonse is the response method that delivers the List<Acount> this
        // callback expects.
        int cmdId = 138;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getDevicePwd(deviceInfo, 1, null);
    }

    public static void deleteUser(String name, String pwd) {
        // An empty name or password returns without any notice. Only recorders whose crc equals
        // LkConfig.crc are targeted, and each per-device result is discarded.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            return;
        }
        for (DeviceInfo deviceInfo: socketClient.getDeviceNvrs().values()) {
            if (deviceInfo.getCrc() == LkConfig.crc) {
                Acount acount = new Acount();
                acount.setName(name);
                acount.setPwd(pwd);
                deleteUser(deviceInfo, name, pwd, (data, err, status)->{
                });
            }
        }
    }

    public static void deleteUser(DeviceInfo deviceInfo, String name, String pwd, Callback<String> callback) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // Recorders delete over UDP with an immediate "success". Every other device, isRxPro
        // included, goes through DeviceControl under command 136, the same key addUser uses;
        // addUser, by contrast, sends isRxPro devices over UDP.
        if (deviceInfo.isNvr()) {
            Acount acount = new Acount();
            acount.setName(name);
            acount.setPwd(pwd);
            socketClient.deleteAccount(acount, deviceInfo.getIpAddress());
            callback.onResponse("success", null, 0);
            return;
        }
        int cmdId = 136;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().deleteDevicePwd(deviceInfo.getMac(), name, pwd, null);
    }

    /**
     * 设置key状态
     * @param deviceInfo
     * @param isOpen
     * @param callback
     */
    public static void setKeyStatus(DeviceInfo deviceInfo, int isOpen, Callback<String> callback) {
        // Key lock is only for matrix devices that are not isRxPro.
        if (deviceInfo.isRxPro()) {
            callback.onResponse(null, "unsupported device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (!deviceInfo.featMatrix()) {
            callback.onResponse(null, "unsupported device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (isOpen != 1 && isOpen != 0) {
            callback.onResponse(null, "Invalid data", ERROR_INVALID_DATA);
            return;
        }
        // The reply waits under 140 after isOpen has been checked to be KEY_LOCK or KEY_UNLOCK.
        int cmdId = 140;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().setDeviceKey(deviceInfo, isOpen, null);
    }

    public static void getKeyStatus(DeviceInfo deviceInfo, Callback<Integer> callback) {
        if (deviceInfo.isRxPro()) {
            callback.onResponse(null, "unsupported device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        if (!deviceInfo.featMatrix()) {
            callback.onResponse(null, "unsupported device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        // Reads wait under 142 and expect an Integer.
        int cmdId = 142;
        DeviceMac deviceMac = new DeviceMac(deviceInfo.getMac(), cmdId);
        callbackMap.put(deviceMac, callback);
        DeviceControl.Companion.get().getDeviceKey(deviceInfo);
    }

    public static void excuteShell(DeviceInfo deviceInfo, String command) {
        // Runs only for isRxPro devices; for any other device the call does nothing and nothing
        // reports back.
        if (deviceInfo.isRxPro()) {
            System.out.println("excuteShell ip:"  + deviceInfo.getIpAddress());
            socketClient.sendShell(deviceInfo.getIpAddress(), command);
        }
    }


    /**
     * Generic completion: the device's response code becomes the status and "success" is the data
     * whatever that code is, so callers must read status. Because the entry is removed first, a
     * late duplicate reply finds nothing and does nothing.
     */
    public static void onResponse(byte[] mac, int cmd, int response) {
        DeviceMac deviceMac = new DeviceMac(mac, cmd);
        Callback callback = callbackMap.remove(deviceMac);
        if (callback != null) {
            callback.onResponse("success", null, response);
        }
    }

    /**
     * Matches on ip alone; cmd and data are not read, and status carries response.
     */
    public static void onResponse(String ip, int cmd, int response, String data) {
        Callback callback = callbackMapIp.remove(ip);
        if (callback != null) {
            callback.onResponse("success", null, response);
        }
    }


    /**
     * Completes command 166 for this MAC with status 0, whichever request registered it.
     */
    public static void onVideoWallResonse(byte[] mac, VideoWallMode videoWallMode) {
        int cmdId = 166;
        DeviceMac deviceMac = new DeviceMac(mac, cmdId);
        Callback callback = callbackMap.remove(deviceMac);
        if (callback != null) {
            callback.onResponse(videoWallMode, null, 0);
        }
    }

    public static void onStringResonse(byte[] mac, int cmd, String data) {
        DeviceMac deviceMac = new DeviceMac(mac, cmd);
        Callback callback = callbackMap.remove(deviceMac);
        if (callback != null) {
            callback.onResponse(data, null, 0);
        }
    }

    /**
     * Values of 128 to 255 carried in a signed byte arrive negative, and masking to the low eight
     * bits restores them: -56 (0xFFFFFFC8) becomes 0xC8, which is 200. Non-negative values pass
     * unchanged, including ones above 255.
     */
    public static void onIntResonse(byte[] mac, int cmd, int data) {
        DeviceMac deviceMac = new DeviceMac(mac, cmd);
        Callback callback = callbackMap.remove(deviceMac);
        if (callback != null) {
            if (data < 0) {
                data &= 0xFF;
            }
            callback.onResponse(data, null, 0);
        }
    }

    public static void onIpResonse(byte[] mac, int cmd, IpModel ipModel) {
        DeviceMac deviceMac = new DeviceMac(mac, cmd);
        Callback callback = callbackMap.remove(deviceMac);
        if (callback != null) {
            callback.onResponse(ipModel, null, 0);
        }
    }

    /**
     * The Acount and List<Acount> overloads differ only in the data type; both use the caller's
     * command, and status is 0.
     */
    public static void onAccountResonse(byte[] mac, int cmd, Acount acount) {
        DeviceMac deviceMac = new DeviceMac(mac, cmd);
        Callback callback = callbackMap.remove(deviceMac);
        if (callback != null) {
            callback.onResponse(acount, null, 0);
        }
    }

    public static void onAccountResonse(byte[] mac, int cmd, List<Acount> acount) {
        DeviceMac deviceMac = new DeviceMac(mac, cmd);
        Callback callback = callbackMap.remove(deviceMac);
        if (callback != null) {
            callback.onResponse(acount, null, 0);
        }
    }

    /**
     * Completes the capture started by captrueIr, under command 112, and passes the device's own
     * error and status through instead of 0.
     */
    public static void onIrResonse(byte[] mac, byte[] data, String err,  int status) {
        int cmdId = 112;
        DeviceMac deviceMac = new DeviceMac(mac, cmdId);
        Callback callback = callbackMap.remove(deviceMac);
        if (callback != null) {
            callback.onResponse(data, err, status);
        }
    }


    /**
     * Lists devices from DeviceControl's map, skipping type 20 and keeping only those scanned less
     * than 5000 ms ago: a device seen 4999 ms ago is returned, one seen 5000 ms ago is not. Old
     * entries stay in the map and are only filtered out here.
     */
    public static List<DeviceInfo> getAllDevice() {
        ConcurrentHashMap<DeviceMac, DeviceInfo> sparseArray = DeviceControl.Companion.get().getDeviceMap();
        List<DeviceInfo> modes = new ArrayList<>();
        for (Map.Entry<DeviceMac, DeviceInfo> entry : sparseArray.entrySet()) {
            if (entry.getValue().getType() == 20) {
                continue;
            }
            if (System.currentTimeMillis() - entry.getValue().getScanTime() < 5000) {
                modes.add(entry.getValue());
            }
        }
        return modes;
    }

    /**
     * Same as getAllDevice, with the extra rule that crc must equal the argument.
     */
    public static List<DeviceInfo> getAllDevice(int crc) {
        ConcurrentHashMap<DeviceMac, DeviceInfo> sparseArray = DeviceControl.Companion.get().getDeviceMap();
        List<DeviceInfo> modes = new ArrayList<>();
        for (Map.Entry<DeviceMac, DeviceInfo> entry : sparseArray.entrySet()) {
            if (entry.getValue().getType() == 20) {
                continue;
            }
            if (entry.getValue().getCrc() == crc) {
                if (System.currentTimeMillis() - entry.getValue().getScanTime() < 5000) {
                    modes.add(entry.getValue());
                }
            }

        }
        return modes;
    }


    /**
     * Same filters as getAllDevice; getVideoWallDevice builds on this method.
     */
    public static List<DeviceInfo> getAllDevice2() {
        ConcurrentHashMap<DeviceMac, DeviceInfo> sparseArray = DeviceControl.Companion.get().getDeviceMap();
        List<DeviceInfo> modes = new ArrayList<>();
        for (Map.Entry<DeviceMac, DeviceInfo> entry : sparseArray.entrySet()) {
            if (entry.getValue().getType() == 20) {
                continue;
            }
            if (System.currentTimeMillis() - entry.getValue().getScanTime() < 5000) {
                modes.add(entry.getValue());
            }
        }
        return modes;
    }


    public static DeviceInfo getDevice(int groupState, int type) {
        // Delegates entirely to bindIdUtil, passing the caller's groupState and type.
        return bindIdUtil.getDevice(groupState, type);
    }



    public static void setMultiview(DeviceInfo deviceInfo, int playPort, int x, int y, int width, int height, int id, boolean isLocalVideo, boolean isLocalAudio,  Callback<String> callback) {
        // id does double duty: it indexes TxIpAddressKt.getIpArr() to pick the source address, and
        // it is passed again inside the PlayerInfo. The callback only reports a device that is not
        // isRxPro; once a request is sent it is never called.
        if (!deviceInfo.isRxPro()) {
            callback.onResponse(null, "Unsupported device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        PlayerInfo playerInfo = new PlayerInfo("", (String) TxIpAddressKt.getIpArr().get(id), 5006, playPort, 0, 2, "",
                x, y, width, height, isLocalVideo, 0, 0, 1,
                "", isLocalAudio, 0, id, 0, 0);
        socketClient.setPlayerInfo(playerInfo, deviceInfo.getIpAddress());
    }

    public static void setMultiview(DeviceInfo deviceInfo, PlayerInfo playerInfo, Callback<String> callback) {
        // Sends the PlayerInfo as given; as with the other overloads, only a rejection reaches the
        // callback.
        if (!deviceInfo.isRxPro()) {
            callback.onResponse(null, "Unsupported device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        socketClient.setPlayerInfo(playerInfo, deviceInfo.getIpAddress());
    }

    public static void setMultiview(DeviceInfo deviceInfo, List<PlayerInfo> playerInfos, Callback<String> callback) {
        if (!deviceInfo.isRxPro()) {
            callback.onResponse(null, "Unsupported device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        socketClient.setPlayerInfos(playerInfos, deviceInfo.getIpAddress());
    }

    /**
     * Registers under the device IP in getPlayInfoMap. onReceiveData completes it, with status 200
     * and error "", when code 100015 arrives from that IP with a non-empty data field. A repeat
     * call before that reply replaces the earlier callback.
     */
    public static void getPlayinfos(DeviceInfo deviceInfo, Callback<List<PlayerInfo>> callback) {
        if (!deviceInfo.isRxPro()) {
            callback.onResponse(null, "Unsupported device type.", ERROR_UNSUPPORTED_DEVICE);
            return;
        }
        getPlayInfoMap.put(deviceInfo.getIpAddress(), callback);
        socketClient.getPlayerInfos(deviceInfo.getIpAddress(), null);
    }

    /**
     * Passes the response callback straight to the client instead of storing it in the map;
     * devices that are not isRxPro are ignored without notice.
     */
    public static void getPlayinfos(DeviceInfo deviceInfo, UdpSocketClient.RespCallback callback) {
        if (!deviceInfo.isRxPro()) {
            return;
        }
        socketClient.getPlayerInfos(deviceInfo.getIpAddress(), callback);
    }

    /**
     * Concurrent map of players by id, read by addPlayView and stopPlayView.
     */
    private static Map<Integer, PlayControll> players = new ConcurrentHashMap<>();

    /**
     * Attaches view to the player with this id and returns true; when no player has that id it
     * changes nothing and returns false.
     */
    public static boolean addPlayView(int id, View view) {
        PlayControll playControll = players.get(id);
        if (playControll != null) {
            playControll.addCacheView(view);
            return true;
        }
        return false;
    }

    /**
     * Detaches view from every player, because which player holds the view is not tracked here.
     */
    public static void stopPlayView(View view) {
        for (PlayControll playControll: players.values()) {
            playControll.removeCacheView(view);
        }
    }


    /**
     * Every recorder request goes to port 9008 with a numeric code and a JSON body, and replies
     * reach respCallback through the client. Scanning broadcasts to LkConfig.broadcastIp instead
     * of one recorder.
     */
    public static void scanNvr(UdpSocketClient.RespCallback respCallback) {
        socketClient.sendToNvr(200000, "{}", LkConfig.broadcastIp, 9008, respCallback);
    }

    public static void getAllVideos(String ip, UdpSocketClient.RespCallback respCallback) {
        socketClient.sendToNvr(231000, "{}", ip, 9008, respCallback);
    }

    /**
     * Gson writes the byte[] mac as a JSON array of numbers, and the times are sent as given.
     */
    public static void getAllVideos(String ip, byte[] mac, long startTime, long endTime, UdpSocketClient.RespCallback respCallback) {
        Map<String, Object> body = new HashMap<>();
        body.put("mac", mac);
        body.put("startTime", startTime);
        body.put("endTime", endTime);
        socketClient.sendToNvr(230000, gson.toJson(body), ip, 9008, respCallback);
    }

    public static void getRecordDay(String ip, byte[] mac, long startTime, long endTime, UdpSocketClient.RespCallback respCallback) {
        Map<String, Object> body = new HashMap<>();
        body.put("mac", mac);
        body.put("startTime", startTime);
        body.put("endTime", endTime);
        socketClient.sendToNvr(280000, gson.toJson(body), ip, 9008, respCallback);
    }

    public static void getRecordSystemTime(String ip, UdpSocketClient.RespCallback respCallback) {
        socketClient.sendToNvr(251000, "{}", ip, 9008, respCallback);
    }

    public static void deleteRecord(String ip, List<String> file, UdpSocketClient.RespCallback respCallback) {
        // The file list is sent as a bare JSON array of names.
        socketClient.sendToNvr(234000, gson.toJson(file), ip, 9008, respCallback);
    }

    public static void deleteRecord(String ip, String mac, long start, long end, UdpSocketClient.RespCallback respCallback) {
        // This form names the device by a MAC string under macStr, not by a byte array under mac.
        Map<String, Object> body = new HashMap<>();
        body.put("startTime", start);
        body.put("endTime", end);
        body.put("macStr", mac);
        socketClient.sendToNvr(235000, gson.toJson(body), ip, 9008, respCallback);
    }

    public static void getAllTx(String ip, UdpSocketClient.RespCallback respCallback) {
        socketClient.sendToNvr(232000, "{}", ip, 9008, respCallback);
    }

    public static void setRecordSystemTime(String ip, long time, UdpSocketClient.RespCallback respCallback) {
        Map<String, Object> body = new HashMap<>();
        body.put("time", time);
        socketClient.sendToNvr(250000, gson.toJson(body), ip, 9008, respCallback);
    }

    public static void getDisks(String ip,  UdpSocketClient.RespCallback respCallback) {
        socketClient.sendToNvr(240000, "{}", ip, 9008, respCallback);
    }

    public static void getRecordStatus(String ip, UdpSocketClient.RespCallback respCallback) {
        socketClient.sendToNvr(211000, "{}", ip, 9008, respCallback);
    }

    public static void startRecordeVideo(String ip, byte[] mac, String filename, int groupId, long startTime, long dayZeroTime, UdpSocketClient.RespCallback respCallback) {
        // The body names the device by its mac bytes, along with the file path, group id, start
        // time and dayZeroTime as passed.
        Map<String, Object> body = new HashMap<>();
        body.put("mac", mac);
        body.put("filePath", filename);
        body.put("groupId", groupId);
        body.put("startTime", startTime);
        body.put("dayZeroTime", dayZeroTime);
        socketClient.sendToNvr(210000, gson.toJson(body), ip, 9008, respCallback);
    }

    public static void stopRecordeVideo(String ip, byte[] mac, long endTime, UdpSocketClient.RespCallback respCallback) {
        Map<String, Object> body = new HashMap<>();
        body.put("mac", mac);
        body.put("endTime", endTime);
        socketClient.sendToNvr(220000, gson.toJson(body), ip, 9008, respCallback);
    }


    public static List<DeviceInfo> getNvrs(int crc) {
        // Recorders from the client's table that match crc and were seen less than 5000 ms ago.
        HashMap<String, DeviceInfo> map = socketClient.getDeviceNvrs();
        List<DeviceInfo> deviceInfos = new ArrayList<>();
        for (Map.Entry<String, DeviceInfo> entry: map.entrySet()) {
            if (entry.getValue().getCrc() != crc) {
                continue;
            }
            if (System.currentTimeMillis() - entry.getValue().getScanTime() < 5000) {
                deviceInfos.add(entry.getValue());
            }
        }
        return deviceInfos;
    }

    public static List<DeviceInfo> getNvrs() {
        // Same freshness rule, with no crc filter.
        HashMap<String, DeviceInfo> map = socketClient.getDeviceNvrs();
        List<DeviceInfo> deviceInfos = new ArrayList<>();
        for (Map.Entry<String, DeviceInfo> entry: map.entrySet()) {
            if (System.currentTimeMillis() - entry.getValue().getScanTime() < 5000) {
                deviceInfos.add(entry.getValue());
            }
        }
        return deviceInfos;
    }

    public static List<DeviceInfo> getMultiviews() {
        // Checks for a null socketClient, so it returns an empty list before init or after
        // release; otherwise filters by LkConfig.crc and freshness.
        List<DeviceInfo> deviceInfos = new ArrayList<>();
        if (socketClient != null) {
            HashMap<String, DeviceInfo> map = socketClient.getDeviceInfos();
            for (Map.Entry<String, DeviceInfo> entry: map.entrySet()) {
                if (entry.getValue().getCrc() != LkConfig.crc) {
                    continue;
                }
                if (System.currentTimeMillis() - entry.getValue().getScanTime() < 5000) {
                    deviceInfos.add(entry.getValue());
                }
            }
        }
        return deviceInfos;
    }


    public static void onReceiveData(RecvData data, String ip) {
        // Codes are offset from 100000, and indexes 100 to 900 inclusive, which are codes 100100
        // to 100900, are logged. Code 100015 gives index 15 and is not logged by this check.
        int index = data.getCode() - 100_000;
        if (index <= 900 && index >= 100) {
            System.out.println("onReceiveData set play info " + data.getCode());
        }
        switch (data.getCode()) {
            case 100026:
                System.out.println("onReceiveData SET_IP ");
                break;
            case 100015:
                try {
                    // The message is a JSON object whose data field holds the player list as JSON
                    // text. optString yields "" when that field is absent, and in that case the
                    // pending callback stays registered.
                    JSONObject jsonObject = new JSONObject(data.getMsg());
                    String datas = jsonObject.optString("data", "");
                    if (!datas.isEmpty()) {
                        // Gson needs the full generic type to build PlayerInfo elements; this
                        // TypeToken is Guava's, and its getType supplies that type.
                        Type type = new TypeToken<List<PlayerInfo>>(){}.getType();
                        List<PlayerInfo> playerInfos = gson.fromJson(datas, type);
                        Callback<List<PlayerInfo>> callback = getPlayInfoMap.remove(ip);
                        if (callback != null) {
                            // Status 200 and error "" here, unlike the 0 and null used by the
                            // other completions.
                            callback.onResponse(playerInfos, "", 200);
                        }
                        System.out.println("onReceiveData GetPlayerInfo size " + playerInfos.size());
                    }
                } catch (Exception e) {
                    // malformed message is ignored
                }
                break;
            case 100013:
                try {
                    JSONObject jsonObject = new JSONObject(data.getMsg());
                    String datas = jsonObject.optString("data", "");
                    if (!datas.isEmpty()) {
                         DeviceInfo deviceInfo = gson.fromJson(datas, DeviceInfo.class);
                    }
                } catch (Exception e) {
                    // malformed message is ignored
                }
                break;
        }
    }



    public static boolean nvrTimeOut(DeviceInfo deviceInfo) {
        // True when the recorder at this IP is unknown, was last seen more than 5000 ms ago, or
        // has a crc other than LkConfig.crc. At exactly 5000 ms it still counts as alive here,
        // while getNvrs already leaves it out, because those lists require less than 5000.
        DeviceInfo nvrInfo = socketClient.getDeviceNvrs().get(deviceInfo.getIpAddress());
        if (nvrInfo == null) {
            return true;
        }
        if (System.currentTimeMillis() - nvrInfo.getScanTime() > 5000) {
            return true;
        }
        return nvrInfo.getCrc() != LkConfig.crc;
    }

    public static List<DeviceInfo> getVideoWallDevice(int id) {
        // Wall members are fresh type 0 devices with featVideoWall whose cached VideoWallMode has
        // groupid equal to id; a device with no cached mode is left out.
        List<DeviceInfo> deviceInfos = getAllDevice2();
        Map<DeviceMac, VideoWallMode> videoWallModeMap = DeviceControl.Companion.get().getVideoWallMap();
        List<DeviceInfo> wallDevices = new ArrayList<>();
        for (DeviceInfo deviceInfo: deviceInfos) {
            if (deviceInfo.getType() != 0) {
                continue;
            }
            if (!deviceInfo.featVideoWall()) {
                continue;
            }
            VideoWallMode wallMode = videoWallModeMap.get(deviceInfo.getDeviceMac());
            if (wallMode != null && wallMode.groupid == id) {
                wallDevices.add(deviceInfo);
            }
        }
        return wallDevices;
    }

    /**
     * Result of every request. On a rejection, data is null, error holds a message and status is
     * ERROR_UNSUPPORTED_DEVICE or ERROR_INVALID_DATA. Otherwise error is null ("" for play info)
     * and status is 0, the device's response code, 200, or for IR capture whatever the device
     * reported.
     */
    @FunctionalInterface
    public interface Callback<T> {
        void onResponse(T data, String error, int status);
    }
}
