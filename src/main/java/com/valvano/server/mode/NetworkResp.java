/*
 * Pairs a numeric id with a NetworkMode value in public fields.
 */
package com.valvano.server.mode;

public class NetworkResp {
    public int id;
    public NetworkMode networkInformation;
}
