/*
 * Gives static access to the host app's context, package name and label. It also holds the
 * Activity passed to SdkCore.init, which is stored through the package-private setter.
 */
package mobi.oneway.sdk.core;

import android.app.Activity;
import android.content.Context;

import mobi.oneway.sdk.common.AppContextHolder;

/**
 * 宿主应用的包信息和启动 SDK 的 Activity
 */
public class BuildInfo {
    /**
     * Strong static reference; null until init runs.
     */
    private static Activity activity;

    static void setActivity(Activity activity) {
        BuildInfo.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Context getContext() {
        return AppContextHolder.get();
    }

    public static String getPackageName() {
        return getContext().getPackageName();
    }

    /**
     * 应用名称
     */
    public static String getBundleName() {
        // The label is loaded through the package manager, and String.valueOf turns a null label
        // into "null".
        return String.valueOf(getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()));
    }
}
