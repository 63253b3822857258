/*
 * Builds one group of videos from a JSON object and turns it back into JSON. The constructor
 * copies the scalar fields with defaults. It then creates one Video for each entry of an optional
 * "videos" array, passing the group's inApp and download along with the Context and VideoPlist.
 * Each Video may download its poster while it is built. ToJsonObject writes the same fields and
 * nests each Video's own JSON.
 */
package com.zenvavo.objects;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoGroup{

	public String parentInapp;
	public String title;
	public String details;
	public int numItems;
	public boolean needPurchase;
	public String inApp;
	public String download;
	public boolean freeWithShare; 
	public int buyDownloadPointCost;
	public boolean downloaded;
	public long downloadSize;
	
	public ArrayList<Video> videos = new ArrayList<Video>();

	public VideoGroup(final JSONObject _jsonObject, String _parentInapp, Context ctx, VideoPlist root){
		// Any exception ends construction silently; fields and videos set before it keep their
		// values, and later fields stay null, 0 or false.
		try {
			
			parentInapp = _parentInapp;
			
			title = _jsonObject.optString("title", "");
			details = _jsonObject.optString("details", "");
			numItems = _jsonObject.optInt("numItems", 0);
			needPurchase = _jsonObject.optBoolean("needPurchase", false);
			inApp = _jsonObject.optString("inApp", "");
			// download falls back to inApp, so {"inApp":"pack1"} with no "download" key gives
			// download "pack1".
			download = _jsonObject.optString("download", inApp);
			freeWithShare = _jsonObject.optBoolean("freeWithShare", false);
			// A missing cost defaults to 1, not 0.
			buyDownloadPointCost = _jsonObject.optInt("buyDownloadPointCost", 1);
			downloaded = _jsonObject.optBoolean("downloaded", false);
			downloadSize = _jsonObject.optLong("downloadSize", 0);
            //Load in our videos, but first make sure there are videos objects to put in the videos array list
            if(_jsonObject.has("videos")){
    			JSONArray array = _jsonObject.getJSONArray("videos");
    			for(int i = 0; i < array.length(); i++){
    				JSONObject sJSON = array.getJSONObject(i);
    				Video v = new Video(sJSON, inApp, download, ctx, root);
    				videos.add(v);
    			}
    		}
			
		} catch (Exception e) {
			// TODO: handle exception
		}
	}
	
	public JSONObject ToJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
			// parentInapp is written out here, but the constructor takes it from its argument, not
			// from the JSON.
			jsonObject.put("parentInapp", parentInapp);
			jsonObject.put("title", title);
			jsonObject.put("details", details);
			jsonObject.put("numItems", numItems);
			jsonObject.put("needPurchase", needPurchase);
			jsonObject.put("inApp", inApp);
			jsonObject.put("download", download);
			jsonObject.put("freeWithShare", freeWithShare);
			jsonObject.put("buyDownloadPointCost", buyDownloadPointCost);
			jsonObject.put("downloaded", downloaded);
			jsonObject.put("downloadSize", downloadSize);
		
			//make sure we have our list of videos
			if(videos != null && videos.size() > 0){
				
				// "videos" is written only when the list is non-empty, matching the constructor,
				// which treats a missing key as no videos.
				JSONArray array = new JSONArray();
				for(int i = 0; i < videos.size(); i++){
					Video v = videos.get(i);
					JSONObject sJSON = v.ToJsonObject();
					array.put(sJSON);
				}
				jsonObject.put("videos", array);
			}
		} catch (Exception e) {
			
		}

        return jsonObject;
	}

}
