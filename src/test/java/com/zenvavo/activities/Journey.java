/*
 * Static helpers for the activity tests that reach screens as a user does and read what they show.
 * start builds StartActivity through Device. setSelect clicks its start buttons and opens the
 * screen that click started, and sceneSelect taps a set cell there and opens the scene screen.
 * Every screen goes through open, which waits until the screen's progress cover turns invisible.
 * The rest read or change the App's video access entries, click views or the latest alert's
 * positive button, and match poster pixels to colours by distance.
 */
package com.zenvavo.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvavo.App;
import com.zenvavo.Device;
import com.zenvavo.R;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.utils.VideoData;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Walks the app as a user does: Start from its launcher intent, Set select, Scene select. */
final class Journey {
    private Journey() {
    }

    static App app() {
        return (App) Device.app();
    }

    static VideoData access(String posterName) {
        return app().mVideosAccess.mVideoList.get(posterName);
    }

    static void bought(String posterName) {
        access(posterName).bIsPurchased = true;
        access(posterName).bNeedsPurchase = false;
    }

    static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ActivityController<StartActivity> start() {
        return Device.startApp();
    }

    /** Builds the screen and waits for its posters, if it has any. */
    static <T extends Activity> T open(Intent intent, Class<T> type) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        View cover = activity.findViewById(R.id.progress_cover);
        // Screens without a progress_cover view are handed back at once.
        if (cover != null) {
            Device.waitFor("the posters", () -> cover.getVisibility() == View.INVISIBLE);
        }
        return activity;
    }

    static SetSelectActivity setSelect(StartActivity start) {
        start.findViewById(R.id.start_buttons).performClick();
        return open(Device.nextStarted(start, SetSelectActivity.class), SetSelectActivity.class);
    }

    static Intent tap(Activity activity, int pos) {
        GridView grid = activity.findViewById(R.id.gridView1);
        // A null view and id 0 are passed with the position; getNextStartedActivity then takes the
        // intent the tap started, or null if it started none.
        grid.performItemClick(null, pos, 0);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    static SceneSelectActivity sceneSelect(StartActivity start, int set) {
        return open(tap(setSelect(start), set), SceneSelectActivity.class);
    }

    static SceneSelectActivity sceneSelect(int set) {
        return sceneSelect(start().get(), set);
    }

    static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // dead button.
        assertTrue(activity.findViewById(id).performClick());
        Device.idleFor(100);
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idleFor(100);
    }

    static Bitmap poster(String name) {
        Bitmap bitmap = BitmapFactory.decodeFile(ResourceManager.getVideoPostersFolder(app()) + name + ".png");
        assertTrue("no poster " + name, bitmap != null);
        return bitmap;
    }

    /** Which border colour resource the drawn poster's border is nearest. */
    static int border(String name) {
        // The pixel at (2, 2) is read as the border; free is the first choice, and purchase or
        // downloaded replaces it only when strictly nearer, so a tie keeps the earlier colour.
        int pixel = poster(name).getPixel(2, 2);
        int best = R.color.poster_border_free;
        for (int colour : new int[] {R.color.poster_border_purchase, R.color.poster_border_downloaded}) {
            best = distance(pixel, app().getColor(colour)) < distance(pixel, app().getColor(best)) ? colour : best;
        }
        return best;
    }

    /** Near enough: posters are saved as JPEG. */
    static boolean near(Bitmap bitmap, int x, int y, int colour) {
        // For example, pure red read back as 240, 10, 8 differs by 15 + 10 + 8 = 33 and passes.
        return distance(bitmap.getPixel(x, y), colour) < 40;
    }

    /**
     * Sum of the red, green and blue differences with alpha ignored, so it runs from 0 to 765.
     */
    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }
}
