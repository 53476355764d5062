/*
 * Hashes UTF-8 text with MD5 or SHA-256 and writes the digest as lower-case hex.
 */
package eu.midetec.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Lower-case hex digests of UTF-8 text, as the sign-in requests send them
public class EncodingUtils {
    public static String MD5Encoding(String text) throws NoSuchAlgorithmException {
        return hexDigest("MD5", text);
    }

    public static String SHA256Encoding(String text) throws NoSuchAlgorithmException {
        return hexDigest("SHA-256", text);
    }

    private static String hexDigest(String algorithm, String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
