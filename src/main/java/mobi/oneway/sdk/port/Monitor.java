/*
 * Turns ad events from the bridge into callbacks on the AdMonitor registered for a placement. Each
 * public send method maps to one EventType and funnels into handleEvent. handleEvent looks up the
 * listener on the calling thread and posts the callback through ThreadUtil. A true result only
 * means a listener existed and the callback was queued, not that it has run.
 */
package mobi.oneway.sdk.port;

import android.text.TextUtils;

import mobi.oneway.sdk.OnewayAdCloseType;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.core.SdkCore;
import mobi.oneway.sdk.core.AdListeners;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.common.bridge.EventType;
import mobi.oneway.sdk.common.bridge.Exported;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.ThreadUtil;

public class Monitor {
    /**
     * Ready events carry no identifier, so null is passed through.
     */
    @Exported
    public static boolean sendReadyEvent(final String placementId) {
        return handleEvent(EventType.ready, placementId, null);
    }

    @Exported
    public static boolean sendShowEvent(final String placementId, final String identifier) {
        return handleEvent(EventType.start, placementId, identifier);
    }

    @Exported
    public static boolean sendClickEvent(final String placementId, final String identifier) {
        return handleEvent(EventType.click, placementId, identifier);
    }

    /**
     * The result string must exactly match an OnewayAdCloseType constant name. Otherwise valueOf
     * throws IllegalArgumentException here, before any listener lookup.
     */
    @Exported
    public static boolean sendFinishEvent(final String placementId, final String result,
                                          final String identifier, final String sessionId) {
        return handleEvent(EventType.finish, placementId, identifier,
                OnewayAdCloseType.valueOf(result), sessionId);
    }

    /**
     * The type string is converted with valueOf as in sendFinishEvent and fails the same way on an
     * unknown name.
     */
    @Exported
    public static boolean sendCloseEvent(final String placementId, final String type, final String identifier) {
        return handleEvent(EventType.close, placementId, identifier,
                OnewayAdCloseType.valueOf(type));
    }

    /**
     * An empty or null placement means an SDK-wide error. It goes to SdkCore.reportError and
     * returns true without needing a listener. errorType must name an OnewaySdkError constant in
     * both branches.
     */
    @Exported
    public static boolean sendErrorEvent(final String placementId, final String errorType, final String errorMessage) {
        if (TextUtils.isEmpty(placementId)) {
            SdkCore.reportError(OnewaySdkError.valueOf(errorType), errorMessage);
            return true;
        } else {
            return handleEvent(EventType.error, placementId, null,
                    OnewaySdkError.valueOf(errorType), errorMessage);
        }
    }

    /**
     * The varargs layout depends on the event and must match the casts in run. For finish it is
     * [close type, session id], for close [close type], and for error [error, message]. Ready,
     * start and click use none.
     */
    private static boolean handleEvent(final EventType event, final String placementId,
                                       final String identifier, final Object ... params) {
        final AdMonitor listener = AdListeners.getListener(placementId);
        if (listener == null) {
            Log.error("This is no " + event + " event listener for placement " + placementId);
            return false;
        }

        // The listener is captured now. If the placement's registration changes after this call,
        // this posted callback is not affected.
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                // An EventType not listed here is silently dropped after true has already been
                // returned.
                if (event == EventType.ready) {
                    listener.onAdReady();
                } else if (event == EventType.start) {
                    listener.onAdShow(identifier);
                } else if (event == EventType.click) {
                    listener.onAdClick(identifier);
                } else if (event == EventType.finish) {
                    listener.onAdFinish(identifier, (OnewayAdCloseType) params[0], (String) params[1]);
                } else if (event == EventType.close) {
                    listener.onAdClose(identifier, (OnewayAdCloseType) params[0]);
                } else if (event == EventType.error) {
                    listener.onSdkError((OnewaySdkError) params[0], (String) params[1]);
                }
            }
        });

        return true;
    }
}
