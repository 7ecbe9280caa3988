/*
 * Starts the SDK by storing the activity as app context and build activity, setting up the
 * OkDownload singleton, and then building the SdkContext that loads the web app. initComplete
 * later loads saved download tasks. reportError fans an error out to every registered listener on
 * the main thread.
 */
package mobi.oneway.sdk.core;

import android.app.Activity;

import com.liulishuo.okdownload.OkDownload;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.common.AppContextHolder;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.ThreadUtil;
import mobi.oneway.sdk.utils.download.Downloader;

/**
 * SDK 入口：宿主应用调用 init 启动 SDK，并通过 AdListeners 注册广告监听
 */
public class SdkCore {
    public static void init(Activity activity, AppInfo appInfo) {
        AppContextHolder.set(activity);
        BuildInfo.setActivity(activity);
        try {
            // OkDownload 的 ContentProvider 不会合并进库的构建，在此初始化
            OkDownload.setSingletonInstance(new OkDownload.Builder(activity.getApplicationContext()).build());
        } catch (IllegalArgumentException e) {
            // setSingletonInstance throws IllegalArgumentException when a singleton already
            // exists, so a repeated init keeps the existing one.
            Log.debug("OkDownload is initialized already");
        }
        // Built last, once the context holder is set. The result isn't kept here because the
        // constructor publishes itself as SdkContext.getInstance.
        new SdkContext(activity, appInfo);
    }

    public static void initComplete() {
        Log.info("Oneway SDK is ready");
        Downloader.loadTasks();
    }

    /**
     * 把没有广告位的错误报给宿主应用的所有监听
     */
    public static void reportError(final OnewaySdkError error, final String message) {
        // Iterates a snapshot of the listeners and posts each callback separately to the main
        // queue. With no listeners registered, nothing is sent.
        for (final AdMonitor listener : AdListeners.getListeners()) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSdkError(error, message);
                }
            });
        }
    }
}
