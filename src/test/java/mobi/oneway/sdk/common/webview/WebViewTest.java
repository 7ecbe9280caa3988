/*
 * Drives OWebView and two helper views through the callbacks Android would make, and checks the
 * visible result through Robolectric shadows. Each test gets a fresh view from createView. The
 * tests use the WebViewClient and WebChromeClient that the view set on itself rather than building
 * their own, so they check the view's own wiring. The two SSL tests share sslAnswers, which
 * records each proceed or cancel call in one string so that the order of answers can be compared
 * in a single assertion.
 */
package mobi.oneway.sdk.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import mobi.oneway.sdk.SdkTestCase;
import mobi.oneway.sdk.common.resource.DialogTexts;
import mobi.oneway.sdk.utils.LayoutUtils;
import mobi.oneway.sdk.views.SkipTextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/** The views' jobs, driven through the calls Android makes. */
public class WebViewTest extends SdkTestCase {
    private OWebView view;
    private WebViewClient client;

    @Before
    public void createView() {
        view = new OWebView(activity);
        // The client is read back from the shadow, so the tests exercise whatever client the
        // OWebView constructor registered.
        client = shadowOf(view).getWebViewClient();
    }

    @Test
    public void progressBarAndErrorViewFollowThePageLoad() {
        // Page start shows the progress bar, chrome progress sets its value and page finish hides
        // it; a 60 sent through onProgressChanged must arrive as 60 on the bar, so nothing
        // rescales it in between.
        client.onPageStarted(view, "http://page", null);
        assertEquals(View.VISIBLE, view.progressBar.getVisibility());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 60);
        assertEquals(60, view.progressBar.getProgress());
        client.onPageFinished(view, "http://page");
        assertEquals(View.GONE, view.progressBar.getVisibility());

        // An error before onPageFinished turns that finish into the error state, with the
        // load-failure text, instead of a plain hide; clicking the state view reloads once and
        // sets it back to loading.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "down", "http://page");
        client.onPageFinished(view, "http://page");
        assertEquals(LoadStateView.LoadState.error, view.loadStateView.getState());
        assertEquals("加载失败，请检查网络后点击重试!", view.loadStateView.getTvErrMsg().getText().toString());
        assertEquals(View.VISIBLE, view.loadStateView.getVisibility());
        view.loadStateView.performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertEquals(LoadStateView.LoadState.loading, view.loadStateView.getState());

        // A second error followed by a connectivity broadcast reloads without any click; the main
        // looper is idled so the receiver runs before the count, which then reaches 2.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "down", "http://page");
        view.getContext().sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(view).getReloadInvocations());

        // With the progress bar switched off, a clean start and finish leave the load state view
        // hidden.
        view.setNeedProgressBar(false);
        client.onPageStarted(view, "http://page", null);
        client.onPageFinished(view, "http://page");
        assertEquals(View.GONE, view.loadStateView.getVisibility());
        assertFalse(ScriptRecorder.debugging);
    }

    @Test
    public void backKeyScriptsAndDestroy() throws Exception {
        // Two history entries give the view somewhere to go back to, so only the handle-key switch
        // decides. While it is off, back does nothing; once it is on, onKeyDown returns true and
        // goBack runs once.
        shadowOf(view).pushEntryToHistory("http://a");
        shadowOf(view).pushEntryToHistory("http://b");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        view.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        view.setHandleKeyEvent(true);
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // The awaited value must be the javascript: URL built from show(), not anything from the
        // empty script.
        view.runJavascript("");
        view.runJavascript("show()");
        assertEquals("javascript:show()", await(""));

        // After destroy, loadUrl must not reach the underlying WebView, and destroy must also have
        // cleared the history.
        view.destroy();
        view.loadUrl("http://after");
        assertNull(shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).wasDestroyCalled() && shadowOf(view).wasClearHistoryCalled());
    }

    @Test
    public void httpLinksStayAndOthersGoToOtherApps() {
        // An https link is loaded in the same view and reported as handled; a market link goes to
        // an activity through an intent that carries the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://next"));
        assertEquals("https://next", shadowOf(view).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=a.b"));
        assertEquals("market://details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
        // With activity checking on, a link that no installed app resolves is still reported as
        // handled, but no activity starts.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "nothing://opens"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Appends each answer the view gives, in order, each followed by a space.
     */
    private static class Handler extends SslErrorHandler {
        String answers = "";

        @Override public void proceed() { answers += "proceed "; }
        @Override public void cancel() { answers += "cancel "; }
    }

    /**
     * Answers the SSL dialog once with the given button, then checks that the answer is remembered
     * per failing URL. The same error again gets the same answer with no new dialog, so answers
     * holds two entries; an error for another URL opens a fresh dialog.
     */
    private String sslAnswers(int button) {
        Handler handler = new Handler();
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://bad");
        client.onReceivedSslError(view, handler, error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(DialogTexts.get().message, shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        // Idling the main looper lets any work posted by the click finish before the repeated
        // error arrives.
        shadowOf(Looper.getMainLooper()).idle();
        client.onReceivedSslError(view, handler, error);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedSslError(view, new Handler(), new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://other"));
        assertFalse(dialog == ShadowAlertDialog.getLatestAlertDialog());
        return handler.answers;
    }

    @Test
    public void sslErrorAnswerIsRemembered() {
        assertEquals("proceed proceed ", sslAnswers(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void sslCancelIsRemembered() {
        assertEquals("cancel cancel ", sslAnswers(AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void skipTextViewIsSquareWithARingAndStateDrawableShowsPresses() {
        // Measured at exactly 100 wide by 300 high, the skip view uses its width for its height as
        // well, so it lays out as a 100-pixel square.
        SkipTextView skip = new SkipTextView(activity, Robolectric.buildAttributeSet().build());
        skip.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(100, skip.getMeasuredHeight());
        skip.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        skip.draw(canvas);
        // The first arc drawn is the full ring: a sweep of -360 degrees over an oval as wide as
        // the view.
        ShadowCanvas.ArcPaintHistoryEvent ring = ((org.robolectric.shadows.ShadowLegacyCanvas) shadowOf(canvas)).getDrawnArc(0);
        assertEquals(-360, ring.sweepAngle, 0);
        assertEquals(100, ring.oval.width(), 0);

        // Pressed and enabled shows the second colour, red; enabled alone falls back to the first,
        // black, and both six-digit colours come back with full alpha.
        Drawable drawable = LayoutUtils.createStateDrawable("#000000", "#FF0000");
        drawable.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
        assertEquals(0xFFFF0000, ((ColorDrawable) drawable.getCurrent()).getColor());
        drawable.setState(new int[]{android.R.attr.state_enabled});
        assertEquals(0xFF000000, ((ColorDrawable) drawable.getCurrent()).getColor());
        assertFalse(drawable.getCurrent() == null);
    }
}
