/*
 * Shows a splash ad and handles its clicks. A click on the skip view releases the view. Any other
 * click does one of two things: when the ad type is 2 it opens the ad URL; otherwise it reports
 * the click URL, starts a download whose start, finish and error are reported by ad id, and calls
 * adController.show(). release also runs when the view is detached.
 */
package mobi.oneway.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import mobi.oneway.sdk.ad.splash.AdController;
import mobi.oneway.sdk.ad.splash.AdInfo;
import mobi.oneway.sdk.ad.splash.EventTracker;
import mobi.oneway.sdk.common.track.TrackEvent;
import mobi.oneway.sdk.common.util.Downloader;
import mobi.oneway.sdk.common.util.UrlOpener;

public class SplashAdView extends RelativeLayout implements View.OnClickListener {

    /**
     * Its null state marks the view as already released.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private SkipTextView skipView;
    private Bitmap splashImage;
    private AdController adController;
    private AdInfo adInfo;

    public SplashAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void release() {
        // This guard lets release run once: a detach after a skip click returns here instead of
        // closing the controller and recycling the bitmap again.
        if (executor == null) return;
        executor.shutdownNow();
        executor = null;
        if (adController != null) adController.close();
        this.removeAllViews();
        if (splashImage != null) splashImage.recycle();
    }

    @Override
    public void onClick(View v) {
        // The skip view is matched by reference.
        if (v == skipView) {
            release();
            return;
        }

        if (adInfo.getType() == 2) {
            UrlOpener.open(adInfo.getUrl());
            return;
        }

        EventTracker.trackUrl(adInfo.getClickTrackUrl());
        Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
            @Override
            public void onStarted(String downloadUrl) {
                EventTracker.trackEvent(TrackEvent.downloadStart, adInfo.getId());
            }

            @Override
            public void onSuccess(String downloadUrl) {
                EventTracker.trackEvent(TrackEvent.downloadFinish, adInfo.getId());
            }

            @Override
            public void onFailed(String downloadUrl, int reason) {
                EventTracker.trackEvent(TrackEvent.downloadError, adInfo.getId());
            }
        };

        Downloader.download(getContext(), adInfo.getUrl(), adInfo.getFileName(), downloadListener);
        // show() is called right after the download is requested, without waiting for any listener
        // callback.
        adController.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }
}
