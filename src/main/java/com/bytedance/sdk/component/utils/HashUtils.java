/*
 * Turns a string into the lowercase hex text of its MD5 digest, or returns null for null input or
 * when the digest throws.
 */
package com.bytedance.sdk.component.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** MD5 hex digest of a string; null when it cannot be computed. */
public class HashUtils {
    public static String hash(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The 0xff mask stops negative bytes from sign-extending, so each byte prints as
                // exactly two hex digits: 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
