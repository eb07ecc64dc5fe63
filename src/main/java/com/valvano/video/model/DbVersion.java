package com.valvano.video.model;

/**
 * The key database a peer offers (200044): its MD5, size in bytes and update time.
 */
public class DbVersion {
    public String md5;
    public long size;
    public long time;
}
