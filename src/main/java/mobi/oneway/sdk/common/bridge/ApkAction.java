/*
 * Names the start, finish and error stages of an APK download.
 */
package mobi.oneway.sdk.common.bridge;

/**
 * APK 下载的事件
 */
public enum ApkAction {
    DOWNLOAD_APK_START, DOWNLOAD_APK_FINISH, DOWNLOAD_APK_ERROR
}
