/*
 * Runs an embedded NanoHTTPD web server on port 8080 that serves the bundled web pages from the
 * app's assets, live PNG snapshots of players, and a JSON API for reading and changing device
 * settings. serve compares the method and URI against a fixed chain of string tests, and the first
 * matching branch returns; GET routes come before the POST block, and anything unmatched falls to
 * a JSON 404. Devices are found either by numeric id through LkCommand.getDevice or by a
 * six-number MAC through DeviceControl. All device work and response building is handed to one
 * shared DeviceHelp instance. The server starts listening as soon as it is constructed.
 */
package com.valvano.server;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvano.matrix.LkApplication;
import com.valvano.matrix.util.BindIdUtil;
import com.valvano.matrix.util.PlayerLiveData;
import com.valvano.server.mode.MultiviewMode;
import com.valvano.server.mode.RxTx;
import com.valvano.server.mode.VideowallGroupMode;
import com.valvano.video.command.DeviceControl;
import com.valvano.video.command.DeviceInfo;
import com.valvano.video.command.LkCommand;
import com.valvano.video.model.PlayControll;
import com.valvano.video.model.PlayerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

/**
 * Constructing an instance binds the port and starts serving at once, so setBindUtil is called on
 * a server that is already running.
 */
public class HttpServer extends NanoHTTPD {

    public static final int DEFAULT_PORT = 8080;

    public static final String DEFAULT_SHOW_PAGE = "index.html";

    private static final String TAG = "HttpServer";
    private static final String WEB_ROOT = "web";

    private static final Pattern RANGE_PATTERN = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /**
     * Shared parser for request bodies that map onto RxTx, VideowallGroupMode, MultiviewMode and
     * PlayerInfo objects or lists.
     */
    private Gson gson;
    /**
     * Carries out every device operation and builds the JSON responses; setBindUtil writes its
     * bindIdUtil field.
     */
    private DeviceHelp deviceHelp;

    public HttpServer() {
        // Every interface by default; runs and tests give it an address of this machine with
        // -Dimms.http=127.0.0.x.
        super(System.getProperty("imms.http"), DEFAULT_PORT);
        gson  = new Gson();
        deviceHelp = new DeviceHelp();
        // gson and deviceHelp are assigned before start because serve may be called on the
        // listener thread as soon as start returns.
        try {
            // 5 * 1000 is a 5000 ms socket read timeout; false keeps the listener a non-daemon
            // thread.
            start(5 * 1000, false);

        } catch (IOException e1) {
            // A failure to bind, for example when port 8080 is already taken, becomes an unchecked
            // exception, so no half-started server is returned.
            throw new IllegalStateException("HTTP server could not start", e1);
        }
    }

