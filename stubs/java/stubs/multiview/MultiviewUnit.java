/*
 * Stand-in for an RX multiview unit ("RX-Pro"), on a loopback address only. It speaks the JSON
 * channel the app's UdpSocketClient and MsgUdp speak: 20-byte header packets on UDP 9007 (header
 * as com.valvano.video.udp.Data writes it), bodies as BaseMsgMode JSON {"code":..,"data":".."}.
 * Each request is acknowledged (type 1, same code and seq); answers go back as requests of the
 * unit to the port named in the request's header. It keeps the name, volume, windows (player
 * infos), manager, users, IP settings, UART/GPIO and IR it is given, answers the scan (100013)
 * with its DeviceInfo JSON, and reports every change of its DeviceInfo with 100006. Its IR
 * receiver sees what seeIr() puts in front of it; a capture (100011) returns that.
 * It also serves the WebSocket MultiviewLiveData.connectServer connects to: the same messages as
 * BaseMsgMode text, with a capture answered as 100012 and a CaptureIrRsp body.
 *
 * Run: mvn -q -o compile exec:java -Dexec.mainClass=stubs.multiview.MultiviewUnit -Dexec.args="127.0.0.2 8887"
 */
package stubs.multiview;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvano.video.LkConfig;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MultiviewUnit implements Closeable {
    /** Units receive on this port. */
    public static final int PORT = 9007;
    public static final int WS_PORT = 8887;
    private static final int HEAD = 20;

    private final Gson gson = new Gson();
    private final InetAddress address;
    private final DatagramSocket socket;
    private final Ws ws;
    private final byte[] mac;
    private final Map<Integer, Long> lastSeq = new HashMap<>();
    /** Where answers and change reports go: every app that sent something. */
    private final Set<SocketAddress> apps = ConcurrentHashMap.newKeySet();

    private String name = "RX-Pro";
    private int volume = 8;
    private final Map<Integer, JsonObject> windows = new TreeMap<>();
    private String managerName = "";
    private String managerPwd = "";
    private int crc = 0;
    private final List<JsonObject> users = new ArrayList<>();
    private JsonObject ipSettings = new JsonObject();
    private final List<JsonObject> uartSent = new ArrayList<>();
    private final List<byte[]> irSent = new ArrayList<>();
    private volatile byte[] irSeen;

    /**
     * Binds UDP address:PORT and serves the WebSocket on address:wsPort; address must be loopback.
     */
    public MultiviewUnit(String address, int wsPort) throws IOException, InterruptedException {
        this.address = InetAddress.getByName(address);
        if (!this.address.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback only: " + address);
        }
        byte[] ip = this.address.getAddress();
        mac = new byte[]{2, 0, 0, 0, 0, ip[3]};
        // as a unit starts: one full-screen window playing nothing
        windows.put(0, JsonParser.parseString("{\"index\":0,\"count\":1,\"x\":0,\"y\":0,\"width\":1920,"
                + "\"height\":1080,\"gruopId\":-1,\"gruopIp\":\"\",\"groupPort\":5006,\"playSound\":false}").getAsJsonObject());
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(this.address, PORT));
        Thread thread = new Thread(this::receive, "multiview-unit-" + address);
        thread.setDaemon(true);
        thread.start();
        ws = new Ws(new InetSocketAddress(this.address, wsPort));
        ws.setReuseAddr(true);
        ws.start();
        if (!ws.started.await(5, TimeUnit.SECONDS)) {
            throw new IOException("WebSocket did not start on " + address + ":" + wsPort);
        }
    }

    public static void main(String[] args) throws Exception {
        // The app's JSON scan goes to its broadcast address (-Dimms.broadcast): the unit listens there.
        String address = args.length > 0 ? args[0] : LkConfig.broadcastIp;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : WS_PORT;
        new MultiviewUnit(address, wsPort);
        System.out.println("multiview unit on udp " + address + ":" + PORT + ", ws://" + address + ":" + wsPort);
        Thread.currentThread().join();
    }

    // ---- what the unit holds

    public synchronized String getName() {
        return name;
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** The windows by index, as the player infos the app sent. */
    public synchronized List<JsonObject> getWindows() {
        return new ArrayList<>(windows.values());
    }

    public synchronized String getManagerName() {
        return managerName;
    }

    public synchronized List<JsonObject> getUsers() {
        return new ArrayList<>(users);
    }

    public synchronized JsonObject getIpSettings() {
        return ipSettings;
    }

    public synchronized List<JsonObject> getUartSent() {
        return new ArrayList<>(uartSent);
    }

    public synchronized List<byte[]> getIrSent() {
        return new ArrayList<>(irSent);
    }

    /** What the IR receiver sees from now on, e.g. a remote's button. */
    public void seeIr(byte[] ir) {
        irSeen = ir;
    }

    /** Sends a message of its own, data as JSON text, to every app that has talked to it. */
    public void notifyApps(int code, String data) {
        for (SocketAddress app : apps) {
            sendUdp(app, code, wrap(code, data), null);
        }
    }

    public synchronized JsonObject deviceInfo() {
        JsonObject info = new JsonObject();
        byte[] ip = address.getAddress();
        info.addProperty("name", name);
        info.addProperty("managerName", managerName);
        info.addProperty("managerPwd", managerPwd);
        info.add("ip", gson.toJsonTree(new byte[]{ip[3], ip[2], ip[1], ip[0]}));
        info.add("netMask", gson.toJsonTree(new byte[]{0, 0, (byte) 255, (byte) 255}));
        info.add("mac", gson.toJsonTree(mac));
        info.addProperty("type", 10);
        // IR in (4), IR out (5), RS232 (6), RS485 (7), GPIO (12)
        info.addProperty("feature", (1 << 4) | (1 << 5) | (1 << 6) | (1 << 7) | (1 << 12));
        info.addProperty("crc", crc);
        info.addProperty("dhcp_mode", ipSettings.has("dhcp") && ipSettings.get("dhcp").getAsBoolean() ? 1 : 0);
        info.addProperty("volNum", volume);
        info.addProperty("volMax", 15);
        info.addProperty("windowWidth", 1920);
        info.addProperty("windowHeight", 1080);
        info.addProperty("projectName", "RX-Pro");
        info.addProperty("version", "1.0");
        return info;
    }

    // ---- messages, the same over UDP and WebSocket

    private interface Reply {
        void send(int code, String data, byte[] raw);
    }

    /** data is the body's data (JSON text), raw the bytes after the header. */
    private void handle(int code, String data, byte[] raw, Reply reply, boolean ws) {
        boolean changed = false;
        synchronized (this) {
            if (code >= 100108 && code <= 100908 && code % 100 == 8) {
                JsonObject window = JsonParser.parseString(data).getAsJsonObject();
                windows.put((code - 100008) / 100 - 1, window);
            } else {
                switch (code) {
                    case 100013:
                        reply.send(100013, deviceInfo().toString(), null);
                        break;
                    case 100015:
                        reply.send(100015, gson.toJson(windows.values()), null);
                        break;
                    case 101008:
                        windows.clear();
                        for (JsonElement window : JsonParser.parseString(data).getAsJsonArray()) {
                            windows.put(window.getAsJsonObject().get("index").getAsInt(), window.getAsJsonObject());
                        }
                        break;
                    case 100004:
                        volume = JsonParser.parseString(data).getAsJsonObject().get("setVol").getAsInt();
                        changed = true;
                        break;
                    case 100007:
                        name = JsonParser.parseString(data).getAsJsonObject().get("second").getAsString();
                        changed = true;
                        break;
                    case 100026:
                        ipSettings = JsonParser.parseString(data).getAsJsonObject();
                        changed = true;
                        break;
                    case 1000018: {
                        JsonObject acount = JsonParser.parseString(data).getAsJsonObject();
                        managerName = acount.get("admin").getAsString();
                        managerPwd = acount.get("adminPwd").getAsString();
                        crc = acount.get("crc").getAsInt();
                        changed = true;
                        break;
                    }
                    case 1000020: {
                        JsonObject acount = JsonParser.parseString(data).getAsJsonObject();
                        removeUser(acount.get("name").getAsString());
                        users.add(acount);
                        break;
                    }
                    case 1000022:
                        removeUser(JsonParser.parseString(data).getAsJsonObject().get("name").getAsString());
                        break;
                    case 100017:
                        reply.send(100017, gson.toJson(users), null);
                        break;
                    case 100005:
                        uartSent.add(JsonParser.parseString(data).getAsJsonObject());
                        break;
                    case 100030:
                        irSent.add(raw);
                        break;
                    case 100011: {
                        byte[] ir = irSeen;
                        if (ir == null) {
                            break;
                        }
                        int size = JsonParser.parseString(data).getAsJsonObject().get("size").getAsInt();
                        ir = Arrays.copyOf(ir, Math.min(size, ir.length));
                        if (ws) {
                            JsonObject rsp = new JsonObject();
                            rsp.addProperty("type", 0);
                            rsp.add("irdata", gson.toJsonTree(ir));
                            rsp.addProperty("success", 1);
                            reply.send(100012, rsp.toString(), null);
                        } else {
                            reply.send(100011, null, ir);
                        }
                        break;
                    }
                    default:
                        // cancel capture, reboot, shell and codes it does not know: nothing to do
                        break;
                }
            }
        }
        if (changed) {
            String info = deviceInfo().toString();
            notifyApps(100006, info);
            this.ws.broadcast(100006, info);
        }
    }

    private void removeUser(String userName) {
        users.removeIf(user -> user.get("name").getAsString().equals(userName));
    }

    /** The data of a BaseMsgMode body, or the body itself when it is not one. */
    private static String dataOf(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject() && element.getAsJsonObject().has("data")
                    && element.getAsJsonObject().get("data").isJsonPrimitive()) {
                return element.getAsJsonObject().get("data").getAsString();
            }
        } catch (RuntimeException ignored) {
            // not JSON: raw text such as a shell command
        }
        return body;
    }

    private String wrap(int code, String data) {
        JsonObject mode = new JsonObject();
        mode.addProperty("code", code);
        mode.addProperty("data", data);
        return mode.toString();
    }

    // ---- UDP

    private void receive() {
        byte[] buffer = new byte[64 * 1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            if (packet.getLength() < HEAD) {
                continue;
            }
            ByteBuffer head = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
            boolean request = head.get(1) == 0;
            int code = head.getInt(2);
            long seq = head.getLong(6);
            int size = head.getShort(14) & 0xFFFF;
            int port = head.getShort(18) & 0xFFFF;
            if (!request) {
                continue; // the app's acknowledgement of an answer
            }
            SocketAddress app = new InetSocketAddress(packet.getAddress(), port);
            sendAck(app, Arrays.copyOf(packet.getData(), HEAD));
            synchronized (lastSeq) {
                Long last = lastSeq.get(code);
                if (head.get(16) > 0 && last != null && seq <= last) {
                    continue; // a resend (its count at byte 16) of what was handled
                }
                lastSeq.put(code, seq);
            }
            apps.add(app);
            byte[] raw = Arrays.copyOfRange(packet.getData(), HEAD, HEAD + Math.min(size, packet.getLength() - HEAD));
            String body = new String(raw, StandardCharsets.UTF_8);
            try {
                handle(code, dataOf(body), raw, (c, data, bytes) -> sendUdp(app, c, data == null ? null : wrap(c, data), bytes), false);
            } catch (RuntimeException e) {
                System.out.println("multiview unit: bad message " + code + " " + body);
            }
        }
    }

    private void sendAck(SocketAddress app, byte[] head) {
        head[1] = 1;
        head[14] = 0;
        head[15] = 0;
        head[16] = 0;
        head[18] = (byte) (PORT >> 8);
        head[19] = (byte) PORT;
        send(app, head);
    }

    private void sendUdp(SocketAddress app, int code, String text, byte[] raw) {
        byte[] body = raw != null ? raw : text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(HEAD + body.length);
        packet.put((byte) 2).put((byte) 0).putInt(code).putLong(System.currentTimeMillis())
                .putShort((short) body.length).put((byte) 0).put((byte) 0).putShort((short) PORT).put(body);
        send(app, packet.array());
    }

    private void send(SocketAddress app, byte[] bytes) {
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, app));
        } catch (IOException e) {
            System.out.println("multiview unit: send failed " + e);
        }
    }

    @Override
    public void close() {
        socket.close();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- WebSocket

    private class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Ws(InetSocketAddress address) {
            super(address);
        }

        void broadcast(int code, String data) {
            broadcast(wrap(code, data));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                JsonObject mode = JsonParser.parseString(message).getAsJsonObject();
                int code = mode.get("code").getAsInt();
                String data = mode.has("data") ? mode.get("data").getAsString() : "";
                handle(code, data, data.getBytes(StandardCharsets.UTF_8),
                        (c, d, bytes) -> conn.send(wrap(c, d)), true);
            } catch (RuntimeException e) {
                System.out.println("multiview unit: bad ws message " + message);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.out.println("multiview unit: ws " + ex);
        }
    }
}
