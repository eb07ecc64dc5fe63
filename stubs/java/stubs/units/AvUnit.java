/*
 * Stand-in for one AV-over-IP unit (a TX or an RX), on a loopback address only. It speaks the
 * command channel DeviceControl speaks: packets built as com.valvano.video.command.Command lays
 * them out, AES as com.valvano.video.util.AesUtil does, received on UDP 9002 of its own address.
 * Each command changes the unit's state and is answered with id + 1: status byte 20, data from 21,
 * then the request's 4-byte sequence number (little-endian), the unit's 6-byte mac and the check
 * byte, sent from 9002 to the requester's address at the port its header names (9199). The scan
 * (0xF4) is answered (0xF5) with the unit's record laid out as DeviceConversion.byteToDevice reads
 * it. A TX whose preview is on (0xAC) sends its preview as the app's receivers read it: H.264
 * frames with the 40-byte header of FrameInfo to port 5005 and PCM audio frames to port 5028, from
 * its own address to the address that turned the preview on.
 * UnitStandIn runs a few of these from a command.
 */
package stubs.units;

import com.valvano.video.command.Command;
import com.valvano.video.util.AesUtil;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AvUnit implements Closeable {
    public static final int PORT = 9002;
    public static final int PREVIEW_PORT = 5005;
    public static final int AUDIO_PORT = 5028;
    public static final int TYPE_RX = 0;
    public static final int TYPE_TX = 1;
    /** Payload bytes of one preview packet. */
    public static final int PACKET_DATA = 512;
    private static final int HEAD = 20;

    // the unit's state
    public final byte[] mac;
    public final String address;
    public volatile int type;
    public volatile String name;
    public volatile int deviceId;
    public volatile int groupId;
    public volatile int feature;
    public volatile int mode = 0;
    public volatile int state = 0;
    public volatile int firmwareVer = 0x010203;
    public volatile String projectName = "AV";
    public volatile byte[] mask = {(byte) 255, (byte) 255, (byte) 255, 0};
    public volatile byte[] gate;
    public volatile byte[] ip;
    public volatile int dhcp = 0;
    public volatile int keyStatus = 0;
    public volatile int hdmiOff = 0;
    public volatile int hdmiOffDelay = 0;
    public volatile int videoEnable = 1;
    public volatile int audioEnable = 0;
    public volatile String managerName = "";
    public volatile String managerPwd = "";
    public volatile int crc = 0;
    public volatile int acountVersion = 0;
    public final List<String[]> users = new ArrayList<>();
    public volatile int maxRow = 1, maxColumn = 1, row = 1, column = 1, uid = 0, orientation = 0, wallPreview = 0;
    public volatile int preview = 0;
    /** IO n (1-based, as the app numbers them) is gpio[n - 1]. */
    public final byte[] gpio = new byte[3];
    public volatile int uartRate = 6;
    public final StringBuilder uartOut = new StringBuilder();
    public volatile byte[] irCode = null;
    public volatile byte[] autoSwitch = {0};
    public volatile int maxBitrate = 0;
    /** Windows of a multiview its preview may fill (0xC2); 9 lets the app offer Nine. */
    public volatile int multiviewWindows = 4;
    public volatile int reboots = 0;
    /** Cleared, the unit neither answers nor sends, as one that is switched off. */
    public volatile boolean answering = true;
    /** Set, every answer goes out with a wrong check byte, as one garbled on the way. */
    public volatile boolean badCheck = false;
    /** Where the preview goes (the app's receivers); tests may move them. */
    public volatile int previewPort = PREVIEW_PORT, audioPort = AUDIO_PORT;

    private final DatagramSocket socket;
    private final AesUtil encrypt = AesUtil.buildEncrytCipher();
    private final AesUtil decrypt = AesUtil.buildDecrytCipher();
    private volatile boolean run = true;
    private volatile InetAddress previewTo;
    private Thread previewThread;
    private int frameNo = 0;
    private int packetNo = 0;

    public AvUnit(String address, byte[] mac, int type, String name, int deviceId, int groupId, int feature)
            throws SocketException {
        this.address = address;
        this.mac = mac;
        this.type = type;
        this.name = name;
        this.deviceId = deviceId;
        this.groupId = groupId;
        this.feature = feature;
        String[] parts = address.split("\\.");
        ip = new byte[4];
        for (int i = 0; i < 4; i++) {
            ip[i] = (byte) Integer.parseInt(parts[i]);
        }
        gate = new byte[]{ip[0], ip[1], ip[2], 1};
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, PORT));
        socket.setSoTimeout(200);
        Thread t = new Thread(this::receive, "unit " + address);
        t.setDaemon(true);
        t.start();
    }

    private void receive() {
        byte[] buf = new byte[4096];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (run) {
            try {
                socket.receive(p);
                handle(Arrays.copyOf(p.getData(), p.getLength()), p.getAddress());
            } catch (SocketTimeoutException e) {
                // look at run again
            } catch (Exception e) {
                if (run) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** A packet as it arrives on 9002 (also handed on by UnitStandIn from the broadcast address). */
    public void handle(byte[] packet, InetAddress from) {
        if (!answering || packet.length % 16 != 0) {
            return;
        }
        byte[] cmd = decrypt.decryptCommand(packet);
        if (cmd == null) {
            return;
        }
        int id = Command.Companion.getCmdId(cmd);
        if (id >= 0xfffe) {
            return;
        }
        int end = HEAD + ((cmd[17] & 0xff) << 8 | (cmd[18] & 0xff));
        byte[] payload = Arrays.copyOfRange(cmd, HEAD, end - 1);
        if (payload.length < 6) {
            if (id == Command.CMD_SCAN) {
                reply(from, cmd, id, record(), 0);
            }
            return;
        }
        byte[] to = Arrays.copyOf(payload, 6);
        boolean all = Arrays.equals(to, new byte[]{-1, -1, -1, -1, -1, -1});
        if (!all && !Arrays.equals(to, mac)) {
            return;
        }
        byte[] args = Arrays.copyOfRange(payload, 6, payload.length);
        byte[] answer = answer(id, args, from);
        if (answer != null) {
            reply(from, cmd, id, answer, seqOf(id, args));
        }
    }

    /** Length of each command's arguments after the mac; what follows is the sequence number. */
    private static int argLength(int id, byte[] args) {
        switch (id) {
            case 0x50: case 0x58: case 0x0203: return 2;
            case 0x54: return 32;
            case 0x5c: return args.length >= 12 + 4 ? 12 : 4;
            case 0x62: case 0x80: case 0x8c: case 0x90: case 0x94: case 0x70: case 0x7a:
            case 0x7c: case 0xaa: case 0xac: case 0x8a: return 1;
            case 0x78: case 0xa0: case 0x6c: return 2;
            case 0x88: return 65;
            case 0x98: return 98;
            case 0x72: return 2 + ((args[0] & 0xff) << 8 | (args[1] & 0xff));
            case 0x9e: return 8 + ((args[6] & 0xff) << 8 | (args[7] & 0xff));
            case 0xa4: return 11;
            case 0xca: return 1 + 6 * (args[0] & 0xff);
            case 0x0207: return 4;
            default: return 0;
        }
    }

    private static long seqOf(int id, byte[] args) {
        int n = argLength(id, args);
        if (args.length < n + 4) {
            return 0;
        }
        return (args[n] & 0xffL) | (args[n + 1] & 0xffL) << 8 | (args[n + 2] & 0xffL) << 16 | (args[n + 3] & 0xffL) << 24;
    }

    /** Carries out one command; the answer's status and data, or null for no answer. */
    private synchronized byte[] answer(int id, byte[] a, InetAddress from) {
        switch (id) {
            case Command.CMD_SCAN:
                return record();
            case 0x50: groupId = u16(a, 0); return ok();
            case 0x52: return new byte[]{0, (byte) (groupId >> 8), (byte) groupId};
            case 0x54: name = str(a, 0, 32); return ok();
            case 0x56: return cat(new byte[]{0}, field(name, 32));
            case 0x58: deviceId = u16(a, 0); return ok();
            case 0x5a: return new byte[]{0, (byte) deviceId};
            case 0x5c:
                ip = Arrays.copyOfRange(a, 0, 4);
                if (a.length >= 12) {
                    mask = Arrays.copyOfRange(a, 4, 8);
                    gate = Arrays.copyOfRange(a, 8, 12);
                }
                return ok();
            case 0x5e: return cat(new byte[]{0}, ip, mask, gate);
            case 0x60: return new byte[]{0, (byte) dhcp};
            case 0x62: dhcp = a[0] & 0xff; return ok();
            case 0x64: reboots++; return ok();
            case 0x66: factoryReset(); return ok();
            case 0x6c: hdmiOffDelay = u16(a, 0); return ok();
            case 0x6e: return new byte[]{0, (byte) (hdmiOffDelay >> 8), (byte) hdmiOffDelay};
            case 0x70: return irCode == null ? null : cat(new byte[]{0, (byte) (irCode.length >> 8), (byte) irCode.length}, irCode);
            case 0x72: irCode = Arrays.copyOfRange(a, 2, 2 + u16(a, 0)); return ok();
            case 0x78: if (a[0] >= 1 && a[0] <= gpio.length) gpio[a[0] - 1] = a[1]; return ok();
            case 0x7a: return new byte[]{0, a[0], a[0] >= 1 && a[0] <= gpio.length ? gpio[a[0] - 1] : 0};
            case 0x7c: uartRate = a[0]; return ok();
            case 0x7e: return new byte[]{0, (byte) uartRate};
            case 0x80: hdmiOff = a[0]; return ok();
            case 0x82: return new byte[]{0, (byte) hdmiOff};
            case 0x88: {
                String user = str(a, 1, 32), pwd = str(a, 33, 32);
                users.removeIf(u -> u[0].equals(user));
                if (a[0] == 1) {
                    users.add(new String[]{user, pwd});
                }
                acountVersion++;
                return ok();
            }
            case 0x8a: return usersPage(a[0] & 0xff);
            case 0x8c: keyStatus = a[0]; return ok();
            case 0x8e: return new byte[]{0, (byte) keyStatus};
            case 0x90: videoEnable = a[0]; return ok();
            case 0x92: return new byte[]{(byte) videoEnable};
            case 0x94: audioEnable = a[0]; return ok();
            case 0x96: return new byte[]{(byte) audioEnable};
            case 0x98: {
                String old = str(a, 66, 32);
                if (!managerName.isEmpty() && !managerPwd.equals(old)) {
                    return new byte[]{1};
                }
                crc = u16(a, 0);
                managerName = str(a, 2, 32);
                managerPwd = str(a, 34, 32);
                acountVersion++;
                return ok();
            }
            case 0x9a: return cat(new byte[]{0, (byte) (crc >> 8), (byte) crc,
                    (byte) (acountVersion >> 24), (byte) (acountVersion >> 16), (byte) (acountVersion >> 8), (byte) acountVersion},
                    field(managerName, 32), field(managerPwd, 32));
            case 0x9e: uartRate = a[1]; uartOut.append(new String(a, 8, u16(a, 6), StandardCharsets.UTF_8)); return ok();
            case 0xa0: uartRate = a[1]; return ok();
            case 0xa4:
                maxRow = a[0]; maxColumn = a[1]; row = a[2]; column = a[3];
                uid = (a[4] & 0xff) << 24 | (a[5] & 0xff) << 16 | (a[6] & 0xff) << 8 | (a[7] & 0xff);
                orientation = a[8]; wallPreview = a[9];
                return ok();
            case 0xa6: return new byte[]{0, (byte) maxRow, (byte) maxColumn, (byte) row, (byte) column,
                    (byte) (uid >> 24), (byte) (uid >> 16), (byte) (uid >> 8), (byte) uid, (byte) orientation, (byte) wallPreview};
            case 0xa8: return new byte[]{0, (byte) gpio.length};
            case 0xaa: return ok();
            case 0xac: setPreview(a[0], from); return ok();
            case 0xae: return new byte[]{0, (byte) preview};
            case 0xc2: return new byte[]{0, (byte) multiviewWindows};
            case 0xca: autoSwitch = Arrays.copyOf(a, argLength(id, a)); return ok();
            case 0xcc: return cat(new byte[]{0}, autoSwitch);
            case 0x0203: return ok();
            case 0x0207: maxBitrate = (a[0] & 0xff) << 24 | (a[1] & 0xff) << 16 | (a[2] & 0xff) << 8 | (a[3] & 0xff); return ok();
            case 0x0209: return new byte[]{0, (byte) (maxBitrate >> 8), (byte) maxBitrate};
            default: return null;
        }
    }

    private void factoryReset() {
        users.clear();
        managerName = "";
        managerPwd = "";
        crc = 0;
        dhcp = 1;
        keyStatus = 0;
        maxRow = maxColumn = row = column = 1;
        uid = orientation = 0;
    }

    private byte[] usersPage(int page) {
        int from = Math.max(page - 1, 0) * 16;
        int count = Math.max(0, Math.min(16, users.size() - from));
        byte[] out = new byte[4 + count * 64];
        out[1] = (byte) users.size();
        out[2] = (byte) page;
        out[3] = (byte) count;
        for (int i = 0; i < count; i++) {
            String[] u = users.get(from + i);
            System.arraycopy(field(u[0], 32), 0, out, 4 + i * 64, 32);
            System.arraycopy(field(u[1], 32), 0, out, 36 + i * 64, 32);
        }
        return out;
    }

    /** The unit's record from byte 20 on, as DeviceConversion.byteToDevice reads it. */
    private synchronized byte[] record() {
        byte[] r = new byte[197];
        System.arraycopy(mac, 0, r, 0, 6);
        for (int i = 0; i < 6; i++) {
            r[6 + i] = (byte) (mac[i] ^ 0x5a);
        }
        put(r, 14, deviceId, 2);
        put(r, 16, groupId, 2);
        put(r, 18, 5006, 2);
        r[20] = (byte) 239;
        r[21] = (byte) 255;
        r[22] = (byte) (34 + groupId / 256);
        r[23] = (byte) groupId;
        r[24] = (byte) type;
        put(r, 25, mode, 2);
        put(r, 27, 1, 2);
        put(r, 29, firmwareVer, 4);
        put(r, 33, state, 2);
        put(r, 35, feature, 4);
        r[43] = (byte) dhcp;
        r[44] = (byte) keyStatus;
        System.arraycopy(ip, 0, r, 45, 4);
        System.arraycopy(mask, 0, r, 49, 4);
        System.arraycopy(gate, 0, r, 53, 4);
        System.arraycopy(field(name, 32), 0, r, 57, 32);
        r[89] = (byte) videoEnable;
        r[90] = (byte) audioEnable;
        System.arraycopy(field(managerName, 32), 0, r, 91, 32);
        System.arraycopy(field(managerPwd, 32), 0, r, 123, 32);
        put(r, 155, crc, 2);
        put(r, 157, acountVersion, 4);
        System.arraycopy(field(projectName, 32), 0, r, 161, 32);
        r[193] = 25;
        r[194] = 1;
        r[195] = 1;
        r[196] = 0;
        return r;
    }

    private void reply(InetAddress to, byte[] request, int id, byte[] answer, long seq) {
        byte[] body = cat(answer, new byte[]{(byte) seq, (byte) (seq >> 8), (byte) (seq >> 16), (byte) (seq >> 24)}, mac);
        byte[] packet = Command.Companion.getCommand(id + 1, body);
        if (badCheck) {
            packet[packet.length - 1]++;
        }
        int port = (request[4] & 0xff) << 8 | (request[5] & 0xff);
        send(encrypt.encryptCommand(packet), to, port == 0 ? 9199 : port);
    }

    private void send(byte[] data, InetAddress to, int port) {
        try {
            synchronized (socket) {
                socket.send(new DatagramPacket(data, data.length, to, port));
            }
        } catch (Exception e) {
            if (run) {
                e.printStackTrace();
            }
        }
    }

    // ---- preview of a TX

    private void setPreview(int on, InetAddress from) {
        preview = on;
        if (on != 0 && type == TYPE_TX) {
            previewTo = from;
            if (previewThread == null) {
                previewThread = new Thread(this::sendPreview, "preview " + address);
                previewThread.setDaemon(true);
                previewThread.start();
            }
        }
    }

    /** While the preview is on: one video frame every 40 ms, one audio frame every 20 ms. */
    private void sendPreview() {
        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(address, 0))) {
            int tick = 0;
            while (run && preview != 0) {
                if (answering) {
                    if (tick % 2 == 0) {
                        for (byte[] p : videoPackets(frameNo, frameNo % 25 == 0)) {
                            out.send(new DatagramPacket(p, p.length, previewTo, previewPort));
                        }
                        frameNo++;
                    }
                    byte[] a = audioPacket(tick);
                    out.send(new DatagramPacket(a, a.length, previewTo, audioPort));
                }
                tick++;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            if (run) {
                e.printStackTrace();
            }
        }
        previewThread = null;
    }

    /**
     * One H.264 access unit of frame n (baseline profile, a 32x32 picture of 2x2 macroblocks,
     * built as the standard lays its syntax out): an IDR picture of grey I_PCM macroblocks with its
     * SPS and PPS, or a P picture whose macroblocks are all skipped; frame_num tells the 25 frames
     * of a group (an IDR every 25 frames) apart.
     */
    public static byte[] h264Frame(int n, boolean idr) {
        BitWriter w = new BitWriter();
        if (idr) {
            // SPS: profile 66, level 1.0, id 0, log2_max_frame_num 5, poc type 2, 1 ref frame,
            // 2x2 macroblocks, frame_mbs_only
            w.startCode(0x67);
            w.bits(66, 8).bits(0, 8).bits(10, 8).ue(0).ue(1).ue(2).ue(1).bits(0, 1).ue(1).ue(1)
                    .bits(1, 1).bits(0, 1).bits(0, 1).bits(0, 1).trailing();
            // PPS: id 0, sps 0, CAVLC, one slice group, no weighting
            w.startCode(0x68);
            w.ue(0).ue(0).bits(0, 1).bits(0, 1).ue(0).ue(0).ue(0).bits(0, 1).bits(0, 2)
                    .se(0).se(0).se(0).bits(0, 1).bits(0, 1).bits(0, 1).trailing();
            // IDR I slice: first_mb 0, type 7, pps 0, frame_num 0, idr_pic_id 0, ref marking, qp
            w.startCode(0x65);
            w.ue(0).ue(7).ue(0).bits(0, 5).ue(0).bits(0, 1).bits(0, 1).se(0);
            for (int mb = 0; mb < 4; mb++) {
                w.ue(25).align0();
                for (int i = 0; i < 384; i++) {
                    w.bits(128, 8);
                }
            }
            w.trailing();
        } else {
            // P slice: first_mb 0, type 5, pps 0, frame_num, no override, no list change,
            // no adaptive marking, qp; then all four macroblocks skipped
            w.startCode(0x41);
            w.ue(0).ue(5).ue(0).bits(n % 25, 5).bits(0, 1).bits(0, 1).bits(0, 1).se(0).ue(4).trailing();
        }
        return w.toBytes();
    }

    /** Frame n cut into packets of PACKET_DATA bytes, each with the 40-byte header FrameInfo reads. */
    public synchronized List<byte[]> videoPackets(int n, boolean idr) {
        byte[] frame = h264Frame(n, idr);
        List<byte[]> packets = new ArrayList<>();
        int count = (frame.length + PACKET_DATA - 1) / PACKET_DATA;
        for (int i = 0; i < count; i++) {
            int from = i * PACKET_DATA;
            int len = Math.min(PACKET_DATA, frame.length - from);
            int marker = count == 1 ? 3 : i == 0 ? 0 : i == count - 1 ? 2 : 1;
            byte[] p = header(marker, 7, idr ? 1 : 0, n, frame.length, len, n * 40);
            System.arraycopy(frame, from, p, 40, len);
            packets.add(p);
        }
        return packets;
    }

    /** Audio frame n: 20 ms of 48 kHz 16-bit stereo PCM, a 1 kHz tone. */
    public static byte[] pcm(int n) {
        byte[] pcm = new byte[960 * 4];
        for (int i = 0; i < 960; i++) {
            int v = (int) (8000 * Math.sin(2 * Math.PI * 1000 * (n * 960 + i) / 48000.0));
            for (int c = 0; c < 2; c++) {
                pcm[4 * i + 2 * c] = (byte) v;
                pcm[4 * i + 2 * c + 1] = (byte) (v >> 8);
            }
        }
        return pcm;
    }

    /** Audio frame n in one packet, sample rate index 2 (48 kHz) in header byte 12. */
    public synchronized byte[] audioPacket(int n) {
        byte[] pcm = pcm(n);
        byte[] p = header(3, 0, 0, n, pcm.length, pcm.length, n * 20);
        p[12] = 2;
        System.arraycopy(pcm, 0, p, 40, pcm.length);
        return p;
    }

    private byte[] header(int marker, int codeType, int subtype, int frame, int frameLen, int len, int timestamp) {
        byte[] p = new byte[40 + len];
        p[4] = (byte) marker;
        p[5] = (byte) codeType;
        p[6] = (byte) subtype;
        putLe(p, 20, timestamp, 4);
        putLe(p, 24, frameLen, 4);
        putLe(p, 28, frame, 2);
        putLe(p, 30, ++packetNo, 2);
        putLe(p, 32, len, 2);
        putLe(p, 36, crc, 2);
        return p;
    }

    @Override
    public void close() {
        run = false;
        preview = 0;
        socket.close();
    }

    // ---- bytes

    private static byte[] ok() {
        return new byte[]{0};
    }

    private static int u16(byte[] a, int i) {
        return (a[i] & 0xff) << 8 | (a[i + 1] & 0xff);
    }

    private static void put(byte[] d, int i, int v, int len) {
        for (int k = len - 1; k >= 0; k--) {
            d[i + k] = (byte) v;
            v >>= 8;
        }
    }

    private static void putLe(byte[] d, int i, int v, int len) {
        for (int k = 0; k < len; k++) {
            d[i + k] = (byte) v;
            v >>= 8;
        }
    }

    private static byte[] field(String s, int len) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), len);
    }

    private static String str(byte[] a, int from, int len) {
        int end = from;
        while (end < from + len && a[end] != 0) {
            end++;
        }
        return new String(a, from, end - from, StandardCharsets.UTF_8);
    }

    private static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    /** Bit writer for H.264 NAL units, with emulation prevention. */
    static class BitWriter {
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        private final java.io.ByteArrayOutputStream nal = new java.io.ByteArrayOutputStream();
        private int cur = 0, n = 0;

        BitWriter startCode(int nalHeader) {
            flushNal();
            nal.write(nalHeader);
            return this;
        }

        BitWriter bits(int v, int count) {
            for (int i = count - 1; i >= 0; i--) {
                cur = cur << 1 | (v >> i & 1);
                if (++n == 8) {
                    nal.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        BitWriter ue(int v) {
            int x = v + 1, len = 32 - Integer.numberOfLeadingZeros(x);
            bits(0, len - 1);
            return bits(x, len);
        }

        BitWriter se(int v) {
            return ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        BitWriter align0() {
            while (n != 0) {
                bits(0, 1);
            }
            return this;
        }

        BitWriter trailing() {
            bits(1, 1);
            return align0();
        }

        private void flushNal() {
            byte[] b = nal.toByteArray();
            if (b.length == 0) {
                return;
            }
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            int zeros = 0;
            for (byte x : b) {
                if (zeros == 2 && (x & 0xff) <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(x);
                zeros = x == 0 ? zeros + 1 : 0;
            }
            nal.reset();
        }

        byte[] toBytes() {
            flushNal();
            return out.toByteArray();
        }
    }
}
