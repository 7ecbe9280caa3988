/*
 * Decides whether the SDK's web view is fully on screen by comparing the part of it that is
 * visible with its full size.
 */
package mobi.oneway.sdk.ad.visibility;

import android.graphics.Rect;
import android.view.View;

import mobi.oneway.sdk.core.SdkContext;

/**
 * 广告 (SDK 的 WebView) 是否完整显示在屏幕上
 */
public class AdVisibility {
    public static boolean isFullVisible() {
        SdkContext sdkContext = SdkContext.getInstance();
        // Without an SDK context there is no view to measure, so the ad counts as not visible.
        if (sdkContext == null) {
            return false;
        }
        View view = sdkContext.getWebView();
        Rect visible = new Rect();
        // The view must be shown and have a visible rect of exactly its own width and height, so a
        // view clipped by even one pixel fails.
        return view.isShown() && view.getGlobalVisibleRect(visible)
                && visible.width() == view.getWidth() && visible.height() == view.getHeight();
    }
}
