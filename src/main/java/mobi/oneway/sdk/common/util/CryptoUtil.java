/*
 * encrypt and decrypt build their cipher through the same helper, so text encrypted with a given
 * token and publishId decrypts only with that same pair.
 */
package mobi.oneway.sdk.common.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 与 Web 应用交换数据的加解密：AES/CBC，密钥取 token 的 MD5，向量取 publishId 的 MD5，密文为 Base64
 */
public class CryptoUtil {
    public static String encrypt(String source, String token, String publishId) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, token, publishId).doFinal(source.getBytes("UTF-8"));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The arguments come in the order content, publishId, token, unlike encrypt; both pass them on
     * to cipher in the same roles, so the key and IV match.
     */
    public static String decrypt(String content, String publishId, String token) throws Exception {
        byte[] data = cipher(Cipher.DECRYPT_MODE, token, publishId).doFinal(Base64.decode(content, Base64.NO_WRAP));
        return new String(data, "UTF-8");
    }

    /**
     * MD5 yields 16 bytes, which gives an AES-128 key and the 16-byte IV that CBC needs; digest
     * resets the MessageDigest, so one instance serves for both, and each call creates a new
     * Cipher.
     */
    private static Cipher cipher(int mode, String token, String publishId) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(md5.digest(token.getBytes("UTF-8")), "AES"),
                new IvParameterSpec(md5.digest(publishId.getBytes("UTF-8"))));
        return cipher;
    }
}
