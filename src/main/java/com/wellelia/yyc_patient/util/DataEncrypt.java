/*
 * Hashes a string with MD5 over its UTF-8 bytes and returns the digest as 32 lowercase hex
 * characters. Both checked exceptions are rethrown unchecked, so callers never handle them.
 */
package com.wellelia.yyc_patient.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码加密：MD5，32位小写十六进制
 */
public class DataEncrypt {

    public static String encrypt(String data) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
            StringBuilder sbHex = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns a negative byte into 0 to 255, and %02x keeps the
                // leading zero, so 0x0a gives "0a", not "a".
                sbHex.append(String.format("%02x", b & 0xff));
            }
            return sbHex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
