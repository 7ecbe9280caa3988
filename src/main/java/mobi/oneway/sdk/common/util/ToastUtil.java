/*
 * Shows a short toast from any thread by routing it to the main thread, using the application
 * context from the holder.
 */
package mobi.oneway.sdk.common.util;

import android.widget.Toast;

import mobi.oneway.sdk.common.AppContextHolder;

public class ToastUtil {
    public static void show(final String message) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContextHolder.get(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
