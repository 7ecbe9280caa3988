/*
 * Sets up the SDK's runtime: a WebView with the JS bridge attached and the web app page loaded
 * into it, plus a path for sending events to the page as JavaScript. Constructing it publishes it
 * as the static instance that sendEvent uses. Events sent before then are logged and dropped.
 */
package mobi.oneway.sdk.core;

import android.app.Activity;

import mobi.oneway.sdk.ConfigBuildOneway;
import mobi.oneway.sdk.common.bridge.JsBridge;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.webview.OWebView;

/**
 * SDK 运行环境：加载 Web 应用的 WebView 及其桥
 */
public class SdkContext {
    /**
     * The most recently constructed context; a second init replaces it.
     */
    private static SdkContext instance;

    private final AppInfo appInfo;
    private final OWebView webView;

    SdkContext(Activity activity, AppInfo appInfo) {
        this.appInfo = appInfo;
        webView = new OWebView(activity);
        // The bridge is added before the page loads, so the page's script finds it on the first
        // load.
        webView.addJavascriptInterface(new JsBridge(webView), JsBridge.NAME);
        instance = this;
        loadWebApp();
    }

    public static SdkContext getInstance() {
        return instance;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public OWebView getWebView() {
        return webView;
    }

    /**
     * 加载 (或重新加载) Web 应用
     */
    public void loadWebApp() {
        // The URL is the base URL, then the branch, then "/index.html".
        webView.loadUrl(ConfigBuildOneway.WEBVIEW_BASE_URL + ConfigBuildOneway.getWebviewBranch() + "/index.html");
    }

    /**
     * 向 Web 应用发送事件
     */
    public void dispatch(Enum<?> module, Enum<?> event, Object... params) {
        // JsBridge.script builds a call to window.onewayEvent with the module, event and params.
        webView.runJavascript(JsBridge.script("window.onewayEvent", module, event, params));
    }

    public static void sendEvent(Enum<?> module, Enum<?> event, Object... params) {
        // Read once into a local, so the null check and the call use the same instance.
        SdkContext context = instance;
        if (context == null) {
            Log.warn("SDK not initialized, event dropped: " + module + " " + event);
            return;
        }
        context.dispatch(module, event, params);
    }
}
