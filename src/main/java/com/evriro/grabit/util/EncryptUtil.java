/*
 * Turns a plain password into a reversible encrypted form and back, marking encrypted values with
 * the TAIL suffix so that generate and decryption can tell the two apart. Encryption uses the DES
 * cipher keyed from KEY, and the cipher bytes are stored as Base64 text.
 */
package com.evriro.grabit.util;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 用来 加密和解密当前软件的密码
 */
public class EncryptUtil {

    // 默认密钥
    // 必须填写一个字符串作为密钥
    private static final String KEY = "grabitLineageKey";

    private static final String TAIL = "gbtepted";

    /**
     * 如果 传入的 password 已加密，则直接返回
     * 如果 传入的 password 未加密，则加密它并返回。
     */
    public static String generate(String password) {
        // Values already ending in TAIL are returned unchanged, so calling generate twice does not
        // encrypt twice; on any failure the input comes back as is.
        if (!isEncrypt(password)) {
            try {
                return toEncrypt(password) + TAIL;
            } catch (Exception e) {
                e.printStackTrace();
                return password;
            }
        }
        return password;
    }

    /**
     * 如果 传入的 password 已加密，则解密它并返回
     * 如果 传入的 password 未加密，则直接返回。
     */
    public static String decryption(String password) {
        if (isEncrypt(password)) {
            try {
                // replaceAll removes every occurrence of TAIL, not only the trailing one, before
                // the Base64 decoding.
                return toDecrypt(password.replaceAll(TAIL, ""));
            } catch (Exception e) {
                e.printStackTrace();
                return password;
            }
        }
        return password;
    }

    /**
     * true ： 已加密
     * false: 未加密
     */
    private static boolean isEncrypt(String password) {
        if (!StrUtil.isBlank(password) && password.endsWith(TAIL))
            return true;
        return false;
    }

    private static String toEncrypt(String password) throws Exception {

        SecureRandom random = new SecureRandom();
        // String.getBytes uses the platform default charset, for the key and the password alike,
        // so a value is only expected to round-trip between runs with the same default charset.
        DESKeySpec keySpec = new DESKeySpec(KEY.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("des");
        SecretKey secretKey = keyFactory.generateSecret(keySpec);

        Cipher cipher = Cipher.getInstance("des");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, random);

        byte[] cipherData = cipher.doFinal(password.getBytes());
        return Base64.getEncoder().encodeToString(cipherData);
    }

    private static String toDecrypt(String password) throws Exception {

        SecureRandom random = new SecureRandom();
        DESKeySpec keySpec = new DESKeySpec(KEY.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("des");
        SecretKey secretKey = keyFactory.generateSecret(keySpec);

        Cipher cipher = Cipher.getInstance("des");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, random);

        byte[] plainData = cipher.doFinal(Base64.getDecoder().decode(password));
        return new String(plainData);
    }

}
