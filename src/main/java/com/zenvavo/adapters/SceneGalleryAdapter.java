/*
 * Supplies poster images for a Gallery: each VideoFile in the caller's list becomes an ImageView
 * of a fixed 140 by 210 dp size, stretched to fill. Its image is loaded by an ImageDownloader from
 * a path built from the poster name. As in the app list adapter, the count comes from the list
 * passed in, and finalizeAdapter shuts the loader down.
 */
package com.zenvavo.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenvavo.utils.UiUtils;
import com.zenvavo.utils.VideoFile;
import com.onix.android.imagedownloader.ImageDownloader;

import java.util.ArrayList;

public class SceneGalleryAdapter extends ArrayAdapter<VideoFile>
{
	private String BASE_POSTERS_PATH = "videos/posters/";
	private Activity mActivity = null;
	private ArrayList<VideoFile> mItems = null;
	private ImageDownloader mLoader = null;
	private int mImageWidth;
	private int mImageHeight;

	public SceneGalleryAdapter(final Activity _activity, final ArrayList<VideoFile> _items)
	{
		super(_activity, 0);
		mActivity = _activity;
		mItems = _items;
		mLoader = new ImageDownloader(mActivity);
		// The dp sizes are converted to pixels once here, so every gallery cell gets the same
		// pixel size.
		mImageWidth = UiUtils.dipToPx(mActivity, 140);
		mImageHeight = UiUtils.dipToPx(mActivity, 210);
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The recycled view can be cast straight to ImageView because this adapter only ever
		// creates ImageViews.
		ImageView imgView = (ImageView) convertView;
		
		if (imgView == null)
		{
			imgView = new ImageView(mActivity);

			// Set the width & height of each gallery item
			imgView.setLayoutParams(new Gallery.LayoutParams(mImageWidth, mImageHeight));

			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		String path = mItems.get(position).getPosterName();
		// For example, the poster name "intro" loads "videos/posters/intro.png".
		mLoader.loadImage(imgView, BASE_POSTERS_PATH + path + ".png", 5);
		return imgView;
	}

	public void finalizeAdapter()
	{
		try
		{
			if (mLoader != null)
				mLoader.finalizeLoader();
		}
		catch (Exception ex)
		{
			// Failures are printed and swallowed.
			ex.printStackTrace();
		}
	}
	
	

}
