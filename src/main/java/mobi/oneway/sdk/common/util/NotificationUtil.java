/*
 * Builds notification builders for the SDK's notifications, all on one shared channel ID. On
 * Android 8 and later it first creates or updates that channel with the given display name and
 * high importance.
 */
package mobi.oneway.sdk.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationUtil {
    private static final String CHANNEL_ID = "oneway_sdk";

    /**
     * 创建通知 (Android 8 起先创建名为 channelName 的通知渠道)
     */
    public static NotificationCompat.Builder createBuilder(Context context, String channelName) {
        // Channels exist only from API 26 (Android O); below that the builder works without one,
        // and the channel ID has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returns null instead of a builder when the service is unavailable, so callers must
            // check the result.
            if (manager == null) {
                return null;
            }
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_HIGH));
        }
        // setOnlyAlertOnce keeps repeated updates of the same notification, such as progress
        // updates, from alerting again.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true);
    }
}
