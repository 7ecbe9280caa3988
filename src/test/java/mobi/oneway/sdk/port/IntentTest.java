/*
 * Tests the Intent bridge module, which opens links in the browser, in a popup dialog holding an
 * OWebView, or in other apps, and launches installed apps. Other apps are simulated by adding
 * activities and intent filters to Robolectric's package manager. Each intent an activity starts
 * is then read back from the activity's shadow. find collects views of a given type from a popup's
 * window, and popup returns the latest dialog after checking that it is showing.
 */
package mobi.oneway.sdk.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import mobi.oneway.sdk.SdkTestCase;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.views.PopupWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class IntentTest extends SdkTestCase {
    /** The latest started activity (Robolectric hands them out newest first). */
    private android.content.Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Walks the tree depth first and adds a view before its children, so matches come out in
     * layout order; the list passed in is the one filled and returned.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // Putting the instanceof test in the loop condition ends the loop at once for a view that
        // is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private PopupWebView popup() {
        // The cast fails the test unless the latest dialog is a PopupWebView.
        PopupWebView popup = (PopupWebView) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return popup;
    }

    /** Lets an activity of another app take links of that scheme; every other link has no taker. */
    private void installHandler(String pkg, String action, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // A null scheme leaves the filter matching intents that carry no data, as launchApp needs.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void launchWebOpensTheBrowserOrAPopupWithTheHtml() throws Exception {
        // outside true sends the URL to an outside activity; with html instead, a popup opens and
        // its web view loads the given markup.
        call("Intent", "launchWeb", new JSONObject().put("url", "https://ad.test/a").put("outside", true));
        assertEquals("https://ad.test/a", started().getDataString());
        call("Intent", "launchWeb", new JSONObject().put("url", "https://ad.test/b").put("html", "<p>广告</p>"));
        event("UNIT", "DOWNLOAD_CONFIRM_SHOWN");
        // The first OWebView found in the popup's window is the one that received the html.
        OWebView webView = find(popup().getWindow().getDecorView(), OWebView.class, new ArrayList<>()).get(0);
        assertEquals("<p>广告</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void launchShowsAStoreButtonAndClosingIsReported() throws Exception {
        call("Intent", "launchWebView", "https://ad.test/plain");
        // A plain URL gives a popup with a single button; dismissing the popup reports the
        // confirm-closed event.
        assertEquals(1, find(popup().getWindow().getDecorView(), Button.class, new ArrayList<>()).size());
        popup().dismiss();
        event("UNIT", "DOWNLOAD_CONFIRM_CLOSED");

        call("Intent", "launch", new JSONObject().put("uri", "https://ad.test/game").put("appStoreId", "com.game"));
        PopupWebView popup = popup();
        List<Button> buttons = find(popup.getWindow().getDecorView(), Button.class, new ArrayList<>());
        // With an app store id the popup has two buttons: the second opens the market link for
        // that id, and the first closes the popup.
        buttons.get(1).performClick();
        assertEquals("market://details?id=com.game", started().getDataString());
        buttons.get(0).performClick();
        event("UNIT", "DOWNLOAD_CONFIRM_CLOSED");
    }

    @Test
    public void schemesOpenTheFirstThatAnAppTakes() throws Exception {
        installHandler("com.taker", android.content.Intent.ACTION_VIEW, "taker");
        // Activity checking makes starting an unresolvable link fail, so launchSchemes can tell
        // which link an app takes: none is skipped and taker opens, while none on its own answers
        // false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("[\"OK\",[true]]", call("Intent", "launchSchemes", new JSONArray().put("none://x").put("taker://y")).toString());
        assertEquals("taker://y", started().getDataString());
        assertEquals("[\"OK\",[false]]", call("Intent", "launchSchemes", new JSONArray().put("none://x")).toString());

        // silentWakeup starts the first link and then brings the host activity back. The newest
        // start comes out first, so the host is read before the link, and then nothing is left.
        call("Intent", "silentWakeup", new JSONArray().put("taker://first").put("taker://second"));
        assertEquals(activity.getComponentName(), started().getComponent()); // the host app back in front
        assertEquals("taker://first", started().getDataString());
        assertNull(started());
    }

    @Test
    public void launchAppStartsAnInstalledAppsLauncher() throws Exception {
        installHandler("com.game", android.content.Intent.ACTION_MAIN, null);
        // launchApp starts the package's main activity with the given action and category; a
        // package that is not installed answers false.
        assertEquals("[\"OK\",[true]]", call("Intent", "launchApp", "com.game", "game.PLAY", "game.CATEGORY").toString());
        android.content.Intent launched = started();
        assertEquals("com.game/com.game.Main game.PLAY true", launched.getComponent().flattenToString()
                + " " + launched.getAction() + " " + launched.hasCategory("game.CATEGORY"));
        assertEquals("[\"OK\",[false]]", call("Intent", "launchApp", "com.absent", null, null).toString());

        // launchAppByData launches the app by its app store id and starts nothing when that
        // package is absent.
        call("Intent", "launchAppByData", new JSONObject().put("appStoreId", "com.game"));
        assertEquals("com.game/com.game.Main", started().getComponent().flattenToString());
        call("Intent", "launchAppByData", new JSONObject().put("appStoreId", "com.absent"));
        assertNull(started());
    }
}
