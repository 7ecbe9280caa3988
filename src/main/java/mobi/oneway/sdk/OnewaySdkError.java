/*
 * Error kinds reported to the host app through AdMonitor.onSdkError, together with a message.
 */
package mobi.oneway.sdk;

/**
 * 报给宿主应用的 SDK 错误
 */
public enum OnewaySdkError {
    INITIALIZE_FAILED, INTERNAL_ERROR, CAMPAIGN_NO_FILL, SHOW_ERROR, VIDEO_PLAYER_ERROR
}
