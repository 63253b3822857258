/*
 * Shows one video set, chosen by the "SELECTED_SET" extra, as a grid of poster tiles, and sends a
 * tapped tile to a preview or a purchase screen. onCreate picks a billing path from the installer
 * package: it either binds the Play billing service or registers this activity with the Amazon
 * PurchasingService. A background thread then clears old files, renders a poster per video group
 * through createImages and hands the file paths to ImageAdapter on the UI thread. Purchases and
 * restores change entries in the app's shared VideoData map, save it and call updateScreen to
 * rebuild the posters. mCreatingImages blocks navigation until the posters are ready.
 */
package com.zenvavo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.components.HorizontalScrollListener;
import com.zenvavo.components.HorizontalScrollViewEx;
import com.zenvavo.helpers.LoggerHelper;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.objects.Video;
import com.zenvavo.objects.VideoGroup;
import com.zenvavo.objects.VideoList;
import com.zenvavo.utils.NetUtils;
import com.zenvavo.utils.Utils;
import com.zenvavo.utils.VideoData;
import com.zenvavo.utils.VideoFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneSelectActivity extends BaseActivity implements HorizontalScrollListener, PurchasingListener {

    private static final String TAG = SceneSelectActivity.class.getSimpleName();
    private GridView mGridView;
    private ImageAdapter mImageAdapter;
    /**
     * Layout resource inflated for each grid cell; both grid builders set it to the narrow image
     * item.
     */
    private int mListitemID;
    private HorizontalScrollViewEx mScrollView;
    private ArrayList<VideoGroup> mVideoGroups;
    private VideoList mVideoList;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private final int DIALOG_STATUS = 1000;
    private final int DIALOG_RESTORE_PURCHASES = 0;
    /**
     * Border width handed to Utils.combineBitmaps for every poster.
     */
    private static final int BORDER_WIDTH = 8;
    private RelativeLayout mProgress = null;
    /**
     * Absolute paths of the rendered posters, in grid order; the adapter shows this list and the
     * click handlers index it by grid position, so both must see the same list.
     */
    private ArrayList<String> mImageNames = new ArrayList<String>();
    
    private int iScrollWidth = 0;
    /**
     * Checked in onDestroy; when true the whole process is ended after the activity is destroyed.
     */
    private boolean mNeedExit;
    private Button mInfoButton;
    /**
     * True while posters are being built; the info, gallery and back handlers ignore presses while
     * it is set.
     */
    private boolean mCreatingImages;
    private Button mShareButton;
    private Button mGalleryButton;
    private Button mBackButton;
    private Button mRestoreButton;
    //    Google Play Stuff
    private IInAppBillingService mService = null;
    /**
     * Fills mService once binding completes; it is set to null after unbinding so that onPause and
     * onDestroy unbind at most once between them.
     */
    private ServiceConnection mServiceConn = null;
    // 1001 = Google Play, 1002 = Amazon
    private int InAppService = 1000;
    /**
     * Whether posters carry their position number, read from the plist for the selected set.
     */
    private boolean bNumber = false;
    private TextView mAllVideos;
    /**
     * True when the whole set is sold as one item and not every video is owned yet; it drives the
     * Get Now button, the all-videos label and how posters are drawn.
     */
    private boolean bIsSetPurchase = false;
    private Button mGetNowButton;
    private boolean bAllPurchased = false;
	private  App mApp;
    /**
     * Index of the shown set, -1 when the extra is absent; kept across recreation by the
     * instance-state methods.
     */
    private int whichSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_scene_select);

	mNeedExit = false;

	mApp = (App) getApplication();

	// A missing extra gives -1, which is passed unchanged to getVideoList and later to
	// getElements.
	whichSet = getIntent().getIntExtra("SELECTED_SET", -1);

	mVideoList = mApp.getVideoList(whichSet);
	// Must run after mVideoList is assigned, because getAllPurchased walks that list's groups.
	bAllPurchased = getAllPurchased();
	mAllVideos = (TextView) findViewById(R.id.all_videos);
	mAllVideos.setTypeface(mApp.appFont);
	
	// A set-level purchase is offered only when the list needs buying, is not sold through its
	// subgroups and still has an unowned video.
	if(mVideoList.needPurchase == true && mVideoList.purchaseFromSubGroups != true && bAllPurchased == false)
	{
	    bIsSetPurchase = true;
	    mAllVideos.setVisibility(View.VISIBLE);
	    // The included-videos text is followed directly by the set price, with no separator added
	    // here.
	    String title = String.format("%s%s", getResources().getString(R.string.all_videos_included), mVideoList.setPrice);
	    mAllVideos.setText(title);
	}
	else
	{
	    bIsSetPurchase = false;
	    mAllVideos.setVisibility(View.INVISIBLE);
	}
	mProgress = (RelativeLayout) findViewById(R.id.progress_cover);
	// The progress cover stays up until the grid thread's UI step hides it.
	mProgress.setVisibility(View.VISIBLE);

	// Cleared only when the grid is built, so navigation waits for the posters.
	mCreatingImages = true;
	
	mBackButton = (Button) findViewById(R.id.back_button);
	mBackButton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        onBackPressed();
	    }
	});

	mInfoButton = (Button) findViewById(R.id.info_button);
	mInfoButton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if(!mCreatingImages)
		{
		    Intent intent = new Intent(SceneSelectActivity.this, HelpActivity.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    startActivity(intent);
		}
	    }
	});
	
	mShareButton = (Button) findViewById(R.id.share_button);
	mShareButton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Shares the first appSharing entry; its message and Android link are joined with no
		// separator.
		mShareHelper.share(mApp.mVideoPlist.appSharing.get(0).Subject, mApp.mVideoPlist.appSharing.get(0).Message + mApp.mVideoPlist.appSharing.get(0).AndroidLink);
	    }
	});

	mRestoreButton = (Button) findViewById(R.id.button_restore);
	mRestoreButton.setTypeface(mApp.appFont);
	mRestoreButton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        showDialog(DIALOG_RESTORE_PURCHASES);
	    }
	});

	mGetNowButton = (Button) findViewById(R.id.buy_download_button);
	mGetNowButton.setTypeface(mApp.appFont);
	// The purchase handler is attached only for an unowned set purchase; otherwise the button is
	// removed from the layout.
	if(bIsSetPurchase == true && bAllPurchased == false)
	{
	    mGetNowButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View view)
	        {
	            String packageCode;

	            packageCode = mApp.getAppPlist().PackageCode;
	            
	            // check for internet connection
	            if (!NetUtils.isNetworkAvailable(SceneSelectActivity.this))
	            {
	                netErrorMsg();
	            }
	            else
	            {
	                // InAppService is assigned further down in onCreate, before any click can
	                // arrive; when neither store matched it stays 1000 and the click does nothing.
	                if(InAppService == 1001)
	                {
	                    try
	                    {
	                        String payload = "examplestudio";
	                        String Sku;
	                        // The SKU is built from the app's package code and the list's
	                        // lowercased inApp name; both store branches use the same rule.
	                        Sku = Utils.getProductID(packageCode, mVideoList.inApp.toLowerCase(Locale.US));
	                        // Uses billing API version 3 and the "inapp" type; if the service is
	                        // not bound yet, mService is null, the call throws and the catch below
	                        // shows the error alert.
	                        Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), Sku, "inapp", payload);
	                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	                        // Request code 10001 is the one onActivityResult checks to read the
	                        // purchase result.
	                        startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
	                    }
	                    catch (Exception e)
	                    {
	                        // Any failure of the Play purchase start ends in this single OK alert
	                        // built from the error strings.
	                        AlertDialog.Builder alert = new AlertDialog.Builder(SceneSelectActivity.this);

	                        alert.setTitle(getResources().getString(R.string.new_scenes_error_title));
	                        alert.setMessage(getResources().getString(R.string.new_scenes_error_text));
	                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
	                        {
	                            public void onClick(DialogInterface dialog, int whichButton)
	                            {
	                                return;
	                            }
	                        });

	                        AlertDialog alertDialog = alert.create();
	                        alertDialog.show();
	                    }
	                }
	                else if(InAppService == 1002)
	                {
	                    String Sku;
	                    Sku = Utils.getProductID(packageCode, mVideoList.inApp.toLowerCase(Locale.US));
	                    PurchasingService.purchase(Sku);
	                }
	            }
	        }
	    });	    
	}
	else
	    mGetNowButton.setVisibility(View.GONE);
	
	mGalleryButton = (Button) findViewById(R.id.gallery_button);
	
	View galleryButtonContainer = findViewById(R.id.button_gallery);
	// The gallery entry is hidden when the video folder holds no files.
	if(Utils.getFileCount(ResourceManager.getVideoFolder(this)) == 0 )
	    galleryButtonContainer.setVisibility(View.GONE);
	else
	{
	    galleryButtonContainer.setVisibility(View.VISIBLE);
	    mGalleryButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
		    if(!mCreatingImages)
		    {
			Intent intent = new Intent(SceneSelectActivity.this, GalleryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		    }
		}
	    });
	    // Stays unclickable until the grid thread's UI step enables it.
	    mGalleryButton.setClickable(false);
	}
	
	/* Determine the InApp Service */
	PackageManager pkgManager = getPackageManager();
	// The installer is null for a sideloaded or debug install; null and the Play store both take
	// the Google branch, while only installers starting with "com.amazon" take the Amazon branch.
	String installerPackageName = pkgManager.getInstallerPackageName(getPackageName());
	// If we are running on an installed APK, figure out if we're running on Google, Amazon, or Debug
	if(installerPackageName != null && !"com.android.vending".equals(installerPackageName))
	{
	    if(installerPackageName.startsWith("com.amazon"))
	    {
	        // Amazon InApp
	        InAppService = 1002;
	        // Registers this activity as the PurchasingListener, so the Amazon replies reach the
	        // on...Response callbacks below.
	        PurchasingService.registerListener(this, this);
	        mApp.whichStore = 1001;
	    }
	}
	else // Google InApp
	{
	    InAppService = 1001;
	    // Binding is asynchronous: mService becomes usable only in onServiceConnected and goes
	    // back to null on disconnect.
	    mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		    mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
			IBinder service) {
		    mService = IInAppBillingService.Stub.asInterface(service);

		}
	    };

	    // setPackage makes the intent explicit, which bindService requires from Android 5.0
	    // onward.
	    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    serviceIntent.setPackage("com.android.vending");
	    bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	    mApp.whichStore = 1000;
	}

	// process images in a new thread
	Thread gridthread = new Thread(new Runnable(){
	    @Override
	    public void run()
	    {
		try{
		    // Cleanup failures are swallowed so the posters are still built.
		    deleteAllFiles();
		}
		catch (Exception e)
		{
		    // ignore cleanup failures
		}
		// Both fields are assigned on this thread before createImages reads them.
		mVideoGroups = mApp.getElements(whichSet);
		bNumber = mApp.mVideoPlist.getNumberPosters(whichSet);
		// Fills mImageNames; the adapter is created after it returns, so the grid never sees a
		// half-built list.
		createImages(SceneSelectActivity.this);

		// after creating the poster images
		// update UI Thread
		runOnUiThread(new Runnable()
		{
		    @Override
		    public void run() {

			mGridView = (GridView) findViewById(R.id.gridView1);
			mListitemID = R.layout.listitem_image_narrow;
			mGridView.setNumColumns(4);

			// Assign adapter to GridView
			mImageAdapter = new ImageAdapter(mListitemID, mImageNames);            
			mGridView.setAdapter(mImageAdapter);
			mGridView.setOnItemClickListener(new OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View v, int pos, 		long id) {
				// The last path segment is the poster file name, e.g. "/data/posters/abc.png"
				// gives "abc.png".
				String[] array = mImageNames.get(pos).split("/");
				String s = array[array.length-1];
				
				// groups without a poster are left out of the grid, so the poster's file name finds the group
				String videoName = null;
				// The loop does not stop at a match, so the last group whose download name matches
				// wins; the key used is that group's first video's posterName.
				for(VideoGroup vg : mVideoGroups)
				{
				    if(vg.videos.size() != 0 && s.contentEquals(vg.download + ".png"))
					videoName = vg.videos.get(0).posterName;
				}
				VideoData vd = mApp.mVideosAccess.mVideoList.get(videoName);
				
				if(vd != null)
				{
				    Intent intent;
				    // A video that needs no purchase and is already downloaded opens the preview;
				    // any other state opens the purchase screen with the poster name.
				    if(vd.bNeedsPurchase == false && vd.bIsDownloaded == true)
				    {
					intent = new Intent(SceneSelectActivity.this, PreviewSceneActivity.class);
				    }
				    else
				    {
					intent = new Intent(SceneSelectActivity.this, NewScenesActivity.class);
					intent.putExtra("PREFS_VIDEOS_ACCESS_IN_APP", vd.posterName);
				    }
				    intent.putExtra("SELECTED_SET", whichSet);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    // The break ends only the inner loop, so a later group holding the same poster
				    // name replaces the extra.
				    for(VideoGroup vg : mVideoGroups)
				    {
					for(Video vid : vg.videos)
					{
					    if(vid.posterName.contentEquals(videoName))
					    {
						VideoFile vf = new VideoFile(vg, vid);
						intent.putExtra("PREFS_SELECTED_VIDEO", vf);
						break;
					    }
					}
				    }
				    
				    startActivity(intent);
				}

			    }
			});	
			// Runs last on the UI thread: the gallery becomes clickable, the cover is hidden and
			// navigation is unlocked.
			mGalleryButton.setClickable(true);
			mProgress.setVisibility(View.INVISIBLE);
			mCreatingImages = false;
			
		    } // end creation of images
		}); // end update UI thread
	    }
	});
	gridthread.start();
    }

    @Override
    protected void onResume()
    {
	super.onResume();
	// log screen view
	Tracker t = mApp.getTracker();
	t.setScreenName("Scene Screen");
	t.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    private void updateScreen()
    {
	// Rebuilds the grid after purchase data changes; it repeats onCreate's thread steps and also
	// refreshes the set-purchase controls.
	mProgress.setVisibility(View.VISIBLE);
	Thread updatethread = new Thread(new Runnable(){
	    @Override
	    public void run()
	    {
    		try{
    		    deleteAllFiles();
    		}
    		catch (Exception e)
    		{
    		    // ignore cleanup failures
    		}
		
		mVideoGroups = mApp.getElements(whichSet);
		bNumber = mApp.mVideoPlist.getNumberPosters(whichSet);
		mImageNames = new ArrayList<String>(); // the grid's adapter keeps showing the old list until it is replaced

		// Recomputed because a purchase or restore may have changed ownership since onCreate.
		bAllPurchased = getAllPurchased();
		// The set offer can only switch off here, e.g. it was true and every video is now owned,
		// so it becomes false.
		bIsSetPurchase = bIsSetPurchase && !bAllPurchased;
		// createImages reads the updated bIsSetPurchase when it draws each poster.
		createImages(SceneSelectActivity.this);
		
		runOnUiThread(new Runnable()
		{
		    @Override
		    public void run() {
			mGridView = (GridView) findViewById(R.id.gridView1);
			mListitemID = R.layout.listitem_image_narrow;
			mGridView.setNumColumns(4);

			// Assign adapter to GridView
			mImageAdapter = new ImageAdapter(mListitemID, mImageNames);            
			mGridView.setAdapter(mImageAdapter);
			mGridView.setOnItemClickListener(new OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View v, int pos, 		long id) {
				String[] array = mImageNames.get(pos).split("/");
				String s = array[array.length-1];
				
				// Strips the four-character ".png", e.g. "abc.png" becomes "abc"; here the bare
				// file name is used directly as the VideoData key, while onCreate's handler maps
				// the file name through the groups' download names.
				s = s.substring(0, s.length()-4);
				String videoName = s;
				VideoData vd = mApp.mVideosAccess.mVideoList.get(videoName);
				
				if(vd != null)
				{
				    Intent intent;
				    if(vd.bNeedsPurchase == false && vd.bIsDownloaded == true)
				    {
					intent = new Intent(SceneSelectActivity.this, PreviewSceneActivity.class);
				    }
				    else
				    {
					intent = new Intent(SceneSelectActivity.this, NewScenesActivity.class);
					intent.putExtra("PREFS_VIDEOS_ACCESS_IN_APP", vd.posterName);
				    }
				    intent.putExtra("SELECTED_SET", whichSet);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    for(VideoGroup vg : mVideoGroups)
				    {
					for(Video vid : vg.videos)
					{
					    if(vid.posterName.contentEquals(videoName))
					    {
						VideoFile vf = new VideoFile(vg, vid);
						intent.putExtra("PREFS_SELECTED_VIDEO", vf);
						break;
					    }
					}
				    }

				    startActivity(intent);
				}

			    }
			});	
			mGalleryButton.setClickable(true);
			mCreatingImages = false;
			mProgress.setVisibility(View.INVISIBLE);
			// INVISIBLE keeps the controls' space in the layout, unlike the GONE used in onCreate.
			if(bIsSetPurchase == true)
			{
			    mGetNowButton.setVisibility(View.VISIBLE);
			    mAllVideos.setVisibility(View.VISIBLE);
			}
			else
			{
			    mGetNowButton.setVisibility(View.INVISIBLE);
			    mAllVideos.setVisibility(View.INVISIBLE);
			}

			
		    } // end creation of images
		}); // end update UI thread
	    }
	});
	updatethread.start();
	
    }
    
    @Override
    protected void onPause()
    {
	// Music stops whenever the screen leaves the foreground.
	super.onPause();
	App.stopMusic();
	// Unbinds only after a connection was made; clearing mServiceConn keeps onDestroy from
	// unbinding a second time.
	if (mService != null && mServiceConn != null)
	{
	    // Unbind the service from the activity
	    unbindService(mServiceConn);
	    mServiceConn = null;
	}

    }

    @Override
    protected void onDestroy() {
	if (mService != null && mServiceConn != null)
	{
	    // Unbind the service from the activity
	    unbindService(mServiceConn);
	    mServiceConn = null;
	}

	super.onDestroy();
	// Exits the process after normal destruction when mNeedExit is set.
	if (mNeedExit) {
	    getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    System.runFinalization();
	    System.exit(0);
	}

    }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	LoggerHelper.d(this, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	// Only the Play purchase flow started with request code 10001 is handled.
	if (requestCode == 10001)
	{
	    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

	    // Success needs both an OK activity result and a billing response code of 0.
	    if (resultCode == RESULT_OK && responseCode == 0)
	    {
		try
		{
		    JSONObject jo = new JSONObject(purchaseData);
		    String sku = jo.getString("productId");

		    VideoData vd;
		    // Every video of the current list is marked as bought and flagged for update,
		    // whichever SKU came back; each posterName needs an entry in the map.
		    for(VideoGroup vg : mVideoList.videoGroups)
		    {
			for(Video v : vg.videos)
			{
			    vd = mApp.mVideosAccess.mVideoList.get(v.posterName);
			    vd.bIsPurchased = true;
			    vd.bNeedsPurchase = false;
			    vd.bNeedsUpdate = true;
			}
		    }
		    // The set offer is withdrawn, the map is saved, and then the posters are rebuilt.
		    bIsSetPurchase = false;
		    mApp.mVideosAccess.saveData();
		    updateScreen();
		}
		catch (JSONException e)
		{
		}
	    }
	}	
    }
    
    /**
     * Returns true only when every video in every group of mVideoList has bIsPurchased set; a list
     * with no videos gives true. Each posterName must have an entry in the shared map.
     */
    private boolean getAllPurchased() {
        VideoData vd;
        for(VideoGroup vg : mVideoList.videoGroups)
        {
            for(Video v : vg.videos)
            {
                vd = mApp.mVideosAccess.mVideoList.get(v.posterName);
                if(vd.bIsPurchased == false)
                    return false;
            }
        }
        return true;
    }

    /**
     * Builds the managed dialogs requested through showDialog: the restore prompt runs
     * restorePurchases on OK and just closes on Cancel, and the status dialog is a non-cancelable
     * view with no buttons. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
	AlertDialog alertDialog = null;
	LayoutInflater li = LayoutInflater.from(this);
	switch(id)
	{
	    case DIALOG_RESTORE_PURCHASES:
	    {
		alertDialog = new AlertDialog.Builder(
			this).setTitle(getResources().getString(R.string.start_dialog_restore_title)).setMessage(R.string.start_dialog_restore_text)
		.setPositiveButton(
			"OK",
			new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog,
				    int whichButton) {
					restorePurchases();
			    }
			})
			.setNegativeButton(
				"Cancel",
				new DialogInterface.OnClickListener() {

				    @Override
				    public void onClick(DialogInterface dialog,
					    int whichButton) {
				    }
				}).create();
	    }
	    break;
	    case DIALOG_STATUS:
	    {
		View msgView = li.inflate(R.layout.statusdialog, null);
		alertDialog = new AlertDialog.Builder(
			this).setView(msgView)
			.setCancelable(false).create();
	    }
	    break;
	}
	return alertDialog;
    }
    
    

    /**
     * Adapter over poster file paths; it keeps the list object it is given, so it reflects only
     * that list, not a later replacement of mImageNames.
     */
    public class ImageAdapter extends BaseAdapter {
	private final ArrayList<String> ImageNames;
	private int resid;
	public ImageAdapter(int _resid, ArrayList<String> _imagenames) {
	    this.resid = _resid;
	    ImageNames = _imagenames; 
	}

	public int getCount() {
	    return ImageNames.size();
	}

	public Object getItem(int position) {
	    return null;
	}

	public long getItemId(int position) {
	    return 0;
	}

	// show the poster image for each item
	public View getView(int position, View convertView, ViewGroup parent) {

	    // Reuses a recycled cell when one is passed in; otherwise it inflates the layout id given
	    // at construction.
	    if (null == convertView)
	    {
		LayoutInflater li = getLayoutInflater();
		convertView = li.inflate(resid, null);
	    }

	    ImageView imageView;
	    imageView = (ImageView) convertView.findViewById(R.id.image_view);
	    // Decodes the poster from disk on every bind, on the UI thread.
	    Drawable d = Drawable.createFromPath(ImageNames.get(position));
	    imageView.setImageDrawable(d);
	    return convertView;
	}

    }

    /**
     * Keeps the first element and appends the rest in reverse, e.g. [a,b,c,d] gives [a,d,c,b]; an
     * empty input throws on get(0), which is caught and yields an empty list.
     */
    private ArrayList<String> rotateArray(ArrayList<String> _images) {
	ArrayList<String> list = new ArrayList<String>();
	try
	{
	    list.add(_images.get(0));
	    for ( int i = _images.size()-1; i > 0 ; i-- ) {
		list.add(_images.get(i));
	    }
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	    list= new ArrayList<String>();

	}
	return list;
    }

    @Override
    public void onScrollChanged(HorizontalScrollViewEx scrollView, int x, int y, int oldx, int oldy) 
    {
	//		 We take the last son in the scrollview
	View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
	// Distance between the last child's right edge and the right edge of the visible area; it
	// reaches 0 when scrolled fully right.
	int diff = (view.getRight() - (scrollView.getWidth() + scrollView.getScrollX()));

	int scrollX = mScrollView.getScrollX();
    }

    @Override
    public void onBackPressed()
    {
	// Back presses are ignored while posters are being built.
	if(!mCreatingImages)
	{
	    super.onBackPressed();
	}

    }
    
    /**
     * Renders one poster per group that has videos, using the group's first video; posters are
     * read from rawposters/ and written under the same name to posters/.
     */
    private void createImages(Context _context)
    {
	String destFolder = ResourceManager.getDataFolder(this) + "posters/";
	File file_directory = new File(destFolder);
	file_directory.mkdirs();
	
	String srcFolder = ResourceManager.getDataFolder(this) +  "rawposters/";

	// Counts every group, including empty ones and ones without data, so numbers follow group
	// positions: for groups [A, empty, B], B is drawn with 3.
	int count = 0;
	for(VideoGroup vg : mVideoGroups)
	{
	    count++;
	    if(vg.videos.size() != 0)
	    {
	        VideoData vd = mApp.mVideosAccess.mVideoList.get(vg.videos.get(0).posterName);
	        Video vid = vg.videos.get(0);
		
		// A group whose first video has no VideoData gets no poster and so has no grid cell.
		if(vd == null)
		    Log.i("VideoData Missing", vg.videos.get(0).posterName);
		else
		{
		   
		    String sourceFileOne = srcFolder + vid.download + ".png";

		    
		    // Needs no purchase and is downloaded, so the poster is drawn as installed.
		    if(vd.bNeedsPurchase == false && vd.bIsDownloaded == true)
		    {
		        String destFile = destFolder + vid.download + ".png";
		        Bitmap bmp = Utils.combineBitmaps(_context, sourceFileOne, BORDER_WIDTH, Utils.INSTALLED, bNumber, count, vg.title, vid.videoPrice, vg.freeWithShare, bIsSetPurchase);
		        Utils.saveBitmapToSD(bmp, destFile);
		        vd.bNeedsUpdate = false;
		        mImageNames.add(destFile);
		    }
		    else if((vd.bNeedsPurchase == false && vd.bIsDownloaded == false) || (vd.bIsPurchased == true && vd.bIsDownloaded == false))
		    {
		        String destFile = destFolder + vid.download + ".png";
                Bitmap bmp = Utils.combineBitmaps(_context, sourceFileOne, BORDER_WIDTH, Utils.FREE_DOWNLOAD, bNumber, count, vg.title, vid.videoPrice, vg.freeWithShare, bIsSetPurchase);
                Utils.saveBitmapToSD(bmp, destFile);
                vd.bNeedsUpdate = false;
                mImageNames.add(destFile);
		    }
		    else if(vd.bNeedsPurchase == true)
		    {
		        String destFile = destFolder + vid.download + ".png";
		        Bitmap bmp = Utils.combineBitmaps(_context, sourceFileOne, BORDER_WIDTH, Utils.BUY_VIDEO, bNumber, count, vg.title, vid.videoPrice, vg.freeWithShare, bIsSetPurchase);
		        Utils.saveBitmapToSD(bmp, destFile);
		        vd.bNeedsUpdate = false;
		        mImageNames.add(destFile);
		    }
		}
            }
	
	}

	// Saves the map because each drawn video's bNeedsUpdate was cleared.
	mApp.mVideosAccess.saveData();
    }

    /**
     * Deletes the files Utils.getAllFiles lists in the data folder and in its result/ folder, then
     * asks Utils to rename the images back for every video of the list.
     */
    private void deleteAllFiles()
    {
	ArrayList<String> files = Utils.getAllFiles(ResourceManager.getDataFolder(this));
	if(files.size() > 0)
	{
	    for(int i = 0; i < files.size(); i++)
	    {
		File file = new File(files.get(i));
		file.delete();
	    }
	}
	files = Utils.getAllFiles(ResourceManager.getDataFolder(this) +  "result/");
	if(files.size() > 0)
	{
	    for(int i = 0; i < files.size(); i++)
	    {
		File file = new File(files.get(i));
		file.delete();
	    }
	}
	
	for(VideoGroup vg : mVideoList.videoGroups)
	{
	    for(Video v : vg.videos)
		Utils.renameBackAllImages(this, v.inApp);
	}
    }

    public boolean fileExists(String fullPath) {

	File file = new File(fullPath);
	return file.exists();
    }
    
    /**
     * Static so other code can clear the video posters folder without an instance of this
     * activity.
     */
    public static void deletePosters(Context _context)
    {
	ArrayList<String> files = Utils.getAllFiles(ResourceManager.getVideoPostersFolder(_context));
	if(files.size() > 0)
	{
	    for(int i = 0; i < files.size(); i++)
	    {
		File file = new File(files.get(i));
		file.delete();
	    }
	}
    }
    
    /**
     * Expects a reply like {"status":"success","inApps":["c"]}; each listed name is matched
     * case-insensitively against an entry's inApp or parentInApp, so a parent item marks all of
     * its children.
     */
    private void validatePurchases(String purchases)
    {
	JSONObject json;
	try {
	    json = new JSONObject(purchases);
	    if(json.has("status")) {
		String status = json.optString("status", "");
		if(status.contentEquals("success"))
		{
		    JSONArray inApps = json.getJSONArray("inApps");
		    
		    
		    for(int i = 0; i < inApps.length(); i++)
		    {
			String baughtlast = (String) inApps.get(i);
			for(VideoData vf : mApp.mVideosAccess.mVideoList.values())
			{
			    if(vf.inApp.compareToIgnoreCase(baughtlast) == 0 || vf.parentInApp.compareToIgnoreCase(baughtlast) == 0)
			    {
				    // A restored item is marked bought but not downloaded, so createImages draws
				    // it as a free download.
				    vf.bIsDownloaded = false;
				    vf.bIsPurchased = true;
				    vf.bNeedsPurchase = false;
				    vf.bNeedsUpdate = true;
			    }
			}
		    }
		}
	    }
	} catch (JSONException e) {
	    mProgress.setVisibility(View.INVISIBLE);
	    return;
	}
	
	mApp.mVideosAccess.saveData();
	
	updateScreen();
    }
    
    /**
     * Without a network it only shows the error and never raises the cover; otherwise it asks the
     * active store for owned items, which end up in getPurchaseTask.
     */
    private void restorePurchases()
    {
	if (!NetUtils.isNetworkAvailable(this))
	    netErrorMsg();
	else
	{
    	    mProgress.setVisibility(View.VISIBLE);
	    if(InAppService == 1001)
	    {
		try
		{
		    // Asks for owned "inapp" items with no continuation token.
		    Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

		    int response = ownedItems.getInt("RESPONSE_CODE");

		    if (response == 0)
		    {
			ArrayList<String> ownedSkus =
				ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			JSONArray items = new JSONArray();


			for (int i = 0; i < ownedSkus.size(); ++i)
			{
			    String sku = ownedSkus.get(i);
			    // Only the text after the last dot is sent, e.g. "a.b.c" gives "c".
			    String[] bought = sku.split("\\.");
			    String baughtlast = bought[bought.length - 1];
			    items.put(baughtlast);
			}
			getPurchaseTask task = new getPurchaseTask(items);
			task.execute();
		    }
		} catch (RemoteException e)
		{
		    e.printStackTrace();
		}
	    }
	    else if(InAppService == 1002)
	    {
		// The Amazon restore is a chain: getUserData, then onUserDataResponse requests purchase
		// updates, then onPurchaseUpdatesResponse sends the SKUs.
		PurchasingService.getUserData();
	    }
	}
    }
    
	@Override
	public void onProductDataResponse(ProductDataResponse arg0) {
		
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse arg0) {
		
	}
	
	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse response) {
		PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		switch (status)
		{
		// on successful request, check to see if the user has purchases available
		case SUCCESSFUL:
		{
		    JSONArray items = new JSONArray();

		    // Receipt SKUs are cut to their last dot-separated part, the same way as on the Play
		    // path.
		    for(Receipt receipt : response.getReceipts())
		    {
			String sku = receipt.getSku();
			String[] bought = sku.split("\\.");
			String baughtlast = bought[bought.length - 1];
			items.put(baughtlast);
		    }
		    // Each page of receipts starts its own task, so each page is validated, saved and
		    // redrawn separately.
		    getPurchaseTask task = new getPurchaseTask(items);
		    task.execute();		    

		    // if response status has more field, we need to do another request
		    if(response.hasMore())
		    {
			// false asks for the next page rather than the full history again.
			PurchasingService.getPurchaseUpdates(false);
		    }
		}
		break;
		case FAILED:
		case NOT_SUPPORTED:
		{
		    Log.d("ZenvaVo", "onProductDataResponse: failed, should retry request");
		}
		break;
		}
	}
	
	@Override
	public void onUserDataResponse(UserDataResponse response) {
		// The user data itself is not read; true requests the full purchase history.
		PurchasingService.getPurchaseUpdates(true);
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Keeps the set index across recreation.
	    outState.putInt("SELECTED_SET", whichSet);
	    Log.d(TAG, "onSaveInstanceState: which set is " + whichSet);
	    super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Runs after onCreate, so onCreate has already used the intent extra by the time whichSet
	    // is replaced here.
	    super.onRestoreInstanceState(savedInstanceState);
	    if (savedInstanceState != null)
	    {
		whichSet = savedInstanceState.getInt("SELECTED_SET", -1);
		Log.d(TAG, "onRestoreInstanceState: which set is " + whichSet);
	    }
	}

	/**
	 * Sends the owned item names to the app's in-app web service off the UI thread and hands the
	 * reply to validatePurchases.
	 */
	private class getPurchaseTask extends AsyncTask<String, String, String>
    {
	/**
	 * Never changed, so any failure returns the text "0".
	 */
	private int marker  = 0;
	JSONArray listItems;
	
	public getPurchaseTask(JSONArray _items)
	{
	    listItems = _items;
	}

	@Override
	protected void onPreExecute()
	{
	    super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... aurl)
	{
	    String result;
	    try
	    {
		// Appends the fixed query parameters and the URL-encoded JSON array of item names, e.g.
		// ["c","d"], to the plist's inAppUrl.
		String baseURL = mApp.getAppPlist().inAppUrl + "?code=YOUR_CODE&authKey=YOUR_AUTH_KEY&full=1&os=2&sdkVersion=1&appVersion=2&inApp=" + (URLEncoder.encode(listItems.toString(), "UTF-8"));

		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet();

		request.setHeader("appGuid", mApp.getAppGuid());
		request.setHeader("packageCode", mApp.getPackageName());

		HttpEntity results = null;

		try
		{
		    request.setURI(new URI(baseURL));
		    HttpResponse response = client.execute(request);
		    results = response.getEntity();

		    result = EntityUtils.toString(results);
		}
		catch (Exception e)
		{
		    // Inner failures are rethrown, and the outer catch turns them into the marker result.
		    throw new RuntimeException("Web Service Failure");
		}
		finally
		{
		    // release the response stream
		    if (results != null)
		    {
			try
			{
			    // Consuming the entity releases the underlying connection even after an error.
			    results.consumeContent();
			}
			catch (IOException e) { }
		    }

		}
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
		result = "" + marker;
	    }

	    return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread, so validatePurchases can touch views and start updateScreen.
		validatePurchases(result);
	}
    }
}
