/*
 * Turns the hex key or IV text of a playlist into bytes and decrypts segment data with
 * javax.crypto. Both methods return null instead of throwing, so callers test a single value.
 */
package app.hls.proxy;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 helpers for HLS segments encrypted with METHOD=AES-128 (AES in CBC mode).
 */
public class CryptoUtils {

    /**
     * Hex text to bytes, for example "0a1f" gives {0x0a, 0x1f}. Odd length or a non-hex
     * character gives null.
     */
    public static byte[] hexToBytes(String hex) {
        // Both checks keep the input to whole bytes: "abc" has an odd length and gives null before
        // anything is allocated.
        if (hex.length() % 2 != 0) return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) return null;
            // For "1f", high is 1 and low is 15, giving 0x1f, which is 31.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Decrypts data with the transformation, for example "AES/CBC/PKCS5PADDING" for the last
     * chunk of a segment and "AES/CBC/NOPADDING" for the chunks before it. Any failure, including
     * a missing key or IV, gives null.
     */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data, String transformation) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // A key that is not 16, 24 or 32 bytes long, or a CBC IV that is not 16 bytes, makes
            // init throw and so yields null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
