package com.zenvavo.objects;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Top-level list entry built from JSON. Building it also builds every group and, through them,
 * every video, including any poster downloads.
 */
public class VideoList extends Application {

	public boolean containsGroups;
	public String title;
	public String details;
	public String posterName;

	public int numItems;
	public boolean purchaseFromSubGroups;
	public boolean checkSetForRestore;
	public boolean needPurchase;
	public String inApp;
	public String setPrice;
    public boolean numberPosters;

    public ArrayList<VideoGroup> videoGroups = new ArrayList<VideoGroup>();

	public VideoList(final JSONObject _jsonObject, VideoPlist root, Context ctx){
		try {
			
			containsGroups = _jsonObject.optBoolean("containsGroups", false);
			title = _jsonObject.optString("title", "");
			details = _jsonObject.optString("details", "");
			posterName = _jsonObject.optString("posterName", "");
			numItems = _jsonObject.optInt("numItems", 0);
			numberPosters = _jsonObject.optBoolean("numberPosters", false);
			purchaseFromSubGroups = _jsonObject.optBoolean("purchaseFromSubGroups", false);
			checkSetForRestore = _jsonObject.optBoolean("checkSetForRestore", false);
			needPurchase = _jsonObject.optBoolean("needPurchase", false);
			inApp = _jsonObject.optString("inApp", "");
			// A missing price stays null, and ToJsonObject then leaves the key out, because
			// JSONObject.put with null removes it.
			setPrice = _jsonObject.optString("setPrice", null);
			
			//we need to also make sure the poster image is downloaded
			String destPath = ResourceManager.getDataFolder(ctx) + "rawposters/";
			//now we can check if that particular file is inside that folder, if not, we need to download it
			if(!ResourceManager.fileExists(destPath + posterName + ".png")){
				System.out.println("dest url:" + root.getCategoryPath() + posterName + ".png");
                // The download runs synchronously inside the constructor, so construction must not
                // happen on the main thread.
                downloadPicture(root.getCategoryPath() + posterName + ".png", destPath, posterName + ".png");
			}
			
			// Each group gets this list's inApp as its parentInapp.
			if(_jsonObject.has("videoGroups")){
				//Load in our video groups, but first make sure there are group objects to put in the array list
	    		JSONArray array = _jsonObject.getJSONArray("videoGroups");
	    		for(int i = 0; i < array.length(); i++){
	    			JSONObject sJSON = array.getJSONObject(i);
	    			// If a group throws while being built, the loop stops; groups already added
	    			// are kept and later ones are dropped.
	    			VideoGroup vg = new VideoGroup(sJSON, inApp, ctx, root);
	    	        videoGroups.add(vg);
	            }	
	    	}
		} catch (Exception e) {
			// TODO: handle exception
		}
	}

	/**
	 * Saves _srcurl as destPath/fileName. Returns false if the name resolves outside destPath or
	 * if any step throws, and true otherwise.
	 */
	public boolean downloadPicture(String _srcurl, String destPath, String fileName) {
		OutputStream output = null;
		InputStream input = null;
		HttpURLConnection urlConnection = null;
		try {
			File d = new File(destPath);
			File outFile = new File(d, fileName);
			// The canonical-path check turns away names such as "../x.png" that would land outside
			// the target folder.
			if (!outFile.getCanonicalPath().startsWith(d.getCanonicalPath() + File.separator)) {
				return false;
			}
			URL imageUrl = new URL(_srcurl);
			Log.e("DOWNLOADING IMAGE FILE = ", _srcurl);
			urlConnection = (HttpURLConnection) imageUrl.openConnection();
			urlConnection.connect();

			// this will be useful so that you can show a typical 0-100% progress bar
			long fileLength = urlConnection.getContentLength();

			// download the file
			input = urlConnection.getInputStream();
			

			// Setup the output stream
			//direct the output into a file 
			//make sure the directory exists
			if (!d.exists())
				d.mkdirs();
			
			Log.e("OPENING LOCAL FILE STREAM FOR WRITING", destPath + fileName);
			// The folder was created just above because FileOutputStream does not create missing
			// parent directories.
			output = new FileOutputStream(outFile);
			
			//actually start to write the file
			byte data[] = new byte[4096];
		    long total = 0;
		    int count;
		    // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
		    while ((count = input.read(data)) != -1) {
		        total += count;
		        
		        output.write(data, 0, count);
		    }

		    // flushing output
		    output.flush();

		    // closing streams
		    output.close();
		    input.close();
		    
		    Log.e("CONCAT VIDEO WRITTEN", destPath + fileName);
		        
		} catch (Exception e) {
		    System.out.println("error:" + e.getMessage());
		    // A partial file would pass the existence check and never be downloaded again.
		    if (output != null)
		        new File(destPath, fileName).delete();
		    return false;
		} finally {
		    // Closed here too, so a failed read or write leaves no stream or connection open.
		    IoUtils.close(output, input, urlConnection);
		}

		return true;
	}
	
	/**
	 * Writes the same keys the constructor reads, with groups serialized in turn; "videoGroups" is
	 * written only when the list is non-empty.
	 */
	public JSONObject ToJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
			jsonObject.put("containsGroups", containsGroups);
			jsonObject.put("title", title);
			jsonObject.put("details", details);
			jsonObject.put("posterName", posterName);
			jsonObject.put("numItems", numItems);
			jsonObject.put("numberPosters", numberPosters);
			jsonObject.put("purchaseFromSubGroups", purchaseFromSubGroups);
			jsonObject.put("checkSetForRestore", checkSetForRestore);
			jsonObject.put("needPurchase", needPurchase);			
			jsonObject.put("inApp", inApp);
			jsonObject.put("setPrice", setPrice);
		
			//make sure we have our list of video groups
			if(videoGroups != null && videoGroups.size() > 0){
				
				JSONArray array = new JSONArray();
				for(int i = 0; i < videoGroups.size(); i++){
					VideoGroup vg = videoGroups.get(i);
					JSONObject sJSON = vg.ToJsonObject();
					array.put(sJSON);
				}
				jsonObject.put("videoGroups", array);
			}
		} catch (Exception e) {
			// TODO: handle exception
		}

        return jsonObject;
	}
}
