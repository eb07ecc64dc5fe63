package com.valvano.matrix.model;

/**
 * The feedback service's JSON reply; code 1 means the message was taken.
 */
public class FeedbackResp {
    public int code;
}
