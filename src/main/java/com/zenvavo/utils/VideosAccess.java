/*
 * Keeps a map from posterName to VideoData and persists it in preferences as a JSON array string.
 * The constructor loads the stored array; App merges feed data into the public map and then calls
 * saveData, which rewrites the whole stored array from the map.
 */
package com.zenvavo.utils;

import android.content.Context;

import com.zenvavo.helpers.LoggerHelper;
import com.zenvavo.helpers.SPHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is known of each feed video (needs purchase, purchased, downloaded), keyed by its
 * posterName and kept in the app's preferences.
 */
public class VideosAccess {
    private static final String PREFS_VIDEOS_ACCESS = "PREFS_VIDEOS_ACCESS";

    public HashMap<String, VideoData> mVideoList = new HashMap<String, VideoData>();
    private SPHelper mSPHelper;

    public VideosAccess(Context context) {
        mSPHelper = new SPHelper(context);
        try {
            // With nothing stored, the fallback [] gives an empty map; a malformed item ends
            // loading at that point but keeps the entries read before it, and a repeated
            // posterName keeps the later entry.
            JSONArray saved = new JSONArray(mSPHelper.getFromPrefsString(PREFS_VIDEOS_ACCESS, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject item = saved.getJSONObject(i);
                VideoData vd = new VideoData();
                vd.posterName = item.getString("posterName");
                vd.inApp = item.getString("inApp");
                vd.parentInApp = item.getString("parentInApp");
                vd.bNeedsPurchase = item.getBoolean("bNeedsPurchase");
                vd.bIsPurchased = item.getBoolean("bIsPurchased");
                vd.bIsDownloaded = item.getBoolean("bIsDownloaded");
                vd.bNeedsUpdate = item.getBoolean("bNeedsUpdate");
                mVideoList.put(vd.posterName, vd);
            }
        } catch (JSONException e) {
            LoggerHelper.e(this, "saved access list unreadable: " + e.getMessage());
        }
    }

    /**
     * Synchronized so that two saves run one after the other.
     */
    public synchronized void saveData() {
        JSONArray items = new JSONArray();
        try {
            for (VideoData vd : mVideoList.values()) {
                JSONObject item = new JSONObject();
                item.put("posterName", vd.posterName);
                item.put("inApp", vd.inApp);
                item.put("parentInApp", vd.parentInApp);
                item.put("bNeedsPurchase", vd.bNeedsPurchase);
                item.put("bIsPurchased", vd.bIsPurchased);
                item.put("bIsDownloaded", vd.bIsDownloaded);
                item.put("bNeedsUpdate", vd.bNeedsUpdate);
                items.put(item);
            }
        } catch (JSONException e) {
            LoggerHelper.e(this, "access list not saved: " + e.getMessage());
            // On a JSON error nothing is written, so the previously stored list stays.
            return;
        }
        mSPHelper.saveToPrefsString(PREFS_VIDEOS_ACCESS, items.toString());
    }
}
