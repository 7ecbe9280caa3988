/*
 * Downloads one URL at a time into a file on a background thread. It reports start, optional
 * throttled progress, and end, stop or error to the web app as BUFFER events. cachingUrl marks the
 * single active download: download sets it under the class lock and finish clears it, so a second
 * request is refused until the first ends. The worker reads the timeouts and the progress interval
 * as static settings when it runs.
 */
package mobi.oneway.sdk.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.oneway.sdk.common.bridge.BufferEvent;
import mobi.oneway.sdk.common.bridge.ErrorCode;
import mobi.oneway.sdk.common.bridge.Module;
import mobi.oneway.sdk.common.result.Result;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.ThreadUtil;
import mobi.oneway.sdk.core.SdkContext;

/**
 * 把文件下载到缓存，同一时间只下载一个，过程以事件告知 Web 应用
 */
public class BufferManager {
    /**
     * In milliseconds; both timeouts default to 30 seconds.
     */
    private static int connectTimeout = 30000;
    private static int readTimeout = 30000;
    private static int progressInterval = 0;
    /**
     * Volatile because stop writes it from another thread while the worker loop reads it.
     */
    private static volatile boolean stopped;
    private static String cachingUrl;

    public static synchronized Result download(final String url, final String fileName) {
        // While a download runs, a new request fails with ALREADY_CACHING and the URL already in
        // progress.
        if (cachingUrl != null) {
            return Result.of(ErrorCode.ALREADY_CACHING, cachingUrl);
        }
        cachingUrl = url;
        // Reset here so a stop from an earlier download doesn't end this one at once.
        stopped = false;
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                download(url, new File(fileName));
            }
        });
        // Returns the URL right away; the outcome arrives only through events.
        return Result.of(url);
    }

    private static void download(String url, File file) {
        long size = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // -1 when the server sends no length, and that value is reported as is.
                long total = connection.getContentLength();
                SdkContext.sendEvent(Module.BUFFER, BufferEvent.DOWNLOAD_STARTED, url, total);
                long lastProgress = System.currentTimeMillis();
                byte[] buffer = new byte[8192];
                int count;
                // A read returning 0 or -1 ends the loop, and so does stop(). The flag is checked
                // once per read of up to 8 KB, so a stop takes effect after the current read
                // returns.
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    size += count;
                    long now = System.currentTimeMillis();
                    // For example, with an interval of 1000, progress is sent at most once per
                    // second of reading, counted from the start event; with 0 it is never sent.
                    if (progressInterval > 0 && now - lastProgress >= progressInterval) {
                        lastProgress = now;
                        SdkContext.sendEvent(Module.BUFFER, BufferEvent.DOWNLOAD_PROGRESS, url, size, total);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A stopped download still reports the bytes written so far, and the partial file
            // stays where it is.
            finish(stopped ? BufferEvent.DOWNLOAD_STOPPED : BufferEvent.DOWNLOAD_END, url, size);
        } catch (Exception e) {
            Log.error("Caching " + url + " failed", e);
            // Any failure, whether connecting, reading or writing, clears cachingUrl and reports
            // the exception text.
            finish(BufferEvent.DOWNLOAD_ERROR, url, e.toString());
        }
    }

    /**
     * Synchronized with download, so clearing the marker can't interleave with a new request.
     */
    private static synchronized void finish(BufferEvent event, Object... params) {
        cachingUrl = null;
        SdkContext.sendEvent(Module.BUFFER, event, params);
    }

    public static synchronized boolean isCaching() {
        return cachingUrl != null;
    }

    /**
     * 结束正在进行的下载，下载线程随后发送 DOWNLOAD_STOPPED
     */
    public static void stop() {
        // Not synchronized; it only sets the flag, which the worker checks between reads.
        stopped = true;
    }

    /**
     * The Integer is unboxed on assignment, here and in the other setters, so null throws
     * NullPointerException.
     */
    public static void setConnectTimeout(Integer timeout) {
        connectTimeout = timeout;
    }

    public static int getConnectTimeout() {
        return connectTimeout;
    }

    public static void setReadTimeout(Integer timeout) {
        readTimeout = timeout;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    /**
     * 下载进度事件的最小间隔 (毫秒)，0 表示不发送进度事件
     */
    public static void setProgressInterval(Integer interval) {
        progressInterval = interval;
    }

    public static int getProgressInterval() {
        return progressInterval;
    }
}
