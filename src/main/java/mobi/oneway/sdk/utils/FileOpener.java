/*
 * Subclass of ExternalUrlHandler that adds no members of its own.
 */
package mobi.oneway.sdk.utils;

import mobi.oneway.sdk.common.util.ExternalUrlHandler;

public class FileOpener extends ExternalUrlHandler {
}
