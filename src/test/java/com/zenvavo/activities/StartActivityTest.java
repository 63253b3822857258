package com.zenvavo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenvavo.App;
import com.zenvavo.Device;
import com.zenvavo.R;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private ContentServer server;

    @Before
    public void setUp() {
        server = Device.server();
        Device.offerPlayBilling();
        Device.knowMediaLengths();
    }

    private StartActivity start() {
        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage("com.zenvavo");
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).setup();
        StartActivity activity = controller.get();
        App app = (App) activity.getApplication();
        Device.waitFor("the feed", () -> app.mVideoPlist != null && Device.showingDialogs().size() <= 1
                && activity.findViewById(R.id.button_more_apps).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void startLoadsTheFeed() {
        StartActivity activity = start();
        App app = (App) activity.getApplication();
        assertTrue(app.mVideoPlist.hasSets);
        assertEquals(2, app.mVideoPlist.videoList.size());
        assertEquals(5, app.mVideosAccess.mVideoList.size());
        assertEquals("version 1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertNotNull(app.mVideosAccess.mVideoList.get("paidmonster"));
    }
}
