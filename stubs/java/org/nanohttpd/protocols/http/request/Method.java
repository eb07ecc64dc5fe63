/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.request.Method: the request methods of
 * NanoHTTPD 2.3.1 (fi.iki.elonen.NanoHTTPD.Method) under the NanoHTTPD 3 package layout.
 */
package org.nanohttpd.protocols.http.request;

public enum Method {
    GET,
    PUT,
    POST,
    DELETE,
    HEAD,
    OPTIONS,
    TRACE,
    CONNECT,
    PATCH,
    PROPFIND,
    PROPPATCH,
    MKCOL,
    MOVE,
    COPY,
    LOCK,
    UNLOCK
}
