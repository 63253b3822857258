/*
 * Exercises the start screen and the screens it opens: the feed download and its storage, the
 * no-network and failed-feed paths, the passcode prompts, the sound switch, help and credits, the
 * more-apps catalog and Amazon ADM registration. Every test runs against the content server from
 * Device.server() and reads the "APP_PREFS" preferences. launch() closes the previous start screen
 * before it builds a new one from the launcher intent, so one test can relaunch the app several
 * times. Most tests first store passcode status 3 so that no passcode dialog stands in the way.
 * dialog() finds a showing dialog by one of its view ids or by its message text.
 */
package com.zenvavo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.messaging.ADM;
import com.zenvavo.App;
import com.zenvavo.Device;
import com.zenvavo.R;
import com.zenvavo.messaging.HSIADMResponseHandler;
import com.zenvavo.objects.VideoPlist;
import com.zenvavo.utils.Utils;
import com.zenvavo.utils.VideoData;
import com.zenvavo.utils.VideosAccess;

import contentserver.ContentServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * The fake content server; tests inspect its requests() paths and postedTokens().
     */
    private ContentServer server;
    private App app;
    /**
     * Controller of the last launched StartActivity. It is null until the first launch(), which
     * tears it down before the next one.
     */
    private ActivityController<StartActivity> current;

    @Before
    public void setUp() {
        server = Device.server();
        Device.offerPlayBilling();
        Device.knowMediaLengths();
        app = (App) Device.app();
        App.mPlayer = null; // a player left by an earlier test's app
    }

    /** Starts the app from its launcher icon, the previous start's screen closed first. */
    private StartActivity launch() {
        // Pause, stop and destroy follow lifecycle order, as when the user leaves the screen
        // before starting the app again.
        if (current != null) {
            current.pause().stop().destroy();
        }
        // The launcher's intent for the package, so the activity sees the same intent a start from
        // the icon gives.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.zenvavo");
        current = Robolectric.buildActivity(StartActivity.class, launch).setup();
        return current.get();
    }

    /**
     * Launches, then waits until no dialog holding R.id.msgvalue (the download status) is showing,
     * which means the feed load has ended one way or the other.
     */
    private StartActivity start() {
        StartActivity activity = launch();
        Device.waitFor("the feed", () -> dialog(R.id.msgvalue) == null);
        return activity;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Status 3 is the value passcodeStatusBranches sees stored after answering No; with it a start
     * shows no passcode offer.
     */
    private void passcodeDeclined() {
        prefs().edit().putInt("PREFS_PASSCODE_STATUS", 3).commit();
    }

    /** The showing dialog holding the view with this id, or whose message is this text. */
    static Dialog dialog(Object key) {
        for (Dialog d : Device.showingDialogs()) {
            View v = d.findViewById(key instanceof Integer ? (Integer) key : android.R.id.message);
            if (v != null && (key instanceof Integer || key.equals(((TextView) v).getText().toString()))) {
                return d;
            }
        }
        return null;
    }

    /**
     * Every click is followed by Device.idleFor(10) before the caller's next assertion.
     */
    static void click(View view) {
        view.performClick();
        Device.idleFor(10);
    }

    /**
     * Types the code into the given field, then presses the dialog's R.id.enter button.
     */
    private static void enter(Dialog d, int field, String code) {
        ((EditText) d.findViewById(field)).setText(code);
        click(d.findViewById(R.id.enter));
    }

    @Test
    public void startLoadsStoresAndRestoresTheFeed() throws Exception {
        passcodeDeclined();
        StartActivity activity = launch();
        // shown while the feed loads; the load may already be done when setup() returns
        Dialog status = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.msgvalue) != null).findFirst().get();
        assertEquals("Downloading content\nPlease Wait...", ((TextView) status.findViewById(R.id.msgvalue)).getText().toString());
        Device.waitFor("the feed", () -> !status.isShowing());

        // Each poster must exist under files/data/rawposters and decode; decodeFile gives null for
        // a missing or unreadable file.
        for (String poster : new String[] {"monsters", "dragons", "freemonster", "sharemonster", "greendragon"}) {
            assertNotNull(poster, BitmapFactory.decodeFile(app.getFilesDir() + "/data/rawposters/" + poster + ".png"));
        }
        VideosAccess access = new VideosAccess(app);
        // The feed holds five videos. freemonster in the monsters set needs no purchase, while
        // reddragon must be bought under its own SKU inside the dragons set.
        assertEquals(5, access.mVideoList.size());
        VideoData free = access.mVideoList.get("freemonster");
        VideoData dragon = access.mVideoList.get("reddragon");
        assertFalse(free.bNeedsPurchase);
        assertEquals("monsters", free.parentInApp);
        assertTrue(dragon.bNeedsPurchase);
        assertEquals("reddragon", dragon.inApp);
        assertEquals("dragons", dragon.parentInApp);
        // The feed stored under PREFS_VIDEO_PLIST must parse back into a VideoPlist with sets,
        // whose second set is titled Dragons.
        VideoPlist saved = new VideoPlist(new JSONObject(prefs().getString("PREFS_VIDEO_PLIST", "")), app);
        assertTrue(saved.hasSets);
        assertEquals("Dragons", saved.videoList.get(1).title);
        assertEquals("sharemonster", saved.videoList.get(0).videoGroups.get(2).videos.get(0).posterName);
        assertEquals("version 1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_more_apps).getVisibility());
    }

    @Test
    public void withoutNetworkStartOffersRetryAndExit() {
        passcodeDeclined();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(cm);
        // A null active network makes the app see no connection; online is kept so it can be
        // restored before the retry.
        connectivity.setActiveNetworkInfo(null);
        String noNetwork = app.getString(R.string.network_error_text);

        StartActivity first = launch();
        AlertDialog offline = (AlertDialog) dialog(noNetwork);
        // No download status appears while offline, so no feed request is made.
        assertNull(dialog(R.id.msgvalue));
        connectivity.setActiveNetworkInfo(online);
        // The positive button retries; the network is back first, so the retry loads the feed and
        // shows the more-apps button.
        click(offline.getButton(AlertDialog.BUTTON_POSITIVE));
        Device.waitFor("the feed on retry", () -> app.mVideoPlist != null && dialog(R.id.msgvalue) == null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.button_more_apps).getVisibility());

        connectivity.setActiveNetworkInfo(null);
        StartActivity second = launch();
        // The negative button exits: the screen finishes, and the more-apps button stays invisible
        // because no feed loaded.
        click(((AlertDialog) dialog(noNetwork)).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(second.isFinishing());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.button_more_apps).getVisibility());
        // Only the retry reached /feed; neither offline start sent a request.
        assertEquals(1, server.requests().stream().filter("/feed"::equals).count());
    }

    /** Another app holds the camera: opening it fails, as on a device. */
    @Implements(Camera.class)
    public static class CameraInUse {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void startWithTheCameraInUseLoadsTheFeedWithNoVideoSize() {
        passcodeDeclined();
        assertEquals(View.VISIBLE, start().findViewById(R.id.button_more_apps).getVisibility());
        // The feed still loads, and the video size string is left at "0:0" because the camera
        // could not be read.
        assertEquals("0:0", Utils.getVideoDimensionsString());
    }

    @Test
    public void aFailedFeedRequestShowsTheNetworkErrorAndExits() throws Exception {
        passcodeDeclined();
        Field feed = App.AppPlist.class.getField("PlistUrl");
        feed.setAccessible(true);
        // Points the app's feed address at nofeed on the test server, so the feed request fails.
        feed.set(app.getAppPlist(), ContentServer.BASE + "nofeed");
        StartActivity activity = start();
        // Here the error dialog's positive button closes the app, whereas in the no-network case
        // the same button retries.
        click(((AlertDialog) dialog(app.getString(R.string.network_error_text))).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passcodeIsSetAskedAndChecked() {
        // The passcode status is left unset (0), so this first start offers a passcode and yes
        // opens the pc1/pc2 set dialog.
        start();
        click(dialog(R.id.yes).findViewById(R.id.yes));
        Dialog set = dialog(R.id.pc1);
        ((EditText) set.findViewById(R.id.pc1)).setText("1234");
        // Different codes show the no-match message, and the status stays 0.
        enter(set, R.id.pc2, "4321");
        assertNotNull(dialog(app.getString(R.string.passcode_dialog_nomatch_text)));
        assertEquals(0, prefs().getInt("PREFS_PASSCODE_STATUS", 0));
        // Matching codes close the dialog and store the code with status 1.
        enter(set, R.id.pc2, "1234");
        assertFalse(set.isShowing());
        assertEquals(1, prefs().getInt("PREFS_PASSCODE_STATUS", 0));
        assertEquals("1234", prefs().getString("PREFS_PASS_CODE", ""));

        // With status 1 every start asks for the code; a wrong code shows the error and keeps the
        // dialog open.
        StartActivity later = start();
        Dialog ask = dialog(R.id.pc);
        enter(ask, R.id.pc, "0000");
        assertNotNull(dialog(app.getString(R.string.passcode_dialog_error_text)));
        assertTrue(ask.isShowing());
        enter(ask, R.id.pc, "1234");
        assertFalse(ask.isShowing());
        // The lock button asks for the code first, then offers to set a passcode again.
        click(later.findViewById(R.id.lock_button));
        enter(dialog(R.id.pc), R.id.pc, "1234");
        assertNotNull(dialog(R.id.yes));

        StartActivity again = start();
        // Cancelling the code prompt finishes the screen.
        click(dialog(R.id.pc).findViewById(R.id.cancel));
        assertTrue(again.isFinishing());
    }

    @Test
    public void passcodeStatusBranches() {
        start();
        // Later stores status 2. After that the offer stays away on the next two starts and
        // returns on the third: startsAfter 1 and 2 expect no yes dialog, 3 expects it.
        click(dialog(R.id.later).findViewById(R.id.later));
        assertNull(dialog(R.id.yes));
        assertEquals(2, prefs().getInt("PREFS_PASSCODE_STATUS", 0));
        for (int startsAfter = 1; startsAfter <= 3; startsAfter++) {
            start();
            assertEquals("start " + startsAfter, startsAfter == 3, dialog(R.id.yes) != null);
        }
        // When the offer returns, PREFS_RETRY_COUNT is back at 0.
        assertEquals(0, prefs().getInt("PREFS_RETRY_COUNT", -1));
        click(dialog(R.id.no).findViewById(R.id.no));
        // No stores status 3: later starts make no offer, yet the lock button still opens it.
        assertEquals(3, prefs().getInt("PREFS_PASSCODE_STATUS", 0));
        StartActivity declined = start();
        assertNull(dialog(R.id.yes));
        click(declined.findViewById(R.id.lock_button));
        assertNotNull(dialog(R.id.yes));
    }

    @Test
    public void soundButtonSwitchesIconSettingAndMusic() {
        passcodeDeclined();
        StartActivity activity = start();
        assertSound(activity, true);
        click(activity.findViewById(R.id.sound_button));
        assertSound(activity, false);
        assertTrue(prefs().getBoolean("PREFS_SOUND_DISABLE", false));

        StartActivity next = start();
        assertSound(next, false);
        click(next.findViewById(R.id.sound_button));
        assertSound(next, true);
        assertFalse(prefs().getBoolean("PREFS_SOUND_DISABLE", true));
    }

    /**
     * Checks the icon's background resource and whether the shared App.mPlayer is playing; a null
     * player counts as off.
     */
    private static void assertSound(StartActivity activity, boolean on) {
        View icon = activity.findViewById(R.id.sound_icon);
        assertEquals(on ? R.drawable.icon_sound_on : R.drawable.icon_sound_off, shadowOf(icon.getBackground()).getCreatedFromResId());
        assertEquals(on, App.mPlayer != null && App.mPlayer.isPlaying());
    }

    @Test
    public void infoOpensHelpAndCredits() {
        passcodeDeclined();
        StartActivity activity = start();
        click(activity.findViewById(R.id.info_button));
        // Device.nextStarted yields the intent that started HelpActivity; the test builds that
        // activity itself, and does the same for CreditsActivity below.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, Device.nextStarted(activity, HelpActivity.class)).setup().get();
        click(help.findViewById(R.id.credits_button));
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, Device.nextStarted(help, CreditsActivity.class)).setup().get();
        click(credits.findViewById(R.id.back_button));
        assertTrue(credits.isFinishing());
        click(help.findViewById(R.id.back_button));
        assertTrue(help.isFinishing());
    }

    @Test
    public void moreAppsListsTheCatalogsAndroidApps() {
        passcodeDeclined();
        StartActivity activity = start();
        click(activity.findViewById(R.id.button_more_apps));
        MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class, Device.nextStarted(activity, MoreAppActivity.class)).setup().get();
        ListView list = more.findViewById(R.id.list);
        // Waits until the list has rows and no dialog remains. The catalog's Android apps give two
        // rows.
        Device.waitFor("the catalog", () -> list.getAdapter().getCount() > 0 && Device.showingDialogs().isEmpty());
        assertEquals(2, list.getAdapter().getCount());
        Device.idleFor(100); // lays the list out
        View row = list.getChildAt(1);
        assertEquals("Dragon Race", ((TextView) row.findViewById(R.id.text_top)).getText().toString());
        assertEquals("Race dragons over the hills", ((TextView) row.findViewById(R.id.text_bottom)).getText().toString());
        ImageView image = row.findViewById(R.id.image);
        Device.waitFor("the app's image", () -> image.getDrawable() != null);
        assertTrue(server.requests().contains("/content/apps/dragonrace.png"));
        // Clicking row 1 opens ACTION_VIEW on that app's catalog address.
        list.performItemClick(row, 1, 1);
        Intent open = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(ContentServer.BASE + "apps/dragonrace", open.getDataString());
    }

    @Test
    public void moreAppsWithoutNetworkShowsTheError() {
        // Offline: the only dialog is the network error, and the list stays empty.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class, new Intent(app, MoreAppActivity.class)).setup().get();
        Device.idleFor(100);
        assertNotNull(dialog(app.getString(R.string.network_error_text)));
        assertEquals(1, Device.showingDialogs().size());
        assertEquals(0, ((ListView) more.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void moreAppsClosedWhileLoadingLeavesNoDialog() {
        // Destroyed right after create: no dialog may stay showing, yet the catalog load still
        // fills the list afterwards.
        MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class, new Intent(app, MoreAppActivity.class)).create().destroy().get();
        assertTrue(Device.showingDialogs().isEmpty());
        ListView list = more.findViewById(R.id.list);
        Device.waitFor("the catalog", () -> list.getAdapter().getCount() > 0);
    }

    @Test
    public void amazonStartRegistersWithAdmAndPostsTheId() {
        passcodeDeclined();
        // This installer name marks the install as coming from Amazon's store, and the test
        // expects start() to register with ADM because of it.
        app.getPackageManager().setInstallerPackageName("com.zenvavo", "com.amazon.venezia");
        start();
        String id = new ADM(app).getRegistrationId();
        assertNotNull(id);
        Intent handle = shadowOf(app).getNextStartedService();
        assertEquals(HSIADMResponseHandler.class.getName(), handle.getComponent().getClassName());
        // The handler service is built and run by hand with the captured intent, after which the
        // ADM id must reach the server.
        Robolectric.buildIntentService(HSIADMResponseHandler.class, handle).create().startCommand(0, 1);
        Device.waitFor("the ADM id at the server", () -> server.postedTokens().contains(id));
    }
}
