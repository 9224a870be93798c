/*
 * Static helpers for HTTP downloads plus small string and URL utilities. get opens a response
 * stream with a new DefaultHttpClient, getBytes drains and closes that stream, and getBitmap
 * decodes the bytes; each of these three signals failure by returning null.
 * getNetworkContentAsString instead takes its client from MultiThreadedHttpClient with a Context
 * and reads the body as text. The remaining methods stand alone: a char-mirroring scheme around
 * Base64UrlSafe, an MD5 hex digest, random UUIDs and URL resolution.
 */
package com.talvito.news.newzealand.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {
    /**
     * Each MIN/MAX pair bounds an inclusive range of char codes. A char c inside a range maps to
     * MIN + MAX - c, so 50 becomes 49 + 56 - 50 = 55, and applying the map twice gives c back.
     */
    private static final int MIN_DIGIT = 49;
    private static final int MAX_DIGIT = 56;
    private static final int MIN_UPPER = 65;
    private static final int MAX_UPPER = 82;
    private static final int MIN_LOWER = 97;
    private static final int MAX_LOWER = 120;

    /**
     * The status code is not checked, so an error page body is returned like any other body. Null
     * means the request threw or the response had no entity. The caller must close the returned
     * stream.
     */
    public static InputStream get(String link) {
        InputStream in = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(link);
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                in = entity.getContent();
            }
        } catch (Exception e) {
        }
        return in;
    }

    /**
     * Reads in 1024-byte chunks and closes the stream on every path. If a read fails, the bytes
     * read so far are discarded and null is returned.
     */
    public static byte[] getBytes(String link) {
        InputStream in = get(link);
        if (in != null) {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
            byte[] buff = new byte[1024];
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            try {
                int n;
                while ((n = bufferedInputStream.read(buff)) != -1) {
                    bao.write(buff, 0, n);
                }
                byte[] bytes = bao.toByteArray();
                return bytes;
            } catch (Throwable e) {
                return null;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Also null when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getBitmap(String link) {
        Bitmap bitmap = null;
        try {
            byte[] bytes = getBytes(link);
            if (bytes != null)
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        return bitmap;
    }

    private static String encryptString(String str) {
        str = Base64UrlSafe.encode(str);
        StringBuffer sb = new StringBuffer();
        int lenStr = str.length();
        for (int i = 0; i < lenStr; i++) {
            char c = str.charAt(i);
            if ((c >= MIN_DIGIT) && (c <= MAX_DIGIT))
                sb.append((char) (MIN_DIGIT + MAX_DIGIT - c));
            else if ((c >= MIN_UPPER) && (c <= MAX_UPPER))
                sb.append((char) (MIN_UPPER + MAX_UPPER - c));
            else if ((c >= MIN_LOWER) && (c <= MAX_LOWER))
                sb.append((char) (MIN_LOWER + MAX_LOWER - c));
            else
                sb.append(c);
        }
        str = sb.toString();
        return str;
    }

    /**
     * Undoes the mirroring before Base64UrlSafe-decoding, which is the reverse of the encoding
     * order.
     */
    public static String decryptString(String str) {
        StringBuffer sb = new StringBuffer();
        int lenStr = str.length();
        for (int i = 0; i < lenStr; i++) {
            char c = str.charAt(i);
            if ((c >= MIN_DIGIT) && (c <= MAX_DIGIT))
                sb.append((char) (MIN_DIGIT + MAX_DIGIT - c));
            else if ((c >= MIN_UPPER) && (c <= MAX_UPPER))
                sb.append((char) (MIN_UPPER + MAX_UPPER - c));
            else if ((c >= MIN_LOWER) && (c <= MAX_LOWER))
                sb.append((char) (MIN_LOWER + MAX_LOWER - c));
            else
                sb.append(c);
        }
        str = sb.toString();
        return Base64UrlSafe.decode(str);
    }

    public static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    public static String getNetworkContentAsString(String url, Context context) {
        String result = null;
        HttpGet get = null;
        try {
            HttpClient client = MultiThreadedHttpClient.getHttpClient(context);
            get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            if (response != null) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toString(entity);
                }
            }
        } catch (Exception e) {
            // Aborting releases the request's connection so the client is not left holding it;
            // null is then returned.
            if (get != null)
                get.abort();
        }
        return result;
    }

    public static String md5(String input) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : messageDigest) {
                // Masking with 0xFF maps a negative byte into 0-255, and the loop pads to two
                // digits, so byte 10 becomes "0a". If MD5 is unavailable the empty string is
                // returned.
                String hex = Integer.toHexString(0xFF & digestByte);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static String generateUniqueID() {
        UUID uuid = UUID.randomUUID();
        String id = uuid.toString();
        return id;
    }

    /**
     * Uses java.net.URL resolution. A base path /news/index.html with relative img/a.jpg gives
     * /news/img/a.jpg on the same host, and an absolute relative replaces the base entirely.
     * Returns "" when either string cannot be parsed.
     */
    public static String relativeToAbsolute(String base, String relative) {
        String absoluteURL = "";
        try {
            URL baseUrl = new URL(base);
            URL absoluteUrl = new URL(baseUrl, relative);
            absoluteURL = absoluteUrl.toString();
        } catch (Exception e) {
        }
        return absoluteURL;
    }
}
