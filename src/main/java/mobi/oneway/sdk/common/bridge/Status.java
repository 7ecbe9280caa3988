/*
 * Marks whether an asynchronous request completed or failed.
 */
package mobi.oneway.sdk.common.bridge;

/**
 * 异步请求的结果事件
 */
public enum Status {
    COMPLETE, FAILED
}
