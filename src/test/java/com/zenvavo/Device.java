/*
 * Test helpers that set up the app's surroundings under Robolectric: a reset content server, a
 * billing service that answers the app's bind intent, real media lengths and first frames read
 * with the ffmpeg tools, and a MediaStore that the resolver handles itself. Tests usually set
 * these up first and then call startApp. They drive the app with waitFor, idleFor, showingDialogs
 * and nextStarted, which run the main looper while the app's background threads work.
 */
package com.zenvavo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.BillingStandIn;
import com.zenvavo.activities.StartActivity;

import contentserver.ContentServer;

import wseemann.media.FFmpegMediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does for the tests what the device and its Play Store do for the app: runs the content server
 * stand-in, offers the billing stand-in to bindService, knows the media files' real lengths and
 * first frames (through Debian's ffprobe and ffmpeg), and lets the app's threads and loopers run.
 */
public final class Device {

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The content server stand-in, reset to its defaults. */
    public static ContentServer server() {
        // Each call resets the server, so state from an earlier test does not carry over.
        ContentServer server = ContentServer.start();
        server.reset();
        return server;
    }

    /** Offers the Play billing stand-in to bindService, as the device's Play Store would. */
    public static BillingStandIn offerPlayBilling() {
        BillingStandIn billing = new BillingStandIn();
        // Matches the bind action and the Play package, so a bindService with this intent is
        // answered by the returned billing object through the shadow application.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }

    /** Gives Robolectric's MediaPlayer each media file's real length, as the device would. */
    public static void knowMediaLengths() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = sourcePath(source);
            // Resource URIs are mapped to the tune's source file music.ogg, so its length can be
            // read.
            if (path.startsWith("android.resource://")) {
                path = new File("src/main/res/raw/music.ogg").getAbsolutePath();
            }
            int length = lengthMs(path);
            // A length that cannot be read gives no media info rather than a zero length.
            return length < 0 ? null : new ShadowMediaPlayer.MediaInfo(length, 0);
        });
    }

    /**
     * The app (targeting SDK 28, legacy storage) registers files in MediaStore by their path
     * (_data), as devices allow such apps; Robolectric's SDK 35 MediaStore refuses it, so the
     * resolver keeps the inserted rows instead.
     */
    public static void legacyMediaStore() {
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    /** Gives Robolectric's MediaMetadataRetriever a video's real length and first frame. */
    public static void knowVideo(String path) throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(lengthMs(path)));
        File frame = File.createTempFile("frame", ".png");
        // Writes the first frame as a PNG with ffmpeg, overwriting the temp file, then decodes it
        // for the retriever.
        run("ffmpeg", "-y", "-loglevel", "error", "-i", path, "-frames:v", "1", frame.getPath());
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        ShadowMediaMetadataRetriever.addFrame(path, 1, bitmap); // the time Robolectric's getFrameAtTime() looks up
    }

    private static String sourcePath(DataSource source) {
        try {
            // The path sits in a private field of DataSource, so it is read by reflection; if the
            // field is missing, the test fails with IllegalStateException.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A media file's length in ms, read with ffprobe by the retriever stand-in; -1 when it can't be read. */
    public static int lengthMs(String path) {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration and a file the retriever rejects both give -1; the retriever is
            // released in every case.
            return ms == null ? -1 : Integer.parseInt(ms);
        } catch (IllegalArgumentException e) {
            return -1;
        } finally {
            retriever.release();
        }
    }

    /** Makes a test clip with ffmpeg: a solid colour with a tone, at 640x480 like the camera's. */
    public static File makeClip(File file, int seconds, String colour) throws Exception {
        file.getParentFile().mkdirs();
        // e.g. seconds 3 and colour red give a 640x480 red clip at 30 fps, 90 frames, with a mono
        // 440 Hz AAC tone; -shortest ends it with the shorter stream, and -y overwrites an
        // existing file.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=" + colour + ":s=640x480:r=30:d=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=" + seconds,
                "-c:v", "mpeg4", "-c:a", "aac", "-ac", "1", "-shortest", file.getPath());
        return file;
    }

    /** Runs a command and gives its standard output; fails on a non-zero exit. */
    public static String run(String... command) throws Exception {
        // Standard error goes to the test's own output, so tool messages stay visible; standard
        // output is read to its end before waitFor, so the child cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        if (process.waitFor() != 0) {
            throw new IllegalStateException("failed: " + Arrays.toString(command));
        }
        return out.toString();
    }

    /** Starts the app from its launcher intent, as the device does, and waits for the feed. */
    public static ActivityController<StartActivity> startApp() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).setup();
        StartActivity start = controller.get();
        // A loaded feed, at most one dialog showing and a visible More Apps button together mean
        // start-up has settled; if the button never shows, this times out after 60 seconds.
        waitFor("the feed", () -> ((App) app()).mVideoPlist != null && showingDialogs().size() <= 1
                && start.findViewById(R.id.button_more_apps).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Runs the main looper (and the app's background threads) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (true) {
                // Each pass runs the queued main-looper work and checks the condition, then sleeps
                // 20 ms so background threads can make progress.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error, so it passes the catch
                    // below and reports a test failure; exceptions from the condition are wrapped
                    // instead.
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets delayed main-looper work (handlers posted with a delay) run. */
    public static void idleFor(long ms) {
        // Advances the paused main looper's clock by ms, running everything that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The dialogs shown so far that are still showing. */
    public static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        // The shadow lists every dialog shown so far, dismissed ones too, so only those still
        // showing are kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** The next activity the app started, checked against the expected class. */
    public static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        // Takes the next started intent off the shadow's queue, so each call moves on to the
        // following one, and compares its component class name with the expected class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return intent;
    }
}
