package com.privilin.flutter_bluetooth.utils;

public final class StringUtils {

  private StringUtils() {

  }

  /**
   * "0a1B" becomes {0x0a, 0x1b}. Throws IllegalArgumentException on an odd length or a character
   * that is not a hex digit.
   */
  public static byte[] hexStrToBytes(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("odd length: " + hex);
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int high = Character.digit(hex.charAt(2 * i), 16);
      int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("not hex: " + hex);
      }
      bytes[i] = (byte) (high << 4 | low);
    }
    return bytes;
  }

  /**
   * {0x0a, 0x1b} becomes "0A1B"; null becomes "null".
   */
  public static String bytesToHexStr(byte[] bytes) {
    return toHex(bytes, "");
  }

  /**
   * {0x0a, 0x1b} becomes "0A 1B"; null becomes "null".
   */
  public static String bytesToHexStr2(byte[] bytes) {
    return toHex(bytes, " ");
  }

  private static String toHex(byte[] bytes, String separator) {
    if (bytes == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      if (sb.length() > 0) {
        sb.append(separator);
      }
      sb.append(String.format("%02X", b));
    }
    return sb.toString();
  }
}
