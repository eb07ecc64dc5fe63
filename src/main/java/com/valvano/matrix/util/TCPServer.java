package com.valvano.matrix.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Takes in one file from a peer (DbSyncUtil: the newer key database). Listens on PORT from the
 * moment it is built, so the peer may be asked to connect right after execute(); the first peer
 * that connects sends size bytes, written to file. Progress is published in percent; the result is
 * false when nobody connects or the bytes stop within TIMEOUT ms.
 */
public class TCPServer extends AsyncTask<Void, Integer, Boolean> {
    public static final int PORT = 12345;
    private static final int TIMEOUT = 10 * 1000;
    protected final File file;
    protected final long size;
    protected final String md5;
    private ServerSocket serverSocket;

    public TCPServer(File file, long size, String md5) {
        this.file = file;
        this.size = size;
        this.md5 = md5;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.setSoTimeout(TIMEOUT);
            serverSocket.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            e.printStackTrace();
            close();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (serverSocket == null) {
            return false;
        }
        long received = 0;
        try (Socket socket = serverSocket.accept();
             InputStream in = socket.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            socket.setSoTimeout(TIMEOUT);
            byte[] buf = new byte[8192];
            int percent = -1;
            int n;
            while (received < size && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                received += n;
                int p = (int) (received * 100 / size);
                if (p != percent) {
                    percent = p;
                    publishProgress(p);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return received == size;
    }

    private void close() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
