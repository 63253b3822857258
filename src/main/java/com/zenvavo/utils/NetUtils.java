/*
 * Network helpers: whether a connected network exists, and a blocking GET that returns the
 * response body as text.
 */
package com.zenvavo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvavo.helpers.LoggerHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The body of a GET as UTF-8 text, or null when the request fails.
     */
    public static String downloadString(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // HttpURLConnection throws from getInputStream for statuses of 400 and above, so
                // those also give null; the connection is disconnected in every case.
                return IoUtils.readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            LoggerHelper.e(NetUtils.class, "download failed: " + url + " " + e.getMessage());
            return null;
        }
    }
}
