package com.valvano.video.udp;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.valvano.video.CommandUdp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * CommandUdp.send(data) as on a busy machine: a coroutine thread (Dispatchers.Default or IO) that
 * handed a command to the sender thread goes on only after an answer has come in and a moment more
 * to handle it, as when a unit answers before that thread is scheduled again.
 */
@Implements(value = CommandUdp.class, isInAndroidSdk = false)
public class ShadowStalledSender {
    @RealObject private CommandUdp real;

    @Implementation
    protected void send(byte[] msg) {
        long received = real.recvTime;
        reflector(Sender.class, real).send(msg);
        if (!Thread.currentThread().getName().startsWith("DefaultDispatcher")) {
            return;
        }
        try {
            for (int i = 0; i < 100 && real.recvTime == received; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @ForType(CommandUdp.class)
    interface Sender {
        @Direct
        void send(byte[] msg);
    }
}
