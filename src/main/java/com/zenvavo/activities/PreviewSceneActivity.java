/*
 * Shows a looping preview of one selected video and offers ways on to recording, the user's
 * videos, help, sharing and freeing the video's disk space. The selected video and set id arrive
 * as intent extras, are passed on to every screen opened from here, and survive through saved
 * instance state. Each onResume posts two delayed steps on one Handler: after 300 ms the layout is
 * inflated and the buttons wired, and after 500 ms the preview file is played in the VideoView.
 * onPause removes any step that has not run yet. A background download task can fetch a preview
 * behind a progress dialog and play it through a separate MediaPlayer.
 */
package com.zenvavo.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.helpers.SPHelper;
import com.zenvavo.utils.IoUtils;
import com.zenvavo.utils.NetUtils;
import com.zenvavo.utils.Utils;
import com.zenvavo.utils.VideoData;
import com.zenvavo.utils.VideoFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PreviewSceneActivity extends BaseActivity implements
		SurfaceHolder.Callback {
	private App mApp;
	/**
	 * Video being previewed; null means no video arrived, and the screen then finishes itself
	 * instead of building its views.
	 */
	private VideoFile mCurrentVideo = null;
	private VideoView mVideoView;
	private TextView previewTitle;
	private TextView previewInstructions;
	private TextView tvTitle;
	private TextView tvDetail;
	private Button mFreeSpaceButton;
	private Button mCameraButton;
	private Button mBackButton;
	private Button mInfoButton;
	private Button mMyVideosButton;
	private Button mShareButton;
	
	/**
	 * Created anew by the layout runnable on each resume and released in onPause and onDestroy;
	 * only playVideo drives it.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Main-thread handler shared by both delayed runnables, so onPause can cancel them with one
	 * call.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True after pause or destroy so playVideo leaves the released player alone; onResume clears
	 * it.
	 */
	private boolean isBackPressed;
	/**
	 * Progress dialog made by the download task; playVideo, the preview runnable or onPostExecute
	 * dismisses it, whichever finds it showing first.
	 */
	private ProgressDialog mDialog;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_FREE_SPACE = 0;
	private int whichSet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 when the extra is missing; the value is only forwarded to other screens and saved
		// state.
		whichSet = getIntent().getIntExtra("SELECTED_SET", -1);
		mApp = (App) getApplication();
		
		// Stops app music so it does not play over the preview.
		App.stopMusic();
		
		// Load the selected video from the intent; finish shortly if there is none
		try {
			mCurrentVideo = (VideoFile) getIntent().getSerializableExtra("PREFS_SELECTED_VIDEO");
			if(mCurrentVideo == null) {
				throw new Exception();
			}
		} catch (Exception e) {
			// Finishing waits about 100 ms on a background thread, then finish runs on the UI
			// thread from onPostExecute.
			AsyncTask<Void, Void, Void> finishTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					PreviewSceneActivity.this.finish();
				}	
			};
			finishTask.execute();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
      
		// Analytics
		Tracker t = mApp.getTracker();
		t.setScreenName("Preview Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	      
		
		// Cleared so playVideo works again after returning from a pause.
		isBackPressed = false;
		// Views exist only once this runs, 300 ms after resume; the 500 ms preview step posted
		// below relies on it having run first.
		mHandler.postDelayed(
				new Runnable()
		{
			@Override
			public void run()
			{
				
				// Inflating again on every resume replaces all views, so every view field and
				// listener below is set afresh.
				setContentView(R.layout.activity_scene_preview);
				
				// We need to only proceed if mCurrentVideo is valid
				if (mCurrentVideo == null) {
					AsyncTask<Void, Void, Void> finishTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							PreviewSceneActivity.this.finish();
						}
							
					};
					finishTask.execute();
					return;
				}
				
				previewTitle = (TextView) findViewById(R.id.preview_title);
				previewTitle.setTypeface(mApp.appFont);
				
				previewInstructions = (TextView) findViewById(R.id.preview_instructions);
				previewInstructions.setTypeface(mApp.appFont);
				
				tvTitle = (TextView) findViewById(R.id.title);
				tvTitle.setTypeface(mApp.appFont);
				tvTitle.setText(mCurrentVideo.getTitle());
				tvDetail = (TextView) findViewById(R.id.details);
				tvDetail.setTypeface(mApp.appFont);
				String details = mCurrentVideo.getDetails();
				// An empty detail string hides the view with INVISIBLE, so it still takes its
				// space in the layout.
				if(details.isEmpty()){
					tvDetail.setVisibility(View.INVISIBLE);
				}else{
					tvDetail.setText(mCurrentVideo.getDetails());
				}
				
				mFreeSpaceButton = (Button) findViewById(R.id.button_freespace);
				mFreeSpaceButton.setTypeface(mApp.appFont);
				mFreeSpaceButton.setOnClickListener(new View.OnClickListener() {								
					
					@Override
					public void onClick(View v) {
						// showDialog builds the dialog once through onCreateDialog and shows the
						// same instance on later clicks.
						showDialog(DIALOG_FREE_SPACE);
		
					}
				});
				
				
				/*
				 * Button that leads the user into CameraActivity, which activates the Camera feed.
				 */
				mCameraButton = (Button) findViewById(R.id.preview_button);

				mCameraButton.setOnClickListener(new View.OnClickListener() {								
					
					@Override
					public void onClick(View v) {
					
		        		// Back stays disabled after leaving for the camera; the layout runnable
		        		// enables it again on the next resume.
		        		mBackButton.setClickable(false);
		        									
						Intent i = new Intent(PreviewSceneActivity.this, CameraActivity.class);
						// CLEAR_TOP with SINGLE_TOP reuses a CameraActivity already in the task
						// instead of stacking a new one.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

						// Passing the selected set (set id) to CameraActvity
						i.putExtra("SELECTED_SET", whichSet);
						i.putExtra("PREFS_SELECTED_VIDEO", mCurrentVideo);
						startActivity(i);
						
					}
				});
				
				/*
				 * My Videos
				 */
				mMyVideosButton = (Button) findViewById(R.id.gallery_button);
				mMyVideosButton.setOnClickListener(new View.OnClickListener() {								
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(PreviewSceneActivity.this, MyVideosActivity.class);
						i.putExtra("SELECTED_SET", whichSet);
						i.putExtra("PREFS_SELECTED_VIDEO", mCurrentVideo);
						startActivity(i);
						
					}
				});

				/*
				 * Information button
				 */

				mInfoButton = (Button) findViewById(R.id.info_button);
				mInfoButton.setOnClickListener(new View.OnClickListener() {								
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(PreviewSceneActivity.this, HelpActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
						
					}
				});
				
				/*
				 * Share button
				 */

				mShareButton = (Button) findViewById(R.id.share_button);
				// The share button is optional in the layout, hence the null check.
				if(mShareButton != null) {					
					mShareButton.setOnClickListener(new View.OnClickListener() {								
						
						@Override
						public void onClick(View v) {
							// Uses the first appSharing entry; its message and Android link are
							// joined into one body text.
							mShareHelper.share(mApp.mVideoPlist.appSharing.get(0).Subject,
									mApp.mVideoPlist.appSharing.get(0).Message + mApp.mVideoPlist.appSharing.get(0).AndroidLink);
						}
					});
				}
				
				/*
				 * Back button
				 */

				mBackButton = (Button) findViewById(R.id.back_button);
				mBackButton.setOnClickListener(new View.OnClickListener() {								
					
					@Override
					public void onClick(View v) {
						onBackPressed();
						
					}
				});
						
				// Back stays unclickable until the end of this runnable, when setup is done.
				mBackButton.setClickable(false);
				
				/* software media player */
				mVideoView = (VideoView) findViewById(R.id.preview_video_view);	
				mSurfaceHolder = mVideoView.getHolder();
				
				// A fresh player is needed because onPause released the previous one.
				mMediaPlayer = new MediaPlayer();
		      
				// Only constructed; the instance is not kept.
				new SPHelper(PreviewSceneActivity.this);
				
				mBackButton.setClickable(true);
				
			}
		}, 300);
		
		
		// With no video there is nothing to play; the layout runnable already schedules the
		// finish.
		if (mCurrentVideo == null) {
			return;
		}
		// The folder is joined with no separator, so it must end in one; with a download name of
		// intro the file is <folder>intro.webm.
		String previewFile = ResourceManager.getVideoPreviewFolder(this) + mCurrentVideo.getDownload() + ".webm";		
		final String pf = previewFile;
		// Runs 200 ms after the layout step, so mVideoView is already set; any exception while
		// starting playback is caught and dropped.
		mHandler.postDelayed(
			new Runnable()
			{
				@Override
				public void run()
				{
					
					try {
						Utils.playPreviewVideos(mVideoView, pf);
						// Dismisses a download progress dialog once playback has started.
						if (mDialog != null && mDialog.isShowing())
	 					{
							mDialog.dismiss();
						}
							
				    }
				    catch(IllegalArgumentException iae)
				    {
				    	
				    }
				    catch(Exception ex)
				    {
				    	
				    }
			
				}
			}, 500);
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only DIALOG_FREE_SPACE is handled; any other id gets null.
		switch (id) {
        case DIALOG_FREE_SPACE:
        	
        	dialog = new AlertDialog.Builder(PreviewSceneActivity.this)
        	        .setTitle(getResources().getString(R.string.preview_scene_free_space_title))
        	        .setMessage(getResources().getString(R.string.preview_scene_free_space))
        	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int whichButton) {
        	                // OK deletes the files and closes this screen; Cancel only dismisses
        	                // the dialog.
        	                freeDiskSpace();
        	                
        	            }
        	        })
        	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int whichButton) {

        	            }
        	        }).create();
        	

            break;
		}
		return dialog;
    }
	/**
	 * Deletes the still (stills/<download>.png) and the animation (animations/<download>.mov) that
	 * this video's download wrote. Several videos can share its in-app id, so all entries with a
	 * matching inApp are marked not downloaded and needing update before the list is saved and the
	 * screen closes.
	 */
	private void freeDiskSpace(){
		String datadirname =  ResourceManager.getDataFolder(this);
		new File(datadirname + "stills/" + mCurrentVideo.getDownload() + ".png").delete();
		new File(datadirname + "animations/" + mCurrentVideo.getDownload() + ".mov").delete();
		for(VideoData vd : mApp.mVideosAccess.mVideoList.values()) {
			if(vd.inApp.contentEquals(mCurrentVideo.getInApp())) {
				vd.bIsDownloaded = false;
				vd.bNeedsUpdate = true;
			}
		}
		// Flags are saved before finish closes the screen.
		mApp.mVideosAccess.saveData();
		finish();
	}
	/**
	 * Plays a local file in a loop through mMediaPlayer onto mSurfaceHolder; does nothing after a
	 * pause or destroy.
	 */
	private void playVideo(String videofile) {
		
		if (!isBackPressed)
		{
			// Reset returns a playing player to the idle state, where setDataSource may be called
			// again.
			if (mMediaPlayer.isPlaying())
			{
				mMediaPlayer.reset();
			}
			
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDisplay(mSurfaceHolder);
	        try
	        {
	        	File myFile = new File(videofile);
		        FileInputStream fis = new FileInputStream(myFile);
		        FileDescriptor fd = fis.getFD();
		        mMediaPlayer.setDataSource(fd);
		        
				// prepare is synchronous, so it blocks the calling thread until the file is ready.
				mMediaPlayer.prepare();
				mMediaPlayer.setLooping(true);
				if (mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss();
				}
			} 
	        catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} 
	        catch (IllegalStateException e)
			{
				e.printStackTrace();
			} 
	        catch (IOException e)
			{
				e.printStackTrace();
			}
	        
	        mMediaPlayer.start();
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onDestroy()
	{
		// Set first so a download finishing late does not start playVideo on a released player.
		isBackPressed = true;

		try
		{
	       	if (mSurfaceHolder != null)
			{
	       		mSurfaceHolder.removeCallback(null);
	       		mSurfaceHolder.getSurface().release();
	       		mSurfaceHolder = null;
	       	}

	        if (mMediaPlayer != null)
	        {
	        	mMediaPlayer.release();
	        }

			if(mVideoView != null) {
				mVideoView.stopPlayback();
				mVideoView = null;
			}
	        
		}
		catch (Exception e)
		{

		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The player is released on pause, and the delayed layout and preview start are dropped.
		// onResume clears isBackPressed and posts them again, and the layout runnable creates a
		// new player.
		isBackPressed = true;
		// A null token removes every pending runnable and message on this handler, including both
		// delayed steps from onResume.
		mHandler.removeCallbacksAndMessages(null);
		App.stopMusic();
		try
		{
		if (mMediaPlayer != null)
        {
        	mMediaPlayer.release();
        }
		if(mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(null);
			mSurfaceHolder = null;
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
	
	
	/**
	 * Downloads a preview, given by base file name, into the preview folder, and returns true only
	 * after the whole body has been written; onPostExecute then plays it.
	 */
	private class DownloadPreviewAsync extends AsyncTask<String, String, Boolean> {
		private String outputFile;

		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        // Horizontal bar running from 0 to 100, not cancelable, so it stays up until the task
	        // dismisses it.
	        mDialog = new ProgressDialog(PreviewSceneActivity.this);
		 	mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 	mDialog.setMessage(getResources().getString(R.string.new_scenes_previewDownload));
		 	mDialog.setCancelable(false);
		 	
		 	mDialog.setMax(100);
		 	mDialog.setProgress(0);
		 	mDialog.show();
		 	
	       
	    }
	
		 
	    @Override
	    protected Boolean doInBackground(String... params) {
	    	InputStream input = null;
	    	OutputStream output = null;
	    	HttpURLConnection connection = null;
	    	
	    	try
	    	{
		    	// With no network it returns false before opening any connection; onPostExecute
		    	// then only dismisses the dialog.
		    	if (!NetUtils.isNetworkAvailable(PreviewSceneActivity.this))
		    	{
		    		return false;
		    	}
		    	String fileName = params[0]; /* only give base filename */
		    	String appID = mApp.getAppPlist().PackageCode;
		    	
		    	String sURL = Utils.getPreviewUrl(appID, mApp.getAppPlist().WebUrl, fileName); /* let utils construct URL depending on ending */
		    	
		    	URL url = new URL(sURL);
		    	Log.e("PURCHASE URL = ", sURL);
		    	connection = (HttpURLConnection) url.openConnection();
		    	connection.setInstanceFollowRedirects(true);
		    	// A missing header makes parseLong throw, which the catch below turns into false;
		    	// bodies under 1024 bytes are rejected.
		    	long fileLength = Long.parseLong(connection.getHeaderField("Content-Length"));
		    	if (fileLength < 1024)  /* if filelength is less than 1kb, ignore it */
		    	{
		    		return false;
		    	}
		    	input = connection.getInputStream();
		    	outputFile = ResourceManager.getVideoPreviewFolder(PreviewSceneActivity.this) + fileName;
		    	
				output = new FileOutputStream(outputFile);
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....
				// After this onProgressUpdate will be called
				publishProgress(""+(int)((total*100)/fileLength));
				 
					// writing data to file
					output.write(data, 0, count);
				}
				 
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (outputFile != null) new File(outputFile).delete(); // a partial file would be played next time
				return false;
			}
			finally
			{
				// Closed here too, so a failed read or write leaves no stream or connection open.
				IoUtils.close(output, input, connection);
			}
	    			    	
	        return true;
	    }

	 
	    @Override
	    protected void onProgressUpdate(String... progress) {
	    	// setting progress percentage
	        try {
	        	if(mDialog != null) {
	        		// Parses the percentage string published by doInBackground.
	        		mDialog.setProgress(Integer.parseInt(progress[0]));
	        	}
            }catch (Exception ignore){
            }

	    }
	    @Override protected void onPostExecute(Boolean bSuccess) {

	    	
	    	// The dialog is nulled as well, so later checks elsewhere see that none is showing.
	    	if (mDialog != null && mDialog.isShowing())
	    	{
	    		mDialog.dismiss();
	    		mDialog = null;
	    	}
	    

	       // Plays only on success; on failure the screen stays without a downloaded preview.
	       if (bSuccess) {
	    	   playVideo(outputFile);
	       }
	       
	       
	    }
	}
	/**
	 * Posts to the UI thread, so it may be called from any thread; OK opens SceneSelectActivity
	 * with the set and video, then finishes this screen.
	 */
	private void networkErrorDlg() {
		try {
		
			runOnUiThread(new Runnable() {
				public void run() {
					
	       			  AlertDialog.Builder alert = new AlertDialog.Builder(PreviewSceneActivity.this);
						alert.setTitle(getResources().getString(R.string.network_error_title));
						alert.setMessage(getResources().getString(R.string.network_error_text));
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							
								Intent i = new Intent(PreviewSceneActivity.this, SceneSelectActivity.class);
								i.putExtra("SELECTED_SET", whichSet);
								i.putExtra("PREFS_SELECTED_VIDEO", mCurrentVideo);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							
								startActivity(i);
								
								PreviewSceneActivity.this.finish();
								
							}
						});  
						
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
					
	                }
	            });
		}
		catch(Exception ex) {
			
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)  {
		// Uses the same keys as the intent extras, so the restore mirrors what onCreate reads.
		outState.putInt("SELECTED_SET", whichSet);
		outState.putSerializable("PREFS_SELECTED_VIDEO", mCurrentVideo);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState ) {
			super.onRestoreInstanceState(savedInstanceState);
			if (savedInstanceState != null) {
				
				whichSet = savedInstanceState.getInt("SELECTED_SET", -1);
				// Restore runs after onCreate and before onResume, so this video replaces the
				// intent's before the layout runnable reads it.
				mCurrentVideo = (VideoFile) savedInstanceState.getSerializable("PREFS_SELECTED_VIDEO");
			}
	}
}
