/*
 * Fixed English success messages, one public string constant per operation: video wall and
 * multiview setup, volume, multiview mode, device listing and network details, setting IP
 * addresses and names, switching the TX signal source, rotating RX orientation and restarting a
 * device.
 */
package com.valvano.server;

public class RespSuccessMsg {
    public static final String videowall = "Successfully set up video wall.";
    public static final String multiviewWindow = "Successfully set up multiview.";
    public static final String multiviewVol = "Successfully set volume.";
    public static final String multiviewMode = "Successfully set the multiview mode.";
    public static final String getAllDevicesNetwork = "Successfully got all devices network information.";
    public static final String getAllDevices = "Successfully got all devices.";
    public static final String setIp = "Successfully set device IP addresses.";
    public static final String setName = "Successfully set device name.";
    public static final String switchRx = "Successfully switched TX signal sources.";
    public static final String rxOrient = "Successfully rotated RX orientation.";
    public static final String reboot = "Successfully restarted device.";
}
