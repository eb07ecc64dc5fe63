package com.valvano.matrix.util;

import android.content.Context;
import android.util.Log;

import com.blankj.utilcode.util.ShellUtils;

/**
 * Sets the box's own Ethernet (eth0) through root shell commands, as the rest of the app reads it
 * (ifconfig eth0, ip route). Returns whether the shell ran all commands successfully.
 */
public class EthernetUtil {
    private static final String TAG = "EthernetUtil";
    private static final String IFACE = "eth0";

    public static boolean setEthernetStaticIp(Context context, String ip, String mask, String gateway, String dns) {
        return exec(new String[]{
                "ifconfig " + IFACE + " " + ip + " netmask " + mask + " up",
                "ip route replace default via " + gateway + " dev " + IFACE,
                "setprop net.dns1 " + dns
        });
    }

    /**
     * Takes eth0 down and up again so that the system's Ethernet service leases an address by DHCP.
     */
    public static boolean setDynamicIp(Context context) {
        return exec(new String[]{
                "ip addr flush dev " + IFACE,
                "ifconfig " + IFACE + " down",
                "ifconfig " + IFACE + " up"
        });
    }

    private static boolean exec(String[] commands) {
        ShellUtils.CommandResult result = ShellUtils.execCmd(commands, true);
        if (result.result != 0) {
            Log.e(TAG, "ethernet setting failed: " + result);
        }
        return result.result == 0;
    }
}
