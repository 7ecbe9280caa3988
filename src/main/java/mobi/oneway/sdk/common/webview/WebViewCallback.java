/*
 * Callback for page load events: start, finish, progress changes and reconnects.
 */
package mobi.oneway.sdk.common.webview;

/**
 * 页面加载过程的回调
 */
public interface WebViewCallback {
    void onPageStarted();

    void onPageFinished();

    void onProgressChanged(int newProgress);

    void onReconnect();
}
