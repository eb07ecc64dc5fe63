package com.valvano.video.model;

/**
 * Body of a UART/GPIO send (100005). type 1 RS232, 2 RS485, 3 GPIO (cmdType of a key, 0 IR);
 * success carries the low byte of the sum of data.
 */
public class UartDataModel {
    public byte[] data;
    public int type;
    public int baudrate;
    public byte success;
}
