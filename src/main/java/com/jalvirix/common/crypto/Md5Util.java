package com.jalvirix.common.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具类（密码在提交前做MD5）
 */
public class Md5Util {

    /** 返回 UTF-8 字节的MD5，32位小写十六进制. */
    public static String md5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null content throws NullPointerException here. MD5 and UTF-8 are required on every
            // Java platform, so the catches below are not expected to run.
            byte[] bytes = digest.digest(content.getBytes("utf-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Two hex digits per byte, high nibble first. Masking with 0xf drops sign
                // extension, so byte -1 (0xff) gives "ff". forDigit yields lower case.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
