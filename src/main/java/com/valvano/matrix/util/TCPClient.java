package com.valvano.matrix.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one file to a peer's TCPServer at ip:port (DbSyncUtil: the exported key database) and
 * closes the connection; the result is whether the whole file went out.
 */
public class TCPClient extends AsyncTask<Void, Integer, Boolean> {
    private static final int TIMEOUT = 10 * 1000;
    private final File file;
    private final String ip;
    private final int port;

    public TCPClient(File file, String ip, int port) {
        this.file = file;
        this.ip = ip;
        this.port = port;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try (Socket socket = new Socket();
             InputStream in = new FileInputStream(file)) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
            OutputStream out = socket.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
