/*
 * Shows a list of MoreAppItem entries as rows: each row is inflated from a layout or reused,
 * filled with the item's app name and details text, and given an image fetched through an
 * ImageDownloader with its disk cache turned on. The rows and count come from the list passed to
 * the constructor, not from ArrayAdapter's own storage. finalizeAdapter hands shutdown on to the
 * loader.
 */
package com.zenvavo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavo.R;
import com.zenvavo.utils.MoreAppItem;
import com.onix.android.imagedownloader.ImageDownloader;

import java.util.ArrayList;

public class MoreAppAdapter extends ArrayAdapter<MoreAppItem>
{
	private Activity mActivity = null;
	private ArrayList<MoreAppItem> mItems = null;
	private LayoutInflater inflater = null;
	private ImageDownloader mLoader = null;
	public MoreAppAdapter(final Activity _activity, final ArrayList<MoreAppItem> _items)
	{
		// The superclass gets resource 0 and no items, so its own item list stays empty and
		// getCount has to be overridden to read mItems.
		super(_activity, 0);
		mActivity = _activity;
		mItems = _items;
		mLoader = new ImageDownloader(mActivity);
		mLoader.enableDiskCache(true);
		inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int rowResource = R.layout.more_app_adapter;
		View v = convertView;

		// A recycled row is reused as it is; a new one is inflated only when the list has none to
		// offer.
		if (v == null)
			v = inflater.inflate(rowResource, null);

		TextView topText = (TextView) v.findViewById(R.id.text_top);
		TextView bottomText = (TextView) v.findViewById(R.id.text_bottom);
		ImageView imgview = (ImageView) v.findViewById(R.id.image);
		
		topText.setText(mItems.get(position).getAppname());
		bottomText.setText(mItems.get(position).getDetails());
		mLoader.loadImage(imgview, mItems.get(position).getImage(), 2);
		
		return v;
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
			// Any failure while shutting down the loader is printed and swallowed, so callers
			// never see an exception.
			ex.printStackTrace();
		}
	}
	
	

}
