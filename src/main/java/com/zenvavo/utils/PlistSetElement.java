/*
 * Reads a top-level set from a parsed plist dictionary and turns each entry of its videoGroups
 * array into a PlistElement. The set's own inApp is handed to every child as parentInApp, so each
 * VideoFile below can refer back to the set's product id.
 */
package com.zenvavo.utils;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;

import java.util.ArrayList;

public class PlistSetElement {
	//Variables
	private boolean containsGroups = false;
	private String title = null;
	private String posterName = null;
	private int numItems = 0;
	private boolean numberPosters = false;
	private boolean purchaseFromSubGroups = false;
	private Boolean needsPurchase = false;
	private Boolean isPurchased = false;
	private String inApp = null;
    private ArrayList<PlistElement> mElements;


	public PlistSetElement(Dict set){
		this.containsGroups = set.getConfigurationBoolean("containsGroups");
		this.title = set.getConfiguration("title").getValue();
		this.posterName = set.getConfiguration("posterName").getValue();
		this.numItems = set.getConfigurationInteger("numItems").getValue();
		this.numberPosters = set.getConfigurationBoolean("numberPosters");
		this.purchaseFromSubGroups = set.getConfigurationBoolean("purchaseFromSubGroups");
		this.needsPurchase = set.getConfigurationBoolean("needsPurchase");
		this.isPurchased = set.getConfigurationBoolean("isPurchased");
		// inApp must be read before the loop below, because every child receives it.
		this.inApp = set.getConfiguration("inApp").getValue();
		mElements = new ArrayList<PlistElement>();
		// Children are built in array order, and every entry must be a Dict for the cast to
		// succeed.
		Array mArray = set.getConfigurationArray("videoGroups");
		for (int i=0; i< mArray.size(); i++)
		{
			Dict videoSet = (Dict) mArray.get(i);
			PlistElement tempElement = new PlistElement(videoSet,inApp);
			mElements.add(tempElement);
		}
	}
	
	public boolean getContainsGroups(){
		return containsGroups;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getNumItems() {
		return numItems;
	}

	/**
	 * Changes numItems only; mElements is unaffected.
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

	public boolean getNumberPosters(){
		return numberPosters;
	}
	
	public String getInApp() {
		return inApp;
	}

	public void setInApp(String inApp) {
		this.inApp = inApp;
	}


	/**
	 * Returns the list itself, so a caller that modifies it changes this set's children.
	 */
	public ArrayList<PlistElement> getElements() {
		return mElements;
	}
}
