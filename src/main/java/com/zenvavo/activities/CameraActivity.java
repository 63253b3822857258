/*
 * Records a video of the user with the device camera for a selected animation, then hands the
 * recorded file to EditTimingActivity. onCreate reads the VideoFile extra and the animation's
 * duration, which sets the minimum take length in whole seconds. Each onResume opens the camera
 * through initAll and starts a looping preview clip. onPause stops any take and releases the
 * camera, recorder and player. The capture button toggles between startRecording and
 * stopRecording; the take ends in cameraDone, and checkRecordingTime then opens the next screen,
 * while isRecording, mStartRecordTime and mEndRecordTime tie these steps together.
 */
package com.zenvavo.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.helpers.FlashManager;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.helpers.SPHelper;
import com.zenvavo.utils.CameraPreview;
import com.zenvavo.utils.Utils;
import com.zenvavo.utils.VideoFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Acts as its own camera error callback, MediaRecorder error listener and SurfaceHolder callback;
 * the three surface callbacks near the end are empty.
 */
@SuppressLint("NewApi")
public class CameraActivity extends Activity implements Camera.ErrorCallback,MediaRecorder.OnErrorListener,SurfaceHolder.Callback {

	/**
	 * Receives the CameraPreview view once, on the first initAll.
	 */
	private FrameLayout mPreviewContainer;
	/**
	 * Built anew on each initAll; the flash button passes mCamera to it to switch the torch.
	 */
	private FlashManager flashManager;
	
	/**
	 * Static so that the static getOutputMediaFile can reach the data folder; it is set in
	 * onCreate, so onCreate must run before any recording starts.
	 */
	private static Context mContext = null;
	
	public Camera.Size			 mSize;
	
	/**
	 * 60000 * 3 = 180000 ms, three minutes; the auto-stop runnable is posted with this delay, and
	 * stopRecording and the flash timer both compare elapsed time against it.
	 */
	private final int MAX_RECORD_MILLIS = 60000*3; //<------- MAXIMUM RECORDING LIMIT
	/**
	 * Tick of the frame flash timer; 500 ms matches the half-second parity test in
	 * startGuiFlashTimer.
	 */
	private final int FLASH_PERIOD = 500;	
	
	/**
	 * Opened in initAll on every resume and released and nulled in onPause.
	 */
	private Camera 			mCamera;
	/**
	 * Stays 0 here and is only used to look up the 720p CamcorderProfile.
	 */
	private int				mCameraID = 0;
	/**
	 * Non-null only between startGuiFlashTimer and stopGuiFlashTimer.
	 */
	private Timer 			mGuiFlashTimer = null;
	
    private ImageView 		mImagePreview;

	
    /**
     * Shown and dismissed around initAll within the same onResume call.
     */
    private ProgressDialog 	mProgress = null;
    
	/**
	 * Wall-clock milliseconds; checkRecordingTime divides (mEndRecordTime - mStartRecordTime) by
	 * 1000 to get the take length in seconds.
	 */
	private long 			mStartRecordTime;	
	private long 			mEndRecordTime;
	/**
	 * Created on the main thread with the activity, so mStopRecordingRunnable runs on the UI
	 * thread.
	 */
	private Handler 		mHandler = new Handler();
    /**
     * True only from a successful prepareVideoRecorder until cameraDone or onPause ends the take.
     */
    private boolean isRecording = false;
    public boolean mFlashStatus = false;
	private MediaRecorder mMediaRecorder;
	private App			mApp;
	
	
    /**
     * Chosen in prepareVideoRecorder, passed on to EditTimingActivity and kept across
     * instance-state saves.
     */
    private String 		mFilePath = "";	
    private VideoFile	mCurrentVideo;
    /**
     * Background flashes red or green during a take and turns black once it ends.
     */
    private View mVCameraFrame;
    
    private ImageView		mStillOverlay;
    
    private Button			mFlashButton;
    private Button			mBackButton;
    private Button			mInfoButton;
    
    private Button			mCaptureButton;
	
	/**
	 * Animation length in whole seconds plus one; a 4600 ms animation rounds to 5 s, so a take
	 * needs at least 6 s.
	 */
	private int				mMinAnimationSeconds;
	
	/**
	 * -1 when the intent has no SELECTED_SET; it is only passed through to the next screen.
	 */
	private int whichSet;
	
