/*
 * Plays a finished video file whose path arrives in the intent extra PREFS_VIDEO_RESULT_PATH, and
 * offers to share it. If the extra is missing, the activity finishes itself roughly 100 ms later.
 * Each onResume creates a new MediaPlayer and schedules its preparation 1000 ms later on the main
 * handler. playVideo cancels that pending preparation and prepares the player itself, and onPause
 * releases the player. Sharing pauses playback, registers the file with MediaStore and sends the
 * returned URI through a chooser.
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
import android.widget.ImageButton;

import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.helpers.SPHelper;

import java.io.File;

public class ShowVideoActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * Comes from the intent extras or from the saved instance state. It is the data source for
	 * every prepare.
	 */
	private String mResultVideo;
	private ImageButton  mRewindButton;
	private ImageButton mPlayButton;
	private ImageButton mPlayLargeButton;
	private ProgressDialog mProgress = null;
	private SurfaceView mVideoView;
	private SurfaceHolder mSurfaceHolder;
	private Button mBackButton;
	private Button mShareButton;
	private SPHelper mSPHelper;
	private Thread mThread;
	private MediaPlayer mMediaPlayer;
	/**
	 * Created with the activity on the main thread, so its runnables run on the UI thread.
	 * playVideo clears everything it has pending.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.activity_show_video );

		mSPHelper = new SPHelper( this );

		try {
			// A missing extras bundle throws here too and is handled the same way as a missing
			// path.
			mResultVideo = this.getIntent().getExtras().getString( "PREFS_VIDEO_RESULT_PATH" );
			if(mResultVideo == null) 
				throw new Exception();	
		} catch( Exception e ) { 
			// finish is called from onPostExecute on the UI thread after a 100 ms background
			// sleep. onCreate still goes on to wire up the buttons below.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground( Void... params ) {
					try {
						Thread.sleep( 100 );
					} catch( InterruptedException e ) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute( Void result ) {					
					ShowVideoActivity.this.finish();
				}
			}.execute();	
		}

		mBackButton = (Button) this.findViewById( R.id.back_button );
		mBackButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				onBackPressed();
			}
		});

		mRewindButton = (ImageButton) this.findViewById( R.id.show_rewind );
		mRewindButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				try {
					// Seeks to the 100 ms mark and does not change whether the player is playing.
					// If the player has already been released, the exception is only printed.
					mMediaPlayer.seekTo( 100 );
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		});

		mPlayLargeButton = (ImageButton) this.findViewById( R.id.show_play_large );
		mPlayLargeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) { 
				// The large button stays hidden during playback. The completion listener and
				// shareVideo show it again.
				mPlayLargeButton.setVisibility( View.INVISIBLE );
				playVideo();
			}
		});

		mPlayButton = (ImageButton) this.findViewById( R.id.show_play );
		mPlayButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {   
				mPlayLargeButton.setVisibility( View.INVISIBLE );
				playVideo();
			}
		});

		mShareButton = (Button) this.findViewById( R.id.share_movie_button );
		mShareButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {   
				shareVideo();
			}
		});
	}

	/**
	 * The player may already be prepared by onResume, so it is reset before setDataSource is
	 * called again. Reset failures, for example on a released player, are ignored. onResume's
	 * pending preparation is dropped, since it would reset the playing player.
	 */
	private void playVideo() {
		mHandler.removeCallbacksAndMessages( null );
		try {
			mMediaPlayer.reset();
		} catch( Exception e1 ) {
		}
		try {
			mMediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
			mMediaPlayer.setDisplay( mSurfaceHolder );
			try {
				mMediaPlayer.setDataSource( mResultVideo   );
				mMediaPlayer.prepare();
				mMediaPlayer.seekTo( 100 );

				//This will be true if the sdk api is less than 11 ( non honeycomb )
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
					mMediaPlayer.start();
					mMediaPlayer.seekTo( 100 );
					// On these versions the posted pause stops playback one second after this
					// call.
					mPlayLargeButton.postDelayed( new Runnable() {
						@Override
						public void run() {
							try {
								mMediaPlayer.pause();
							} catch( Exception e1 ) {
							}
						}
					}, 1000 );
				}

				mSPHelper.getFromPrefsBoolean( "PREFS_SOUND_DISABLE" );
			} catch( IllegalArgumentException e ) {
				e.printStackTrace();

			} catch( IllegalStateException e ) {
				e.printStackTrace();

			} catch( Exception e ) {
				e.printStackTrace();
			}
			// This is reached even when a call in the inner try threw, because those catches only
			// print. Any error from start lands in the outer catch.
			mMediaPlayer.start();
			mMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion( MediaPlayer mp ) {
					// The completion callback touches a view, so its work is posted to the UI
					// thread. The video is rewound to 0 and paused, ready to play again.
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							try {
								mMediaPlayer.seekTo( 0 );
								mPlayLargeButton.setVisibility( View.VISIBLE );
								mMediaPlayer.pause();
							} catch( Exception e2 ) { }
						}
					});
				}
			});
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Music is stopped and marked paused only when the sound-disable preference is false.
			if( new SPHelper( this ).getFromPrefsBoolean( "PREFS_SOUND_DISABLE" ) == false ) {
				App.mSoundPaused = true;
				if( App.mPlayer != null )
					App.stopMusic();
			}

			mPlayLargeButton.setVisibility( View.VISIBLE );
			mVideoView = ( SurfaceView ) this.findViewById( R.id.show_video_view );

			mSurfaceHolder = mVideoView.getHolder();
			mSurfaceHolder.addCallback( this );
			mSurfaceHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );

			// A new player is made on each resume because onPause released the previous one.
			mMediaPlayer = new MediaPlayer();
			// Preparation runs 1000 ms later on the main thread. Pressing play before then makes
			// playVideo drop it, and reset and prepare the player itself.
			mHandler.postDelayed( new Runnable() {
				@Override
				public void run() {
					try {
						// The player is reset only if it is already playing. A fresh, idle player
						// goes straight to setup.
						if( mMediaPlayer.isPlaying() ) {
							mMediaPlayer.reset();
						}
						mMediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
						mMediaPlayer.setDisplay( mSurfaceHolder );
						mMediaPlayer.setDataSource( mResultVideo   );
						mMediaPlayer.prepare();
						mMediaPlayer.seekTo( 0 );
						mSPHelper.getFromPrefsBoolean( "PREFS_SOUND_DISABLE" );
					} catch( IllegalArgumentException e ) {
						e.printStackTrace();
					} catch( IllegalStateException e ) {
						e.printStackTrace();
					} catch( Exception e ) {
						e.printStackTrace();
					}
				}
			}, 1000 ); 
		} catch( Exception f ) { }
	}

	/**
	 * The surface callbacks do nothing. The display is handed to the player directly from
	 * mSurfaceHolder.
	 */
	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width,
			int height ) {
	}

	@Override
	public void surfaceCreated( SurfaceHolder holder ) { }

	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) { }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			mMediaPlayer.release();	
			if( mProgress != null && mProgress.isShowing() ) {
				mProgress.dismiss();
				mProgress = null;
			}
			if( mThread != null ) {
				mThread.interrupt();
				mThread = null;
			}

		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			App.stopMusic();
			// The released player cannot be used again until onResume creates a new one. Until
			// then, calls such as rewind throw and are caught.
			mMediaPlayer.release();
			if( mProgress != null && mProgress.isShowing() ) {
				mProgress.dismiss();
				mProgress = null;
			}
			if( mThread != null ) {
				mThread.interrupt();
				mThread = null;
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	private void shareVideo() {
		try {
			// Pausing a released player throws here; the exception is printed and the dialog is
			// still shown.
			mMediaPlayer.pause();
		} catch( Exception e ) {
			e.printStackTrace();
		} 
		mPlayLargeButton.setVisibility( View.VISIBLE );
		AlertDialog.Builder alert = new AlertDialog.Builder( this );

		alert.setTitle( getResources().getString( R.string.output_dialog_share_title ) );
		alert.setMessage( getResources().getString( R.string.output_dialog_share_text ) );

		alert.setPositiveButton( "Share Video", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int id ) {

				File videoFile  = new File( mResultVideo );

				// The initial capacity matches the four columns set below.
				ContentValues content = new ContentValues( 4 );
				content.put( MediaStore.Video.VideoColumns.TITLE, getResources().getString( R.string.output_mail_title ) );
				// MediaStore expects seconds, so the milliseconds are divided by 1000. For
				// example, 1,000,000,000,000 ms becomes 1,000,000,000.
				content.put( MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000 );
				content.put( MediaStore.Video.Media.MIME_TYPE, "video/mp4" );
				content.put( MediaStore.Video.Media.DATA, videoFile.getAbsolutePath() );

				ContentResolver resolver = getContentResolver();
				// The content URI returned for the new MediaStore row is what the receiving app
				// gets as EXTRA_STREAM.
				Uri uri = resolver.insert( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content );
				Intent sharingIntent = new Intent( android.content.Intent.ACTION_SEND ); 
				sharingIntent.setType( "video/mp4" );
				sharingIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, getResources().getString( R.string.output_mail_title ) ); 
				sharingIntent.putExtra( Intent.EXTRA_STREAM, uri );
				sharingIntent.putExtra( android.content.Intent.EXTRA_TEXT, 
						Html.fromHtml( getResources().getString( R.string.output_mail_text  ) ) );
				startActivity( Intent.createChooser( sharingIntent, "Email:" ) );		
			}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		// The path is saved under the same key as the intent extra, so both sources use a single
		// name.
		outState.putString( "PREFS_VIDEO_RESULT_PATH", mResultVideo );
		super.onSaveInstanceState( outState );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
		// This runs after onCreate and overwrites the path that onCreate read from the intent.
		if( savedInstanceState != null )
			mResultVideo = savedInstanceState.getString( "PREFS_VIDEO_RESULT_PATH" );
	}
}
