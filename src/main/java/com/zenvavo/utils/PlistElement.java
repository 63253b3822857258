/*
 * Reads one video group from a parsed plist dictionary and expands its videos array into VideoFile
 * objects. Each VideoFile receives the group's title, purchase and download flags, product ids,
 * size, count and details. It also gets the enclosing set's inApp, passed in as parentInApp.
 */
package com.zenvavo.utils;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;

import java.util.ArrayList;

public class PlistElement {
	//Variables
	private String title;
	private int numItems;
	private Boolean needsPurchase;
	private Boolean isPurchased;
	private String inApp;
	private String download; 
	private Boolean downloaded;
	private int downloadSize;
    private String details;
	private ArrayList<VideoFile> videos;

	
	public PlistElement(Dict video, String parentInApp){
		this.title = video.getConfiguration("title").getValue();
		this.numItems = video.getConfigurationInteger("numItems").getValue();
		this.needsPurchase = video.getConfigurationBoolean("needsPurchase");
		this.isPurchased = video.getConfigurationBoolean("isPurchased");
		this.inApp = video.getConfiguration("inApp").getValue();
		// download falls back to this group's inApp and details to an empty string; the other keys
		// are read without a default.
		this.download = video.getConfigurationWithDefault("download", this.inApp);
		this.downloaded	 = video.getConfigurationBoolean("downloaded");
		this.downloadSize = video.getConfigurationInteger("downloadSize").getValue();
		this.details = video.getConfigurationWithDefault("details", "");
		videos = new ArrayList<VideoFile>();
		Array mArray = video.getConfigurationArray("videos");
		// numItems is not compared with the array size; videos always holds exactly one VideoFile
		// per entry, in plist order.
		for (int i=0; i< mArray.size(); i++)
		{
			// Every entry of videos must be a Dict, or this cast throws ClassCastException.
			Dict tempVideo = (Dict) mArray.get(i);
			// The flags are unboxed and copied here, so later setters on this element do not
			// change VideoFiles that already exist.
			VideoFile tempElement = new VideoFile(tempVideo, title, needsPurchase.booleanValue(), isPurchased.booleanValue(), 
                            inApp, download, parentInApp, downloaded.booleanValue(), downloadSize, numItems, details);
			videos.add(tempElement);
		}
	}

	public String getTitle() {
		return title;
	}

	public String getDetails() {
		return details;
	}
        
	public void setTitle(String title) {
		this.title = title;
	}

	public int getNumItems() {
		return numItems;
	}

	/**
	 * Changes numItems only; the videos list is not resized.
	 */
	public void setNumVideos(int numItems) {
		this.numItems = numItems;
	}

	public boolean isNeedsPurchase() {
		return needsPurchase;
	}

	public void setNeedsPurchase(boolean needsPurchase) {
		this.needsPurchase = needsPurchase;
	}

	public boolean isPurchased() {
		return isPurchased;
	}

	public void setPurchased(boolean isPurchased) {
		this.isPurchased = isPurchased;
	}

	public String getInApp() {
		return inApp;
	}

	public void setInApp(String inApp) {
		this.inApp = inApp;
	}

	public String getDownload() {
		return download;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	
	public ArrayList<VideoFile> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<VideoFile> videos) {
		this.videos = videos;
	}
	
	public void addVideo(VideoFile video) {
		videos.add(video);
	}

}
