/*
 * Encrypts and decrypts with AES keyed from a password string. Whole files go through cryptFile in
 * AES/CFB/NoPadding, and short strings go through encrypt and decrypt in AES/CBC/PKCS5Padding,
 * carried as uppercase hex via bytesToHex and hexToBytes. Each call derives its key again through
 * deriveKey and starts its cipher from an IV of block-size zero bytes, so calls share no working
 * state.
 */
package com.jalvirix.common.dialog;

import android.os.Build;

import com.jalvirix.common.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
  public static final String TAG = AesCipher.class.getSimpleName();
  Runtime runtime = Runtime.getRuntime();

  public static byte[] key;

  /**
   * mode must be Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. The result is false for any other
   * mode or any exception, and the channels are still closed in finally.
   */
  public boolean cryptFile(int mode, String inputFileName, String outputFileName, String password) {
    boolean result = true;
    FileChannel in = null;
    FileChannel out = null;
    try {
      if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) return false;

      Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
      byte[] rawKey = deriveKey(password.getBytes());

      File inputFile = new File(inputFileName);
      File outputFile = new File(outputFileName);

      in = new RandomAccessFile(inputFile, "r").getChannel();
      out = new RandomAccessFile(outputFile, "rw").getChannel();

      SecretKeySpec secret = new SecretKeySpec(rawKey, "AES");
      LogManager.logTrace(TAG, "10时间=" + System.currentTimeMillis());
      cipher.init(mode, secret, new IvParameterSpec(new byte[cipher.getBlockSize()]));

      ByteBuffer buffer = ByteBuffer.allocate(1024);
      while (in.read(buffer) != -1) {
        buffer.flip();
        byte[] contentBytes = new byte[buffer.remaining()];
        buffer.get(contentBytes, 0, contentBytes.length);
        // Each read ends in its own doFinal, so every chunk restarts from the zero IV. CFB without
        // padding keeps lengths, so a 2500-byte file read as 1024, 1024 and 452 bytes gives 2500
        // output bytes.
        out.write(ByteBuffer.wrap(cipher.doFinal(contentBytes)));
        buffer.clear();
      }
      // Cuts off bytes left from a longer earlier output file, which opening in "rw" mode does not
      // remove.
      out.truncate(out.position());
    } catch (Exception e) {
      result = false;
    } finally {
      try {
        if (in != null) in.close();
        if (out != null) out.close();
        LogManager.logTrace(TAG, "11时间=" + System.currentTimeMillis());
      } catch (IOException e) {
      }
    }
    return result;
  }

  public String encrypt(String seed, String cleartext) {
    byte[] result = null;
    try {
      byte[] rawKey = deriveKey(seed.getBytes());
      result = encryptBytes(rawKey, cleartext.getBytes());
    } catch (Exception e) {
      e.printStackTrace();
    }
    // On failure result is still null, and bytesToHex turns that into an empty string rather than
    // null.
    return bytesToHex(result);
  }

  public String decrypt(String seed, String encrypted) {
    LogManager.logTrace(TAG,"decrypt="+key);
    try {
      byte[] rawKey = deriveKey(seed.getBytes());
      byte[] enc = hexToBytes(encrypted);
      byte[] result = decryptBytes(rawKey, enc);
      return new String(result);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Seeds SHA1PRNG with the bytes and has KeyGenerator draw a 128-bit key from it. On SDK 17 and
   * later the PRNG comes from the provider named "Crypto", and the call throws if that provider is
   * absent. encrypt and decrypt only round-trip when this yields the same key for the same seed.
   */
  private byte[] deriveKey(byte[] seed) throws Exception {
    KeyGenerator kgen;
    if (Build.VERSION.SDK_INT >= 17) {
      kgen = KeyGenerator.getInstance("AES");
      final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
      sr.setSeed(seed);
      kgen.init(128, sr);
    } else {
      kgen = KeyGenerator.getInstance("AES");
      final SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
      sr.setSeed(seed);
      kgen.init(128, sr);
    }

    SecretKey skey = kgen.generateKey();
    return skey.getEncoded();
  }

  private byte[] encryptBytes(byte[] raw, byte[] clear) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
    byte[] encrypted = cipher.doFinal(clear);
    return encrypted;
  }

  private byte[] decryptBytes(byte[] raw, byte[] encrypted) throws Exception {
    SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
    byte[] decrypted = cipher.doFinal(encrypted);
    return decrypted;
  }


  public String toHex(String txt) {
    return bytesToHex(txt.getBytes());
  }

  public String hexToString(String i_txt) {
    return new String(hexToBytes(i_txt));
  }

  /**
   * Reads two hex digits per byte, in either case: Integer.valueOf("FF", 16) is 255 and
   * byteValue() wraps it to -1. An odd last digit is dropped, and a non-hex pair throws
   * NumberFormatException.
   */
  public byte[] hexToBytes(String i_val) {
    byte[] m_b = new byte[i_val.length() / 2];

    for (int i = 0; i < m_b.length; i++) {
      m_b[i] = Integer.valueOf(i_val.substring(i * 2, i * 2 + 2), 16).byteValue();
    }
    return m_b;
  }

  public String bytesToHex(byte[] data) {
    String m_s = "";
    if (data != null && data.length > 0) {
      StringBuffer sb = new StringBuffer(data.length * 2);
      for (int i = 0; i < data.length; i++) {
        appendHex(sb, data[i]);
      }
      m_s = sb.toString();
    }
    return m_s;
  }

  private final static String HEX = "0123456789ABCDEF";

  /**
   * Masks after shifting because bytes are signed. For -1 (0xFF), b >> 4 is -1 and & 0x0f turns it
   * into 15, so both digits are "F".
   */
  private void appendHex(StringBuffer sb, byte b) {
    sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
  }
}
