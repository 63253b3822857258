/*
 * Builds the finished video on a background thread and tracks its progress in a progress bar. The
 * thread reads the animation's length, overlays that animation onto the recorded video with
 * ffmpeg, then appends a post-video splash clip (downloaded again when more than an hour old). It
 * then opens OutputActivity with the result path. ffmpeg console lines containing "frame=" drive
 * the progress bar. An interstitial ad is preloaded and shown only while processing is still
 * running. The output screen opens when the thread finishes, and again when the ad completes or is
 * dismissed after that. Cancelling sets the static VideoProcessor break flag, and the thread
 * checks it between steps.
 */
package com.zenvavo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.ffmpeg.VideoProcessor;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.utils.IoUtils;
import com.zenvavo.utils.NetUtils;
import com.zenvavo.utils.Utils;
import com.zenvavo.utils.VideoFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class ProcessingActivity extends Activity implements AerServEventListener {

    /**
     * Message code that imageHandler maps to updateAdd; TimerThread sends it once every NUM_SECS
     * seconds.
     */
    private static final int MESSAGE_UPDATE = 1;

    /**
     * Worker that runs the whole pipeline; interrupted and set to null on destroy or on a
     * confirmed back press.
     */
    private Thread mThread = null;
    private Button mBackButton;
    private ProgressBar mProgressBar;

    private VideoFile mCurrentVideo;
    private int whichSet;
    private App mApp;
    private String mVideoUrl;
    /**
     * Full path of the final mp4, set on the worker thread and passed to OutputActivity; the same
     * path with "_temp" before ".mp4" names the overlay output.
     */
    private String mResultVideo;

    /**
     * Millisecond offset read from the intent and passed unchanged to overlayVideoNew.
     */
    private int mRetreatMilisecImage;
    /**
     * Recorded video length from the intent; getFramesCount divides it by 30.
     */
    private int mVideoDuration;
    private ImageView mAddImage;
    private ArrayList<String> mAddList;
    private TimerThread mTimerThread;
    /**
     * Seconds TimerThread sleeps between ad image rotations, so 20 seconds gives 20000 ms per
     * cycle.
     */
    private final int NUM_SECS = 20;
    /**
     * Index into mAddList of the ad image on screen; updateAdd advances it and wraps it to 0.
     */
    private int iCurrent = 0;


    /**
     * Written by the worker once the output file is ready, and read by the ad callbacks to decide
     * whether they should open the output screen.
     */
    private boolean bProcessingDone = false;
    /**
     * Set when the ad completes or is dismissed.
     */
    private boolean bAddDone = false;
    private Handler mHandler = new Handler();
    /**
     * Preloaded ad, shown on PRELOAD_READY only if processing has not finished yet.
     */
    private AerServInterstitial interstitial = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing);


        mApp = (App) getApplication();
        // Both flags start false, so an ad event that arrives before the worker finishes cannot
        // open the output screen.
        bProcessingDone = false;
        bAddDone = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Clears a cancel flag left set by an earlier run; VideoProcessor is static, so the flag
        // outlives any single activity.
        VideoProcessor.setBreakAll(false);

        try {
            // A missing video extra, or an intent with no extras bundle at all, ends in the catch;
            // missing int extras read as 0, and SELECTED_SET reads as -1.
            mCurrentVideo = (VideoFile) getIntent().getSerializableExtra("PREFS_SELECTED_VIDEO");
            if (mCurrentVideo == null) {
                throw new Exception();
            }

            whichSet = getIntent().getIntExtra("SELECTED_SET", -1);
            mVideoUrl = getIntent().getExtras().getString("PREFS_VIDEO_PATH");
            mRetreatMilisecImage = getIntent().getExtras().getInt("PREFS_RETREAT_MILISEC");
            mVideoDuration = getIntent().getExtras().getInt("PREFS_VIDEO_DURATION");
        } catch (Exception e) {

            // Missing extras end the screen after a 100 ms delay rather than at once.
            // onPostExecute runs finish() on the UI thread. onCreate stops here, so no work starts.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    ProcessingActivity.this.finish();
                };

            }.execute();
            return;
        }

        this.mProgressBar = (ProgressBar) this.findViewById(R.id.processing_progressbar);
        // Provisional maximum of two steps per recorded frame plus three, e.g. mVideoDuration 3000
        // gives 100 frames and a maximum of 203; the worker replaces it once the animation length
        // is known.
        this.mProgressBar.setMax(this.getFramesCount() * 2 + 3);

        this.mBackButton = (Button) findViewById(R.id.back_button);
        this.mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });


        // Steps run strictly in order (overlay, splash refresh, concatenate or rename, then done),
        // and each step after the metadata read is skipped once the break flag is set.
        this.mThread = new Thread(new Runnable() {


            @Override
            public void run() {

                bProcessingDone = false;
                VideoProcessor.setBreakAll(false);

                // Remove temporary folder
                VideoProcessor.clearFolder(ResourceManager.getTempFolder(ProcessingActivity.this));

                // Reads the animation .mov's duration in milliseconds as text; if it is absent,
                // this thread throws here, before any overlay starts.
                FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
                mmr.setDataSource(ResourceManager.getDataFolder(ProcessingActivity.this) + "animations/" + mCurrentVideo.getDownload() + ".mov");
                String animDurationMSRaw = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                mmr.release();
                Log.e("*********** GETTING ANIM DURATION ***********", animDurationMSRaw);
                double animDurationMS = Double.parseDouble(animDurationMSRaw);
                int animDurationMili = (int) animDurationMS;

                // The duration is rounded to whole seconds and the frame count assumes 30 ms per
                // frame, e.g. 4600 ms gives animDuration 5 and frameCount 153.
                double animDuration = Math.floor(Math.round(animDurationMS / 1000.0));
                int frameCount = animDurationMili / 30;
                mCurrentVideo.setAnimDuration(animDuration);
                mCurrentVideo.setAnimDurationMili(animDurationMili);
                mCurrentVideo.setFrameCount(frameCount);

                final int i = frameCount - ProcessingActivity.this.getFramesCount();

                ProcessingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // From here the bar's maximum is the animation's frame count, so the
                        // ffmpeg frame numbers fill the bar against the animation's length.
                        ProcessingActivity.this.mProgressBar.setMax(frameCount);
                    }
                });

                // Colon-separated dimensions passed to both VideoProcessor calls; the splash file
                // names use the same string with ':' replaced by 'x'.
                String videoDimensions = Utils.getVideoDimensionsString();




                if (!VideoProcessor.isBreakAll()) {

                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());

                    // The timestamp keeps each result name distinct per second. The overlay writes
                    // to the "_temp" file, and the splash concatenation writes the final name.
                    // Without a splash the "_temp" file takes the final name.
                    mResultVideo = ResourceManager.getVideoResultFolder(ProcessingActivity.this) + "output_" + timeStamp + ".mp4";

                    // Overlay!
                    VideoProcessor.overlayVideoNew(ProcessingActivity.this, mVideoUrl,
                            mResultVideo.replace(".mp4", "_temp.mp4"), ResourceManager.getDataFolder(ProcessingActivity.this)
                                    + "animations/" + mCurrentVideo.getDownload() + ".mov",
                            mRetreatMilisecImage, videoDimensions, new VideoProcessor.ConsoleOutLineListener() {

                                @Override
                                public void onLineObtained(final String _out) {
                                    try {
                                        // Matches "frame=", optional spaces, digits and one
                                        // whitespace character, and the replaceAll then strips
                                        // everything but the digits. For example, "frame=  42
                                        // fps=30" gives 42. Every match in a line posts one
                                        // progress update. A parse error only drops that line, and
                                        // an OutOfMemoryError triggers a gc and drops the line, so
                                        // the overlay keeps running.
                                        final String pattern = "frame=\\s*\\d*\\s";
                                        final Pattern regEx = Pattern.compile(pattern);
                                        try {
                                            Matcher m = regEx.matcher(_out);
                                            while (m.find()) {
                                                final int frame = Integer.parseInt(m.group(0).replaceAll("(frame=|\\s)", ""));
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mProgressBar.setProgress(frame);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } catch (OutOfMemoryError e) {
                                        System.gc();
                                    }
                                }
                            });
                }

                // Remote URL and local name share the same dimension-specific file name, so a
                // downloaded splash is found again by name on later runs.
                String downloadURL = mApp.mVideoPlist.getPostVideoSplashPath()
                        + "post_video_splash-"
                        + Utils.getVideoDimensionsString().replace(":", "x") + ".mp4";
                String destPath = ResourceManager.getDataFolder(ProcessingActivity.this)
                        + "post_video_splash/";
                String splashFileName = "post_video_splash-"
                        + Utils.getVideoDimensionsString().replace(":", "x") + ".mp4";
                File splashFile = new File(destPath, splashFileName);
                // A splash older than one hour (3,600,000 ms) is deleted so it is fetched again; a
                // missing file reports lastModified 0, so its delete is attempted and does
                // nothing.
                if (new Date().getTime() - splashFile.lastModified() > 1 * 60 * 60 * 1000) {
                    splashFile.delete();
                }

                if (!splashFile.exists()) {
                    // The download's boolean result is not checked; the isFile test below decides
                    // whether a splash gets appended.
                    downloadConcatVideoFile(downloadURL, destPath, splashFileName);
                }

                File concatVideo = new File(destPath, splashFileName);
                // With a splash present, the temp overlay is concatenated with the splash into the
                // final path; otherwise the temp file is only renamed.
                if (!VideoProcessor.isBreakAll() && concatVideo.isFile()) // video concatanating with output video
                {
                    Log.e("concatenating splash now", "concatenating splash now");
                    VideoProcessor
                            .concatenateSplashScreenAfterVideo(
                                    ProcessingActivity.this,
                                    mResultVideo.replace(".mp4", "_temp.mp4"),
                                    mResultVideo,
                                    ResourceManager
                                            .getDataFolder(ProcessingActivity.this)
                                            + "post_video_splash/post_video_splash-"
                                            + videoDimensions.replace(":", "x")
                                            + ".mp4",
                                    videoDimensions,
                                    new VideoProcessor.ConsoleOutLineListener() {
                                        @Override
                                        public void onLineObtained(final String _out) {
                                            try {
                                                final String pattern = "frame=\\s*\\d*\\s";
                                                final Pattern regEx = Pattern.compile(pattern);
                                                try {
                                                    Matcher m = regEx.matcher(_out);
                                                    while (m.find()) {
                                                        final int frame = Integer.parseInt(m.group(0).replaceAll("(frame=|\\s)", ""));
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mProgressBar.setProgress(frame);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (OutOfMemoryError e) {
                                                System.gc();
                                            }
                                        }
                                    });
                }
                else if (!VideoProcessor.isBreakAll())
                {
                    // Without a splash the overlay output becomes the result as-is; renameTo's
                    // boolean result is not checked.
                    new File(mResultVideo.replace(".mp4", "_temp.mp4")).renameTo(new File(mResultVideo));
                }

                // Only an uncancelled run marks itself done and opens the output screen; the ad
                // callbacks also rely on bProcessingDone to open it when the ad closes later.
                if (!VideoProcessor.isBreakAll()) {
                    bProcessingDone = true;
                    doneProcessing();
                }
            }
        });



        // The worker starts before the ad is configured, so processing does not wait for the ad.
        this.mThread.start();

        // AERSERVE
        String AerServeID = mApp.getAerServeID();
        // This activity is the event listener, and preloading leads to the PRELOAD_READY event
        // that onAerServEvent uses to show the ad.
        AerServConfig config = new AerServConfig(this, AerServeID)
                .setEventListener(this)
                .setPreload(true);
        interstitial = new AerServInterstitial(config);
    }

    /**
     * Returns true only when the network is available and the whole body has been written, with a
     * byte count equal to Content-Length. Offline, it returns false without touching the disk.
     * localStorePath is joined to the name with no separator, so it must end with one, as
     * "post_video_splash/" does.
     */
    boolean  downloadConcatVideoFile(String downloadFileURL, String localStorePath, String localStoreFileName) {

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            if (NetUtils.isNetworkAvailable(ProcessingActivity.this)) {

                URL url = new URL(downloadFileURL);

                Log.e("DOWNLOADING CONCAT VIDEO = ", downloadFileURL);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();

                // Fails the download when the server sends no valid length
                String fileLength = urlConnection.getHeaderField("Content-Length");
                // A missing header makes parseLong throw, which sends control to the catch before
                // any file has been created.
                long length = Long.parseLong(fileLength);

                inputStream = urlConnection.getInputStream();
                File storeFolder = new File(localStorePath);
                byte[] buffer;
                int bufferSize = 4096;

                int bytesRead = 0;

                // The folder must exist before FileOutputStream opens the file inside it.
                if (!storeFolder.exists()) {
                    storeFolder.mkdirs();
                }

                Log.e("OPENING LOCAL FILE STREAM FOR WRITING", localStorePath + localStoreFileName);
                outputStream = new FileOutputStream(localStorePath + localStoreFileName);

                buffer = new byte[bufferSize];

                long total = 0;

                // Copies in 4096-byte reads and counts every byte, e.g. a Content-Length of 10000
                // passes only if 4096 + 4096 + 1808 bytes arrive.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    total += bytesRead; //total = total + bytesRead
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // A body shorter than its Content-Length was cut off; the catch removes it.
                if (total != length) {
                    throw new IOException("splash download cut short");
                }
                Log.e("CONCAT VIDEO WRITTEN", localStorePath + localStoreFileName);

                return true;

            } else {
                return false;
            }
        } catch (Exception e) {
            System.out.println("error:" + e.getMessage());
            // A partly written splash is not kept, or it would be appended for the next hour.
            new File(localStorePath + localStoreFileName).delete();
            return false;
        } finally {
            // Closed here too, so a failed read or write leaves no stream or connection open.
            IoUtils.close(outputStream, inputStream, urlConnection);
        }
    }

    /**
     * Sends the set, result path, video and source path on to OutputActivity. It is called from
     * the worker thread and from ad callbacks, so it can run twice for one result.
     */
    private void doneProcessing() {
        Intent intent = new Intent(ProcessingActivity.this, OutputActivity.class);

        intent.putExtra("SELECTED_SET", whichSet);
        intent.putExtra("PREFS_VIDEO_RESULT_PATH", mResultVideo);
        intent.putExtra("PREFS_SELECTED_VIDEO", mCurrentVideo);
        intent.putExtra("PREFS_VIDEO_PATH", mVideoUrl);
        // CLEAR_TOP with SINGLE_TOP reuses an OutputActivity already in the task instead of
        // stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
    }

    /**
     * Posts the value to the UI thread, so it can be called from the worker.
     */
    private void updateProgress(final int progress) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProcessingActivity.this.mProgressBar.setProgress(progress);
            }
        });

    }

    /**
     * Copies data folder + inApp/poster-NNN.png to the same path with ".pp" appended, then deletes
     * the original.
     */
    private void renameImage(int _frame) {
        String imagePath = this.mCurrentVideo.getInApp() + "/" + this.mCurrentVideo.getPosterName() + "-"
                + this.getCorrectImageNumber(_frame) + ".png";

        String image = ResourceManager.getDataFolder(ProcessingActivity.this) + imagePath;

        File file = new File(image);

        File fileNew = new File(image + ".pp");

        ResourceManager.copyFile(file, fileNew);

        file.delete();
    }

    /**
     * Zero-pads to three digits: 7 gives "007", 42 gives "042", 123 gives "123"; 1000 and above
     * keep their own width.
     */
    private String getCorrectImageNumber(int _frame) {
        String fullFrame;
        if (_frame < 10) {
            fullFrame = "00" + _frame;
        } else if (_frame < 100) {
            fullFrame = "0" + _frame;
        } else {
            fullFrame = _frame + "";
        }
        return fullFrame;
    }

    /**
     * Integer division by 30, so 3000 gives 100 and anything under 30 gives 0.
     */
    private int getFramesCount() {
        int length = this.mVideoDuration;
        Log.w("GET RECORDED FRAMES COUNT - LENGTH", "" + this.mVideoDuration);
        Log.w("GET RECORDED FRAMES COUNT - FRAMES", "" + length / 30);
        return length / 30;
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.stopMusic();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = mApp.getTracker();
        t.setScreenName("Processing Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        // Setting the break flag stops VideoProcessor work in progress and makes the worker skip
        // its remaining steps, including doneProcessing.
        super.onDestroy();
        if (this.mThread != null) {
            this.mThread.interrupt();
            this.mThread = null;
        }
        VideoProcessor.setBreakAll(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation. Yes stops the worker, sets the break flag, deletes the
        // intermediate files, then leaves the screen; No only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.processing_dialog_cancel_video_title));
        alert.setMessage(getResources().getString(R.string.processing_dialog_cancel_video_text));
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (ProcessingActivity.this.mThread != null) {
                    ProcessingActivity.this.mThread.interrupt();
                    ProcessingActivity.this.mThread = null;
                }
                VideoProcessor.setBreakAll(true);

                // Each fixed intermediate file in the data folder is deleted only if it exists.
                File fileVideoLiftOver = new File(ResourceManager.getDataFolder(ProcessingActivity.this) + "lift_over.mp4");
                if (fileVideoLiftOver.exists()) {
                    fileVideoLiftOver.delete();
                }

                File fileVideoOver = new File(ResourceManager.getDataFolder(ProcessingActivity.this) + "over.mp4");
                if (fileVideoOver.exists()) {
                    fileVideoOver.delete();
                }

                File firstAudio = new File(ResourceManager.getDataFolder(ProcessingActivity.this) + "source_sound.wav");
                if (firstAudio.exists()) {
                    firstAudio.delete();
                }

                File secondAudio = new File(ResourceManager.getDataFolder(ProcessingActivity.this)
                        + "source_sound2.wav");
                if (secondAudio.exists()) {
                    secondAudio.delete();
                }

                File thirdAudioMp2 = new File(ResourceManager.getDataFolder(ProcessingActivity.this)
                        + "source_sound3.mp2");
                if (thirdAudioMp2.exists()) {
                    thirdAudioMp2.delete();
                }

                File thirdAudio = new File(ResourceManager.getDataFolder(ProcessingActivity.this)
                        + "source_sound3.wav");
                if (thirdAudio.exists()) {
                    thirdAudio.delete();
                }
                // Calls the superclass method directly, so this override's dialog is not shown
                // again.
                ProcessingActivity.super.onBackPressed();
            }
        });

        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Advances cyclically; with three entries the index goes 0, 1, 2, 0. It needs mAddList and
     * mAddImage to be set and runs on the main thread through imageHandler.
     */
    private void updateAdd() {
        iCurrent++;
        if (iCurrent >= mAddList.size())
            iCurrent = 0;

        Bitmap bmp = Utils.getAddFromAssets(this, mAddList.get(iCurrent));
        mAddImage.setImageBitmap(bmp);
    }

    // AerServe
    @Override
    public void onAerServEvent(final AerServEvent aerServEvent, final List<Object> list) {
        // Completion and dismissal act the same way. If processing is already done they open the
        // output screen now; otherwise the worker opens it when it finishes. A ready preload is
        // shown only while processing continues.
        switch (aerServEvent) {
            case AD_COMPLETED:
                bAddDone = true;
                if (bProcessingDone == true) {
                    doneProcessing();
                }
                break;
            case AD_DISMISSED:
                bAddDone = true;
                if (bProcessingDone == true) {
                    doneProcessing();
                }
                break;
            case PRELOAD_READY:
                if (bProcessingDone == false) {
                    interstitial.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putInt("SELECTED_SET", whichSet);
        // Saved under the same keys as the intent extras; onRestoreInstanceState reads them back.
        outState.putSerializable("PREFS_SELECTED_VIDEO", mCurrentVideo);
        outState.putString("PREFS_VIDEO_RESULT_PATH", mResultVideo);
        outState.putString("PREFS_VIDEO_PATH", mVideoUrl);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and onStart, so these values overwrite the fields onCreate read from
        // the intent.
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        if (savedInstanceState != null) {
            whichSet = savedInstanceState.getInt("SELECTED_SET", -1);
            mCurrentVideo = (VideoFile) savedInstanceState.getSerializable("PREFS_SELECTED_VIDEO");
            mResultVideo = savedInstanceState.getString("PREFS_VIDEO_RESULT_PATH");
            mVideoUrl = savedInstanceState.getString("PREFS_VIDEO_PATH");
        }
    }





    /**
     * Sleeps NUM_SECS * 1000 ms, then posts MESSAGE_UPDATE, repeating while isRunning. cancel
     * clears the flag and interrupts the sleep so the loop ends. An interrupt alone is swallowed,
     * and the loop keeps going.
     */
    class TimerThread extends Thread {

        private boolean isRunning = true;

        public TimerThread() {
            super();
            setPriority(Thread.NORM_PRIORITY);
        }

        public void cancel() {
            isRunning = false;
            interrupt();
        }

        @Override
        public void run() {
            long time = System.currentTimeMillis();

            while (isRunning) {
                try {
                    Thread.sleep(1000 * NUM_SECS);

                    imageHandler.obtainMessage(MESSAGE_UPDATE, 0, 0, null).sendToTarget();

                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Created while the activity is constructed, so it handles messages on the main thread, where
     * updateAdd can change views.
     */
    private Handler imageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MESSAGE_UPDATE:
                    updateAdd();
                    break;
            }
        }
    };
}
