/*
 * Plain holder for a response: an integer status, a message and a data string.
 */
package com.valvano.nvr.model;

public class RespModel {
    public int status;
    public String msg;
    public String data;
}
