/*
 * Checks a file's contents against an expected MD5 hex string. It streams the file through
 * MessageDigest and compares the lowercase hex form of the digest without regard to case.
 */
package cn.jpush.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {

    private Md5Utils() {
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff stops sign extension and %02x pads, so byte 0x0f gives 0f and each
            // byte gives two hex chars.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Whether the file has the expected MD5 (any case); a null expectation always matches. */
    public static boolean matches(String expectedMd5, File file) {
        if (expectedMd5 == null) {
            return true;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return expectedMd5.equalsIgnoreCase(hex(md.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
