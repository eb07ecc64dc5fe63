/*
 * Plain holder for network settings: a dhcp flag and ip, mask, gate and dns strings.
 */
package com.valvano.server.mode;

public class IpModel {
    public boolean dhcp;
    public String ip;
    public String mask;
    public String gate;
    public String dns;

}
