/*
 * Returns the WebView default user agent for the app context, or the JVM http.agent property if
 * reading it throws.
 */
package mobi.oneway.sdk.common.util;

import android.webkit.WebSettings;

import mobi.oneway.sdk.common.AppContextHolder;

public class UserAgent {
    public static String getUserAgent() {
        try {
            return WebSettings.getDefaultUserAgent(AppContextHolder.get());
        } catch (Exception e) {
            // Null when the property is not set.
            return System.getProperty("http.agent");
        }
    }
}