	private SurfaceView			mVideoView;
    private SurfaceHolder 		mSurfaceHolder;
    private MediaPlayer 		mMediaPlayer;

	/**
	 * Sets up views and listeners and derives the minimum take length; the camera itself is opened
	 * later, in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_camera);
		
		mApp = (App) getApplication();		
		
		whichSet = getIntent().getIntExtra("SELECTED_SET",-1);
		
		mContext = getApplicationContext();		
		
		// With no video extra, the screen closes and onCreate stops there, since there is no video
		// to record for.
		try {
			mCurrentVideo = (VideoFile) getIntent().getSerializableExtra("PREFS_SELECTED_VIDEO");
			if (mCurrentVideo==null) {
				throw new Exception();
			}
		}catch (Exception e) {
			// close the screen shortly after, since there is no video to record for
			(new AsyncTask<Void, Void, Void>() {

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
					finish();
				}
				
			}).execute();
			finish();
			return;
		}
		
		mStillOverlay = (ImageView)findViewById(R.id.still_overlay);
		
		mPreviewContainer = (FrameLayout) findViewById(R.id.camera_surface);
		mVCameraFrame = (View) findViewById(R.id.camera_red_frame);

		// Stills live at data folder + "stills/" + the video's download name + ".png".
		String desstillPath = ResourceManager.getDataFolder(this)+"stills/";
		
		Drawable d = null; 
		
    	// The overlay is only replaced when the file exists and decodes; otherwise the layout's
    	// own image stays.
    	if (ResourceManager.fileExists(desstillPath+mCurrentVideo.getDownload()+".png")) {
    		d = Drawable.createFromPath(desstillPath+mCurrentVideo.getDownload()+".png");  
    	}
		if (d!=null) {
			mStillOverlay.setImageDrawable(d);
			// RelativeLayout params make the still fill its parent.
			mStillOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		}
    	
		
		mFlashButton = (Button)findViewById(R.id.flash_button);
		mFlashButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag flips before the call, and an exception from setTorch is only logged.
				mFlashStatus = !mFlashStatus;
				try {
					flashManager.setTorch(mFlashStatus,mCamera);
				} catch (Exception e) {
					Log.w("", "NOT SET");
				}		
			}
		});
		
		mBackButton = (Button)findViewById(R.id.back_button);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Routed through onBackPressed so the same recording guard applies to the
				// on-screen button.
				onBackPressed();
			}
		});
		
		// Reads the animation's duration in milliseconds from its .mov file and releases the
		// retriever straight away.
		FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
		
		mmr.setDataSource(ResourceManager.getDataFolder(this)+"animations/"+mCurrentVideo.getDownload()+".mov");
		
	    String animDurationMSRaw = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);

	    mmr.release();
	    
	    
	    Log.e("*********** GETTING ANIM DURATION ***********", animDurationMSRaw);
	    
	    double animDurationMS = Double.parseDouble(animDurationMSRaw);
		
	    int animDurationMili = (int) animDurationMS;
	    

		
	    // Math.round gives whole seconds, so floor changes nothing; 4600 ms gives 4.6, which
	    // rounds to 5.
	    double animDuration = Math.floor(Math.round(animDurationMS/1000));
	    // Integer division by 30; 4600 ms gives 153.
	    int currentAnimationFrameCount = animDurationMili/30;
	    mCurrentVideo.setAnimDuration(animDuration);
	    mCurrentVideo.setAnimDurationMili(animDurationMili);
	    mCurrentVideo.setFrameCount(currentAnimationFrameCount);

		
	    // getAnimDuration returns the value just set, so this is rounded seconds + 1.
	    mMinAnimationSeconds = (int) mCurrentVideo.getAnimDuration()+1;
	    Log.w("MINIMUM ANIMATION SECONDS: 218 ", Integer.toString(mMinAnimationSeconds));
	    
		mInfoButton = (Button)findViewById(R.id.help_button);
		mInfoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(CameraActivity.this);
				alert.setTitle(getResources().getString(R.string.camera_dialog_title));
				alert.setMessage(getResources().getString(R.string.camera_dialog_text));
				alert.setPositiveButton("OK",null);
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		});

		mCaptureButton = (Button)findViewById(R.id.preview_button);
		mCaptureButton.setFocusable(true);
		mCaptureButton.setClickable(true);
	
		mCaptureButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Disables capture and Back at once so a second tap can't start or stop twice;
				// capture comes back after 2 s, Back only when the take ends or fails to start.
				mCaptureButton.setFocusable(false);
				mCaptureButton.setClickable(false);
				mBackButton.setEnabled(false);
				// re-enable the capture button after two seconds
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						// Timer tasks run off the UI thread, so the view changes are posted back
						// to it.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mCaptureButton.setFocusable(true);
								mCaptureButton.setClickable(true);
							}
						});
						
					}
				}, 2000);

				// isRecording decides whether this tap starts or ends a take.
				if (isRecording) {
					
					stopRecording();
				}else {
					
					startRecording();
				}
			}
		});

	}

    /**
     * Runs on every onResume because onPause releases the camera. The preview view is created and
     * added once; later resumes rebind the new camera and re-add the holder callback that onPause
     * removed.
     */
    public void initAll() {
		flashManager = new FlashManager(this);// instance for flash manager
		mCamera = getCameraInstance();//open camera for record
		
		if (mPreview == null) {		
			mPreview = new CameraPreview(this,mCamera);// set the camera to surface preview
			mPreviewContainer.addView(mPreview);// add the camera view into main layout.
		} else {
			mPreview.setCamera(mCamera);
			mPreview.getHolder().addCallback(mPreview);
		}
    	
    	
        try {
            Camera.Parameters params = mCamera.getParameters();

            // Sets the "cam_mode" parameter to 1; if reading or writing parameters throws,
            // including when no camera was opened, an error dialog offers only OK, which closes
            // the screen.
            params.set("cam_mode", 1);
            mCamera.setParameters(params);
        }  
        catch(Exception e) {
    		AlertDialog.Builder alert = new AlertDialog.Builder(CameraActivity.this);
    		alert.setTitle(getResources().getString(R.string.camera_dialog_error_title));
    		alert.setMessage(getResources().getString(R.string.camera_dialog_error_text));
    		alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int whichButton) {
											finish();
										}
			});
    		AlertDialog alertDialog = alert.create();
    		alertDialog.show();        	
        	
        }
        
        // Deletes each path that Utils.getAllFiles returns for the data folder, the same folder
        // getOutputMediaFile writes recordings into.
        deleteAllFiles();
    }



	/**
	 * initAll runs synchronously on the UI thread, so the progress dialog only covers that call.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		mProgress = ProgressDialog.show(this, "", "Initializing Camera, Please Wait...", true, false);
		initAll();
        if (mProgress != null) {
        	if (mProgress.isShowing()) {
        		mProgress.dismiss();
        		mProgress = null;
	        }
	    }
       
        
        mVideoView = (SurfaceView) findViewById(R.id.image_preview);
        mSurfaceHolder = mVideoView.getHolder();

        mSurfaceHolder.addCallback(this);
        // The preview clip surface is fixed at 176x144 with a push-buffer type.
        mSurfaceHolder.setFixedSize(176, 144);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // A new player on each resume; onPause releases it.
        mMediaPlayer = new MediaPlayer();
		
		Tracker t = mApp.getTracker();
		t.setScreenName("Camera Screen");
	    t.send(new HitBuilders.AppViewBuilder().build()); 
		
		
        try{
        	// Unless the sound-disable preference is set, App.mSoundPaused is set and app music is
        	// stopped; any exception is ignored.
        	if (!new SPHelper(this).getFromPrefsBoolean("PREFS_SOUND_DISABLE")) {
        		App.mSoundPaused = true;
        		if (App.mPlayer!=null) {
        			App.stopMusic();
        		}
        	}
        }catch (Exception e){
        	
        }
        
        
        // The preview clip starts 500 ms later, and only if the file exists; any exception from
        // playVideo is dropped.
        final String previewFile = ResourceManager.getTempFolder(this)+"trex02/elephant01_yuva.webm";
        
        if (ResourceManager.fileExists(previewFile)) {
        	Handler handler = new Handler();
        	handler.postDelayed(new Runnable() {
        		@Override
        		public void run() {
        			try {
        				playVideo(previewFile);
        			} catch (IllegalArgumentException e) {
        			} catch (Exception e) {
        			}
        		}
        	}, 500);
        }

	}
	
	/**
	 * Resets a player that is already playing, attaches it to mSurfaceHolder, and loads the file
	 * through a FileDescriptor. The stream is closed once setDataSource returns, since the player
	 * no longer needs it, and prepare runs synchronously before looping is set. start is outside
	 * the try, so after a failed load it throws to the caller, whose delayed runnable swallows it.
	 */
	private void playVideo(String fileName) {

        if (mMediaPlayer.isPlaying()) {  
            mMediaPlayer.reset();  
	    }
	    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
	    mMediaPlayer.setDisplay(mSurfaceHolder);

	    try {
	        File filePathFile = new File(fileName);
	        FileInputStream fin = new FileInputStream(filePathFile);
	        FileDescriptor fd = fin.getFD();

	        mMediaPlayer.setDataSource(fd);
	        fin.close();
	        mMediaPlayer.prepare();
			mMediaPlayer.setLooping(true);

	    } 
	    catch (IllegalArgumentException e) {  
	        e.printStackTrace();  
	    } catch (IllegalStateException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }        
	    mMediaPlayer.start();
	    
	}	    
	
    /**
     * prepareVideoRecorder already starts the recorder; only on success are the start time, flash
     * timer, three-minute auto-stop and isRecording set.
     */
    private void startRecording() {
    	
    	if(prepareVideoRecorder()){
    		
    		mStartRecordTime = System.currentTimeMillis();
    		startGuiFlashTimer();
    		mHandler.postDelayed(mStopRecordingRunnable, MAX_RECORD_MILLIS);
    		isRecording = true;
    		
    	}else{
    		// prepareVideoRecorder has already released on failure; releaseMediaRecorder does
    		// nothing when the recorder is null.
    		releaseMediaRecorder();
    	}
        
    }
    
    // stops the recording once the maximum recording time is reached
    Runnable mStopRecordingRunnable = new Runnable() {
        // Only acts if a take is still running, so a stale post after a manual stop or onPause
        // does nothing. A three-minute take passes the minimum check and goes straight to the next
        // screen; exceptions are dropped.
        public void run() {
        if(isRecording){
          mEndRecordTime = System.currentTimeMillis();
      		  try {
      			  cameraDone();
      			  checkRecordingTime();
      		  }catch(Exception e){
      			  
      		  }
      	  }
        }
      };
    
    private void stopRecording() {

    	
    	// This fixed 3 s floor is separate from mMinAnimationSeconds; with a 6 s minimum, a 4 s
    	// take is accepted here but then gets the short-video dialog from checkRecordingTime.
    	int minRecordMillis = 3000; 
    	
    	// A manual stop is accepted only when the take is more than 3 s and less than
    	// MAX_RECORD_MILLIS old. Otherwise a toast explains the minimum, and takes at the cap are
    	// left to mStopRecordingRunnable.
    	if(mStartRecordTime + MAX_RECORD_MILLIS>System.currentTimeMillis()&&mStartRecordTime + minRecordMillis<System.currentTimeMillis()){
    		// Cancels the pending auto-stop so it can't fire during a later take.
    		mHandler.removeCallbacks(mStopRecordingRunnable);
    		mEndRecordTime = System.currentTimeMillis();
			  try {
				  cameraDone();
				  checkRecordingTime();
			  }catch(Exception e){
				  // Any exception from ending the take shows a dialog whose OK closes the screen.
				  cameraBusyDlg();
			  }

    	}else{
    		 runOnUiThread(new Runnable() {
    		 @Override
    		 public void run() {
    			 	// Recomputed from the video so the toast shows the current minimum seconds.
    			 	mMinAnimationSeconds = (int) mCurrentVideo.getAnimDuration()+1;
    			    Log.w("MINIMUM ANIMATION SECONDS: 477 ", Integer.toString(mMinAnimationSeconds));
    			    
    			 	Toast.makeText(CameraActivity.this,String.format(getResources().getString(R.string.camera_cannot_stop_record),mMinAnimationSeconds), Toast.LENGTH_LONG).show();
    		 	}
    		 });
    	}	
    }
	/**
	 * Recorder errors are only logged.
	 */
	public void onError(MediaRecorder mr, int what, int extra) {

		Log.i("CreatureFX","Mediarecorder Error: " + what + ": " + extra);
		
	}  
	
    /**
     * Truncates to whole seconds: 5900 ms gives 5, which is below a minimum of 6, so the warning
     * dialog appears. Either way EditTimingActivity opens, at once or after OK.
     */
    private void checkRecordingTime(){
    	int videoLength = (int) ((mEndRecordTime- mStartRecordTime)/1000);
    	if (videoLength<mMinAnimationSeconds){

    		AlertDialog.Builder alert = new AlertDialog.Builder(CameraActivity.this);
    		// Not cancelable, so OK is the only way on.
    		alert.setCancelable(false);
    		alert.setTitle(getResources().getString(R.string.camera_dialog_short_video_title));
    		alert.setMessage(String.format(getResources().getString(R.string.camera_dialog_short_video_text),mMinAnimationSeconds));
    		alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {

    			// Guards against repeated OK taps starting the next screen more than once.
    			boolean start_activity = false;
    			
										public void onClick(DialogInterface dialog, int whichButton) {
											if (!start_activity) {
												start_activity = true;
												startNewActivity();
											}
											
										}
			});
    		AlertDialog alertDialog = alert.create();
    		alertDialog.show();   
    		
    		
    		
    	}else {
    		startNewActivity();
    	}
    }

	private TimerThread mTimerThread;
	
    /**
     * Cancels any TimerThread, stops the flash timer and blocks capture, then stops the recorder.
     * stop can throw when too little was recorded; that is only logged. The recorder must be
     * released before mCamera.lock, because prepareVideoRecorder unlocked the camera for it. The
     * outer catch swallows anything else.
     */
    private void cameraDone() throws Exception{
    	
		if (mTimerThread!=null) {
			mTimerThread.play(false);
			mTimerThread.cancel();
			mTimerThread = null;
		}    	
    	
    	try{
    		stopGuiFlashTimer();
    		mCaptureButton.setFocusable(false);
    		mCaptureButton.setClickable(false);

				
			try {
					mMediaRecorder.stop();

			} catch(Exception ex) {
	    		Log.i("CreaturesFX", ex.getMessage());  		
			}
			
			isRecording = false;
			// The take has ended, so Back works again, also on returning from the timing screen.
			mBackButton.setEnabled(true);
			releaseMediaRecorder();     // release the MediaRecorder object
    		mCamera.lock();        

			mVCameraFrame.setBackgroundColor(Color.BLACK);

    	}catch (Exception e){
    		
    	}

	}



	/**
	 * A background timer fires every 500 ms from time 0. millis * 2 / 1000 counts half-seconds, so
	 * the frame is black on even halves and colored on odd ones. It is green when the elapsed time
	 * is past mMinAnimationSeconds * 1000 and under the three-minute cap, and red otherwise; with
	 * a 6 s minimum it blinks red at 4 s and green at 7 s.
	 */
	private void startGuiFlashTimer() {
		
	
		mGuiFlashTimer = new Timer();
		
		mGuiFlashTimer.scheduleAtFixedRate(new TimerTask() { 
			public void run() {
				
		    	int minRecordMillis = mMinAnimationSeconds * 1000; 
		    	boolean bIsLongEnough = false;
		    	
		    	if (mStartRecordTime + MAX_RECORD_MILLIS > System.currentTimeMillis()
		    	    	&& mStartRecordTime + minRecordMillis < System.currentTimeMillis()){
		    		bIsLongEnough = true;
		    	}else {
		    		bIsLongEnough = false;
		    	}
		    	
				long currentSec =  System.currentTimeMillis() * 2 / 1000;
				
				
				if (currentSec % 2 == 0) {
					runOnUiThread(new Runnable() {
						  public void run() {
								mVCameraFrame.setBackgroundColor(Color.BLACK);
							}
						});
				}else {
					if (bIsLongEnough) {
						runOnUiThread(new Runnable() {
							  public void run() {
								  mVCameraFrame.setBackgroundColor(Color.GREEN);
								}
							});					
					}else {
						runOnUiThread(new Runnable() {
							  public void run() {
								  mVCameraFrame.setBackgroundColor(Color.RED);
								}
							});						
					}

				}

			}
		}, 0, FLASH_PERIOD);	
	}

	/**
	 * Nulling the field makes later calls do nothing until the timer is started again.
	 */
	private void stopGuiFlashTimer() {
		if(mGuiFlashTimer!=null){
			mGuiFlashTimer.purge();
			mGuiFlashTimer.cancel();
			mGuiFlashTimer = null;
		}
	}
		
	/**
	 * Passes the set, the video and the recorded path. CLEAR_TOP with SINGLE_TOP reuses an
	 * EditTimingActivity already in the task and clears activities above it; this activity is not
	 * finished here.
	 */
	private void startNewActivity(){
		Intent intent = new Intent(CameraActivity.this,
				EditTimingActivity.class);
		intent.putExtra("SELECTED_SET", whichSet);
		intent.putExtra("PREFS_SELECTED_VIDEO", mCurrentVideo);
		intent.putExtra("PREFS_VIDEO_PATH",mFilePath);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		
	}
	
	/**
	 * Created once in initAll and kept across resumes.
	 */
	private CameraPreview mPreview;
	
	/**
	 * Configures and starts the recorder in the order MediaRecorder requires: camera unlock and
	 * attach, sources, format and encoders, output file, preview surface, prepare, start. Returns
	 * false after showing an error dialog and releasing the recorder when any step throws.
	 */
	private boolean prepareVideoRecorder(){
    	boolean result = true;
    	
		try {
			mMediaRecorder = new MediaRecorder();
			
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);			
			
			
			SPHelper sp = new SPHelper(this);
			
			// 0 writes no rotation hint into the file.
			mMediaRecorder.setOrientationHint(0);
			
			Log.w("", "BUILD " + Build.VERSION.SDK_INT);
			
			// Step 2: Set sources
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mPreview.mGPP) {
				// Pre-Honeycomb devices with mPreview.mGPP set record 3GP with AMR-WB audio and
				// H.263 video at the Utils size and 2,000,000 bps.
				mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
							
				Log.w("", mPreview.mSize.width + " " + mPreview.mSize.height);
				mMediaRecorder.setVideoSize(Utils.mVideoWidth, Utils.mVideoHeight);
				mMediaRecorder.setVideoEncodingBitRate(2000000);
				
				
				mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
				
				
			}else {
				
		        // For exactly 1280x720 the device's 720p profile supplies format, encoders and
		        // size; if the profile can't be fetched or applied, MPEG-4 with AAC and MPEG-4 SP
		        // at 1280x720 is set by hand.
		        if ((Utils.mVideoWidth == 1280) && ((Utils.mVideoHeight == 720))){
					mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);	
					try {
						mMediaRecorder.setProfile(CamcorderProfile.get(mCameraID,
							    CamcorderProfile.QUALITY_720P));
					}catch(Exception e) {
					
						mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						
						mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			
						// Step 5: Set the video encoder to be used for recording
						
						mMediaRecorder.setVideoSize(1280, 720);
						
				        mMediaRecorder.setVideoEncodingBitRate(2000000);
				        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
					}
		        }else {
					
			        // Every other size uses the microphone and the default format and encoders.
			        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						
						// Step 4: Set output file format
						
						mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
						
						mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			
						// Step 5: Set the video encoder to be used for recording
						
						if (Utils.mVideoWidth != 0 && Utils.mVideoHeight != 0) {
							// Falls back to 640x480 when either stored dimension is 0.
							mMediaRecorder.setVideoSize(Utils.mVideoWidth,Utils.mVideoHeight);
							
						}else {
							mMediaRecorder.setVideoSize(640, 480);
							
						}
						
				        mMediaRecorder.setVideoEncodingBitRate(2000000);
				        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
		        }
			}
	
	    	
			// Step 6: Set the output file and the preview output
			
			mFilePath = getOutputMediaFile();
			mMediaRecorder.setOutputFile(mFilePath);	
			
		    // Records while showing frames on the CameraPreview surface.
		    mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
	
			// Step 7: Prepare configured MediaRecorder
		
			mMediaRecorder.prepare();
			mMediaRecorder.start(); 
			
		} catch (Exception e) {

			AlertDialog.Builder alert = new AlertDialog.Builder(CameraActivity.this);
			alert.setTitle(getResources().getString(R.string.camera_dialog_error_title));
			alert.setMessage(getResources().getString(R.string.camera_dialog_recorder_error_text));
			alert.setPositiveButton("OK",null);
			alert.show();
			
			// The take never started, so Back is restored here instead of in cameraDone.
			mBackButton.setEnabled(true);
			
			stopGuiFlashTimer();
			isRecording = false;
			if (e!=null) {
				e.printStackTrace();
			}
			releaseMediaRecorder();
			result = false;
		}
	    return result;
	}
    /**
     * Ends any take without opening the next screen: the auto-stop is removed, the recorder
     * stopped and released and the camera relocked before the UI is reset. The preview callback is
     * detached before the camera is released, so initAll must reopen it on resume. The player is
     * released and music stopped last.
     */
    @Override
    protected void onPause() {
        super.onPause();
    		
		if (mTimerThread!=null) {
			mTimerThread.play(false);
			mTimerThread.cancel();
			mTimerThread = null;
		}    	
        
        mHandler.removeCallbacks(mStopRecordingRunnable);
        
        try{
        	stopGuiFlashTimer();
	        if (isRecording) {
	        	// stop() throws when no valid data was recorded yet; release and lock still run.
	        	try {
	        		mMediaRecorder.stop();
	        	} catch (Exception ex) {
	        		Log.i("CreaturesFX", "error in stop");
	        	}
	        	
	        	isRecording = false;
			    releaseMediaRecorder();       // release the MediaRecorder first
			    mCamera.lock();               // lock camera for later use	
			    // Unlike cameraDone, this uses a color resource rather than black.
			    mVCameraFrame.setBackgroundResource(R.color.poster_stroke_color);
			    mBackButton.setEnabled(true);
			    mCaptureButton.setFocusable(true);
	    		mCaptureButton.setClickable(true);
	        }	


	        if (mCamera!=null) {
	        	mPreview.getHolder().removeCallback(mPreview);
	        	
	        	mCamera.release();
				mCamera = null;
	        }
        }catch (Exception er){
        	Log.i("CreaturesFX", "error in OnPause");
        }
        try {
        	if (mMediaPlayer!=null) {
        		mMediaPlayer.release();
        		mMediaPlayer = null;
        	}
        	
        	if (mSurfaceHolder!=null) {
        		mSurfaceHolder.removeCallback(null);
        		mSurfaceHolder = null;
        	}
        	
        }catch (Exception e) {
        	e.printStackTrace();
        }
        
    	App.stopMusic();
        
    }
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
    /**
     * reset clears the configuration before release; nulling the field makes a second call do
     * nothing.
     */
    private void releaseMediaRecorder(){
    	try{
    		if (mMediaRecorder != null) {
    			mMediaRecorder.reset();   // clear recorder configuration
    			mMediaRecorder.release(); // release the recorder object
    			mMediaRecorder = null;    
    			
    		}
    	}catch(Exception e){
    		Log.i("CreaturesFX", "error in releaseMediaRecorder");
    	}
    }
    
    
    @Override
    public void onBackPressed() {

    	
    	// Back is ignored while a take runs or while the Back button is disabled, that is, from a
    	// capture tap until the take ends or fails to start.
    	if (mBackButton.isEnabled() && !isRecording) {
    		super.onBackPressed();
    	}
    }
    
    /**
     * Delegates to Utils; initAll uses the result without a null check.
     */
    private Camera getCameraInstance(){
    	
    	return Utils.getCameraInstance();

    }
    public void onError(int err, Camera camera)
    
    {
            // When the camera server dies or fails, the camera is released and the screen closed.
            // Other codes are ignored.
            if (err == Camera.CAMERA_ERROR_SERVER_DIED || err == Camera.CAMERA_ERROR_UNKNOWN)
            
            {
            	// The camera is released before finish; the toast still shows after finish.
            	Utils.releaseCamera(camera);
                finish();
                Toast.makeText(CameraActivity.this, "Camera has died", Toast.LENGTH_LONG).show();
                
            }
            
    }

    /** Builds a timestamped output path for the recorded video */
    private static String getOutputMediaFile(){
        // Needs mContext from onCreate.
        File mediaStorageDir = new File(ResourceManager.getDataFolder(mContext));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        return ResourceManager.getDataFolder(mContext) + "output_" + timeStamp+".mp4";

    }
	
	/**
	 * Each path is deleted and the result of delete is ignored; this runs on every resume through
	 * initAll.
	 */
	private void deleteAllFiles() {
		ArrayList<String> mFiles = Utils.getAllFiles(ResourceManager.getDataFolder(this));
		
		if (mFiles.size()>0) {
			for (int i=0;i<mFiles.size();i++) {
				File f = new File(mFiles.get(i));
				f.delete();
			
			}
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from any thread; OK closes the screen.
	 */
	private void cameraBusyDlg() {
		try{
			runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(CameraActivity.this);
					alert.setTitle(getResources().getString(R.string.camera_dialog_error_title));
					alert.setMessage(getResources().getString(R.string.camera_dialog_error_text));
					alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int whichButton) {
											finish();
										}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
		           }
			});			
		}catch (Exception e) {
		
		}
	}


	/**
	 * Worker that, while playing, sleeps one second, decodes the frame for mCurImage and posts it
	 * to drawHandler. cancel clears isRunning and interrupts the sleep so the loop exits.
	 */
	class TimerThread extends Thread {
		
		private boolean isRunning = true;
		private boolean isPlaying = false;
		int index;
		int size;
		
		public TimerThread(){
			setPriority(Thread.NORM_PRIORITY);
		}
		
		public void play(boolean play) {
			isPlaying = play;
		}
		
		public void cancel() {
			isRunning = false;
			this.interrupt();
		}
		
		public void run() {

				while(isRunning){
					
					if(isPlaying){
						try {	
							
							Thread.sleep(1000);
							
							Bitmap bmp = getCurrentImage(mCurImage);
							drawHandler.obtainMessage(MESSAGE_UPDATE,0,0, bmp).sendToTarget();

						} catch (InterruptedException e) {
						}
					}
					
				}
			
		}
		
		/**
		 * Turns index n into frame n + 1, zero-padded to three digits: 0 gives "-001", 30 gives
		 * "-031", 120 gives "-121". The path is data folder + in-app name + "/" + poster name +
		 * "-" + digits + ".png"; decodeFile returns null when the file is missing or unreadable.
		 */
		private Bitmap getCurrentImage(int _id){
			
			_id++;
			
			String frameNumber = ""+_id;
			
			if(_id<10){
				frameNumber = "0"+_id;
			}
			
			String path = "";
			
			if(_id>=100){
				path = ResourceManager.getDataFolder(CameraActivity.this)+mCurrentVideo.getInApp() +"/"+mCurrentVideo.getPosterName()+"-"+frameNumber+".png";
			} else {
				path = ResourceManager.getDataFolder(CameraActivity.this)+mCurrentVideo.getInApp() +"/"+mCurrentVideo.getPosterName()+"-0"+frameNumber+".png";				
			}
			
			return BitmapFactory.decodeFile(path);
		}
	     
	}
	
	
	private static final int MESSAGE_UPDATE = 1;
    private int mCurImage;
    private int mLastImage;
	
    /**
     * Runs on the main thread. Each update shows the bitmap already decoded for the old index,
     * then advances the index by 30 and wraps it to 0 once it reaches mLastImage.
     */
    private Handler drawHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MESSAGE_UPDATE:
				Bitmap bmp = (Bitmap) msg.obj;
				mCurImage += 30;
				
				if (mCurImage >= mLastImage) {
					mCurImage = 0;
				}
				
				mImagePreview.setImageBitmap(bmp);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Nothing waits on these callbacks; the preview clip is started by the delayed post in
	 * onResume instead.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		
	}
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		
	}
	/**
	 * Keeps the set, the video and the recorded path so a recreated activity can restore them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		 outState.putInt("SELECTED_SET", whichSet);
		 outState.putSerializable("PREFS_SELECTED_VIDEO", mCurrentVideo);
		 outState.putString("PREFS_VIDEO_PATH", mFilePath);
		 super.onSaveInstanceState(outState);
	}
	/**
	 * Runs after onCreate, so values read from the intent there are overwritten by the saved ones;
	 * the duration fields derived in onCreate are not recomputed.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);

		    if (savedInstanceState != null) {
		    	whichSet = savedInstanceState.getInt("SELECTED_SET", -1);
		    	mCurrentVideo = (VideoFile) savedInstanceState.getSerializable("PREFS_SELECTED_VIDEO");
		    	mFilePath = savedInstanceState.getString("PREFS_VIDEO_PATH");
		    }
	}    	
    
}
