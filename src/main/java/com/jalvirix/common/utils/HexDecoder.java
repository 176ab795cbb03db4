package com.jalvirix.common.utils;

/**
 * 十六进制字符串转字节数组（AesCipher 解密输入），大小写均可
 */
public class HexDecoder {

    public byte[] decode(String hex) {
        // An odd length drops the last character: "abc" decodes to one byte. An empty string gives
        // an empty array.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            // Example: "7F" gives 7 << 4 | 15 = 127; "ff" gives 255, stored as byte -1.
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
