/*
 * Forwards page load progress to a WebViewCallback and logs page titles and JavaScript console
 * output.
 */
package mobi.oneway.sdk.common.webview;

import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;

import mobi.oneway.sdk.common.util.Log;

public class OWebChromeClient extends WebChromeClient {

    protected WebViewCallback progressListener;

    public OWebChromeClient() {
        super();
    }

    public OWebChromeClient(WebViewCallback progressListener) {
        super();
        this.progressListener = progressListener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressListener != null) {
            progressListener.onProgressChanged(newProgress);
        }
    }


    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Log.debug("onReceivedTitle: " + title);
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        String fileName = sourceID;
        try {
            fileName = new File(sourceID).getName();
        } catch (Exception e) {
            Log.debug("console exception", e);
        }
        // Logging happens only below KitKat, but super is called on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.debug("JavaScript (sourceId=" + fileName + ", line=" + lineNumber + "): " + message);
        }
        super.onConsoleMessage(message, lineNumber, sourceID);

    }



}
