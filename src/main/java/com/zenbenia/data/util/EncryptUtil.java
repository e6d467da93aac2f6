/*
 * Encrypts text with AES and renders it as single-line Base64: encrypt turns key and text into
 * UTF-8 bytes and runs one cipher pass, and encryptLog supplies a fixed key and encodes the
 * result.
 */
package com.zenbenia.data.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具类
 */

public class EncryptUtil {

    private static final String TAG = "EncryptUtil";

    /**
     * AES/ECB/PKCS7模式加密
     *
     * @param encryptSource 加密源
     * @param key           加密key
     * @return 加密后字节数组
     */
    public static byte[] encrypt(String encryptSource, String key) {
        try {
            // The UTF-8 key must be 16, 24 or 32 bytes, else init throws InvalidKeyException,
            // caught below.
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            byte[] plainBytes = encryptSource.getBytes(StandardCharsets.UTF_8);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // Padding adds 1 to 16 bytes, so 20 plain bytes give 32 cipher bytes and empty text
            // gives 16.
            return cipher.doFinal(plainBytes);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            EsLog.d(TAG, "encrypt", e);
        }
        return null;
    }

    public static String encryptLog(String remains) {
        return Base64.encodeToString(EncryptUtil.encrypt(remains,
                "YOUR_AES_KEY_16B"), Base64.NO_WRAP);
    }
}
