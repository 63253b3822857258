/*
 * Lets the user line up an animation against a recorded video, then hands the choice to
 * ProcessingActivity. onCreate reads the selected set, the video description and the video path
 * from the intent, and shows the first poster frame. 100 ms later it calls playVideo on the main
 * thread. playVideo prepares the MediaPlayer on the surface and sets up a scale slider that seeks
 * the video by whole seconds, plus a time slider whose left edge becomes mRetreatMilisecImage. The
 * Done button sends that offset and the video duration on, and the offset is also kept across
 * state saving.
 */
package com.zenvavo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.components.ScaleSliderView;
import com.zenvavo.components.TimeSliderView;
import com.zenvavo.ffmpeg.VideoProcessor;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.utils.VideoFile;

import java.io.IOException;

@SuppressWarnings("unused")
public class EditTimingActivity extends Activity implements SurfaceHolder.Callback {
	private App mApp;
	
	/**
	 * Set index passed through from the intent; -1 when it is absent.
	 */
	private int whichSet;

	// video default progress values
	private int mRetreatMilisecImage = 0;

	// layout components
	private Button mDoneButton;
	private Button mBackButton;
	private Button mHelpButton;

	private SurfaceHolder mSurfaceHolder;
	private TimeSliderView mImageSeekbar;
	private ScaleSliderView mVideoSeekbar;
	
	private MediaPlayer mMediaPlayer;
	private ImageView mImageView;
	private ImageView mImageStillView;
	private SurfaceView mVideoView;

