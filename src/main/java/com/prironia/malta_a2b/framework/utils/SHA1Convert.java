/*
 * Hashes text with SHA-1 and returns the hex form; the password update sends this instead of the
 * plain text.
 */
package com.prironia.malta_a2b.framework.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Convert
{
    /**
     * The SHA-1 digest of the UTF-8 text, as 40 lower-case hex digits.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
        {
            // The mask gives a value from 0 to 255, and %02x pads it, so 10 prints as "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
