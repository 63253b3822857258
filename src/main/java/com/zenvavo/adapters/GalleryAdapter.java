/*
 * Adapts a list of image file paths for a grid: each cell is an ImageView that fills the column
 * width at 90 dp high, cropped to fill, showing the file decoded from its path. The list is used
 * as given, not copied, so changes to it appear after notifyDataSetChanged.
 */
package com.zenvavo.adapters;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenvavo.utils.UiUtils;

import java.util.ArrayList;

/**
 * Grid cells showing the thumbnail images at the given paths.
 */
public class GalleryAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final ArrayList<String> mThumbs;

    public GalleryAdapter(Activity activity, ArrayList<String> thumbs) {
        mActivity = activity;
        mThumbs = thumbs;
    }

    @Override
    public int getCount() {
        return mThumbs.size();
    }

    @Override
    public Object getItem(int position) {
        return mThumbs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when the grid offers one, so only the bitmap is set again; a
        // path that cannot be decoded gives a null bitmap and leaves the cell blank.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(mActivity);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    UiUtils.dipToPx(mActivity, 90)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setImageBitmap(BitmapFactory.decodeFile(mThumbs.get(position)));
        return imageView;
    }
}
