/*
 * Each module call is expected to return an OK or ERROR result array, and its outcome to be posted
 * to the web app later as an event read with event(category, name). The broadcast test fires real
 * intents through the activity. The Http test runs a JDK HttpServer on a free loopback port, and
 * also targets a port that nothing listens on. ScriptRecorder.scripts collects the scripts sent to
 * the web app, and an empty list after idling counts as no event.
 */
package mobi.oneway.sdk.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Scanner;

import mobi.oneway.sdk.SdkTestCase;

import org.json.JSONArray;
import org.junit.Test;

/** Broadcast, Resolve and Http through the bridge. */
public class NetworkModulesTest extends SdkTestCase {
    /**
     * Idles first so any broadcast delivered on the main looper has been handled. The failure
     * message shows whatever scripts were recorded.
     */
    private void assertNoEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScriptRecorder.scripts.toString(), ScriptRecorder.scripts.isEmpty());
    }

    @Test
    public void matchingBroadcastsReachTheWebAppUntilRemoved() throws Exception {
        call("Broadcast", "addBroadcastListener", "ping", new JSONArray().put("test.PING"));
        // This listener also names the data scheme "package", so its intents must carry a package:
        // data URI to match.
        call("Broadcast", "addBroadcastListener", "pkg", "package", new JSONArray().put("test.ADDED"));
        activity.sendBroadcast(new android.content.Intent("test.PING").putExtra("count", 2));
        // Event layout: listener name, action, data string (empty when the intent has none), then
        // the extras as a JSON object.
        assertEquals("[\"ping\",\"test.PING\",\"\",{\"count\":2}]", event("BROADCAST", "ACTION").toString());
        activity.sendBroadcast(new android.content.Intent("test.ADDED"));
        // An intent without data does not match a filter that requires a data scheme.
        assertNoEvent();
        activity.sendBroadcast(new android.content.Intent("test.ADDED", Uri.parse("package:a.b")));
        assertEquals("[\"pkg\",\"test.ADDED\",\"package:a.b\",{}]", event("BROADCAST", "ACTION").toString());

        // Removing one listener leaves the others registered. removeAllBroadcastListeners then
        // clears the rest.
        call("Broadcast", "removeBroadcastListener", "ping");
        activity.sendBroadcast(new android.content.Intent("test.PING"));
        assertNoEvent();
        call("Broadcast", "removeAllBroadcastListeners");
        activity.sendBroadcast(new android.content.Intent("test.ADDED", Uri.parse("package:a.b")));
        assertNoEvent();
    }

    @Test
    public void resolvesHostsAndRefusesShortOnes() throws Exception {
        // The call returns only the id. The address comes later in a RESOLVE COMPLETE event, at
        // index 2.
        assertEquals("[\"OK\",[\"r1\"]]", call("Resolve", "resolve", "r1", "localhost").toString());
        JSONArray resolved = event("RESOLVE", "COMPLETE");
        assertEquals("r1", resolved.get(0));
        assertTrue(InetAddress.getByName(resolved.getString(2)).isLoopbackAddress());
        // A two-character host is refused twice: once in the immediate ERROR result and once in a
        // FAILED event.
        assertEquals("[\"ERROR\",[\"INVALID_HOST\",\"r2\"]]", call("Resolve", "resolve", "r2", "ab").toString());
        assertEquals("[\"r2\",\"ab\",\"INVALID_HOST\",\"Host is NULL\"]", event("RESOLVE", "FAILED").toString());
    }

    @Test
    public void sendsRequestsAndReportsResponsesAndFailures() throws Exception {
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            // Reads the request body text up to its first line break. A GET with no body gives an
            // empty string.
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").findWithinHorizon(".*", 0);
            // Appending "" turns a missing X-Token header into "null" instead of failing.
            exchange.getResponseHeaders().set("X-Echo", exchange.getRequestHeaders().getFirst("X-Token") + "");
            exchange.getResponseHeaders().add("X-Echo", "second");
            byte[] answer = (exchange.getRequestMethod() + " " + body).getBytes("UTF-8");
            // Length -1 tells HttpServer that a HEAD reply has no body.
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(exchange.getRequestMethod().equals("HEAD") ? new byte[0] : answer);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        JSONArray token = new JSONArray().put(new JSONArray().put("X-Token").put("t-1"));
        try {
            assertEquals("[\"OK\",[\"g\"]]", call("Http", "get", "g", url, null, 1000, 1000).toString());
            JSONArray got = event("HTTP", "COMPLETE");
            // Index 1 is the URL, 2 the body and 3 the status. The body is "GET " (method, space,
            // empty body), which is why the expected text has two spaces before 200.
            assertEquals(url + " GET  200", got.get(1) + " " + got.get(2) + " " + got.get(3));

            call("Http", "post", "p", url, "名字=1", token, null, null);
            JSONArray posted = event("HTTP", "COMPLETE");
            assertEquals("POST 名字=1", posted.get(2));
            String headers = posted.getJSONArray(4).toString();
            // The JDK server normalises header names, so X-Echo arrives as "X-echo". Each value is
            // reported as its own name/value pair.
            assertTrue(headers.contains("[\"X-echo\",\"t-1\"]") && headers.contains("[\"X-echo\",\"second\"]"));

            call("Http", "head", "h", url, token, null, null);
            JSONArray head = event("HTTP", "COMPLETE");
            assertEquals(200, head.get(3));
            // A HEAD response with no body is reported as JSON null.
            assertEquals("null", String.valueOf(head.get(2)));
        } finally {
            server.stop(0);
        }
        int closedPort;
        // Binding and then closing a socket yields a port with no listener, so the request below
        // is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        call("Http", "get", "f", "http://127.0.0.1:" + closedPort + "/", null, 1000, 1000);
        assertTrue(event("HTTP", "FAILED").getString(2).contains("ConnectException"));
        // A header pair without a value is rejected at once with MAPPING_HEADERS_FAILED, before
        // any request is made.
        assertEquals("[\"ERROR\",[\"MAPPING_HEADERS_FAILED\",\"m\"]]",
                call("Http", "head", "m", url, new JSONArray().put(new JSONArray().put("X-Token")), null, null).toString());
    }
}
