/*
 * Regex helpers over raw HTML text: collecting img src values, reading the first base href, and
 * turning a URL into a filename-safe string. Tag matching is case-insensitive, and only quoted
 * attribute values are recognised.
 */
package com.talvito.news.newzealand.network;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfflineImageParser {
    private static final Pattern IMAGE_PATTERN = Pattern.compile(
            "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern BASE_URL_PATTERN = Pattern.compile(
            "<base[^>]+href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
            Pattern.CASE_INSENSITIVE);
    private static final String FILE_CHARS = "|\\?*<\":>+[]/'";

    /**
     * Replaces each character found in FILE_CHARS with '_', so "a/b?c" becomes "a_b_c"; the length
     * is unchanged.
     */
    public static String urlToFile(String url) {
        StringBuffer result = new StringBuffer();
        int len = url.length();
        for (int i = 0; i < len; i++) {
            char c = url.charAt(i);
            if (FILE_CHARS.indexOf(c) != -1)
                result.append('_');
            else
                result.append(c);
        }
        return result.toString();
    }

    /**
     * Returns every quoted src value in document order, duplicates included, or an empty array
     * when none match.
     */
    public static String[] getAllImageLinks(String html) {
        ArrayList<String> links = new ArrayList<String>();
        try {
            Matcher m = IMAGE_PATTERN.matcher(html);
            while (m.find()) {
                if (m.groupCount() > 0) {
                    String link = m.group(1);
                    if (link != null)
                        links.add(link);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return links.toArray(new String[links.size()]);
    }

    /**
     * Only the first base tag counts; the result is null when there is none.
     */
    public static String getBaseURL(String html) {
        String baseUrl = null;
        try {
            Matcher m = BASE_URL_PATTERN.matcher(html);
            if (m.find()) {
                if (m.groupCount() > 0) {
                    baseUrl = m.group(1);
                }
            }
        } catch (Exception e) {
        }
        return baseUrl;
    }
}
