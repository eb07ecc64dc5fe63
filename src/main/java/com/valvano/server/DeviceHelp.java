/*
 * Turns HTTP API requests into commands for video-distribution devices (TX, RX and multiview
 * units) and wraps the outcomes in NanoHTTPD JSON responses. Each handler checks its input, then
 * sends through LkCommand, the shared DeviceControl instance or LkCommand.socketClient, depending
 * on the device kind. Most errors still go out with HTTP status OK and carry their own code in a
 * {"code","msg","data"} body: 404 for a missing device, 501 for bad or unsupported parameters.
 * Handlers that must see the device's answer wait on a CountDownLatch through awaitResultResponse,
 * which has a 3000 ms limit; the others send and reply at once. Shared state is the DeviceControl
 * instance, the Gson encoder, an externally assigned bindIdUtil and the multiview mode kept in
 * MMKV.
 */
package com.valvano.server;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.valvano.matrix.LkApplication;
import com.valvano.matrix.util.BindIdUtil;
import com.valvano.matrix.util.EthernetUtil;
import com.valvano.server.mode.BaseResp;
import com.valvano.server.mode.IpModel;
import com.valvano.server.mode.MultiviewMode;
import com.valvano.server.mode.NetworkMode;
import com.valvano.server.mode.NetworkResp;
import com.valvano.server.mode.RxTx;
import com.valvano.server.mode.VideoWallMode;
import com.valvano.server.mode.VideowallGroupMode;
import com.valvano.server.mode.VideowallId;
import com.valvano.video.command.DeviceControl;
import com.valvano.video.command.DeviceInfo;
import com.valvano.video.command.DeviceInfoResp;
import com.valvano.video.command.DeviceMac;
import com.valvano.video.command.LkCommand;
import com.valvano.video.command.TxIpAddressKt;
import com.valvano.video.model.Acount;
import com.valvano.video.model.PlayerInfo;
import com.valvano.video.udp.UdpRespModel;
import com.valvano.video.udp.UdpSocketClient;
import com.valvano.video.util.Crc16Util;
import com.valvano.video.util.IpUtil;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

public class DeviceHelp {
    /**
     * Limit in milliseconds for awaitResultResponse. It bounds the whole wait, so a task expecting
     * several callbacks must get all of them within this single window.
     */
    private static final long DEFAULT_TIMEOUT = 3000L;
    /**
     * Fetched once per helper and used by the listing, video wall, GPIO, reboot and key handlers;
     * switchSinal calls DeviceControl.Companion.get() again on its own.
     */
    private DeviceControl deviceControl = DeviceControl.Companion.get();
    private Gson gson = new Gson();
    /**
     * Content type attached to every response this class builds, including the error helpers.
     */
    public final String mimeType = "application/json;charset=utf-8";
    /**
     * Public and null until code outside this class assigns it. While it is null, multiview
     * devices (type 10) keep the device id they reported in the listing handlers.
     */
    public BindIdUtil bindIdUtil = null;
    /**
     * setMultiviewMode writes the chosen mode number here and to MMKV; getMultiviewMode reads it
     * back from MMKV, not from this map.
     */
    private HashMap<Integer, Integer> multiviewModeMap = new HashMap<>();
    /**
     * Indexed by the stored multiview mode number minus one, so 1 gives "standard", 2 "quarter"
     * and 3 "nine".
     */
    String[] modes = new String[]{"standard", "quarter", "nine"};

