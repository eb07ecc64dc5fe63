/*
 * Connects the app's MsgInterface to a Java-WebSocket client. Open, message and close events go to
 * the single WebSocketCallback set through setCallback, and are dropped while none is set. Every
 * sendText variant hands its text unchanged to send, and stop closes the socket.
 */
package com.valvano.matrix.socket;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valvano.video.MsgInterface;
import com.valvano.video.model.BaseMsgMode;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * WebSocket to a multiview unit. Messages both ways are BaseMsgMode JSON; each one received is
 * handed to the callback as its code and data.
 */
public class JWebSocketClient extends WebSocketClient implements MsgInterface {
    private static final String TAG = "JWebSocketClient";
    private final Gson gson = new Gson();
    private WebSocketCallback callback;

    public JWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    public void setCallback(WebSocketCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        if (callback != null) {
            callback.onOpen();
        }
    }

    @Override
    public void onMessage(String message) {
        BaseMsgMode mode;
        try {
            // Text that Gson cannot parse is logged and dropped. A body of JSON null parses to
            // null, and the null check below skips it.
            mode = gson.fromJson(message, BaseMsgMode.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "invalid message " + message);
            return;
        }
        if (mode != null && callback != null) {
            // The client's URI goes along with the message so the callback can tell which unit
            // sent it.
            callback.onMessage(getURI().toString(), mode.code, mode.data);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (callback != null) {
            callback.onClose(code, reason, remote);
        }
    }

    @Override
    public void onError(Exception ex) {
        // Errors reach only the log, not the callback.
        Log.e(TAG, "error " + getURI(), ex);
    }

    @Override
    public void stop() {
        // close starts the closing handshake, and the callback hears onClose when it ends.
        close();
    }

    @Override
    public void sendText(String text) {
        send(text);
    }

    /**
     * The text already holds its code (MsgCode.addCode2), so it goes out as it is.
     */
    @Override
    public void sendText(String text, int msgCode) {
        send(text);
    }

    @Override
    public void sendText(String ip, String text) {
        // The ip argument is ignored because this socket already has its one peer.
        send(text);
    }
}
