/*
 * Turns download callbacks for every task into DownloadState changes and routes each through
 * notifyUi. notifyUi records the state on the task's DownloadTaskInfo tag, sends finish or error
 * events to the JavaScript bridge and refreshes the notification through
 * Downloader.updateNotification. taskEnd picks the final state: completed files are opened, errors
 * report or wait for the network, and cancels become a pause or a delete by the paused flag.
 */
package mobi.oneway.sdk.utils.download;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import mobi.oneway.sdk.common.AppContextHolder;
import mobi.oneway.sdk.common.constants.DownloadState;
import mobi.oneway.sdk.common.bridge.ApkAction;
import mobi.oneway.sdk.common.bridge.Module;
import mobi.oneway.sdk.common.util.FileUtil;
import mobi.oneway.sdk.common.util.Log;
import mobi.oneway.sdk.common.util.NetworkMonitor;
import mobi.oneway.sdk.common.util.ToastUtil;
import mobi.oneway.sdk.common.util.ExternalUrlHandler;
import mobi.oneway.sdk.core.SdkContext;

public class GlobalDownloadListener extends DownloadListener4WithSpeed {
    @Override
    public void taskStart(@NonNull DownloadTask task) {
        Log.debug("Download started: " + task.getFile() + ", url=" + task.getUrl());

        notifyUi(DownloadState.STARTED, task);
    }

