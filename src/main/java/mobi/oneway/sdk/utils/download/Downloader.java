/*
 * Starts file downloads into the app's download directory, stores each task so loadTasks can
 * restart it, and keeps a per-task notification whose taps pause, resume, open or cancel the
 * download. startDownload validates the file name, builds a DownloadTask, attaches a notification
 * builder and the shared GlobalDownloadListener, saves the task and registers the notification
 * receiver. The listener reports state back through updateNotification, and the receiver finds
 * tasks by id in runningTasks.
 */
package mobi.oneway.sdk.utils.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.liulishuo.okdownload.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.oneway.sdk.common.AppContextHolder;
import mobi.oneway.sdk.common.constants.DownloadState;
import mobi.oneway.sdk.common.download.FileChecker;
import mobi.oneway.sdk.common.util.DeviceInfo;
import mobi.oneway.sdk.common.util.ExternalUrlHandler;
import mobi.oneway.sdk.common.util.FileUtil;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.NotificationUtil;
import mobi.oneway.sdk.common.util.SizeFormatter;
import mobi.oneway.sdk.common.util.StringUtil;
import mobi.oneway.sdk.common.util.TaskStore;
import mobi.oneway.sdk.common.util.ToastUtil;
import mobi.oneway.sdk.common.util.UserAgent;

public class Downloader {
    /**
     * One listener shared by every task; per-task data travels in each task's tag, a
     * DownloadTaskInfo.
     */
    private static final GlobalDownloadListener downloadListener = new GlobalDownloadListener();
    /**
     * Persistent task JSON keyed by URL, read back by loadTasks.
     */
    private static final TaskStore taskStore = TaskStore.open("oneway_downloader");
    /**
     * Tasks keyed by DownloadTask id so notification broadcasts, which carry only the id, can find
     * them; filled in createNotification.
     */
    private static final SparseArray<DownloadTask> runningTasks = new SparseArray<>();

    /**
     * Returns the enqueued task, or null after a failure toast when the download directory is
     * unavailable, the file name is empty, or the name resolves outside the directory.
     */
    public static DownloadTask startDownload(DownloadTaskInfo taskInfo) {
        File downloadDir = FileUtil.getDownloadDir(AppContextHolder.get());

        // Rejects names such as "../x.apk" whose canonical path escapes the download directory.
        if (downloadDir != null && !TextUtils.isEmpty(taskInfo.getFileName())
                && !isInsideDir(downloadDir, new File(downloadDir, taskInfo.getFileName()))) {
            ToastUtil.show("下载失败!");
            Log.error("Invalid download file name: " + taskInfo.getFileName());

            return null;
        }

        if (downloadDir != null && !TextUtils.isEmpty(taskInfo.getFileName())) {
            // A file FileChecker reports as bad for this URL is cleared and deleted first, so it
            // is not left at the target path.
            if (FileChecker.isErrorFile(taskInfo.getUrl(), downloadDir.getAbsolutePath(), taskInfo.getFileName())) {
                File deleteFile = new File(downloadDir, taskInfo.getFileName());

                Log.debug("Deleted error download file: " + deleteFile);

                FileUtil.clean(deleteFile);
                FileUtil.delete(deleteFile);
            }

            Map<String, List<String>> headers = new HashMap<>();
            headers.put("User-Agent", StringUtil.toList(new String[]{UserAgent.getUserAgent()}));

            File targetFile = new File(downloadDir, taskInfo.getFileName());

            Log.debug("Start download: " + taskInfo.getUrl() + " ---> " + targetFile);

            DownloadTask.Builder builder = new DownloadTask.Builder(taskInfo.getUrl(), targetFile)
                    .setMinIntervalMillisCallbackProcess(500)
                    .setAutoCallbackToUIThread(true)
                    .setHeaderMapFields(headers);

            int threadCount = taskInfo.getThreadCount();

            // A positive count is capped at 10 connections, so 16 becomes 10 and 3 stays 3; zero
            // or negative keeps the library default.
            if (threadCount > 0) {
                builder.setConnectionCount(threadCount > 10 ? 10 : threadCount);
            }

            DownloadTask task = builder.build();
            // Builder and tag must be in place before attachListener, because the first callback
            // casts the tag in notifyUi and updateNotification reads the builder from it.
            taskInfo.setNotificationBuilder(createNotification(AppContextHolder.get(), task, taskInfo.getTitle()));
            task.setTag(taskInfo);

            attachListener(task);
            // Saving makes loadTasks restart the task later until removeTask drops it.
            saveTask(taskInfo);
            registerReceiver(AppContextHolder.get());

            return task;
        } else {
            ToastUtil.show("下载失败!");
            Log.error("无法下载，获取下载目录失败!");
        }

        return null;
    }

