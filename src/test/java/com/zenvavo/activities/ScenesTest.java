/*
 * Robolectric tests for choosing and opening scenes: the set grid, each set's poster grid, the New
 * scene download screen and the Preview screen. Tests walk from Start through the Journey helpers.
 * They check poster pixels and border colours, button visibility and text, started intents and
 * files in the data folder. Poster and button state follows the app's access list, so tests change
 * flags there or call bought() before opening a screen. Downloads go to the local content server,
 * whose request log shows what was fetched.
 */
package com.zenvavo.activities;

import static com.zenvavo.activities.Journey.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;

import com.zenvavo.Device;
import com.zenvavo.R;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.objects.Video;
import com.zenvavo.objects.VideoGroup;
import com.zenvavo.utils.VideoFile;
import com.zenvavo.utils.VideosAccess;

import contentserver.ContentServer;

import java.io.File;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
    /**
     * Border colour resource ids for posters that open free and for posters that need buying.
     */
    private static final int FREE = R.color.poster_border_free;
    private static final int BUY = R.color.poster_border_purchase;
    /**
     * The content server, whose feed switch and request log some tests use.
     */
    private ContentServer server;

    @Before
    public void setUp() {
        server = Device.server();
        Device.offerPlayBilling();
        Device.knowMediaLengths();
    }

    private static int posters(Activity activity) {
        return ((GridView) activity.findViewById(R.id.gridView1)).getAdapter().getCount();
    }

    private static String playing(Activity activity, int id) {
        // Gives null when nothing has been set to play, which the failed-preview test relies on.
        return shadowOf((VideoView) activity.findViewById(id)).getVideoURIString();
    }

    private static boolean noProgress() {
        // Serves as a wait condition: the download tests wait for it, taking no ProgressDialog on
        // screen to mean the download has ended, whether it worked or failed.
        return Device.showingDialogs().stream().noneMatch(d -> d instanceof ProgressDialog);
    }

    private static String buyText(SceneSelectActivity scenes, int pos) {
        // Opens the scene at a grid position and reads its buy button text; the screen is left
        // open.
        return text(open(tap(scenes, pos), NewScenesActivity.class), R.id.buy_download_button);
    }

    @Test
    public void setSelectShowsOnePosterPerSetAndOpensTheTappedSet() {
        SetSelectActivity sets = setSelect(start().get());
        // The feed has two sets, monsters and Dragons, with one poster each.
        assertEquals(2, posters(sets));
        Bitmap monsters = poster("monsters");
        // near() samples a pixel: each set poster has its own colour at (208, 100), and the
        // monsters title shows white somewhere on row 260 between x 8 and 407.
        assertTrue(near(monsters, 208, 100, 0x7B1FA2));
        assertTrue("title", IntStream.range(8, 408).anyMatch(x -> near(monsters, x, 260, Color.WHITE)));
        assertTrue(near(poster("dragons"), 208, 100, 0xF57C00));
        Intent intent = tap(sets, 1);
        assertEquals(SceneSelectActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped position travels as SELECTED_SET, here 1 for the second poster.
        assertEquals(1, intent.getIntExtra("SELECTED_SET", -1));
    }

    @Test
    public void sceneSelectDrawsOnePosterPerGroupAndOpensTheTappedScene() throws Exception {
        SetSelectActivity sets = setSelect(start().get());
        SceneSelectActivity monsters = open(tap(sets, 0), SceneSelectActivity.class);
        assertEquals(3, posters(monsters));
        assertEquals(FREE, border("freemonster"));
        assertEquals(BUY, border("paidmonster"));
        assertEquals(BUY, border("sharemonster"));
        assertTrue(near(poster("paidmonster"), 40, 300, 0xC2185B));
        assertTrue("share graphic", near(poster("sharemonster"), 40, 300, 0xFFF5AA));
        // Monsters is sold per scene, so the whole-set price, buy button and gallery button are
        // hidden; Dragons below shows all three.
        assertEquals(View.INVISIBLE, shown(monsters, R.id.all_videos));
        assertEquals(View.GONE, shown(monsters, R.id.buy_download_button));
        assertEquals(View.GONE, shown(monsters, R.id.button_gallery));

        Intent scene = tap(monsters, 0);
        assertEquals(NewScenesActivity.class.getName(), scene.getComponent().getClassName());
        // A scene not yet downloaded opens New scene with its in-app name, set index and selected
        // video.
        assertEquals("freemonster", scene.getStringExtra("PREFS_VIDEOS_ACCESS_IN_APP"));
        assertEquals(0, scene.getIntExtra("SELECTED_SET", -1));
        assertEquals("freemonster", ((VideoFile) scene.getSerializableExtra("PREFS_SELECTED_VIDEO")).getDownload());
        // Once the access list marks the scene downloaded, the same tap goes straight to Preview.
        access("freemonster").bIsDownloaded = true;
        assertEquals(PreviewSceneActivity.class.getName(), tap(monsters, 0).getComponent().getClassName());

        // Dragons is opened only after a recording exists in the video folder, and it then shows
        // the gallery button.
        assertTrue(new File(ResourceManager.getVideoFolder(app()), "movie.mp4").createNewFile());
        SceneSelectActivity dragons = open(tap(sets, 1), SceneSelectActivity.class);
        assertEquals(View.VISIBLE, shown(dragons, R.id.buy_download_button));
        assertEquals("All videos included for $2.99", text(dragons, R.id.all_videos));
        assertEquals(BUY, border("reddragon"));
        // A scene covered by the set price gets its own graphic while still bordered as needing a
        // buy.
        assertTrue("set-included graphic", near(poster("reddragon"), 40, 300, 0x803CA0));
        assertEquals(View.VISIBLE, shown(dragons, R.id.button_gallery));

        // With groups that lack videos left out of the grid, position 1 still opens paidmonster
        // rather than freemonster.
        app().getElements(0).add(0, new VideoGroup(new JSONObject(), "monsters", app(), app().mVideoPlist)); // no videos, no poster
        Intent paid = tap(open(tap(sets, 0), SceneSelectActivity.class), 1);
        assertEquals("paidmonster", paid.getStringExtra("PREFS_VIDEOS_ACCESS_IN_APP"));
    }

    @Test
    public void aFeedWithoutSetsGoesFromStartStraightToItsScenes() {
        // With a feed that has no sets, the Start button opens Scene select directly without
        // SELECTED_SET, and that feed has two scenes.
        server.useFeedWithSets(false);
        StartActivity start = start().get();
        start.findViewById(R.id.start_buttons).performClick();
        Intent intent = Device.nextStarted(start, SceneSelectActivity.class);
        assertFalse(intent.hasExtra("SELECTED_SET"));
        SceneSelectActivity scenes = open(intent, SceneSelectActivity.class);
        assertEquals(2, posters(scenes));
        assertEquals(BUY, border("paidmonster"));
    }

    @Test
    public void newSceneDownloadsAFreeSceneAndOpensItsPreview() {
        SceneSelectActivity scenes = sceneSelect(0);
        // New scene finishes during create when its intent names no scene.
        assertTrue(Robolectric.buildActivity(NewScenesActivity.class).create().get().isFinishing()); // no scene given
        NewScenesActivity scene = open(tap(scenes, 0), NewScenesActivity.class);
        String preview = ResourceManager.getVideoPreviewFolder(app()) + "freemonster.webm";
        // The preview is saved in the preview folder under the in-app name and played from there.
        Device.waitFor("the preview", () -> preview.equals(playing(scene, R.id.new_scenes_video_view)));
        NewScenesActivity again = open(tap(scenes, 0), NewScenesActivity.class);
        Device.idleFor(200);
        assertEquals(preview, playing(again, R.id.new_scenes_video_view));
        // Reopening plays the saved file: across both screens the server saw the preview path only
        // once.
        assertEquals(1, server.requests().stream().filter(p -> p.equals("/media/previews/freemonster.webm")).count());

        assertEquals("Free download", text(again, R.id.buy_download_button));
        Device.idleFor(2000);
        again.findViewById(R.id.buy_download_button).performClick();
        Device.waitFor("the preview screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        Intent next = Device.nextStarted(again, PreviewSceneActivity.class);
        Device.idleFor(100);
        // The single press starts exactly one activity.
        assertNull("started once", shadowOf(again).getNextStartedActivity());
        // The selected video passed to Preview carries a 3000 ms animation duration.
        assertEquals(3000, ((VideoFile) next.getSerializableExtra("PREFS_SELECTED_VIDEO")).getAnimDurationMili());
        String data = ResourceManager.getDataFolder(app());
        assertTrue(new File(data + "stills/freemonster.png").length() > 0);
        assertTrue(new File(data + "animations/freemonster.mov").length() > 0);
        // A freshly built VideosAccess also sees the flag, so the download is stored beyond the
        // in-memory list.
        assertTrue(new VideosAccess(app()).mVideoList.get("freemonster").bIsDownloaded);
    }

    @Test
    public void aFailedPreviewIsNotPlayedAndAFailedDownloadIsReported() {
        SceneSelectActivity scenes = sceneSelect(0);
        Video free = app().getElements(0).get(0).videos.get(0);
        free.previewVideoPath = free.VideoPath = "http://127.0.0.1:1/freemonster"; // nothing listens there
        NewScenesActivity scene = open(tap(scenes, 0), NewScenesActivity.class);
        // Once no progress dialog remains, the failed preview download has ended and nothing is
        // playing.
        Device.waitFor("the preview download", ScenesTest::noProgress);
        assertNull(playing(scene, R.id.new_scenes_video_view));
        click(scene, R.id.buy_download_button);
        Device.waitFor("the download", ScenesTest::noProgress);
        // The failed scene download shows the network error dialog and starts nothing.
        assertNotNull(StartActivityTest.dialog(app().getString(R.string.network_error_text)));
        assertNull(shadowOf(scene).getNextStartedActivity());
    }

    @Test
    public void previewScenePlaysAndLeadsToCameraVideosHelpAndFreeSpace() throws Exception {
        SceneSelectActivity scenes = sceneSelect(0);
        access("freemonster").bIsDownloaded = true;
        String data = ResourceManager.getDataFolder(app());
        File still = new File(data + "stills/freemonster.png");
        File animation = new File(data + "animations/freemonster.mov");
        // Empty still and animation files are created so that Preview opens and the free-space
        // step has files to delete.
        for (File downloaded : new File[] {still, animation}) {
            downloaded.getParentFile().mkdirs();
            assertTrue(downloaded.createNewFile());
        }
        PreviewSceneActivity preview = open(tap(scenes, 0), PreviewSceneActivity.class);
        // The preview button is not in the view tree right after opening; the title follows after
        // 300 ms and the preview video after another 200 ms, and the button exists by the time it
        // is clicked.
        assertNull(preview.findViewById(R.id.preview_button));
        Device.idleFor(300);
        assertEquals("Free Monster", text(preview, R.id.title));
        Device.idleFor(200);
        assertEquals(ResourceManager.getVideoPreviewFolder(app()) + "freemonster.webm",
                playing(preview, R.id.preview_video_view));

        click(preview, R.id.preview_button);
        Intent camera = Device.nextStarted(preview, CameraActivity.class);
        // Camera gets the set index and the selected scene.
        assertEquals(0, camera.getIntExtra("SELECTED_SET", -1));
        assertEquals("freemonster", ((VideoFile) camera.getSerializableExtra("PREFS_SELECTED_VIDEO")).getDownload());
        click(preview, R.id.gallery_button);
        Device.nextStarted(preview, MyVideosActivity.class);
        click(preview, R.id.info_button);
        Device.nextStarted(preview, HelpActivity.class);

        // Freeing space, confirmed with ok(), clears the downloaded flag, deletes both files and
        // closes Preview.
        click(preview, R.id.button_freespace);
        ok();
        assertFalse(access("freemonster").bIsDownloaded);
        assertFalse(still.exists() || animation.exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void posterStateFollowsTheAccessList() {
        SetSelectActivity sets = setSelect(start().get());
        // Flags are set before Scene select opens so its borders reflect them: the downloaded free
        // scene gets the downloaded border, the bought scene the free one, and the downloaded but
        // unpaid share scene still the buy border.
        access("freemonster").bIsDownloaded = true;
        bought("paidmonster");
        access("sharemonster").bIsDownloaded = true;
        open(tap(sets, 0), SceneSelectActivity.class);
        assertEquals(R.color.poster_border_downloaded, border("freemonster"));
        assertEquals(FREE, border("paidmonster"));
        assertEquals(BUY, border("sharemonster"));
    }

    @Test
    public void newSceneButtonOffersToBuyOnlyWhatIsNotYetPaidFor() {
        SceneSelectActivity scenes = sceneSelect(0);
        // Position 1 is the paid scene, offered at $0.99 until bought(), then as a free download
        // like position 0.
        assertEquals("Buy now $0.99", buyText(scenes, 1));
        assertEquals("Free download", buyText(scenes, 0));
        bought("paidmonster");
        assertEquals("Free download", buyText(scenes, 1));
    }

    @Test
    public void aSetSoldWholeOffersGetNowUntilAllItsVideosArePurchased() {
        // The same intent opens Dragons twice: with one of its two scenes bought the set offer
        // stays; with both bought the buy button is gone and the price hidden.
        Intent dragons = tap(setSelect(start().get()), 1);
        access("reddragon").bIsPurchased = true;
        SceneSelectActivity some = open(dragons, SceneSelectActivity.class);
        assertEquals(View.VISIBLE, shown(some, R.id.buy_download_button));
        assertEquals(View.VISIBLE, shown(some, R.id.all_videos));
        access("greendragon").bIsPurchased = true;
        SceneSelectActivity all = open(dragons, SceneSelectActivity.class);
        assertEquals(View.GONE, shown(all, R.id.buy_download_button));
        assertEquals(View.INVISIBLE, shown(all, R.id.all_videos));
    }
}
