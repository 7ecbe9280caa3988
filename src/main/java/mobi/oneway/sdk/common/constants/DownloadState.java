/*
 * States an APK download task moves through, from INIT to running, waiting or paused, and on to
 * completed, error, canceled or warned.
 */
package mobi.oneway.sdk.common.constants;

/**
 * APK 下载任务的状态
 */
public enum DownloadState {
    INIT, STARTED, PROGRESS, WAITING, PAUSED, COMPLETED, ERROR, CANCELED, WARNED
}