	/**
	 * Description of the animation: it supplies the poster frames, the animation file name and the
	 * animation duration.
	 */
	private VideoFile mCurrentVideo;
	/**
	 * Path of the recorded video that the player opens.
	 */
	private String mVideoUrl;
	private Handler mPlayVideoHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_timing);		

		mApp = (App) this.getApplication();		
		
		this.whichSet = getIntent().getIntExtra("SELECTED_SET", -1);
		
		// A missing video extra or missing extras bundle closes the screen, at once through the
		// sanity check below.
		try {
            mCurrentVideo = (VideoFile) this.getIntent().getSerializableExtra("PREFS_SELECTED_VIDEO");
            if (mCurrentVideo == null) {
                throw new Exception();
            }
            mVideoUrl = this.getIntent().getExtras().getString("PREFS_VIDEO_PATH");
        } catch (Exception exception) {
			new AsyncTask<Void, Void, Void>(){
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}
				
				protected void onPostExecute(Void result) {
					EditTimingActivity.this.finish();
				};
			}.execute();
		}
		
		// sanity
		if (mCurrentVideo == null || mVideoUrl == null) {
			EditTimingActivity.this.finish();
			return;
		}

		mRetreatMilisecImage = 0;

		mHelpButton = (Button) findViewById(R.id.help_button);
		mHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						EditTimingActivity.this);
				alert.setTitle(getResources().getString(
						R.string.edit_timing_dialog_title));
				alert.setMessage(getResources().getString(
						R.string.edit_timing_dialog_text));
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		});

		mDoneButton = (Button) findViewById(R.id.done_button);
		mDoneButton.setTypeface(mApp.appFont);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen offset and the player's duration go with the video data. CLEAR_TOP
				// with SINGLE_TOP reuses a ProcessingActivity already in the task instead of
				// stacking another.
				Intent intent = new Intent(EditTimingActivity.this,
						ProcessingActivity.class);				
				intent.putExtra("SELECTED_SET", whichSet);
				intent.putExtra("PREFS_SELECTED_VIDEO", mCurrentVideo);
				intent.putExtra("PREFS_VIDEO_PATH", mVideoUrl);
				intent.putExtra("PREFS_RETREAT_MILISEC", mRetreatMilisecImage);
				intent.putExtra("PREFS_VIDEO_DURATION", mMediaPlayer.getDuration());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		mBackButton = (Button) findViewById(R.id.back_button);
		// Back stays disabled until enableBackHandler fires, 1000 ms after creation.
		mBackButton.setClickable(false);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		// set first capture image
		mImageView = (ImageView) findViewById(R.id.timing_image_view);
		// Index 0 maps to the first poster image; see getCurrentImage.
		mImageView.setImageBitmap(getCurrentImage(0));
		
		mVideoView = (SurfaceView) findViewById(R.id.timing_video_view);
        mSurfaceHolder = mVideoView.getHolder();
        mSurfaceHolder.addCallback(this);
        // PUSH_BUFFERS is the surface type that older API levels need for MediaPlayer video; newer
        // levels ignore it.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Created here but configured only in playVideo; onDestroy releases it.
		mMediaPlayer = new MediaPlayer();		
				
		// This runs on the main thread 100 ms later. Any unchecked exception from playVideo shows
		// the error dialog, and OK goes back. onDestroy removes it with the player it uses.
		mPlayVideoHandler = new Handler();
		mPlayVideoHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					playVideo();
				} catch (Exception e) {
					runOnUiThread(new Runnable(){
						public void run() {
							AlertDialog.Builder alert = new AlertDialog.Builder(EditTimingActivity.this);
							alert.setTitle(getResources().getString(R.string.edit_timing_dialog_error));
							alert.setMessage(getResources().getString(R.string.edit_timing_dialog_error_broker));
							alert.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									EditTimingActivity.this.onBackPressed();
								}
							});
							AlertDialog alertDialog = alert.create();
							alertDialog.show();								
						}
					});
				}
			}
		}, 100);
		
		// This handler is not kept in a field, so onDestroy does not cancel it.
		Handler enableBackHandler = new Handler();
		enableBackHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					mBackButton.setClickable(true);
				} catch (Exception e) {}				
			}
		}, 1000);
	}

	/**
	 * Prepares the player synchronously on the surface, shows a paused frame and, on success,
	 * builds both sliders. Any of the three caught player exceptions, or a duration that is not
	 * positive, shows an error dialog instead, and its OK goes back. Other runtime exceptions
	 * reach the caller in onCreate.
	 */
	@SuppressWarnings("deprecation")
	private void playVideo() {
		boolean error = false;
		// Resets a player that is already playing, so setDataSource can be called again.
		if(mMediaPlayer.isPlaying()) {
			mMediaPlayer.reset();
		}
		
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// Recovers the holder if it is null and registers this activity as its callback again.
		if (mSurfaceHolder == null) {
            mSurfaceHolder = mVideoView.getHolder();
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
		
		mMediaPlayer.setDisplay(mSurfaceHolder);
		try {
			mMediaPlayer.setDataSource(mVideoUrl);
			// prepare blocks the main thread until the file is ready. start, then pause, then
			// seekTo 500 ms leaves the player paused near the start.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.pause();
			mMediaPlayer.seekTo(500);
			
			int len = mMediaPlayer.getDuration();
			
			if (len <= 0) {
	            error = true;
	        }
		} catch (IllegalArgumentException e) {
			error = true;
		} catch (IllegalStateException e) {
			error = true;
		} catch (IOException e) {
			error = true;
		} 
		if(error){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(EditTimingActivity.this);
					alert.setTitle(getResources().getString(R.string.edit_timing_dialog_error));
					alert.setMessage(getResources().getString(R.string.edit_timing_dialog_error_msg));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditTimingActivity.this.onBackPressed();
						}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				}
			});
		} else {
			// setup seekbars			
			mVideoSeekbar = (ScaleSliderView) findViewById(R.id.timing_video_seekbar);
			
			// The slider range is in whole seconds and is at least 1. A 45300 ms video gives 45;
			// an 800 ms video gives 0, which is raised to 1.
			int maxScaleValue = mMediaPlayer.getDuration() / 1000;
			if(maxScaleValue == 0) {
				maxScaleValue = 1;
			}
			mVideoSeekbar.setMaxScaleValue(maxScaleValue);
			mVideoSeekbar
					.setOnProgressListener(new ScaleSliderView.OnProgressChangedListener() {
						@Override
						public void onProgressChanged(int _progress) {
							// Position 0 is raised to 1, so the earliest seek is to 1000 ms.
							if (_progress == 0) {
								_progress = 1;
							}
							mMediaPlayer.seekTo(_progress * 1000);
							// Below API 11 the player is briefly started at the new position and
							// then paused on the next pass of the message queue.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								mMediaPlayer.start();
								
								mMediaPlayer.seekTo(_progress * 1000);
								mImageSeekbar.postDelayed(new Runnable() {
									@Override
									public void run() {
										mMediaPlayer.pause();
									}
								}, 0);
							}
							
							// get the Image Frame the Select Time is near
							int currentFrame = ((_progress * 1000) - mRetreatMilisecImage)
									* 30 / 1000;
							
							// currentFrame turns the video position minus the offset from ms into
							// a frame index at 30 per second. Slider value 3 with an offset of 500
							// gives (3000 - 500) * 30 / 1000 = 75. Positions at or before the
							// offset give 0 or less and update nothing.
							if(currentFrame > 0) {
								try {									
									// The frame is requested from the animation file in the data
									// folder's animations directory, not from the recorded video.
									String videoFile = ResourceManager.getDataFolder(EditTimingActivity.this) + "animations/" + mCurrentVideo.getDownload();
									Log.e("VIDEO FILE TO USE: ", ResourceManager.getDataFolder(EditTimingActivity.this) + "animations/" +  mCurrentVideo.getDownload());
									VideoProcessor.getImageFrameFromVideo(EditTimingActivity.this, videoFile, currentFrame);
									Log.e("GOT IMAGE FRAME", "");							
									Log.e("SHOWING FRAME IN OVERLAY", "");					
									mImageStillView = (ImageView) findViewById(R.id.timing_image_view_still_overlay);
									
									String destFramePath = ResourceManager.getDataFolder(EditTimingActivity.this) + "animations/";
									Drawable d = null;
									// The overlay reads animations/<download>.png only if that
									// file exists. If the file is absent or cannot be decoded, the
									// overlay keeps its previous image.
									if(ResourceManager.fileExists(destFramePath + mCurrentVideo.getDownload() + ".png")) {
										d = Drawable.createFromPath(destFramePath + mCurrentVideo.getDownload() + ".png");
									}
									
									if(d != null) {
										mImageStillView.setImageDrawable(d);
										mImageStillView.setLayoutParams(new RelativeLayout.LayoutParams(
												RelativeLayout.LayoutParams.MATCH_PARENT,
												RelativeLayout.LayoutParams.MATCH_PARENT));
									}
									
									Log.e("SHOWED FRAME IN OVERLAY", "");
								} catch(Exception ex) {
									// Errors here are only logged, so a failed frame still leaves
									// the slider working.
									ex.printStackTrace();
								}
							}
						}
					});
			mVideoSeekbar.setBarBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.timing_video_button));

			mImageSeekbar = (TimeSliderView) findViewById(R.id.timing_image_seekbar);
			// The time slider spans the whole video in ms.
			mImageSeekbar.setMax(mMediaPlayer.getDuration());
			
			int animDurationMili = mCurrentVideo.getAnimDurationMili();			
			double animDuration = mCurrentVideo.getAnimDuration();
			mCurrentVideo.getFrameCount();			
			Log.w("EDIT TIMING ANIM DURATION", "" + animDuration);
			
			// Uses the animation length in ms unless it is longer than the video. In that case it
			// uses the video's length.
			if(mCurrentVideo.getAnimDurationMili() > mMediaPlayer.getDuration()) {
				mImageSeekbar.setDuration(mMediaPlayer.getDuration());
			} else {
				mImageSeekbar.setDuration(animDurationMili);
			}
			
			// set listener
			mImageSeekbar.setOnChangeListener(new TimeSliderView.OnChangeListener() {
				@Override
				public void onChange(int _leftTime, int _rightTime) {
					// Only the left edge is kept. It is the offset used by the frame lookup above,
					// it is passed to ProcessingActivity and it is saved with the state; the right
					// edge is ignored.
					mRetreatMilisecImage = _leftTime;
				}
			});

			// The first view is the 1 s mark. Below API 11 the player plays for 1000 ms from there
			// and then pauses, and any failure of that pause is swallowed.
			mMediaPlayer.seekTo(1000);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				mMediaPlayer.start();
				mMediaPlayer.seekTo(1000);
				mImageSeekbar.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							mMediaPlayer.pause();
						} catch (Exception e) {
						}
					}
				}, 1000);
			}
		}		
	}

	/**
	 * Builds the path of a poster PNG in the folder named by getInApp under the data folder,
	 * numbering frames from 1 with three digits. Index 0 gives "01" plus the "-0" prefix, so
	 * "-001.png". Index 9 gives "-010.png". Index 99 gives "100" with no extra zero, so
	 * "-100.png". decodeFile returns null if the file is missing.
	 */
	private Bitmap getCurrentImage(int _id) {
		String frameNumber = "" + (_id + 1);
		if (_id + 1 < 10) {
			frameNumber = "0" + (_id + 1);
		}
		String path = "";
		if(_id + 1 >= 100) {
			path = ResourceManager.getDataFolder(this) + mCurrentVideo.getInApp() + 
				"/" + mCurrentVideo.getPosterName() + "-" + frameNumber + ".png";
		} else {
			path = ResourceManager.getDataFolder(this) + mCurrentVideo.getInApp() + 
					"/" + mCurrentVideo.getPosterName() + "-0" + frameNumber + ".png";
		}		
		Log.e("", path + " " + mCurrentVideo.getInApp());
		return BitmapFactory.decodeFile(path);
	}		

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The catch covers the early return in onCreate, which leaves the handler null, and any
		// failure to release. Removing the callbacks first keeps a pending playVideo from touching
		// the released player.
		super.onDestroy();
		try {
			mPlayVideoHandler.removeCallbacksAndMessages(null);
			mMediaPlayer.release();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reports a screen view to Google Analytics on each resume.
		Tracker t = mApp.getTracker();
		t.setScreenName("Edit Timing Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();

		App.stopMusic();
	}

	/**
	 * These surface callbacks do nothing; playVideo attaches the player to the holder directly.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {		
	}	
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {   	
    	// Saves what onCreate read from the intent plus the current offset, so a recreated screen
    	// keeps the user's choice.
    	outState.putInt("SELECTED_SET", this.whichSet);
    	outState.putSerializable("PREFS_SELECTED_VIDEO", mCurrentVideo);
    	outState.putString("PREFS_VIDEO_PATH", mVideoUrl);
    	outState.putInt("PREFS_RETREAT_MILISEC", mRetreatMilisecImage);
    	super.onSaveInstanceState(outState);
    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so these values replace the ones read from the intent, and the
        // saved offset replaces the 0 set there.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
        	this.whichSet = savedInstanceState.getInt("SELECTED_SET", -1);
        	mCurrentVideo = (VideoFile) savedInstanceState.getSerializable("PREFS_SELECTED_VIDEO");
        	mVideoUrl = savedInstanceState.getString("PREFS_VIDEO_PATH");
        	mRetreatMilisecImage = savedInstanceState.getInt("PREFS_RETREAT_MILISEC");
        }        
    }
}
