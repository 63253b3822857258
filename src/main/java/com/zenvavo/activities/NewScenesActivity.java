/*
 * Shows one scene or scene pack before it is bought, loops its preview video, and lets the user
 * buy it, download it with share points, or download it for free. onCreate reads the selected
 * VideoFile and an optional set index from the intent. It builds matching lists of preview URLs
 * and local preview file names, then picks a billing channel from the installer package: a bound
 * Play Store billing service or Amazon PurchasingService. onResume wires the buttons, starts
 * preview playback or DownloadPreviewAsync, and enables the back and buy buttons after a delay.
 * Successful purchases and downloads set VideoData flags in the App's shared video map and persist
 * them with saveData; DownloadFileAsync then opens PreviewSceneActivity through doneProcessing.
 */
package com.zenvavo.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.helpers.LoggerHelper;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.objects.Video;
import com.zenvavo.objects.VideoGroup;
import com.zenvavo.objects.VideoList;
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
import java.util.ArrayList;
import java.util.Locale;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Acts as its own MediaPlayer completion listener, Amazon purchasing listener and surface
 * callback; the three surface callbacks are empty.
 */
public class NewScenesActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, PurchasingListener, SurfaceHolder.Callback {
    private App mApp;
    private Button mShareButton;
    private ProgressDialog mDialog;
    private Button mGetNowButton;
    private Button mBackButton;
    private Button mShareDownloadButton;
    private Button mInfoButton;
    private VideoView mVideoView;
	private TextView mvBannerView;
	private TextView mtvPackName;
	private TextView mtvDetails;
	/**
	 * Copied from the app's video plist in onCreate; when true, the banner decision also reads
	 * mVideoList.
	 */
	private boolean bHasSets;
	/**
	 * Cleared in onResume and set in onPause and onDestroy; playVideo does nothing while it is
	 * set, so a completion callback after the screen is left starts no new clip.
	 */
	private boolean isBackPressed;
	/**
	 * -1, the default when the intent has no SELECTED_SET, selects group mode, which previews
	 * every video of mVideoGroup; any other value selects single-video mode, with mVideoList taken
	 * from getSetElement.
	 */
	private int whichSet;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; the buy click calls it
	 * inside a try, so a null service ends in the error dialog.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private String mCurrentPurchase;
	private ProgressDialog mProgress = null;
	private Thread mThread = null;

	private VideoFile mCurrentVideo;
	private VideoData mVideoData;
	private VideoGroup mVideoGroup;
	private VideoList mVideoList;
    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;

    private RelativeLayout mPreparingImagesBar;
    private ProgressBar    mPreparingImagesProgressBar;   

	/**
	 * Stays 1000 unless onCreate recognises the installer; 1001 selects Play Store billing and
	 * 1002 Amazon, and with 1000 a buy click runs only the free-download branch.
	 */
	private int InAppService = 1000; 
	
