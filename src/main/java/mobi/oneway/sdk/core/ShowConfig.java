/*
 * Holds the ad show timeout set by the host and returns the app's cache directory for ad files.
 * The timeout is boxed, so it stays null until set.
 */
package mobi.oneway.sdk.core;

import java.io.File;

import mobi.oneway.sdk.common.AppContextHolder;

/**
 * 广告展示的设置
 */
public class ShowConfig {
    private static Integer timeout;

    public static void setTimeout(Integer showTimeout) {
        timeout = showTimeout;
    }

    /**
     * 广告文件的缓存目录
     */
    public static File getCacheDir() {
        return AppContextHolder.get().getCacheDir();
    }
}
