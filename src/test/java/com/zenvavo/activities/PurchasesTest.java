/*
 * Robolectric tests for buying, restoring and share rewards under both the Play and Amazon stores.
 * Each test runs against the local content server and billing objects prepared in setUp and drives
 * the screens through the Journey helpers. It then reads the outcome from the app's access list,
 * dialogs and started intents. installedFromAmazon() is called before anything starts the app.
 * buyUnpaid() and restore() hold the scenarios that both stores share, and lastSku() reads
 * whichever store the scenario used. Share tests register a chat app as a share target first, so
 * the share chooser has an item to pick.
 */
package com.zenvavo.activities;

import static com.zenvavo.activities.Journey.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.GridView;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.BillingStandIn;
import com.zenvavo.Device;
import com.zenvavo.R;
import com.zenvavo.helpers.SPHelper;
import com.zenvavo.utils.VideoData;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Package name of the registered share target; the share test also reads the last share time
     * from preferences under this key.
     */
    private static final String CHAT = "com.example.chat";
    private ContentServer server;
    private BillingStandIn billing;

    @Before
    public void setUp() {
        // Kept so restore() can record a server-side purchase and the share tests can check the
        // request-free flows against the same server.
        server = Device.server();
        billing = Device.offerPlayBilling();
        // PurchasingService keeps its test state in static fields, so it is reset here to keep
        // SKUs and owned items from an earlier test out of this one.
        PurchasingService.reset();
        Device.knowMediaLengths();
    }

    private static void installedFromAmazon() {
        // Records the Amazon store as the installer; under that install the purchase tests see
        // buys reach PurchasingService and never Play billing.
        app().getPackageManager().setInstallerPackageName("com.zenvavo", "com.amazon.venezia");
    }

    /** Buys the paid monster on New scene and the Dragons set on Scene select; nothing is paid for. */
    private void buyUnpaid(boolean play) {
        SetSelectActivity sets = setSelect(start().get());
        // Set 0, grid position 1 is the paid monster's New scene screen; set 1 further down is
        // Dragons, bought as a whole from Scene select.
        NewScenesActivity paid = open(tap(open(tap(sets, 0), SceneSelectActivity.class), 1), NewScenesActivity.class);
        Device.idleFor(2000);
        click(paid, R.id.buy_download_button);
        assertEquals("com.zenvavo.paidmonster", lastSku(play));
        // A Play purchase here ends in the purchase error dialog and an Amazon one shows none;
        // either way the SKU reached the store and nothing is marked purchased.
        assertEquals(play, purchaseError());
        SceneSelectActivity dragons = open(tap(sets, 1), SceneSelectActivity.class);
        click(dragons, R.id.buy_download_button);
        assertEquals("com.zenvavo.dragons", lastSku(play));
        assertEquals(play, purchaseError());
        for (VideoData vd : app().mVideosAccess.mVideoList.values()) {
            assertFalse(vd.posterName, vd.bIsPurchased);
        }
        // The paid scene's screen must not move on to a preview after a purchase that did not
        // complete.
        assertNull(shadowOf(paid).getNextStartedActivity());
    }

    private String lastSku(boolean play) {
        // Play records the buy on the billing object and Amazon on PurchasingService, so the SKU
        // is read from the store the scenario used.
        return play ? billing.getLastBuySku() : PurchasingService.getLastPurchaseSkuForTest();
    }

    private static boolean purchaseError() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog with the purchase error title counts; it is dismissed with ok() so
        // the next purchase starts with no dialog on top.
        boolean error = dialog != null && dialog.isShowing()
                && app().getString(R.string.new_scenes_error_title).equals(shadowOf(dialog).getTitle().toString());
        if (error) {
            ok();
        }
        return error;
    }

    /** Owns paidmonster, sharemonster and the Dragons set; the content server confirms only paidmonster. */
    private void restore() {
        // The server confirms only paidmonster, so the restore from Scene select marks it alone
        // even though the store also owns sharemonster and the Dragons set.
        server.recordPurchase("paidmonster");
        ActivityController<StartActivity> start = start();
        SceneSelectActivity scenes = sceneSelect(start.get(), 0);
        // Before the restore the poster has the buy border; afterwards it has the free border.
        assertEquals(R.color.poster_border_purchase, border("paidmonster"));
        click(scenes, R.id.button_restore);
        ok();
        GridView grid = scenes.findViewById(R.id.gridView1);
        Device.waitFor("the restore", () -> {
            // Checked on every poll: the grid keeps its three posters while they are redrawn, and
            // the wait ends once paidmonster is purchased and the progress cover is hidden.
            assertEquals("posters shown while they are redrawn", 3, grid.getAdapter().getCount());
            return access("paidmonster").bIsPurchased && shown(scenes, R.id.progress_cover) == View.INVISIBLE;
        });
        assertEquals(R.color.poster_border_free, border("paidmonster"));
        assertFalse(access("sharemonster").bIsPurchased);
        assertFalse(access("reddragon").bIsPurchased);

        start.pause().resume(); // back on Start
        click(start.get(), R.id.button_restore);
        ok();
        // The restore from Start marks the rest of what the store owns, including both Dragons
        // scenes from the single set SKU, while freemonster, which no owned SKU covers, stays
        // unpurchased.
        Device.waitFor("the restore on Start", () -> access("sharemonster").bIsPurchased);
        assertTrue(access("reddragon").bIsPurchased && access("greendragon").bIsPurchased);
        assertFalse(access("freemonster").bIsPurchased);
    }

    @Test
    public void playPurchasesReachBillingAndStayUnpaid() {
        buyUnpaid(true);
    }

    @Test
    public void playRestoreMarksOwnedItems() {
        // Three SKUs owned in Play billing; restore() checks which of them each restore path
        // marks.
        billing.own("com.zenvavo.paidmonster");
        billing.own("com.zenvavo.sharemonster");
        billing.own("com.zenvavo.dragons");
        restore();
    }

    @Test
    public void amazonPurchasesStayUnpaid() {
        installedFromAmazon();
        buyUnpaid(false);
        // The Amazon install never reached Play billing.
        assertNull(billing.getLastBuySku());
    }

    @Test
    public void amazonRestoreMarksOwnedItems() {
        installedFromAmazon();
        PurchasingService.setOwnedSkusForTest("com.zenvavo.paidmonster", "com.zenvavo.sharemonster", "com.zenvavo.dragons");
        restore();
    }

    private static void addShareTarget() throws Exception {
        ComponentName target = new ComponentName(CHAT, CHAT + ".Share");
        // The activity plus an ACTION_SEND text/plain filter makes the chat app the chooser's only
        // share target.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    /** Taps the screen's share button, picks the share target and gives what was sent to it. */
    private static Intent share(Activity activity) {
        click(activity, R.id.share_button);
        // Item 0 is the registered chat target; the short idle lets the send intent start before
        // it is read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Device.idleFor(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aShareGivesAPointAtMostOncePerAppEvery2Point4Hours() throws Exception {
        addShareTarget();
        StartActivity start = start().get();
        Intent sent = share(start);
        assertEquals("Make a monster movie", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I put a monster in my video with ZenvaVo! http://127.0.0.1:8765/app",
                sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, app().mSharePoints);
        // A second share to the same app right away earns nothing.
        share(start);
        assertEquals(1, app().mSharePoints);
        // The time of the counted share, stored under the chat package name.
        long last = new SPHelper(app()).getFromPrefsLong(CHAT, 0L);
        // The window is strict: 8,640,000 ms is exactly 2.4 hours (8,640,000 / 3,600,000), so a
        // share at that moment earns nothing and one a millisecond later earns the second point.
        start.shareClicked(CHAT, last + 8640000L);
        assertEquals(1, app().mSharePoints);
        start.shareClicked(CHAT, last + 8640001L);
        assertEquals(2, app().mSharePoints);
        // The time is kept per package, so another app shared at the same instant still earns a
        // point, making 3.
        start.shareClicked("com.example.mail", last);
        assertEquals(3, app().mSharePoints);
    }

    @Test
    public void sharePointsPayForAFreeWithShareDownload() throws Exception {
        addShareTarget();
        SceneSelectActivity scenes = sceneSelect(0);
        NewScenesActivity before = open(tap(scenes, 2), NewScenesActivity.class);
        // Position 2 is sharemonster; with no share points its free-with-share button stays
        // hidden.
        assertEquals(View.INVISIBLE, shown(before, R.id.free_share_button));
        share(scenes);
        NewScenesActivity scene = open(tap(scenes, 2), NewScenesActivity.class);
        // One share gives one point, so the reopened screen shows the button.
        assertEquals(View.VISIBLE, shown(scene, R.id.free_share_button));
        click(scene, R.id.free_share_button);
        // Pressing it spends the point at once; the download then opens Preview and leaves the
        // scene downloaded and purchased, with no purchase still needed.
        assertEquals(0, app().mSharePoints);
        Device.waitFor("the preview screen", () -> shadowOf(scene).peekNextStartedActivity() != null);
        Device.nextStarted(scene, PreviewSceneActivity.class);
        VideoData share = access("sharemonster");
        assertTrue(share.bIsDownloaded && share.bIsPurchased && !share.bNeedsPurchase);
    }
}
