package com.valvano.video.model;

/**
 * The result of an IR capture as IrLiveData hands it on: type 0 with the captured irdata and
 * success 1, or another type for a notice (100026, -1).
 */
public class CaptureIrRsp {
    public int type;
    public byte[] irdata;
    public int success;
}
