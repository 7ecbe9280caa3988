/*
 * Host resolution failure names: invalid host, unknown host, unexpected exception and timeout.
 */
package mobi.oneway.sdk.common.bridge;

public enum ResolveError {
    INVALID_HOST, UNKNOWN_HOST, UNEXPECTED_EXCEPTION, TIMEOUT
}
