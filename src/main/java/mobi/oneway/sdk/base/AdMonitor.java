/*
 * Callback contract the host app implements to learn when an ad is ready, shown, clicked, finished
 * or closed, and when the SDK fails.
 */
package mobi.oneway.sdk.base;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdkError;

/**
 * 宿主应用的广告事件监听，在主线程回调
 */
public interface AdMonitor {
    void onAdReady();

    void onAdShow(String tag);

    void onAdClick(String tag);

    /**
     * Reports how the ad ended plus a session id, while onAdClose reports only the end type.
     */
    void onAdFinish(String tag, OnewayAdCloseType type, String sessionId);

    void onAdClose(String tag, OnewayAdCloseType type);

    void onSdkError(OnewaySdkError error, String message);
}
