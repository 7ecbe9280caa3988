/*
 * Holds a single HTTP failure name, used when response headers cannot be mapped.
 */
package mobi.oneway.sdk.common.bridge;

public enum HttpError {
    MAPPING_HEADERS_FAILED
}