    /**
     * Compares canonical paths so ".." segments are resolved before the prefix test; an
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String dirPath = dir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();

            // The trailing separator keeps a sibling like "/data/dl2/a" from passing as inside
            // "/data/dl".
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }

            return targetPath.startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Enqueues on the shared listener and reports STARTED at once; used for first starts, resumes
     * and network retries.
     */
    public static void attachListener(DownloadTask task) {
        task.enqueue(downloadListener);
        GlobalDownloadListener.notifyUi(DownloadState.STARTED, task);
    }

    /**
     * Keyed by URL, so starting the same URL again replaces the stored entry.
     */
    private static void saveTask(DownloadTaskInfo taskInfo) {
        taskStore.put(taskInfo.getUrl(), taskInfo.toJson());
    }

    public static void removeTask(DownloadTask task) {
        taskStore.remove(task.getUrl());
    }

    /**
     * Restarts each stored task through startDownload, which saves it again; entries whose JSON
     * does not parse are skipped but stay in the store.
     */
    public static void loadTasks() {
        Map<String, ?> allTasks = taskStore.getAll();

        Log.debug("Load download tasks: " + allTasks);

        Set<? extends Map.Entry<String, ?>> entrySet = allTasks.entrySet();

        if (entrySet.isEmpty()) {
            return;
        }

        for (Map.Entry<String, ?> entry : entrySet) {
            String jsonString = String.valueOf(entry.getValue());

            Log.debug("Load download task: " + jsonString);

            DownloadTaskInfo taskInfo = DownloadTaskInfo.fromJson(jsonString);

            if (taskInfo == null) {
                continue;
            }

            startDownload(taskInfo);
        }
    }

    /**
     * Writes a state into the task's notification, with totalLength as progress maximum and
     * currentOffset as position, then records the state; does nothing without a notification
     * service or builder.
     */
    static void updateNotification(DownloadTask task, DownloadTaskInfo taskInfo, DownloadState state, int totalLength, int currentOffset) {
        NotificationManager notificationManager = (NotificationManager) DeviceInfo.getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        NotificationCompat.Builder builder = taskInfo.getNotificationBuilder();

        if (builder == null) {
            return;
        }

        if (taskInfo.getState() != state) {
            Log.debug("Update download notification: " + taskInfo.getState() + " --> " + state);
        }

        // CANCELED removes the notification and returns before the state is recorded.
        if (state == DownloadState.CANCELED) {
            notificationManager.cancel(task.getId());

            return;
        }

        String size = "文件大小: " + SizeFormatter.format(totalLength);

        switch (state) {
            case INIT:
                builder.setContentText("准备下载");
                break;

            case STARTED:
                // Percent is offset over length, so 250 of 1000 bytes shows 25%.
                builder.setContentText(size + ", 正在开始... " + (int) (currentOffset * 100.0 / totalLength) + "%");
                break;

            case PROGRESS:
                builder.setContentText(size + ", 下载中 " + (int) (currentOffset * 100.0 / totalLength) + "%");
                break;

            case WAITING:
                builder.setContentText(size + ", 等待网络...");
                break;

            case PAUSED:
                builder.setContentText(size + ", 已暂停");
                break;

            case COMPLETED:
                builder.setContentText("下载完成");
                break;

            case ERROR:
                builder.setContentText("下载失败，点击重试!");
                break;
        }

        builder.setProgress(totalLength, currentOffset, false);
        notificationManager.notify(task.getId(), builder.build());
        taskInfo.setState(state);
    }

    /**
     * Registers the task in runningTasks even when no builder is available. The title uses the
     * given title or the file name; tapping the body sends the download action and the cancel
     * button sends the delete action, both with the task id.
     */
    private static NotificationCompat.Builder createNotification(Context context, DownloadTask task, String title) {
        runningTasks.put(task.getId(), task);

        NotificationCompat.Builder builder = NotificationUtil.createBuilder(context, "下载");

        if (builder == null) {
            return null;
        }

        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle("下载 " + (!TextUtils.isEmpty(title) ? title : task.getFilename()))
                .setContentIntent(createPendingIntent(context, "mobi.oneway.sdk.ACTION_DOWNLOAD", task.getId()))
                .addAction(android.R.drawable.ic_menu_delete, "取消", createPendingIntent(context,
                        "mobi.oneway.sdk.ACTION_DELETE", task.getId()));

        return builder;
    }

