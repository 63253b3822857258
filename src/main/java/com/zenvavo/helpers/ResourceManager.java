/*
 * Builds the app's folder paths under its private files directory, plus the public camera folder,
 * and creates each folder on every request so callers can write to the returned path straight
 * away. It also unpacks zip archives into a folder and copies files. Both go through one shared
 * stream copy, which closes the output but leaves the input to its caller.
 */
package com.zenvavo.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's folders, each ending in "/" and created when asked for.
 */
public class ResourceManager {

    private static String folder(String path) {
        // The mkdirs result is ignored, so the path is returned even when the folder could not be
        // made.
        new File(path).mkdirs();
        return path;
    }

    public static String getDataFolder(Context context) {
        return folder(context.getFilesDir().getAbsolutePath() + "/data/");
    }

    public static String getTempFolder(Context context) {
        return folder(getDataFolder(context) + "temp/");
    }

    /**
     * The saved movies of the gallery, each with its ".jpg" thumbnail.
     */
    public static String getVideoFolder(Context context) {
        return folder(getDataFolder(context) + "videos/");
    }

    public static String getVideoPreviewFolder(Context context) {
        return folder(getDataFolder(context) + "previews/");
    }

    public static String getVideoPostersFolder(Context context) {
        return folder(getDataFolder(context) + "posters/");
    }

    public static String getVideoResultFolder(Context context) {
        return folder(getDataFolder(context) + "result/");
    }

    /**
     * The device's camera roll.
     */
    public static String getCameraVideoFolder() {
        return folder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/");
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void unpackZip(Context context, String zipFile, String destPath) throws IOException {
        // Comparing canonical paths rejects entries that resolve outside the target, e.g. with
        // dest /x/data an entry ../y becomes /x/y and throws; files written before the throw
        // remain.
        File dest = new File(folder(destPath)).getCanonicalFile();
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dest, entry.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(dest.getPath() + File.separator)) {
                    throw new IOException("zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    // copy closes only the output, which keeps the zip stream open for the next
                    // entry.
                    copy(zip, new FileOutputStream(out));
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Returns false when the copy failed.
     */
    public static boolean copyFile(File src, File dst) {
        // The input is closed in finally and copy closes the output, so both streams are closed
        // whether the copy succeeds or fails.
        try {
            InputStream in = new FileInputStream(src);
            try {
                copy(in, new FileOutputStream(dst));
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            LoggerHelper.e(ResourceManager.class, "copy failed: " + e.getMessage());
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read signals the end of the stream with -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
