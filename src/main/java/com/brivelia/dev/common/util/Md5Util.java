/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB chunks, so large files are
 * never loaded whole.
 */
package com.brivelia.dev.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

    /** Lower-case hex md5 of the file, "" when it can't be read. */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff makes the byte unsigned, so each byte gives exactly two hex
                // digits: -1 becomes "ff", 10 becomes "0a", and the 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            Utils.closeIO(in);
        }
    }
}
