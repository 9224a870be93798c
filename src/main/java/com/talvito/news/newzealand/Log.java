/*
 * Static logging calls for the app; every method body is empty, so calling them produces no
 * output.
 */
package com.talvito.news.newzealand;

public class Log {

    final private static String TAG = "News";

    public static void w(Object message) {
    }

    public static void w(Object message, Exception e) {
    }

    public static void d(Object message) {
    }

    public static void e(Object message) {
    }

    /**
     * Accepts any Throwable, whereas the two-argument w overload takes only an Exception.
     */
    public static void e(Object message, Throwable error) {
    }

    private static void t(Object message) {
    }

}
