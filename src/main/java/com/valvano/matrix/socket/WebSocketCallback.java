package com.valvano.matrix.socket;

/**
 * Events of a JWebSocketClient.
 */
public interface WebSocketCallback {
    void onOpen();

    void onClose(int closeCode, String reason, boolean remote);

    /**
     * A message from the unit: the client's URI, the message's code and its data.
     */
    void onMessage(String uri, int code, String data);
}
