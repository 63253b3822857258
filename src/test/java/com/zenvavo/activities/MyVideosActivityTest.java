/*
 * Robolectric tests for the My videos screen, which lists camera-folder recordings as thumbnails
 * and turns a tapped one into a converted clip for the timing screen. Each test first writes real
 * clips into the camera folder and registers them with the media retriever shadow. Then open()
 * launches the app and the screen and waits for the grid adapter, and tap() drives the grid as a
 * user would. Clips must exist before open() for the grid to list them. Results are read from
 * started intents, files written next to each clip, and dialogs.
 */
package com.zenvavo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.GridView;

import com.zenvavo.App;
import com.zenvavo.Device;
import com.zenvavo.R;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.objects.VideoGroup;
import com.zenvavo.utils.Utils;
import com.zenvavo.utils.VideoFile;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MyVideosActivityTest {
    /**
     * Camera video folder path; clip names are appended to it with no separator added.
     */
    private String camera;

    @Before
    public void setUp() {
        // Runs before every test so the content server, billing and known media lengths are in
        // place before anything starts the app; the camera folder path is then read once for
        // clip().
        Device.server();
        Device.offerPlayBilling();
        Device.knowMediaLengths();
        camera = ResourceManager.getCameraVideoFolder();
    }

    /** The camera roll as the device has it: a clip the retriever knows. */
    private String clip(String name, int seconds) throws Exception {
        // Both steps are needed: makeClip writes a clip of the given length, and knowVideo lets
        // the retriever report it, so the screen can read its length and first frame.
        String path = Device.makeClip(new File(camera + name), seconds, "green").getPath();
        Device.knowVideo(path);
        return path;
    }

    /** Starts the app, then opens My videos as Preview scene's gallery button does. */
    private MyVideosActivity open() {
        App app = (App) Device.startApp().get().getApplication();
        // Set 0, group 0 supplies the selected video that the intent carries, the same pair the
        // gallery button passes.
        VideoGroup group = app.getElements(0).get(0);
        Intent intent = new Intent(app, MyVideosActivity.class).putExtra("SELECTED_SET", 0)
                .putExtra("PREFS_SELECTED_VIDEO", new VideoFile(group, group.videos.get(0)));
        // setup() runs create, start and resume; the test then polls until the grid has an
        // adapter, since before that getAdapter() would give null to the asserts and taps.
        MyVideosActivity activity = Robolectric.buildActivity(MyVideosActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.my_videos_gridview);
        Device.waitFor("the thumbnails", () -> grid.getAdapter() != null);
        return activity;
    }

    private static void tap(MyVideosActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.my_videos_gridview);
        // Builds a fresh item view and uses the position as the id, which is all the screen's item
        // click listener gets.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void aTappedVideoIsCroppedToTheRecordingSizeForTiming() throws Exception {
        String video = clip("VID_1.mp4", 5);
        MyVideosActivity activity = open();
        // A camera that records CIF (Robolectric's records 640x480, the clip's own size).
        Utils.mVideoWidth = 352;
        Utils.mVideoHeight = 288;
        GridView grid = activity.findViewById(R.id.my_videos_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // Each listed clip gets a thumbnail written beside it at the clip path plus .jpg, and the
        // adapter items are those thumbnail paths.
        assertEquals(video + ".jpg", grid.getAdapter().getItem(0));
        assertTrue(new File(video + ".jpg").length() > 0);

        tap(activity, 0);
        Device.waitFor("the conversion", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent timing = Device.nextStarted(activity, EditTimingActivity.class);
        String converted = timing.getStringExtra("PREFS_VIDEO_PATH");
        // The converted copy lands in the app data folder, not beside the camera original; ffprobe
        // prints its first video stream as WIDTHxHEIGHT, here 352x288 from a 640x480 source.
        assertTrue(converted.startsWith(ResourceManager.getDataFolder(activity)));
        assertEquals("352x288", Device.run("ffprobe", "-v", "error",
                "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=s=x:p=0", converted).trim());
        // The selected scene is passed on unchanged to the timing screen, and My videos finishes
        // once it hands off.
        assertEquals("freemonster", ((VideoFile) timing.getSerializableExtra("PREFS_SELECTED_VIDEO")).getInApp());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videosUnderFourSecondsAreNotListed() throws Exception {
        // With a four-second floor, the 2-second clip is dropped and the 5-second one kept; the
        // empty file has no readable length and is dropped too, leaving one item, and no thumbnail
        // is written for the skipped short clip.
        String short2 = clip("VID_short.mp4", 2);
        String long5 = clip("VID_long.3gp", 5);
        new File(camera + "VID_unreadable.mp4").createNewFile(); // no length the retriever can read
        GridView grid = open().findViewById(R.id.my_videos_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(long5 + ".jpg", grid.getAdapter().getItem(0));
        assertFalse(new File(short2 + ".jpg").exists());
    }

    @Test
    public void withoutASceneTheScreenClosesWithoutLoading() {
        // Built with no SELECTED_SET and no selected video: no loading dialog appears and the
        // screen finishes on its own.
        MyVideosActivity activity = Robolectric.buildActivity(MyVideosActivity.class).create().get();
        assertNull(ShadowDialog.getLatestDialog());
        Device.waitFor("the screen to close", activity::isFinishing);
    }

    @Test
    public void aVideoThatCannotBeConvertedGivesTheErrorDialog() throws Exception {
        // A recording whose first frame the retriever can't give (only its length is known).
        String bad = Device.makeClip(new File(camera + "VID_bad.mp4"), 5, "red").getPath();
        // Only the duration is registered, so the clip passes the length filter and is listed, but
        // its conversion fails.
        ShadowMediaMetadataRetriever.addMetadata(bad, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Device.lengthMs(bad)));
        MyVideosActivity activity = open();
        tap(activity, 0);
        String title = activity.getString(R.string.my_videos_dialog_error);
        Device.waitFor("the error dialog", () -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return shown != null && shown.isShowing() && title.equals(String.valueOf(shadowOf(shown).getTitle()));
        });
        // A failed conversion starts nothing and keeps the screen open for another choice.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
