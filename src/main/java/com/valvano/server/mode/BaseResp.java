/*
 * Plain response body: a numeric code, a message and an array of error strings.
 */
package com.valvano.server.mode;

public class BaseResp {
    public int code;
    public String msg;
    public String[] error;
}