    /**
     * NanoHTTPD calls this once for each request, possibly on several threads at once. Routes are
     * tested in order: GET /tx/3/get-mode, for example, passes the exact-match and asset checks,
     * splits into ["", "tx", "3", "get-mode"], and reaches the get-mode branch.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();
        session.getParms();
        Log.d("HTTP_ROUTE", "请求：" + method + " " + uri);

        if (Method.GET.equals(method) && "/devices/get-all-devices-list".equals(uri)) {
            return deviceHelp.getAllDevices();
        }

        if (Method.GET.equals(method) && "/devices/get-all-devices-network".equals(uri)) {
            return deviceHelp.getAllDevicesNetwork();
        }

        // "/test/user/42" yields "42", which is echoed in a fixed JSON body; "/test/user" without
        // the trailing slash yields an empty id because the prefix with the slash does not match.
        if (Method.GET.equals(method) && uri.startsWith("/test/user")) {
            String groupId = parseDynamicParam(uri,"/test/user/");
            return Response.newFixedLengthResponse(
                Status.OK,
                "application/json",
                "{\"userId\":\"" + groupId + "\",\"name\":\"测试用户\"}"
            );
        }

        // Every earlier route requires GET, so each OPTIONS preflight request gets here and
        // receives an empty 200 with the CORS allow headers.
        if ("OPTIONS".equalsIgnoreCase(session.getMethod().name())) {
            Response response = Response.newFixedLengthResponse(Status.OK, "text/plain", "");
            addCorsHeaders(response);
            return response;
        }

        // The root path reads web/index.html directly and labels it with the UTF-8 HTML type from
        // getMimeType, whereas assetsFileResponse uses whatever type its caller passes.
        if (uri.equals("/")) {
            AssetManager am = LkApplication.Companion.getINSTANCE().getAssets();
            try {
                InputStream is = am.open("web/index.html");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String htmlContent = new String(buffer, "UTF-8");
                String mimeType = getMimeType("/index.html");
                Response response = Response.newFixedLengthResponse(Status.OK, mimeType, htmlContent);
                // no-cache makes browsers revalidate the page on each load.
                response.addHeader("Cache-Control", "no-cache");
                addCorsHeaders(response);
                return response;

            } catch (IOException e) {
                // A missing asset gives a plain-text 404 that still carries the CORS headers, so
                // cross-origin scripts can read the status.
                Response response = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "File not found: " + "/index.html");
                addCorsHeaders(response);
                return response;
            }
        }
        if(Method.GET.equals(method) && "/video.html".equals(uri)){
            return assetsFileResponse("web/video.html","text/html");
        }

        if (uri.equals("/") || uri.equals("/index.html")) {
            return assetsFileResponse("web/index.html", "text/html");

        } else if (uri.equals("/video-wall-editor.html")) {
            return assetsFileResponse("web/video-wall-editor.html", "text/html");

        } else if (uri.equals("/css/style.css")) {
            return assetsFileResponse("web/css/style.css", "text/css");

        } else if (uri.startsWith("/js")) {
            return assetsFileResponse("web"+uri, "application/javascript");
        } else if (uri.equals("/webrtc")) {
            AssetManager am = LkApplication.Companion.getINSTANCE().getAssets();
            try {
                InputStream is = am.open("web/webrtc.html");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String htmlContent = new String(buffer, "UTF-8");
                String mimeType = getMimeType("/webrtc.html");
                Response response = Response.newFixedLengthResponse(Status.OK, mimeType, htmlContent);
                response.addHeader("Cache-Control", "no-cache");
                addCorsHeaders(response);
                return response;

            } catch (IOException e) {
                Response response = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "File not found: " + "/webrtc.html");
                addCorsHeaders(response);
                return response;
            }
        } else if (Method.GET.equals(method) && uri.startsWith("/image/")) {
            // "/image/7" gives "7" and returns player 7's current frame; "default" and other
            // non-numeric ids get the black default image from serveGroupImage.
            String groupId = uri.substring("/image/".length());

            // 处理默认旧资源
            if ("default".equals(groupId)) {
                return serveGroupImage(groupId);
            }

            return serveGroupImage(groupId);

        }


            //获取设备接口
            if (Method.GET.equals(method)) {
                if("/videowall/get-all-id".equals(uri)){
                    return deviceHelp.getAllVideoWall();

                }

                 // "/videowall/5/get-layout" splits into ["5", "get-layout"]; a non-numeric id
                 // gets 400, and any other second segment falls through.
                 if(uri.startsWith("/videowall/")){
                    String subUrl = uri.substring("/videowall/".length());
                    String[] params = subUrl.split("/");
                    if(params.length == 2) {
                        int videowallId;
                        try {
                            videowallId = Integer.parseInt(params[0]);
                        } catch (NumberFormatException e) {
                            return Response.newBadResponse("application/json;charset=utf-8");
                        }
                        if ("get-layout".equals(params[1])) {
                            return deviceHelp.getVideoWall(videowallId);
                        }

                    }
                }

                 // Paths of the form /type/id/action, such as /rx/12/get-mode, yield four
                 // elements, and element 0 is the empty string before the leading slash.
                 String[] flexParams = parseDynamicParamV2(uri);

                 if(flexParams != null) {
                    String method2 = flexParams[3];
                    String deviceType = flexParams[1];
                    int deviceId;
                    try {
                        deviceId = Integer.valueOf(flexParams[2]);
                    } catch (NumberFormatException e) {
                        return Response.newBadResponse("application/json;charset=utf-8");
                    }

                    // A layout-position query needs no DeviceInfo, so it returns before the device
                    // lookup.
                    if("videowall".equals(deviceType) && "get-layout-position".equals(method2)){
                        return deviceHelp.getVideoWall(deviceId);
                    }

                    DeviceInfo deviceInfo = null;
                    // The second argument is 1 for tx and 0 for rx and multiview; any other type
                    // leaves deviceInfo null and gets the not-found response.
                    if("tx".equals(deviceType)){
                        deviceInfo = LkCommand.getDevice(deviceId, 1);
                    } else if("rx".equals(deviceType) || "multiview".equals(deviceType)){
                        deviceInfo = LkCommand.getDevice(deviceId, 0);
                    }
                    if(deviceInfo == null){
                        return deviceHelp.noDeviceResp(deviceId,deviceType);

                    }

                    // An unknown action on a device that exists falls through to the MAC route,
                    // where "/rx/12/foo" has "12" as its third part, which macToByte rejects,
                    // giving 400.
                    if("get-windows-information".equals(method2)){
                        return deviceHelp.getMultiviewPlayinfos(deviceId);
                    } else if("get-mode".equals(method2)){
                        return deviceHelp.getMultiviewMode(deviceId);
                    } else if("get-features-list".equals(method2)){
                        return deviceHelp.getDeviceFeatures(deviceInfo,deviceId,deviceType);
                    } else if("get-network-information".equals(method2)){
                        return deviceHelp.getIp(deviceInfo);

                    }

                }

                // "/groupId/1,2,3,4,5,6" splits into ["", "groupId", "1,2,3,4,5,6"], and the third
                // element is parsed as a MAC; "/foo" has only two parts and gets 400.
                String[] params = parseDynamicParam(uri);

                if (params.length < 3) {
                    return Response.newBadResponse("application/json;charset=utf-8");
                } else {
                    String macS = params[2];
                    String deviceType = params[1];
                    byte[] mac2 = macToByte(macS);
                    if(mac2 == null){
                        return Response.newBadResponse("application/json;charset=utf-8");
                    }
                    DeviceInfo deviceInfo = DeviceControl.Companion.get().getDeviceForMac2(mac2);
                    if(deviceInfo == null){
                        // A well-formed MAC that matches no device gets the not-found response
                        // with id 0 and an empty type, while a found device with an unknown type
                        // drops out to the final 404.
                        return deviceHelp.noDeviceResp(0,"");
                    }
                    if("groupId".equals(deviceType)) {
                        return deviceHelp.getDeviceGroupId(deviceInfo);
                    } else if("videowall".equals(deviceType)) {
                        return deviceHelp.getVideoWall(deviceInfo);
                    }
                }
            }

        // 处理 POST
        if (Method.POST.equals(method)) {
            // The body is read before routing because the POST routes parse it; getRawBody returns
            // "" when the content-length header is missing or cannot be parsed.
            String body = getRawBody(session);
            // A browser names the page's origin: a page served from elsewhere may not post here.
            String origin = session.getHeaders().get("origin");
            if (origin != null && !origin.equals("http://" + session.getHeaders().get("host"))) {
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "Origin not allowed");
            }
            try {
                System.out.println("rawBody   " + body);
                if("/switch-signal/rx-match-tx".equals(uri)){
                    // The TypeToken keeps the generic element type at run time, so Gson builds
                    // RxTx objects rather than maps.
                    Type typeToken = new TypeToken<List<RxTx>>(){}.getType();
                    List<RxTx> rxtxList = gson.fromJson(body,typeToken);
                    return deviceHelp.switchSinal(rxtxList);
                }

                if("/videowall/set-videowall-layout".equals(uri)){
                    VideowallGroupMode videowallGroupMode = gson.fromJson(body,VideowallGroupMode.class);
                    return deviceHelp.setVideoWall(videowallGroupMode);
                }

                String[] flexParams = parseDynamicParamV2(uri);

                // For example /videowall/3/delete; delete and videowall-match-tx act on the wall
                // id directly, with no device lookup.
                if (flexParams != null) {
                    String apiMethod = flexParams[3];
                    // A non-numeric id throws NumberFormatException here, which the outer catch
                    // turns into getErrorResponse rather than the 400 used by the GET routes.
                    int deviceId = Integer.valueOf(flexParams[2]);
                    String deviceType = flexParams[1];
                    if("videowall".equals(deviceType)) {
                        if("delete".equals(apiMethod)){
                            return deviceHelp.deleteVideoWall(deviceId);
                        } else if("videowall-match-tx".equals(apiMethod)){
                            JSONObject jsonObject = new JSONObject(body);
                            // A missing or non-numeric txId makes getInt throw JSONException,
                            // which gives the parameter-error response.
                            int txId = jsonObject.getInt("txId");
                            return deviceHelp.setVideoWallTxId(deviceId,txId);
                        }
                    }

                    DeviceInfo deviceInfo = null;
                    if("tx".equals(deviceType)){
                        deviceInfo = LkCommand.getDevice(deviceId, 1);
                    } else if("rx".equals(deviceType) || "multiview".equals(deviceType)){
                        deviceInfo = LkCommand.getDevice(deviceId, 0);
                    }
                    if(deviceInfo == null){
                        return deviceHelp.noDeviceResp(deviceId,deviceType);
                    }

                    if("set-windows".equals(apiMethod)){
                        Type typeToken = new TypeToken<List<MultiviewMode>>() {
                        }.getType();
                        List<MultiviewMode> multiviewModes = gson.fromJson(body, typeToken);
                        return deviceHelp.setMultiviewPlayinfos(deviceId,multiviewModes);
                    } else if("set-single-window".equals(apiMethod)){
                        MultiviewMode multiviewMode = gson.fromJson(body, MultiviewMode.class);
                        return deviceHelp.setMultiviewPlayinfo(deviceId,multiviewMode);
                    } else if("set-volume".equals(apiMethod)){
                        JSONObject jsonObject = new JSONObject(body);
                        int volume = jsonObject.getInt("volume");
                        return deviceHelp.setVolume(deviceInfo,volume);
                    } else if("set-mode".equals(apiMethod)){
                        JSONObject jsonObject = new JSONObject(body);
                        String multiviewMode = jsonObject.getString("mode");
                        return deviceHelp.setMultiviewMode(deviceId,multiviewMode);
                    } else if("orientation".equals(apiMethod)){
                        JSONObject jsonObject = new JSONObject(body);
                        int orient = jsonObject.getInt("orientation");
                        return deviceHelp.setOrient(deviceInfo,orient);
                    } else if("change-name".equals(apiMethod)){
                        JSONObject jsonObject = new JSONObject(body);
                        String name = jsonObject.getString("name");
                        return deviceHelp.setDeviceName(deviceInfo,name);
                    } else if("reboot".equals(apiMethod)){
                        return deviceHelp.reboot(deviceInfo);
                    } else if("set-network-information".equals(apiMethod)){
                        JSONObject jsonObject = new JSONObject(body);
                        // optString gives "" for absent address fields, but dhcpMode is required,
                        // because getBoolean throws when it is missing.
                        String ip = jsonObject.optString("ipAddress");
                        String mask = jsonObject.optString("subnetMask");
                        String gate = jsonObject.optString("gateWay");
                        String dns = jsonObject.optString("dns");
                        boolean dhcp = jsonObject.getBoolean("dhcpMode");
                        return deviceHelp.setIp(deviceInfo, ip, gate, mask, dns, dhcp);
                    }
                }

                // Fallback for routes that name the device in the body, either by "mac" as
                // "1,2,3,4,5,6" or "[1,2,3,4,5,6]", or by "type" and "id". A body that is not
                // JSON, including the "" from getRawBody, throws JSONException here.
                JSONObject jsonObject = new JSONObject(body);
                String macStr = jsonObject.optString("mac", "");
                if(macStr.startsWith("[")){
                    // Only the first and last characters are dropped, so "[1,2,3,4,5,6]" becomes
                    // "1,2,3,4,5,6".
                    macStr=macStr.substring(1,macStr.length()-1);//remove the '[' and ']'
                }
                byte[] mac =macToByte(macStr);

                DeviceInfo deviceInfo = null;

                if (mac == null) {
                    String deviceType = jsonObject.optString("type", "");
                    // An absent id gives "", which makes parseInt throw, and the outer catch
                    // answers with getErrorResponse; any type other than "tx" is looked up with 0.
                    int deviceId = Integer.parseInt(jsonObject.optString("id", ""));
                    if ("tx".equals(deviceType)) {
                        deviceInfo = LkCommand.getDevice(deviceId, 1);
                    } else {
                        deviceInfo = LkCommand.getDevice(deviceId, 0);
                    }
                } else {
                    deviceInfo = DeviceControl.Companion.get().getDeviceForMac2(mac);
                }

                if (deviceInfo == null) {
                    return deviceHelp.noDeviceResp(0,"RX");
                }

                // From here each route is an exact path; a found device with an unmatched path
                // leaves the try block and gets the final 404.
                if ("/groupId".equals(uri)) {
                    String groupId = jsonObject.optString("groupId", "");
                    return deviceHelp.setDeviceGroupId(deviceInfo, groupId);
                } else if ("/deviceId".equals(uri)) {
                    String name = jsonObject.optString("deviceId", "");
                    return deviceHelp.setDeviceId(deviceInfo, name);
                } else if ("/name".equals(uri)) {
                    String name = jsonObject.optString("name", "");
                    return deviceHelp.setDeviceName(deviceInfo, name);
                } else if ("/deviceIp".equals(uri)) {
                    String ip = jsonObject.optString("ip", "");
                    String mask = jsonObject.optString("mask", "");
                    String gate = jsonObject.optString("gate", "");
                    String dns = jsonObject.optString("dns", "");
                    boolean dhcp = jsonObject.optBoolean("dhcp", false);
                    return deviceHelp.setIp(deviceInfo, ip, gate, mask, dns, dhcp);
                } else if ("/systemIp".equals(uri)) {
                    String ip = jsonObject.optString("ip", "");
                    String mask = jsonObject.optString("mask", "");
                    String gate = jsonObject.optString("gate", "");
                    String dns = jsonObject.optString("dns", "");
                    boolean dhcp = jsonObject.optBoolean("dhcp", false);
                    return deviceHelp.setSystemIp(ip, gate, mask, dns, dhcp);
                } else if("/rs232".equals(uri)) {
                    String data = jsonObject.optString("data", "");
                    String num = jsonObject.optString("rate", "");
                    return deviceHelp.rs232(deviceInfo, data, num);
                } else if("/rs485".equals(uri)) {
                    String data = jsonObject.optString("data", "");
                    String num = jsonObject.optString("rate", "");
                    return deviceHelp.rs485(deviceInfo, data, num);
                } else if("/rs422".equals(uri)) {
                    String data = jsonObject.optString("data", "");
                    String num = jsonObject.optString("rate", "");
                    return deviceHelp.rs422(deviceInfo, data, num);
                } else if ("/gpio".equals(uri)) {
                    // data must be an array with an even number of entries; each entry is narrowed
                    // to a byte, so 300 becomes 44 and 255 becomes -1.
                    JSONArray na = jsonObject.optJSONArray("data");
                    if(na==null){
                        return Response.newBadResponse("application/json;charset=utf-8");
                    }
                    if (na.length()%2 != 0){
                        return Response.newBadResponse("application/json;charset=utf-8");
                    }

                    byte[] b = new byte[na.length()];
                    for (int i=0;i<na.length();i++){
                        b[i]= (byte) na.getInt(i);
                    }
                    return deviceHelp.gpio(deviceInfo,b);
                } else if ("/sendIr".equals(uri)) {
                    String data = jsonObject.optString("data", "");
                    return deviceHelp.ir(deviceInfo,data);
                } else if ("/captureIr".equals(uri)) {
                    String data = jsonObject.optString("time", "");
                    return deviceHelp.captureIr(deviceInfo,data);
                } else if ("/multiview".equals(uri)) {
                    // The data field holds a JSON string that is parsed a second time as a list of
                    // PlayerInfo; an empty list gets 400.
                    String data = jsonObject.optString("data", "");
                    System.out.println("multiview:"+data);
                    Type typeToken = new TypeToken<List<PlayerInfo>>() {
                    }.getType();
                    List<PlayerInfo> playerInfos = gson.fromJson(data, typeToken);
                    if(!playerInfos.isEmpty()){
                        return deviceHelp.multiview(deviceInfo,playerInfos);
                    }
                    return Response.newBadResponse("application/json;charset=utf-8");
                } else if ("/view".equals(uri)) {
                    String data = jsonObject.optString("data", "");
                    System.out.println("view:"+data);
                    // A single PlayerInfo goes to the one-item overload of multiview.
                    PlayerInfo playerInfo = gson.fromJson(data, PlayerInfo.class);
                    return deviceHelp.multiview(deviceInfo,playerInfo);
                } else if ("/volume".equals(uri)) {
                    // A missing volume becomes -1 and is passed to setVolume unchanged.
                    int volume = jsonObject.optInt("volume", -1);
                    return deviceHelp.setVolume(deviceInfo,volume);
                } else if ("/admin".equals(uri)) {
                    String name = jsonObject.optString("name", "");
                    String password = jsonObject.optString("password", "");
                    return deviceHelp.setAdmin(deviceInfo, name, password);
                } else if ("/addUser".equals(uri)) {
                    String name = jsonObject.optString("name", "");
                    String password = jsonObject.optString("password", "");
                    return deviceHelp.addUser(deviceInfo, name, password);
                } else if ("/deleteUser".equals(uri)) {
                    String name = jsonObject.optString("name", "");
                    String password = jsonObject.optString("password", "");
                    return deviceHelp.deleteUser(deviceInfo, name, password);
                } else if ("/getUsers".equals(uri)) {
                    return deviceHelp.getUser(deviceInfo);
                } else if ("/reboot".equals(uri)) {
                    return deviceHelp.reboot(deviceInfo);
                } else if ("/keyEnable".equals(uri)) {
                    boolean enable = jsonObject.optBoolean("enable", false);
                    return deviceHelp.keyEnable(deviceInfo, enable);
                }

            }catch (JSONException e){

                return deviceHelp.getParameErrorResponse(e.getMessage());
            }catch (Exception e){
                return deviceHelp.getErrorResponse(e.getMessage());
            }
        }

        // Reached by unmatched paths and by methods other than GET, POST and OPTIONS.
        return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/json", "{\"code\":404,\"msg\":\"Not found\"}");
    }

    /**
     * Reads a whole asset, decodes it as UTF-8 text and wraps it in a 200 with the given type plus
     * no-cache and CORS headers; any open or read failure gives a plain-text 404 naming the asset
     * path. Because the content passes through a String, it suits text assets.
     */
    private Response assetsFileResponse(String fileName,String mine) {
        try {
            AssetManager am = LkApplication.Companion.getINSTANCE().getAssets();
            InputStream is = am.open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String htmlContent = new String(buffer, "UTF-8");
            Response response = Response.newFixedLengthResponse(Status.OK, mine, htmlContent);
            response.addHeader("Cache-Control", "no-cache");
            addCorsHeaders(response);
            return response;

        } catch (IOException e) {
            Response response = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "File not found: " + fileName);
            addCorsHeaders(response);
            return response;
        }
    }


    /**
     * "/test/user/42" with the prefix "/test/user/" gives "42"; a URI without the prefix gives "".
     */
    private String parseDynamicParam(String uri,String prefix) {
        if (uri.startsWith(prefix)) {
            return uri.substring(prefix.length());
        }
        return "";
    }

    /**
     * The leading slash makes element 0 empty, so "/a/b" gives ["", "a", "b"]; String.split drops
     * trailing empty strings, so "/a/b/" also gives three elements.
     */
    private String[] parseDynamicParam(String uri) {
        return uri.split("/");
    }

    /**
     * Accepts URIs starting with /tx, /rx, /multiview or /videowall/ that split into exactly four
     * parts, as "/tx/3/reboot" gives ["", "tx", "3", "reboot"]; "/tx/3" or any other path returns
     * null. The type segment is checked again by the caller.
     */
    private String[] parseDynamicParamV2(String uri) {
        if(uri.startsWith("/tx") || uri.startsWith("/rx") || uri.startsWith("/multiview") || uri.startsWith("/videowall/")) {
            String[] params = uri.split("/");
            if(params.length != 4){
                return null;
            }
            return params;
        }
        return null;
    }

    /**
     * Loops because one read may return fewer bytes than asked for; a stream that ends early
     * yields just the bytes that arrived. A missing content-length makes parseInt fail, so the
     * result is "".
     */
    private String getRawBody(IHTTPSession session) {
        try {
            int contentLength = Integer.parseInt(session.getHeaders().get("content-length"));
            byte[] buffer = new byte[contentLength];
            InputStream in = session.getInputStream();
            int read = 0;
            while (read < contentLength) {
                int n = in.read(buffer, read, contentLength - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Parses decimal MACs such as "1,2,3,4,5,6": exactly six comma-separated integers, each
     * narrowed to a byte, so "255" becomes -1 and "256" becomes 0. Null, empty, a wrong count or a
     * part with spaces such as " 2" returns null.
     */
    private byte[] macToByte(String macStr) {
        if(macStr == null || macStr.isEmpty()){
            return  null;
        }
        String[] l = macStr.split(",");
        if(l.length!=6){
            return  null;
        }
        byte[] mac = new byte[6];
        try {
            for (int i = 0; i < l.length; i++) {
                int b = Integer.valueOf(l[i]);
                mac[i] = (byte) b;
            }
        }catch (Exception e){
            return  null;
        }
        return mac;
    }



    /**
     * Chooses the content type from the extension, ignoring case; text types carry charset UTF-8,
     * and unknown extensions fall back to text/plain. It is called only for index.html and
     * webrtc.html.
     */
    private String getMimeType(String uri) {
        String lowerUri = uri.toLowerCase();
        if (lowerUri.endsWith(".html") || lowerUri.endsWith(".htm")) {
            return "text/html; charset=UTF-8";  // 添加UTF-8编码声明
        } else if (lowerUri.endsWith(".css")) {
            return "text/css; charset=UTF-8";
        } else if (lowerUri.endsWith(".js")) {
            return "application/javascript; charset=UTF-8";
        } else if (lowerUri.endsWith(".json")) {
            return "application/json; charset=UTF-8";
        } else if (lowerUri.endsWith(".png")) {
            return "image/png";
        } else if (lowerUri.endsWith(".jpg") || lowerUri.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lowerUri.endsWith(".gif")) {
            return "image/gif";
        } else if (lowerUri.endsWith(".ico")) {
            return "image/x-icon";
        } else if (lowerUri.endsWith(".svg")) {
            return "image/svg+xml";
        } else if (lowerUri.endsWith(".txt")) {
            return "text/plain; charset=UTF-8";
        } else {
            return "text/plain; charset=UTF-8";
        }
    }

    /**
     * 添加CORS跨域头（关键！）
     */
    private Response addCorsHeaders(Response response) {
        // Lets any origin read responses and allows browsers to cache the preflight result for
        // 3600 seconds; the same response object is returned so calls can be chained.
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Methods", "GET, OPTIONS,POST");
        response.addHeader("Access-Control-Allow-Headers", "Content-Type");
        response.addHeader("Access-Control-Max-Age", "3600");
        return response;
    }

    private Response newTextResponse(String text) {
        return Response.newFixedLengthResponse(text);
    }

    /**
     * 返回指定播放器当前画面的PNG图片响应
     */

    private Response serveGroupImage(String groupId) {
        try {
            // groupId is the player id, so "4" selects player 4. A non-numeric id, a missing
            // player or any failure while copying or encoding the frame gives the black default
            // image.
            int deviceId = Integer.parseInt(groupId);
            PlayControll player = PlayerLiveData.get().getPlayer(deviceId);
            if(player == null) {
                return serveDefaultImage();
            }
            Bitmap originBitmap = player.getBitmap();
            Bitmap src = Bitmap.createBitmap(originBitmap);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value 100.
                src.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                src.recycle();
                // The whole image is encoded into memory first, and the chunked response then
                // streams it from that buffer without a Content-Length.
                ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                Response response = Response.newChunkedResponse(
                        Status.OK,
                        "image/png",
                        inputStream
                );
                addCorsHeaders(response);
                return response;
            } catch (NumberFormatException e) {
                return serveDefaultImage();

        } catch (Exception e) {
            return serveDefaultImage();

        }
    }

    private Response serveDefaultImage() {
        try {
            // Builds a 720×480 RGB_565 frame filled with black and encodes it as PNG on every
            // call; if this fails, a plain-text 404 is sent.
            Bitmap defaultBitmap = Bitmap.createBitmap(720, 480, Bitmap.Config.RGB_565);
            defaultBitmap.eraseColor(Color.parseColor("#000000"));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            defaultBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            defaultBitmap.recycle();

            ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());

            Response response = Response.newChunkedResponse(
                    Status.OK,
                    "image/png",
                    inputStream
            );
            addCorsHeaders(response);
            return response;

        } catch (Exception e) {
            e.printStackTrace();
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "图片加载失败");
        }
    }

    public void setBindUtil(BindIdUtil util) {
        // Stores the utility on the shared DeviceHelp, so requests handled after this call can use
        // it.
        deviceHelp.bindIdUtil = util;
    }

}
