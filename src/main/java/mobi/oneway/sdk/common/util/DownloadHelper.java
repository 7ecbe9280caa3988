/*
 * Queues a download with the system DownloadManager into the app's external downloads folder and,
 * once it completes, opens the file for installation. download returns right after queuing. A
 * receiver registered on the application context waits for the completion broadcast carrying this
 * download's id, reads its status and reason, reports to the optional callback and unregisters
 * itself. Without external storage, the URL goes to another app instead.
 */
package mobi.oneway.sdk.common.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * 通过系统 DownloadManager 下载文件，完成后打开
 */
public class DownloadHelper {
    public interface Callback {
        void onStarted(String downloadUrl);

        void onSuccess(String downloadUrl);

        void onFailed(String downloadUrl, int reason);
    }

    /**
     * Returns true once the download is queued; when external storage is missing it returns
     * whether another app took the URL, and no callback method is called.
     */
    public static boolean download(Context context, final String url, String title, String desc, String fileName,
                                   final Callback callback) {
        // The receiver is registered on the application context, so it does not depend on a
        // short-lived activity.
        final Context appContext = context.getApplicationContext();
        File dir = FileUtil.getDownloadDir(appContext);
        if (dir == null) {
            return ExternalUrlHandler.openUrl(appContext, url);
        }
        final File file = new File(dir, fileName);
        final DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(title)
                .setDescription(desc)
                .setDestinationUri(Uri.fromFile(file))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        final long downloadId = manager.enqueue(request);
        Log.debug("DownloadManager enqueued " + downloadId + ": " + url + " ---> " + file);
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast fires for every DownloadManager download, so other ids are
                // ignored; -1 stands for a missing extra.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                // Unregistered on the first matching broadcast, so each receiver handles exactly
                // one download.
                appContext.unregisterReceiver(this);
                // These defaults make a missing row count as a failure with reason -1.
                int status = DownloadManager.STATUS_FAILED;
                int reason = -1;
                Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
                if (cursor != null && cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                }
                if (cursor != null) {
                    cursor.close();
                }
                // On success the callback is told first, then the file is opened as an APK through
                // ExternalUrlHandler.openFile.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    if (callback != null) {
                        callback.onSuccess(url);
                    }
                    ExternalUrlHandler.openFile(appContext, file.getAbsolutePath());
                } else if (callback != null) {
                    callback.onFailed(url, reason);
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // onStarted fires on the calling thread after the receiver has been registered.
        if (callback != null) {
            callback.onStarted(url);
        }
        return true;
    }
}
