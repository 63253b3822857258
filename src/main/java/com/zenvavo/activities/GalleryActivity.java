/*
 * Shows saved videos as a grid of thumbnails and lets the user open or delete each one. onCreate
 * shows a loading dialog and builds the thumbnail list from the video folder on a background
 * thread. createThumbs then attaches the adapter on the UI thread and closes the dialog. Tapping a
 * thumbnail opens a small dialog whose buttons open the video in ShowVideoActivity, delete the
 * thumbnail and its video and reload the grid, or cancel. The video path is taken as the thumbnail
 * path minus its last four characters.
 */
package com.zenvavo.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.adapters.GalleryAdapter;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.helpers.SPHelper;
import com.zenvavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends Activity implements
		AdapterView.OnItemClickListener {	
	private App mApp;
	
	private int whichSet;
	private boolean bHasSets;
	
	private Button mBackButton;

	private GridView mGalleryView;	
	/**
	 * Thumbnail paths from the video folder. The list is set on the loader thread and read on the
	 * UI thread only after createThumbs posts.
	 */
	private ArrayList<String> mThumbs;
	
	// dialog
    private ProgressDialog mProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);		

		mApp = (App) this.getApplication();
		
		this.bHasSets = mApp.mVideoPlist.hasSets;
		this.whichSet = getIntent().getIntExtra("SELECTED_SET", -1);

		this.mBackButton = (Button) findViewById(R.id.back_button);
		this.mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GalleryActivity.this.onBackPressed();
			}
		});
		this.mBackButton.setClickable(false);

        // The dialog is indeterminate and cannot be cancelled, so the screen waits until
        // createThumbs finishes.
        mProgress = ProgressDialog.show(this, "", "Loading...", true, false);

		// The folder scan runs off the main thread, and its result reaches the views only through
		// runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				createThumbs();
			}
		}).start();
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				mBackButton.setClickable(true);				
			}
		}, 500);

	}
	
	@SuppressWarnings("deprecation")
	private void createThumbs() {
		// add thumbnails to the container
		mThumbs = Utils.getThumbsList(ResourceManager.getVideoFolder(this));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				mGalleryView = (GridView) findViewById(R.id.gallery_gridview);
				mGalleryView.setOnItemClickListener(GalleryActivity.this);

				GalleryAdapter resourcesAdapter = new GalleryAdapter(
						GalleryActivity.this, mThumbs);
				mGalleryView.setAdapter(resourcesAdapter);
				// The null and isShowing checks skip a dialog that onDestroy has already
				// dismissed.
				if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                    mProgress = null;
                }
			}
		});
	}

	// reacting to clicking a thumbnail
	@Override
	public void onItemClick(AdapterView<?> item, View view, int pos, long id) {
		// Only clicks from the gallery grid are handled. The position is copied to a final
		// variable so the dialog buttons can read it.
		if (item == mGalleryView) {
			final int position = pos;

			final Dialog dialog = new Dialog(this,
					R.style.CustomDialogTheme);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.activity_gallery_dialog);
			// The back key closes this dialog without taking any action.
			dialog.setCancelable(true);
			
			Button mShowVideo = (Button) dialog.findViewById(R.id.gallery_show_video);
			mShowVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String videoURL = mThumbs.get(position);
					// Drops the last four characters of the thumbnail path to get the video path,
					// the same rule the delete button uses.
					videoURL = videoURL.substring(0, videoURL.length() - 4);
					Intent intent = new Intent(GalleryActivity.this, ShowVideoActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("PREFS_VIDEO_RESULT_PATH", videoURL);
					GalleryActivity.this.startActivity(intent);
					GalleryActivity.this.finish();
				}
			});
			Button mDeleteVideo = (Button) dialog.findViewById(R.id.gallery_delete_video);
			mDeleteVideo.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {					
					String videoURL = mThumbs.get(position);
					// delete thumb
					File file = new File(videoURL);
					file.delete();	
					
					// delete video
					videoURL = videoURL.substring(0, videoURL.length() - 4);
					File file2 = new File(videoURL);
					file2.delete();
					
					// The grid is rebuilt from the folder afterwards, so it shows exactly the
					// files that remain on disk.
					mThumbs = Utils.getThumbsList(ResourceManager.getVideoFolder(GalleryActivity.this));					
					
					GalleryAdapter resourcesAdapter = new GalleryAdapter(
							GalleryActivity.this, mThumbs);
					mGalleryView.setAdapter(resourcesAdapter);
					
					dialog.dismiss();
				}
			});
			Button mCancel = (Button) dialog.findViewById(R.id.gallery_cancel_video);
			mCancel.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();    
        SPHelper mSPHelper = new SPHelper(this);
        // When sound is enabled, the music is marked paused and stopped, so no music plays while
        // the gallery is shown.
        if (!mSPHelper.getFromPrefsBoolean("PREFS_SOUND_DISABLE")) {
            App.mSoundPaused = true;
            if (App.mPlayer != null) {
                App.stopMusic();
            }
        }
    }    
	
	@Override
    protected void onPause() {
        super.onPause();
        App.stopMusic();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed with the screen, for example on rotation while the list still loads.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
}
