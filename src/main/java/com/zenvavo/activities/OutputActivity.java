/*
 * Shows the finished movie whose path comes in the launching intent, plays it on a SurfaceView,
 * and lets the user share it, copy it to the gallery, or go back to scene selection. onCreate
 * reads the extras and wires the buttons. onResume builds a new MediaPlayer and prepares the
 * result video, and onPause releases it, so playback calls depend on onResume having run since the
 * last pause. The mSavedVideo flag, set by the share and gallery paths, decides whether newMovie
 * asks to share before leaving. The set number from the intent survives state saves and is handed
 * back to SceneSelectActivity.
 */
package com.zenvavo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.ffmpeg.VideoProcessor;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.utils.VideoCompletionManager;
import com.zenvavo.utils.VideoFile;

import java.io.File;
import java.io.IOException;

//============================================================================================

public class OutputActivity extends Activity implements SurfaceHolder.Callback
{
	/**
	 * Path of the rendered movie: the player's data source, the share attachment and the source of
	 * the gallery copy.
	 */
	private String mResultVideo;
	private VideoFile mCurrentVideo;
	private String mVideoUrl;
	/**
	 * Created in onResume and released in onPause, so it is usable only while the activity is
	 * resumed.
	 */
	private MediaPlayer mMediaPlayer;
	private SurfaceView mVideoView;
	private SurfaceHolder mSurfaceHolder;
	private App mApp;
	/**
	 * Progress dialog for the gallery copy; nulled after dismissal so the copy callback and
	 * onPause don't both dismiss it.
	 */
	private ProgressDialog mProgress = null;
	private Thread mThread;
	/**
	 * Given the video duration in playVideo and calls back through onComplation; destroyed before
	 * a replay and on pause.
	 */
	private VideoCompletionManager mVideoComplationManager;

	private Button mShareButton;
	private Button mBackButton;
	private Button mPlayLargeButton;
	private Button mNewMovieButton;
	/**
	 * Scene set number from SELECTED_SET, -1 when absent; restored after recreation and passed
	 * back in openSceneSelectActivity.
	 */
	private int whichSet;
	/**
	 * Set once the user shares the movie or saves it to the gallery.
	 */
	private boolean mSavedVideo = false;
//--------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_output);

