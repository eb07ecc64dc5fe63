package com.valvano.video.model;

/**
 * A message of the multiview units' JSON channel: its code and, in data, the body as JSON text.
 */
public class BaseMsgMode {
    public int code;
    public String data;
}
