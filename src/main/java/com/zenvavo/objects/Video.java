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

import org.json.JSONObject;

/**
 * Built from one JSON video entry, and missing keys fall back to the defaults shown. If anything
 * throws, the fields not yet set keep their Java defaults.
 */
public class Video extends Application {

	public String inApp;
	public String download;
	public String posterName;
	public String details;
	public String previewVidName;
	public String overlayName;
	public String overlayAudioName;
	public int frameCount;
	public double animDuration;
	public int animDurationMili;
	public String previewVideoPath;
    public String videoPrice;
	public String VideoPath;
	public boolean canAdjustVertical;
	public boolean canAdjustHorizontal;
	public boolean shouldEndAtEnd;

	public Video(final JSONObject _jsonObject, String _inApp, String _download, Context ctx, VideoPlist root){
		try {
			
			inApp = _inApp;
			download = _download;
			
			posterName = _jsonObject.optString("posterName", "");
			details = _jsonObject.optString("details", "");
			previewVidName = _jsonObject.optString("previewVidName", "");
			overlayName = _jsonObject.optString("overlayName", "");
			overlayAudioName = _jsonObject.optString("overlayAudioName", "");
			frameCount = _jsonObject.optInt("frameCount", 0);
			canAdjustVertical = _jsonObject.optBoolean("canAdjustVertical", false);
			canAdjustHorizontal = _jsonObject.optBoolean("canAdjustHorizontal", false);
			shouldEndAtEnd = _jsonObject.optBoolean("shouldEndAtEnd", false);
			// A missing price stays null, and ToJsonObject then leaves the key out, because
			// JSONObject.put with null removes it.
			videoPrice = _jsonObject.optString("videoPrice", null);

			// Paths join the base paths with the group's download name: download "pack1" gives
			// previewPath + "pack1.webm" and fxPath + "pack1.mov".
			previewVideoPath = root.getPreviewPath() + download + ".webm";
			VideoPath = root.getFxPath() + download + ".mov";

			//we need to also make sure the poster image is downloaded
			String destPath = ResourceManager.getDataFolder(ctx) + "rawposters/";
			//now we can check if that particular file is inside that folder, if not, we need to download it
			if(!ResourceManager.fileExists(destPath + download + ".png")){
                // All videos in a group share one download name, so they share one poster file,
                // and only a video that finds it missing downloads it. The download runs
                // synchronously, so construction must not happen on the main thread.
                downloadPicture(root.getPosterPath() + download + ".png", destPath, download + ".png");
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
	 * Writes the fields read from JSON plus animDuration and animDurationMili; inApp, download and
	 * the two paths are not written.
	 */
	public JSONObject ToJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
			jsonObject.put("posterName", posterName);
			jsonObject.put("details", details);
			jsonObject.put("previewVidName", previewVidName);
			jsonObject.put("overlayName", overlayName);
			jsonObject.put("overlayAudioName", overlayAudioName);
			jsonObject.put("frameCount", frameCount);
			jsonObject.put("animDurationMili", animDurationMili);
			jsonObject.put("animDuration", animDuration);
			jsonObject.put("canAdjustVertical", canAdjustVertical);
			jsonObject.put("canAdjustHorizontal", canAdjustHorizontal);
			jsonObject.put("shouldEndAtEnd", shouldEndAtEnd);
            jsonObject.put("videoPrice", videoPrice);
		} catch (Exception e) {
			// TODO: handle exception
		}

        return jsonObject;
	}
}
