/*
 * A dialog that shows a web page under a button bar. The bar has a close button and, when
 * requested and a package name is given, a button that opens the store page. The page loads when
 * the dialog starts, from url or from html set before showing, and the web view is destroyed when
 * the dialog stops. Downloads started in the page go to Intent.startDownload with the session,
 * campaign, thread count and case name set on the dialog.
 */
package mobi.oneway.sdk.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;

import mobi.oneway.sdk.common.util.ExternalUrlHandler;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.port.Intent;
import mobi.oneway.sdk.utils.LayoutUtils;

/**
 * 弹出的网页：加载 url (或设置的 html)，可关闭；需要时带一个打开应用商店页面的按钮，
 * 页面中开始的下载交给 Intent.startDownload
 */
public class PopupWebView extends Dialog implements DownloadListener {
    /**
     * Loaded directly, or used as the base URL for relative links when html is set.
     */
    private final String url;
    private final OWebView webView;
    private String html;
    private String encoding;
    private String sessionId;
    private String campaignId;
    private boolean okDownload;
    private int threads;
    private String caseName;

    public PopupWebView(Activity activity, String url, boolean showStoreButton, final String packageName) {
        super(activity, android.R.style.Theme_Light_NoTitleBar);
        this.url = url;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(activity);
        bar.addView(createButton("关闭", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        // Shown only when requested and the package name isn't empty.
        if (showStoreButton && !TextUtils.isEmpty(packageName)) {
            bar.addView(createButton("去应用商店", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a market: URI for the package and lets ExternalUrlHandler open it.
                    ExternalUrlHandler.openUrl(getContext(), "market://details?id=" + packageName);
                }
            }));
        }
        layout.addView(bar, LayoutUtils.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        webView = new OWebView(activity);
        webView.setDownloadListener(this);
        // Height 0 with weight 1 makes the web view take all the height left under the bar.
        layout.addView(webView, LayoutUtils.createLinearParamsWithWeight(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private Button createButton(String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundDrawable(LayoutUtils.createStateDrawable("#3F51B5", "#1A237E"));
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // html set through setHtml before the dialog starts takes precedence over url; the
        // encoding defaults to utf-8 when empty.
        if (TextUtils.isEmpty(html)) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(url, html, "text/html", TextUtils.isEmpty(encoding) ? "utf-8" : encoding, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the web view's resources each time the dialog stops.
        webView.destroy();
    }

    @Override
    public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType,
                                long contentLength) {
        // The file name is guessed from the URL, Content-Disposition and MIME type; for example, a
        // URL ending in /app.apk with no header gives app.apk.
        String fileName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType);
        // Passes on the values set through the setters; any never set go as null, false or 0.
        Intent.startDownload(downloadUrl, caseName, "", fileName, sessionId, campaignId, okDownload, threads);
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setOkDownload(boolean okDownload) {
        this.okDownload = okDownload;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }
}
