/*
 * Lists the ways an ad can end, reported through AdMonitor's finish and close callbacks.
 */
package mobi.oneway.sdk;

/**
 * 广告结束或关闭的方式
 */
public enum OnewayAdCloseType {
    ERROR, COMPLETED, SKIPPED
}
