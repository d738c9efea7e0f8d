/*
 * Hashes a string to hex with SHA-1; digest is an instance method, so callers make a SHA first.
 */
package com.tencent.ysdk.shell.libware.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA {
    /**
     * The SHA-1 of the UTF-8 bytes of text, as 40 lower-case hex digits.
     */
    public String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns the byte unsigned, so -1 prints ff; %02x pads 10 to 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
