/*
 * Reads device identity and network facts: the Ethernet MAC address from sysfs as bytes or text, a
 * vendor version text file, this app's version name, and the broadcast address of the current
 * Wi-Fi subnet. The file-based readers all go through one private reader that returns a file's
 * whole contents. Their public wrappers catch every exception and return an empty array or empty
 * string, so only the broadcast-address method passes errors on to callers. No state is kept
 * between calls.
 */
package com.valvano.matrix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

public class NetworkUtil {

    public void checkState_23orNew(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks about every network the ConnectivityManager knows and skips any whose NetworkInfo
        // is null.
        Network[] networks = connectivityManager.getAllNetworks();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < networks.length; i++) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networks[i]);
            if (networkInfo == null) {
                continue;
            }
            sb.append(networkInfo.getTypeName() + " connect is " + networkInfo.isConnected());
        }
    }

    public static byte[] readEthMacAddress() {
        try {
            // The sysfs text is six two-digit hex groups joined by colons, then a newline; the
            // first 17 characters keep exactly the groups and colons. Each part is parsed base 16
            // and narrowed, so "FF" gives 255 and then byte -1. Shorter or malformed text throws,
            // and the method returns an empty array.
            String macAddress = ParseFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
            String[] macAddressParts = macAddress.split(":");
            byte[] macAddressBytes = new byte[macAddressParts.length];
            for (int i = 0; i < macAddressParts.length; i++) {
                Integer hex = Integer.valueOf(macAddressParts[i], 16);
                macAddressBytes[i] = hex.byteValue();
            }
            return macAddressBytes;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    public static String readEthMacIp() {
        try {
            // Unlike the byte version, this returns the whole uppercased file text, including any
            // trailing newline.
            String macAddress = ParseFileAsString("/sys/class/net/eth0/address").toUpperCase();
            return macAddress;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String readVersion() {
        try {
            String version = ParseFileAsString("/vendor/app/version.txt");
            return version;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Appends 1024-character chunks until read() returns -1. The finally closes the reader even
     * when a read throws. Any IOException, including a missing file at open, propagates to the
     * caller.
     */
    private static String ParseFileAsString(String filePath) throws IOException {

        StringBuffer fileData = new StringBuffer(1000);

        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        try {

        char[] buf = new char[1024];

        int numRead = 0;

        while ((numRead = reader.read(buf)) != -1) {

            String readData = String.valueOf(buf, 0, numRead);

            fileData.append(readData);

        }

        } finally {
            reader.close();
        }

        return fileData.toString();

    }

    /**
     * Yields "" when the package lookup fails.
     */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    public static InetAddress getSubnetBroadcastAddress(Context context) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        int ip = dhcp.ipAddress;
        int mask = dhcp.netmask;
        // Keeps the network bits of the Wi-Fi address and sets every host bit to 1
        int broadcast = (ip & mask) | ~mask;
        return InetAddress.getByAddress(new byte[]{(byte) broadcast, (byte) (broadcast >> 8),
                (byte) (broadcast >> 16), (byte) (broadcast >> 24)});
    }
}
