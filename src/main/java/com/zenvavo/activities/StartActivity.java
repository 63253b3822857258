/*
 * Runs the app's launch screen. On creation it fetches the content list from the web service in
 * the background behind a status dialog, then wires the navigation, share, help, restore and lock
 * buttons. On each resume it runs the optional passcode flow, kept as an integer status in
 * preferences, and picks a purchase backend from the installer package: Play billing through a
 * bound service, or the Amazon purchasing listener. Purchase restore, the initial content zip
 * download and the restore loader all end by marking VideoData entries as owned and saving them
 * through the app's video access object. Dialogs use the legacy showDialog, onCreateDialog and
 * onPrepareDialog cycle, so their listeners are rebound every time a dialog is shown.
 */
package com.zenvavo.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.device.messaging.ADM;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.helpers.SPHelper;
import com.zenvavo.messaging.HSIGcmRegistrationService;
import com.zenvavo.objects.VideoPlist;
import com.zenvavo.utils.IoUtils;
import com.zenvavo.utils.NetUtils;
import com.zenvavo.utils.PlistElement;
import com.zenvavo.utils.RestoreLoader;
import com.zenvavo.utils.Utils;
import com.zenvavo.utils.VideoData;
import com.zenvavo.utils.VideoFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Receives restore progress as the loader's listener and Amazon purchase callbacks as the
 * PurchasingListener; both kinds of callback update the same buttons and video data.
 */
public class StartActivity extends BaseActivity implements RestoreLoader.RestoreLoadListener, PurchasingListener {

	/**
	 * Request code passed to the Play services error dialog; onActivityResult ignores every
	 * result, so resolving the error has no follow-up here.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Button mStartButton;
	private RelativeLayout mPreparingImagesBar;
	private ProgressBar mPreparingImagesProgressBar;
	private TextView mPreparingImagesText;
	private Button mShareButton;
	private Button mMoreAppsButton;
	private Button mRestoreButton;
	private RestoreLoader mRestoreLoader;
	private TextView mAppVersion;
	/**
	 * Content package for the first download; DownloadFileAsync reads its videos to mark them
	 * downloaded, and a retry restarts the download only when this is non-null.
	 */
	private PlistElement pleInitialDownload;
	private SPHelper mSPHelper;
	/**
	 * True when the launching intent carries FROM_ACTIVITY; onResume then skips the automatic
	 * passcode prompt.
	 */
	private boolean bFromActivity;
	private Button mLockButton;
	private RelativeLayout mLockLayout;

	/**
	 * Id of the non-cancelable status dialog, whose text comes from mAlertString; the same value
	 * is the starting InAppService, which matches neither billing branch in restorePurchases until
	 * onResume sets it.
	 */
	private final int DIALOG_STATUS = 1000;
	private final int DIALOG_RESTORE_PURCHASES = 0;
	private final int DIALOG_ASK_PASSCODE = 1;
	private final int DIALOG_INITIAL_PASSCODE = 2;
	private final int DIALOG_ENTER_PASSCODE = 3;
	private String mAlertString;

	EditText pc;
	EditText pc1, pc2;
	private Button mInfoButton;
	private Button mSoundButton;
	private View mSoundIcon;
	/**
	 * Play billing binder, set in onServiceConnected and cleared on disconnect; it stays null
	 * until the bind started in onResume completes.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * Selects the purchase backend for restorePurchases: 1001 uses the Play billing service and
	 * 1002 uses PurchasingService; onResume sets it from the installer package.
	 */
	private int InAppService = DIALOG_STATUS;
	/**
	 * Shared progress dialog, opened by restorePurchases or by the unpack step and dismissed by
	 * whichever path finishes that work, including onPurchaseUpdatesResponse.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Kept so onBackPressed can cancel a running download; each retry replaces it with a new task.
	 */
	private DownloadFileAsync mDownloadFileAsync = null;
	private BroadcastReceiver mRegistrationBroadcastReceiver;

	/**
	 * Set when the lock button opens the entry prompt for an existing code, so that a correct
	 * entry reopens the ask dialog instead of only closing.
	 */
	private boolean bUnlocking = false;

