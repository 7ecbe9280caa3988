/*
 * A WebView that sets up its own settings, a thin top progress bar and a full-size LoadStateView
 * overlay. It installs an OWebViewClient and an OWebChromeClient and passes itself to both as
 * their WebViewCallback. Client events then drive the UI: page start and progress move the bar, a
 * finished page hides the bar and the overlay, and a load error calls onReconnect, which shows the
 * error overlay and registers for network changes. Tapping the error, or a later onConnected,
 * calls reloadPage, which reloads and shows the spinner until the next finish. After destroy,
 * loadUrl and onConnected do nothing.
 */
package mobi.oneway.sdk.common.webview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import mobi.oneway.sdk.ConfigBuildOneway;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.NetworkMonitor;
import mobi.oneway.sdk.common.util.ViewUtils;

public class OWebView extends WebView implements NetworkMonitor.NetworkListener, WebViewCallback {

    protected WebViewConfigurator configurator;
    protected WebViewLifecycleListener viewListener;
    /**
     * Set first thing in destroy. loadUrl and onConnected check it, so work that arrives after
     * teardown is dropped.
     */
    protected boolean destroyed = false;
    //进度条
    protected ProgressBar progressBar;
    /**
     * Gates every progress bar update. destroy clears it, so onPageStarted and onProgressChanged
     * return before touching the nulled bar.
     */
    protected boolean needProgressBar = true;
    protected boolean handleKeyEvent = false;
    protected LoadStateView loadStateView;

    public OWebView(Context context) {
        super(context);
        init(context);
    }

    public OWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        // Created before the settings and clients because its constructor installs itself as this
        // view's download listener.
        configurator = new WebViewConfigurator(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWebContentsDebuggingEnabled(ConfigBuildOneway.DEBUG);
        }

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // A scale of 0 leaves the initial zoom to the WebView default.
        setInitialScale(0);
        setBackgroundColor(Color.TRANSPARENT);

        if (needProgressBar) {
            addProgressBar();
        }

        // Added after the progress bar and with MATCH_PARENT, so it is drawn over the bar and the
        // page. It starts GONE.
        loadStateView = new LoadStateView(context);
        loadStateView.setBackgroundColor(Color.WHITE);
        loadStateView.setOnErrMsgClickListener(new LoadStateView.ErrorClickListener() {
            @Override
            public void onErrorClick() {
                reloadPage();
            }
        });
        this.addView(loadStateView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        //apply config
        configurator.applySettings(getSettings());
        //set clients
        setWebViewClient(new OWebViewClient(this));
        // Both clients receive this view as their WebViewCallback, which ties the overrides below
        // to page events.
        setWebChromeClient(new OWebChromeClient(this));
    }


    public void runJavascript(String s) {
        configurator.runJavascript(s);
    }

    public void reloadPage() {
        reload();
        // The spinner replaces any error text. It is removed in onPageFinished, which
        // OWebViewClient skips if the load fails again, leaving onReconnect to show the error
        // instead.
        loadStateView.showLoading();
    }

    @Override
    public void onPageFinished() {
        Log.debug("onPageFinished");
        if (needProgressBar && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (loadStateView != null) {
            loadStateView.hide();
        }
    }


    @Override
    public void onPageStarted() {
        if (!needProgressBar) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Starting at 5 of 100 gives the bar some fill before the first progress report arrives.
        progressBar.setProgress(5);
    }

    @Override
    public void onProgressChanged(int newProgress) {
        if (!needProgressBar) {
            return;
        }
        progressBar.setProgress(newProgress);
    }

    public void setNeedProgressBar(boolean needProgressBar) {
        // Creates a bar only when none exists, even when passed false. With false, an existing bar
        // stays in the layout but stops receiving updates.
        this.needProgressBar = needProgressBar;
        if (progressBar != null) {
            return;
        }
        addProgressBar();
    }

    protected void addProgressBar() {
        Log.debug("addProgressBar");
        LinearLayout ll = new LinearLayout(getContext());
        ll.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setBackgroundColor(Color.parseColor("#dedede"));
        // The bar asks for 9dp of height inside a strip that is only 3dp high, placed at the top
        // of the view.
        ll.addView(progressBar, LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 9.0F));
        this.addView(ll, LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 3.0F));
    }

    @Override
    public void onReconnect() {
        if (loadStateView == null) {
            return;
        }
        // Called by OWebViewClient after a load error. The overlay shows the default message, and
        // registering this view as a NetworkListener lets onConnected retry.
        loadStateView.showDefaultError();
        NetworkMonitor.register(this);
    }

    @Override
    public void loadUrl(String url) {
        // No URL is loaded after destroy. runJavascript's loadUrl fallback and
        // shouldOverrideUrlLoading also pass through this check.
        if (destroyed) {
            return;
        }
        super.loadUrl(url);
    }


    public void setHandleKeyEvent(boolean handleKeyEvent) {
        this.handleKeyEvent = handleKeyEvent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.debug("OWebView.onKeyDown: " + keyCode);
        // Back is intercepted only when enabled. Returning false when there is no history lets the
        // key continue to other handlers.
        if (handleKeyEvent && keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBackPress();
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean handleBackPress() {
        Log.debug("onBackPressed.");
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }


    public void setViewListener(WebViewLifecycleListener viewListener) {
        this.viewListener = viewListener;
    }

    public WebViewLifecycleListener getViewListener() {
        return viewListener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Ignores visibility changes of ancestors, which also arrive here with changedView set to
        // the ancestor.
        if (viewListener != null && changedView == this) {
            viewListener.onVisibilityChanged(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (viewListener != null) {
            viewListener.onDetached(this);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewListener != null) {
            viewListener.onAttached(this);
        }
    }


    @Override
    public void destroy() {
        destroyed = true;
        Log.debug("On WebView destroy, clearing webview's resources...");
        stopLoading();
        // Loading an empty document replaces the current page before JavaScript is switched off
        // and the history is cleared.
        this.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        this.getSettings().setJavaScriptEnabled(false);
        this.clearHistory();
        this.clearView();
        this.removeAllViews();
        this.setTag(null);

        //clear loadStateView data.
        loadStateView.reset();
        // Nulled so that onPageFinished, onReconnect and onConnected take their null checks.
        loadStateView = null;

        //clear progress bar.
        needProgressBar = false;
        progressBar = null;

        ViewUtils.detach(this);
        // Undo what the configurator changed: the static config callback below KitKat and, on
        // Jelly Bean, the accessibility setting.
        configurator.releaseWebViewCallbacks();
        configurator.restoreAccessibility();
        try {
            // Any failure in the platform destroy is swallowed so the caller's teardown continues.
            super.destroy();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onConnected(NetworkMonitor.NetworkState state) {
        if (destroyed || loadStateView == null) {
            return;
        }
        // Only a page that ended in error is reloaded. A connectivity change during a normal or
        // loading page is ignored.
        if (loadStateView.getState() == LoadStateView.LoadState.error) {
            reloadPage();
        }
    }
}
