/*
 * Ad lifecycle event names, written in lowercase, unlike the other enums here.
 */
package mobi.oneway.sdk.common.bridge;

/**
 * 广告事件
 */
public enum EventType {
    ready, start, click, finish, close, error
}
