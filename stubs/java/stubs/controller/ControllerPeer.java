/*
 * Stand-in for a second controller (another pad running the app in the same account), on a
 * loopback address only, for key-database sync. It keeps its keys in its own Room database file
 * (the app's AppDb schema under another name) and speaks what DbSyncUtil speaks: packets on UDP
 * 9006 with the 20-byte header com.valvano.video.udp.Data writes (version 3); every request is
 * acknowledged (type 1, same code and seq, to the port in the request's header). A version query
 * (200040, body: the account CRC) with its CRC is answered with 200044 {"md5","size","time"} of its
 * exported key list; a request for the data (200042, body {"port":n}) is answered by sending the
 * export over TCP to the asker's address on that port. The export is the JSON list of its keys, as
 * DbSyncUtil exports it, remade by export() after its keys change.
 * It also asks, as a controller that is not the manager does: ask(to) sends the version query to
 * a controller's address; an offered version (200044) with another MD5 and not older than its own is
 * asked for (200042, a port of its own), taken in over TCP, checked against the MD5 and put in
 * place of its keys, and is what it offers from then on.
 *
 * Run by the start command (its database needs the app's Android runtime): main() puts it in the
 * account admin / admin123 with three keys of its own (TX 1 and RX 1 of the unit stand-in). It hears
 * the app's version query on the broadcast address (LkConfig.broadcastIp), as a controller on a LAN
 * does, and asks the app every 10 s at 127.0.0.1, where the app's socket, bound to every address on
 * 9006, hears it; args: [address [name password]].
 */
package stubs.controller;

import android.content.Context;

