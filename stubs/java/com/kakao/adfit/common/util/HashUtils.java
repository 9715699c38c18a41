// Stand-in for the AdFit SDK's HashUtils: a message digest in lower-case hex.
package com.kakao.adfit.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static String hash(String text, String algorithm) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lower-case hex digits, for example -1 gives ff.
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
