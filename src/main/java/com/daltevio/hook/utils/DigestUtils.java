/*
 * Turns a secret key, a pCode and an embed code into a URL-encoded signature string.
 * computeSignature joins the three with a fixed numeric suffix and hashes the text with SHA-256
 * through computeHash. It then Base64-encodes the digest and URL-encodes the first 43 characters.
 */
package com.daltevio.hook.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    private final static String THELOKISECRETKEY = "YOUR_SIGNING_SECRET";

    private static final String SHA_256 = "SHA-256";

    public static String computeSignature(String pCode, String embedCode) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String toSign = THELOKISECRETKEY + pCode + embedCode;
        toSign += "100000000000";
        // A 32-byte digest Base64-encodes to 43 characters when padding is off. Because NO_WRAP is
        // not set, a trailing newline follows. substring(0, 43) keeps exactly the digest
        // characters, and URLEncoder then turns any '+' or '/' into percent escapes.
        String hash = Base64.encodeToString(computeHash(toSign), Base64.NO_PADDING);
        return java.net.URLEncoder.encode(hash.substring(0, 43), "UTF-8");
    }

    private static byte[] computeHash(String content)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance(SHA_256);
        md.reset();
        byte[] buffer = content.getBytes();
        md.update(buffer);
        return md.digest();
    }
}
