/*
 * Player failure names, for a missing video view or an unsupported API level.
 */
package mobi.oneway.sdk.common.bridge;

public enum PlayerError {
    VIDEOVIEW_NULL, API_LEVEL_ERROR
}
