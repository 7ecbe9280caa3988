/*
 * Turns a byte count into a short readable size in binary units with one decimal.
 */
package mobi.oneway.sdk.common.util;

import java.util.Locale;

/**
 * 文件大小的显示，如 1.5MB
 */
public class SizeFormatter {
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        // For example, 512 gives "512B", 1536 gives "1.5KB" and 1572864 gives "1.5MB"; Locale.US
        // keeps the decimal separator a dot.
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024));
    }
}
