package mobi.oneway.sdk.common.bridge;

public enum ErrorCode {
    JSON_ERROR
}
