/*
 * Encrypts text with AES in ECB mode with PKCS5 padding under a key written into the code, and
 * returns the ciphertext as a hex string through HexEncoder. It also reverses that with a key the
 * caller supplies, through HexDecoder. Both methods return null when their input is null.
 */
package com.jalvirix.common.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 算法工具类
 */
public class AesCipher {

    /** 采用 AES 算法加密 . */
    public static String encrypt(String content) throws Exception {
        String result = null;
        if (content != null && "REPLACE_WITH_KEY" != null) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec("REPLACE_WITH_KEY".getBytes("utf-8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] byteResult = cipher.doFinal(content.getBytes("utf-8"));
            result = new HexEncoder().encode(byteResult);
        }
        return result;
    }

    /** 采用 AES 算法解密 . */
    public static String decrypt(String content, String key) throws Exception {
        String result = null;
        if (content != null && key != null) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // AES accepts the key only when its UTF-8 bytes are 16, 24 or 32 long; any other
            // length makes init throw InvalidKeyException to the caller.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // The content must be hex in the form encrypt produces; a wrong key or altered data
            // makes doFinal throw, and the exception propagates.
            byte[] byteResult = cipher.doFinal(new HexDecoder().decode(content));
            result = new String(byteResult, "utf-8");
        }
        return result;
    }
}
