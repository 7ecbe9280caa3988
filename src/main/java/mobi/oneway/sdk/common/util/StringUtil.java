/*
 * String helpers that wrap an array as a list and format download progress through SizeFormatter.
 */
package mobi.oneway.sdk.common.util;

import java.util.Arrays;
import java.util.List;

public class StringUtil {
    /**
     * The list is a fixed-size view backed by the array, so add and remove throw.
     */
    public static List<String> toList(String[] values) {
        return Arrays.asList(values);
    }

    /**
     * 下载进度，如 1.5MB/3.0MB
     */
    public static String formatProgress(int done, int total) {
        // For example, done 1536 and total 3072 give "1.5KB/3.0KB".
        return SizeFormatter.format(done) + "/" + SizeFormatter.format(total);
    }
}
