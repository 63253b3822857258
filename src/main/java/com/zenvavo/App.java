/*
 * Holds the app-wide state that every screen reaches through getAppInstance: the content feed, the
 * per-video access list, share points, build settings and a looping background tune. On creation
 * it restores the stored feed and the access list from preferences. After a new feed is assigned
 * to mVideoPlist, saveVideoPlist stores it, rebuilds the top-level set and merges every video into
 * the access list, which the lookup methods then read. The feed and the access list are plain
 * public fields with no locking, so every caller shares the same objects.
 */
package com.zenvavo;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zenvavo.helpers.LoggerHelper;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.helpers.SPHelper;
import com.zenvavo.objects.Video;
import com.zenvavo.objects.VideoGroup;
import com.zenvavo.objects.VideoList;
import com.zenvavo.objects.VideoPlist;
import com.zenvavo.utils.IoUtils;
import com.zenvavo.utils.MoreAppItem;
import com.zenvavo.utils.NetUtils;
import com.zenvavo.utils.VideoData;
import com.zenvavo.utils.VideosAccess;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: holds the feed, the per-video access list, the share points, the settings and
 * the background music.
 */
public class App extends Application {

    /**
     * Set in onCreate; the static getAppInstance and playMusic depend on it, so they work only
     * once the application has been created.
     */
    private static App sInstance;

    /**
     * Created once by playMusic and then kept, so stopMusic followed by playMusic resumes the same
     * looping tune rather than building a new player.
     */
    public static MediaPlayer mPlayer;
    public static boolean mSoundPaused = false;

    public Typeface appFont;
    public VideoPlist mVideoPlist;
    public VideosAccess mVideosAccess;
    public int whichStore;
    public boolean bHasMoreApps = false;
    /**
     * Loaded from preferences at start and written back by addSharePoints and spendSharePoint on
     * every change, so the balance survives restarts.
     */
    public int mSharePoints;

    private AppPlist mAppPlist;
    private Tracker mTracker;
    private SPHelper mSPHelper;
    // A feed without sets shows its top-level groups as one set.
    private VideoList mTopLevelSet;

    public static App getAppInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mSPHelper = new SPHelper(this);
        mAppPlist = new AppPlist(getResources());
        appFont = Typeface.DEFAULT_BOLD;
        mSharePoints = mSPHelper.getFromPrefsInt("PREFS_SHARE_POINTS", 0);
        mVideosAccess = new VideosAccess(this);

