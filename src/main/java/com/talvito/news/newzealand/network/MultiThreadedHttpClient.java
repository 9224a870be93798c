/*
 * Lazily builds one Apache HttpClient and returns that same instance on every call.
 */
package com.talvito.news.newzealand.network;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * One HttpClient shared by the threads that download images and pages.
 */
public class MultiThreadedHttpClient {

    private static HttpClient httpClient;

    /**
     * synchronized so that concurrent first calls cannot build two clients.
     */
    public static synchronized HttpClient getHttpClient(Context context) {
        if (httpClient == null) {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
            // The pooling manager lets several threads use the client at once; by default it
            // allows 2 connections per route and 20 in total.
            httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(schemeRegistry));
        }
        return httpClient;
    }
}
