/*
 * Failure names covering JSON parsing, connectivity, file access and whether caching is already
 * running.
 */
package mobi.oneway.sdk.common.bridge;

public enum ErrorCode {
    JSON_ERROR, NO_INTERNET, FILE_IO_ERROR, FILE_NOT_FOUND, NOT_CACHING, ALREADY_CACHING
}
