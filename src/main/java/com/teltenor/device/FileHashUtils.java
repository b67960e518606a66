/*
 * Computes MD5 digests of a UTF-8 string or of a whole file and renders them as lowercase hex. The
 * file variant streams the file in 8 KB chunks, so it is never loaded whole, and it closes the
 * stream on every path.
 */
package com.teltenor.device;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileHashUtils {
    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // "%02x" keeps leading zeros, so each byte gives exactly two characters and a 16-byte
            // digest always yields 32.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String md5(String text) {
        try {
            // A null text throws inside the try and returns null.
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    /** 文件不存在或读取失败时返回null */
    public static String fileMd5(String path) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return hex(md.digest());
        } catch (Exception e) {
            Logger.warn("md5 of " + path + " failed: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
