/*
 * Tests the Kit bridge module: loading the web app, reporting app and SDK information, encryption
 * and encoding round trips, file reading, debug mode, and how the bridge answers unknown modules,
 * unknown methods and bad arguments. The value helper also asserts the OK status, so any failing
 * call stops the test at that point.
 */
package mobi.oneway.sdk.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import mobi.oneway.sdk.ConfigBuildOneway;
import mobi.oneway.sdk.SdkTestCase;

import org.json.JSONArray;
import org.junit.Test;

public class KitTest extends SdkTestCase {
    private Object value(JSONArray answer) throws Exception {
        assertEquals("OK", answer.get(0));
        return answer.getJSONArray(1).get(0);
    }

    @Test
    public void startLoadsTheWebAppAndReinitializeReloadsIt() throws Exception {
        // The web app URL ends with the branch set in ConfigBuildOneway. reinitialize reloads the
        // app with the current branch, and the finally block restores master for the other tests.
        assertEquals("http://localhost/webapp/master/index.html", shadowOf(webView()).getLastLoadedUrl());
        ConfigBuildOneway.setWebviewBranch("beta");
        try {
            assertEquals("[\"OK\",[]]", call("Kit", "reinitialize").toString());
            assertEquals("http://localhost/webapp/beta/index.html", shadowOf(webView()).getLastLoadedUrl());
        } finally {
            ConfigBuildOneway.setWebviewBranch("master");
        }
    }

    @Test
    public void loadCompleteReportsAppAndSdkVersion() throws Exception {
        JSONArray info = (JSONArray) value(call("Kit", "loadComplete"));
        assertEquals(activity.getPackageName(), info.get(0));
        // Positions 3 and 4 hold the version as a number and as a string.
        assertEquals(131, info.get(3));
        assertEquals("1.3.1", info.get(4));
        // The regex drops everything before the app-1 entry, leaving the last four entries to
        // compare.
        assertEquals("[\"app-1\",\"Demo\",\"key-1\",\"secret-1\"]", info.toString().replaceAll(".*,(\"app-1\")", "[$1"));
        assertEquals("[\"OK\",[]]", call("Kit", "initComplete").toString());
    }

    @Test
    public void encryptionEncodingAndHashRoundTrip() throws Exception {
        // ea and da must round trip with the same key pair; with a different token, da answers the
        // string error.
        String secret = (String) value(call("Kit", "ea", "明文 text", "pub-1", "token-1"));
        assertNotEquals("error", secret);
        assertEquals("明文 text", value(call("Kit", "da", secret, "pub-1", "token-1")));
        assertEquals("error", value(call("Kit", "da", secret, "pub-1", "token-2")));
        // eb and db round trip Chinese text, so multibyte characters survive the encoding.
        String encoded = (String) value(call("Kit", "eb", "明文"));
        assertEquals("明文", value(call("Kit", "db", encoded)));
        // em of two strings gives a fixed 32-hex-digit digest.
        assertEquals("187ef4436122d1cc2f40dc2b92f0eba0", value(call("Kit", "em", "a", "b")));
    }

    @Test
    public void readsFilesAndSwitchesDebugMode() throws Exception {
        File file = new File(activity.getFilesDir(), "page.txt");
        Files.write(file.toPath(), "内容".getBytes("UTF-8"));
        assertEquals("内容", value(call("Kit", "readFile", file.getPath())));
        // A missing file still gets an OK answer, whose text names FileNotFound.
        assertTrue(((String) value(call("Kit", "readFile", file.getPath() + ".missing"))).contains("FileNotFound"));
        call("Kit", "setDebugMode", true);
        assertEquals(true, value(call("Kit", "getDebugMode")));
        // setDebugMode also sets the ConfigBuildOneway.DEBUG flag.
        assertTrue(ConfigBuildOneway.DEBUG);
        call("Kit", "logDebug", "shown in debug mode");
        call("Kit", "setDebugMode", false);
        assertEquals(false, value(call("Kit", "getDebugMode")));
    }

    @Test
    public void bridgeRefusesUnknownCallsAndBadArguments() throws Exception {
        assertTrue(call("Nothing", "x").toString().contains("Unknown module: Nothing"));
        assertTrue(call("Kit", "nothing").toString().contains("Unknown method: Kit.nothing"));
        // A call with too few arguments gets the same unknown-method answer.
        assertTrue(call("Kit", "setDebugMode").toString().startsWith("[\"ERROR\",[\"Unknown method"));
        // A wrong argument type is reported with its index and its value.
        assertTrue(call("Kit", "eb", 5).toString().startsWith("[\"ERROR\",[\"Bad argument 0: 5 is no String"));
    }
}