import androidx.room.Room;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.valvano.matrix.LkApplication;
import com.valvano.matrix.db.AppDb;
import com.valvano.matrix.db.KeyDao;
import com.valvano.matrix.db.KeyModel;
import com.valvano.video.LkConfig;
import com.valvano.video.model.DbVersion;
import com.valvano.video.util.Crc16Util;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public class ControllerPeer implements Closeable {
    public static final int PORT = 9006;
    private static final int HEAD = 20;

    public final String address;
    public final int crc;
    public final KeyDao keyDao;
    private final AppDb db;
    private final DatagramSocket socket;
    private final Gson gson = new Gson();
    private volatile boolean run = true;
    private volatile byte[] export = new byte[0];
    private volatile String md5 = "";
    private volatile long time = 0;
    private volatile boolean fetching = false;

    public ControllerPeer(Context context, String address, String dbName, int crc) throws IOException {
        this.address = address;
        this.crc = crc;
        db = Room.databaseBuilder(context, AppDb.class, dbName).allowMainThreadQueries().build();
        keyDao = db.keyDao();
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, PORT));
        socket.setSoTimeout(200);
        Thread t = new Thread(this::receive, "controller " + address);
        t.setDaemon(true);
        t.start();
    }

    /** Exports the keys as the version offered from now on, stamped with the current time. */
    public synchronized void export() throws Exception {
        byte[] json = gson.toJson(keyDao.getAllKey()).getBytes(StandardCharsets.UTF_8);
        export = json;
        md5 = md5(json);
        time = System.currentTimeMillis();
    }

    /** Asks the controller at [to] for its key database version. */
    public void ask(String to) throws IOException {
        send(request(200040, String.valueOf(crc)), InetAddress.getByName(to), PORT);
    }

    /** Offers its key database version (200044) to the controller at [to], asked or not. */
    public void offer(InetAddress to) throws IOException {
        JsonObject v = new JsonObject();
        v.addProperty("md5", md5);
        v.addProperty("size", export.length);
        v.addProperty("time", time);
        send(request(200044, v.toString()), to, PORT);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public String md5() {
        return md5;
    }

    private void receive() {
        byte[] buf = new byte[65536];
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

    private void handle(byte[] packet, InetAddress from) throws Exception {
        if (packet.length < HEAD || packet[1] != 0) {
            return; // too short, or an acknowledgement
        }
        ByteBuffer head = ByteBuffer.wrap(packet);
        int code = head.getInt(2);
        int size = Math.min(head.getShort(14) & 0xffff, packet.length - HEAD);
        int port = head.getShort(18) & 0xffff;
        String body = new String(packet, HEAD, size, StandardCharsets.UTF_8);
        byte[] ack = Arrays.copyOf(packet, HEAD);
        ack[1] = 1;
        ack[14] = 0;
        ack[15] = 0;
        ack[16] = 0;
        ack[18] = (byte) (PORT >> 8);
        ack[19] = (byte) PORT;
        send(ack, from, port);
        switch (code) {
            case 200040:
                if (body.trim().equals(String.valueOf(crc)) && export.length > 0) {
                    offer(from);
                }
                break;
            case 200042:
                int tcpPort = JsonParser.parseString(body).getAsJsonObject().get("port").getAsInt();
                byte[] data = export;
                new Thread(() -> sendFile(from, tcpPort, data), "controller tcp").start();
                break;
            case 200044:
                DbVersion offer = gson.fromJson(body, DbVersion.class);
                if (fetching || offer.md5 == null || offer.md5.equals(md5) || offer.time < time) {
                    break;
                }
                fetching = true;
                ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(address));
                server.setSoTimeout(10_000);
                JsonObject p = new JsonObject();
                p.addProperty("port", server.getLocalPort());
                new Thread(() -> fetch(server, offer), "controller tcp").start();
                send(request(200042, p.toString()), from, PORT);
                break;
            default:
                break;
        }
    }

    private void sendFile(InetAddress to, int port, byte[] data) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(to, port), 5000);
            OutputStream out = s.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Takes in the offered database on server, and puts its keys in place of its own. */
    private void fetch(ServerSocket server, DbVersion offer) {
        try (ServerSocket ss = server; Socket s = ss.accept()) {
            s.setSoTimeout(10_000);
            byte[] json = s.getInputStream().readAllBytes();
            if (!md5(json).equals(offer.md5)) {
                return;
            }
            List<KeyModel> keys = gson.fromJson(new String(json, StandardCharsets.UTF_8),
                    new TypeToken<List<KeyModel>>() {}.getType());
            keyDao.deleteAllKey();
            keyDao.insertKeys(keys);
            System.out.println("second controller took " + keys.size() + " keys from " + s.getInetAddress().getHostAddress());
            synchronized (this) {
                export = json;
                md5 = offer.md5;
                time = offer.time;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fetching = false;
        }
    }

    private static byte[] request(int code, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(HEAD + body.length)
                .put((byte) 3).put((byte) 0).putInt(code).putLong(System.currentTimeMillis())
                .putShort((short) body.length).put((byte) 0).put((byte) 0).putShort((short) PORT)
                .put(body).array();
    }

    private void send(byte[] data, InetAddress to, int port) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to, port));
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : LkConfig.broadcastIp;
        String account = args.length > 2 ? args[1] + args[2] : "adminadmin123";
        ControllerPeer peer = new ControllerPeer(LkApplication.Companion.getINSTANCE(), address, "peer_keys",
                Crc16Util.getCrc16(account.getBytes(StandardCharsets.UTF_8)));
        byte[] tx1 = {2, 0, 0, 0, 0, 11};
        byte[] rx1 = {2, 0, 0, 0, 0, 13};
        String[] names = {"Power", "Input", "Mute"};
        byte[][] macs = {tx1, tx1, rx1};
        for (int i = 0; i < names.length; i++) {
            byte[] code = new byte[120];
            Arrays.fill(code, (byte) (0x20 + i));
            peer.keyDao.addKey(new KeyModel(names[i], code, 0, 0, 0, "0", 0, 0, 0, 0, 0, macs[i], null, 0));
        }
        peer.export();
        System.out.println("second controller on " + address + ":" + PORT + " with " + names.length
                + " keys, asks 127.0.0.1 every 10 s");
        while (true) {
            peer.ask("127.0.0.1");
            Thread.sleep(10_000);
        }
    }

    @Override
    public void close() {
        run = false;
        socket.close();
        db.close();
    }
}
