/*
 * Reports page start, finish and load errors to a WebViewCallback, keeps http and https navigation
 * inside the WebView, hands other schemes out, and asks the user how to handle SSL errors.
 * pageErrored links the callbacks: an error during a load suppresses that load's onPageFinished,
 * so the error overlay the callback shows is not hidden again. SSL answers are remembered per host
 * for the life of this client.
 */
package mobi.oneway.sdk.common.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.Nullable;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import mobi.oneway.sdk.common.resource.DialogTexts;
import mobi.oneway.sdk.common.util.ExternalUrlHandler;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.ViewUtils;

public class OWebViewClient extends WebViewClient {

    private WebViewCallback callback;
    /**
     * Maps a host to its answer from the SSL dialog: true proceeds and false cancels. A host with
     * no entry gets the dialog again.
     */
    private final Map<String, Boolean> sslDecisions = new HashMap<>();
    private boolean pageErrored;

    public OWebViewClient() {
        super();
    }

    public OWebViewClient(WebViewCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.debug("onPageStarted:" + url);
        // Each new load starts clean, so a later successful load in the same view can report
        // finished.
        pageErrored = false;
        if (callback != null) {
            callback.onPageStarted();
        }
    }


    @Override
    public void onPageFinished(WebView webview, String url) {
        Log.debug("onPageFinished: " + url);
        // WebView still calls onPageFinished for a failed load. Skipping it keeps the error
        // overlay that onReconnect showed.
        if (pageErrored) {
            return;
        }
        if (callback != null) {
            callback.onPageFinished();
        }
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.debug("Intercept request: " + url);
        // Only logs. Returning super's result lets the WebView load the resource itself.
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.debug("Trying to load url: " + url);

        // Schemes such as tel: go to ExternalUrlHandler, whose result tells the WebView whether
        // the URL was handled. http and https load in the same view and always count as handled.
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            return ExternalUrlHandler.handle(url);
        } else {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    @Deprecated
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.warn("webviewClient.onReceivedError: errorCode:" + errorCode + ", description: " + description + ", failingUrl:" + failingUrl);
        // Set before the callback so that the onPageFinished which follows this load is skipped.
        pageErrored = true;
        if (callback != null) {
            callback.onReconnect();
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) Log.warn("onReceivedSslError: " + error.getUrl() + ", " + error.toString());
        // Decisions are keyed by host only, so one answer covers every URL on that host. A URL
        // without a host maps to the null key, which HashMap accepts.
        final String host = Uri.parse(error.getUrl()).getHost();
        Boolean sslDecision = sslDecisions.get(host);
        if (sslDecision != null) {
            if (sslDecision) handler.proceed();
            else handler.cancel();
        } else {
            try {
                final Activity activity = ViewUtils.getActivity(view);
                // No dialog is built without a live activity to host it.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                final AlertDialog sslErrorDialog = new AlertDialog.Builder(activity)
                        .setMessage(DialogTexts.get().message)
                        .setPositiveButton(DialogTexts.get().positiveText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Stored before proceeding so that later errors on this
                                        // host skip the dialog.
                                        sslDecisions.put(host, true);
                                        handler.proceed();
                                    }
                                })
                        .setNegativeButton(DialogTexts.get().negativeText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sslDecisions.put(host, false);
                                        handler.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog cancels this load without storing a
                                // decision, so the next error on the host asks again.
                                handler.cancel();
                            }
                        }).create();
                sslErrorDialog.show();
            } catch (Throwable t) {
                // If the dialog cannot be built or shown, the load is cancelled.
                handler.cancel();
                t.printStackTrace();
            }
        }
    }
}
