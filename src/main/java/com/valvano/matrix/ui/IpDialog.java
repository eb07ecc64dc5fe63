/*
 * Shows a dialog that lets the user choose between DHCP and a static address for the wired
 * network. It starts from the choice saved in MMKV and hands the result to an OnConfirm callback
 * without saving it. The view fields are reassigned on each showStaticIpDialog call and read by
 * that dialog's click listeners. Separate helpers apply and store a static address and restart the
 * app process, turn a prefix length into a dotted netmask, and parse eth0's address, broadcast and
 * mask from ifconfig output.
 */
package com.valvano.matrix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ShellUtils;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.valvano.imms.R;
import com.valvano.matrix.LkApplication;
import com.valvano.matrix.util.EthernetUtil;
import com.valvano.matrix.util.IpUtil;
import com.tencent.mmkv.MMKV;

public class IpDialog {
    private CheckBox rbDhcp;
    private CheckBox rbStatic;
    private    RelativeLayout  cbClick1;
    private   RelativeLayout  cbClick2;
    private     LinearLayout layoutStaticInput;
    private WifiManager mWifiManager;
/**
 * Receives the dialog's result: either an empty address with isDhcp true, or the entered address
 * with isDhcp false.
 */
public interface OnConfirm {
    void onConfirm(String ip, boolean isDhcp);
}

    public void showStaticIpDialog(Context context2,OnConfirm onConfirm) {
        mWifiManager = (WifiManager) LkApplication.Companion.getINSTANCE().getSystemService(Context.WIFI_SERVICE);
        View v = LayoutInflater.from(context2).inflate(R.layout.dialog_static_ip, null);
        EditText etIp = v.findViewById(R.id.et_ip);
        String ip= NetworkUtils.getIPAddress(true);
                rbDhcp = v.findViewById(R.id.cb_dhcp);
                rbStatic = v.findViewById(R.id.cb_static);
                    cbClick1 = v.findViewById(R.id.cbClick1);
                    cbClick2= v.findViewById(R.id.cbClick2);
                     layoutStaticInput = (LinearLayout) v.findViewById(R.id.layout_static_input);

        // The saved mode picks the starting state. With DHCP the field shows the device's current
        // address from NetworkUtils; with static it shows the last stored static address, which is
        // empty if none was saved.
        if (getDHCP()) {
            layoutStaticInput.setVisibility(View.INVISIBLE);
            rbDhcp.setChecked(true);
            rbStatic.setChecked(false);

            etIp.setText(ip);
        }else{
            layoutStaticInput.setVisibility(View.VISIBLE);
            rbStatic.setChecked(true);
            rbDhcp.setChecked(false);
            etIp.setText(getStaticIp());
        }
        // The two rows work as a pair of exclusive options: tapping either one checks its box,
        // clears the other and hides or shows the static input block.
        cbClick1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rbDhcp.setChecked(true);
                rbStatic.setChecked(false);
                layoutStaticInput.setVisibility(View.INVISIBLE);
            }
        });
        cbClick2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rbDhcp.setChecked(false);
                rbStatic.setChecked(true);
                layoutStaticInput.setVisibility(View.VISIBLE);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(context2).setView(v).show();
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // In DHCP mode the field is neither read nor checked. An address that fails
                    // IpUtil's check shows a toast and returns before the dismiss, so the dialog
                    // stays open. An exception from the callback is printed and the dialog is
                    // still dismissed.
                    if (rbDhcp.isChecked()){
                        onConfirm.onConfirm("",true);
                        dialog.dismiss();
                        return;
                    }else{
                        String s = etIp.getText().toString();
                        if (IpUtil.Companion.isInvaliIp(s)) {
                            Toast.makeText(   context2,"Ip Address is invalid.",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        onConfirm.onConfirm(s,false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });


    }

    /**
     * Applies nothing when either address fails the check or the prefix is outside 0 to 32.
     * Otherwise it applies the setting and stores it, then restarts the app process through
     * ProcessPhoenix after a one-second pause on a separate thread.
     */
    private void applyStaticIp(Context context2,String ip,String gateway,int netmaskPre) {
        if (IpUtil.Companion.isInvaliIp(ip) || IpUtil.Companion.isInvaliIp(gateway) || netmaskPre > 32 || netmaskPre < 0) {
            Toast.makeText(   context2,"IP setting failed",Toast.LENGTH_SHORT).show();
            return;
        }
        EthernetUtil.setEthernetStaticIp(context2, ip, prefixToNetmask(netmaskPre), gateway, "8.8.8.8");
        setStaticIp(ip, gateway, netmaskPre + "");
        Toast.makeText(   context2,"IP setting success",Toast.LENGTH_SHORT).show();
        new Thread(){
            @Override
            public void run() {
                super.run();
                SystemClock.sleep(1000);
                ProcessPhoenix.triggerRebirth(context2);
            }
        }.start();

    }
    /**
     * Builds the mask from the top prefix bits of a 32-bit int and prints it byte by byte; a
     * prefix outside 0 to 32 gives 0.0.0.0. For prefix 20, 0xFFFFFFFF shifted left by 12 is
     * 0xFFFFF000, which gives 255.255.240.0.
     */
    public static String prefixToNetmask(int prefix) {
        String netmask = "0.0.0.0";
        if (prefix < 0 || prefix > 32) {
            return netmask;
        }

        // a shift by 32 is a no-op in Java, so prefix 0 is handled apart
        int netmaskIpInt = prefix == 0 ? 0 : 0xFFFFFFFF << (32 - prefix);
        // The right shift copies the sign bit of a negative mask, so each byte is masked with 0xFF
        // to keep it in 0 to 255.
        int part1 = (netmaskIpInt >> 24) & 0xFF;
        int part2 = (netmaskIpInt >> 16) & 0xFF;
        int part3 = (netmaskIpInt >> 8) & 0xFF;
        int part4 = netmaskIpInt & 0xFF;

        netmask = part1 + "." + part2 + "." + part3 + "." + part4;
        return netmask;
    }

    /**
     * Defaults to true, so a device with no saved choice opens in DHCP mode.
     */
    private boolean getDHCP() {
        return MMKV.defaultMMKV().getBoolean("systemDhcp", true);
    }

    private String getStaticIp() {
        return MMKV.defaultMMKV().getString("systemIp", "");
    }

    private void setStaticIp(String ip, String gateway, String mask) {
        MMKV.defaultMMKV().putString("systemIp", ip);
        MMKV.defaultMMKV().putString("systemMask", gateway);
        MMKV.defaultMMKV().putString("systemGateway", mask);
    }

    private String[] fillCurrentIpStatus() {
        String[] res=new String[3];
        // Runs the pipeline through ShellUtils with root. The result is used only when its text
        // starts with inet, and it is then split on single spaces.
        ShellUtils.CommandResult s = ShellUtils.execCmd("ifconfig eth0 | grep Mask", true);
        if (s != null) {
            String rs = s.toString();
            String[] plus = null;
            if (rs.startsWith("inet")) {
                plus = rs.split(" ");
                // Each token with a known prefix fills one slot: addr: goes to index 0, Bcast: to
                // 1 and Mask: to 2. A slot with no matching token stays null, so callers must
                // handle nulls.
                for (String s2 : plus) {
                    if (s2.startsWith("addr:")) {
                        res[0]= s2.substring("addr:".length());
                    } else if (s2.startsWith("Bcast:")) {
                        res[1]= s2.substring("Bcast:".length());
                    } else if (s2.startsWith("Mask:")) {
                        res[2]= s2.substring("Mask:".length());
                    }
                }
            }
        }
        return res;
    }

}
