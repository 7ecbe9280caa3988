/*
 * Tests the Buffer bridge module, which caches files fetched over HTTP into the app cache
 * directory and reports on them through BUFFER events. A loopback server answers every path by
 * echoing the path itself as the body. It sends it once, or 100 times at 50 ms apart for /slow, so
 * the sizes are known in advance: /one gives 4 bytes and /second gives 7. Every call answers with
 * an OK or ERROR tag followed by an array of values.
 */
package mobi.oneway.sdk.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import mobi.oneway.sdk.SdkTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BufferTest extends SdkTestCase {
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only /slow repeats; it lasts about 5 s, long enough to be stopped while it runs.
            boolean slow = exchange.getRequestURI().getPath().equals("/slow");
            // A length of 0 makes the server send a chunked body, so the client does not know the
            // size in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 100 : 1); i++) {
                    out.write(exchange.getRequestURI().getPath().getBytes("UTF-8"));
                    out.flush();
                    Thread.sleep(slow ? 50 : 0);
                }
            } catch (Exception stoppedByClient) {
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Takes the first value out of an answer shaped like [status, [values]], without checking the
     * status.
     */
    private Object value(JSONArray answer) throws Exception {
        return answer.getJSONArray(1).get(0);
    }

    @Test
    public void cachesFilesOneAfterAnotherAndManagesThem() throws Exception {
        // download answers with the URL; DOWNLOAD_END then carries the URL and the byte count,
        // which is 4 for the echoed path /one.
        assertEquals(url + "/one", value(call("Buffer", "download", url + "/one", "f1")));
        JSONArray end = event("BUFFER", "DOWNLOAD_END");
        assertEquals(url + "/one 4", end.get(0) + " " + end.get(1));
        // Started only after the first download has ended; /second echoes 7 bytes.
        call("Buffer", "download", url + "/second", "f2");
        assertEquals(7, event("BUFFER", "DOWNLOAD_END").get(1));

        JSONArray files = (JSONArray) value(call("Buffer", "getFiles"));
        assertEquals(2, files.length());
        JSONObject info = (JSONObject) value(call("Buffer", "getFileInfo", "f2"));
        assertEquals("f2 true 7", info.get("id") + " " + info.get("found") + " " + info.get("size"));
        String path = (String) value(call("Buffer", "getFilePath", "f2"));
        // A cached file is named with a fixed prefix plus its id, inside the cache directory.
        assertEquals(activity.getCacheDir() + "/OnewaySdkCache-f2", path);
        // Hashing the string /second must match hashing the cached file, because the file holds
        // exactly those bytes.
        assertEquals(value(call("Buffer", "getHash", "/second")), value(call("Buffer", "getFileHash", path)));
        assertEquals("[\"OK\",[]]", call("Buffer", "deleteFile", "f2").toString());
        // After deletion the id is unknown, and looking up its path fails with FILE_NOT_FOUND.
        assertEquals("[\"ERROR\",[\"FILE_NOT_FOUND\"]]", call("Buffer", "getFilePath", "f2").toString());
        assertTrue((Long) value(call("Buffer", "getTotalSpace")) >= (Long) value(call("Buffer", "getFreeSpace")));
    }

    @Test
    public void stopEndsASlowDownload() throws Exception {
        // A 100 ms progress interval makes the slow download send progress events while it runs.
        call("Buffer", "setProgressInterval", 100);
        call("Buffer", "download", url + "/slow", "slow");
        // The chunked answer carries no length, so the start event reports -1 as the size.
        assertEquals(-1, event("BUFFER", "DOWNLOAD_STARTED").get(1));
        assertTrue(event("BUFFER", "DOWNLOAD_PROGRESS").getInt(1) > 0);
        // While a download runs, a second one is refused with ALREADY_CACHING.
        assertEquals("ALREADY_CACHING", value(call("Buffer", "download", url + "/one", "f1")));
        assertEquals("[\"OK\",[true]]", call("Buffer", "isCaching").toString());
        assertEquals("[\"OK\",[]]", call("Buffer", "stop").toString());
        event("BUFFER", "DOWNLOAD_STOPPED");
        assertEquals("[\"OK\",[false]]", call("Buffer", "isCaching").toString());
        assertEquals("[\"ERROR\",[\"NOT_CACHING\"]]", call("Buffer", "stop").toString());
        // Sets the interval back to 0 so later tests do not inherit 100 ms.
        call("Buffer", "setProgressInterval", 0);
    }

    @Test
    public void refusesPathsOutsideTheCacheAndDownloadsWithoutNetwork() throws Exception {
        // An id whose path resolves outside the cache directory is refused with FILE_IO_ERROR by
        // both download and deleteFile.
        assertEquals("[\"ERROR\",[\"FILE_IO_ERROR\"]]", call("Buffer", "download", url + "/one", "a/../../x").toString());
        assertEquals("[\"ERROR\",[\"FILE_IO_ERROR\"]]", call("Buffer", "deleteFile", "a/../../x").toString());
        String outside = activity.getFilesDir() + "/private";
        new java.io.FileOutputStream(outside).close();
        // getFileHash refuses a file in the files directory, whether it is named directly or
        // reached from the cache directory through .. segments.
        assertEquals("[\"ERROR\",[\"FILE_IO_ERROR\"]]", call("Buffer", "getFileHash", outside).toString());
        assertEquals("[\"ERROR\",[\"FILE_IO_ERROR\"]]", call("Buffer", "getFileHash", activity.getCacheDir() + "/OnewaySdkCache-x/../../files/private").toString());
        // With no active network, download fails at once with NO_INTERNET.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("[\"ERROR\",[\"NO_INTERNET\"]]", call("Buffer", "download", url + "/one", "f1").toString());
    }

    @Test
    public void settingsReadBackWhatWasSet() throws Exception {
        call("Buffer", "setTimeouts", 1500, 2500);
        // getTimeouts returns both timeouts as one array inside the value list.
        assertEquals("[\"OK\",[[1500,2500]]]", call("Buffer", "getTimeouts").toString());
        call("Buffer", "setProgressInterval", 250);
        assertEquals("[\"OK\",[250]]", call("Buffer", "getProgressInterval").toString());
        // Puts back 30000 and 0 so later tests do not run with the short values set here.
        call("Buffer", "setTimeouts", 30000, 30000);
        call("Buffer", "setProgressInterval", 0);
    }
}
