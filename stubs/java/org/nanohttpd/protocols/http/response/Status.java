/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.response.Status: the statuses the app
 * answers with, handed on to NanoHTTPD 2.3.1's fi.iki.elonen.NanoHTTPD.Response.Status of the same name.
 */
package org.nanohttpd.protocols.http.response;

public enum Status {
    OK,
    BAD_REQUEST,
    FORBIDDEN,
    NOT_FOUND;

    fi.iki.elonen.NanoHTTPD.Response.Status toNanoHttpd() {
        return fi.iki.elonen.NanoHTTPD.Response.Status.valueOf(name());
    }
}