	/**
	 * Wires the buttons, hides the lock layout when no passcode is configured and starts the
	 * content fetch; the buttons become clickable and the start button visible without waiting for
	 * that fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start);

		// The default of false means a plain launch, which gets the passcode check in onResume.
		bFromActivity = getIntent().getBooleanExtra("FROM_ACTIVITY", false);

		Utils.initSupportedVideoSize(this);
		
		mPreparingImagesBar = (RelativeLayout)findViewById(R.id.start_preparing_images_bar);
		mPreparingImagesProgressBar = (ProgressBar)findViewById(R.id.start_preparing_images);
		mPreparingImagesText = (TextView)findViewById(R.id.start_preparing_images_text);
		// The loader reports back through onUpdate, onFinish, onError and onInterrupted on this
		// activity.
		mRestoreLoader = new RestoreLoader(mApp, getApplicationContext(), this);

		mStartButton = (Button)findViewById(R.id.start_buttons);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The content list picks the next screen: set selection when it has sets, scene
				// selection otherwise. CLEAR_TOP with SINGLE_TOP reuses an instance already in the
				// back stack instead of stacking a copy.
				if (mApp.mVideoPlist.hasSets) {
					final Intent intent = new Intent(StartActivity.this, SetSelectActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else {
					final Intent intent = new Intent(StartActivity.this, SceneSelectActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
		});

		mLockButton = (Button)findViewById(R.id.lock_button);
		// The lock button is wired only when the app plist enables a passcode; otherwise the whole
		// lock layout is hidden.
		if (mApp.getAppPlist().bHasPassCode) {
			mLockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Status 1 is written only by initialPassCode after both entries match, 2 by
					// laterButton and 3 by noButton. With a code set, the user must enter it
					// before the choice is offered again.
					int status = mSPHelper.getFromPrefsInt("PREFS_PASSCODE_STATUS", 0);
					if (status == 0 || status == 2 || status == 3) { // Never asked, late asked, NO asked
						showDialog(DIALOG_ASK_PASSCODE);
					} else if (status == 1) { // Has PassCode && Yes asked
						bUnlocking = true;
						showDialog(DIALOG_ENTER_PASSCODE);
					}
				}
			});
		} else {
			mLockLayout = (RelativeLayout)findViewById(R.id.button_locks);
			mLockLayout.setVisibility(View.GONE);
		}

		// Start Share button
		mShareButton = (Button)findViewById(R.id.share_button);
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first sharing entry is used, and the Android link is appended straight
				// after the message with no separator, so any spacing must already be in the
				// message.
				final String subject = mApp.mVideoPlist.appSharing.get(0).Subject;
				final String message = mApp.mVideoPlist.appSharing.get(0).Message + mApp.mVideoPlist.appSharing.get(0).AndroidLink;
				mShareHelper.share(subject, message);
			}
		});

		mMoreAppsButton = (Button)findViewById(R.id.button_more_apps);
		// Stays hidden until DownloadPListAsync finds that the app has more apps to show.
		mMoreAppsButton.setVisibility(View.INVISIBLE);
		mMoreAppsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent moreAppsIntent = new Intent(StartActivity.this.getApplicationContext(), MoreAppActivity.class);
				startActivity(moreAppsIntent);
			}
		});

		mInfoButton = (Button)findViewById(R.id.info_button);
		mInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(StartActivity.this, HelpActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		mRestoreButton = (Button)findViewById(R.id.button_restore);
		mRestoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_RESTORE_PURCHASES);
			}
		});

		mAppVersion = (TextView)findViewById(R.id.app_version);
		try {
			// Shows the package's versionName; if the package lookup fails, the label keeps its
			// layout text.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mAppVersion.setText("version " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

			// Buttons
		mStartButton.setClickable(true);
		mInfoButton.setClickable(true);
		mRestoreButton.setClickable(true);

		mStartButton.setVisibility(View.VISIBLE);

		// Starts the content list fetch once per creation; without a network the user gets retry
		// or exit instead.
		attempt2LoadVideoList();
	}

	/**
	 * Returns true only when Play services are available. A user-recoverable error shows the
	 * resolution dialog and an unrecoverable one finishes the activity; both return false, so the
	 * GCM registration service is not started.
	 */
	private boolean checkPlayServices() {
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("ZenvaVo", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

	}

	/**
	 * Runs on every resume, so the analytics screen view, the passcode prompt, billing binding and
	 * store setup repeat each time the screen returns to the foreground.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();

        // Get tracker.
        Tracker t = mApp.getTracker();
	    // Set screen name.
	    t.setScreenName("Start Screen");
	    // Send a screen view.
	    t.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Created here rather than in onCreate; every passcode click and dialog handler runs after
		// onResume, so they always see this instance.
		mSPHelper = new SPHelper(this);

		// Skipped when launched from another activity. Status 3 never prompts automatically.
		if (mApp.getAppPlist().bHasPassCode && bFromActivity == false) {
			int status = mSPHelper.getFromPrefsInt("PREFS_PASSCODE_STATUS", 0);
			if (status == 0) {
				showDialog(DIALOG_ASK_PASSCODE);
			} else if (status == 1) {
				showDialog(DIALOG_ENTER_PASSCODE);
			} else if (status == 2) {
				// With status 2 the prompt returns on every third resume: a stored count of 2
				// becomes 3, the ask dialog shows and the count resets to 0, while counts of 0 and
				// 1 are just incremented and saved.
				int retrycount = mSPHelper.getFromPrefsInt("PREFS_RETRY_COUNT", 0);
				retrycount++;
				if (retrycount >= 3) {
					showDialog(DIALOG_ASK_PASSCODE);
					retrycount = 0;
				}
				mSPHelper.saveToPrefsInt("PREFS_RETRY_COUNT", retrycount);
			}
		}
		PackageManager pkgManager = this.getPackageManager();

		// Returns package name of store installer or null if the package
		// was not downloaded from any store.
		String storeName = pkgManager.getInstallerPackageName(this.getPackageName());

		// A null installer or the Play store installer takes the Play billing branch; any other
		// installer takes the Amazon branch.
		if (storeName != null && !"com.android.vending".equals(storeName)) {

			// Registers this activity for PurchasingService callbacks, and starts ADM registration
			// only when no registration id exists yet.
			if (storeName != null || storeName.startsWith("com.amazon")) {
				InAppService = 1002;

				PurchasingService.registerListener(this, this);
				ADM adm = new ADM(this);

				if (adm.getRegistrationId() == null) {
					adm.startRegister();
				}

				mApp.whichStore = 1001;
			}
		} else {
			// Binding is asynchronous: mService is filled in by onServiceConnected, and onPause
			// unbinds, so every resume binds again.
			InAppService = 1001;
			mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(final ComponentName name) {
					mService = null;
				}

				@Override
				public void onServiceConnected(final ComponentName name, final IBinder service) {
					mService = IInAppBillingService.Stub.asInterface(service);
				}
			};

			// Setting the package limits the bind intent to the Play store app; newer Android
			// versions reject implicit service intents.
			final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			
			mRegistrationBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
				}
			};
			// The GCM registration service starts only when Play services are present.
			if (checkPlayServices()) {
				Intent intent = new Intent(this, HSIGcmRegistrationService.class);
				startService(intent);
			}

			mApp.whichStore = DIALOG_STATUS;
		}
	}

	/**
	 * Requests content only when a network is available; otherwise a non-cancelable dialog either
	 * calls this method again or finishes the activity.
	 */
	private void attempt2LoadVideoList() {
		if (NetUtils.isNetworkAvailable(this)) {
			// The current time is formatted with a fixed US locale, so the digits stay ASCII, and
			// is sent as lastCallDate.
			final Date date = new Date(System.currentTimeMillis());
			final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
			final String strdate = format.format(date);
			
			// The string passed to execute is ignored; the date goes in through the constructor.
			final DownloadPListAsync mDownloadPListAsync = new DownloadPListAsync(strdate);
			mDownloadPListAsync.execute("");
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.network_error_title));
			builder.setMessage(getString(R.string.network_error_text));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					attempt2LoadVideoList();
				}
			});
			builder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.show();

		}
	}

	/**
	 * Stops background music and drops the billing binding whenever the screen leaves the
	 * foreground; onResume rebuilds the binding.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		App.stopMusic();

		if (mServiceConn != null) { // bound even while not yet connected
			unbindService(mServiceConn);
			mServiceConn = null;
		}
	}

	/**
	 * Cancels the download task and the restore loader before the default back handling closes the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if (mDownloadFileAsync != null) {
			mDownloadFileAsync.cancel(true);
		}
		if (mRestoreLoader != null) {
			mRestoreLoader.cancel();
		}
		
		super.onBackPressed();
	}
	
	/**
	 * Builds each dialog once per id. The passcode dialogs are non-cancelable, so back cannot
	 * dismiss them, and removeDialog makes the next showDialog build them again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		final LayoutInflater li = LayoutInflater.from(this);

		switch (id) {
		case DIALOG_STATUS:
			final View msgView = li.inflate(R.layout.statusdialog, null);
			builder = new AlertDialog.Builder(this).setView(msgView).setCancelable(false);
			dialog = builder.create();
			break;

		// OK runs restorePurchases; Cancel only closes the dialog.
		case DIALOG_RESTORE_PURCHASES:
			dialog = new AlertDialog.Builder(StartActivity.this).setTitle(this.getResources().getString(R.string.start_dialog_restore_title))
					.setMessage(this.getResources().getString(R.string.start_dialog_restore_text)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							restorePurchases();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;

		case DIALOG_ASK_PASSCODE:
			final View viewAsk = li.inflate(R.layout.dialog_ask_password, null);
			builder = new AlertDialog.Builder(this).setView(viewAsk).setCancelable(false);
			dialog = builder.create();
			break;

		case DIALOG_INITIAL_PASSCODE:
			final View viewInit = li.inflate(R.layout.dialog_initial_password, null);
			builder = new AlertDialog.Builder(this).setView(viewInit).setCancelable(false);
			dialog = builder.create();
			break;

		case DIALOG_ENTER_PASSCODE:
			final View viewEntr = li.inflate(R.layout.dialog_enter_password, null);
			builder = new AlertDialog.Builder(this).setView(viewEntr).setCancelable(false);
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	/**
	 * Called before every showing, so the status text and the passcode listeners are bound again
	 * to the current dialog views each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Button b;
		TextView tv;

		switch (id) {
		case DIALOG_STATUS:
			tv = (TextView)dialog.findViewById(R.id.msgvalue);
			tv.setText(mAlertString);
			break;

		// Yes, No and Later are TextViews in the custom layout that act as buttons.
		case DIALOG_ASK_PASSCODE:
			tv = (TextView)dialog.findViewById(R.id.yes);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					yesButton();
				}
			});

			tv = (TextView)dialog.findViewById(R.id.no);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					noButton();
				}
			});

			tv = (TextView)dialog.findViewById(R.id.later);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					laterButton();
				}
			});
			break;

		// The two fields are kept in members so the enter listener reads their text at click time.
		case DIALOG_INITIAL_PASSCODE:
			pc1 = (EditText)dialog.findViewById(R.id.pc1);
			pc2 = (EditText)dialog.findViewById(R.id.pc2);

			b = (Button)dialog.findViewById(R.id.enter);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String s1 = pc1.getText().toString();
					String s2 = pc2.getText().toString();
					initialPassCode(s1, s2);
				}
			});

			b = (Button)dialog.findViewById(R.id.cancel);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelPassCode();
				}
			});
			break;

		case DIALOG_ENTER_PASSCODE:
			pc = (EditText)dialog.findViewById(R.id.pc);

			b = (Button)dialog.findViewById(R.id.enter);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String s1 = pc.getText().toString();
					enterPassCode(s1);
				}
			});

			b = (Button)dialog.findViewById(R.id.cancel);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelPassCode();
				}
			});
			break;
		}		
	}

	/**
	 * Yes swaps in the create-passcode dialog; no status is written until both entries match.
	 */
	private void yesButton() {
		removeDialog(DIALOG_ASK_PASSCODE);
		showDialog(DIALOG_INITIAL_PASSCODE);
	}

	/**
	 * Records the refusal as status 3, which onResume never prompts for again; the lock button can
	 * still reopen the choice.
	 */
	private void noButton() {
		removeDialog(DIALOG_ASK_PASSCODE);

		mSPHelper.saveToPrefsInt("PREFS_PASSCODE_STATUS", 3);
	}

	/**
	 * Records status 2, which onResume counts toward asking again on every third resume.
	 */
	private void laterButton() {
		removeDialog(DIALOG_ASK_PASSCODE);

		mSPHelper.saveToPrefsInt("PREFS_PASSCODE_STATUS", 2);
	}

	/**
	 * Saves status 1 and the code only when both entries are identical, which includes two empty
	 * entries. A mismatch keeps the dialog open and shows an error over it.
	 */
	private void initialPassCode(String pc1, String pc2) {
		if (pc1.contentEquals(pc2)) {
			mSPHelper.saveToPrefsInt("PREFS_PASSCODE_STATUS", 1);
			mSPHelper.saveToPrefsString("PREFS_PASS_CODE", pc1);
			removeDialog(DIALOG_INITIAL_PASSCODE);
		} else {
			errorNoMatchDlg();
		}
	}

	/**
	 * Compares the entry with the stored code. On a match the dialog closes, and when the check
	 * came from the lock button the ask dialog reopens so the user can change the setting; a wrong
	 * code leaves the dialog open under an error.
	 */
	private void enterPassCode(String pc1) {
		String savedCode = mSPHelper.getFromPrefsString("PREFS_PASS_CODE");
		if (savedCode.contentEquals(pc1)) {
			removeDialog(DIALOG_ENTER_PASSCODE);

			if (bUnlocking) {
				bUnlocking = false;
				showDialog(DIALOG_ASK_PASSCODE);
			}

		} else {
			errorPasscodeDlg();
		}
	}

	/**
	 * Cancelling either passcode dialog closes the start screen, since the dialogs cannot be
	 * dismissed any other way.
	 */
	private void cancelPassCode() {
		finish();
	}

	/**
	 * Posts a one-button alert over the open create-passcode dialog; any exception while posting
	 * it is swallowed.
	 */
	private void errorNoMatchDlg() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(StartActivity.this);

					alert.setTitle(StartActivity.this.getResources().getString(R.string.passcode_dialog_nomatch_title));
					alert.setMessage(StartActivity.this.getResources().getString(R.string.passcode_dialog_nomatch_text));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Same pattern for a wrong code; the entry dialog stays underneath for another attempt.
	 */
	private void errorPasscodeDlg() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(StartActivity.this);

					alert.setTitle(StartActivity.this.getResources().getString(R.string.passcode_dialog_error_title));
					alert.setMessage(StartActivity.this.getResources().getString(R.string.passcode_dialog_error_text));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Restore loader progress: the bar takes the percentage and the label shows the message
	 * followed by the item name. Exceptions from the views are ignored.
	 */
	@Override
	public void onUpdate(String _name, int _progress, String _message) {
		try {
			mPreparingImagesProgressBar.setProgress(_progress);
			mPreparingImagesText.setText(_message + " " + _name);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onFinish() {
		try {
			// Buttons
			mStartButton.setClickable(true);
			mInfoButton.setClickable(true);
			mRestoreButton.setClickable(true);

			mStartButton.setVisibility(View.VISIBLE);

			mPreparingImagesBar.setVisibility(View.INVISIBLE);

		} catch (Exception ignore) {
		}
	}

	/**
	 * Besides restoring the buttons, deletes the item's partly written folder, but only when its
	 * canonical path lies inside the data folder. Any error, including an IOException from the
	 * path check, is swallowed.
	 */
	@Override
	public void onError(String _name) {
		try {
			// Buttons
			mStartButton.setClickable(true);
			mInfoButton.setClickable(true);
			mRestoreButton.setClickable(true);

			mStartButton.setVisibility(View.VISIBLE);

			mPreparingImagesBar.setVisibility(View.INVISIBLE);
			final String dirPath = ResourceManager.getDataFolder(this) + _name;
			if (isInsideDataFolder(dirPath)) {
				IoUtils.deleteDir(new File(dirPath));
			}

		} catch (Exception ignore) {
		}
	}

	/**
	 * An interruption is handled like an error, so the partial folder is removed under the same
	 * containment check.
	 */
	@Override
	public void onInterrupted(String _name) {
		try {
			// Buttons
			mStartButton.setClickable(true);
			mInfoButton.setClickable(true);
			mRestoreButton.setClickable(true);

			mStartButton.setVisibility(View.VISIBLE);

			mPreparingImagesBar.setVisibility(View.INVISIBLE);

			final String dirPath = ResourceManager.getDataFolder(this) + _name;
			if (isInsideDataFolder(dirPath)) {
				IoUtils.deleteDir(new File(dirPath));
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Both paths are resolved canonically, so "..", "." and symlinks cannot move the target
	 * outside. The base gets a trailing separator before the prefix test: with base /d/data, the
	 * target /d/data2/x is rejected, /d/data/x passes and the base itself fails.
	 */
	private boolean isInsideDataFolder(String path) throws IOException {
		final String base = new File(ResourceManager.getDataFolder(this)).getCanonicalPath();
		final String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * True only on an exact, case-sensitive match of the whole string.
	 */
	private boolean hasPurchase(String purchases, String item) {

		if (purchases.contentEquals(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Without a network only the error message shows. Otherwise a progress dialog opens and the
	 * active backend restores: Play billing synchronously here, and Amazon asynchronously through
	 * onUserDataResponse and onPurchaseUpdatesResponse, which dismisses the dialog.
	 */
	private void restorePurchases() {
		if (!NetUtils.isNetworkAvailable(this)) {
			netErrorMsg();
		} else {
			mProgress = ProgressDialog.show(this, "", "Loading...", true, false);
			if (InAppService == 1001) {
				try {
					// Billing API version 3 query for in-app items; the null continuation token
					// asks for the first page.
					final Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						for (int i = 0; i < ownedSkus.size(); i++) {
							// Matching uses the last dot-separated part of the SKU:
							// "pack.level.forest" gives "forest", which matches, ignoring case, a
							// video's own inApp or its parentInApp, so a parent purchase marks
							// every child.
							String[] bought = ownedSkus.get(i).split("\\.");
							String baughtlast = bought[bought.length - 1];

							for (VideoData vf : mApp.mVideosAccess.mVideoList.values()) {

								if (vf.inApp.compareToIgnoreCase(baughtlast) == 0 || vf.parentInApp.compareToIgnoreCase(baughtlast) == 0) {

									// Matched videos become purchased and not downloaded, with the
									// update flag raised.
									vf.bIsDownloaded = false;
									vf.bIsPurchased = true;
									vf.bNeedsPurchase = false;
									vf.bNeedsUpdate = true;
								}
							}
						}
					}

					// Saved after the loop over all owned SKUs, and also when the response code is
					// nonzero.
					mApp.mVideosAccess.saveData();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				// Dismissed here for the Play path; a RemoteException is only logged, and the
				// dialog still closes.
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
			} else if (InAppService == 1002) {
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

	/**
	 * Final step of the Amazon restore chain. Each receipt's SKU is matched the same way as in the
	 * Play path, and the data is saved after every receipt. Further pages are requested with reset
	 * set to false, so they continue from this result.
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
		case SUCCESSFUL: //If it was successful
			for(Receipt receipt : response.getReceipts()){ //then loop through each of the receipts
				String[] bought = receipt.getSku().split("\\.");
				String baughtlast = bought[bought.length - 1];

				for (VideoData vf : mApp.mVideosAccess.mVideoList.values()) {

					if (vf.inApp.compareToIgnoreCase(baughtlast) == 0 || vf.parentInApp.compareToIgnoreCase(baughtlast) == 0) {

						vf.bIsDownloaded = false;
						vf.bIsPurchased = true;
						vf.bNeedsPurchase = false;
						vf.bNeedsUpdate = true;
					}
				}

				mApp.mVideosAccess.saveData();
			}
			if(response.hasMore()){ //Request the next page of receipts
				PurchasingService.getPurchaseUpdates(false);
			}
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d("ZenvaVo", "onProductDataResponse: failed, should retry request");
			break;
		}
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {

		// Ignores the user data itself and asks for purchase updates with reset set to true, so
		// earlier receipts are returned again.
		PurchasingService.getPurchaseUpdates(true);
	}

	/**
	 * Downloads a content zip, unpacks it, marks the initial package's videos as owned and resizes
	 * their images. The result is null on success, or else the marker digit of the failed phase,
	 * which onPostExecute turns into a message and a retry.
	 */
	@SuppressLint("NewApi")
	private class DownloadFileAsync extends AsyncTask<String, String, String> {
		/**
		 * Phase reached: 0 for download, 1 for unpack and data update, 2 for image resizing.
		 */
		private int marker = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPreparingImagesBar.setVisibility(View.VISIBLE);
			mPreparingImagesProgressBar.setMax(100);
			mPreparingImagesText.setText("Downloading...");
			marker = 0;
		}

		/**
		 * aurl[0] is the package name used for the zip and folder paths, and aurl[1] is the
		 * package code passed to Utils.getZipUrl.
		 */
		@Override
		protected String doInBackground(String... aurl) {
			int count;

			try {

				final String name = aurl[0];
				marker = 0;

				// Both the zip path and the unpack folder built from the name must stay inside the
				// data folder, so a name such as "../x" fails with marker 0 before any network
				// access.
				if (!isInsideDataFolder(ResourceManager.getDataFolder(StartActivity.this) + name + ".zip")
						|| !isInsideDataFolder(ResourceManager.getDataFolder(StartActivity.this) + name + "/")) {
					throw new Exception();
				}

				final String baseURL = Utils.getZipUrl(aurl[1], mApp.getAppPlist().WebUrl, name, false);

				final URL imageUrl = new URL(baseURL);
				final HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
				conn.setInstanceFollowRedirects(true);
				long contentLength = conn.getHeaderFieldLong("Content-Length", -1);

				if (isCancelled()) {
					return "";
				}
				final InputStream input = conn.getInputStream();
				try {

					final String tempFileName = ResourceManager.getDataFolder(StartActivity.this) + name + ".zip";

					File file = new File(tempFileName);

					// A zip from an earlier attempt is replaced; errors here are only logged,
					// because the stream below creates the file again anyway.
					if (file.exists()) {
						file.delete();
					}

					file.createNewFile();

				} catch (Exception e1) {

					e1.printStackTrace();
				}

				String zipFile = ResourceManager.getDataFolder(StartActivity.this) + name + ".zip";

				final OutputStream output = new FileOutputStream(zipFile);
				if (isCancelled()) {
					output.close();
					return "";
				}
				// 64 KB buffer; each chunk publishes its percentage before it is written.
				byte data[] = new byte[1024 * 64];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Percentage from bytes read so far: 32768 of 131072 bytes gives 3276800 /
					// 131072 = 25, and the long arithmetic keeps the product from overflowing on
					// large files.
					publishProgress("" + (int)((total * 100) / contentLength));
					output.write(data, 0, count);
					if (isCancelled()) {
						break;
					}
				}
				// A cancel inside the loop only breaks out of it; the task ends here, before
				// unpacking.
				if (isCancelled()) {
					output.close();
					return "";
				}
				output.flush();

				output.close();
				input.close();

				// Dialogs must be created on the UI thread; this one is stored in mProgress and
				// dismissed after the data update below.
				runOnUiThread(new Runnable() {
					public void run() {
						mProgress = ProgressDialog.show(StartActivity.this, "", "Unpacking...", true, false);
					}
				});

				// From here on, a failure reports the unpack phase.
				marker = 1;

				final File f = new File(zipFile);
				if (!f.exists()) {
					throw new Exception();
				}

				final String unpackPath = ResourceManager.getDataFolder(StartActivity.this) + name + "/";

				// Unpacks into the folder for the name, then Utils.addNullImage runs for the same
				// name.
				ResourceManager.unpackZip(StartActivity.this, zipFile, unpackPath);

				Utils.addNullImage(StartActivity.this, name);

				if (isCancelled()) {
					return "";
				}

				// Videos of the initial package are looked up by poster name; names missing from
				// the video list are skipped.
				for (final VideoFile vf : pleInitialDownload.getVideos()) {

					final VideoData vd = mApp.mVideosAccess.mVideoList.get(vf.getPosterName());

					if (vd != null) {
						vd.bIsDownloaded = true;
						vd.bIsPurchased = true;
						vd.bNeedsPurchase = false;
						vd.bNeedsUpdate = true;
					}
				}

				mApp.mVideosAccess.saveData();

				if (isCancelled()) {
					return "";
				}

				runOnUiThread(new Runnable() {
					public void run() {
						if (mProgress != null && mProgress.isShowing()) {
							mProgress.dismiss();
							mProgress = null;
						}

						mPreparingImagesBar.setVisibility(View.VISIBLE);
						mPreparingImagesText.setText(R.string.start_preparing_images);

					}
				});

				// Image resizing drives the progress bar directly and reports phase 2 if it
				// throws.
				marker = 2;

				Utils.resizeImages(StartActivity.this, name, mPreparingImagesProgressBar);

				if (isCancelled()) {
					return "";
				}

				runOnUiThread(new Runnable() {
					public void run() {
						mPreparingImagesBar.setVisibility(View.INVISIBLE);

						mStartButton.setClickable(true);
						mInfoButton.setClickable(true);
						mRestoreButton.setClickable(true);

						mStartButton.setVisibility(View.VISIBLE);
					}
				});

				if (isCancelled()) {
					return "";
				}

				// Committed synchronously to APP_PREFS as the last step, so the flag is set only
				// when every phase succeeded and no cancel was seen.
				SharedPreferences.Editor prefsEdit = StartActivity.this.getApplicationContext().getSharedPreferences("APP_PREFS", MODE_PRIVATE).edit();
				prefsEdit.putBoolean("PREFS_RESOURCE_LOADED", true);
				prefsEdit.commit();

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including the path check and network errors, returns the current
				// phase as a one-digit string.
				return "" + marker;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (mPreparingImagesProgressBar != null) {
				mPreparingImagesProgressBar.setProgress(Integer.parseInt(progress[0]));
			}
		}

		/**
		 * Null means success, and nothing is shown. Otherwise the phase digit picks the message.
		 * Retry starts a new task for the same initial package when the network is up, or else
		 * shows the network error, which finishes the activity. Cancel finishes the activity.
		 */
		@Override
		protected void onPostExecute(String error) {

			if (error != null) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);

				if (error.contains("0")) {
					builder.setMessage(getString(R.string.error_network_title));
				} else if (error.contains("1")) {
					builder.setMessage(getString(R.string.error_corrupt_title));
				} else if (error.contains("2")) {
					builder.setMessage(getString(R.string.error_image_title));
				}
				builder.setPositiveButton(getString(R.string.error_retry_btn), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {

						if (!NetUtils.isNetworkAvailable(StartActivity.this)) {
							netErrorMsg(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						} else {

							if (pleInitialDownload != null) {

								final String[] params = { pleInitialDownload.getInApp(), mApp.getAppPlist().PackageCode };

								mDownloadFileAsync = new DownloadFileAsync();

								// From Honeycomb on, execute runs tasks one after another, so the
								// thread pool executor lets the retry run alongside other tasks.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

									mDownloadFileAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

								} else {
									mDownloadFileAsync.execute(params);
								}
							}
						}
					}
				});
				builder.setNegativeButton(getString(R.string.error_cancel_btn), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						finish();
					}
				});
				builder.setCancelable(false);
				builder.show();
			}
		}
	}

	/**
	 * Fetches the content list from the web service behind the status dialog, replaces the app's
	 * VideoPlist and saves it; a null result means success.
	 */
	private class DownloadPListAsync extends AsyncTask<String, String, String> {
		private int marker = 0;
		/**
		 * Formatted time of this request, sent as lastCallDate.
		 */
		String lastcalldate;
		/**
		 * Result of validatePosters for the fetched poster version, passed on to saveVideoPlist.
		 */
		boolean updateContent;
		
		public DownloadPListAsync(final String _lastcalldate) {
			this.lastcalldate = _lastcalldate;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before showDialog so that onPrepareDialog writes it into the status dialog.
			mAlertString = "Downloading content\nPlease Wait...";
			showDialog(DIALOG_STATUS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			HttpEntity entity = null;
			
			try {
				HttpResponse response = null;
				marker = 0;

				// The query asks for the full list and URL-encodes the date, escaping its slashes,
				// space and colons; the app GUID and package name travel as headers.
				String baseURL = mApp.getAppPlist().PlistUrl + "?code=YOUR_SERVICE_CODE&authKey=YOUR_AUTH_KEY&full=1&lastCallDate="
						+ URLEncoder.encode(this.lastcalldate, "UTF-8") + "&os=2&sdkVersion=1&appVersion=2" ;

				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setHeader("appGuid", mApp.getAppGuid());
				request.setHeader("packageCode", mApp.getPackageName());

				// The full URL carries the auth key, so only the base address is logged
				Log.e("baseurl: ", mApp.getAppPlist().PlistUrl);
				Log.e("appGuid", mApp.getAppGuid());
				Log.e("packageCode", mApp.getPackageName());
				
				
				try {

					
					request.setURI(new URI(baseURL));
					response = client.execute(request);
					entity = response.getEntity();
					final String result = EntityUtils.toString(entity);
					final JSONObject json = new JSONObject(result);
					
					// A missing posterVersion counts as 0.
					final int posterversion = json.optInt("posterVersion", 0);
					
					updateContent = mApp.validatePosters(posterversion);

					// The new VideoPlist replaces the app's current one as soon as the JSON
					// parses.
					final VideoPlist plist = new VideoPlist(json, getApplicationContext());
					if (plist != null) {
						mApp.mVideoPlist = plist;
					}

				} catch (final Exception exception) {
					// Any failure in the request or the parsing becomes one RuntimeException,
					// which the outer catch turns into marker 0.
					throw new RuntimeException("Web Service Failure");
				} finally {
					// The entity is consumed in every case so the connection is released; errors
					// while consuming it are ignored.
					try {
						if (entity != null) {
							entity.consumeContent();
						}
					} catch (final IOException e) {
					}
				}

				// More-apps validation and saving run only after a successful fetch.
				mApp.validateMoreApps();
				mApp.saveVideoPlist(updateContent);
				
			} catch (Exception e) {
				e.printStackTrace();
				return "" + marker;
			}
			return null;
		}
		
		/**
		 * The status dialog is always removed. On failure the network error dialog finishes the
		 * activity once acknowledged, and the more-apps button is still shown if the app already
		 * reports more apps.
		 */
		@Override
		protected void onPostExecute(String error) {
			removeDialog(DIALOG_STATUS);

			if (error != null) {
				netErrorMsg(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
			if (mApp.bHasMoreApps) {
				mMoreAppsButton.setVisibility(View.VISIBLE);
			}
		}
	}
}
