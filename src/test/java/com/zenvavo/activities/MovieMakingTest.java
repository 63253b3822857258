/*
 * Robolectric tests of the screens after Preview scene: camera, edit timing, processing and
 * output, with movie frames checked through the ffmpeg command. setUp reaches the camera once per
 * test. It opens New scene for freemonster, presses its buy or download button, waits for the
 * download to start Preview scene and presses that screen's camera button. The resulting toCamera
 * intent is the base each test copies and retargets with setClass to enter any later screen
 * directly. Private activity fields are read by reflection through field, and touch guards each
 * slider touch with a watchdog that kills child processes.
 */
package com.zenvavo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenvavo.App;
import com.zenvavo.Device;
import com.zenvavo.R;
import com.zenvavo.components.ScaleSliderView;
import com.zenvavo.components.TimeSliderView;
import com.zenvavo.ffmpeg.VideoProcessor;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.objects.VideoGroup;
import com.zenvavo.utils.CameraPreview;
import com.zenvavo.utils.VideoFile;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The movie-making path from Preview scene: camera, timing, processing with ffmpeg, output. */
@RunWith(RobolectricTestRunner.class)
public class MovieMakingTest {
    /**
     * The server from Device.server, kept so a test can check which paths were requested.
     */
    private ContentServer server;
    private App app;
    /**
     * Intent Preview scene started for CameraActivity; tests copy it and retarget it with
     * setClass, so each later screen gets whatever extras Preview scene passed.
     */
    private Intent toCamera;