		mApp = (App) getApplication();
		mVideoComplationManager = new VideoCompletionManager();
		try
		{
			// If getExtras() returns null this throws too, and ends in the same catch as a missing
			// value.
			this.mResultVideo = getIntent().getExtras().getString("PREFS_VIDEO_RESULT_PATH");
			if(this.mResultVideo == null)
				throw(new Exception());
			this.mCurrentVideo = (VideoFile) getIntent().getSerializableExtra("PREFS_SELECTED_VIDEO");
			if(this.mCurrentVideo == null)
				throw(new Exception());
			this.mVideoUrl = getIntent().getExtras().getString("PREFS_VIDEO_PATH");
			if(this.mVideoUrl == null)
				throw(new Exception());
			this.whichSet = getIntent().getExtras().getInt("SELECTED_SET", -1);

		}
		catch ( Exception e )
		{
			// Missing extras: close the screen shortly after creation
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					try
					{
						// finish runs from onPostExecute on the UI thread, so it comes after
						// onCreate has returned, including the button setup below.
						Thread.sleep(100);
					}
					catch ( InterruptedException e )
					{
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					OutputActivity.this.finish();
				}

			};
			task.execute();
		}

		// Button setup still runs when the extras were missing, because the catch block does not
		// return.
		mNewMovieButton = (Button) findViewById(R.id.newmovie_button);
		mNewMovieButton.setTypeface(mApp.appFont);
		mNewMovieButton.setOnClickListener(new View.OnClickListener()
		{
			//------------------------------------------------------------------------------------
			// Start a new movie, offering to share first if the video wasn't saved
			@Override
			public void onClick(View v)
			{
				newMovie();
			}

		});

		mBackButton = (Button) findViewById(R.id.back_button);
		mBackButton.setOnClickListener(new View.OnClickListener()
		{
			//------------------------------------------------------------------------------------
			// Go back to previous opened activity
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}

		});

		mPlayLargeButton = (Button) findViewById(R.id.output_play_large);
		mPlayLargeButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Drops any pending completion callback from the previous run before playVideo
				// starts a new one.
				mVideoComplationManager.destroy();
				mPlayLargeButton.setVisibility(View.INVISIBLE);
				playVideo();
			}
		});

		//------------------------------------------------------------------------------------
		// Make up share btn's appearance
		mShareButton = (Button) findViewById(R.id.share_movie_button);
		mShareButton.setTypeface(mApp.appFont);
		mShareButton.setOnClickListener(new View.OnClickListener()
		{
			//------------------------------------------------------------------------------------
			// Trigger the share process
			@Override
			public void onClick(View v)
			{
				shareVideo();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Deletes intermediate files from the data folder before leaving; missing files are
		// skipped and delete results are ignored.
		File file = new File(ResourceManager.getDataFolder(this) + "lift_over.mp4");
		if(file.exists())
			file.delete();

		file = new File(ResourceManager.getDataFolder(this) + "over.mp4");
		if(file.exists())
		file.delete();

		file = new File(ResourceManager.getDataFolder(this) + "source_sound.wav");
		if(file.exists())
		file.delete();
		file = new File(ResourceManager.getDataFolder(this) + "source_sound2.wav");
		if(file.exists())
		file.delete();
		file = new File(ResourceManager.getDataFolder(this) + "source_sound3.mp2");
		if(file.exists())
		file.delete();
		file = new File(ResourceManager.getDataFolder(this) + "source_sound3.wav");
		if(file.exists())
			file.delete();
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Sends a screen view to the analytics tracker on every resume.
		Tracker t = mApp.getTracker();
		t.setScreenName("Output Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());

		//------------------------------------------------------------------------------------
		// Set player for video preview
		try
		{
			mVideoView = (SurfaceView) findViewById(R.id.output_video_view);
			mSurfaceHolder = mVideoView.getHolder();
			mSurfaceHolder.addCallback(this);
			// A new player on each resume, because onPause releases the previous one.
			mMediaPlayer = new MediaPlayer();

			Handler handler = new Handler();
			// After a 10 ms delay, prepares the result video and seeks to 0 without calling start,
			// so playback waits for the play button.
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					try
					{
						// On a freshly created player isPlaying is false, so reset is skipped
						// here.
						if(mMediaPlayer.isPlaying())
							mMediaPlayer.reset();
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mMediaPlayer.setDisplay(mSurfaceHolder);
						mMediaPlayer.setDataSource(mResultVideo);
						mMediaPlayer.prepare();
						mMediaPlayer.seekTo(0);
					}
					catch ( IllegalArgumentException e )
					{
						e.printStackTrace();
					}
					catch ( IllegalStateException e )
					{
						e.printStackTrace();
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}, 10);
		}
		catch ( Exception e )
		{}
	}

	/**
	 * Confirmation dialog whose one button either sends through a chooser or copies to the
	 * gallery, depending on _standardShare; both branches set mSavedVideo.
	 */
	private void shareVideo(final boolean _standardShare)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.output_dialog_share_title));
		alert.setMessage(getResources().getString(R.string.output_dialog_share_text));

		alert.setPositiveButton("Share Video", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if(_standardShare)
				{
					File videoFile = new File(mResultVideo);

					// Registers the file in MediaStore so the send intent can carry its content
					// Uri; DATE_ADDED is in seconds, hence the division by 1000.
					ContentValues content = new ContentValues(4);
					content.put(MediaStore.Video.VideoColumns.TITLE, getResources().getString(R.string.output_mail_title));
					content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
					content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					content.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());

					ContentResolver resolver = getContentResolver();
					Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("video/mp4");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.output_mail_title));
					sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
					sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(OutputActivity.this.getResources().getString(R.string.output_mail_text)));
					startActivity(Intent.createChooser(sendIntent, "Email:"));
				}
				else
				{
					copyVideoAndThumbToGallery(new File(mResultVideo));
				}
				mSavedVideo = true;
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Same send flow as the confirmed share; it marks the video as saved too, so newMovie no longer
	 * prompts afterwards.
	 */
	private void standardShare()
	{
		File videoFile = new File(mResultVideo);

		ContentValues content = new ContentValues(4);
		content.put(MediaStore.Video.VideoColumns.TITLE, getResources().getString(R.string.output_mail_title));
		content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		content.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());

		ContentResolver resolver = getContentResolver();
		// insert returns the Uri of the new MediaStore row, which becomes the EXTRA_STREAM
		// attachment.
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("video/mp4");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.output_mail_title));
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(OutputActivity.this.getResources().getString(R.string.output_mail_text)));
		startActivity(Intent.createChooser(sendIntent, "Email:"));
		// Set as soon as the chooser opens, whether or not the user completes a send.
		mSavedVideo = true;
	}
	
	private void saveToGallery()
	{
		copyVideoAndThumbToGallery(new File(mResultVideo));
		// Set as soon as the copy thread starts, before the copy has finished.
		mSavedVideo = true;
	}
	
	private void copyVideoAndThumbToGallery(final File _videoFile)
	{
		// Indeterminate, non-cancelable dialog that stays until the copy thread's UI callback or
		// onPause dismisses it.
		mProgress = ProgressDialog.show(OutputActivity.this, "", "Saving to Gallery...", true, false); 
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The destination keeps the source file name inside the app video folder, so
				// saving the same file again writes to the same path.
				String videoFileDst = ResourceManager.getVideoFolder(OutputActivity.this)+_videoFile.getName();
				File videoDst = new File(videoFileDst);
				ResourceManager.copyFile(_videoFile, videoDst);
				
				// Resets the processor's break flag, then takes the thumbnail from the copied file
				// rather than the source.
				VideoProcessor.setBreakAll(false);
				VideoProcessor.getThumbnailFromFile(OutputActivity.this, videoFileDst);
				
				// Dialog and button changes go back to the UI thread; the null check covers the
				// case where onPause already dismissed the dialog.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if ( mProgress != null && mProgress.isShowing() ) 
				        {
				        	mProgress.dismiss(); 
				        	mProgress = null;
				        }
						mPlayLargeButton.setVisibility(View.VISIBLE);
					}
				});
			}
		}).start();
	}

	private void shareVideo()
	{
		try
		{
			// Wrapped because pause throws IllegalStateException when the player is not in a
			// prepared or started state.
			mMediaPlayer.pause();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Shows the play button again so the user can restart the paused preview after the dialog.
		mPlayLargeButton.setVisibility(View.VISIBLE);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.output_dialog_2_share_title));
		alert.setMessage(getResources().getString(R.string.output_dialog_2_share_text));

		alert.setPositiveButton("Standard Share", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				standardShare();
			}
		});

		alert.setNegativeButton("Save To Gallery", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				saveToGallery();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	private void playVideo()
	{
		try
		{
			// Reset returns the player to idle so setDataSource can be called again after an
			// earlier run; a failure here is ignored.
			mMediaPlayer.reset();
		}
		catch (Exception E)
		{}
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setDisplay(mSurfaceHolder);
		try
		{
			mMediaPlayer.setDataSource(mResultVideo);
			mMediaPlayer.prepare();
		}
		catch ( IllegalArgumentException e )
		{
			// On any setup error playback is abandoned, and the play button, hidden by the click
			// handler, stays hidden.
			e.printStackTrace();
			return;
		}
		catch ( IllegalStateException e )
		{
			e.printStackTrace();
			return;
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return;
		}

		mMediaPlayer.start();
		// The callback body is posted to the UI thread before it touches the player or the button.
		mVideoComplationManager.start(mMediaPlayer.getDuration(), new VideoCompletionManager.ComplationListsner()
		{
			@Override
			public void onComplation()
			{
				OutputActivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							// Rewinds and pauses so the preview rests at the start with the play
							// button shown.
							mMediaPlayer.seekTo(0);
							mPlayLargeButton.setVisibility(View.VISIBLE);
							mMediaPlayer.pause();
							
							// Below Honeycomb, the player is started again from 0 and paused 1000
							// ms later by a runnable posted on the play button.
							if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
							{
								mMediaPlayer.start();
								mMediaPlayer.seekTo(0);
								mPlayLargeButton.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										mMediaPlayer.pause();
									}
								}, 1000);
							}
						}
						catch ( Exception e )
						{}
					}
				});
			}
		});
	}

	private void newMovie()
	{
		// A shared or saved video goes straight to scene selection; otherwise the user is asked
		// whether to share first, and Yes opens the share dialog instead of leaving.
		if (mSavedVideo)
		{
			openSceneSelectActivity();
		}
		else
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.output_dialog_new_movie_title));
			alert.setMessage(getResources().getString(R.string.output_dialog_new_movie_text));

			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					shareVideo();
				}
			});

			alert.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					openSceneSelectActivity();
				}
			});

			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
	}

	//------------------------------------------------------------------------------------
	// Return to SceneSelect with the current set and close this activity
	private void openSceneSelectActivity()
	{

		Intent intent = new Intent(this, SceneSelectActivity.class);
		intent.putExtra("SELECTED_SET", whichSet);
		// CLEAR_TOP with SINGLE_TOP returns to an existing SceneSelectActivity in the back stack,
		// closing the activities above it, and delivers the intent to it instead of creating a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		this.finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The completion manager is destroyed before the player is released, and the progress
		// dialog is dismissed so it does not outlive the window; an exception in any step skips
		// the steps after it.
		try
		{
			App.stopMusic();
			mVideoComplationManager.destroy();
			mMediaPlayer.release();
			if ( mProgress != null && mProgress.isShowing() ) 
	        {
	        	mProgress.dismiss(); 
	        	mProgress = null;
	        }
			if ( mThread != null )
			{
				mThread.interrupt();
				mThread = null;
			}
		}
		catch ( Exception e )
		{}
	}

	/**
	 * Empty surface callbacks; the player is bound to the holder through setDisplay.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
	{}

	@Override
	public void surfaceCreated(SurfaceHolder arg0)
	{}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0)
	{}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Only the set number is saved; the other fields are read again from the intent in
		// onCreate.
		outState.putInt("SELECTED_SET", this.whichSet);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null)
		{
			// -1 matches the default onCreate uses when the extra is absent.
			this.whichSet = savedInstanceState.getInt("SELECTED_SET", -1);
		}

	}

}
