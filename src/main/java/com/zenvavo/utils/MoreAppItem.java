/*
 * Builds one entry of an app list from a JSON object and keeps it only when the object is marked
 * for Android. The constructor fills the fields and sets valid, so callers check isValid before
 * relying on the rest. After that, values are read or overridden through the getters and setters.
 */
package com.zenvavo.utils;

import org.json.JSONObject;

public class MoreAppItem {
    private String  name;
    private String  details;
    private String  released;
    private String  url;
    private String  image;
    private String  website;
    private int     appid;
    private String  urlapp;
    private String  appname;
    /**
     * lang is never read from the JSON; it stays null until setLang is called.
     */
    private String  lang;
    private int     instore;
    private int     forceimage;
    private boolean valid;
    
    /**
     * valid is true only when ForAndroid equals "1" and every required key parses. getString and
     * getInt throw on a missing key, so one absent field makes the entry invalid, and fields read
     * before that point keep their values.
     */
    public MoreAppItem(String _name, JSONObject _obj) {
        name = _name;
        try {
            // The check defaults to "0", so an absent ForAndroid key marks the item invalid
            // without reading anything else.
            if (_obj.optString("ForAndroid", "0").contentEquals("1")) {
                details = _obj.getString("Details");
                released = _obj.getString("Released");
                // url and urlapp both come from UrlAndroid, so they start equal and differ only
                // after a setter changes one of them.
                url = _obj.getString("UrlAndroid");
                image = _obj.getString("Image");
                website = _obj.getString("Website");
                appid = _obj.getInt("MobileApplicationId");
                urlapp = _obj.getString("UrlAndroid");
                appname = _obj.getString("Name");
                instore = _obj.getInt("Instore_android");
                forceimage = _obj.getInt("ForceImage");
                valid = true;
            } else {
                valid = false;
            }
        } catch (Exception e) {
            valid = false;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getReleased() {
        return released;
    }

    public void setReleased(String released) {
        this.released = released;
    }

    public int getInstore() {
        return instore;
    }

    public void setInstore(int instore) {
        this.instore = instore;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getForceimage() {
        return forceimage;
    }

    public void setForceimage(int forceimage) {
        this.forceimage = forceimage;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public int getAppid() {
        return appid;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public String getUrlapp() {
        return urlapp;
    }

    public void setUrlapp(String urlapp) {
        this.urlapp = urlapp;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
    
    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }    
    
}
