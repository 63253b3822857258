// Stand-in for the onix image downloader: loads images off the UI thread (HTTP, file or asset), with an optional disk cache.
package com.onix.android.imagedownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ImageDownloader {
    private static final String TAG = "ImageDownloader";
    private static final int THREADS = 3;
    private static final int TIMEOUT_MS = 15000;

    private final Context mContext;
    private final ExecutorService mPool = Executors.newFixedThreadPool(THREADS);
    private volatile boolean mDiskCache;

    public ImageDownloader(Context context) {
        mContext = context;
    }

    public void enableDiskCache(boolean enable) {
        mDiskCache = enable;
    }

    /**
     * Loads url into view; a later call for the same view wins. On failure the load is tried again
     * up to retries more times.
     */
    public void loadImage(final ImageView view, final String url, final int retries) {
        if (view == null) {
            return;
        }
        view.setTag(url);
        view.setImageDrawable(null);
        if (url == null || mPool.isShutdown()) {
            return;
        }
        try {
            mPool.execute(new Runnable() {
                @Override
                public void run() {
                    load(view, url, retries);
                }
            });
        } catch (RejectedExecutionException e) {
            // finalizeLoader was called meanwhile.
        }
    }

    public void finalizeLoader() {
        mPool.shutdownNow();
    }

    private void load(final ImageView view, final String url, int retries) {
        Bitmap bitmap = null;
        for (int attempt = 0; attempt <= retries && bitmap == null; attempt++) {
            if (!url.equals(view.getTag()) || Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                bitmap = fetch(url);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "attempt " + (attempt + 1) + " failed for " + url + ": " + e);
            }
        }
        if (bitmap == null) {
            return;
        }
        final Bitmap result = bitmap;
        view.post(new Runnable() {
            @Override
            public void run() {
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(result);
                }
            }
        });
    }

    private Bitmap fetch(String url) throws IOException {
        File cached = mDiskCache ? cacheFile(url) : null;
        if (cached != null && cached.isFile()) {
            byte[] data = readAll(new FileInputStream(cached));
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                return bitmap;
            }
            cached.delete();
        }

        byte[] data;
        boolean remote = url.startsWith("http://") || url.startsWith("https://");
        if (remote) {
            data = download(url);
        } else {
            data = readLocal(url);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        if (cached != null && remote) {
            writeCache(cached, data);
        }
        return bitmap;
    }

    private File cacheFile(String url) {
        File dir = new File(mContext.getCacheDir(), "images");
        return new File(dir, String.valueOf(url.hashCode()));
    }

    private void writeCache(File file, byte[] data) {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        File tmp = new File(dir, file.getName() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(data);
            out.close();
            out = null;
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (IOException e) {
            Log.w(TAG, "could not cache " + file + ": " + e);
            tmp.delete();
        } finally {
            closeQuietly(out);
        }
    }

    private byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** A file path; a relative path that names no file is looked up in the app's assets. */
    private byte[] readLocal(String path) throws IOException {
        File file = new File(path);
        if (file.isFile()) {
            return readAll(new FileInputStream(file));
        }
        if (!file.isAbsolute()) {
            return readAll(mContext.getAssets().open(path));
        }
        throw new IOException("no such file: " + path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            closeQuietly(in);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
