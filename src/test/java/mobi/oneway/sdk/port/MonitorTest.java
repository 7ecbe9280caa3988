/*
 * Checks that Monitor and AdPlacement bridge calls reach a registered AdMonitor, and on which
 * thread. The anonymous monitor appends each callback, with its arguments and a thread tag, to a
 * shared list, so one list comparison checks order, content and thread at once. Tests that read
 * the list first idle the Robolectric main looper, so callbacks posted to the UI thread have run.
 */
package mobi.oneway.sdk.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.SdkTestCase;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.core.AdListeners;

import org.junit.Test;

public class MonitorTest extends SdkTestCase {
    /**
     * Callbacks in arrival order. JUnit builds a new test instance for each test, so each test
     * starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private final AdMonitor monitor = new AdMonitor() {
        private void add(String call) {
            // Tags the entry by the current looper. For example, onAdReady on the main thread
            // records "ui ready".
            calls.add((Looper.myLooper() == Looper.getMainLooper() ? "ui " : "bg ") + call);
        }

        @Override public void onAdReady() { add("ready"); }
        @Override public void onAdShow(String tag) { add("show " + tag); }
        @Override public void onAdClick(String tag) { add("click " + tag); }
        @Override public void onAdFinish(String tag, OnewayAdCloseType type, String sessionId) {
            add("finish " + tag + " " + type + " " + sessionId);
        }
        @Override public void onAdClose(String tag, OnewayAdCloseType type) { add("close " + tag + " " + type); }
        @Override public void onSdkError(OnewaySdkError error, String message) { add("error " + error + " " + message); }
    };

    @Test
    public void placementEventsReachTheHostListenerOnTheUiThread() throws Exception {
        AdListeners.setListener(1, monitor);
        // Ties placement p1 to listener 1, so the events sent below for p1 are expected to reach
        // monitor.
        call("AdPlacement", "setDefaultPlacement", 1, "p1");
        call("AdPlacement", "setPlacementState", "p1", "READY");
        assertEquals("READY", AdListeners.getPlacementState("p1"));
        // A known placement gives true.
        assertEquals("[\"OK\",[true]]", call("Monitor", "sendReadyEvent", "p1").toString());
        call("Monitor", "sendShowEvent", "p1", "t1");
        call("Monitor", "sendClickEvent", "p1", "t1");
        call("Monitor", "sendFinishEvent", "p1", "COMPLETED", "t1", "s1");
        call("Monitor", "sendCloseEvent", "p1", "SKIPPED", "t1");
        call("Monitor", "sendErrorEvent", "p1", "SHOW_ERROR", "no video");
        // Runs the callbacks queued on the main looper so they are in calls before the comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ui ready", "ui show t1", "ui click t1", "ui finish t1 COMPLETED s1",
                "ui close t1 SKIPPED", "ui error SHOW_ERROR no video"), calls);
    }

    @Test
    public void unknownPlacementFailsAndPlacementlessErrorGoesToEveryListener() throws Exception {
        AdListeners.setListener(2, monitor);
        // An unknown placement gives false and records no callback.
        assertEquals("[\"OK\",[false]]", call("Monitor", "sendReadyEvent", "nowhere").toString());
        // An empty placement is expected to send the error to every registered listener.
        assertEquals("[\"OK\",[true]]", call("Monitor", "sendErrorEvent", "", "INTERNAL_ERROR", "boom").toString());
        // A close type name that fails to parse comes back as an ERROR result carrying
        // IllegalArgumentException, and no close callback is recorded.
        assertTrue(call("Monitor", "sendCloseEvent", "p1", "NO_SUCH_TYPE", "t1").toString()
                .contains("ERROR\",[\"java.lang.IllegalArgumentException"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the placement-less error reached monitor.
        assertEquals(Arrays.asList("ui error INTERNAL_ERROR boom"), calls);
    }

    @Test
    public void hiddenWebViewIsNotFullVisible() throws Exception {
        assertEquals("[\"OK\",[false]]", call("AdPlacement", "isFullVisible", "p1").toString());
    }
}
