package com.valvano.video.model;

/**
 * Body of an IR capture request (100011): how many seconds to listen and the most bytes to send back.
 */
public class CaptrueIr {
    public int second;
    public int size;

    public CaptrueIr(int second) {
        this.second = second;
    }
}
