package com.valvano.video;

/**
 * A way to send text to a multiview unit: its WebSocket (JWebSocketClient), UDP broadcast
 * (RxProUdp) or UDP to one address (MultiviewLiveData's sender).
 */
public interface MsgInterface {
    void stop();

    void sendText(String text);

    /**
     * The text goes out as a message with this code.
     */
    void sendText(String text, int msgCode);

    void sendText(String ip, String text);
}
