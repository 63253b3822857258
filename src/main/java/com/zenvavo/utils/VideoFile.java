/*
 * Carries one video's details between screens as a Serializable object. One constructor fills
 * every field from a feed group and one of its videos: title, details, purchase and share settings
 * come from the group, and paths, price and timing come from the video. The other constructor
 * fills a subset from a plist dictionary. Apart from the three timing setters, the fields are
 * fixed after construction.
 */
package com.zenvavo.utils;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.zenvavo.objects.Video;
import com.zenvavo.objects.VideoGroup;

import java.io.Serializable;

/**
 * One scene as the screens hand it to each other (PREFS_SELECTED_VIDEO).
 */
public class VideoFile implements Serializable {
    /**
     * A fixed version number keeps serialized copies readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String details;
    private String posterName;
    private String inApp;
    private String parentInApp;
    private String download;
    private String previewVideoPath;
    private String videoPath;
    private String videoPrice;
    private boolean freeWithShare;
    private int buyDownloadPointCost;
    private double animDuration;
    private int animDurationMili;
    private int frameCount;

    public VideoFile(VideoGroup group, Video video) {
        title = group.title;
        details = group.details;
        posterName = video.posterName;
        inApp = group.inApp;
        parentInApp = group.parentInapp;
        download = group.download;
        previewVideoPath = video.previewVideoPath;
        videoPath = video.VideoPath;
        videoPrice = video.videoPrice;
        freeWithShare = group.freeWithShare;
        buyDownloadPointCost = group.buyDownloadPointCost;
        animDuration = video.animDuration;
        animDurationMili = video.animDurationMili;
        frameCount = video.frameCount;
    }

    /**
     * Only title, details, posterName, inApp, parentInApp, download and videoPrice are set;
     * posterName and videoPrice take the fallbacks passed to getConfigurationWithDefault, and the
     * paths, share settings, point cost and timing keep their defaults of null, false and 0.
     */
    public VideoFile(Dict video, String title, boolean needsPurchase, boolean isPurchased, String inApp, String download,
                     String parentInApp, boolean downloaded, int downloadSize, int numItems, String details) {
        this.title = title;
        this.details = details;
        this.posterName = video.getConfigurationWithDefault("posterName", "");
        this.inApp = inApp;
        this.parentInApp = parentInApp;
        this.download = download;
        this.videoPrice = video.getConfigurationWithDefault("videoPrice", null);
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getPosterName() {
        return posterName;
    }

    public String getInApp() {
        return inApp;
    }

    public String getParentInApp() {
        return parentInApp;
    }

    public String getDownload() {
        return download;
    }

    public String getPreviewVideoPath() {
        return previewVideoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getVideoPrice() {
        return videoPrice;
    }

    public boolean getfreeWithShare() {
        return freeWithShare;
    }

    public int getbuyDownloadPointCost() {
        return buyDownloadPointCost;
    }

    public double getAnimDuration() {
        return animDuration;
    }

    public void setAnimDuration(double animDuration) {
        this.animDuration = animDuration;
    }

    public int getAnimDurationMili() {
        return animDurationMili;
    }

    public void setAnimDurationMili(int animDurationMili) {
        this.animDurationMili = animDurationMili;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }
}
