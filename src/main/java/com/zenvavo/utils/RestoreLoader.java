/*
 * Downloads zip packages given as name-to-URL pairs on an AsyncTask, unpacking each into the data
 * folder under its name. For each package it marks the matching VideoData as downloaded and
 * purchased, then rescales the unpacked PNGs to the current video size. Progress and the final
 * outcome reach a RestoreLoadListener on the UI thread. Callers construct the loader, call start
 * with the map and may call cancel at any time. doInBackground turns its result code into
 * onFinish, onError or onInterrupted in onPostExecute.
 */
package com.zenvavo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zenvavo.App;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.helpers.SPHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RestoreLoader {

    /**
     * Result codes returned by doInBackground and mapped to listener calls in onPostExecute.
     */
    static final private int ERROR_CODE = 1;
    static final private int INTERRUPT_CODE = 2;
    static final private int SUCCESS_CODE = 0;    
    static final private String MESSAGE_LOADING = "Downloading";
    static final private String MESSAGE_UNPACKING = "Unpacking";
    
    private Context mContext ;
    private RestoreLoadListener mRestoreListener;
    private LoadTask mLoadTask;
    /**
     * Maps a package name to its download URL. The name also names the unpack folder and the
     * VideoData entry to update.
     */
    private HashMap<String,String> mLoadObjs; 
    private App mApp;

    public RestoreLoader(App app, Context _context, RestoreLoadListener _listener) {
        mRestoreListener = _listener;
        mContext = _context;
        mApp = app;
    }

    /**
     * Each call builds a new LoadTask because an AsyncTask runs only once; an earlier task that is
     * still running is not cancelled here.
     */
    public void start(HashMap<String, String> _loadObjs){
        mLoadObjs = _loadObjs;
    	mLoadTask = new LoadTask();
        mLoadTask.execute();
    }
    
    /**
     * cancel(true) also interrupts the worker thread, and the loop notices through isCancelled
     * checks between chunks and between steps.
     */
    public void cancel() {
        try {
            if (mLoadTask != null) {
                mLoadTask.cancel(true);
            }
        } catch (Exception _ex) {
        }
    }      
        
    private class LoadStatus {
        /**
         * Percentage from 0 to 100 for the current step, which Message names as MESSAGE_LOADING or
         * MESSAGE_UNPACKING.
         */
        public int Progress;
        public String Name;
        public String Message;
    }
    
    private class LoadTask extends AsyncTask<Void, LoadStatus, Integer>{
    	
        private String mCurrentName;
        
        @Override
        protected void onProgressUpdate(LoadStatus[] values) {
            if (values != null && mRestoreListener != null) {
                mRestoreListener.onUpdate(values[0].Name, values[0].Progress, values[0].Message);
            }
        }
        
        @Override
    	protected Integer doInBackground(Void... params){
            HttpURLConnection c = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                // HashMap iteration order is unspecified, so packages are not processed in
                // insertion order. One failing package ends the whole run.
                for (Map.Entry<String, String> item : mLoadObjs.entrySet()) {
                    mCurrentName = item.getKey();
                    String url = item.getValue();

                    URL forDownload = new URL(url);
                    c = (HttpURLConnection) forDownload.openConnection();

                    c.setInstanceFollowRedirects(true);
                    long fullSize = c.getContentLength(); // -1 when the server sends no length

                    if (this.isCancelled()) {
                        return INTERRUPT_CODE;
                    }
                    input = c.getInputStream();
                    // Every package goes through the same temp.zip in the data folder and
                    // overwrites it, so packages must be handled one after another.
                    String zipFile = ResourceManager.getDataFolder(mContext) + "temp.zip";
                    output = new FileOutputStream(zipFile);

                    if (this.isCancelled()) {
                        return INTERRUPT_CODE;
                    }

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    LoadStatus status = new LoadStatus();
                    status.Name = mCurrentName;
                    status.Message = MESSAGE_LOADING;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Percentage of bytes read so far: 512000 of 1024000 gives 50. Without a
                        // content length, progress stays 0 for the whole download.
                        status.Progress = fullSize > 0 ? (int) (total * 100 / fullSize) : 0;
                        publishProgress(status);
                        output.write(data, 0, count);
                        if (this.isCancelled()) {
                            return INTERRUPT_CODE;
                        }
                    }

                    output.flush();
                    output.close();
                    input.close();
                    
                    status.Message = MESSAGE_UNPACKING;
                    status.Progress = 0;
                    publishProgress(status);

                    // Unpacks into the data folder under the package name; for example, name
                    // "set1" goes into the folder set1 there.
                    ResourceManager.unpackZip(mContext, zipFile, ResourceManager.getDataFolder(mContext) + mCurrentName + "/");
                    Utils.addNullImage(mContext, mCurrentName);
                    if (this.isCancelled()) {
                        return INTERRUPT_CODE;
                    }
                    
                    SPHelper mSPHelper = new SPHelper(mContext);
                    
                    
                    // The package name must be a key in mVideoList. A null result makes the next
                    // line throw, and the outer catch then returns ERROR_CODE.
                    VideoData vd = mApp.mVideosAccess.mVideoList.get(mCurrentName);
                    
                    vd.bIsDownloaded = true;
                    vd.bIsPurchased = true;
                    vd.bNeedsPurchase = false;
                    vd.bNeedsUpdate = true;
                    // The flags are saved before the PNG rescale, so a later failure still leaves
                    // the package recorded as downloaded and purchased.
                    mApp.mVideosAccess.saveData();

                    if (this.isCancelled()) {
                        return SUCCESS_CODE;
                    }

                    if (this.isCancelled()) {
                        return INTERRUPT_CODE;
                    }
                    
                    mSPHelper.saveToPrefsBoolean("PREFS_NEED_UPDATE_POSTERS", true);
                    
                    int width = Utils.mVideoWidth;
                    int height = Utils.mVideoHeight;
                    // Utils.mVideoWidth and mVideoHeight must be set before the task runs. A zero
                    // ends the run with ERROR_CODE after this package is already unpacked and
                    // recorded.
                    if (width == 0 || height == 0){
                    	return ERROR_CODE;
                    }
                    
                    ArrayList<String> mLinks = Utils.getPNGList(ResourceManager.getDataFolder(mContext) + mCurrentName + "/");
                    
                    LoadStatus status1 = new LoadStatus();
                    status1.Name = mCurrentName;
                    status1.Message = MESSAGE_UNPACKING;
                    
                    // Progress step per image: 4 PNGs give 25, so the published values are 0, 25,
                    // 50 and 75.
                    double step = 1;
                    if (mLinks != null && mLinks.size() > 0){
                    	step = (float)100/(float)mLinks.size();
                    }
                    
                    // Rescale every unpacked PNG in place to the video size
                    for (int i=0; i<mLinks.size(); i++){
                    	status1.Progress = (int)(step * i);
                        publishProgress(status1);
                    	// A failure on one image is logged and skipped, so the remaining images
                    	// are still rescaled.
                    	try{
                    		Bitmap bitmap_ovr = BitmapFactory.decodeFile(mLinks.get(i));
                    		Bitmap bmp = Utils.getResizedBitmap(bitmap_ovr, width, height);
                    		File dir = new File(mLinks.get(i));
                    		if(!dir.exists())
                    			dir.mkdirs();
                    		// Writes the resized bitmap over the original file. PNG is lossless,
                    		// so the quality argument of 100 has no effect.
                    		FileOutputStream fOut = new FileOutputStream(dir);
                    		bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    		fOut.flush();
                    		fOut.close();
                    	}
                    	catch (Exception e){
                    		e.printStackTrace();
                    	}
                    }
                    
                    if (this.isCancelled()) {
                        return INTERRUPT_CODE;
                    }
                    SharedPreferences settings    = mContext.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();                
                    // Set after each package, so the flag becomes true as soon as the first
                    // package completes.
                    editor.putBoolean("PREFS_RESOURCE_LOADED", true);
                    editor.commit();                    
                }
            } catch (Exception e) {
                return ERROR_CODE;
            } finally {
                // Closed here too, so a cancel or a failed read or write leaves nothing open.
                IoUtils.close(output, input, c);
            }
            // Reached only after every package in the map has finished all steps.
            return SUCCESS_CODE;
        }
        
    	@Override
        protected void onPostExecute(Integer _result){
            super.onPostExecute(_result);
            if (_result == ERROR_CODE) {
                if (mRestoreListener != null) {
                    mRestoreListener.onError(mCurrentName);
                }
            } else if (_result == SUCCESS_CODE) {
                if (mRestoreListener != null) {
                    mRestoreListener.onFinish();
                }
            } else if (_result == INTERRUPT_CODE) {
                if (mRestoreListener !=null) {
                    mRestoreListener.onInterrupted(mCurrentName);
                }
            }
        }
    }

    /**
     * onUpdate receives progress on the UI thread, and the other three report the outcome chosen
     * from the result code.
     */
    public interface RestoreLoadListener {
        public void onUpdate(String _name, int _progress, String _message);
        public void onFinish();
        public void onInterrupted(String _name);
        public void onError(String _name);
    }
}
