/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.NanoHTTPD: runs a NanoHTTPD 2.3.1 server
 * (fi.iki.elonen.NanoHTTPD) on the host and port and hands each request to serve(IHTTPSession). The 2.3.1 server
 * has read only the request line and headers when serve runs, so a POST body reaches serve unread.
 * (Inside the 2.3.1 subclass its own nested Method/IHTTPSession/Response shadow ours, hence the full names.)
 */
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public abstract class NanoHTTPD {

    private final fi.iki.elonen.NanoHTTPD server;

    /** Listens on hostname (every interface when null) at port. */
    public NanoHTTPD(String hostname, int port) {
        server = new fi.iki.elonen.NanoHTTPD(hostname, port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return NanoHTTPD.this.serve(new org.nanohttpd.protocols.http.IHTTPSession() {
                    @Override
                    public org.nanohttpd.protocols.http.request.Method getMethod() {
                        return org.nanohttpd.protocols.http.request.Method.valueOf(session.getMethod().name());
                    }

                    @Override
                    public String getUri() {
                        return session.getUri();
                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    public Map<String, String> getParms() {
                        return session.getParms();
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return session.getHeaders();
                    }

                    @Override
                    public InputStream getInputStream() {
                        return session.getInputStream();
                    }
                }).toNanoHttpd();
            }
        };
    }

    public abstract Response serve(IHTTPSession session);

    public void start(int timeout, boolean daemon) throws IOException {
        server.start(timeout, daemon);
    }

    public void stop() {
        server.stop();
    }
}
