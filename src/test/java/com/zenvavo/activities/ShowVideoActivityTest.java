/*
 * Drives ShowVideoActivity through play, rewind, share and replay on a two-second clip, checking
 * each step against the player state the step before left behind. The clip's path goes in as the
 * PREFS_VIDEO_RESULT_PATH extra. The activity's private mMediaPlayer field is read by reflection
 * to see whether it plays and where it stands. Sharing must pause playback and ask first; after a
 * yes, the clip is inserted into MediaStore and a chooser around an ACTION_SEND intent is started.
 * The steps must stay in this order, because each assertion depends on the state the previous one
 * left.
 */
package com.zenvavo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.zenvavo.Device;
import com.zenvavo.R;
import com.zenvavo.helpers.ResourceManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShowVideoActivityTest {

    @Test
    public void playsRewindsAndSharesTheVideo() throws Exception {
        Device.knowMediaLengths();
        Device.legacyMediaStore();
        // The 2 passed here pairs with the 2000 ms duration asserted once play starts, which
        // allows a 100 ms delta.
        String video = Device.makeClip(new File(ResourceManager.getVideoFolder(Device.app()) + "movie.mp4"), 2, "blue").getPath();
        // As GalleryActivity's Show and OutputActivity open it.
        Intent intent = new Intent(Device.app(), ShowVideoActivity.class).putExtra("PREFS_VIDEO_RESULT_PATH", video);
        // setup() takes the activity through create, start and resume, but the large play button
        // is checked only after Device.idleFor(1000).
        ActivityController<ShowVideoActivity> controller = Robolectric.buildActivity(ShowVideoActivity.class, intent).setup();
        ShowVideoActivity activity = controller.get();
        Device.idleFor(1000);
        View playLarge = activity.findViewById(R.id.show_play_large);
        assertEquals(View.VISIBLE, playLarge.getVisibility());

        playLarge.performClick();
        // ReflectionHelpers finds the field by name, so renaming mMediaPlayer in the activity
        // breaks this read.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getDuration(), 100);
        assertEquals(View.INVISIBLE, playLarge.getVisibility());
        Device.idleFor(500);
        // After Device.idleFor(500) the position must be at least 500 ms, which shows the player
        // is really advancing.
        assertTrue(player.getCurrentPosition() >= 500);
        activity.findViewById(R.id.show_rewind).performClick();
        Device.idleFor(0);
        // Rewind lands exactly on 100 ms, not on 0, and the check allows no delta.
        assertEquals(100, player.getCurrentPosition());

        activity.findViewById(R.id.share_movie_button).performClick();
        // Sharing stops playback and shows the large play button again before the confirm dialog
        // appears.
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, playLarge.getVisibility());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The positive button confirms. The test then expects exactly one MediaStore insert, with
        // DATA set to the clip path, and a chooser whose ACTION_SEND stream is a URI under the
        // external video content URI.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idleFor(100);
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, rows.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        assertEquals(video, rows.get(0).getContentValues().getAsString(MediaStore.Video.Media.DATA));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));

        activity.findViewById(R.id.show_play).performClick();
        // The field is read again, since playing after a share may leave a different player object
        // there.
        player = ReflectionHelpers.getField(activity, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, playLarge.getVisibility());

        controller.pause().resume();
        activity.findViewById(R.id.show_play).performClick(); // before the resumed screen's own preparation
        Device.idleFor(1000);
        // The player is fetched fresh and must be playing after a second, so the early click must
        // survive the resumed screen's own preparation instead of being undone by it.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mMediaPlayer")).isPlaying());
    }
}
