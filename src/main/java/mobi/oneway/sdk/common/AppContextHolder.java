/*
 * Keeps one process-wide application context for utilities such as DeviceInfo and NetworkMonitor,
 * so set must run before they are used.
 */
package mobi.oneway.sdk.common;

import android.content.Context;

public class AppContextHolder {
    private static Context context;

    public static void set(Context context) {
        // Storing the application context rather than the given one keeps no Activity alive.
        AppContextHolder.context = context.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
