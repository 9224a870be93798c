/*
 * Encodes a string's UTF-8 bytes as URL-safe Base64 on one line, and decodes such text back to a
 * string.
 */
package com.talvito.news.newzealand.network;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * URL-safe Base64 of a string's UTF-8 bytes.
 */
public class Base64UrlSafe {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(String str) {
        return Base64.encodeToString(str.getBytes(UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decode(String str) {
        // Invalid Base64 makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(str, Base64.URL_SAFE), UTF_8);
    }
}
