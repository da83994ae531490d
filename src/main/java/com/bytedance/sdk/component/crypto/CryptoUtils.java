/*
 * Encrypts and decrypts strings with AES, carrying ciphertext as Base64 DEFAULT text and returning
 * null instead of throwing when a step fails. encryptAes and decryptAes get their cipher
 * transformation from decodeXor, which runs xorWithKey over a literal, and cache it in a static
 * field that both share. The IV variants pass the literal transformation and an IvParameterSpec
 * straight to Cipher. Each method turns the key string's bytes into the AES key, so those bytes
 * must number 16, 24 or 32 for init to succeed.
 */
package com.bytedance.sdk.component.crypto;

import android.text.TextUtils;
import android.util.Base64;

import com.bytedance.sdk.openadsdk.report.ExceptionReporter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加密
 */
public class CryptoUtils {

    /**
     * Shared by encryptAes and decryptAes: null until whichever of them runs first fills it
     * through decodeXor, then reused as is.
     */
    private static String transformation;

    /**
     * 对字符串做 Xor 变换
     */
    public static String decodeXor(String encode){
        byte[] decodesBytes = encode.getBytes();
        // One key slot per char, all zero except indices 4 to 6, so only the bytes at those
        // positions change and every other byte passes through unchanged; input shorter than 7
        // chars makes the stores below throw ArrayIndexOutOfBoundsException.
        int[] key =new int[encode.length()];
        key[4] = 6;
        key[5] = 1;
        key[6] = 1;
        decodesBytes = xorWithKey(decodesBytes, key);;
        return new String(decodesBytes) ;
    }

    /**
     * AES加密
     */
    public static String encryptAes(String string, String key) {
        try {
            // 创建密钥
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            // Lazy fill of the shared transformation; decryptAes runs the same check, so both use
            // one value once it is set.
            if(TextUtils.isEmpty(transformation)){
                transformation  = decodeXor("AES/CBC/PKCS5Padding");
            }
            // 创建加密器
            Cipher cipher = Cipher.getInstance(transformation);
            // 初始化加密器
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // UTF-8 is fixed here, so the ciphertext for a given text doesn't depend on the
            // device's default charset.
            byte[] byte_encode = string.getBytes("utf-8");
            byte[] byte_AES = cipher.doFinal(byte_encode);
            // 将加密后的数据转换为Base64字符串返回
            String AES_encode = Base64.encodeToString(byte_AES, Base64.DEFAULT);
            return AES_encode;
        } catch (Throwable e) {
            // Any failure, such as a key whose byte length is not a valid AES size, is reported
            // and turned into a null result.
            ExceptionReporter.report(e, "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4kfozpC/jk=", "esse", "XuAuhxqsfQ==", 39);
            e.getMessage();
            return null;
        }

    }


    /**
     * AES加密,（增加IV向量）
     *
     * @param string 要加密的
     * @param iv 加密向量
     * @param key 加密密钥
     */
    public static String encryptAesWithIv(String string, String iv, String key) {
        // 创建密钥
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        // The key spec is built before this try, so a null key throws out of the method instead of
        // returning null; the IV string's bytes must number 16, the AES block size, or init fails
        // and null is returned.
        try {
            // 创建加密器
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // 初始化加密器
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv.getBytes()));
            byte[] byte_encode = string.getBytes("utf-8");
            byte[] byte_AES = cipher.doFinal(byte_encode);
            // 将加密后的数据转换为Base64字符串返回
            String AES_encode = Base64.encodeToString(byte_AES, Base64.DEFAULT);
            return AES_encode;
        } catch (Throwable e) {
            ExceptionReporter.report(e, "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4kfozpC/jk=", "esse", "XuAuhxqsffCJXt9+rjI=", 60);
            e.getMessage();
            return null;
        }

    }
    /**
     * XORs byte i with key entry i modulo the key length, so a short key repeats; e.g. 5 data
     * bytes with key {0,3} change only bytes 1 and 3, each XORed with 3. Null or empty data or key
     * returns the data array itself; otherwise a new array is returned and the input is left as it
     * was. Applying the same key twice restores the input.
     */
    public static byte[] xorWithKey(byte[] data, int[] decodes) {
        if (data == null || data.length == 0 || decodes == null || decodes.length == 0) {
            return  data;
        }
        byte[] encryptedData = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Only the low 8 bits of each int key entry survive the byte cast.
            encryptedData[i] = (byte) (data[i] ^ decodes[i % decodes.length]);
        }

        return encryptedData;
    }
    /**
     * AES解密
     */
    public static String decryptAes(String string, String key) {
        // Null or empty input returns null before any Base64 decoding is tried.
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        try {
            // 将Base64字符串转换为字节数组
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            // 创建密钥
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            if(TextUtils.isEmpty(transformation)){
                transformation  = decodeXor("AES/CBC/PKCS5Padding");
            }
            // 创建解密器
            Cipher cipher = Cipher.getInstance(transformation);
            // 初始化解密器
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            bytes = cipher.doFinal(bytes);
            // The decrypted bytes are rebuilt into text with the platform default charset.
            return new String(bytes);
        } catch (Exception e) {
            ExceptionReporter.report(e, "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4kfozpC/jk=", "esse", "X+suhxqsfQ==", 129);
            return null;
        }
    }

    /**
     * AES解密（增加IV向量）
     *
     * @param string 要解密的字符串
     * @param iv 加密向量
     * @param key 加密密钥
     */
    public static String decryptAesWithIv(String string, String iv, String key) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        try {
            // 将Base64字符串转换为字节数组
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            // 创建密钥
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            // 创建解密器
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // 初始化解密器
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv.getBytes()));
            // A key or IV that differs from the one used to encrypt usually fails here with a
            // padding error, which is reported below and returned as null.
            bytes = cipher.doFinal(bytes);
            return new String(bytes);
        } catch (Throwable e) {
            ExceptionReporter.report(e, "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTDE4kfozpC/jk=", "esse", "X+suhxqsffCJXt9+rjI=", 88);
            e.getMessage();
            return null;
        }

    }
}
