/*
 * Static holder for the Activity that shows ads, set by the host and read by the SDK; null until
 * set.
 */
package mobi.oneway.sdk.port;

import android.app.Activity;

/**
 * 展示广告的 Activity，由宿主交给 SDK
 */
public class Unit {
    private static Activity actAdShow;

    public static void setActAdShow(Activity activity) {
        actAdShow = activity;
    }

    public static Activity getActAdShow() {
        return actAdShow;
    }
}
