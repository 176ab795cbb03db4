package com.jalvirix.common.utils;

/**
 * 字节数组转十六进制字符串（AesCipher 加密结果）
 */
public class HexEncoder {

    public String encode(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The & 0xf discards sign bits of negative bytes; output is lowercase, two characters
            // per byte, so -1 becomes "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
