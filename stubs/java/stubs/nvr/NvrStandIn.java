/*
 * Stand-in for the network video recorder (NVR), on a loopback address only. It keeps its clock,
 * its disks and its recordings as state, answers the JSON commands of the app's NVR channel on UDP
 * port 9008 (codes 2xxxxx, see NvrCmd), and serves the recordings over HTTP on port 8080 from
 * files it writes itself: per recording a folder /storage/<disk>/<tx mac>/<start time> holding
 * config.txt and the numbered .h265 files it names, frames of a 40-byte header and an
 * AES-encrypted payload as the app's VideoReader2 and DecodeRecordVideo read them.
 * Packets are those of the app's JSON channel: a 20-byte header (as com.valvano.video.udp.Data
 * writes it: byte 1 type, 0 request / 1 acknowledgement; code at 2; seq at 6; body size at 14;
 * the port answers go to at 18) and the JSON body. Each request is acknowledged with its own code
 * and seq; a request seen before (same code, seq not newer) is only acknowledged; the answer goes
 * back as a request of the recorder, with the same code, to the port the request named.
 *
 * It also hears what is sent to LkConfig.broadcastIp:9008, as the app's NVR scan is.
 *
 * Run: mvn -q -o compile exec:java -Dexec.mainClass=stubs.nvr.NvrStandIn -Dexec.args="127.0.0.21 /tmp/nvr" -Dimms.broadcast=127.0.0.1
 */
package stubs.nvr;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.valvano.nvr.AesUtil;
import com.valvano.video.LkConfig;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Cipher;

import fi.iki.elonen.NanoHTTPD;

public class NvrStandIn implements Closeable {
    private static final int HEAD = 20;

    public static final int CMD_PORT = 9008;
    public static final int HTTP_PORT = 8080;
    /** The TX streams' key: frames carry this crc and are encrypted with its AES key. */
    public int crc = 0;
    /** Length of one .h265 file of a recording. */
    public long segmentMillis = 60_000;
    /** Frames per second the recordings are written with. */
    public int fps = 10;
    /** Whether start() also serves the recordings over HTTP. */
    public boolean serveHttp = true;

    public final String host;
    public final File root;
    public final byte[] mac;
    public String name = "NVR";

    private final Gson gson = new Gson();
    private long clockOffset = 0;
    private final List<Disk> disks = new ArrayList<>();
    private final List<Recording> recordings = new ArrayList<>();
    private final Map<String, Recording> active = new LinkedHashMap<>();
    // The last answer to each command code, so a repeated request is answered again, not redone.
    private final Map<Integer, Long> lastSeq = new HashMap<>();

    private DatagramSocket socket;
    private Http http;

    public static class Disk {
        public String path;
        public long size;

        Disk(String path, long size) {
            this.path = path;
            this.size = size;
        }
    }

    public static class Recording {
        public byte[] mac;
        public int groupId;
        public String name;
        public String disk;
        public long startTime;
        public long endTime;

        /** The recording's folder on the HTTP server. */
        public String fileName() {
            return "/storage/" + diskName(disk) + "/" + hex(mac) + "/" + startTime;
        }
    }

    public NvrStandIn(String host, File root) {
        if (!host.startsWith("127.")) {
            throw new IllegalArgumentException("loopback only: " + host);
        }
        this.host = host;
        this.root = root;
        String[] parts = host.split("\\.");
        this.mac = new byte[]{0x4e, 0x56, 0x52, 0, 0, (byte) Integer.parseInt(parts[3])};
        disks.add(new Disk("/mnt/sda1", 1L << 40));
        disks.add(new Disk("/mnt/sdb1", 1L << 39));
    }

    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public synchronized void setClock(long time) {
        clockOffset = time - System.currentTimeMillis();
    }

    public synchronized List<Recording> recordings() {
        return new ArrayList<>(recordings);
    }

    public synchronized List<Recording> activeRecordings() {
        return new ArrayList<>(active.values());
    }

    /**
     * Keeps a finished recording of the TX from start to end on the first disk, written to files.
     */
    public synchronized Recording addRecording(byte[] txMac, int groupId, long start, long end) throws IOException {
        Recording r = new Recording();
        r.mac = txMac.clone();
        r.groupId = groupId;
        r.name = "TX-" + groupId;
        r.disk = disks.get(0).path;
        r.startTime = start;
        r.endTime = end;
        writeRecording(r);
        recordings.add(r);
        return r;
    }

