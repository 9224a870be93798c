package com.talvito.news.newzealand.network;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * URL-safe Base64 of a string's UTF-8 bytes.
 */
public class Base64UrlSafe {

    public static String encode(String str) {
        return Base64.getUrlEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String str) {
        return new String(Base64.getUrlDecoder().decode(str), StandardCharsets.UTF_8);
    }
}
