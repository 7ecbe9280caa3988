package mobi.oneway.sdk.common.bridge;

/**
 * 下载确认 (弹窗) 的事件
 */
public enum UnitAction {
    DOWNLOAD_CONFIRM_SHOWN, DOWNLOAD_CONFIRM_CLOSED
}