    /**
     * Binds UDP host:9008 and, with serveHttp, HTTP host:8080.
     */
    public NvrStandIn start() throws IOException {
        root.mkdirs();
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), CMD_PORT));
        Thread thread = new Thread(() -> receive(socket), "nvr " + host);
        thread.setDaemon(true);
        thread.start();
        if (serveHttp) {
            http = new Http();
            http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }
        return this;
    }

    @Override
    public void close() {
        if (socket != null) {
            socket.close();
        }
        if (http != null) {
            http.stop();
        }
    }

    public static void main(String[] args) throws Exception {
        // Where the app's NVR commands go (-Dimms.nvr, as RecordActivity reads it).
        String host = args.length > 0 ? args[0] : System.getProperty("imms.nvr", "127.0.0.21");
        File dir = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/nvr");
        NvrStandIn nvr = new NvrStandIn(host, dir).start();
        // The app's NVR scan goes to its broadcast address (-Dimms.broadcast): the NVR hears it there too.
        if (!host.equals(LkConfig.broadcastIp)) {
            DatagramSocket broadcast = new DatagramSocket(new InetSocketAddress(LkConfig.broadcastIp, CMD_PORT));
            new Thread(() -> nvr.receive(broadcast), "nvr broadcast").start();
        }
        System.out.println("NVR on " + host + ":" + CMD_PORT + ", recordings at http://" + host + ":" + HTTP_PORT
                + "/storage/ from " + dir);
        Thread.currentThread().join();
    }

    // ---- UDP

    /** Handles what arrives on in; answers go out from the NVR's own address. */
    private void receive(DatagramSocket in) {
        byte[] buffer = new byte[64 * 1024];
        while (!in.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                in.receive(packet);
            } catch (IOException e) {
                break;
            }
            if (packet.getLength() < HEAD) {
                continue;
            }
            ByteBuffer head = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
            if (head.get(1) != 0) {
                continue; // the app's acknowledgement of an answer
            }
            int code = head.getInt(2);
            long seq = head.getLong(6);
            int size = head.getShort(14) & 0xFFFF;
            int port = head.getShort(18) & 0xFFFF;
            SocketAddress app = new InetSocketAddress(packet.getAddress(), port);
            byte[] ack = Arrays.copyOf(packet.getData(), HEAD);
            ack[1] = 1;
            ack[14] = 0;
            ack[15] = 0;
            ack[16] = 0;
            ack[18] = (byte) (CMD_PORT >> 8);
            ack[19] = (byte) CMD_PORT;
            send(app, ack);
            synchronized (this) {
                Long last = lastSeq.get(code);
                if (last != null && seq <= last) {
                    continue; // a resend of what was handled
                }
                lastSeq.put(code, seq);
            }
            String body = new String(packet.getData(), HEAD, Math.min(size, packet.getLength() - HEAD), StandardCharsets.UTF_8);
            byte[] answer = handle(code, body).getBytes(StandardCharsets.UTF_8);
            ByteBuffer out = ByteBuffer.allocate(HEAD + answer.length);
            out.put((byte) 2).put((byte) 0).putInt(code).putLong(System.currentTimeMillis())
                    .putShort((short) answer.length).put((byte) 0).put((byte) 0).putShort((short) CMD_PORT).put(answer);
            send(app, out.array());
        }
    }

    private void send(SocketAddress app, byte[] bytes) {
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, app));
        } catch (IOException e) {
            System.out.println("nvr: send failed " + e);
        }
    }

    // ---- commands

    /**
     * The answer to one command: a JSON text as the app's LkCommand callers read it.
     */
    public synchronized String handle(int code, String body) {
        try {
            switch (code) {
                case 200000:
                    return scanAnswer();
                case 210000:
                    return startRecord(json(body));
                case 211000:
                    return recordStatus();
                case 220000:
                    return stopRecord(json(body));
                case 230000:
                    return videos(json(body));
                case 231000:
                    return disksWithVideos();
                case 232000:
                    return allTx();
                case 234000:
                    return deleteFiles(gson.fromJson(body, new TypeToken<List<String>>() {}.getType()));
                case 235000:
                    return deleteByTime(json(body));
                case 240000:
                    return disks();
                case 250000:
                    setClock(json(body).get("time").getAsLong());
                    return status(0, "ok");
                case 251000: {
                    JsonObject o = new JsonObject();
                    o.addProperty("time", now());
                    return o.toString();
                }
                case 280000:
                    return recordDays(json(body));
                case 100017:
                    // The account list, which this recorder keeps empty.
                    return "{\"code\":100017,\"data\":\"[]\"}";
                default:
                    return status(404, "Unknown command " + code + ".");
            }
        } catch (Exception e) {
            return status(400, "Bad request.");
        }
    }

    private JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private String status(int status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        return o.toString();
    }

    private String scanAnswer() {
        String[] parts = host.split("\\.");
        int[] ip = new int[4];
        for (int i = 0; i < 4; i++) {
            // The unit's address is sent low byte first.
            ip[i] = Integer.parseInt(parts[3 - i]);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", name);
        info.put("type", 106);
        info.put("ip", ip);
        info.put("mac", unsigned(mac));
        info.put("crc", crc);
        return gson.toJson(info);
    }

    private String startRecord(JsonObject body) {
        byte[] txMac = gson.fromJson(body.get("mac"), byte[].class);
        if (active.containsKey(hex(txMac))) {
            return status(1, "Recording has started.");
        }
        if (active.size() >= 5) {
            return status(2, "Max 5 TXs can be recorded at once.");
        }
        String path = body.has("filePath") ? body.get("filePath").getAsString() : "";
        Disk disk = null;
        for (Disk d : disks) {
            if (path.isEmpty() || d.path.equals(path)) {
                disk = d;
                break;
            }
        }
        if (disk == null) {
            return status(405, "Storage device not found.");
        }
        Recording r = new Recording();
        r.mac = txMac;
        r.groupId = body.get("groupId").getAsInt();
        r.name = "TX-" + r.groupId;
        r.disk = disk.path;
        r.startTime = now();
        active.put(hex(txMac), r);
        return status(0, "ok");
    }

    private String recordStatus() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Recording r : active.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("mac", unsigned(r.mac));
            m.put("name", r.name);
            m.put("groupId", r.groupId);
            list.add(m);
        }
        return gson.toJson(list);
    }

    private String stopRecord(JsonObject body) throws IOException {
        byte[] txMac = gson.fromJson(body.get("mac"), byte[].class);
        Recording r = active.remove(hex(txMac));
        if (r == null) {
            return status(1, "Not recording.");
        }
        r.endTime = now();
        writeRecording(r);
        recordings.add(r);
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("msg", "ok");
        o.addProperty("data", gson.toJson(record(r)));
        return o.toString();
    }

    private Map<String, Object> record(Recording r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mac", unsigned(r.mac));
        m.put("groupId", r.groupId);
        m.put("fileName", r.fileName());
        m.put("startTime", r.startTime);
        m.put("endTime", r.endTime);
        m.put("duration", r.endTime - r.startTime);
        return m;
    }

    private String videos(JsonObject body) {
        byte[] txMac = gson.fromJson(body.get("mac"), byte[].class);
        long start = body.get("startTime").getAsLong();
        long end = body.get("endTime").getAsLong();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Recording r : sorted()) {
            if (Arrays.equals(r.mac, txMac) && r.startTime < end && r.endTime >= start) {
                list.add(record(r));
            }
        }
        return gson.toJson(list);
    }

    private String disksWithVideos() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Disk d : disks) {
            for (Recording r : recordings) {
                if (r.disk.equals(d.path)) {
                    list.add(disk(d));
                    break;
                }
            }
        }
        return gson.toJson(list);
    }

    private String allTx() {
        Map<String, Map<String, Object>> txs = new LinkedHashMap<>();
        for (Recording r : sorted()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("mac", Arrays.toString(r.mac));
            m.put("name", r.name);
            m.put("groupId", r.groupId);
            txs.put(hex(r.mac), m);
        }
        return gson.toJson(txs.values());
    }

    private String deleteFiles(List<String> files) {
        boolean missing = false;
        for (String file : files) {
            Recording found = null;
            for (Recording r : recordings) {
                if (r.fileName().equals(file)) {
                    found = r;
                }
            }
            if (found == null) {
                missing = true;
            } else {
                delete(found);
            }
        }
        return missing ? status(406, "File not found.") : status(0, "ok");
    }

    private String deleteByTime(JsonObject body) {
        String macStr = body.get("macStr").getAsString();
        long start = body.get("startTime").getAsLong();
        long end = body.get("endTime").getAsLong();
        for (Recording r : new ArrayList<>(recordings)) {
            if (Arrays.toString(r.mac).equals(macStr) && r.startTime >= start && r.startTime < end) {
                delete(r);
            }
        }
        return status(0, "ok");
    }

    private void delete(Recording r) {
        recordings.remove(r);
        File dir = new File(root, r.fileName());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }

    private String disks() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Disk d : disks) {
            list.add(disk(d));
        }
        return gson.toJson(list);
    }

    private Map<String, Object> disk(Disk d) {
        long used = 0;
        for (Recording r : recordings) {
            if (r.disk.equals(d.path)) {
                File[] files = new File(root, r.fileName()).listFiles();
                if (files != null) {
                    for (File f : files) {
                        used += f.length();
                    }
                }
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", d.path);
        m.put("size", d.size);
        m.put("used", used);
        return m;
    }

    /**
     * Midnight of each day that holds a recording of the TX, within start..end when both are set.
     */
    private String recordDays(JsonObject body) {
        byte[] txMac = gson.fromJson(body.get("mac"), byte[].class);
        long start = body.get("startTime").getAsLong();
        long end = body.get("endTime").getAsLong();
        TreeSet<Long> days = new TreeSet<>();
        for (Recording r : recordings) {
            if (!Arrays.equals(r.mac, txMac)) {
                continue;
            }
            if (start != 0 && end != 0 && (r.startTime >= end || r.endTime < start)) {
                continue;
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(r.startTime);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            days.add(c.getTimeInMillis());
        }
        return gson.toJson(days);
    }

    private List<Recording> sorted() {
        List<Recording> list = new ArrayList<>(recordings);
        list.sort((a, b) -> Long.compare(a.startTime, b.startTime));
        return list;
    }

    // ---- recording files

    /**
     * Writes the recording as files of segmentMillis each: frames at fps, an I frame first in each
     * file and once a second, timestamps in ms from the recording's start, and config.txt.
     */
    private void writeRecording(Recording r) throws IOException {
        File dir = new File(root, r.fileName());
        dir.mkdirs();
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, AesUtil.getSecretKey(crc), AesUtil.createIV("763ab87fe92c4523"));
        } catch (Exception e) {
            throw new IOException(e);
        }
        StringBuilder config = new StringBuilder();
        config.append("#PATH ").append(r.fileName().substring("/storage/".length())).append('\n');
        long step = 1000 / fps;
        int frameNo = 1;
        int index = 1;
        for (long begin = r.startTime; begin < r.endTime || index == 1; begin += segmentMillis, index++) {
            long end = Math.min(begin + segmentMillis, r.endTime);
            File file = new File(dir, index + ".h265");
            long last = begin;
            try (OutputStream out = new FileOutputStream(file)) {
                for (long t = begin; t < end || t == begin; t += step) {
                    boolean iFrame = t == begin || (frameNo - 1) % fps == 0;
                    out.write(frame(cipher, frameNo, (int) (t - r.startTime), iFrame));
                    frameNo = frameNo % 65535 + 1;
                    last = t;
                }
            }
            config.append("#FILE ").append(index).append(" b:").append(begin).append(" e:").append(last)
                    .append(" s:").append(file.length()).append('\n');
        }
        try (Writer w = new FileWriter(new File(dir, "config.txt"))) {
            w.write(config.toString());
        }
    }

    /**
     * One frame: the 40-byte header (marker 3 = whole frame, code type 8 = H.265, subtype 1 = I
     * frame, 1920x1080, timestamp, frame length, frame number, AES flag with padding count, crc),
     * then an H.265 NAL unit that names the frame number, encrypted.
     */
    byte[] frame(Cipher cipher, int frameNo, int timestamp, boolean iFrame) {
        byte[] nal = new byte[iFrame ? 60 : 28];
        nal[3] = 1;
        nal[4] = (byte) (iFrame ? 0x26 : 0x02);
        nal[5] = 1;
        nal[6] = (byte) frameNo;
        nal[7] = (byte) (frameNo >> 8);
        for (int i = 8; i < nal.length; i++) {
            nal[i] = (byte) (frameNo + i);
        }
        int padding = (16 - nal.length % 16) % 16;
        byte[] plain = Arrays.copyOf(nal, nal.length + padding);
        byte[] payload;
        try {
            payload = cipher.doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byte[] frame = new byte[40 + payload.length];
        frame[4] = 3;
        frame[5] = 8;
        frame[6] = (byte) (iFrame ? 1 : 0);
        frame[7] = 6;
        putLe(frame, 20, timestamp, 4);
        putLe(frame, 24, payload.length, 4);
        putLe(frame, 28, frameNo, 2);
        putLe(frame, 32, payload.length, 2);
        frame[35] = (byte) (0x80 | padding);
        putLe(frame, 36, crc, 2);
        System.arraycopy(payload, 0, frame, 40, payload.length);
        return frame;
    }

    private static void putLe(byte[] b, int offset, int value, int len) {
        for (int i = 0; i < len; i++) {
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }

    // ---- HTTP

    private class Http extends NanoHTTPD {
        Http() {
            super(host, HTTP_PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri().replaceAll("/+", "/");
            File file = new File(root, uri);
            try {
                boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
                if (inside && uri.startsWith("/storage/") && file.isFile()) {
                    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                            new FileInputStream(file), file.length());
                }
            } catch (IOException ignored) {
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", status(406, "File not found."));
        }
    }

    // ---- helpers

    static String diskName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static int[] unsigned(byte[] b) {
        int[] r = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[i] & 0xff;
        }
        return r;
    }
}
