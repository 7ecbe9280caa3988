/*
 * Names the stages of a file caching download, from start and progress to end, stop or error.
 */
package mobi.oneway.sdk.common.bridge;

/**
 * 文件缓存的事件
 */
public enum BufferEvent {
    DOWNLOAD_STARTED, DOWNLOAD_PROGRESS, DOWNLOAD_END, DOWNLOAD_STOPPED, DOWNLOAD_ERROR
}