    /**
     * The task id as request code gives each task its own PendingIntent; FLAG_UPDATE_CURRENT
     * refreshes the extras of an existing one.
     */
    private static PendingIntent createPendingIntent(Context context, String action, int taskId) {
        Intent intent = new Intent(action).putExtra("taskId", taskId);

        return PendingIntent.getBroadcast(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void registerReceiver(Context context) {
        try {
            // Only one receiver is registered at a time; later downloads reuse it.
            if (receiver != null) {
                return;
            }

            receiver = new NotificationActionReceiver();

            IntentFilter filter = new IntentFilter();

            filter.addAction("mobi.oneway.sdk.ACTION_DOWNLOAD");
            filter.addAction("mobi.oneway.sdk.ACTION_DELETE");
            filter.addAction("mobi.oneway.sdk.ACTION_PAUSE");
            filter.addAction("mobi.oneway.sdk.ACTION_CONTINUE");

            context.registerReceiver(receiver, filter);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static void unregisterReceiver(Context context) {
        try {
            if (receiver == null) {
                return;
            }

            context.unregisterReceiver(receiver);

            // Clearing the field lets the next download register a receiver again.
            receiver = null;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static NotificationActionReceiver receiver;

    /**
     * Handles notification taps: the download action pauses, resumes or opens a finished file, and
     * the delete action cancels or dismisses.
     */
    public static class NotificationActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.debug("On downloader receiver.");

            // With no tracked tasks the receiver unregisters itself and ignores the broadcast.
            if (runningTasks.size() == 0) {
                Downloader.unregisterReceiver(context);

                return;
            }

            if (intent == null || intent.getAction() == null) {
                return;
            }

            // The id is the one createPendingIntent stored; -1 means the extra is missing.
            int taskId = intent.getIntExtra("taskId", -1);

            if (taskId == -1) {
                return;
            }

            DownloadTask task = runningTasks.get(taskId);

            if (task == null) {
                return;
            }

            DownloadTaskInfo taskInfo = (DownloadTaskInfo) task.getTag();
            String action = intent.getAction();
            Log.info("On download action " + action + ": " + task.getUrl() + " ---> " + task.getFile());

            switch (action) {
                case "mobi.oneway.sdk.ACTION_DOWNLOAD": {
                    DownloadState state = taskInfo.getState();

                    switch (state) {
                        case STARTED:
                        case PROGRESS:
                            Log.debug("Pause download: " + task.getUrl());

                            // The paused flag makes taskEnd turn this cancel into PAUSED and keep
                            // the file; removing the stored entry stops loadTasks from restarting
                            // it.
                            taskInfo.setPaused(true);
                            task.cancel();
                            Downloader.removeTask(task);
                            break;

                        case WAITING:
                        case PAUSED:
                        case ERROR:
                        case CANCELED:
                        case WARNED:
                            Log.debug("Resume download: " + task.getUrl());

                            Downloader.attachListener(task);
                            Downloader.saveTask(taskInfo);
                            break;

                        case COMPLETED:
                            File file = task.getFile();

                            if (file == null) {
                                break;
                            }

                            ExternalUrlHandler.openFile(context, file.getAbsolutePath());
                            break;
                    }

                    break;
                }

                case "mobi.oneway.sdk.ACTION_DELETE": {
                    DownloadState state = taskInfo.getState();

                    switch (state) {
                        case STARTED:
                        case PROGRESS:
                            // Clearing the paused flag makes taskEnd treat this cancel as a
                            // delete, removing the notification and the file.
                            taskInfo.setPaused(false);
                            task.cancel();
                            Downloader.removeTask(task);
                            break;

                        case PAUSED:
                        case COMPLETED:
                        case ERROR:
                        case CANCELED:
                        case WARNED:
                            // A task that is not running has no cancel callback to wait for, so
                            // the notification is removed directly; CANCELED ignores the length
                            // and offset.
                            Downloader.updateNotification(task, taskInfo, DownloadState.CANCELED, 1, 0);
                            break;
                    }

                    break;
                }
            }
        }
    }
}
