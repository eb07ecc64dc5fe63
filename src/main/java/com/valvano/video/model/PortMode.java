package com.valvano.video.model;

/**
 * The port a peer asks the database to be sent to (200042).
 */
public class PortMode {
    public int port;
}
