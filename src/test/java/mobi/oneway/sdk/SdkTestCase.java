package mobi.oneway.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.liulishuo.okdownload.OkDownload;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.oneway.sdk.common.bridge.JsBridge;
import mobi.oneway.sdk.common.util.NetworkMonitor;
import mobi.oneway.sdk.core.AppInfo;
import mobi.oneway.sdk.core.SdkContext;
import mobi.oneway.sdk.core.SdkCore;
import mobi.oneway.sdk.utils.download.Downloader;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts the SDK as a host app would and talks to it as the web app's page would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkTestCase.ScriptRecorder.class)
public abstract class SdkTestCase {
    /** Keeps every script the SDK runs in a web view (Robolectric keeps only the last), and whether page debugging is on. */
    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();
        public static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected Activity activity;
    private int callCount;

    @Before
    public void startSdk() throws Exception {
        ScriptRecorder.scripts.clear();
        // Robolectric keeps static fields from test to test, but gives each test a new application:
        // forget what was registered on the last one.
        for (Class<?> type : new Class<?>[]{OkDownload.class, NetworkMonitor.class, Downloader.class}) {
            Field field = type.getDeclaredField(type == OkDownload.class ? "singleton" : "receiver");
            field.setAccessible(true);
            field.set(null, null);
        }
        ConfigBuildOneway.WEBVIEW_BASE_URL = "http://localhost/webapp/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkCore.init(activity, new AppInfo("app-1", "Demo", "key-1", "secret-1"));
    }

    protected WebView webView() {
        return SdkContext.getInstance().getWebView();
    }

    /** Calls the bridge with one JSON call, as the page does; returns the answer's [status, values]. */
    protected JSONArray call(String module, String method, Object... params) throws Exception {
        String id = "cb" + (++callCount);
        JsBridge bridge = (JsBridge) shadowOf(webView()).getJavascriptInterface(JsBridge.NAME);
        bridge.call(new JSONArray(Arrays.asList(module, method, new JSONArray(Arrays.asList(params)), id)).toString());
        JSONArray answer = args(await("window.onewayCallback(\"" + id + "\""));
        return new JSONArray(Arrays.asList(answer.get(1), answer.get(2)));
    }

    /** Runs the main looper until the SDK has run a script that starts with the prefix (10 s at most). */
    protected String await(String prefix) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : new ArrayList<>(ScriptRecorder.scripts)) {
                if (script.startsWith("javascript:" + prefix)) {
                    ScriptRecorder.scripts.remove(script);
                    return script;
                }
            }
            Thread.sleep(5);
        }
        fail("No script " + prefix + " in " + ScriptRecorder.scripts);
        return null;
    }

    /** The arguments of a script's function call. */
    protected static JSONArray args(String script) throws Exception {
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
    }

    /** The parameters of the next event the SDK sends for that module and event. */
    protected JSONArray event(String module, String event) throws Exception {
        return args(await("window.onewayEvent(\"" + module + "\",\"" + event + "\"")).getJSONArray(2);
    }
}
