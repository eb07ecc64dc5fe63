/*
 * Stand-in for a network of TX and RX units (see AvUnit), on loopback addresses only. The app's
 * broadcasts go to LkConfig.broadcastIp, which runs and tests set to a loopback address
 * (-Dimms.broadcast=127.0.0.1): this stand-in listens on that address at UDP 9002 and hands each
 * packet to every unit, as a broadcast reaches every unit on a network. Units must not use the
 * broadcast address itself.
 *
 * Run: mvn -q -o compile exec:java -Dexec.mainClass=stubs.units.UnitStandIn -Dimms.broadcast=127.0.0.1
 * (two TX on 127.0.0.11-12 and two RX on 127.0.0.13-14 until Enter is pressed).
 */
package stubs.units;

import com.valvano.video.LkConfig;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnitStandIn implements Closeable {
    /** Feature bits: video, audio, IR in, IR out, RS-232, GPIO (DeviceInfo.feat*). */
    public static final int FEATURE_AV = 1 | 2 | 1 << 4 | 1 << 5 | 1 << 6 | 1 << 12;

    public final List<AvUnit> units = new CopyOnWriteArrayList<>();
    private final DatagramSocket hub;
    private volatile boolean run = true;

    public UnitStandIn() throws SocketException {
        hub = new DatagramSocket(null);
        hub.setReuseAddress(true);
        hub.bind(new InetSocketAddress(LkConfig.broadcastIp, AvUnit.PORT));
        hub.setSoTimeout(200);
        Thread t = new Thread(this::receive, "units broadcast");
        t.setDaemon(true);
        t.start();
    }

    /** Adds a unit on address (127.0.0.x) with mac 02:00:00:00:00:x. */
    public AvUnit add(String address, int type, String name, int deviceId, int groupId) throws SocketException {
        int x = Integer.parseInt(address.substring(address.lastIndexOf('.') + 1));
        AvUnit unit = new AvUnit(address, new byte[]{2, 0, 0, 0, 0, (byte) x}, type, name, deviceId, groupId, FEATURE_AV);
        units.add(unit);
        return unit;
    }

    public AvUnit unit(String address) {
        for (AvUnit u : units) {
            if (u.address.equals(address)) {
                return u;
            }
        }
        return null;
    }

    private void receive() {
        byte[] buf = new byte[4096];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (run) {
            try {
                hub.receive(p);
                byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                for (AvUnit u : units) {
                    u.handle(data, p.getAddress());
                }
            } catch (SocketTimeoutException e) {
                // look at run again
            } catch (Exception e) {
                if (run) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() {
        run = false;
        hub.close();
        for (AvUnit u : units) {
            u.close();
        }
    }

    public static void main(String[] args) throws Exception {
        try (UnitStandIn standIn = new UnitStandIn()) {
            standIn.add("127.0.0.11", AvUnit.TYPE_TX, "TX 1", 0, 1);
            standIn.add("127.0.0.12", AvUnit.TYPE_TX, "TX 2", 0, 2);
            standIn.add("127.0.0.13", AvUnit.TYPE_RX, "RX 1", 1, 1);
            standIn.add("127.0.0.14", AvUnit.TYPE_RX, "RX 2", 2, 1);
            // what a remote pointed at a unit gives (the app takes 100 bytes or more), so that
            // Learn in the app's key dialog answers
            for (AvUnit u : standIn.units) {
                u.irCode = new byte[120];
                Arrays.fill(u.irCode, u.mac[5]);
            }
            System.out.println("units on 127.0.0.11-14, broadcast on " + LkConfig.broadcastIp + ":" + AvUnit.PORT
                    + "; Enter stops");
            System.in.read();
        }
    }
}
