package com.alnoro.wrenda.commonlibrary.tools;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashUtils {
    final static char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    private static String toHex(byte[] data) {
        final StringBuilder r = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i += 1) {
            byte b = data[i];
            // Masking before the shift drops sign extension, so byte 0xAB gives 'a' then 'b'; each
            // byte always yields two lowercase hex chars.
            r.append(digits[(b & 0xf0) >>> 4]);
            r.append(digits[b & 0x0f]);
        }
        return r.toString();
    }

    /**
     * @param fileName
     *            The path of the file.
     * @return The cleaned-up hash string. <br/>
     *         NULL value if failed on hash value generation.
     */
    public static String getFileHash(String fileName) {
        return getFileHash(fileName, "MD5");
    }

    /**
     *
     * @param fileName
     *            The path of the file.
     * @param hashtype
     *            The type of hash.
     *            <li/>"MD5"
     * @return The cleaned-up hash string. <br/>
     *         NULL value if failed on hash value generation.
     */
    public static String getFileHash(String fileName, String hashtype) {
        InputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            String humanReadableString = getStreamHash(fis, hashtype);
            return humanReadableString;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        // Reached when the file cannot be opened or read, or the algorithm is unknown.
        return null;
    }

    /**
     *
     * @param is
     *            The InputStream.
     * @param hashtype
     *            The type of hash.
     *            <li/>"MD5"
     * @return The cleaned-up hash string. <br/>
     *         NULL value if failed on hash value generation.
     */
    public static String getStreamHash(InputStream is, String hashtype) {
        byte[] buffer = new byte[4096];
        int bytes_read;

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(is);
            MessageDigest d = MessageDigest.getInstance(hashtype);
            // Stops at the first read returning 0 or -1; only the bytes read are hashed.
            while ((bytes_read = bis.read(buffer)) > 0) {
                d.update(buffer, 0, bytes_read);
            }
            final String s = toHex(d.digest());
            return s;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    // Closing the buffer also closes the caller's stream.
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Gets the ENCODED string.
     * @param source The plain text like "myDog"
     * @return The cleaned-up hex-ed string.
     */
    public static String getStringHash(String source) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text can hash differently
            // across devices. A null source throws here and ends up as null.
            byte[] retbyte = digester.digest(source.getBytes());
            return toHex(retbyte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