        // The top-level set is not stored, so it is rebuilt here from the restored feed; a stored
        // feed that fails to parse is logged and leaves mVideoPlist null, as on a first run.
        String savedPlist = mSPHelper.getFromPrefsString("PREFS_VIDEO_PLIST");
        if (!savedPlist.isEmpty()) {
            try {
                mVideoPlist = new VideoPlist(new JSONObject(savedPlist), this);
                mTopLevelSet = createTopLevelSet();
            } catch (Exception e) {
                LoggerHelper.e(this, "saved feed unreadable: " + e.getMessage());
            }
        }
    }

    /**
     * The settings the app is built with, from res/values/settings.xml.
     */
    public static class AppPlist {
        public final boolean bHasPassCode;
        public final String PlistUrl;
        public final String WebUrl;
        public final String inAppUrl;
        public final String PackageCode;
        public final String MoreAppsUrl;
        public final String TokenUrl;

        /**
         * The values are read once into final fields, so every later caller sees what the
         * resources held when the application was created.
         */
        AppPlist(Resources res) {
            bHasPassCode = res.getBoolean(R.bool.bHasPassCode);
            PlistUrl = res.getString(R.string.PlistUrl);
            WebUrl = res.getString(R.string.WebUrl);
            inAppUrl = res.getString(R.string.inAppUrl);
            PackageCode = res.getString(R.string.PackageCode);
            MoreAppsUrl = res.getString(R.string.MoreAppsUrl);
            TokenUrl = res.getString(R.string.TokenUrl);
        }
    }

    public AppPlist getAppPlist() {
        return mAppPlist;
    }

    public String getAppGuid() {
        return getString(R.string.AppGuid);
    }

    public String getAerServeID() {
        return getString(R.string.AerServeID);
    }

    /**
     * Synchronized so that two threads asking at the same time still end up with a single tracker.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.TrackingId));
        }
        return mTracker;
    }

    public static void playMusic() {
        if (mPlayer == null) {
            // create() gives null when the tune can't be prepared
            mPlayer = MediaPlayer.create(sInstance, R.raw.music);
            if (mPlayer == null) {
                return;
            }
            mPlayer.setLooping(true);
        }
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    /**
     * Pauses instead of releasing, so the player and its position are kept; a player that was
     * never created is ignored.
     */
    public static void stopMusic() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /**
     * True when the feed's poster version differs from the stored one; the old posters are then
     * dropped so that the feed's posters are downloaded again.
     */
    public boolean validatePosters(int version) {
        // With -1 as the fallback, a first run stores the version and returns true unless the
        // feed's version is itself -1; e.g. stored 3 and feed 4 deletes both poster folders,
        // stores 4 and returns true.
        if (mSPHelper.getFromPrefsInt("PREFS_POSTER_VERSION", -1) == version) {
            return false;
        }
        IoUtils.deleteDir(new File(ResourceManager.getDataFolder(this) + "rawposters/"));
        IoUtils.deleteDir(new File(ResourceManager.getVideoPostersFolder(this)));
        mSPHelper.saveToPrefsInt("PREFS_POSTER_VERSION", version);
        return true;
    }

    /**
     * The More Apps button shows only when the catalog lists at least one valid item.
     */
    public void validateMoreApps() {
        // Does a blocking download, so it belongs off the main thread; any failure, whether a
        // failed download, bad JSON or a bad item, ends in the catch and leaves bHasMoreApps
        // false.
        boolean hasValid = false;
        try {
            JSONArray items = new JSONArray(NetUtils.downloadString(mAppPlist.MoreAppsUrl + "?app_guid=" + getAppGuid()));
            // Stops scanning at the first valid item.
            for (int i = 0; i < items.length() && !hasValid; i++) {
                hasValid = new MoreAppItem("", items.getJSONObject(i)).isValid();
            }
        } catch (Exception e) {
            LoggerHelper.w(this, "no catalog: " + e.getMessage());
        }
        bHasMoreApps = hasValid;
    }

    /**
     * Stores the feed and merges its videos into the access list, keeping what is already known of
     * each (purchased, downloaded).
     */
    public void saveVideoPlist(boolean updateContent) {
        // The new feed must already be in mVideoPlist. It is stored, then the top-level set is
        // rebuilt so getVideoList sees the new groups, and the access list is saved only once,
        // after every group in every set and every top-level group has been merged.
        mSPHelper.saveToPrefsString("PREFS_VIDEO_PLIST", mVideoPlist.ToJsonObject().toString());
        mTopLevelSet = createTopLevelSet();
        for (VideoList vl : mVideoPlist.videoList) {
            for (VideoGroup vg : vl.videoGroups) {
                mergeAccess(vg, updateContent);
            }
        }
        for (VideoGroup vg : mVideoPlist.videoGroup) {
            mergeAccess(vg, updateContent);
        }
        mVideosAccess.saveData();
    }

    /**
     * Creates an entry for each new posterName and refreshes the group-level fields of known ones,
     * leaving bIsPurchased and bIsDownloaded untouched; a video listed in several groups ends with
     * the values of the last group merged.
     */
    private void mergeAccess(VideoGroup vg, boolean updateContent) {
        for (Video v : vg.videos) {
            VideoData vd = mVideosAccess.mVideoList.get(v.posterName);
            if (vd == null) {
                vd = new VideoData();
                vd.posterName = v.posterName;
                mVideosAccess.mVideoList.put(v.posterName, vd);
            }
            vd.inApp = vg.inApp;
            vd.parentInApp = vg.parentInapp;
            // A purchased video keeps its bNeedsPurchase, e.g. false stays false even when its
            // group now has needPurchase true.
            if (!vd.bIsPurchased) {
                vd.bNeedsPurchase = vg.needPurchase;
            }
            // Sticky: once true, it stays true through later merges with updateContent false.
            vd.bNeedsUpdate = vd.bNeedsUpdate || updateContent;
        }
    }

    /**
     * Null when the feed has sets; otherwise a set built from an empty JSON object whose group
     * list is the feed's own list, not a copy.
     */
    private VideoList createTopLevelSet() {
        if (mVideoPlist.hasSets) {
            return null;
        }
        VideoList set = new VideoList(new JSONObject(), mVideoPlist, this);
        set.videoGroups = mVideoPlist.videoGroup;
        return set;
    }

    /**
     * The set at whichSet, or the feed's top-level groups as one set when the feed has no sets.
     */
    public VideoList getVideoList(int whichSet) {
        // A negative whichSet, or any value when the feed has no sets, gives the top-level set.
        if (mVideoPlist.hasSets && whichSet >= 0) {
            return mVideoPlist.videoList.get(whichSet);
        }
        return mTopLevelSet;
    }

    public VideoList getSetElement(int whichSet) {
        return getVideoList(whichSet);
    }

    public ArrayList<VideoGroup> getElements(int whichSet) {
        return getVideoList(whichSet).videoGroups;
    }

    /**
     * Top-level groups are searched before the groups in sets, and the first group whose inApp
     * equals the argument wins; null when none does.
     */
    public VideoGroup getVideoElement(String inApp) {
        for (VideoGroup vg : mVideoPlist.videoGroup) {
            if (vg.inApp.contentEquals(inApp)) {
                return vg;
            }
        }
        for (VideoList vl : mVideoPlist.videoList) {
            for (VideoGroup vg : vl.videoGroups) {
                if (vg.inApp.contentEquals(inApp)) {
                    return vg;
                }
            }
        }
        return null;
    }

    public void addSharePoints(int points) {
        mSharePoints += points;
        mSPHelper.saveToPrefsInt("PREFS_SHARE_POINTS", mSharePoints);
    }

    public void spendSharePoint(int points) {
        mSharePoints -= points;
        mSPHelper.saveToPrefsInt("PREFS_SHARE_POINTS", mSharePoints);
    }

    /**
     * Sends a push token to the content server; true once the server took it.
     */
    public boolean postToken(String token) {
        try {
            // A blocking network call, so it runs off the main thread, as the registration service
            // does; both values are URL-encoded so that characters such as & or = cannot break the
            // form body.
            HttpURLConnection connection = (HttpURLConnection) new URL(mAppPlist.TokenUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            String body = "token=" + URLEncoder.encode(token, "UTF-8") + "&appGuid="
                    + URLEncoder.encode(getAppGuid(), "UTF-8") + "&os=2";
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Reading the response code sends the request and waits for the reply; any status but
            // 200 returns false, as does an IOException.
            boolean sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return sent;
        } catch (IOException e) {
            LoggerHelper.e(this, "token not sent: " + e.getMessage());
            return false;
        }
    }
}