    /**
     * Lists the devices seen in a scan within the last 4000 ms and groups them under the keys
     * "TX", "RX" and "MULTIVIEW". All three keys are present even when a group is empty. Devices
     * of any type other than 0, 1 or 10 pass the checks but go into no group. Each entry is a
     * DeviceInfoResp that also carries preview stream and picture addresses whenever DeviceControl
     * can supply them.
     */
    public Response getAllDevices() {
        List<DeviceInfo> allDevice2 = LkCommand.getAllDevice2();
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        HashMap<String, ArrayList<DeviceInfoResp>> hashMap = new HashMap<>();
        hashMap.put("TX", new ArrayList<>());
        hashMap.put("RX", new ArrayList<>());
        hashMap.put("MULTIVIEW", new ArrayList<>());
        for (DeviceInfo deviceInfo : allDevice2) {
            // Devices whose last scan is older than 4000 ms are left out. A device last seen 5000
            // ms ago is dropped, one seen 3000 ms ago is kept.
            if (System.currentTimeMillis() - deviceInfo.getScanTime() > 4000) {
            } else {
                deviceInfo.getVer();
                devices.add(deviceInfo);
                // For a multiview unit (type 10), the id bound to its MAC in bindIdUtil replaces
                // the reported device id. This happens before the response object is built, so the
                // listing shows the bound id.
                if (deviceInfo.getType() == 10) {
                    BindIdUtil bindIdUtil2 = this.bindIdUtil;
                    if (bindIdUtil2 != null) {
                        Integer id = bindIdUtil2.getId(deviceInfo.getDeviceMac());
                        if (id != null) {
                            deviceInfo.setDeviceId(id.intValue());
                        }
                    }
                }
                // RX units (type 0) that can join a video wall get their orientation refreshed
                // from DeviceControl before serialisation.
                if (deviceInfo.getType() == 0) {
                    if (deviceInfo.featVideoWall()) {
                        deviceInfo.setOrientation(this.deviceControl.getOrient(deviceInfo.getDeviceMac()));
                    }
                }
                DeviceInfoResp s = DeviceInfoResp.Companion.build(deviceInfo);
                String ps = this.deviceControl.getVideoPath(deviceInfo);
                if (ps != null) {
                    String wps = ps.replace("rtsp", "http").replace("554", "8889");
                    s.setPreviewStreamWebRtcAddress(wps);
                    String rtsp = ps.replace("554", "8554");
                    s.setPreviewStreamRtspAddress(rtsp);
                }
                String picUrl = this.deviceControl.getPicturePath(deviceInfo);
                if (picUrl != null) {
                    s.setPreviewPictureAddress(picUrl);
                }
                // Type codes used throughout this class: 0 is RX, 1 is TX and 10 is MULTIVIEW.
                if (deviceInfo.getType() == 0) {
                    hashMap.get("RX").add(s);
                } else if (deviceInfo.getType() == 1) {
                    hashMap.get("TX").add(s);
                } else if (deviceInfo.getType() == 10) {
                    hashMap.get("MULTIVIEW").add(s);
                }
            }
        }
        // The map goes through Gson and is embedded as raw JSON in the data field by getDataMsg.
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg("Successfully got all devices.", this.gson.toJson(hashMap)));
    }

    /**
     * Uses the same 4000 ms freshness filter and the same type grouping as getAllDevices. Each
     * entry here pairs an id with the device's IP, mask, gateway, DNS and DHCP settings instead of
     * the full device description.
     */
    public Response getAllDevicesNetwork() {
        List<DeviceInfo> allDevice2 = LkCommand.getAllDevice2();
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        HashMap<String, ArrayList<NetworkResp>> hashMap = new HashMap<>();
        hashMap.put("TX", new ArrayList<>());
        hashMap.put("RX", new ArrayList<>());
        hashMap.put("MULTIVIEW", new ArrayList<>());
        for (DeviceInfo deviceInfo : allDevice2) {
            if (System.currentTimeMillis() - deviceInfo.getScanTime() > 4000) {
            } else {
                if (deviceInfo.getType() == 10) {
                    BindIdUtil bindIdUtil2 = this.bindIdUtil;
                    if (bindIdUtil2 != null) {
                        Integer id = bindIdUtil2.getId(deviceInfo.getDeviceMac());
                        if (id != null) {
                            deviceInfo.setDeviceId(id.intValue());
                        }
                    }
                }
                NetworkMode network = new NetworkMode(deviceInfo.getIpAddress(), deviceInfo.getSubNetMask(), deviceInfo.getGateWayStr(), deviceInfo.getDnsStr(), deviceInfo.getDhcpStr());
                NetworkResp networkResp = new NetworkResp();
                // TX units are identified by their group id, which is the number RX units select
                // them by. Every other device is identified by its device id, which for multiview
                // units may already have been replaced by the bound id above.
                if (deviceInfo.isTx()) {
                    networkResp.id = deviceInfo.getGroupId();
                } else {
                    networkResp.id = deviceInfo.getDeviceId();
                }
                networkResp.networkInformation = network;
                if (deviceInfo.getType() == 0) {
                    hashMap.get("RX").add(networkResp);
                } else if (deviceInfo.getType() == 1) {
                    hashMap.get("TX").add(networkResp);
                } else if (deviceInfo.getType() == 10) {
                    hashMap.get("MULTIVIEW").add(networkResp);
                }
            }
        }
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg("Successfully got all devices network information.", this.gson.toJson(hashMap)));
    }

    /**
     * Integer.valueOf throws NumberFormatException on text that is not a number, so the caller
     * must handle that. Ids outside 0..255 get a bad response. The command is sent without waiting
     * and its callback is empty, so success is reported before the device answers.
     */
    public Response setDeviceGroupId(DeviceInfo device, String groupIdStr) {
        Integer groupId = Integer.valueOf(groupIdStr);
        if (groupId.intValue() < 0 || groupId.intValue() > 255) {
            return Response.newBadResponse(this.mimeType);
        }
        this.deviceControl.setGroupIp2(groupId, device.getMac(), new DeviceControl.Callback() {
            public void invoke(byte[] bArr) {
            }
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg("Successfully switched TX signal sources"));
    }

    /**
     * Returns a parameter error for the first group id outside 0..255 and otherwise a success
     * envelope with an empty message.
     */
    public Response setRxGroupId(List<DeviceInfo> devices, int[] groupIds) {
        for (int groupId : groupIds) {
            if (groupId < 0 || groupId > 255) {
                return getParameErrorResponse("");
            }
        }
        return getSuccessResponse("");
    }

    /**
     * Sends the new id and checks every 500 ms, up to six times (about 3 s), whether the callback
     * has stored data. It returns as soon as data arrives; after the sixth check it replies with
     * the same success body.
     */
    public Response setDeviceId(DeviceInfo device, String deviceIdStr) {
        Integer deviceId = Integer.valueOf(deviceIdStr);
        if (deviceId.intValue() < 0 || deviceId.intValue() > 255) {
            return Response.newBadResponse(this.mimeType);
        }
        // A one-element array gives the callback lambda a slot it can write to, since a lambda can
        // only capture effectively final locals.
        final String[] resp = {null};
        LkCommand.setDeviceID(device, deviceId, (data, err, errCode) -> resp[0] = data);
        for (int i = 0; i < 6; i++) {
            if (resp[0] != null) {
                return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
            }
            SystemClock.sleep(500);
        }
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    public Response getDeviceGroupId(DeviceInfo device) {
        HashMap<String, String> hashMap = new HashMap<>();
        // The group id is turned into a string, so the reply reads for example {"groupId":"12"}
        // rather than a number.
        hashMap.put("groupId", device.getGroupId() + "");
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg(this.gson.toJson(hashMap)));
    }

    public Response getDeviceFeatures(DeviceInfo device, int id, String type) {
        // The caller passes the id and type it searched with, so the not-found message can name
        // them.
        if (device == null) {
            return noDeviceResp(id, type);
        }
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg(this.gson.toJson(device.getFeatureList())));
    }

    /**
     * Switches each listed RX to the TX source in its pair. All pairs are checked first: both ids
     * must be in 0..255 and the RX must be known to DeviceControl. A single failure returns an
     * error before any command is sent. An empty list is rejected, since a zero-count latch would
     * otherwise answer at once.
     */
    public Response switchSinal(final List<RxTx> rt) {
        if (rt.isEmpty()) {
            return getParameErrorResponse("Data is empty.");
        }
        DeviceControl control = DeviceControl.Companion.get();
        List<DeviceInfo> devices2 = new ArrayList<>();
        for (RxTx tx : rt) {
            if (tx.rxId < 0 || tx.rxId > 255) {
                return getParameErrorResponse("rxId must be between in 0 and 255.");
            }
            if (tx.txId < 0 || tx.txId > 255) {
                return getParameErrorResponse("txId must be between in 0 and 255.");
            }
            DeviceInfo deviceInfo = control.getRxDevice(tx.rxId);
            if (deviceInfo == null) {
                return noDeviceResp(tx.rxId, "rx");
            }
            devices2.add(deviceInfo);
        }
        // newDevices is filled in the same order as rt, so index i in the send loop pairs each RX
        // with its own requested txId.
        final List<DeviceInfo> newDevices = devices2;
        // The latch count equals the number of RX units, so the reply is a success only if every
        // device's callback arrives within the shared 3000 ms. Each callback counts down whatever
        // its error arguments say.
        return awaitResultResponse(new AwaitResultTask<Object>() {
            public void run(final CountDownLatch countDownLatch, final Consumer<Object> consumer) {
                for (int i = 0; i < newDevices.size(); i++) {
                    LkCommand.setGroupId(newDevices.get(i), rt.get(i).txId, new LkCommand.Callback<String>() {
                        public void onResponse(String response, String error, int code) {
                            consumer.accept("Successfully switched TX signal sources.");
                            countDownLatch.countDown();
                        }
                    });
                }
            }
        }, newDevices.size());
    }

    /**
     * Only RX units (type 0) with the video wall feature accept an orientation. The angle must be
     * 0, 90, 180 or 270 degrees and is sent as quarter turns, so 270 goes out as 3. A negative
     * value or 45 fails the range or the multiple-of-90 test.
     */
    public Response setOrient(final DeviceInfo device, final int orient) {
        if (device.getType() != 0 || !device.featVideoWall()) {
            return getNotSupportResponse("Device not support orient");
        } else if (orient < 0 || orient > 270 || orient % 90 != 0) {
            return getParameErrorResponse("Orientation  must be between 0 ,90 180 and 270.");
        } else {
            // The callback's data string becomes the success message. If it is null,
            // awaitResultResponse answers "No data".
            return awaitResultResponse((countDownLatch, consumer) ->
                    LkCommand.setOrient(device, orient / 90, (data, err, errCode) -> {
                        consumer.accept(data);
                        countDownLatch.countDown();
                    }));
        }

    }

    /**
     * Asks the device for its own video wall settings and returns them through toString() as the
     * message of a success envelope, or "Timeout" after 3000 ms.
     */
    public Response getVideoWall(final DeviceInfo device) {
        if (device.getType() != 0 || !device.featVideoWall()) {
            return getNotSupportResponse("Device not support videowall");
        }

        return awaitResultResponse((countDownLatch, consumer) -> LkCommand.getVideoWall(device, (vw, err, code) -> {
                    consumer.accept(vw);
                    countDownLatch.countDown();
                }
        ));
    }

    /**
     * Summarises the video walls known from DeviceControl's cached per-device settings, one entry
     * per wall group id. Several RX units share a group, and keying the map by groupid collapses
     * them; the last entry visited supplies the row and column totals.
     */
    public Response getAllVideoWall() {
        Map<DeviceMac, VideoWallMode> map = this.deviceControl.getVideoWallMap();
        HashMap hashMap = new HashMap();
        for (Map.Entry<DeviceMac, VideoWallMode> it : map.entrySet()) {
            VideoWallMode value = it.getValue();
            // Group id 0 marks a device that belongs to no wall, so it is left out of the summary.
            if (value.groupid != 0) {
                hashMap.put(value.groupid, new VideowallId(value.groupid, value.maxRow, value.maxColumn));
            }
        }
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg(this.gson.toJson(new ArrayList(hashMap.values()))));
    }

    /**
     * Rebuilds one wall's layout from DeviceControl's cached settings. Every RX whose cached group
     * id matches adds its cell, orientation and preview flag. The layout totals come from the last
     * matching entry visited.
     */
    public Response getVideoWall(int videowallId) {
        Map<DeviceMac, VideoWallMode> map = this.deviceControl.getVideoWallMap();
        VideowallGroupMode videowall = new VideowallGroupMode();
        videowall.layout = new VideowallGroupMode.Layout();
        videowall.RX = new ArrayList();
        videowall.videowallId = videowallId;
        for (Map.Entry<DeviceMac, VideoWallMode> entry : map.entrySet()) {
            VideoWallMode model = entry.getValue();
            if (model.groupid == videowallId) {
                VideowallGroupMode.Rx rx = new VideowallGroupMode.Rx();
                // Cached orientation is stored in quarter turns and reported in degrees, so 2
                // becomes 180.
                rx.orientation = model.orientation * 90;
                rx.rowNumber = model.row;
                rx.columnNumber = model.column;
                // A previewStatus of 1 means the RX shows its id on screen; any other value
                // reports false.
                rx.displayShowRxId = model.previewStatus == 1;
                DeviceInfo deviceInfo = this.deviceControl.getDeviceForMac(entry.getKey().getMac());
                // When the MAC is not among the known devices, rxId keeps its default value.
                if (deviceInfo != null) {
                    rx.rxId = deviceInfo.getDeviceId();
                }
                videowall.layout.totalRowNumbers = model.maxRow;
                videowall.layout.totalColumnNumbers = model.maxColumn;
                videowall.RX.add(rx);
            }
        }
        // The total row count stays 0 when no cached entry matches the id (or when the matching
        // entries hold 0), and that case is reported as a not-found video wall.
        return videowall.layout.totalRowNumbers == 0 ? noDeviceResp(videowallId, "videowall ") : Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg(this.gson.toJson(videowall)));
    }

    /**
     * Single-device form of the network listing: TX units are identified by group id, every other
     * device by device id.
     */
    public Response getIp(DeviceInfo device) {
        NetworkMode network = new NetworkMode(device.getIpAddress(), device.getSubNetMask(), device.getGateWayStr(), device.getDnsStr(), device.getDhcpStr());
        NetworkResp networkResp = new NetworkResp();
        if (device.isTx()) {
            networkResp.id = device.getGroupId();
        } else {
            networkResp.id = device.getDeviceId();
        }
        networkResp.networkInformation = network;
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg(this.gson.toJson(networkResp)));
    }

    /**
     * Convenience form for tasks that expect exactly one callback.
     */
    public <T> Response awaitResultResponse(AwaitResultTask<T> awaitResultTask) {
        return awaitResultResponse(awaitResultTask, 1);
    }

    // Runs the task and waits until it has counted the latch down "count" times; replies with the last reported result.
    public <T> Response awaitResultResponse(AwaitResultTask<T> awaitResultTask, int count) {
        // Example: with count 3, if only two device callbacks arrive within 3000 ms, await returns
        // false and the reply is "Timeout", even though results already holds a value.
        CountDownLatch countDownLatch = new CountDownLatch(count);
        Object[] results = new Object[1];
        try {
            // The task must call countDown itself; handing a value to the consumer does not
            // release the wait. Each consumer call overwrites results[0], so with several
            // callbacks the last one wins, and a callback passing null replaces earlier values.
            awaitResultTask.run(countDownLatch, value -> results[0] = value);
            if (!countDownLatch.await(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                return getErrorResponse("Timeout");
            }
            Object result = results[0];
            if (result == null) {
                return getErrorResponse("No data");
            }
            // The result's toString() becomes the msg field through getSuccessMsg, so Gson escapes
            // it as text rather than embedding it as JSON data.
            return getSuccessResponse(result.toString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so code further up the thread can
            // still see the interruption.
            Thread.currentThread().interrupt();
            return getErrorResponse("Interrupted");
        }
    }

    public Response noDeviceResp(int id, String type) {
        return getNoDeviceResponse(id, type);
    }

    /**
     * Parses a colon-separated MAC such as "0A:1B:2C:3D:4E:5F" into six bytes. Returns null when
     * there are not exactly six fields, when any field is not two characters long, or when parsing
     * throws.
     */
    private byte[] macToByte(String mac) {
        String[] split = mac.split(":");
        if (split.length != 6) {
            return null;
        }
        byte[] bArr = new byte[split.length];
        try {
            for (int i = 0; i < split.length; i++) {
                String s = split[i];
                if (s.length() != 2) {
                    return null;
                }
                // High hex digit shifted left four bits plus the low digit, so "1B" gives 1*16 +
                // 11 = 27.
                bArr[i] = (byte) ((Character.digit(s.charAt(0), 16) << 4) + Character.digit(s.charAt(1), 16));
            }
            return bArr;
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Parses six comma-separated decimal values into bytes. The cast keeps only the low 8 bits, so
     * "200" is stored as -56. Returns null on a wrong field count or on a NumberFormatException.
     */
    private byte[] macToByte2(String mac) {
        String[] split = mac.split(",");
        if (split.length != 6) {
            return null;
        }
        byte[] bArr = new byte[split.length];
        try {
            for (int i = 0; i < split.length; i++) {
                bArr[i] = (byte) Integer.parseInt(split[i]);
            }
            return bArr;
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Fixed body for plain successes with no message and no data.
     */
    private String getSuccessMsg() {
        return "{\"code\":200,\"msg\":\"success\"}";
    }

    /**
     * Built through Gson, so quotes or backslashes in msg are escaped properly in the body.
     */
    private String getSuccessMsg(String msg) {
        BaseResp baseResp = new BaseResp();
        baseResp.code = 200;
        baseResp.msg = msg;
        return this.gson.toJson(baseResp);
    }

    /**
     * data is inserted verbatim and must already be valid JSON. That is why captureIr wraps its
     * Base64 text in quotes itself.
     */
    private String getDataMsg(String data) {
        return "{\"code\":200,\"msg\":\"success\",\"data\":" + data + "}";
    }

    /**
     * msg is concatenated without escaping, so it must contain no double quote or backslash or the
     * body stops being valid JSON. data must already be valid JSON.
     */
    private String getDataMsg(String msg, String data) {
        return "{\"code\":200,\"msg\":\"" + msg + "\",\"data\":" + data + "}";
    }

    /**
     * Code 404 marks an unknown device or group; the message is concatenated unescaped.
     */
    private String noDeviceMsg(String msg) {
        return "{\"code\":404,\"msg\":\"" + msg + "\"}";
    }

    /**
     * Code 501 is used both for invalid parameters and for features a device lacks; the message is
     * concatenated unescaped.
     */
    private String getParamsErrorMsg(String msg) {
        return "{\"code\":501,\"msg\":\"" + msg + "\"}";
    }

    /**
     * A name must be non-null, non-empty, at most 15 characters and at most 32 bytes in the
     * platform default charset (UTF-8 on Android). For example, 11 characters that take three
     * UTF-8 bytes each come to 33 bytes and are rejected, although they pass the 15-character
     * test.
     */
    public Response setDeviceName(DeviceInfo device, String deviceName) {
        if (deviceName == null) {
            return getParameErrorResponse("Name is Empty.");
        }
        if (deviceName.isEmpty()) {
            return getParameErrorResponse("Name is Empty.");
        }
        if (deviceName.getBytes().length > 32 || deviceName.length() > 15) {
            return getParameErrorResponse("Name is too long.");
        }
        // Sent without waiting; the reply reports success before the device confirms.
        LkCommand.setDeviceName(device, deviceName, (data, err, errCode) -> {
        });
        return getSuccessResponse("Successfully set device name.");
    }

    /**
     * Blank gateway and mask fall back to the device's current values, and a blank DNS becomes
     * 8.8.8.8. The address itself is validated only for static configuration, because under DHCP
     * it is not applied. Static mode sends "DHCP off" and then the new settings.
     */
    public Response setIp(DeviceInfo device, String ip, String gate, String mask, String dns, boolean dhcp) {
        IpModel ipModel = new IpModel();
        ipModel.ip = ip;
        if (gate.isEmpty()) {
            gate = IpUtil.byteArrToStr(device.getGatWay());
        }
        if (mask.isEmpty()) {
            mask = IpUtil.byteArrToStr(device.getNetMask());
        }
        if (dns.isEmpty()) {
            dns = "8.8.8.8";
        }
        ipModel.gate = gate;
        ipModel.mask = mask;
        ipModel.dns = dns;
        ipModel.dhcp = dhcp;
        // The gateway, mask and DNS are validated after the fallbacks, so a device whose stored
        // gateway is not a valid address makes every request with a blank gateway fail here.
        if ((!dhcp && IpUtil.isInvaliIp(ip)) || IpUtil.isInvaliIp(gate) || IpUtil.isInvaliIp(mask) || IpUtil.isInvaliIp(dns)) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
        }
        if (dhcp) {
            LkCommand.setDhcp(device, 1, (data, err, errCode) -> {
            });
        } else {
            LkCommand.setDhcp(device, 0, (data, err, errCode) -> {
            });
            // The request goes to the device's current address from getIpAddr(), since the device
            // does not answer at the new address until it has applied it.
            LkCommand.setIp(device, device.getIpAddr(), ipModel, (data, err, errCode) -> System.out.println("setIp resp:" + data + "; err:" + err));
        }
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg("Successfully set device IP addresses"));
    }

    /**
     * Reconfigures the Ethernet interface of the Android host running this server, not a remote
     * device. Unlike setIp, there are no fallbacks, so every field except the address (when DHCP
     * is on) must be a valid address.
     */
    public Response setSystemIp(String ip, String gate, String mask, String dns, boolean dhcp) {
        IpModel ipModel = new IpModel();
        ipModel.ip = ip;
        ipModel.gate = gate;
        ipModel.mask = mask;
        ipModel.dns = dns;
        ipModel.dhcp = dhcp;
        if ((!dhcp && IpUtil.isInvaliIp(ip)) || IpUtil.isInvaliIp(gate) || IpUtil.isInvaliIp(mask) || IpUtil.isInvaliIp(dns)) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
        }
        if (dhcp) {
            EthernetUtil.setDynamicIp(LkApplication.Companion.getINSTANCE());
        } else {
            EthernetUtil.setEthernetStaticIp(LkApplication.Companion.getINSTANCE(), ip, mask, gate, dns);
        }
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    /**
     * Configures a whole video wall. It checks the grid size (1..5 by 1..5), that every RX exists
     * and supports video, and that each cell is in range and used only once. Any failure returns
     * before a command is sent. Then every RX gets its mode, and the latch waits for one callback
     * per device.
     */
    public Response setVideoWall(final VideowallGroupMode videowall) {
        if (videowall.RX == null || videowall.RX.isEmpty()) {
            return getParameErrorResponse("RX list is empty.");
        }
        // A videowall id of 0 passes this check, despite the wording of the message.
        if (videowall.videowallId < 0) {
            return getParameErrorResponse("Videowall id must be greater than 0.");
        }
        int totalRowNumbers = videowall.layout.totalRowNumbers;
        int totalColumnNumbers = videowall.layout.totalColumnNumbers;
        if (totalRowNumbers > 5 || totalColumnNumbers > 5 || totalRowNumbers < 1 || totalColumnNumbers < 1) {
            return getParameErrorResponse("totalRowNumbers or totalColumnNumbers  must be between 1-5 .");
        }
        List<DeviceInfo> devices = new ArrayList<>();
        for (VideowallGroupMode.Rx rx : videowall.RX) {
            // Looked up with type code 0, the RX code used by the listing handlers.
            DeviceInfo device = LkCommand.getDevice(rx.rxId, 0);
            if (device == null) {
                return noDeviceResp(rx.rxId, "rx");
            }
            if (!device.featVideo()) {
                return getNotSupportResponse(RespErrorMsg.getVideowallNotSupported(rx.rxId));
            }
            devices.add(device);
        }
        final List<DeviceInfo> deviceInfos = devices;
        final Map<Integer, VideoWallMode> modes = new HashMap<>();
        // One slot per grid cell in row-major order, marking cells already taken so that two RX
        // units cannot claim the same cell.
        int[] preArr = new int[videowall.layout.totalColumnNumbers * videowall.layout.totalRowNumbers];
        for (int i = 0; i < videowall.RX.size(); i++) {
            VideowallGroupMode.Rx rx2 = videowall.RX.get(i);
            VideoWallMode mode = new VideoWallMode();
            // Only divisibility by 90 is checked here. The angle is stored in quarter turns, so
            // 180 becomes 2.
            if (rx2.orientation % 90 != 0) {
                return getParameErrorResponse("Orientation  must be between 0 ,90 180 and 270.");
            }
            mode.orientation = rx2.orientation / 90;
            mode.column = rx2.columnNumber;
            mode.row = rx2.rowNumber;
            mode.previewStatus = rx2.displayShowRxId ? 1 : 0;
            mode.maxColumn = videowall.layout.totalColumnNumbers;
            mode.maxRow = videowall.layout.totalRowNumbers;
            mode.groupid = videowall.videowallId;
            if (mode.row > mode.maxRow || mode.row < 1) {
                return getParameErrorResponse("raw must be between 1- totalRowNumbers.");
            } else if (mode.column > mode.maxColumn || mode.column < 1) {
                return getParameErrorResponse("column must be between 1- totalColumnNumbers.");
            } else {
                // Row-major cell number starting at 1. In a grid with 3 columns, row 2 column 1
                // gives (2-1)*3 + 1 = 4, so slot 3 of preArr is marked.
                int index = ((mode.row - 1) * totalColumnNumbers) + mode.column;
                if (preArr[index - 1] > 0) {
                    return getParameErrorResponse("Has same rowNumber and columnNumber " + mode.row + "," + mode.column);
                }
                preArr[index - 1] = 1;
                // Keyed by the requested rxId. The send loop looks each mode up with
                // getDeviceId(), which works because each device was found by that same id.
                modes.put(rx2.rxId, mode);
            }
        }
        return awaitResultResponse(new AwaitResultTask<Object>() {
            public void run(final CountDownLatch countDownLatch, final Consumer<Object> consumer) {
                for (DeviceInfo inf : deviceInfos) {
                    LkCommand.setVideoWall(inf, modes.get(inf.getDeviceId()), new LkCommand.Callback<String>() {
                        public void onResponse(String data, String err, int code) {
                            consumer.accept("Successfully set up video wall.");
                            countDownLatch.countDown();
                        }
                    });
                }
            }
        }, deviceInfos.size());
    }

    /**
     * Points every RX in the wall group at one TX source. The latch waits for one callback per
     * member device, and an unknown or empty group returns a not-found error.
     */
    public Response setVideoWallTxId(final int groupId, final int txId) {
        final List<DeviceInfo> deviceInfos = LkCommand.getVideoWallDevice(groupId);
        if (deviceInfos.isEmpty()) {
            return noDeviceResp(groupId, "videowall");
        }
        return awaitResultResponse(new AwaitResultTask<Object>() {
            public void run(final CountDownLatch countDownLatch, final Consumer<Object> consumer) {
                for (DeviceInfo inf : deviceInfos) {
                    LkCommand.setGroupId(inf, txId, new LkCommand.Callback<String>() {
                        public void onResponse(String data, String err, int code) {
                            consumer.accept("Successfully switched TX signal sources.");
                            countDownLatch.countDown();
                        }
                    });
                }
            }
        }, deviceInfos.size());
    }

    /**
     * Dissolves a wall by sending the default (non-wall) mode to each member RX and waiting for
     * every callback within 3000 ms.
     */
    public Response deleteVideoWall(int groupId) {
        final List<DeviceInfo> devices = LkCommand.getVideoWallDevice(groupId);
        if (devices.isEmpty()) {
            return noDeviceResp(groupId, "videowall");
        }
        // One default mode object is built and shared by all the sends.
        final VideoWallMode defaultMode = VideoWallMode.buildDefault();
        return awaitResultResponse(new AwaitResultTask<Object>() {
            public void run(final CountDownLatch countDownLatch, final Consumer<Object> consumer) {
                for (DeviceInfo inf : devices) {
                    LkCommand.setVideoWall(inf, defaultMode, new LkCommand.Callback<String>() {
                        public void onResponse(String data, String err, int code) {
                            consumer.accept("Successfully delete video wall.");
                            countDownLatch.countDown();
                        }
                    });
                }
            }
        }, devices.size());
    }

    /**
     * Single-device variant taking a raw VideoWallMode in which orientation is already in quarter
     * turns (0..3). The grid is at most 5 by 5, the cell must not exceed the grid, previewStatus
     * must be 0 or 1 and groupid must not be negative. It replies success without waiting, since
     * no callback is passed.
     */
    public Response setVideoWall(DeviceInfo device, VideoWallMode videoWall) {
        if (device.getType() != 0 || !device.featVideoWall()) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Device not support video wall"));
        } else if (videoWall.maxColumn > 5 || videoWall.maxRow > 5 || videoWall.maxRow < 1 || videoWall.maxColumn < 1) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
        } else if (videoWall.column > videoWall.maxColumn || videoWall.row > videoWall.maxRow) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
        } else if (videoWall.orientation > 3 || videoWall.orientation < 0) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
        } else if ((videoWall.previewStatus != 0 && videoWall.previewStatus != 1) || videoWall.groupid < 0) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
        } else {
            this.deviceControl.setVideoWall(device, videoWall, null);
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg("Successfully set up video wall"));
        }

    }

    /**
     * data must be Base64; java.util.Base64 throws IllegalArgumentException on invalid input. rate
     * is parsed as a decimal integer. The bytes go over the device's RS-232 port and the reply
     * does not wait for the device.
     */
    public Response rs232(final DeviceInfo device, String data, String rate) {
        if (!device.feat232()) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Device not support rs232"));
        }
        byte[] decode = Base64.getDecoder().decode(data);
        System.out.println("rs232 data:" + Arrays.toString(decode));
        LkCommand.sendUart232(device, decode, Integer.valueOf(rate), (data2, err, errCode) -> {
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    /**
     * Same flow as rs232 for RS-485: Base64 payload and decimal baud rate, sent without waiting
     * for the device.
     */
    public Response rs485(final DeviceInfo device, String data, String rate) {
        if (!device.feat485()) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Device not support rs485"));
        }
        LkCommand.sendUart485(device, Base64.getDecoder().decode(data), Integer.valueOf(rate), (data2, err, errCode) -> {
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    /**
     * RS-422 output goes through DeviceControl.send485 by MAC, not through LkCommand, and no
     * callback is passed.
     */
    public Response rs422(DeviceInfo device, String data, String rate) {
        if (!device.feat422()) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Device not support rs422"));
        }
        this.deviceControl.send485(device.getMac(), Base64.getDecoder().decode(data), Integer.valueOf(rate), 1, null);
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    /**
     * data holds pin/value pairs: bytes at even indexes are pin numbers below the device's I/O
     * count, bytes at odd indexes are 0 or 1. For example, [2,1,0,0] sets pin 2 to 1 and pin 0 to
     * 0. The pairs then reach the device through one of three transports chosen by device kind.
     */
    public Response gpio(final DeviceInfo device, byte[] data) {
        if (!device.featIO()) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Device not support GPIO"));
        }
        for (int i = 0; i < data.length; i++) {
            if (i % 2 == 0 && (data[i] < 0 || data[i] >= device.getIoCount())) {
                return Response.newBadResponse(this.mimeType);
            }
            if (i % 2 == 1 && data[i] != 0 && data[i] != 1) {
                return Response.newBadResponse(this.mimeType);
            }
        }
        // RxPro units take the raw pair bytes over the UDP socket client, addressed by IP.
        if (device.isRxPro()) {
            LkCommand.socketClient.sendGpio(data, device.getIpAddress());
        } else if (this.deviceControl.getGpioCount(device) == 3) {
            // Devices with three GPIO lines get one setGpio call per pair, for at most the first
            // three pairs. The i4 check skips a pair whose value byte lies past the end of the
            // array, for example a trailing pin byte with no value.
            for (int i2 = 0; i2 < 3; i2++) {
                int i3 = i2 * 2;
                int i4 = i3 + 1;
                if (i4 < data.length) {
                    this.deviceControl.setGpio(device.getMac(), data[i3], data[i4]);
                }
            }
        } else {
            // Other devices take one frame: the pair count followed by the pairs, so [2,1,0,0] is
            // sent as [2,2,1,0,0]. With an odd length, integer division drops the trailing byte
            // from the count.
            byte[] bArr2 = new byte[(data.length + 1)];
            bArr2[0] = (byte) (data.length / 2);
            System.arraycopy(data, 0, bArr2, 1, data.length);
            this.deviceControl.setMultipleGpio(device.getMac(), bArr2, new DeviceControl.Callback() {
                public void invoke(byte[] bArr) {
                }
            });
        }
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    /**
     * Decodes the Base64 IR payload and sends it out of the device's IR emitter without waiting
     * for an answer.
     */
    public Response ir(final DeviceInfo device, String data) {
        if (!device.featIrout()) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Device not support IR"));
        }
        byte[] decode = Base64.getDecoder().decode(data);
        System.out.println("ir:" + Arrays.toString(decode));
        LkCommand.sendIr(device, decode, (data2, err, errCode) -> {
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    /**
     * capIrTime is a whole number of seconds. It is parsed before the feature check, so a
     * non-numeric value throws even on a device without IR.
     */
    public Response captureIr(final DeviceInfo device, String capIrTime) {
        Integer capTime = Integer.valueOf(capIrTime);
        if (!device.featIrout()) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Device not support IR"));
        }
        // One-element array so the anonymous callback can hand the captured bytes back to this
        // method.
        final byte[][] ir = {null};
        LkCommand.captrueIr(device, capTime, new LkCommand.Callback<byte[]>() {
            public void onResponse(byte[] response, String err, int errCode) {
                ir[0] = response;
            }
        });
        // Checks once per second, sleeping before each check, so the earliest reply comes after
        // one second. A capture time of 0 or less skips the loop and answers with the timeout
        // message at once.
        for (int i = 0; i < capTime.intValue(); i++) {
            SystemClock.sleep(1000);
            if (ir[0] != null) {
                // The bytes are Base64-encoded and quoted so that getDataMsg embeds a JSON string.
                return Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg("\"" + Base64.getEncoder().encodeToString(ir[0]) + "\""));
            }
        }
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Capture ir time out"));
    }

    /**
     * Sets every window of an RxPro unit in one command. Each window whose group id falls outside
     * the TX address table is blanked by checkPlayInfo. The others get their TX address from the
     * table and a size check. The PlayerInfo objects are changed in place before they are sent.
     */
    public Response multiview(DeviceInfo device, List<PlayerInfo> playinfos) {
        if (!device.isRxPro()) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Not support function"));
        }
        for (PlayerInfo playerInfo : playinfos) {
            if (playerInfo.getGruopId() < 0 || playerInfo.getGruopId() >= TxIpAddressKt.getIpArr().size()) {
                checkPlayInfo(playerInfo);
            } else {
                // A group id indexes the TX address table directly, so id 0 takes the first
                // address.
                playerInfo.setGruopIp(TxIpAddressKt.getIpArr().get(playerInfo.getGruopId()));
                if (playerInfo.getWidth() <= 0 || playerInfo.getHeight() <= 0) {
                    return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
                }
                // Upper limits on window size: 40800 pixels wide and 21600 high.
                if (playerInfo.getWidth() > 40800 || playerInfo.getHeight() > 21600) {
                    return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
                }
            }
        }
        LkCommand.setMultiview(device, playinfos, (data, err, errCode) -> {
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg("Successfully set up multiview"));
    }

    /**
     * Re-tests the group id range itself, so it changes nothing for an in-range id. An
     * out-of-range window gets an empty source address, a 1920x1080 size at the origin, and front
     * and sound turned off.
     */
    private void checkPlayInfo(PlayerInfo playerInfo) {
        if (playerInfo.getGruopId() < 0 || playerInfo.getGruopId() >= TxIpAddressKt.getIpArr().size()) {
            playerInfo.setGruopIp("");
            playerInfo.setWidth(1920);
            playerInfo.setHeight(1080);
            playerInfo.setX(0.0f);
            playerInfo.setY(0.0f);
            playerInfo.setFront(false);
            playerInfo.setPlaySound(false);
        }
    }

    /**
     * Single-window form for RxPro units. It also requires the window index to be in 0..8 and
     * applies the same blanking and size rules as the list form.
     */
    public Response multiview(DeviceInfo device, PlayerInfo playerInfo) {
        if (!device.isRxPro()) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Not support function"));
        }
        if (playerInfo.getIndex() < 0 || playerInfo.getIndex() > 8) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
        }
        if (playerInfo.getGruopId() < 0 || playerInfo.getGruopId() >= TxIpAddressKt.getIpArr().size()) {
            checkPlayInfo(playerInfo);
        } else {
            playerInfo.setGruopIp(TxIpAddressKt.getIpArr().get(playerInfo.getGruopId()));
            if (playerInfo.getWidth() <= 0 || playerInfo.getHeight() <= 0) {
                return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
            }
            if (playerInfo.getWidth() > 40800 || playerInfo.getHeight() > 21600) {
                return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Bad params"));
            }
        }
        LkCommand.setMultiview(device, playerInfo, (data, err, errCode) -> {
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg("Successfully set up multiview"));
    }

    /**
     * Passes the raw window values straight to the device without any range or feature checks.
     */
    public Response multiview(DeviceInfo device, int index, int x, int y, int width, int height, int groupId, boolean front, boolean playSound) {
        LkCommand.setMultiview(device, index, x, y, width, height, groupId, front, playSound, (data, err, errCode) -> {
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg("Successfully set up multiview"));
    }

    public Response setVolume(DeviceInfo deviceInfo, int vol) {
        // The upper limit comes from the device's getVolMax(), not from a fixed constant. The
        // value is sent over the UDP socket client to the device's IP.
        if (vol > deviceInfo.getVolMax() || vol < 0) {
            return getParameErrorResponse("volume  must be between 0 and 15.");
        }
        LkCommand.socketClient.setVol(vol, deviceInfo.getIpAddress());
        return getSuccessResponse("Successfully set volume.");
    }

    /**
     * Requires a multiview unit (type 10) with this id. It maps "standard" to 1, "quarter" to 2
     * and "nine" to 3, and stores the number under the MMKV key "multiview" plus the id, for
     * example "multiview3". An unknown mode returns an error before anything is stored.
     */
    public Response setMultiviewMode(int multiviewId, String mode) {
        if (LkCommand.getDevice(multiviewId, 10) == null) {
            return noDeviceResp(multiviewId, "multiview");
        }
        int sw = 1;
        if ("nine".equals(mode)) {
            sw = 3;
        } else if ("standard".equals(mode)) {
            sw = 1;
        } else if ("quarter".equals(mode)) {
            sw = 2;
        } else {
            return getParameErrorResponse("mode value must be between in standard,quarter and nine.");
        }
        this.multiviewModeMap.put(multiviewId, sw);
        MMKV.defaultMMKV().putInt("multiview" + multiviewId, sw);
        return getSuccessResponse("Successfully set the multiview mode.");
    }

    public Response getMultiviewMode(int multiviewId) {
        if (LkCommand.getDevice(multiviewId, 10) == null) {
            return noDeviceResp(multiviewId, "multiview");
        }
        // A unit with no stored mode defaults to 1, so it reports "standard".
        int mode = MMKV.defaultMMKV().getInt("multiview" + multiviewId, 1);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("multiviewId", Integer.valueOf(multiviewId));
        // stored modes are 1-based: 1 standard, 2 quarter, 3 nine
        hashMap.put("mode", this.modes[mode - 1]);
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg("Successfully set the multiview mode.", this.gson.toJson(hashMap)));
    }

    /**
     * Sends the new administrator name and password together with a CRC-16 over the bytes of name
     * followed by password. The reply does not wait for the device.
     */
    public Response setAdmin(DeviceInfo device, String admin, String pwd) {
        Acount account = new Acount();
        account.setAdmin(admin);
        account.setAdminPwd(pwd);
        LkCommand.setManager(device, admin, pwd, Crc16Util.getCrc16((admin + pwd).getBytes()), (data, err, errCOde) -> {
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    /**
     * The request carries the device's stored manager name and password along with the new
     * account.
     */
    public Response addUser(DeviceInfo device, String newUser, String newPwd) {
        LkCommand.addUser(device, newUser, newPwd, device.getManagerName(), device.getManagerPwd(), (data, err, errCode) -> {
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    public Response deleteUser(DeviceInfo device, String delUser, String delPwd) {
        LkCommand.deleteUser(device, delUser, delPwd, (data, err, errCode) -> {
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    /**
     * RxPro and NVR units keep their accounts as a List in the UDP socket client's map; other
     * devices keep them as a Set in DeviceControl's map. Both maps are keyed by DeviceMac. With no
     * entry, Gson turns null into "null", so the body carries "data":null.
     */
    public Response getUser(DeviceInfo device) {
        String json;
        if (device.isRxPro() || device.isNvr()) {
            List<Acount> list = (List) LkCommand.socketClient.getDeviceAccountsMap().get(device.getDeviceMac());
            json = this.gson.toJson(list);
        } else {
            Set<Acount> accountSet = (Set) this.deviceControl.getDeviceAccountsMap().get(device.getDeviceMac());
            json = this.gson.toJson(accountSet);
        }
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg(json));
    }

    /**
     * Chooses the reboot path by device kind: a socket reboot for RxPro units, a "reboot" shell
     * command for NVR units and DeviceControl for the rest. Every path replies success without
     * waiting for the device.
     */
    public Response reboot(DeviceInfo device) {
        if (device.isRxPro()) {
            LkCommand.socketClient.reboot(device.getIpAddress());
        } else if (device.isNvr()) {
            LkCommand.socketClient.shellToNvr("reboot", device.getIpAddress(), new UdpSocketClient.RespCallback() {
                public void invoke(UdpRespModel respModel) {
                }
            });
        } else {
            this.deviceControl.reboot(device, new DeviceControl.Callback() {
                public void invoke(byte[] bArr) {
                }
            });
        }
        return getSuccessResponse("Successfully restarted device.");
    }

    public Response keyEnable(DeviceInfo device, boolean enable) {
        if (!device.featKeyControl()) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Not support function"));
        }
        // The flag is inverted: enabling keys sends 0 and disabling them sends 1.
        this.deviceControl.setDeviceKey(device, !enable ? 1 : 0, new DeviceControl.Callback() {
            public void invoke(byte[] bArr) {
            }
        });
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg());
    }

    /**
     * Asks a multiview unit (type 10) for its current windows and waits up to 3000 ms. The
     * callback's data goes through toString() into the msg field rather than being serialised as
     * JSON data.
     */
    public Response getMultiview(DeviceInfo device) {
        if (device.getType() != 10) {
            return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg("Not support function"));
        }
        return awaitResultResponse(new AwaitResultTask<Object>() {
            public void run(final CountDownLatch countDownLatch, final Consumer<Object> consumer) {
                LkCommand.getPlayinfos(device, (data, err, errCode) -> {
                    consumer.accept(data);
                    countDownLatch.countDown();
                });
            }
        });
    }

    /**
     * Reads a multiview unit's windows with its own 3000 ms wait and keeps only windows with a
     * group id of 0 or more and a non-empty source address, which drops windows blanked by
     * checkPlayInfo. The kept windows are returned as JSON in the data field.
     */
    public Response getMultiviewPlayinfos(int multiviewId) {
        DeviceInfo inf = LkCommand.getDevice(multiviewId, 10);
        if (inf == null) {
            return noDeviceResp(multiviewId, "multiview");
        }
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final Object[] results = new Object[1];
        LkCommand.getPlayinfos(inf, (data, err, errCode) -> {
            List<MultiviewMode> infos = new ArrayList<>();
            for (PlayerInfo playerInfo : data) {
                if (playerInfo.getGruopId() >= 0 && !playerInfo.getGruopIp().isEmpty()) {
                    // Float positions are cast to int, which truncates, so x = 12.7 is reported as
                    // 12.
                    infos.add(new MultiviewMode(playerInfo.getGruopId(), playerInfo.getIndex(), playerInfo.getWidth(), playerInfo.getHeight(), (int) playerInfo.getX(), (int) playerInfo.getY(), playerInfo.getZ(), playerInfo.getPlaySound(), null));
                }
            }
            results[0] = infos;
            countDownLatch.countDown();
        });
        try {
            if (countDownLatch.await(3000, TimeUnit.MILLISECONDS)) {
                return Response.newFixedLengthResponse(Status.OK, this.mimeType, getDataMsg("", this.gson.toJson(results[0])));
            }
        } catch (Exception ignored) {

        }
        // Reached on timeout and also when await throws, since the catch block above ignores the
        // exception.
        return getErrorResponse("time out");
    }

    /**
     * Merges new window settings into a multiview unit's current layout. It validates every entry,
     * then reads the existing windows with a 1000 ms limit. The new windows replace existing ones
     * with the same index, and the remaining existing windows are appended. If the current layout
     * does not arrive in time, the reply is a not-found error and nothing is sent.
     */
    public Response setMultiviewPlayinfos(int multiviewId, List<MultiviewMode> multiviewPlayinfo) {
        DeviceInfo deviceInfo = LkCommand.getDevice(multiviewId, 10);
        if (deviceInfo == null) {
            return noDeviceResp(multiviewId, "multiview");
        }
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final ArrayList<List<PlayerInfo>> existsInfo = new ArrayList();
        try {
            List<PlayerInfo> playerInfos = new ArrayList<>();
            int playSoundCount = 0;
            for (MultiviewMode multiviewMode : multiviewPlayinfo) {
                if (multiviewMode.getTxId() > 255) {
                    return getParameErrorResponse("txId must be between in 0 and 255.");
                }
                if (multiviewMode.getWindowId() > 8 || multiviewMode.getWindowId() < 0) {
                    return getParameErrorResponse("windowId must be between in 0 and 8.");
                }
                // A negative txId stands for an empty window, so the size checks run only for
                // windows that show a source.
                if (multiviewMode.getTxId() >= 0) {
                    if (multiviewMode.getWindowHeightPixel() > 10800 || multiviewMode.getWindowHeightPixel() < 1) {
                        return getParameErrorResponse(RespErrorMsg.getWindowHeightError(multiviewMode.getTxId()));
                    }
                    if (multiviewMode.getWindowWidthPixel() > 19200 || multiviewMode.getWindowWidthPixel() < 1) {
                        return getParameErrorResponse(RespErrorMsg.getWindowWidthError(multiviewMode.getTxId()));
                    }
                }
                if (multiviewMode.getPlaySound()) {
                    playSoundCount++;
                }
                // The check runs after each increment, so the second window asking for sound
                // fails. Entries 0 and 1 with sound on stop at entry 1.
                if (playSoundCount > 1) {
                    return getParameErrorResponse("Only one window can play sound.");
                }
                playerInfos.add(multiviewMode.convert());
            }
            LkCommand.getPlayinfos(deviceInfo, new LkCommand.Callback<List<PlayerInfo>>() {
                public void onResponse(List<PlayerInfo> data, String err, int errCode) {
                    existsInfo.add(data);
                    countDownLatch.countDown();
                }
            });
            if (countDownLatch.await(1000, TimeUnit.MILLISECONDS) && existsInfo.size() != 0) {
                for (PlayerInfo playerInfo2 : playerInfos) {
                    // Every incoming window is marked as front before the merge.
                    playerInfo2.setFront(true);
                }
                for (PlayerInfo info : existsInfo.get(0)) {
                    // When any new window plays sound, every existing window is muted, so at most
                    // one window has sound after the merge.
                    if (playSoundCount > 0) {
                        info.setPlaySound(false);
                    }
                    boolean exists = false;
                    // Linear search by window index. An existing window is kept only if no new
                    // window uses the same index.
                    Iterator<PlayerInfo> it = playerInfos.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            if (info.getIndex() == it.next().getIndex()) {
                                exists = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (!exists) {
                        playerInfos.add(info);
                    }
                }
                LkCommand.setMultiview(deviceInfo, playerInfos, (data, err, errCode) -> {
                });
                return getSuccessResponse("Successfully set the multiview mode.");
            }
            return noDeviceResp(multiviewId, "multiview");
        } catch (Exception e) {
            return getErrorResponse("Unknow error");
        }

    }

    /**
     * Sends one converted window to the unit without the range checks done by
     * setMultiviewPlayinfos, and replies success without waiting.
     */
    public Response setMultiviewPlayinfo(int multiviewId, MultiviewMode multiviewPlayinfo) {
        DeviceInfo deviceInfo = LkCommand.getDevice(multiviewId, 10);
        if (deviceInfo == null) {
            return noDeviceResp(multiviewId, "multiview");
        }
        LkCommand.setMultiview(deviceInfo, multiviewPlayinfo.convert(), (data, err, errCode) -> {
        });
        return getSuccessResponse("Successfully set the multiview mode.");
    }

    private Response getSuccessResponse(String msg) {
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getSuccessMsg(msg));
    }

    /**
     * Delegates to Response.newBadResponse with the message, unlike the other helpers, which build
     * the JSON envelope here.
     */
    public Response getErrorResponse(String msg) {
        return Response.newBadResponse(this.mimeType, msg);
    }

    private Response getNotSupportResponse(String msg) {
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg(msg));
    }

    /**
     * Produces the same 501 body as getNotSupportResponse; HTTP status stays OK and the error code
     * is inside the JSON.
     */
    public Response getParameErrorResponse(String msg) {
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, getParamsErrorMsg(msg));
    }

    /**
     * 404 body whose message RespErrorMsg builds from the id and device type.
     */
    private Response getNoDeviceResponse(int id, String type) {
        return Response.newFixedLengthResponse(Status.OK, this.mimeType, noDeviceMsg(RespErrorMsg.getDeviceNotFound(id, type)));
    }

    /**
     * Work passed to awaitResultResponse: start the asynchronous request, give each result to the
     * consumer, and count the latch down once for each expected callback.
     */
    @FunctionalInterface
    public  interface AwaitResultTask<T> {
        void run(CountDownLatch latch, Consumer<T> consumer);
    }
}
