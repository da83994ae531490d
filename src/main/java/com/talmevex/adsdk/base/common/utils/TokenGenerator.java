/*
 * Builds a 48-character token from a key. A 16-digit random nonce is appended to the key, the
 * result is hashed with MD5 into 32 lowercase hex characters, and the hash and nonce are
 * interleaved so each nonce digit sits between a pair of hash characters. md5Hex returns null if
 * hashing fails, and generateSignedToken then returns that null.
 */
package com.talmevex.adsdk.base.common.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Utility class for generating signed tokens from a key and a random nonce
 */
public final class TokenGenerator
{
    /**
     * The length of the expected appended nonce
     */
    private static final int nonceLength = 16;

    private static final String MD5_ALG = "MD5";
    private static final String UTF8_ENCODING = "UTF-8";
    private static String md5Hex(String key)
    {
        String hexVal = null;
        byte[] hashBytes = null;

        try
        {
            MessageDigest digester = MessageDigest.getInstance(MD5_ALG);
            digester.update(key.getBytes(UTF8_ENCODING));
            hashBytes = digester.digest();
        }
        catch (UnsupportedEncodingException ignored) { }
        catch (NoSuchAlgorithmException ignored) { }

        if (hashBytes != null && hashBytes.length > 0)
        {
            StringBuilder hash = new StringBuilder();
            for (byte hashByte : hashBytes)
            {
                int b = hashByte & 0xff;
                // Values of 0x0F or below get a leading zero, so each byte always takes two hex
                // characters. Example: 0x0a becomes "0a".
                if (b <= 0x0F)
                {
                    hash.append('0');
                }
                hash.append(Integer.toHexString(b));
            }
            hexVal = hash.toString().toLowerCase();
        }
        return hexVal;
    }

    public static String generateSignedToken(String signingKey)
    {
        Random random = new SecureRandom();
        StringBuilder nonce = new StringBuilder(nonceLength);
        // Each value is below 99,999,999, so the two together give 2 to 16 digits. Example: 4521
        // and 73 give "452173", which is padded with ten zeros to reach 16.
        nonce.append(random.nextInt(99999999)).append(random.nextInt(99999999));
        while (nonce.length() < nonceLength)
        {
            nonce.append('0');
        }
        if (nonce.length() > nonceLength)
        {
            nonce.delete(nonceLength, nonce.length());
        }

        String keyToHash = signingKey + nonce.toString();
        String hashString = TokenGenerator.md5Hex(keyToHash);

        // This catches the null that md5Hex returns on failure.
        if (StringUtils.isEmpty(hashString)) {return hashString;}

        char[] chars = new char[nonceLength * 3];
        // Positions go hash, nonce, hash in 16 groups of three, and i/3 picks the group. Example:
        // i=4 is group 1, type 1, so nonce digit 1; i=5 is type 2, so hash character 3.
        for (int i = 0; i < chars.length; i++)
        {
            int idx = i / 3; // source index
            int mod = i % 3; // character type (0: hash, 1: nonce, 2: hash)
            if (mod == 0)
            {
                chars[i] = hashString.charAt(idx * 2);
            }
            else if (mod == 2)
            {
                chars[i] = hashString.charAt((idx * 2) + 1);
            }
            else
            {
                chars[i] = nonce.charAt(idx);
            }
        }

        return new String(chars);
    }
}
