/*
 * Shows a grid of thumbnails of camera videos that are at least four seconds long. Choosing one
 * crops it to the app's video size and opens EditTimingActivity with the crop and the VideoFile
 * passed in. onCreate requires that VideoFile extra and finishes the activity when it is missing.
 * When it is present, a background thread builds mThumbs and then posts the grid setup to the UI
 * thread. Each mThumbs entry is a video path with ".jpg" appended, and onItemClick strips that
 * suffix to get the video back. mProgress is shared by loading, conversion and onDestroy, and each
 * clears it after dismissing.
 */
package com.zenvavo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.adapters.GalleryAdapter;
import com.zenvavo.ffmpeg.VideoProcessor;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.utils.Utils;
import com.zenvavo.utils.VideoFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyVideosActivity extends Activity implements AdapterView.OnItemClickListener {
	private ArrayList<String> mThumbs;

	private GridView mGalleryView;
	private Button mScenesButton;
	private VideoFile mCurrentVideo;

	private ProgressDialog mProgress = null;
	private int whichSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_videos);
		Intent aIntent = getIntent();
		whichSet = aIntent.getIntExtra("SELECTED_SET", -1);
		try {
			mCurrentVideo = (VideoFile) getIntent().getSerializableExtra("PREFS_SELECTED_VIDEO");
			if (mCurrentVideo == null) {
				throw new Exception();
			}
		} catch (Exception e1) {
			// Without a video the activity finishes about 100 ms later, not at once. onCreate
			// stops here, so the thumbnail work below does not start.
			new AsyncTask<Void, Void, Void>() {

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
					MyVideosActivity.this.finish();
				}
			}.execute();
			return;
		}

		mThumbs = new ArrayList<String>();
		// An indeterminate, non-cancelable dialog that loadVideosList dismisses once the grid is
		// filled.
		mProgress = ProgressDialog.show(this, "", MyVideosActivity.this.getResources().getString(R.string.my_videos_thumbnails), true, false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// mThumbs is complete before loadVideosList gives it to the adapter, so the grid
				// never sees a half-built list.
				createThumbs();
				loadVideosList();

			}
		}).start();

	}

	private void createThumbs() {

		ArrayList<String> videos = Utils.getCameraVideos(ResourceManager.getCameraVideoFolder());
		for (int i = 0; i < videos.size(); i++) {

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();

			long duration;
			try {
				retriever.setDataSource(videos.get(i));
				String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				retriever.release();

				// Milliseconds become whole seconds: "3999" gives 3 and is skipped below, while
				// "4000" gives 4 and is kept.
				duration = Long.parseLong(time) / 1000;
			} catch (Exception e) {
				// A video the retriever cannot open, or one without a length, is not listed.
				continue;
			}
			// For 3725 seconds this gives 1 hour, 2 minutes and 5 seconds.
			long hours = duration / 3600;
			long minutes = (duration - hours * 3600) / 60;
			long seconds = duration - (hours * 3600 + minutes * 60);

			if (duration >= 4) {
				VideoProcessor.getThumbnailFromFile(this, videos.get(i));
				// The ".jpg" suffix recorded here is what onItemClick removes to find the video
				// again.
				mThumbs.add(videos.get(i) + ".jpg");
			}
		}
	}

	private void loadVideosList() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mGalleryView = (GridView) findViewById(R.id.my_videos_gridview);
				mGalleryView.setOnItemClickListener(MyVideosActivity.this);

				GalleryAdapter resourcesAdapter = new GalleryAdapter(MyVideosActivity.this, mThumbs);
				mGalleryView.setAdapter(resourcesAdapter);

				// Clearing the field keeps onDestroy from dismissing the same dialog a second
				// time.
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
					mProgress = null;
				}
			}
		});

	}

	@Override
	public void onItemClick(final AdapterView<?> item, final View view, final int position, final long id) {
		if (item == mGalleryView) {
			mProgress = ProgressDialog.show(this, "", getResources().getString(R.string.my_videos_processing), true, false);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// thumbnail path minus its ".jpg" suffix is the video path
					String videoURL = mThumbs.get(position);
					// Drops the last four characters, so "/v/a.mp4.jpg" becomes "/v/a.mp4".
					videoURL = videoURL.substring(0, videoURL.length() - 4);

					try {
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						retriever.setDataSource(videoURL);
						// The first frame's size serves as the source dimensions for the crop; if
						// no frame comes back, the error dialog is shown instead.
						Bitmap bmp = retriever.getFrameAtTime();
						retriever.release();
						int videoWidth = bmp.getWidth();
						int videoHeight = bmp.getHeight();

						// The output name carries the current time down to the second.
						String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
						String resultVideo = ResourceManager.getDataFolder(MyVideosActivity.this) + "output_" + timeStamp + ".mp4";
						// The target size comes from static fields in Utils.
						int width = Utils.mVideoWidth;
						int height = Utils.mVideoHeight;
						VideoProcessor.cropAspectVideo2(MyVideosActivity.this, videoURL, resultVideo, videoWidth, videoHeight, width, height);

						Intent intent = new Intent(MyVideosActivity.this, EditTimingActivity.class);
						intent.putExtra("PREFS_SELECTED_VIDEO", mCurrentVideo);
						intent.putExtra("PREFS_VIDEO_PATH", resultVideo);
						startActivity(intent);
						// Finishing after the editor starts means going back does not return to
						// this grid.
						MyVideosActivity.this.finish();
					} catch (Exception e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AlertDialog.Builder alert = new AlertDialog.Builder(MyVideosActivity.this);
								alert.setTitle(getResources().getString(R.string.my_videos_dialog_error));
								alert.setMessage(getResources().getString(R.string.my_videos_dialog_error_conversion));
								alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
								AlertDialog alertDialog = alert.create();
								alertDialog.show();
							}
						});
					} finally {
						// Runs after both success and failure, and the dismissal is posted to the
						// UI thread because this code runs on the worker thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (mProgress != null && mProgress.isShowing()) {
									mProgress.dismiss();
									mProgress = null;
								}
							}
						});

					}
				}
			}).start();

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Music stops whenever this screen is paused.
		App.stopMusic();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed with the screen, for example on rotation while the thumbnails still load.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
}
