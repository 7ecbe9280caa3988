/*
 * Hands links and APK files to other apps through ACTION_VIEW intents. Every launch goes through
 * start, which adds FLAG_ACTIVITY_NEW_TASK and turns a failed launch into false. wakeUp brings the
 * host activity back to the front and keeps it in a static field until release clears it.
 */
package mobi.oneway.sdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import mobi.oneway.sdk.common.AppContextHolder;
import mobi.oneway.sdk.core.BuildInfo;

/**
 * 交给其它应用打开链接和文件
 */
public class ExternalUrlHandler {
    /**
     * Set by wakeUp and cleared by release.
     */
    private static Activity hostActivity;

    /**
     * 用能打开链接的应用 (如浏览器) 打开
     *
     * @return 没有应用能打开时返回 false
     */
    public static boolean openUrl(Context context, String url) {
        // Uri.parse accepts any string, so failure shows up only when no activity can handle the
        // intent.
        return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * 用其它应用打开 scheme 链接
     *
     * @return 有应用接受时返回 true
     */
    public static boolean openScheme(String url) {
        return openUrl(AppContextHolder.get(), url);
    }

    /**
     * 唤醒其它应用后，把宿主应用带回前台
     */
    public static void wakeUp() {
        // When BuildInfo.getActivity returns null, nothing is started.
        hostActivity = BuildInfo.getActivity();
        if (hostActivity != null) {
            // REORDER_TO_FRONT brings an existing instance of the host activity's class forward
            // instead of stacking a new one.
            start(hostActivity, new Intent(hostActivity, hostActivity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    /**
     * 放开唤醒时保留的宿主 Activity
     */
    public static void release() {
        hostActivity = null;
    }

    /**
     * 页面中的非 http 链接交给其它应用，WebView 不再加载它
     */
    public static boolean handle(String url) {
        // Always returns true, so the caller treats the link as handled even when no app opened
        // it; that case is only logged.
        if (!openUrl(AppContextHolder.get(), url)) {
            Log.warn("No app can open " + url);
        }
        return true;
    }

    /**
     * 打开下载好的 APK 进行安装
     */
    public static boolean openFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type sends the file to the package installer.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        return start(context, intent);
    }

    private static boolean start(Context context, Intent intent) {
        try {
            // NEW_TASK is required when the context is not an activity, such as the application
            // context used by several callers.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.warn("Cannot start " + intent + ": " + e);
            return false;
        }
    }
}
