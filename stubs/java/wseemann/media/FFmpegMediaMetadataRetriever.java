// Stand-in for FFmpegMediaMetadataRetriever: reads a media file's duration with the system's ffprobe.
package wseemann.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_DURATION = "duration";

    private String mPath;

    public void setDataSource(String path) throws IllegalArgumentException {
        if (path == null || !new File(path).exists()) {
            throw new IllegalArgumentException("no such file: " + path);
        }
        mPath = path;
    }

    /** The duration in whole milliseconds for METADATA_KEY_DURATION; null for other keys or when unknown. */
    public String extractMetadata(String key) {
        if (!METADATA_KEY_DURATION.equals(key) || mPath == null) {
            return null;
        }
        String output = runFfprobe(mPath);
        if (output == null) {
            return null;
        }
        for (String line : output.split("\n")) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            try {
                double seconds = Double.parseDouble(line);
                return Long.toString(Math.round(seconds * 1000.0));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public void release() {
        mPath = null;
    }

    private static String runFfprobe(String path) {
        ProcessBuilder builder = new ProcessBuilder("ffprobe", "-v", "error",
                "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", path);
        try {
            Process process = builder.start();
            process.getOutputStream().close();
            String out = readAll(process.getInputStream());
            readAll(process.getErrorStream());
            int exit = process.waitFor();
            return exit == 0 ? out : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