    @Override
    public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        // Passes total length and offset explicitly; notifyUi uses such params only for PROGRESS.
        notifyUi(DownloadState.PROGRESS, task, info.getTotalLength(), info.getTotalOffset());
    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
        notifyUi(DownloadState.STARTED, task);
    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
        notifyUi(DownloadState.PROGRESS, task);
    }

    /**
     * Per-block progress is ignored; whole-task progress drives the notification.
     */
    @Override
    public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {
    }

    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
        notifyUi(DownloadState.PROGRESS, task);
    }

    @Override
    public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
        DownloadTaskInfo taskInfo = (DownloadTaskInfo) task.getTag();

        switch (cause) {
            // COMPLETED is reported before the null-file check; only an actual file removes the
            // stored task and is opened.
            case COMPLETED:
                Log.debug("Download completed: " + task.getUrl() + ", " + task.getFile());

                notifyUi(DownloadState.COMPLETED, task);

                File file = task.getFile();

                if (file == null) {
                    return;
                }

                Downloader.removeTask(task);

                ExternalUrlHandler.openFile(AppContextHolder.get(), file.getAbsolutePath());

                break;

            case ERROR:
            case PRE_ALLOCATE_FAILED:
                onError(task, realCause);
                break;

            case CANCELED:
                // Downloader sets this flag before cancelling: true is a pause that keeps the
                // partial file, false a delete that removes it.
                if (taskInfo.isPaused()) {
                    notifyUi(DownloadState.PAUSED, task);
                } else {
                    notifyUi(DownloadState.CANCELED, task);

                    file = task.getFile();
                    boolean deleted = FileUtil.delete(file);
                    Log.debug("Delete download file " + (deleted ? "success" : "failed") + ": " + task.getUrl() + " ---> " + file);
                }

                break;

            // The file or an equal task is busy; WARNED lets the user retry from the notification.
            case FILE_BUSY:
            case SAME_TASK_BUSY:
                notifyUi(DownloadState.WARNED, task);
                break;

            default:
                ToastUtil.show("下载异常");
        }
    }

    /**
     * Offline failures switch to WAITING and re-enqueue the same task on the next network
     * callback; online failures report ERROR with the cause.
     */
    private void onError(final DownloadTask task, Throwable realCause) {
        if (NetworkMonitor.isConnected()) {
            notifyUi(DownloadState.ERROR, task, realCause);

            Log.debug("Download error: " + task.getUrl() + " ---> " + task.getFile(), realCause);
        } else {
            Log.debug("Waiting for network to retry download: " + task.getUrl());

            notifyUi(DownloadState.WAITING, task);

            NetworkMonitor.waitForConnection(new NetworkMonitor.Callback() {
                @Override
                public void onNetworkChanged(boolean isOnline) {
                    Log.debug("Retry download on net connected: " + task.getUrl());

                    Downloader.attachListener(task);
                }
            });
        }
    }

    /**
     * Optional params are the total length and offset for PROGRESS, or the cause for ERROR.
     */
    static void notifyUi(DownloadState state, DownloadTask task, Object... params) {
        DownloadTaskInfo taskInfo = (DownloadTaskInfo) task.getTag();

        Log.debug("NotifyUi: downloadId=" + task.getId() + ", state=" + state + ", downloadUrl=" + task.getUrl());

        // Stops late progress callbacks from overwriting a pause or cancel and reviving the
        // notification.
        if (state == DownloadState.PROGRESS && (taskInfo.getState() == DownloadState.CANCELED || taskInfo.getState() == DownloadState.PAUSED)) {
            Log.debug("Download progress after canceled.");

            return;
        }

        taskInfo.setState(state);

        int totalLength = 0;
        int currentOffset = 0;

        if (state == DownloadState.PROGRESS && params != null && params.length == 2) {
            try {
                // Values go through their string form so a Long parses; a value outside int range
                // throws, is printed, and leaves the unparsed values at zero.
                totalLength = Integer.parseInt(params[0] + "");
                currentOffset = Integer.parseInt(params[1] + "");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            BreakpointInfo downloadInfo = task.getInfo();

            if (downloadInfo != null) {
                totalLength = (int) downloadInfo.getTotalLength();
                currentOffset = (int) downloadInfo.getTotalOffset();
            }
        }

        // An unknown length of 0 becomes 1 with offset 0, giving the progress bar a positive
        // maximum and a 0% reading.
        if (totalLength == 0) {
            totalLength = 1;
            currentOffset = 0;
        }

        String eventId = taskInfo.getEventId();
        String source = taskInfo.getSource();

        switch (state) {
            case COMPLETED:
                sendEventToJs(ApkAction.DOWNLOAD_APK_FINISH, eventId, source);
                break;

            case ERROR:
                // Stays -1 when no Throwable was passed, for example a null cause.
                int errCode = -1;

                if (params != null && params.length > 0 && params[0] instanceof Throwable) {
                    errCode = getErrCode((Throwable) params[0]);
                }

                sendEventToJs(ApkAction.DOWNLOAD_APK_ERROR, eventId, source, errCode);
                break;

            // Cancel and pause share the error event, told apart by codes 0 and 1.
            case CANCELED:
                sendEventToJs(ApkAction.DOWNLOAD_APK_ERROR, eventId, source, 0);
                break;

            case PAUSED:
                sendEventToJs(ApkAction.DOWNLOAD_APK_ERROR, eventId, source, 1);
                break;
        }

        Downloader.updateNotification(task, taskInfo, state, totalLength, currentOffset);
    }

    /**
     * Timeout maps to 4, FileNotFoundException to 404, NoSuchFieldException to 5, other
     * IOException to 6, anything else to -1; the first two are IOExceptions too, so their checks
     * must come first.
     */
    private static int getErrCode(Throwable e) {
        if (e instanceof SocketTimeoutException) {
            return 4;       // 网络超时错误
        }

        if (e instanceof FileNotFoundException) {
            return 404;       // 没有找到资源
        }

        if (e instanceof NoSuchFieldException) {
            return 5;
        }

        if (e instanceof IOException) {
            return 6;
        }

        return -1;
    }

    /**
     * Sends to the bridge's buffer module, with params starting with event id and source.
     */
    private static void sendEventToJs(Enum<?> event, Object... params) {
        SdkContext.sendEvent(Module.BUFFER, event, params);
    }
}
