/*
 * Notified of visibility, attach and detach changes of an OWebView, with the view as argument.
 */
package mobi.oneway.sdk.common.webview;

public interface WebViewLifecycleListener {
    void onVisibilityChanged(OWebView webView);

    void onAttached(OWebView webView);

    void onDetached(OWebView webView);
}
