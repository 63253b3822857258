/*
 * Single Robolectric test on a 360 by 640 dp mdpi screen. It starts the content server, runs two
 * Device setups, builds StartActivity through Device.startApp and waits 500 ms. It then prints the
 * visible texts of the activity and of each showing dialog, and draws the decor view into a bitmap
 * saved as PNG.
 */
package com.zenvavo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvavo.activities.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start: runs the app from its launcher intent against the content server stand-in,
 * waits for the feed, prints what the start screen shows and writes its screenshot to
 * target/start-screen.png. Run with: mvn -q test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Set up before startApp so all is in place when the activity is built.
        contentserver.ContentServer.start();
        Device.offerPlayBilling();
        Device.knowMediaLengths();

        StartActivity activity = Device.startApp().get();
        Device.idleFor(500);

        System.out.println("== start screen ==");
        print(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : Device.showingDialogs()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView(), "");
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws on a zero width or
        // height, so the window must have been laid out by now.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk: a view that isn't VISIBLE is skipped with its whole subtree, and since
     * indent is passed on unchanged the output is one flat list.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
