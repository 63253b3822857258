/*
 * Parses the video feed JSON into public fields, child lists and the nested Settings and
 * AppSharing records. ToJsonObject writes the same shape back, so a feed can be stored and parsed
 * again. The constructor reads the flat values first, then settings, then the appSharing,
 * videoList and videoGroups arrays in that order. It hands this object to each VideoList and
 * VideoGroup while the object is still being filled. The path getters join a base URL with a
 * subdirectory name and a trailing slash, and any parse error is swallowed, leaving later fields
 * at their defaults.
 */
package com.zenvavo.objects;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPlist {
public String             status;
public String             feedType;
public String             baseUrl;
public String             categoriesSubDirectory;
public String             baseVideoUrl;
public String             posterSubDirectory;
public String             previewSubDirectory;
public String             fxSubDirectory;
public String             stillSubDirectory;
public String             postVideoSplashSubDirectory;
public int                numberOfVideos;
public boolean            hasSets;
public int                posterVersion;
public Settings           settings;
public ArrayList<AppSharing>  appSharing;
public ArrayList<VideoList>	videoList;
public ArrayList<VideoGroup>	videoGroup;

public VideoPlist(JSONObject _jsonObject, Context ctx) 
{
  // The lists are created before the try, so they are empty rather than null even when parsing
  // throws part way.
  this.appSharing = new ArrayList<AppSharing>();  
  this.videoList = new ArrayList<VideoList>();
  this.videoGroup = new ArrayList<VideoGroup>();
	try{
		System.out.println("response:" + _jsonObject);
		this.status           = _jsonObject.optString("status", "");
		this.feedType         = _jsonObject.optString("feedType", "");
		this.baseVideoUrl     = _jsonObject.optString("baseVideoUrl", "");
		this.baseUrl          = _jsonObject.optString("baseUrl", "");
		// Missing subdirectory keys fall back to fixed folder names, while status, feedType and
		// both base URLs fall back to empty strings.
		this.posterSubDirectory= _jsonObject.optString("posterSubDirectory", "posters");
		this.previewSubDirectory=_jsonObject.optString("previewSubDirectory", "previews");
		this.categoriesSubDirectory = _jsonObject.optString("categoriesSubDirectory", "categories");
		// fxSubDirectory is read from the key animationsSubDirectory and written back under that
		// same key, so a round trip keeps the key name.
		this.fxSubDirectory = _jsonObject.optString("animationsSubDirectory", "animations");
		this.stillSubDirectory = _jsonObject.optString("stillSubDirectory", "stills");
		this.postVideoSplashSubDirectory  = _jsonObject.optString("postVideoSplashSubDirectory", "post_video_splash");
		this.numberOfVideos   = _jsonObject.optInt("numberOfVideos", 0);
		this.hasSets          = _jsonObject.optBoolean("hasSets", false);
		// getJSONObject throws when settings is absent or not an object. The catch then ends
		// parsing here, leaving settings null, posterVersion 0 and all three lists empty.
		JSONObject jsO = _jsonObject.getJSONObject("settings");
        this.settings = new Settings(jsO);
        this.posterVersion = _jsonObject.optInt("posterVersion", 0);
        if (_jsonObject.has("appSharing")){
            JSONArray array = _jsonObject.getJSONArray("appSharing");
            for (int i=0; i<array.length(); i++){
              JSONObject sJSON = array.getJSONObject(i);
              AppSharing as = new AppSharing(sJSON);
              this.appSharing.add(as);
            }
        }  
        if (_jsonObject.has("videoList")){
            JSONArray array = _jsonObject.getJSONArray("videoList");
            for (int i=0; i<array.length(); i++){
              JSONObject sJSON = array.getJSONObject(i);
              // Each VideoList gets this plist while it is still being built. The flat fields,
              // settings, posterVersion and appSharing are set by now, but videoGroup is still
              // empty.
              VideoList vl = new VideoList(sJSON, this, ctx);
              this.videoList.add(vl);
            }
        }  
        if (_jsonObject.has("videoGroups")){
            JSONArray array = _jsonObject.getJSONArray("videoGroups");
            for (int i=0; i<array.length(); i++){
              JSONObject sJSON = array.getJSONObject(i);
              // By the time groups are built, videoList is complete, so a VideoGroup can rely on
              // it through the plist passed in.
              VideoGroup vg = new VideoGroup(sJSON, "", ctx, this);
              this.videoGroup.add(vg);
            }
        }  
	}
	catch (Exception e){
		
	}
}

/**
 * The path getters put no separator between base and subdirectory, so the base must end in a
 * slash: baseUrl "media/" with the default posters gives "media/posters/". Categories and posters
 * use baseUrl, while previews, stills, splash and fx use baseVideoUrl.
 */
public String getCategoryPath() { 
  return baseUrl + categoriesSubDirectory + "/";
}

public String getPosterPath() { 
  return baseUrl + posterSubDirectory + "/";
}

public String getPreviewPath() { 
  return baseVideoUrl + previewSubDirectory + "/";
}

public String getStillPath() { 
  return baseVideoUrl + stillSubDirectory + "/";
}

public String getPostVideoSplashPath() { 
  return baseVideoUrl + postVideoSplashSubDirectory + "/";
}

public String getFxPath() { 
  return baseVideoUrl + fxSubDirectory + "/";
}

/**
 * settings is null when the feed had no settings object, and this dereference then throws
 * NullPointerException.
 */
public int getVersion() { 
  return settings.version;
}

/**
 * Returns false whenever hasSets is false, without touching videoList. Otherwise whichset must be
 * a valid index into videoList, or get throws.
 */
public boolean getNumberPosters(int whichset){
  if (hasSets)
    return this.videoList.get(whichset).numberPosters; 
  else
    return false;
}

/**
 * Empty lists are left out. The constructor checks has() for each array, so a left-out array reads
 * back as an empty list. If anything inside the try throws, the object is returned holding only
 * the keys put before that point.
 */
public JSONObject ToJsonObject(){
	JSONObject jsonObject = new JSONObject();
	try{
		jsonObject.put("status", status);
		jsonObject.put("feedType", feedType);
		jsonObject.put("baseUrl", baseUrl);
		jsonObject.put("baseVideoUrl", baseVideoUrl);
		jsonObject.put("posterSubDirectory", posterSubDirectory);
		jsonObject.put("previewSubDirectory", previewSubDirectory);
		jsonObject.put("categoriesSubDirectory", categoriesSubDirectory);
		jsonObject.put("animationsSubDirectory", fxSubDirectory);
		jsonObject.put("stillSubDirectory", stillSubDirectory);
		jsonObject.put("postVideoSplashSubDirectory", postVideoSplashSubDirectory);
		jsonObject.put("numberOfVideos", numberOfVideos);
		jsonObject.put("hasSets", hasSets);
		jsonObject.put("posterVersion", posterVersion);
		jsonObject.put("settings", settings.ToJsonObject());
        if (appSharing!=null && appSharing.size()>0){
            JSONArray array = new JSONArray();
            for (int i=0; i<appSharing.size(); i++){
              AppSharing as = appSharing.get(i);
              JSONObject sJSON = as.ToJsonObject();
              array.put(sJSON);
            }
        	jsonObject.put("appSharing", array);
        }
        if (videoList!=null && videoList.size()>0){
            JSONArray array = new JSONArray();
            for (int i=0; i<videoList.size(); i++){
              VideoList vl = videoList.get(i);
              JSONObject sJSON = vl.ToJsonObject();
              array.put(sJSON);
            }
        	jsonObject.put("videoList", array);
        }
        if (videoGroup!=null && videoGroup.size()>0){
            JSONArray array = new JSONArray();
            for (int i=0; i<videoGroup.size(); i++){
              VideoGroup vg = videoGroup.get(i);
              JSONObject sJSON = vg.ToJsonObject();
              array.put(sJSON);
            }
        	jsonObject.put("videoGroups", array);
        }
	}
	catch (Exception e){
	}		
	return jsonObject;
}

/**
 * Settings and AppSharing are inner, non-static classes, so each instance needs an enclosing
 * VideoPlist; the constructor supplies this one.
 */
public class Settings{
  public int version;
  public int lastVersion;
  public boolean verified;
	public Settings(JSONObject _jsonObject){
		try{
	  	  // optInt and optBoolean fall back to 0 and false for missing or unconvertible values
	  	  // instead of throwing.
	  	  this.version     = _jsonObject.optInt("version", 0);
	  	  this.lastVersion = _jsonObject.optInt("lastVersion", 0);
	  	  this.verified    = _jsonObject.optBoolean("verified", false);
		}
		catch (Exception e){
			
		}
	}
	
    public JSONObject ToJsonObject(){
    	JSONObject jsonObject = new JSONObject();
    	try{
  		  jsonObject.put("version", this.version);
  		  jsonObject.put("lastVersion", this.lastVersion);
  		  jsonObject.put("verified", this.verified);
    	}
    	catch (Exception e){
    	}		
    	return jsonObject;
    }

}

public class AppSharing{
  public String Subject;
  public String Message;
  public String Image;
  public String AndroidLink;
  public String AppleLink;
	public AppSharing(JSONObject _jsonObject){
		try{
	  	  // Missing keys become empty strings, and ToJsonObject writes all five back, so a
	  	  // read-then-write always emits every key.
	  	  this.Subject     = _jsonObject.optString("Subject", "");
	  	  this.Message     = _jsonObject.optString("Message", "");
	  	  this.Image       = _jsonObject.optString("Image", "");
	  	  this.AndroidLink = _jsonObject.optString("AndroidLink", "");
	  	  this.AppleLink   = _jsonObject.optString("AppleLink", "");
		}
		catch (Exception e){
			
		}
	}
	
    public JSONObject ToJsonObject(){
    	JSONObject jsonObject = new JSONObject();
    	try{
  		  jsonObject.put("Subject", this.Subject);
  		  jsonObject.put("Message", this.Message);
  		  jsonObject.put("Image", this.Image);
  		  jsonObject.put("AndroidLink", this.AndroidLink);
  		  jsonObject.put("AppleLink", this.AppleLink);
    	}
    	catch (Exception e){
    	}		
    	return jsonObject;
    }

}

}
