/*
 * Reads the Android ID and system services through the stored application context, which
 * AppContextHolder.set must already have supplied; the model name comes from Build and needs no
 * context.
 */
package mobi.oneway.sdk.common.util;

import android.os.Build;
import android.provider.Settings;

import mobi.oneway.sdk.common.AppContextHolder;

public class DeviceInfo {
    public static String getDeviceId() {
        return Settings.Secure.getString(AppContextHolder.get().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static Object getSystemService(String name) {
        return AppContextHolder.get().getSystemService(name);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
