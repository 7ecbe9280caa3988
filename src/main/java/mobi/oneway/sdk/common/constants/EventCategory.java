/*
 * Category for broadcast events, with ACTION as its only value.
 */
package mobi.oneway.sdk.common.constants;

/**
 * 广播事件的类别
 */
public enum EventCategory {
    ACTION
}
