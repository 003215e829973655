// Stand-in for io.jsync's CryptoUtils (the io.jsync library is served by no registry here).
package io.jsync.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CryptoUtils() {
    }

    /**
     * HMAC-SHA1 of data (UTF-8) keyed with key (UTF-8), as 40 lowercase hex digits.
     */
    public static String calculateHmacSHA1(String data, String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        if (keyBytes.length == 0) {
            // SecretKeySpec rejects an empty key. HMAC pads the key with zero bytes to the block
            // size, so one zero byte gives exactly the HMAC of the empty key.
            keyBytes = new byte[1];
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA1"));
            return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 is not available", e);
        }
    }

    static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
