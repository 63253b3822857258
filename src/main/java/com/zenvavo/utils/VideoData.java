/*
 * Holds a video's purchase and download flags; the defaults describe an item that needs purchase
 * and is neither bought nor downloaded.
 */
package com.zenvavo.utils;

public class VideoData {
    public String  posterName          = "";
    public String  inApp               = "";
    public String  parentInApp         = "";
    
    public boolean bNeedsPurchase    = true;
    public boolean bIsPurchased      = false;
    public boolean bIsDownloaded     = false;
    public boolean bNeedsUpdate       = false;
}
