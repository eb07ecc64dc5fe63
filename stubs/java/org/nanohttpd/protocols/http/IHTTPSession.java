/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.IHTTPSession: the request as NanoHTTPD 2.3.1
 * parsed it (method, uri, query parameters, lower-cased headers); the body is left unread on the input stream.
 */
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.request.Method;

import java.io.InputStream;
import java.util.Map;

public interface IHTTPSession {

    Method getMethod();

    String getUri();

    Map<String, String> getParms();

    Map<String, String> getHeaders();

    InputStream getInputStream();
}
