/*
 * Small stream and file helpers: reading an asset or stream fully as UTF-8 text, closing the parts
 * of a download in one call, and deleting a folder tree.
 */
package com.zenvavo.utils;

import android.content.Context;

import com.zenvavo.helpers.LoggerHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class IoUtils {

    /**
     * The asset's text, or null when it can't be read.
     */
    public static String getStringFromAssets(Context context, String path) {
        try {
            return readText(context.getAssets().open(path));
        } catch (IOException e) {
            LoggerHelper.e(IoUtils.class, "asset unreadable: " + path);
            return null;
        }
    }

    /**
     * Reads a stream to its end as UTF-8 text and closes it.
     */
    static String readText(InputStream in) throws IOException {
        // The whole stream is buffered before decoding, so multi-byte characters split across
        // reads still decode correctly; the stream is closed even when a read fails.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Closes what a download opened, any of which may be null.
     */
    public static void close(OutputStream out, InputStream in, HttpURLConnection connection) {
        try {
            if (out != null) out.close();
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
        if (connection != null) connection.disconnect();
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static boolean deleteDir(File dir) {
        // listFiles gives null for a plain file or a missing path, so the recursion stops there.
        // Children are deleted before their folder because a non-empty folder cannot be deleted,
        // and only the result of the top delete is returned, which is false for a missing path.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }
}
