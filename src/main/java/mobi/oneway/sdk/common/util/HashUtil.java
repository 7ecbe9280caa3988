/*
 * Turns MD5 digests of strings, and SHA-256 digests of strings or whole files, into lowercase hex;
 * files are read fully into memory through FileUtil.readBytes.
 */
package mobi.oneway.sdk.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    /**
     * 字符串的 MD5 值 (十六进制)
     */
    public static String digest(String content) throws UnsupportedEncodingException {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must support MD5, so its absence is rethrown as an unchecked state
            // error instead of a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 字符串的 SHA-256 值 (十六进制)
     */
    public static String getHash(String content) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes("UTF-8")));
    }

    /**
     * 文件内容的 SHA-256 值 (十六进制)
     */
    public static String getHash(File file) throws NoSuchAlgorithmException, IOException {
        return toHex(MessageDigest.getInstance("SHA-256").digest(FileUtil.readBytes(file)));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x keeps the leading zero and treats the byte as unsigned, so 0x0a becomes "0a"
            // and -1 becomes "ff"; MD5 gives 32 characters and SHA-256 gives 64.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
