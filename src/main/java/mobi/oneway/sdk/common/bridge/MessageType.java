/*
 * Names video player events, from preparation and progress through completion, errors and info.
 */
package mobi.oneway.sdk.common.bridge;

/**
 * 视频播放器的事件
 */
public enum MessageType {
    PREPARED, PROGRESS, COMPLETED, ERROR, INFO
}