	/**
	 * previewList holds remote preview URLs and previewNameList the matching local file names
	 * (download name plus ".webm"), in the same index order.
	 */
	private ArrayList<String> previewList     = new ArrayList<String>();
	private ArrayList<String> previewNameList = new ArrayList<String>();
	/**
	 * Index into previewList of the clip now playing; onCompletion advances it and wraps it back
	 * to 0.
	 */
	private int iNext = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_scenes);
		
        // -1 when the launching intent carries no set index.
        whichSet = getIntent().getIntExtra("SELECTED_SET", -1);

		this.mApp = (App) getApplication();
        
        bHasSets = mApp.mVideoPlist.hasSets;
    	App.stopMusic();

        //Set the current video / scene
		try
		{
			this.mCurrentVideo = (VideoFile) getIntent().getSerializableExtra("PREFS_SELECTED_VIDEO");
			// A missing extra is turned into an exception, so it takes the same exit path as a
			// failed cast or a failed map lookup.
			if (this.mCurrentVideo == null) { throw new Exception(); }
			this.mVideoData = this.mApp.mVideosAccess.mVideoList.get(this.mCurrentVideo.getPosterName());
		}
		catch (Exception ee)
		{
			// The activity finishes at once and again from onPostExecute about 100 ms later; the
			// return keeps the rest of onCreate from running without a current video.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
			{
				@Override protected Void doInBackground(Void... arg0)
				{
					try { Thread.sleep(100); }
					catch (InterruptedException e) { }
					return null;
				}
				@Override protected void onPostExecute(Void result) { NewScenesActivity.this.finish(); }
			};
			task.execute();
			finish();
			return;
		}

		mtvPackName = (TextView) findViewById(R.id.packName);
		mtvPackName.setTypeface(this.mApp.appFont);
		
        mtvDetails = (TextView) findViewById(R.id.details);
        mtvDetails.setTypeface(this.mApp.appFont);

        // Group mode: every video of the in-app group adds a preview URL and a local name, and the
        // pack title and details are shown.
        if (whichSet == -1)
        {
			mVideoGroup = this.mApp.getVideoElement(this.mCurrentVideo.getInApp());
			for(Video v : mVideoGroup.videos)
			{
				this.previewList.add(v.previewVideoPath);
				this.previewNameList.add(v.download + ".webm");
			}

	        mtvPackName.setText(mVideoGroup.title);
	        mtvDetails.setText(mVideoGroup.details);
        }
        else
        {
	        mtvPackName.setText(this.mCurrentVideo.getTitle());
	        mtvDetails.setText(this.mCurrentVideo.getDetails());
	        
	        // Single mode: only the current video's preview is listed, and its own title and
	        // details are shown.
	        mVideoList = this.mApp.getSetElement(whichSet);

			this.previewList.add(this.mCurrentVideo.getPreviewVideoPath());
			this.previewNameList.add(this.mCurrentVideo.getDownload() + ".webm");
        }
		
		mvBannerView = (TextView) findViewById(R.id.banner);
		mvBannerView.setTypeface(this.mApp.appFont);
		
		if (bHasSets)
		{
			// The banner shows only in set mode when the list is not bought through sub-groups and
			// the video still needs buying; for example, needsPurchase true, isPurchased false and
			// purchaseFromSubGroups false make it visible.
			if (mVideoList.purchaseFromSubGroups == false && this.mVideoData.bIsPurchased == false && this.mVideoData.bNeedsPurchase)
			{
				mvBannerView.setVisibility(View.VISIBLE);
			}
			else
			{
				mvBannerView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			mvBannerView.setVisibility(View.INVISIBLE);
		}
		
		//in app purchase
		PackageManager pkgManager = this.getPackageManager();
		String installerPackageName = pkgManager.getInstallerPackageName(this.getPackageName());
		// A null installer, as for a build installed outside any store, is treated like the Play
		// Store, so Play billing is used.
		if (installerPackageName == null || "com.android.vending".equals(installerPackageName)) 
		{  //google play purchase
			InAppService = 1001;
			
			mServiceConn = new ServiceConnection() 
		    {
				@Override
		        public void onServiceDisconnected(ComponentName name) 
		        {
					mService = null;
		        }

		        @Override
		        public void onServiceConnected(ComponentName name, IBinder service) 
		        {
		           mService = IInAppBillingService.Stub.asInterface(service);
		        }
		    };

		    // Binding is asynchronous; mService stays null until onServiceConnected is called.
		    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		    serviceIntent.setPackage("com.android.vending");
		    this.bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
		}
		else if (installerPackageName.startsWith("com.amazon") == true) //amazon purchase
		{
			InAppService = 1002;
			
			// Amazon results come back through this activity's PurchasingListener methods, of
			// which only onPurchaseResponse acts.
			PurchasingService.registerListener(this, this);
		}

	}//onCreate

	@Override
	protected void onResume() {
		super.onResume();

		// A screen view hit is sent on every resume, not only on first creation.
		Tracker t = ((App) getApplication()).getTracker();
		t.setScreenName("New Scene Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		this.isBackPressed = false;
		
		this.mPreparingImagesBar = (RelativeLayout)findViewById(R.id.new_scenes_preparing_images_bar);
		this.mPreparingImagesProgressBar = (ProgressBar)findViewById(R.id.new_scenes_preparing_images);
		
		this.mShareDownloadButton = (Button) findViewById(R.id.free_share_button);
		mShareDownloadButton.setTypeface(this.mApp.appFont);
		// Offered only for free-with-share videos when the user has enough points; with 5 points
		// and a cost of 3 the button works, with 2 points it is hidden.
		if (this.mCurrentVideo.getfreeWithShare() == true && this.mApp.mSharePoints >= this.mCurrentVideo.getbuyDownloadPointCost())
		{
			mShareDownloadButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (!NetUtils.isNetworkAvailable(NewScenesActivity.this))
					{
						netErrorMsg();
					}
					else
					{
						// spend the share points, then download
						mApp.spendSharePoint(mCurrentVideo.getbuyDownloadPointCost());
						// true makes updateVideoSets mark the video or group as purchased as well
						// as downloaded.
						new DownloadFileAsync(true).execute(mCurrentVideo.getDownload());
					}
				}
			});
		}
		else
		{
			mShareDownloadButton.setVisibility(View.INVISIBLE);
		}
		
		this.mGetNowButton = (Button) findViewById(R.id.buy_download_button);
		mGetNowButton.setTypeface(this.mApp.appFont);
		
		// Exactly one label is chosen: an unpurchased video, or one already downloaded, gets "buy
		// now" plus the price; a free undownloaded video, or a purchased undownloaded one, gets
		// "free download".
		if ((this.mVideoData.bNeedsPurchase || this.mVideoData.bIsDownloaded) && !(this.mVideoData.bIsPurchased && !this.mVideoData.bIsDownloaded))
		{
			mGetNowButton.setText(getResources().getString(R.string.buy_now) + this.mCurrentVideo.getVideoPrice());
		}
		else if ((!this.mVideoData.bNeedsPurchase && !this.mVideoData.bIsDownloaded) || (this.mVideoData.bIsPurchased && !this.mVideoData.bIsDownloaded))
		{
			mGetNowButton.setText(getResources().getString(R.string.free_download));
		}

		mGetNowButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				final String packageCode = mApp.getAppPlist().PackageCode;
		        
				if (!NetUtils.isNetworkAvailable(NewScenesActivity.this))
				{
					netErrorMsg();
				}
				else
				{
					// A free or already purchased video that is not yet on disk downloads directly
					// without billing; this is also the path taken after onActivityResult clears
					// bNeedsPurchase.
					if (!mVideoData.bNeedsPurchase && !mVideoData.bIsDownloaded)
					{
						new DownloadFileAsync(false).execute(mCurrentVideo.getDownload());
					}
					else if (InAppService == 1001)
					{
						try 
						{
		                   String payload = mCurrentVideo.getParentInApp();
		                   // Locale.US keeps the lowercase SKU independent of the device language,
		                   // so letters such as "I" do not change in languages like Turkish.
		                   String Sku = Utils.getProductID(packageCode, mCurrentVideo.getInApp().toLowerCase(Locale.US));
		                   // Requests a buy intent for an "inapp" product with the parent in-app
		                   // id as developer payload; the result comes back to onActivityResult
		                   // under request code 10001.
		                   Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), Sku, "inapp", payload);
		                   PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		                   startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
		               }
		               catch(Exception ex) 
		               {
		            	   ex.printStackTrace();
		            	   
		            	   mCurrentPurchase = Utils.getProductID(packageCode, mCurrentVideo.getInApp());
		            	   
			               AlertDialog.Builder alert = new AlertDialog.Builder(NewScenesActivity.this);
		 		           alert.setTitle(getResources().getString(R.string.new_scenes_error_title));
		 		           alert.setMessage(getResources().getString(R.string.new_scenes_error_text));
		 				   alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		 					  {
		 						public void onClick(DialogInterface dialog, int whichButton) 
		 						{
		 							// Canceled.
		 						}
		 					  });
		 			    	AlertDialog alertDialog = alert.create();
		 			    	alertDialog.show();
		               }
					}
					else if (InAppService == 1002)
					{
		                String Sku = Utils.getProductID(packageCode, mCurrentVideo.getInApp().toLowerCase(Locale.US));
		                // The result arrives asynchronously in onPurchaseResponse.
		                PurchasingService.purchase(Sku);
					}
				}
			}
		});
		// Kept unclickable until enableButtonsHandler runs, so taps in the first two seconds are
		// ignored.
		mGetNowButton.setClickable(false);

		this.mInfoButton = (Button) findViewById(R.id.info_button);
		this.mInfoButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(NewScenesActivity.this, HelpActivity.class);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
			                Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    startActivity(intent);
			}
		});

		this.mShareButton = (Button) findViewById(R.id.share_button);
	    if (this.mShareButton != null) 
	    {
		    this.mShareButton.setOnClickListener(new View.OnClickListener() 
	        {
	        	public void onClick(View v) 
	            {
	        		// Only the first appSharing entry is used, with its link appended directly to
	        		// the message text.
	        		mShareHelper.share(
            				mApp.mVideoPlist.appSharing.get(0).Subject, 
            				mApp.mVideoPlist.appSharing.get(0).Message + 
            				mApp.mVideoPlist.appSharing.get(0).AndroidLink
            		);
	            }
	        }
	        );
	        
	    }
	    
	    this.mBackButton = (Button) findViewById(R.id.back_button);
		this.mBackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{
				onBackPressed();
			}
		});
		this.mBackButton.setClickable(false);
		
		this.mVideoView = (VideoView) findViewById(R.id.new_scenes_video_view);

	    this.mSurfaceHolder = this.mVideoView.getHolder();
	    this.mSurfaceHolder.addCallback(this);
	    // The surface buffer is fixed at 320x240 whatever the view's size.
	    this.mSurfaceHolder.setFixedSize(320, 240);
	    this.mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
	    // A new player is made on every resume because onPause releases the previous one.
	    this.mMediaPlayer = new MediaPlayer();
	    this.mMediaPlayer.setOnCompletionListener(this);	    
		

        // Every expected preview file is checked; a single missing one sends the activity down the
        // download path.
        boolean bAllDownloaded = true;
        ArrayList<String> downloadFiles = new ArrayList<String>();
        for(String s : this.previewNameList)
        {
			String previewFile = ResourceManager.getVideoPreviewFolder(this) + s;
			if(!ResourceManager.fileExists(previewFile))
			{
				bAllDownloaded = false;
				downloadFiles.add(s);
			}
        }
			
		if(bAllDownloaded)
		{
			// When all files are present, the first preview plays after 200 ms, and any playback
			// exception is swallowed.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
	        {
	    		public void run()
	            {
	    			try 
					{
	    				Utils.playPreviewVideos(NewScenesActivity.this.mVideoView, ResourceManager.getVideoPreviewFolder(NewScenesActivity.this) + NewScenesActivity.this.previewNameList.get(0));
	                }
					catch(IllegalArgumentException e)        { } 
	                catch(Exception ex)                      { }
	            }
	        }, 200);
		}
		else
        {
			// Only the first preview name is passed, so at most one preview file is fetched here.
			new DownloadPreviewAsync().execute(this.previewNameList.get(0));
        }

        Handler enableButtonsHandler = new Handler();
        // Re-enables the back and buy buttons 2000 ms after this resume.
        enableButtonsHandler.postDelayed(new Runnable() 
        {
	    	public void run()
	        {
	        	mBackButton.setClickable(true);
	        	mGetNowButton.setClickable(true);
	        }
		}, 2000);

	}// onResume

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		LoggerHelper.d(this, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// 10001 is the request code passed to startIntentSenderForResult for the Play purchase.
		if (requestCode == 10001)
		{
			// Success needs both RESULT_OK and a RESPONSE_CODE of 0; an absent code also reads as
			// 0.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK && responseCode == 0)
			{
				// The shared map entry is updated and saved, and mVideoData's flags are set the
				// same way; after this a click on the relabelled button takes the free-download
				// branch with isPurchase false.
				VideoData vd = this.mApp.mVideosAccess.mVideoList.get(this.mCurrentVideo.getPosterName());
            	vd.bIsDownloaded = false;
            	vd.bIsPurchased  = true;
            	vd.bNeedsPurchase = false;
            	vd.bNeedsUpdate   = true;
				this.mApp.mVideosAccess.saveData();

				this.mVideoData.bIsDownloaded = false;
                this.mVideoData.bNeedsPurchase = false;
                this.mVideoData.bIsPurchased  = true;
                
                this.mGetNowButton.setText(getResources().getString(R.string.free_download));
			}
		}
	}
    
    /**
     * Plays one local file on the activity's surface; does nothing after onPause or onDestroy has
     * set isBackPressed.
     */
    private void playVideo(String fullPath) 
    {
        if (!isBackPressed)// Ensure that the Activity hasn't been backed out
        {  
		    mMediaPlayer.reset();
		    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		    mMediaPlayer.setDisplay(mSurfaceHolder);
	    
		    try 
		    {
		    	File file = new File(fullPath);
		    	FileInputStream in = new FileInputStream(file);
		    	FileDescriptor fd = in.getFD();
		    	mMediaPlayer.setDataSource(fd);
		        
		        mMediaPlayer.prepare();
		        in.close();
		        
		    }
		    catch (IllegalArgumentException e) { e.printStackTrace(); } 
		    catch (IllegalStateException e)    { e.printStackTrace(); } 
		    catch (IOException e)              { e.printStackTrace(); }
		    
		    mMediaPlayer.start();   
        }
    }

	/**
	 * Cycles through the previews; with 3 entries and iNext at 2, it goes to 3, which wraps to 0,
	 * so the first clip plays again.
	 */
	@Override public void onCompletion(MediaPlayer mp) 
	{
		this.iNext ++;
		if(this.iNext >= this.previewList.size()) { this.iNext = 0; }
		this.playVideo(ResourceManager.getVideoPreviewFolder(this) + this.previewList.get(this.iNext));
	}

	@Override
	protected void onDestroy() 
	{
		// Set first so that any later completion callback does not restart playback.
		this.isBackPressed = true;
		
		// The service is unbound only if it connected; mService is null both before connection and
		// after a disconnect.
		if (mService != null)
		{
			unbindService(mServiceConn);
			mServiceConn = null;
		}
		
		// Free the resources used by the surface view
		try 
		{
		    if (this.mSurfaceHolder != null) 
		    { 
		    	this.mSurfaceHolder.removeCallback(null);
                this.mSurfaceHolder = null;
		    }
	
		    if (this.mMediaPlayer != null) 
		    { 
	        	this.mMediaPlayer.release();
	        }
	
		    if (this.mVideoView != null) 
		    { 
	        	this.mVideoView.stopPlayback(); 
	        	this.mVideoView = null;
	        }
	        
		} catch (Exception ex) { }
		
		super.onDestroy();
	}

	/**
	 * Playback is stopped and the player released here, and onResume builds a new one, so the
	 * preview never keeps playing in the background.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		App.stopMusic();
		
		//For videos - so our video doesn't play in the background
		this.isBackPressed = true; 
		
		try 
		{
			if (this.mMediaPlayer != null)
			{
				if (this.mMediaPlayer.isPlaying())
				{
					this.mMediaPlayer.reset();
				}
				this.mMediaPlayer.release();
			}
		
			if (this.mSurfaceHolder != null) 
			{ 
				this.mSurfaceHolder.removeCallback(null); 
				this.mSurfaceHolder = null;
			}
			
			if (this.mProgress != null)
			{
				// Dismissed only while showing; a dialog that is not showing keeps its reference.
				if (this.mProgress.isShowing())
				{
					this.mProgress.dismiss();
					this.mProgress = null;
				}
			}
			
			if (mThread != null)
			{
				mThread.interrupt();
				mThread = null;
			}
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Posts to the UI thread, so background tasks and purchase callbacks can call it; it passes
	 * the same SELECTED_SET and PREFS_SELECTED_VIDEO extras this activity reads, and CLEAR_TOP
	 * with SINGLE_TOP reuses an existing PreviewSceneActivity.
	 */
	private void doneProcessing()
	{
		runOnUiThread(new Runnable() 
		{
	        @Override
	        public void run() 
	        {
	        	Intent intent = new Intent(NewScenesActivity.this, PreviewSceneActivity.class);
	        	    intent.putExtra("SELECTED_SET", NewScenesActivity.this.whichSet);
	        		intent.putExtra("PREFS_SELECTED_VIDEO", NewScenesActivity.this.mCurrentVideo);
	        	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	startActivity(intent);
	        }//run
		});//runOnUiThread
	}//doneProcessing	
	
	/**
	 * In group mode every video of the pack is marked downloaded and flagged for update; in single
	 * mode only the current one is, and there bNeedsUpdate is set only for purchases; the result
	 * is saved once at the end.
	 */
	private void updateVideoSets(boolean bIsPurchase)
	{
		if (whichSet == -1)
        {
			for(Video v : mVideoGroup.videos)
			{
				VideoData vd = this.mApp.mVideosAccess.mVideoList.get(v.posterName);
            	vd.bIsDownloaded = true;
            	if (bIsPurchase)
            	{
            		vd.bIsPurchased  = true;
            		vd.bNeedsPurchase = false;
            	}
            	vd.bNeedsUpdate   = true;
			}
        }
        else
        {
        	VideoData vd = this.mApp.mVideosAccess.mVideoList.get(this.mCurrentVideo.getPosterName());
        	vd.bIsDownloaded = true;
        	if (bIsPurchase)
        	{
        		vd.bIsPurchased  = true;
        		vd.bNeedsPurchase = false;
        		vd.bNeedsUpdate   = true;
        	}
        }

		this.mApp.mVideosAccess.saveData();
	}
	
	/**
	 * Safe to call from a worker thread because the dialog is built on the UI thread; its OK
	 * button leaves the screen through onBackPressed.
	 */
	private void networkErrorDlg()
	{
		try
		{
			runOnUiThread(new Runnable() 
			{
	            @Override
	            public void run() 
	            {
					AlertDialog.Builder alert = new AlertDialog.Builder(NewScenesActivity.this);
			  		alert.setTitle(getResources().getString(R.string.network_error_title));
					alert.setMessage(getResources().getString(R.string.network_error_text));
					  alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					  {
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							onBackPressed();
						}
					  });
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				}
			});
		} 
		catch (Exception e1) {  }
	}//networkErrorDlg	
	
	/**
	 * Executed with the video's download name; downloads the still image and then the video,
	 * updates the stored flags and the video's duration fields, and returns true only when all of
	 * this succeeds.
	 */
	private class DownloadFileAsync extends AsyncTask<String, String, Boolean> 
	{
		private boolean bIsPurchase;
			
		public DownloadFileAsync(boolean isPurchase)
		{
			bIsPurchase = isPurchase;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// The progress dialog cannot be cancelled and runs from 0 to 100 percent.
			NewScenesActivity.this.mDialog = new ProgressDialog(NewScenesActivity.this);
			NewScenesActivity.this.mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			NewScenesActivity.this.mDialog.setMessage(NewScenesActivity.this.getResources().getString(R.string.new_scenes_downloading));
						
			NewScenesActivity.this.mDialog.setCancelable(false); // Disable cancel.
						
			NewScenesActivity.this.mDialog.setMax(100);
			NewScenesActivity.this.mDialog.setProgress(0);
						
			NewScenesActivity.this.mDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... aurl) 
		{
		    int count;
			
			boolean bRet = false;
			HttpURLConnection connection = null;
			InputStream input = null;
			OutputStream output = null;
		
			try 
			{
				// Offline returns false, which onPostExecute reports through netErrorMsg.
				if (!NetUtils.isNetworkAvailable(NewScenesActivity.this)) { return bRet; }
		        
		        String name  = aurl[0];
		        String s = NewScenesActivity.this.mApp.getAppPlist().PackageCode;
		        
		        //--------------------------------------------------------------------
		        //download the still image file first
		        String srcstillPath   = NewScenesActivity.this.mApp.mVideoPlist.getStillPath();
		        String deststillPath  = ResourceManager.getDataFolder(NewScenesActivity.this) + "stills/";
		        // The still is fetched only if stills/<download>.png is missing; whether
		        // downloadPicture succeeds does not change this task's result.
		        if(ResourceManager.fileExists(deststillPath + mCurrentVideo.getDownload() + ".png") == false)
		        {
		        	downloadPicture(srcstillPath + mCurrentVideo.getDownload() + ".png", deststillPath, mCurrentVideo.getDownload() + ".png");
		        }

		        
		        //--------------------------------------------------------------------

		        //--------------------------------------------------------------------
		        //then download .mov file 
		        
		        String baseURL = mCurrentVideo.getVideoPath();
		        // The source URL comes from getVideoPath, while the local file name comes from the
		        // task's argument.
		        URL videoUrl = new URL(baseURL);
		        
		        Log.e("PURCHASE URL = ",baseURL);
		        
				connection = (HttpURLConnection)videoUrl.openConnection();
				connection.connect();

				// The length is -1 when the header is missing, and then no progress is published;
				// with 1,048,576 of 4,194,304 bytes read, progress is 25.
				long contentLength = connection.getHeaderFieldLong("Content-Length", -1);
				input = connection.getInputStream();            
				
				String destPath = ResourceManager.getDataFolder(NewScenesActivity.this) + "animations/";
				String destFile = destPath + name + ".mov";
	
				File dir = new File(destPath);
				if (!dir.exists()) 
				{
					dir.mkdirs();
				}
				
				output = new FileOutputStream(destFile);
	        
				byte data[] = new byte[4096];
				long total = 0;
	        
				while ((count = input.read(data)) != -1) 
				{
					if (isCancelled()) 
	        		{
						input.close();
						output.close();
						// A cancelled task returns null rather than false.
						return null;
					}
					
					total += count;
					if (contentLength > 0L) publishProgress("" + (int) ((total * 100) / contentLength));
					
					output.write(data, 0, count);
				}
	        
				output.flush();
				output.close();
				input.close();
				//--------------------------------------------------------------------
				
				//---------------------------------------------------------------
				//---check for download file and update VideoData bIsDownloaded & update VideoSets
				NewScenesActivity.this.mVideoData.bIsDownloaded = true;
				NewScenesActivity.this.updateVideoSets(bIsPurchase);
				
            	//---------------------------------------------------------------
            	//---flag for update and save
				NewScenesActivity.this.mVideoData.bNeedsUpdate = true;
            	NewScenesActivity.this.mApp.mVideosAccess.saveData();
            	
            	//---------------------------------------------------------------
            	//---update video animation duration
            	FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();       

			    // Reads animations/<download>.mov, which is the file just written when the caller
			    // passed getDownload() as the name, as every call site does.
			    mmr.setDataSource(ResourceManager.getDataFolder(NewScenesActivity.this) + "animations/" + NewScenesActivity.this.mCurrentVideo.getDownload() + ".mov");
			    
			    String animDurationMSRaw = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);            
			    mmr.release();

			    Log.e("*********** GETTING ANIM DURATION ***********", animDurationMSRaw);

			    // With a duration string of "4500", animDurationMili is 4500, Math.round(4.5)
			    // gives 5 so animDuration is 5.0, and frameCount is 4500 / 30 = 150.
			    double animDurationMS   = Double.parseDouble(animDurationMSRaw);
			        int animDurationMili = ( int )animDurationMS;
			        
			    double       animDuration = Math.floor( Math.round(animDurationMS/1000) );                 
			        int       frameCount = (animDurationMili/30);

			    NewScenesActivity.this.mCurrentVideo.setAnimDuration(animDuration);
			    NewScenesActivity.this.mCurrentVideo.setAnimDurationMili(animDurationMili);
			    NewScenesActivity.this.mCurrentVideo.setFrameCount(frameCount);

	            return true;
			} 
			catch (Exception e) 
			{
				// Any exception, such as a bad URL, an I/O error or an unparseable duration, falls
				// through to return false.
				System.out.println("error:"+e.getMessage());
			}
			finally
			{
				// Closed here too, so a failed read or write leaves no stream or connection open.
				IoUtils.close(output, input, connection);
			}
			return bRet;
		}

		/**
		 * Downloads one URL into destPath+fileName, creating the folder if needed; returns true
		 * only after the whole body is written, and false when offline or on any exception.
		 */
		private boolean downloadPicture(String _srcurl, String destPath, String fileName)
		{
			boolean bRet = false;
			int count;
			HttpURLConnection connection = null;
			InputStream input = null;
			OutputStream output = null;
			
			try 
			{
				if (!NetUtils.isNetworkAvailable(NewScenesActivity.this)) return bRet; 
		        
	        	URL imageUrl = new URL(_srcurl);
				Log.e("DOWNLOADING IMAGE FILE = ",_srcurl);
				//open a connection to that URL.
				
				connection = (HttpURLConnection)imageUrl.openConnection();
				connection.connect();

				long contentLength = connection.getHeaderFieldLong("Content-Length", -1);
				input = connection.getInputStream();
	        
				File dir = new File(destPath);
				
				if (!dir.exists()) 
				{
					dir.mkdirs();
				}
	        
				Log.e("OPENING LOCAL FILE STREAM FOR WRITING",destPath + fileName);
				
				output = new FileOutputStream(destPath+fileName);
	        
				byte data[] = new byte[4096];
				long total = 0;
	        
				while ((count = input.read(data)) != -1) 
				{
					
					total += count;
					
					output.write(data, 0, count);
				}
	        
				output.flush();
				output.close();
				input.close();
				
				bRet = true;

				Log.e("CONCAT VIDEO WRITTEN",destPath + fileName);
			}
			catch (Exception e) 
			{
				System.out.println("error:"+e.getMessage());
			}
			finally
			{
				// Closed here too, so a failed read or write leaves no stream or connection open.
				IoUtils.close(output, input, connection);
			}
			//--------------------------------------------------------------------
			
			return bRet;
		}
		
		/**
		 * The dialog reference is checked because onPostExecute nulls it; a bad value is ignored.
		 */
		protected void onProgressUpdate(String... progress) 
		{
			try
			{
				if (NewScenesActivity.this.mDialog != null)
				{
					NewScenesActivity.this.mDialog.setProgress(Integer.parseInt(progress[0]));
				}
			}
			catch (Exception ex) 
			{ 
			}
	     }

		@Override
		protected void onPostExecute(Boolean bSuccess) 
		{
			// The dialog is dismissed and cleared only if still showing.
			if (NewScenesActivity.this.mDialog != null)
			{
				if (NewScenesActivity.this.mDialog.isShowing())
				{
					NewScenesActivity.this.mDialog.dismiss();
					NewScenesActivity.this.mDialog = null;
				}
			}
			
			// Failure shows the network error message; success opens the preview scene screen.
			if (!bSuccess)
			{
				Log.i("NewScenesActivity: ", "success is false");
				netErrorMsg();
			}
			else
			{
				doneProcessing();
			}
	    }

	}//DownloadFileAsync Class


    
    //=================================================
    //DownloadPreviewAsync ASync Task
    //=================================================  	  
    private class DownloadPreviewAsync extends AsyncTask<String, String, Boolean> 
    {
    	/**
    	 * Remembered so that the catch block can delete a partly written file.
    	 */
    	private String outputFile;
    	
            @Override
            protected void onPreExecute() 
            {
                    super.onPreExecute();
                    NewScenesActivity.this.mDialog = new ProgressDialog(NewScenesActivity.this);
                    NewScenesActivity.this.mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    NewScenesActivity.this.mDialog.setMessage(getResources().getString(R.string.new_scenes_previewDownload));
                 
                    NewScenesActivity.this.mDialog.setCancelable(false); // Disable cancel.
                 
                    NewScenesActivity.this.mDialog.setMax(100);
                    NewScenesActivity.this.mDialog.setProgress(0);
                 
                    NewScenesActivity.this.mDialog.show();
            }

            @Override
            protected Boolean doInBackground(String... aurl) 
            {
            	HttpURLConnection conn = null;
            	InputStream input = null;
            	OutputStream output = null;
            	try 
		        {
            		// Offline shows the network dialog and returns false, so onPostExecute plays
            		// nothing.
            		if (!NetUtils.isNetworkAvailable(NewScenesActivity.this)) {
            			NewScenesActivity.this.networkErrorDlg();
            			return false; }

            		int count;                  
                    // Each argument names a file in the preview folder; every pass reads its URL
                    // from previewList index 0.
                    for(int x=0;x<aurl.length;x++)
                    {
	                	NewScenesActivity.this.mDialog.setMax(100);
	                	NewScenesActivity.this.mDialog.setProgress(0);

	                	String name = aurl[x];
	        		    String s = NewScenesActivity.this.mApp.getAppPlist().PackageCode;
	        		    
	                	String baseURL = NewScenesActivity.this.previewList.get(0);
            			
	                	URL previewUrl = new URL(baseURL);
    					
	                	conn = (HttpURLConnection) previewUrl.openConnection();
    					conn.setInstanceFollowRedirects(true);
    					// A missing Content-Length header makes parseLong throw, which leads to
    					// the catch; a body under 1024 bytes returns false before any file is
    					// written.
    					long contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
	 
	                    if(contentLength < 1024)//ignore
	                            return false;
	                    
	                    input = conn.getInputStream();
	                    
	                    outputFile = ResourceManager.getVideoPreviewFolder(NewScenesActivity.this) + name;
	                    
	                    output = new FileOutputStream(outputFile);
	                    
	                    byte data[] = new byte[4096];
	             	    long total = 0;
	             	    
	             		while ((count = input.read(data)) != -1) 
	             		{
	             			total += count;
	             			// Progress is a percentage of the announced length; 4,096 bytes of
	             			// 8,192 publishes 50.
	             			publishProgress("" + (int) ((total * 100) / contentLength));
	             			
	             			output.write(data, 0, count);
	             		}
	                    output.flush();
                    
 	                    // close streams
	                    output.close();
	                    input.close();
                    }
                }
		        catch (Exception e)
		        {
		        	e.printStackTrace();
		        	if (outputFile != null) new File(outputFile).delete(); // a partial file would be played next time
		        	return false;
		        }
		        finally
		        {
		        	// Closed here too, so a failed read or write leaves no stream or connection open.
		        	IoUtils.close(output, input, conn);
		        }
          
                return true;
            }
            protected void onProgressUpdate(String... progress) 
            {
				try
				{
					if (NewScenesActivity.this.mDialog != null)
					{
						NewScenesActivity.this.mDialog.setProgress(Integer.parseInt(progress[0]));
					}
				}
				catch (Exception ex) 
				{ 
				}
            }
            
            @Override
            protected void onPostExecute(Boolean bSuccess) 
            {
				if (NewScenesActivity.this.mDialog != null)
				{
					if (NewScenesActivity.this.mDialog.isShowing())
					{
						NewScenesActivity.this.mDialog.dismiss();
						NewScenesActivity.this.mDialog = null;
					}
				}
            	 // Only after a successful download is the first preview played.
            	 if (bSuccess) {
            	Utils.playPreviewVideos(NewScenesActivity.this.mVideoView, ResourceManager.getVideoPreviewFolder(NewScenesActivity.this) + NewScenesActivity.this.previewNameList.get(0));
            	 }
            }
    }//DownloadPreviewAsync Class	

	@Override
	public void onProductDataResponse(ProductDataResponse arg0)
	{
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) 
	{
		// Only SUCCESSFUL acts: it starts the download with isPurchase true and opens
		// PreviewSceneActivity at once, without waiting for the download; every other status is
		// ignored.
		PurchaseResponse.RequestStatus status = response.getRequestStatus();

		switch (status)
		{
            case SUCCESSFUL:	
	            response.getReceipt();

	        	//---------------------------------------------------------------
	            new DownloadFileAsync(true).execute(mCurrentVideo.getDownload());
	            doneProcessing();
            break;

            default:
            break;
			
		}//switch
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse arg0)
	{
	}
	
	@Override
	public void onUserDataResponse(UserDataResponse arg0)
	{
	}

	@Override public void surfaceCreated(SurfaceHolder holder) { }
	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
	@Override public void surfaceDestroyed(SurfaceHolder holder) { }

	/**
	 * Saved under the same keys as the launching intent's extras.
	 */
	@Override protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("SELECTED_SET", this.whichSet);
		outState.putSerializable("PREFS_SELECTED_VIDEO", this.mCurrentVideo);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Android calls this after onCreate and before onResume, so restored values replace the
	 * intent's before onResume reads mCurrentVideo.
	 */
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
		{
			this.whichSet      = savedInstanceState.getInt("SELECTED_SET", -1);
			this.mCurrentVideo = (VideoFile) savedInstanceState.getSerializable("PREFS_SELECTED_VIDEO");
		}
	}
}
