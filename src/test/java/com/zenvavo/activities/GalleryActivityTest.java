/*
 * Robolectric test of the gallery screen end to end. save puts two clips with their thumbnails in
 * the app's video folder. The test then goes from StartActivity through SetSelectActivity to
 * GalleryActivity, building each screen from the intent the previous one started. tap clicks a
 * grid cell and hands back the dialog it opened, and the test checks that dialog's cancel, delete
 * and show buttons against the grid and the files. Last, it checks that a destroyed screen closes
 * its loading dialog.
 */
package com.zenvavo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.zenvavo.Device;
import com.zenvavo.R;
import com.zenvavo.ffmpeg.VideoProcessor;
import com.zenvavo.helpers.ResourceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** Saves a video to the gallery as OutputActivity's Save to gallery does: the movie and its thumbnail. */
    private static String save(String name) throws Exception {
        // The name is appended straight to the folder path, so getVideoFolder's result has to end
        // with a separator.
        String path = ResourceManager.getVideoFolder(Device.app()) + name;
        Device.makeClip(new File(path), 1, "blue");
        VideoProcessor.getThumbnailFromFile(Device.app(), path);
        return path;
    }

    private static Dialog tap(GridView grid, int position) {
        // The cell is made fresh by the adapter, so no laid-out grid child is needed; the position
        // also serves as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void galleryShowsDeletesAndOpensSavedVideos() throws Exception {
        Device.server();
        Device.offerPlayBilling();
        Device.knowMediaLengths();
        String first = save("first.mp4");
        String second = save("second.mp4");

        StartActivity start = Device.startApp().get();
        start.findViewById(R.id.start_buttons).performClick();
        SetSelectActivity sets = Robolectric.buildActivity(SetSelectActivity.class,
                Device.nextStarted(start, SetSelectActivity.class)).setup().get();
        View galleryButton = sets.findViewById(R.id.gallery_button);
        assertEquals(View.VISIBLE, sets.findViewById(R.id.button_gallery).getVisibility());
        Device.waitFor("the set grid", galleryButton::isClickable);
        galleryButton.performClick();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                Device.nextStarted(sets, GalleryActivity.class)).setup().get();
        GridView grid = gallery.findViewById(R.id.gallery_gridview);
        Device.waitFor("the thumbnails", () -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());

        Dialog cancelled = tap(grid, 0);
        cancelled.findViewById(R.id.gallery_cancel_video).performClick();
        assertFalse(cancelled.isShowing());
        assertEquals(2, grid.getAdapter().getCount());

        // The grid's order isn't assumed: whichever thumbnail is first gets deleted, and kept
        // names the other movie.
        String deleted = (String) grid.getAdapter().getItem(0);
        String kept = deleted.equals(first + ".jpg") ? second : first;
        Dialog dialog = tap(grid, 0);
        dialog.findViewById(R.id.gallery_delete_video).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(new File(deleted).exists());
        // Cutting the four characters of .jpg off the thumbnail path gives the movie path, which
        // has to be gone as well.
        assertFalse(new File(deleted.substring(0, deleted.length() - 4)).exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(kept + ".jpg", grid.getAdapter().getItem(0));

        tap(grid, 0).findViewById(R.id.gallery_show_video).performClick();
        Intent show = Device.nextStarted(gallery, ShowVideoActivity.class);
        assertEquals(kept, show.getStringExtra("PREFS_VIDEO_RESULT_PATH"));
        assertTrue(gallery.isFinishing());

        // Created but never resumed, this screen still has its loading dialog up; destroying it
        // must dismiss that dialog.
        ActivityController<GalleryActivity> rotated = Robolectric.buildActivity(GalleryActivity.class).create();
        Dialog loading = ShadowDialog.getLatestDialog();
        rotated.destroy(); // rotated while the list still loads
        assertFalse(loading.isShowing());
    }
}
