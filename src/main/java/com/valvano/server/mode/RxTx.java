/*
 * Pairs an RX id with a TX id; both start at -1 until assigned.
 */
package com.valvano.server.mode;

public class RxTx {
    public int rxId = -1;
    public int txId = -1;
}
