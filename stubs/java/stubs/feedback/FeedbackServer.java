/*
 * Stand-in for the app's feedback service, which can't be reached from here: a small HTTP server on
 * loopback (NanoHTTPD 2.3.1) that takes the form FeedBackHttp posts to /imms/feedback, keeps each
 * form, and answers {"code":1} when the form holds content, {"code":0} otherwise.
 * Run: java stubs.feedback.FeedbackServer [port]; point the app at it with
 * -Dimms.feedback=http://127.0.0.1:<port>/imms/feedback.
 */
package stubs.feedback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class FeedbackServer extends NanoHTTPD {
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    public FeedbackServer(int port) throws IOException {
        super("127.0.0.1", port);
        start(SOCKET_READ_TIMEOUT, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.POST || !"/imms/feedback".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"code\":404}");
        }
        try {
            session.parseBody(new HashMap<>());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"code\":400}");
        }
        Map<String, String> form = new HashMap<>(session.getParms());
        received.add(form);
        String content = form.get("content");
        int code = content != null && !content.isEmpty() ? 1 : 0;
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"code\":" + code + "}");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        new FeedbackServer(port);
        System.out.println("feedback stand-in on http://127.0.0.1:" + port + "/imms/feedback");
        Thread.currentThread().join();
    }
}
