/*
 * Shows a grid of set posters and opens the scene picker for the tapped set. onCreate covers the
 * screen with a progress view and deletes files from the data folder and its result subfolder on a
 * worker thread. It then moves to the UI thread, where it builds one bordered, titled bitmap per
 * video list entry, saves each one to the posters folder and binds the list to the grid.
 * mCreatingImages stays true until the grid is bound, and the info and gallery buttons ignore
 * clicks while it is set. The tapped grid position is passed to SceneSelectActivity as the set
 * index.
 */
package com.zenvavo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.helpers.ResourceManager;
import com.zenvavo.objects.VideoList;
import com.zenvavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class SetSelectActivity extends BaseActivity {
	private ImageAdapter mImageAdapter;
	/**
	 * Source poster paths, added by createImages in the same order as mImageBitmaps.
	 */
	private ArrayList<String> mImageNames;
	/**
	 * The list the adapter reads, by reference. createImages fills it before the adapter is built.
	 * An entry can be null because createCategoryImage passes on whatever
	 * Utils.makeBitmapFromFileID returns.
	 */
	private ArrayList<Bitmap> mImageBitmaps;
	private Button mBackButton;
	private Button mInfoButton;
	private Button mShareButton;
	private Button mGalleryButton;
	private TextView mTitleBar;

	private RelativeLayout mProgress = null;
	/**
	 * True from onCreate until the grid is bound on the UI thread. Both writes happen on the UI
	 * thread, so click handlers read a settled value.
	 */
	private boolean mCreatingImages;
	private App mApp;
	private GridView mGridView;
	/**
	 * Starts false in onCreate. When it is true, onDestroy ends the whole process.
	 */
	private boolean mNeedExit;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_set_select );

		mNeedExit      = false;
		mImageNames     = new ArrayList<>();
		mImageBitmaps   = new ArrayList<>();
		mApp     = (App)this.getApplication();

		mTitleBar = (TextView)findViewById( R.id.topbar );
		mTitleBar.setTypeface( mApp.appFont );

		mProgress = (RelativeLayout)this.findViewById( R.id.progress_cover );
		// The cover stays visible until the grid is bound, so the user sees progress while the
		// files are deleted and the posters are drawn.
		mProgress.setVisibility( View.VISIBLE );
		mCreatingImages = true;

		mBackButton = (Button) findViewById( R.id.back_button );
		mBackButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				onBackPressed();
			}
		});

		mInfoButton = (Button) findViewById( R.id.info_button );
		mInfoButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if( mCreatingImages == false ) { 
					Intent i = new Intent( SetSelectActivity.this, HelpActivity.class );
					i.setFlags(  Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
					startActivity( i );
				}
			}
		});

		mShareButton = (Button)findViewById( R.id.share_button );
		mShareButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Only the first appSharing entry is used, and its message and link are joined
				// with no separator.
				mShareHelper.share(mApp.mVideoPlist.appSharing.get(0).Subject,
						mApp.mVideoPlist.appSharing.get(0).Message + mApp.mVideoPlist.appSharing.get(0).AndroidLink);
			}
		});

		mGalleryButton = (Button)findViewById( R.id.gallery_button );
		// The view shown or hidden is button_gallery, not mGalleryButton. Which one is chosen
		// depends on how many files Utils.getFileCount reports in the video folder.
		View v = this.findViewById(R.id.button_gallery);
		int gallery_fc = Utils.getFileCount( ResourceManager.getVideoFolder( this ) );

		if(gallery_fc == 0 )
			v.setVisibility( View.GONE );
		else {
			v.setVisibility( View.VISIBLE );
			mGalleryButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {

					if( mCreatingImages == false ) {
						Intent i = new Intent( SetSelectActivity.this, GalleryActivity.class );
						i.setFlags(  Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
						startActivity( i );
					}
				}
			});
			// The button stays unclickable until the grid is bound, where setClickable(true) is
			// called. The listener also checks mCreatingImages.
			mGalleryButton.setClickable( false );
		}

		// Clear old files in the background, then build the poster grid on the UI thread
		Thread gridthread = new Thread( new Runnable() {
			@Override
			public void run() {
				try {
					// Deletion errors are swallowed so that the grid is still built.
					deleteAllFiles();
				} catch (Exception e ) {
				}
				// Poster drawing and adapter setup start only after deletion has finished. Both
				// run on the UI thread because they touch views.
				runOnUiThread( new Runnable() {

					@Override
					public void run() {
						createImages( SetSelectActivity.this, 1 );                  

						mGridView = (GridView) findViewById( R.id.gridView1 );	
						mImageAdapter = new ImageAdapter( SetSelectActivity.this, R.layout.listitem_image, mImageBitmaps );

						mGridView.setAdapter( mImageAdapter );
						mGridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick( AdapterView<?> arg0, View view,
									int position, long id ) {
								Intent i = new Intent( SetSelectActivity.this, SceneSelectActivity.class );
								// Cells are created one per videoList entry in list order, so the
								// position is that entry's index. For example, the third cell
								// sends SELECTED_SET = 2.
								i.putExtra( "SELECTED_SET", position ); 
								i.setFlags(  Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
								startActivity( i ); 
							}
						});
						mGalleryButton.setClickable( true );
						// The adapter already holds the filled list. This refresh only makes sure
						// the grid redraws with it.
						mImageAdapter.notifyDataSetChanged();
						mCreatingImages = false;
						mProgress.setVisibility( View.INVISIBLE );
					}
				});
			}
		});
		gridthread.start();
	} 

	/**
	 * Backs the grid with the shared bitmap list. The count is the list size, and each cell shows
	 * the bitmap at its position.
	 */
	public class ImageAdapter extends BaseAdapter {  
		private Context context;
		private final ArrayList<Bitmap> mImages;
		private int resid;

		public ImageAdapter( Context _context, int _resid, ArrayList<Bitmap> _images  ) {
			context = _context;
			resid = _resid;
			mImages = _images;
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem( int position ) {
			return null;
		}

		@Override
		public long getItemId( int position ) {
			return 0;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {

			View grid = convertView;
			// A recycled cell is reused as it is. Only its image is replaced below.
			if( grid == null ) {
				LayoutInflater li = getLayoutInflater();
				grid = li.inflate( resid, null );
			}
			ImageView imageView = (ImageView) grid.findViewById( R.id.image_view );
			imageView.setImageBitmap( mImages.get( position ) );

			return grid;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A screen view is sent on every resume, not only when the activity is first created.
		Tracker t = mApp.getTracker();
		t.setScreenName( "Set Screen" );
		t.send( new HitBuilders.ScreenViewBuilder().build() );
	}

	/**
	 * Does nothing when hasSets is false, which leaves the grid empty. For each entry with
	 * posterName "a", it reads <data folder>rawposters/a.png and writes <posters folder>a.png.
	 */
	public void createImages( Context _context, int type ) {
		if( mApp.mVideoPlist.hasSets ) {
			for( VideoList vl : mApp.mVideoPlist.videoList ) {
				String src = ResourceManager.getDataFolder( this ) + "rawposters/" + vl.posterName + ".png" ;
				mImageNames.add( src );	
				String dest = ResourceManager.getVideoPostersFolder( this ) + vl.posterName + ".png" ;

				Bitmap bmp = createCategoryImage( this, src, dest, vl.title );
				mImageBitmaps.add( bmp );
			}
		}
	}

	public boolean fileExists( String fullPath ) {
		File file = new File( fullPath );
		return file.exists();
	}

	/**
	 * Decodes the source file, draws an 8-pixel white border with the title, and saves the result
	 * to _destFile. If decoding yields null, nothing is saved and null is returned.
	 */
	public static Bitmap createCategoryImage( Context _context, String _sourceFile, String _destFile, String title ) {
		Bitmap bmp = Utils.makeBitmapFromFileID( _sourceFile );
		if( bmp != null ) {
			bmp = Utils.addWhiteBorderWithTitle( _context, bmp, 8, false, 0, title );
			Utils.saveBitmapToSD( bmp, _destFile );
		}
		return bmp;
	}	

	/**
	 * Reads the image from the app's assets, not from a file path, adds a 7-pixel border with an
	 * empty title, and saves it to _resFile.
	 */
	public static void copyWithWhiteBorder( Context _context, String _sourceFile, String _resFile ) {
		Bitmap bmp = Utils.getBitmapFromAsset( _context, _sourceFile );
		Utils.saveBitmapToSD( Utils.addWhiteBorder( _context, bmp, 7, false, 0, "" ), _resFile );
	}

	/**
	 * Runs two passes, first over the data folder and then over its result subfolder, deleting
	 * each path that Utils.getAllFiles returns. The return value of each delete is ignored.
	 */
	private void deleteAllFiles() {
		ArrayList<String> files = Utils.getAllFiles( ResourceManager.getDataFolder( this ) );
		if( files.size() > 0 )
			for( int i = 0; i < files.size(); i++ ) {
				File fil = new File( files.get( i ) );
				fil.delete();
			}

		files = Utils.getAllFiles( ResourceManager.getDataFolder( this ) + "result/" );
		if( files.size() > 0 )
			for( int i = 0; i < files.size(); i++ ) {
				File fil = new File( files.get( i ) );
				fil.delete();
			}
	}

	/**
	 * Deletes each file that Utils.getAllFiles lists in the posters folder, the same folder that
	 * createImages writes into.
	 */
	public static void deletePosters( Context _context ) {
		ArrayList<String> files = Utils.getAllFiles( ResourceManager.getVideoPostersFolder( _context ) );
		if( files.size() > 0 )
			for( int i = 0; i < files.size(); i++ ) {
				File fil = new File( files.get( i ) );
				fil.delete();
			}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only when mNeedExit is set does this end the process, after running pending finalizers.
		if(  mNeedExit  ) {
			getIntent().setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			System.runFinalization();
			System.exit( 0 );
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println( "pause" );
		// Music stops whenever this screen is paused, including when it opens another activity.
		App.stopMusic();
	}
}
