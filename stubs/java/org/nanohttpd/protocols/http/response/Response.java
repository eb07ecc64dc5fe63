/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.response.Response: wraps a NanoHTTPD 2.3.1
 * response (fi.iki.elonen.NanoHTTPD.Response) made by 2.3.1's own factories. newBadResponse is the
 * app's answer to a bad request: 400 with a JSON body {"code":400,"msg":...} in the given mime type.
 */
package org.nanohttpd.protocols.http.response;

import com.google.gson.JsonObject;

import java.io.InputStream;

public class Response {

    private final fi.iki.elonen.NanoHTTPD.Response response;

    private Response(fi.iki.elonen.NanoHTTPD.Response response) {
        this.response = response;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.toNanoHttpd(), mimeType, txt));
    }

    public static Response newFixedLengthResponse(String msg) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(msg));
    }

    public static Response newChunkedResponse(Status status, String mimeType, InputStream data) {
        return new Response(fi.iki.elonen.NanoHTTPD.newChunkedResponse(status.toNanoHttpd(), mimeType, data));
    }

    public static Response newBadResponse(String mimeType) {
        return newBadResponse(mimeType, "Bad request");
    }

    public static Response newBadResponse(String mimeType, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("code", 400);
        body.addProperty("msg", msg);
        return newFixedLengthResponse(Status.BAD_REQUEST, mimeType, body.toString());
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }

    public fi.iki.elonen.NanoHTTPD.Response toNanoHttpd() {
        return response;
    }
}