    /** Starts the app, downloads freemonster through New scene and presses Preview scene's camera button. */
    @Before
    public void setUp() {
        server = Device.server();
        Device.offerPlayBilling();
        Device.knowMediaLengths();
        StartActivity start = Device.startApp().get();
        app = (App) start.getApplication();
        // The first video group of element list 0; its first video becomes the selected scene
        // handed to New scene.
        VideoGroup group = app.getElements(0).get(0);
        Intent toNew = new Intent(start, NewScenesActivity.class).putExtra("SELECTED_SET", 0)
                .putExtra("PREFS_VIDEOS_ACCESS_IN_APP", "freemonster")
                .putExtra("PREFS_SELECTED_VIDEO", new VideoFile(group, group.videos.get(0)));
        NewScenesActivity newScenes = Robolectric.buildActivity(NewScenesActivity.class, toNew).setup().get();
        Device.idleFor(2000);
        newScenes.findViewById(R.id.buy_download_button).performClick();
        // The download ends with New scene starting the next screen, so a pending started intent
        // marks it done; peek leaves that intent for nextStarted to take.
        Device.waitFor("the download", () -> shadowOf(newScenes).peekNextStartedActivity() != null);
        Device.idleFor(10);
        Intent toPreview = Device.nextStarted(newScenes, PreviewSceneActivity.class);
        PreviewSceneActivity preview = Robolectric.buildActivity(PreviewSceneActivity.class, toPreview).setup().get();
        Device.idleFor(600);
        preview.findViewById(R.id.preview_button).performClick();
        toCamera = Device.nextStarted(preview, CameraActivity.class);
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field declared on a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private String data() {
        return ResourceManager.getDataFolder(app);
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE.
     */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Device.idleFor(10);
    }

    private static CharSequence latestDialogText() {
        // Fails unless the newest alert is still showing, then returns the message its shadow
        // recorded.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage();
    }

    private static void touch(View view, int action, float x) {
        // ffmpeg asking whether to overwrite would wait for ever on the main thread: end it.
        Timer watchdog = new Timer(true);
        // The daemon timer fires after 20000 ms and forcibly destroys every descendant process of
        // this JVM, letting the touch return; a touch that returns sooner cancels it first.
        watchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
            }
        }, 20000);
        // downTime and eventTime are 0, y is fixed at 10 and meta state is 0, so only action and x
        // vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        watchdog.cancel();
    }

    /** The colour of the centre of the movie's frame at the given second. */
    private static int centre(String movie, String second) throws Exception {
        File png = File.createTempFile("frame", ".png");
        // Seeks to the given second and writes one frame over the empty temp file, which -y
        // allows; the frame's centre pixel is returned.
        Device.run("ffmpeg", "-y", "-loglevel", "error", "-ss", second, "-i", movie, "-frames:v", "1", png.getPath());
        Bitmap frame = BitmapFactory.decodeFile(png.getPath());
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    private static boolean isRed(int c) {
        // Loose bounds absorb encoding shifts: the named channel above 200, the other two below
        // 60.
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    private static boolean isBlue(int c) {
        return Color.blue(c) > 200 && Color.red(c) < 60 && Color.green(c) < 60;
    }

    @Test
    public void cameraShowsThePreviewSwitchesTheTorchAndRecordsATake() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        View surface = ((ViewGroup) camera.findViewById(R.id.camera_surface)).getChildAt(0);
        assertTrue(surface instanceof CameraPreview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // The callbacks are called by hand, so CameraPreview sees a created surface and the
        // preview asserted next is running.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera cam = (Camera) field(camera, "mCamera");
        assertTrue(shadowOf(cam).isPreviewing());
        // Each press flips the flash mode: torch first, then off again.
        camera.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        camera.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());

        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/dev/null")); // a shared storage root the app can't write
        camera.findViewById(R.id.preview_button).performClick();
        long started = (Long) field(camera, "mStartRecordTime"); // the app's wall-clock time
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(camera, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(640, recorder.getVideoWidth());
        assertEquals(480, recorder.getVideoHeight());
        Thread.sleep(1000);
        camera.findViewById(R.id.preview_button).performClick(); // under 3 s: keeps recording
        Device.idleFor(10);
        // The toast's argument 4 is the shortest take allowed, the scene's 3 s plus 1 s.
        assertEquals(camera.getString(R.string.camera_cannot_stop_record, 4), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Sleeps until 3500 ms after the app's own start time, so the time the steps above took
        // counts; Math.max gives 0 when that moment has already passed.
        Thread.sleep(Math.max(0, started + 3500 - System.currentTimeMillis()));
        camera.findViewById(R.id.preview_button).performClick(); // 3 s: shorter than the scene's 3 s + 1 s
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // A short take starts nothing yet: the short-video dialog comes first, and only its
        // positive button goes on to timing.
        assertNull(shadowOf(camera).getNextStartedActivity());
        assertEquals(camera.getString(R.string.camera_dialog_short_video_text, 4), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent toTiming = Device.nextStarted(camera, EditTimingActivity.class);
        assertEquals(recorder.getOutputPath(), toTiming.getStringExtra("PREFS_VIDEO_PATH"));
        // The take lands in the app's data folder under an output_ name, although the shared
        // storage root was made unwritable.
        assertTrue(recorder.getOutputPath().startsWith(data() + "output_"));
        assertEquals("freemonster", ((VideoFile) toTiming.getSerializableExtra("PREFS_SELECTED_VIDEO")).getDownload());
        camera.onBackPressed(); // back from the timing screen, Back leaves the camera
        assertTrue(camera.isFinishing());
    }

    @Test
    public void leavingRightAfterStartingATakeReleasesTheCamera() throws Exception {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, toCamera).setup();
        Camera cam = (Camera) field(controller.get(), "mCamera");
        controller.get().findViewById(R.id.preview_button).performClick();
        // Swapped in after the take starts, this recorder's stop throws; pause must still release
        // the camera.
        ReflectionHelpers.setField(controller.get(), "mMediaRecorder", new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed."); // as the device's recorder does with no data yet
            }
        });
        controller.pause();
        assertTrue(shadowOf(cam).isReleased());
    }

    /** Opened without the scene, each screen closes and starts nothing. */
    @Test
    public void screensOpenedWithoutTheSceneJustClose() throws Exception {
        // create alone suffices: with no scene in the intent, each screen is already finishing
        // when onCreate returns.
        assertTrue(Robolectric.buildActivity(CameraActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(EditTimingActivity.class).create().get().isFinishing());
        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class).create().get();
        // Processing starts no worker thread; its finishing is waited for rather than checked at
        // once.
        assertNull(field(processing, "mThread"));
        Device.waitFor("Processing to close", processing::isFinishing);
    }

    @Test
    public void aMovieFromTakeToOutput() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        camera.findViewById(R.id.preview_button).performClick();
        // Sleeps past the 4 s minimum, so the second press stops the take and starts timing with
        // no short-video dialog.
        Thread.sleep(4200);
        camera.findViewById(R.id.preview_button).performClick();
        Intent toTiming = Device.nextStarted(camera, EditTimingActivity.class);
        String take = toTiming.getStringExtra("PREFS_VIDEO_PATH");
        Device.makeClip(new File(take), 6, "blue"); // what the camera recorded

        EditTimingActivity timing = Robolectric.buildActivity(EditTimingActivity.class, toTiming).setup().get();
        Device.idleFor(200);
        TimeSliderView offset = timing.findViewById(R.id.timing_image_seekbar);
        // Laid out at 610 by 200 and drawn once into a scratch bitmap, so the slider has a known
        // size before it is touched.
        offset.layout(0, 0, 610, 200);
        offset.draw(new Canvas(Bitmap.createBitmap(610, 200, Bitmap.Config.ARGB_8888)));
        touch(offset, MotionEvent.ACTION_DOWN, 500); // 5000 ms of 6000: the 3 s scene then starts at 2000 ms
        timing.findViewById(R.id.done_button).performClick();
        Intent toProcessing = Device.nextStarted(timing, ProcessingActivity.class);
        assertEquals(2000, toProcessing.getIntExtra("PREFS_RETREAT_MILISEC", -1));
        assertEquals(6000, toProcessing.getIntExtra("PREFS_VIDEO_DURATION", -1));

        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, toProcessing).setup().get();
        // The output intent appears only when processing has built the movie.
        Device.waitFor("the movie", () -> shadowOf(processing).peekNextStartedActivity() != null);
        Intent toOutput = Device.nextStarted(processing, OutputActivity.class);
        Device.idleFor(100);
        assertNull("the ad's dismissal opens no second output", shadowOf(processing).getNextStartedActivity());
        assertTrue(server.requests().contains("/media/post_video_splash/post_video_splash-640x480.mp4"));
        assertTrue(((ProgressBar) processing.findViewById(R.id.processing_progressbar)).getProgress() > 0);
        String movie = toOutput.getStringExtra("PREFS_VIDEO_RESULT_PATH");
        assertTrue(movie.startsWith(data() + "result/output_"));
        assertEquals(7000, Device.lengthMs(movie), 100); // the take and the 1 s splash
        // The scene starts 2000 ms into the 6 s blue take and lasts 3 s. So 2.5 s and 4.5 s fall
        // in its red frames, 1.5 s and 5.5 s fall outside it, and 6.5 s is in the green splash.
        assertTrue(isBlue(centre(movie, "1.5")));
        assertTrue(isRed(centre(movie, "2.5")));
        assertTrue(isRed(centre(movie, "4.5")));
        assertTrue(isBlue(centre(movie, "5.5")));
        int splash = centre(movie, "6.5");
        assertTrue(Color.green(splash) > 100 && Color.red(splash) < 60 && Color.blue(splash) < 60);
        // Output also gets the take's path passed on from timing.
        assertEquals(take, toOutput.getStringExtra("PREFS_VIDEO_PATH"));
    }

    @Test
    public void aSplashCutShortIsNotKeptAndTheMovieIsTheOverlaidTake() throws Exception {
        String take = Device.makeClip(new File(data() + "output_take.mp4"), 4, "blue").getPath();
        // A one-shot server on a free port answers the splash request with Content-Length 1000 but
        // four body bytes, then closes, so the download ends short.
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    // The request is read, up to 4096 bytes, before the reply is written.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nhalf".getBytes());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            // Pointing the base video URL at that port sends the splash request to this socket.
            app.mVideoPlist.baseVideoUrl = "http://127.0.0.1:" + cut.getLocalPort() + "/";
            Intent toProcessing = new Intent(toCamera).setClass(app, ProcessingActivity.class)
                    .putExtra("PREFS_VIDEO_PATH", take).putExtra("PREFS_VIDEO_DURATION", 4000);
            ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, toProcessing).setup().get();
            Device.waitFor("the movie", () -> shadowOf(processing).peekNextStartedActivity() != null);
            String movie = Device.nextStarted(processing, OutputActivity.class).getStringExtra("PREFS_VIDEO_RESULT_PATH");
            // Just the 4000 ms take, with no splash after it.
            assertEquals(4000, Device.lengthMs(movie), 100);
        }
        // The partly downloaded splash must not remain under its name in the data folder.
        assertFalse(new File(data() + "post_video_splash/post_video_splash-640x480.mp4").exists());
    }

    @Test
    public void editTimingShowsTheSceneFrameAtEachSliderMoveAndRefusesABadTake() throws Exception {
        String take = Device.makeClip(new File(data() + "output_take.mp4"), 6, "blue").getPath();
        Intent toTiming = new Intent(toCamera).setClass(app, EditTimingActivity.class).putExtra("PREFS_VIDEO_PATH", take);
        EditTimingActivity timing = Robolectric.buildActivity(EditTimingActivity.class, toTiming).setup().get();
        Device.idleFor(200);
        ScaleSliderView slider = timing.findViewById(R.id.timing_video_seekbar);
        // The 6 s take gives a scale of 6 and a range maximum of 6000 ms.
        assertEquals(6, slider.getMaxScaleValue());
        TimeSliderView range = timing.findViewById(R.id.timing_image_seekbar);
        assertEquals(6000, range.getMax());
        ImageView overlay = timing.findViewById(R.id.timing_image_view_still_overlay);
        // The file where the app writes the scene frame it extracts for the overlay.
        File frame = new File(data() + "animations/freemonster.png");
        slider.layout(0, 0, 610, 100);
        touch(slider, MotionEvent.ACTION_DOWN, 100); // 1 s
        touch(slider, MotionEvent.ACTION_UP, 100);
        assertTrue(isRed(BitmapFactory.decodeFile(frame.getPath()).getPixel(160, 120)));
        Drawable first = overlay.getDrawable();
        assertNotNull(first);
        // Spoiling the frame file makes the next move show that the app extracts again instead of
        // reusing the old file.
        try (FileWriter spoil = new FileWriter(frame)) {
            spoil.write("not a picture");
        }
        touch(slider, MotionEvent.ACTION_DOWN, 200); // 2 s: extracted again over the old frame
        assertNotNull(BitmapFactory.decodeFile(frame.getPath()));
        // A new drawable object shows the overlay was reloaded from the new frame.
        assertNotSame(first, overlay.getDrawable());
        assertNotNull(overlay.getDrawable());

        range.setMax(3600000); // an hour-long take, on a slider 1010 px wide
        range.setDuration(3000000);
        range.layout(0, 0, 1010, 40);
        Bitmap drawn = Bitmap.createBitmap(1010, 40, Bitmap.Config.ARGB_8888);
        range.draw(new Canvas(drawn));
        assertEquals(Color.rgb(60, 120, 230), drawn.getPixel(500, 20)); // inside the selected range

        // A scene longer than a minute, on a 62 s take: the frame at 61 s (past a minute) is shown too.
        Device.makeClip(new File(data() + "animations/freemonster.mov"), 62, "red");
        toTiming.putExtra("PREFS_VIDEO_PATH", Device.makeClip(new File(data() + "output_long.mp4"), 62, "blue").getPath());
        ScaleSliderView longer = Robolectric.buildActivity(EditTimingActivity.class, toTiming).setup().get()
                .findViewById(R.id.timing_video_seekbar);
        Device.idleFor(200);
        // With the old frame deleted, the red pixel read below can only come from the extraction
        // at 61 s.
        frame.delete();
        longer.layout(0, 0, 630, 100);
        touch(longer, MotionEvent.ACTION_DOWN, 610); // 61 s
        assertTrue(isRed(BitmapFactory.decodeFile(frame.getPath()).getPixel(160, 120)));

        File bad = new File(data() + "output_bad.mp4");
        try (FileWriter text = new FileWriter(bad)) {
            text.write("not a video");
        }
        // Text saved under a video name: this third timing screen must show the error dialog
        // checked below.
        Robolectric.buildActivity(EditTimingActivity.class, toTiming.putExtra("PREFS_VIDEO_PATH", bad.getPath())).setup();
        Device.idleFor(200);
        assertEquals(timing.getString(R.string.edit_timing_dialog_error_msg), latestDialogText());

        String shortTake = Device.makeClip(new File(data() + "output_short.mp4"), 2, "blue").getPath();
        EditTimingActivity shortTiming = Robolectric.buildActivity(EditTimingActivity.class,
                new Intent(toTiming).putExtra("PREFS_VIDEO_PATH", shortTake)).setup().get();
        Device.idleFor(200);
        // The 3 s scene spans the whole 2 s take.
        assertEquals(2000, field(shortTiming.findViewById(R.id.timing_image_seekbar), "mRightPosition"));
    }

    @Test
    public void backWhileProcessingAsksAndYesStopsTheWork() throws Exception {
        // A 20 s take gives ffmpeg enough work to still be running when Back is pressed.
        String take = Device.makeClip(new File(data() + "output_take.mp4"), 20, "blue").getPath();
        Intent toProcessing = new Intent(toCamera).setClass(app, ProcessingActivity.class)
                .putExtra("PREFS_VIDEO_PATH", take).putExtra("PREFS_RETREAT_MILISEC", 2000)
                .putExtra("PREFS_VIDEO_DURATION", 20000);
        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, toProcessing).setup().get();
        ProgressBar progress = processing.findViewById(R.id.processing_progressbar);
        // Back is pressed only once progress has moved, so the worker is known to be under way.
        Device.waitFor("ffmpeg's first frames", () -> progress.getProgress() > 0);
        // The worker thread is kept so the test can join it after the answer.
        Thread work = (Thread) field(processing, "mThread");
        processing.findViewById(R.id.back_button).performClick();
        assertEquals(processing.getString(R.string.processing_dialog_cancel_video_text), latestDialogText());
        // Back alone only asks; the screen keeps running until the answer.
        assertFalse(processing.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        // Yes raises VideoProcessor's break-all flag and finishes the screen; the worker then has
        // 30 s to end.
        assertTrue(VideoProcessor.isBreakAll());
        assertTrue(processing.isFinishing());
        work.join(30000);
        assertFalse(work.isAlive());
        Device.idleFor(100);
        // No output screen may start from the stopped work.
        assertNull(shadowOf(processing).getNextStartedActivity());
        for (String name : new File(data() + "result/").list()) {
            assertTrue("no finished movie: " + name, name.endsWith("_temp.mp4"));
        }
    }

    @Test
    public void outputPlaysSharesSavesAndStartsANewMovie() throws Exception {
        Device.legacyMediaStore();
        String movie = Device.makeClip(new File(data() + "result/output_movie.mp4"), 2, "blue").getPath();
        Intent toOutput = new Intent(toCamera).setClass(app, OutputActivity.class)
                .putExtra("PREFS_VIDEO_RESULT_PATH", movie).putExtra("PREFS_VIDEO_PATH", data() + "output_take.mp4");
        OutputActivity output = Robolectric.buildActivity(OutputActivity.class, toOutput).setup().get();
        Device.idleFor(20);
        output.findViewById(R.id.output_play_large).performClick();
        MediaPlayer player = (MediaPlayer) field(output, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(2000, player.getDuration());
        assertEquals(View.INVISIBLE, output.findViewById(R.id.output_play_large).getVisibility());

        output.findViewById(R.id.newmovie_button).performClick(); // neither shared nor saved: asks first
        assertEquals(output.getString(R.string.output_dialog_new_movie_text), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE); // Yes: the share dialog
        press(DialogInterface.BUTTON_POSITIVE); // Standard Share
        // Standard Share first inserts the movie into the media store by its file path, then opens
        // a chooser around an ACTION_SEND that carries a stream.
        assertEquals(movie, shadowOf(output.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.DATA));
        Intent chooser = shadowOf(output).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        output.findViewById(R.id.share_movie_button).performClick();
        press(DialogInterface.BUTTON_NEGATIVE); // Save To Gallery
        // The saving dialog is captured right after Save To Gallery; once it closes, the thumbnail
        // and a copy of the same byte length must be in the gallery folder.
        Dialog saving = ShadowDialog.getLatestDialog();
        File saved = new File(ResourceManager.getVideoFolder(output) + "output_movie.mp4");
        Device.waitFor("the saved movie", () -> !saving.isShowing());
        assertTrue(new File(saved.getPath() + ".jpg").isFile());
        assertEquals(new File(movie).length(), saved.length());

        output.findViewById(R.id.newmovie_button).performClick(); // shared and saved: no question
        // New movie goes back to scene select for set 0, the set setUp passed to New scene.
        assertEquals(0, Device.nextStarted(output, SceneSelectActivity.class).getIntExtra("SELECTED_SET", -1));
        assertTrue(output.isFinishing());
    }
}
