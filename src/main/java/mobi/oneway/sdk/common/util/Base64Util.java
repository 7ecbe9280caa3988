/*
 * Converts between text and the Base64 form of its UTF-8 bytes, without line breaks.
 */
package mobi.oneway.sdk.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class Base64Util {
    public static String encode(String source) throws UnsupportedEncodingException {
        // NO_WRAP keeps the output on a single line, so "hi" encodes to aGk=.
        return Base64.encodeToString(source.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    public static String decode(String content) {
        // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(content, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
