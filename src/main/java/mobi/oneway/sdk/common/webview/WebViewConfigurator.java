/*
 * Applies the WebView settings used by OWebView, runs JavaScript strings in it, and handles its
 * downloads as the view's DownloadListener. OWebView creates it in init, calls applySettings once,
 * and calls releaseWebViewCallbacks and restoreAccessibility at destroy. On Jelly Bean and Jelly
 * Bean MR1, applySettings switches system accessibility off through a hidden AccessibilityManager
 * method when it is on, and accessibilityOverride records this so restoreAccessibility can switch
 * it back. The reflective calls catch every Throwable and only print it.
 */
package mobi.oneway.sdk.common.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mobi.oneway.sdk.common.AppContextHolder;
import mobi.oneway.sdk.common.util.DownloadHelper;
import mobi.oneway.sdk.common.util.FileUtil;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.ThreadUtil;

public class WebViewConfigurator implements DownloadListener {


    /**
     * Null until accessibility has been switched off here. It is only ever set to true, and
     * restoreAccessibility writes that value back.
     */
    private Boolean accessibilityOverride;
    private OWebView webView;


    WebViewConfigurator(OWebView webView) {
        this.webView = webView;
        // Registering here routes downloads to onDownloadStart from the moment OWebView.init
        // creates this object.
        webView.setDownloadListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void applySettings(WebSettings settings) {
        // Done before any setting. On API levels other than 16 and 17 this does nothing.
        disableAccessibilityIfNeeded();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        // The cache and database paths are set only when FileUtil returns a directory. Otherwise
        // the WebView keeps its default location.
        File appCacheDir = FileUtil.getDir(webView.getContext(), "owebView/appCache", true);
        if (appCacheDir != null) {
            settings.setAppCachePath(appCacheDir.getAbsolutePath());
        }
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        File webViewDatabaseDir = FileUtil.getDir(webView.getContext(), "owebView/database", true);
        if (webViewDatabaseDir != null) {
            settings.setDatabasePath(webViewDatabaseDir.getAbsolutePath());
        }
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
            settings.setEnableSmoothTransition(false);
        }
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(false);
        settings.setLoadWithOverviewMode(false);
        settings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setNeedInitialFocus(true);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportMultipleWindows(false);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setTextSize(WebSettings.TextSize.NORMAL);
    }

    /**
     * Restore original accessibility setting during WebView destruction.
     */
    public void restoreAccessibility() {
        if (accessibilityOverride != null)
            setAccessibilityState(accessibilityOverride);
    }


    public void runJavascript(String s) {
        // TextUtils.isEmpty is also true for null, so both null and empty strings are rejected
        // here.
        if (TextUtils.isEmpty(s)) {
            Log.warn("run js fail,the string is empty.");
            return;
        }
        // Adds the scheme only when it is missing: foo() becomes javascript:foo(), while
        // javascript:foo() is kept as is.
        final String script = s.startsWith("javascript:") ? s : "javascript:" + s;
        Log.debug("run " + script);
        // Execution is deferred through ThreadUtil.post, so the caller returns before the script
        // runs.
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // A null callback discards the script's result.
                        webView.evaluateJavascript(script, null);
                    } catch (Exception e) {
                        Log.debug("run js fail.", e);
                        // The fallback loads the javascript: URL, which goes through
                        // OWebView.loadUrl and so does nothing once the view is destroyed.
                        webView.loadUrl(script);
                    }
                } else {
                    webView.loadUrl(script);
                }
            }
        });
    }

    private void disableAccessibilityIfNeeded() {
        // Applies only on API 16 and 17, and only the first time while accessibility is on. Later
        // calls keep the recorded override.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (accessibilityOverride == null && isAccessibilityEnabled()) {
                accessibilityOverride = true;
                setAccessibilityState(false);
            }
        }
    }

    private boolean isAccessibilityEnabled() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) webView.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A missing manager counts as disabled, so nothing is switched off.
        return accessibilityManager != null && accessibilityManager.isEnabled();
    }

    /**
     * Clears the static sConfigCallback field of the WebView internals via reflection.
     */
    @SuppressWarnings("JavadocReference")
    public void releaseWebViewCallbacks() {
        try {
            Field mWebViewCore;
            Field mBrowserFrame;
            Field sConfigCallback;
            // Below Jelly Bean the static field is reached through the types of
            // WebView.mWebViewCore and then mBrowserFrame. On 16 to 18, BrowserFrame is looked up
            // by name. From KitKat on, nothing is done.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mWebViewCore = WebView.class.getDeclaredField("mWebViewCore");
                mBrowserFrame = mWebViewCore.getType().getDeclaredField("mBrowserFrame");
                sConfigCallback = mBrowserFrame.getType().getDeclaredField("sConfigCallback");
                sConfigCallback.setAccessible(true);
                // The first argument is null because the field is static.
                sConfigCallback.set(null, null);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
                if (sConfigCallback != null) {
                    sConfigCallback.setAccessible(true);
                    sConfigCallback.set(null, null);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 设置accessibility状态
     *
     * @param enabled 是否开启
     */
    private void setAccessibilityState(boolean enabled) {
        try {
            // Takes the manager from AppContextHolder's context, not from the WebView's.
            AccessibilityManager manager = (AccessibilityManager) AppContextHolder.get()
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (null == manager) {
                return;
            }
            // setAccessibilityState is not public API, so it is looked up and opened by
            // reflection, then closed again after the call.
            Method setState = manager.getClass().
                    getDeclaredMethod("setAccessibilityState", boolean.class);
            setState.setAccessible(true);
            setState.invoke(manager, enabled);
            setState.setAccessible(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDownloadStart(String url, String ua, String desc, String mime, long len) {
        Log.debug("OWebView.onDownloadStart: url=" + url + ", ua=" + ua + ", desc=" + desc + ", mime=" + mime + ", len=" + len);
        // guessFileName picks a name from the URL, the content disposition and the MIME type.
        String fileName = URLUtil.guessFileName(url, desc, mime);
        // The title is a fixed prefix plus the file name, and it is passed twice to
        // DownloadHelper.
        String title = "下载_" + fileName;
        DownloadHelper.download(webView.getContext(), url, title, title, fileName, null);
    }
}
