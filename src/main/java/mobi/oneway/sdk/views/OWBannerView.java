/*
 * A RelativeLayout that, once inflated from XML, turns gray and fills itself with an ImageView
 * whose picture is downloaded to a local file and then shown. Most lifecycle callbacks are
 * overridden only to log their arguments and then delegate to the superclass, so layout, sizing,
 * drawing, visibility and attach events can be traced. The image view is created and attached
 * before the request starts, so the success callback always has a view to update.
 */
package mobi.oneway.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.TimerTask;

import mobi.oneway.sdk.util.Logger;
import mobi.oneway.sdk.util.StorageHelper;
import mobi.oneway.sdk.util.ViewUtils;
import mobi.oneway.sdk.http.ResponseCallback;
import mobi.oneway.sdk.http.WebRequest;
import mobi.oneway.sdk.http.WebResponse;

public class OWBannerView extends RelativeLayout{
    
    /**
     * Assigned in loadBanner before the download starts; the download callback later reads it to
     * display the saved file.
     */
    private ImageView bannerImage;
    
    /**
     * Only the XML-inflation constructor is declared, so the view cannot be built in code from a
     * Context alone; its content is created in onFinishInflate rather than here.
     */
    public OWBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The gray stays visible behind the image view until a downloaded picture is shown.
        setBackgroundColor(Color.GRAY);
        // Runs after the XML children are added, so the image view added here is drawn on top of
        // any of them.
        loadBanner();
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger.log("onLayout: changed = ", changed,  ", l = ", l, ", t = ", t, ", r =" , r, ", b = ", b);
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.log("onSizeChanged: w = ", w, ", h = ", h, ", oldw = ", oldw, "oldh = ", oldh);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Logger.log("onDraw: canvasWidth = ", canvas.getWidth(), ", canvasHeight = ", canvas.getHeight());
        super.onDraw(canvas);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Logger.log("onVisibilityChanged: changedView = ", changedView, ", visiblity = ", visibility);
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        Logger.log("onRtlPropertiesChanged: ", layoutDirection);
        super.onRtlPropertiesChanged(layoutDirection);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        Logger.log("onVisibilityAggregated: " + isVisible);
        super.onVisibilityAggregated(isVisible);
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.log("onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.log("onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.log("onWindowVisibilityChanged: " + visibility);
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        Logger.log("onSetAlpha: " + alpha);
        // Returning the superclass result keeps the default alpha handling; returning true would
        // tell the framework this view applies alpha itself.
        return super.onSetAlpha(alpha);
    }

    private TimerTask visibilityTask = new TimerTask() {
        @Override
        public void run() {
            final int[] location = new int[2];
            getLocationOnScreen(location);
            Logger.log("visibilityCheckTask: visibility = ", getVisibility(), ", isCover = ", ViewUtils.isCovered(OWBannerView.this));
        }
    };

    @Override
    protected void onOverScrolled(int scrollX, int scrollY,
            boolean clampedX, boolean clampedY) {
        Logger.log("onOverScrolled: scrollX = ", scrollX, ", scrollY = " + scrollY, ", clampedX = ", clampedX, ", clampedY = ", clampedY);
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
    
    private void loadBanner() {
        bannerImage = new ImageView(getContext());
        bannerImage.setImageURI(Uri.parse(""));
        // MATCH_PARENT in both directions makes the image cover the whole banner area.
        LayoutParams layoutParams = ViewUtils.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(bannerImage, layoutParams);
        // The response goes to a file under the storage directory instead of being kept in memory,
        // and the success callback receives the path of that file.
        new WebRequest("http://203.0.113.10/images/banner-772x250.png")
        .toFile(StorageHelper.getStorageDir(getContext(), null) + "/banner.png")
        .execute(new ResponseCallback() {
            
            @Override
            public void onSuccess(WebResponse result) {
                // The URI is built from the path the response reports, not from the path passed to
                // toFile.
                bannerImage.setImageURI(Uri.parse(result.getFilePath()));
            }
            
            // On failure the image view is left as it was, so the gray background keeps showing.
            @Override
            public void onError(Throwable t, WebResponse errResp) {
                // download errors are ignored
            }
        });
    }
}
