/*
 * Static Android helpers for listing data-folder files by extension, decoding and saving bitmaps,
 * composing poster images, reworking PNG frame sequences, choosing camera sizes, building request
 * URLs, deleting folders and playing a preview video. Shared state ties several of them together.
 * initSupportedVideoSize fills mVideoWidth and mVideoHeight, which resizeImages, getZipUrl and
 * getVideoDimensionsString then read, so it must run first. Until it runs, resizeImages returns at
 * once and the URL and string carry zeros. Every poster drawing helper draws with the one static
 * mPaint and sets only some of its properties, so the order of calls decides how later text and
 * banners look.
 */
package com.zenvavo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.ffmpeg.VideoProcessor;
import com.zenvavo.helpers.LoggerHelper;
import com.zenvavo.helpers.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Utils {
	
	
	/**
	 * Poster states passed to combineBitmaps. The single-poster variant treats any value other
	 * than FREE_DOWNLOAD and BUY_VIDEO as installed. The two-poster variant treats any value other
	 * than FREE_DOWNLOAD like BUY_VIDEO.
	 */
	public static final int FREE_DOWNLOAD = 0;
	public static final int BUY_VIDEO = 1;
	public static final int INSTALLED = 2;
	
	/**
	 * Preview size chosen by initSupportedVideoSize. It stays 0 when no camera or preview size is
	 * found.
	 */
	public static int mPreviewWidth = 0;
	public static int mPreviewHeight = 0;
	
	/**
	 * Target video size chosen by initSupportedVideoSize. resizeImages skips all work while either
	 * value is 0, and getZipUrl sends these values as w and h.
	 */
	public static int mVideoWidth = 0;
	public static int mVideoHeight = 0;
	
	/**
	 * Stateless comparator shared by both camera size pickers, which sort with it before scanning.
	 */
	public static TypeCompare mtypeCompare = new TypeCompare();
	
	/**
	 * Baseline distance from the bottom edge, used by drawCategoryTitle.
	 */
	final static int bottomPadding = 36;
	
	/**
	 * One Paint reused by every draw helper. Each helper sets only what it needs, so the rest
	 * carries over from the previous call. drawNumber leaves stroke width unset, and
	 * drawIncludedGraphic leaves the style unset.
	 */
	private static Paint mPaint = new Paint();
	
	/**
	 * Creates the directory first so that a missing folder gives an empty list. It returns
	 * absolute paths of plain files only, skipping subdirectories, in whatever order the file
	 * system lists them.
	 */
	public static ArrayList<String> getAllFiles(final String _path)
	{
		ArrayList<String> mList = new  ArrayList<String>();
		File home = new File(_path);
		home.mkdirs();
		if (home.listFiles().length > 0) {
			for (File file : home.listFiles()) {
				if(!file.isDirectory())
					mList.add(file.getAbsolutePath());
			}
		}
		
		return mList;
	}
	
	/**
	 * Same pattern as getAllFiles, keeping only names ending in ".jpg" or ".JPG".
	 */
	public static ArrayList<String> getThumbsList(final String _path)
	{
		ArrayList<String> mList = new  ArrayList<String>();
		File home = new File(_path);
		home.mkdirs();
		if (home.listFiles(new JPGFilter()).length > 0) {
			for (File file : home.listFiles(new JPGFilter())) {
				mList.add(file.getAbsolutePath());
			}
		}
		
		return mList;
	}
	
	/**
	 * Counts every entry, subdirectories included, and returns 0 when the path is missing or is
	 * not a directory. Unlike the list helpers, it does not create the folder.
	 */
	public static int getFileCount(String path)
	{
		File home  = new File(path);
		if(home.exists() && home.isDirectory())
			return home.listFiles().length;
		
		return 0;
	}
	
	/**
	 * Lists .mp4 and .3gp files, in lower or upper case, after creating the folder if needed.
	 */
	public static ArrayList<String> getCameraVideos(final String _path)
	{
		ArrayList<String> mList = new  ArrayList<String>();
		File home = new File(_path);
		home.mkdirs();
		if (home.listFiles(new CameraVideoFilter()).length > 0) {
			for (File file : home.listFiles(new CameraVideoFilter())) {
				mList.add(file.getAbsolutePath());
			}
		}
		return mList;
	}

	/**
	 * PNG frame listing used by addNullImage, resizeImages and removeHalfImages. The folder is
	 * created if absent.
	 */
	public static ArrayList<String> getPNGList(final String _path)
	{
		ArrayList<String> mList = new  ArrayList<String>();
		File home = new File(_path);
		home.mkdirs();
		if (home.listFiles(new PNGFilter()).length > 0) {
			for (File file : home.listFiles(new PNGFilter())) {
				mList.add(file.getAbsolutePath());
			}
		}
		
		return mList;
	}
	
	/**
	 * Lists files ending in ".pp" or ".PP", which renameBackAllImages turns back into their names
	 * without that suffix.
	 */
	public static ArrayList<String> getPPList(final String _path)
	{
		ArrayList<String> mList = new  ArrayList<String>();
		File home = new File(_path);
		home.mkdirs();
		if (home.listFiles(new PPFilter()).length > 0) {
			for (File file : home.listFiles(new PPFilter())) {
				mList.add(file.getAbsolutePath());
			}
		}
		
		return mList;
	}
	
	/**
	 * Scales with filtering to the exact size given, ignoring aspect ratio. Unlike
	 * getResizedBitmap, the source bitmap is left as it is.
	 */
	public static Bitmap resizeTo(Bitmap _bit, int _w, int _h)
	{
		return Bitmap.createScaledBitmap(_bit, _w, _h, true);
	}
	
	/**
	 * fileId is a file path. It returns null when the file cannot be opened, since
	 * FileNotFoundException is an IOException, or when BitmapFactory cannot decode it. The stream
	 * is closed in every case.
	 */
	public static Bitmap makeBitmapFromFileID(String fileId)
	{
		Bitmap bitmap = null;
		FileInputStream iStream = null;
		try {
			iStream = new FileInputStream(fileId);
			bitmap = BitmapFactory.decodeStream(iStream);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if( iStream != null){
					iStream.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Returns null when the asset cannot be opened or decoded. The I/O error is swallowed without
	 * logging.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName) 
	{
		AssetManager assetManager = context.getAssets();

		
		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
		}
		
		return bitmap;
	}
	
	/**
	 * Same body as getBitmapFromAsset: decode a named asset, or null on failure.
	 */
	public static Bitmap getAddFromAssets(Context context, String strName) 
	{
		AssetManager assetManager = context.getAssets();

		
		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
		}
		
		return bitmap;
	}
	
	/**
	 * Writes JPEG data whatever extension _filename has. Write errors are printed, not thrown, and
	 * a null bitmap is only logged.
	 */
	public static void saveBitmapToSD(Bitmap _bitmap, String _filename)
	{
		if(_bitmap != null){
			File file = new File(_filename);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole image is compressed into memory at quality 80 of 100 before the file is
			// opened, so the file is written in one call.
			_bitmap.compress(CompressFormat.JPEG, 80, baos);
			
			FileOutputStream f = null;
			try {
				f = new FileOutputStream(file);
				if(f != null){
					f.write(baos.toByteArray());
					f.flush();
					f.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch(IOException e){
				e.printStackTrace();
			} finally {
				// Closed here too, so a failed write leaves no stream open.
				IoUtils.close(f, null, null);
			}
			
		}
		else{
			LoggerHelper.e("","Bitmap == NULL");
		}

	}
	
	/**
	 * Places B immediately to the right of A, both aligned at the top. Both branches compute the
	 * same size: the summed widths and A's height. Any part of B below A's height is cut off.
	 * Inputs are not recycled.
	 */
	public static Bitmap combineBitmaps(Bitmap _bitmapA, Bitmap _bitmapB)
	{
		int width = 0;
		int height = 0;
		
		if(_bitmapA.getWidth() > _bitmapB.getWidth()){
			width = _bitmapA.getWidth() + _bitmapB.getWidth();
			height = _bitmapA.getHeight();
		}
		else{
			width = _bitmapA.getWidth() + _bitmapB.getWidth();
			height = _bitmapA.getHeight();
		}
		
		Bitmap resultBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas comboImage = new Canvas(resultBitmap);
		comboImage.drawBitmap(_bitmapA, 0, 0, null);
		comboImage.drawBitmap(_bitmapB, _bitmapA.getWidth(), 0, null);
		
		return resultBitmap;
	}
	
	/**
	 * Lays two posters side by side with a border around and between them. Poster files that fail
	 * to decode give null. For example, two 300x400 posters with border 10 give a 630x456 canvas:
	 * 300+300+30 wide, 400+20+36 high. The height follows only the first poster. The banner, title
	 * and grey outline are drawn on top. Both sources and the banner are then recycled, and the
	 * caller owns the result.
	 */
	public static Bitmap combineBitmaps(Context _context, String _sourceOne, String _sourceTwo, int _borderSize, int _posterState, String title)
	{
		Bitmap bipmapOne = makeBitmapFromFileID(_sourceOne);
		Bitmap bipmapTwo = makeBitmapFromFileID(_sourceTwo);
		
		if(bipmapOne == null || bipmapTwo == null)
			return null;
		
		Bitmap resultBitmapWithBorder = Bitmap.createBitmap((bipmapOne.getWidth() + bipmapTwo.getWidth() + _borderSize * 3),
				(bipmapOne.getHeight() + _borderSize * 2 + 36), bipmapOne.getConfig());
		
		Canvas canvas = new Canvas(resultBitmapWithBorder);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bipmapOne, _borderSize, _borderSize, null);
		canvas.drawBitmap(bipmapTwo, (_borderSize * 2) + bipmapOne.getWidth(), _borderSize, null);
		
		Bitmap banner;
		if(_posterState == FREE_DOWNLOAD){
			banner = BitmapFactory.decodeResource(_context.getResources(), R.drawable.free_download_2);
			
			// Keeps the banner's aspect ratio. A 600x150 banner has proportion 4, so on a 630-wide
			// canvas with border 10 it becomes 610x152.
			float proportion = (float) banner.getWidth() / banner.getHeight();
			int width = resultBitmapWithBorder.getWidth() - (_borderSize * 2);
			int height = (int) (width / proportion);
			// getResizedBitmap recycles the decoded banner when it rescales it, so banner now
			// refers to the new copy, which is recycled below.
			banner = getResizedBitmap(banner, width, height);
			// The banner's bottom edge sits 72 px above the canvas bottom, counted from the full
			// canvas height.
			canvas.drawBitmap(banner, _borderSize, resultBitmapWithBorder.getHeight() - height - 72, null );
		}
		else{
			banner = BitmapFactory.decodeResource(_context.getResources(), R.drawable.buy_pack_2);
			float proportion = (float) banner.getWidth() / banner.getHeight();
			int width = resultBitmapWithBorder.getWidth() - (_borderSize * 2);
			int height = (int) (width / proportion);
			banner = getResizedBitmap(banner, width, height);
			canvas.drawBitmap(banner, _borderSize, resultBitmapWithBorder.getHeight() - height - 72, null );
		}

		drawTitle(_context, canvas, resultBitmapWithBorder, title);
		// Drawn after the title so the outline stays on top. drawBorders switches mPaint to STROKE
		// itself, so it does not depend on the title's leftover settings.
		drawBorders(_context, canvas, resultBitmapWithBorder, _borderSize);

		// Sources are recycled only after every draw that reads them has run.
		bipmapOne.recycle();
		bipmapTwo.recycle();
		banner.recycle();
		
		return resultBitmapWithBorder;
	}
	
	/**
	 * _posterState is FREE_DOWNLOAD or BUY_VIDEO, and any other value (INSTALLED) is installed.
	 * Returns null if the poster file cannot be decoded.
	 * The included graphic is drawn last so it lies over the title and price.
	 */
	public static Bitmap combineBitmaps(Context _context, String _sourceOne, int _borderSize, int _posterState, boolean bNumber, int number, 
			String title, String price, boolean freeWithShare, boolean isSetPurchase)
	{
		Bitmap bipmapOne = makeBitmapFromFileID(_sourceOne);
		
		if(bipmapOne == null)
			return null;
		
		// The canvas is the poster plus borderSize on each side, in the poster's own pixel config.
		Bitmap resultBitmapWithBorder = Bitmap.createBitmap((bipmapOne.getWidth() + _borderSize * 2),
				(bipmapOne.getHeight() + _borderSize * 2), bipmapOne.getConfig());
		
		Canvas canvas = new Canvas(resultBitmapWithBorder);
		// Each branch fills the whole canvas with the state colour and then covers the middle with
		// the poster, so only the border strip keeps that colour. The state label is drawn near
		// the bottom edge.
		if(_posterState == FREE_DOWNLOAD){
			int fillColor = _context.getResources().getColor(R.color.poster_border_free);
			canvas.drawColor(fillColor);
			canvas.drawBitmap(bipmapOne, _borderSize, _borderSize, null);
			drawPrice(_context, canvas, resultBitmapWithBorder,_context.getString(R.string.free_download));
			if(freeWithShare)
				drawShareGraphic(_context, canvas, resultBitmapWithBorder);
		}
		else if(_posterState == BUY_VIDEO){
			int fillColor = _context.getResources().getColor(R.color.poster_border_purchase);
			canvas.drawColor(fillColor);
			canvas.drawBitmap(bipmapOne, _borderSize, _borderSize, null);
			// The buy label and price are joined directly, with no separator added here.
			drawPrice(_context, canvas, resultBitmapWithBorder,_context.getString(R.string.buy_now) + price);
			
			//if not set purchase we can share
			if(freeWithShare && !isSetPurchase)
				drawShareGraphic(_context, canvas, resultBitmapWithBorder);
		}
		else{
			int fillColor = _context.getResources().getColor(R.color.poster_border_downloaded);
			canvas.drawColor(fillColor);
			canvas.drawBitmap(bipmapOne, _borderSize, _borderSize, null);
			drawPrice(_context, canvas, resultBitmapWithBorder,_context.getString(R.string.installed));
		}

		// The number is drawn in the top-right corner before the title. It does not overlap the
		// title, which is centred.
		if(bNumber){
			drawNumber(_context, canvas, resultBitmapWithBorder, number);
		}
		
		drawTitle(_context, canvas, resultBitmapWithBorder, title);

		if(isSetPurchase)
			drawIncludedGraphic(_context, canvas, resultBitmapWithBorder);
		
		// Only the decoded poster is recycled. The returned bitmap belongs to the caller.
		bipmapOne.recycle();

		return resultBitmapWithBorder;
	}
	
	/**
	 * Builds a text tab from the share_tab drawable, scaled to 392x122. It wraps share_string
	 * centred inside a 16 px margin, then stretches the tab into the poster band from x 24 to the
	 * right edge and from 60% to 80% of the height. On a 640-high poster that band runs from y 384
	 * to 512.
	 */
	private static void drawShareGraphic(Context _context, Canvas cv, Bitmap bmp){
		Bitmap banner = getResizedBitmap(BitmapFactory.decodeResource(_context.getResources(), R.drawable.share_tab), 392, 122);
		
		// A mutable copy is needed because a Canvas can only draw into a mutable bitmap, and
		// decoded resources are immutable.
		Bitmap mutableBitmap = banner.copy(Bitmap.Config.ARGB_8888, true);
		Canvas tmpCanvas = new Canvas(mutableBitmap);

		// These text settings do not change the final drawBitmap below. They persist in mPaint for
		// the next helper that uses it.
		mPaint.setTextSize(36);
		mPaint.setStrokeWidth(0);
		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Style.FILL);
		mPaint.setTypeface(App.getAppInstance().appFont);
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setAntiAlias(true);
		
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(36);
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Style.FILL);
		textPaint.setTypeface(App.getAppInstance().appFont);
		textPaint.setStrokeWidth(0);
		
		// A 16 px inset on each side gives a 360 px wrap width for the 392-wide tab.
		RectF rect = new RectF(16, 16, mutableBitmap.getWidth()-16 , mutableBitmap.getHeight()-16 );
		StaticLayout sl = new StaticLayout(_context.getResources().getString(R.string.share_string), textPaint, (int)rect.width(), Alignment.ALIGN_CENTER, 1f, 1f, false);
		tmpCanvas.save();

		// Translating the canvas makes the layout, which draws from its own origin, start at the
		// inset corner. save and restore undo the shift.
		tmpCanvas.translate(rect.left,rect.top);
		sl.draw(tmpCanvas);
		tmpCanvas.restore();
		
		Rect src = new Rect(0,0,mutableBitmap.getWidth(), mutableBitmap.getHeight());
		// Stretches the tab to the band regardless of its 392x122 shape, so text is scaled along
		// with it.
		Rect dest =	new Rect(24, (int)(bmp.getHeight()*0.6), bmp.getWidth(), (int)(bmp.getHeight()*0.8));
		
		
		cv.drawBitmap(mutableBitmap, src, dest, mPaint);
		
		
	}
	
	/**
	 * Draws the included_string label straight onto the poster. It fills the band from 65% to 80%
	 * of the height with poster_fill_color and wraps 24 px white text inside a 16 px inset.
	 */
	private static void drawIncludedGraphic1(Context _context, Canvas cv, Bitmap bmp){
		Rect dest =	new Rect(24, (int)(bmp.getHeight()*0.65), bmp.getWidth(), (int)(bmp.getHeight()*0.8));
		
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(24);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Style.FILL);
		textPaint.setTypeface(App.getAppInstance().appFont);
		textPaint.setStrokeWidth(0);
		
		int fillColor = _context.getResources().getColor(R.color.poster_fill_color);
		mPaint.setAntiAlias(true);
		mPaint.setColor(fillColor);
		mPaint.setStyle(Style.FILL);
		mPaint.setFilterBitmap(true);
		// FILL is set just above, so this rectangle is solid. mPaint keeps FILL afterwards.
		cv.drawRect(dest, mPaint);
		
		Rect rect = new Rect(dest.left + 16, dest.top + 16, dest.right-16 , dest.bottom-16 );
		StaticLayout sl = new StaticLayout(_context.getResources().getString(R.string.included_string), textPaint, 
				rect.width(), Alignment.ALIGN_CENTER, 1f, 1f, false);
		cv.save();
		cv.translate(rect.left,rect.top);
		sl.draw(cv);
		cv.restore();
	}
	
	/**
	 * Builds the set_tab banner at 392x96, writes included_string on it in 42 px white text, and
	 * stretches it into the band from x 24 to the right edge and from 65% to 80% of the poster
	 * height. On a 640-high poster that band runs from y 416 to 512.
	 */
	private static void drawIncludedGraphic(Context _context, Canvas cv, Bitmap bmp){
		Bitmap banner = getResizedBitmap(BitmapFactory.decodeResource(_context.getResources(), R.drawable.set_tab), 392, 96);
		Canvas tmpCanvas = new Canvas(banner);
		Rect dest =	new Rect(24, (int)(bmp.getHeight()*0.65), bmp.getWidth(), (int)(bmp.getHeight()*0.8));
		
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(42);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Style.FILL);
		textPaint.setTypeface(App.getAppInstance().appFont);
		textPaint.setStrokeWidth(0);
		
		int fillColor = _context.getResources().getColor(R.color.poster_fill_color);
		mPaint.setAntiAlias(true);
		mPaint.setColor(fillColor);
		mPaint.setFilterBitmap(true);
		
		// The paint keeps the stroke style that drawTitle left, so the banner gets an outline in the
		// fill colour and the white text stays on the tab's own art.
		Rect fillrect = new Rect(0, 0, banner.getWidth(), banner.getHeight());
		tmpCanvas.drawRect(fillrect , mPaint);
		
		// Same 16 px inset as the share tab, which gives a 360 px wrap width.
		Rect rect = new Rect(16, 16, banner.getWidth()-16 , banner.getHeight()-16 );
		StaticLayout sl = new StaticLayout(_context.getResources().getString(R.string.included_string), textPaint, 
				rect.width(), Alignment.ALIGN_CENTER, 1f, 1f, false);
		tmpCanvas.save();
		tmpCanvas.translate(rect.left,rect.top);
		sl.draw(tmpCanvas);
		tmpCanvas.restore();
		
		Rect src = new Rect(0,0,banner.getWidth(), banner.getHeight());
		// mPaint here carries the fill colour and bitmap filtering set above, so the scaled banner
		// is smoothed.
		cv.drawBitmap(banner, src, dest, mPaint);
	}
	
	/**
	 * Outlines the inner edge of the border, where the images begin, in grey. Stroke width 0 is
	 * Android's hairline, one pixel wide at any scale. mPaint is left in STROKE style.
	 */
	private static void drawBorders(Context _context, Canvas cv, Bitmap bmp, int borderWidth){
		mPaint.setStrokeWidth(0);
		mPaint.setColor(0xFFAAAAAA);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Style.STROKE);
		cv.drawRect(borderWidth ,  borderWidth, bmp.getWidth()-borderWidth, bmp.getHeight()-borderWidth, mPaint);
	}
	
	/**
	 * Draws the title centred horizontally with its baseline 56 px from the top, whatever the
	 * border size. It is drawn twice, first filled and then traced with a 1 px outline in the
	 * stroke colour. mPaint is left in STROKE style with width 1, and drawIncludedGraphic relies
	 * on that state.
	 */
	private static void drawTitle(Context _context, Canvas cv, Bitmap bmp, String title){
		int fillColor = _context.getResources().getColor(R.color.poster_fill_color);
		int strokeColor = _context.getResources().getColor(R.color.poster_stroke_color);
		
		mPaint.setTextSize(48);
		mPaint.setColor(fillColor);
		mPaint.setTypeface(App.getAppInstance().appFont);
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Style.FILL);
		cv.drawText(title, bmp.getWidth()/2, 56f, mPaint);
		
		mPaint.setColor(strokeColor);
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(1);
		cv.drawText(title, bmp.getWidth()/2, 56f, mPaint);
	}
	
	/**
	 * Same fill-then-outline method as drawTitle, but at 72 px with the baseline bottomPadding (36
	 * px) above the bottom edge.
	 */
	private static void drawCategoryTitle(Context _context, Canvas cv, Bitmap bmp, String title){
		int fillColor = _context.getResources().getColor(R.color.poster_fill_color);
		int strokeColor = _context.getResources().getColor(R.color.poster_stroke_color);
		
		mPaint.setTextSize(72);
		mPaint.setColor(fillColor);
		mPaint.setTypeface(App.getAppInstance().appFont);
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Style.FILL);
		cv.drawText(title, bmp.getWidth()/2, bmp.getHeight()-bottomPadding, mPaint);
		
		mPaint.setColor(strokeColor);
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(1);
		cv.drawText(title, bmp.getWidth()/2, bmp.getHeight()-bottomPadding, mPaint);
	}
	
	
	/**
	 * Uses the opposite colours to drawTitle: fill in the stroke colour and outline in the fill
	 * colour. The baseline is 12 px above the bottom edge.
	 */
	private static void drawPrice(Context _context, Canvas cv, Bitmap bmp, String price){
		int fillColor = _context.getResources().getColor(R.color.poster_fill_color);
		int strokeColor = _context.getResources().getColor(R.color.poster_stroke_color);
		
		mPaint.setTextSize(36);
		mPaint.setColor(strokeColor);
		mPaint.setTypeface(App.getAppInstance().appFont);
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Style.FILL);
		cv.drawText(price, bmp.getWidth()/2, bmp.getHeight()-12, mPaint);
		
		mPaint.setColor(fillColor);
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(1);
		cv.drawText(price, bmp.getWidth()/2, bmp.getHeight()-12, mPaint);
	}
	
	/**
	 * Right-aligned text with its right edge 16 px from bmp's right side and its baseline 32 px
	 * down, in a fixed red. The stroke width is whatever the previous helper left.
	 */
	private static void drawNumber(Context _context, Canvas cv, Bitmap bmp, int number){
		mPaint.setTextSize(32);
		mPaint.setColor(0xFFFF5555);
		mPaint.setTypeface(App.getAppInstance().appFont);
		mPaint.setTextAlign(Align.RIGHT);
		mPaint.setStyle(Style.FILL);
		mPaint.setAntiAlias(true);
		cv.drawText("" + number, bmp.getWidth() - 16, 32f, mPaint);
	}

	/**
	 * Stretches to exactly newWidth by newHeight, without filtering. For example, 784x244 to
	 * 392x122 scales by 0.5 on both axes. When a new bitmap is made, the argument is recycled, so
	 * callers must use only the return value. When the size already matches, the same object comes
	 * back unchanged.
	 */
	public static Bitmap getResizedBitmap(Bitmap bmp, int newWidth, int newHeight) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		if((newWidth != width) || (newHeight != height)){
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, false);
			bmp.recycle();
			bmp = resizedBitmap;
		}
		return bmp;
	}

	/**
	 * Returns null when the file cannot be decoded. Otherwise the decoded bitmap is recycled
	 * inside addWhiteBorder and a bordered copy is returned.
	 */
	public static Bitmap copyWithWhiteBorder(Context _context, String _sourceFile, int _borderWidth, boolean bNumber, 
			int number, String title){
		Bitmap bmp = makeBitmapFromFileID(_sourceFile);
		if(bmp != null)
			bmp = addWhiteBorder(_context, bmp, _borderWidth, bNumber, number, title);
		return bmp;
	}

	/**
	 * Grows the bitmap by borderSize on each side, fills with poster_border_downloaded, and adds
	 * the title and, optionally, the number. The input bitmap is recycled.
	 */
	public static Bitmap addWhiteBorder(Context _context, Bitmap bmp, int borderSize, boolean bNumber, int number, String title) {
		
		Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
		int fillColor = _context.getResources().getColor(R.color.poster_border_downloaded);
		Canvas canvas = new Canvas(bmpWithBorder);
		canvas.drawColor(fillColor);
		canvas.drawBitmap(bmp, borderSize, borderSize, null);

		drawTitle(_context, canvas, bmpWithBorder, title);
		if(bNumber)
			drawNumber(_context, canvas, bmp, number);

		bmp.recycle();
		return bmpWithBorder;
	}
	
	/**
	 * Like addWhiteBorder, but it puts a large title near the bottom and draws no number. The
	 * input is recycled.
	 */
	public static Bitmap addWhiteBorderWithTitle(Context _context, Bitmap bmp, int borderSize, boolean bNumber, int number, String title) {
		
		Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
		int fillColor = _context.getResources().getColor(R.color.poster_border_downloaded);
		Canvas canvas = new Canvas(bmpWithBorder);
		canvas.drawColor(fillColor);
		canvas.drawBitmap(bmp, borderSize, borderSize, null);

		drawCategoryTitle(_context, canvas, bmpWithBorder, title);
		
		bmp.recycle();
		return bmpWithBorder;
	}

	/**
	 * Gives a sequence a frame 0 by copying each file ending in "001.png" to the same prefix with
	 * "000.png". For example, anim_001.png is copied to anim_000.png.
	 */
	public static void addNullImage(Context _context, String _filename){
		String s = ResourceManager.getDataFolder(_context) + _filename + "/";
		ArrayList<String> mLinks = getPNGList(ResourceManager.getDataFolder(_context) + _filename + "/");
		for (int i = 0; i < mLinks.size(); i++) {
			//Must add null image only for frame 1
			if(mLinks.get(i).substring(mLinks.get(i).length()-7, mLinks.get(i).length()).equals("001.png")){
				String nullFile = mLinks.get(i).substring(0, mLinks.get(i).length()-7) + "000.png";
				ResourceManager.copyFile(new File(mLinks.get(i)), new File(nullFile));
			}
		}
	}

	/**
	 * Drops the last three characters of each .pp file name, so frame.png.pp becomes frame.png. It
	 * copies to the new name and then deletes the .pp file.
	 */
	public static void renameBackAllImages(Context _context, String _filename){
		ArrayList<String> mLinks = getPPList(ResourceManager.getDataFolder(_context) + _filename + "/");
		for (int i = 0; i < mLinks.size(); i++) {
			File file = new File(mLinks.get(i));
			File fileNew = new File(mLinks.get(i).substring(0, mLinks.get(i).length()-3));
			ResourceManager.copyFile(file, fileNew);
			file.delete();
		}
	}

	/**
	 * Resizes every PNG frame of a folder in place to mVideoWidth by mVideoHeight. Progress is
	 * posted to the bar through View.post, so the method can run off the UI thread. A frame that
	 * fails to resize is overwritten with a fully transparent PNG of the target size.
	 */
	public static void resizeImages(final Context _context, final String _filename, final ProgressBar _progress)
	{
		if(mVideoWidth == 0 || mVideoHeight == 0)
			return;
		
		// The folder is created if absent, so an empty folder just gives a zero-length list.
		final ArrayList<String> mLinks = getPNGList(ResourceManager.getDataFolder(_context) + _filename + "/");
		
		_progress.setMax(mLinks.size());
		
		if(mLinks.size() > 0){
			File dir = new File(mLinks.get(0));
			if(!dir.exists())
				dir.mkdirs();
		}
		
		//Check resolution if same so no need to resize
		Bitmap bitmap_ovr = null;
		// Only the first frame is checked. If it already has the video size, the whole folder is
		// treated as resized and left alone.
		if(mLinks.size() > 0)
			bitmap_ovr = BitmapFactory.decodeFile(mLinks.get(0));
		if(bitmap_ovr != null && bitmap_ovr.getWidth() == mVideoWidth && bitmap_ovr.getHeight() == mVideoHeight)
			return;
		
		
		for (int i = 0; i < mLinks.size(); i++) {
			// The loop index is copied into a final local because the Runnable can only capture
			// final values. The bar shows the count of frames finished before this one.
			final int prog = i;
			final ProgressBar pr = _progress;
			_progress.post(new Runnable() {	
				public void run() {
					pr.setProgress(prog);
				}
			});
			try{
				VideoProcessor.resizePNG(_context, mLinks.get(i), mVideoWidth, mVideoHeight);
			}catch(Exception e){
				e.printStackTrace();
				// Fallback frame with the target size and all pixels transparent.
				Bitmap bmt = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Config.ARGB_8888);
				bmt.eraseColor(Color.TRANSPARENT);
				File dir = new File(mLinks.get(i));
				if(!dir.exists())
					dir.mkdirs();

				FileOutputStream fOut;
				try {
					fOut = new FileOutputStream(dir);
					bmt.compress(CompressFormat.PNG, 100, fOut);
					fOut.flush();
					fOut.close();
					bmt.recycle();
				} catch (Exception ee) {
					ee.printStackTrace();
				} 				
			}	
		}
	}

	/**
	 * Formats the video size as "width:height", for example "1280:720", or "0:0" before
	 * initSupportedVideoSize runs.
	 */
	public static String getVideoDimensionsString(){
		return mVideoWidth + ":" + mVideoHeight;
	}

	/**
	 * Opens a camera, reads its best video and preview sizes, and always releases it. With a video
	 * size, the video fields take it and the preview fields take the preview size, or 0. With only
	 * a preview size, both pairs take it. With neither, or with no camera, all four fields become
	 * 0.
	 */
	public static void initSupportedVideoSize(Context _context){
		Camera cam = getCameraInstance();
		Size vSize = cam == null ? null : getMaxSupportedVideoSize(cam);
		Size pSize = cam == null ? null : getMaxSupportedPreviewSize(cam);

		if(vSize != null){
			mVideoWidth = vSize.width;
			mVideoHeight = vSize.height; 
			if(pSize == null){
				mPreviewWidth = 0;
				mPreviewHeight = 0;	
				releaseCamera(cam);
			}
			else{
				mPreviewWidth = pSize.width;
				mPreviewHeight = pSize.height;
				releaseCamera(cam);
			}
		}
		else{
			if(pSize == null){
				mVideoWidth = 0;
				mVideoHeight = 0;	
				mPreviewWidth = 0;
				mPreviewHeight = 0;	
				releaseCamera(cam);
			}
			else{
				mVideoWidth = pSize.width;
				mVideoHeight = pSize.height;
				mPreviewWidth = pSize.width;
				mPreviewHeight = pSize.height;
				releaseCamera(cam);
			}
		}


	}

	/**
	 * Sorts ascending and returns 1280x720 as soon as it is seen. Otherwise it keeps a size of
	 * width at most 1280 when its width is at least the kept width and its height is greater. For
	 * example, [640x480, 800x480, 1024x576] keeps 640x480, skips 800x480 because its height is not
	 * greater, and returns 1024x576.
	 */
	public static Size getMaxSupportedPreviewSize(Camera cam){
		Size szRet = null;
		Parameters params = cam.getParameters();
		List<Size> sizes = params.getSupportedPreviewSizes();
		Collections.sort(sizes, mtypeCompare);
		if(sizes != null && sizes.size() > 0) {
			int maxwidth = 0;
			int maxheight = 0;
			for (Size size : sizes) {
				if(size.width == 1280 && size.height == 720)
					return size;
				if(size.width <= 1280 && size.width >= maxwidth && size.height > maxheight){
					maxwidth = size.width;
					maxheight = size.height;
					szRet = size;
				}
			} 
			return szRet;
		}
		else
			return null;
	}

	/**
	 * Needs API 11 or later and returns null below it. When the camera reports no video sizes, the
	 * preview sizes are used instead.
	 */
	@SuppressLint("NewApi")
	public static Size getMaxSupportedVideoSize(Camera cam){
		Size szRet = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			Parameters params = cam.getParameters();
			List<Size> vSizes = params.getSupportedVideoSizes();
			if(vSizes == null){
				vSizes = params.getSupportedPreviewSizes();
			}

			if(vSizes != null && vSizes.size() > 0) {
				Collections.sort(vSizes, mtypeCompare);
				int maxwidth = 0;
				int maxheight = 0;
				// The first pass returns 1280x720 wherever it lies in the list.
				for (Size size : vSizes) {
					if(size.width == 1280 && size.height == 720)
						return size;
				}
				// The second pass keeps any size within 1280x720 whose width is at least the kept
				// width or whose height is greater, and returns 720x480 the moment it is kept. For
				// example, [320x240, 640x480, 720x480, 1280x960] returns 720x480, and [176x144,
				// 640x480, 1920x1080] returns 640x480.
				for (Size size : vSizes) {
					if(size.width <= 1280 && size.height <= 720 && (size.width >= maxwidth || size.height > maxheight)){
						maxwidth = size.width;
						maxheight = size.height;
						szRet = size;

						if(szRet.width == 720 && szRet.height == 480){
							return szRet;
						}
					}
				} 
				return szRet;
			}
			else
				return null;
		}
		else
			return null;
	}

	/**
	 * Camera.open() gives the first back-facing camera or null when there is none. In that case
	 * the camera ids are tried in order and the first that opens is kept. A RuntimeException on
	 * any id ends the search.
	 */
	public static Camera getCameraInstance(){
		Camera c = null;
		try {
			c = Camera.open();
			if(c == null){
				int count = Camera.getNumberOfCameras();
				for(int x = 0; x < count; x++) {
					try {
						c = Camera.open(x);
					} catch(RuntimeException e) {
						if(c != null) {
							c.release();
							c = null;
						}
						break;
					}
					if(c != null)
						break;
				}
			}

		} catch (Exception e){
			// Camera is not available (in use or does not exist)
			e.printStackTrace();
		}
		return c; // returns null if camera is unavailable
	}	

	/**
	 * Accepts null, so callers can release whatever getCameraInstance returned.
	 */
	public static void releaseCamera(Camera cam){
		if (cam != null) {
			cam.release();        // release the camera for other applications
		}
	}	

	/**
	 * Orders sizes ascending by width, then by height. It never returns 0, and equal sizes compare
	 * as -1.
	 */
	public static class TypeCompare implements Comparator<Size> {
		public int compare(Size s1, Size s2) {
			return (s1.width <= s2.width) ? ((s1.width == s2.width) ? 
					((s1.height <= s2.height) ? 
							-1 : 1) : -1) : 1;   
		} 
	} 

	/**
	 * Reads each supported preview fps range and formats its values into a StringBuffer, one per
	 * range. Any exception is printed and not rethrown.
	 */
	public static void getSupportedFps(Camera _camera, int _width, int _height){
		try{
			Parameters parameters = _camera.getParameters();
			List<int[]> supportedPreviewFps;
			parameters.setPreviewFrameRate(30);
			parameters.setPictureSize(_width, _height);


			supportedPreviewFps = parameters.getSupportedPreviewFpsRange();

			int j, len;
			Iterator<int[]> supportedPreviewFpsIterator = supportedPreviewFps.iterator(); 
			while(supportedPreviewFpsIterator.hasNext()) {           
				int[] tmpRate = supportedPreviewFpsIterator.next();
				StringBuffer sb = new StringBuffer();
				sb.append("supportedPreviewRate: ");
				for (j = 0, len = tmpRate.length; j < len; j++) {
					sb.append(tmpRate[j] + ", ");
				} 
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Appends fixed query fields plus the bundle as id and fileName as poster. Values are appended
	 * as given, without URL encoding.
	 */
	public static String getPosterUrl(String bundle, String baseurl, String fileName) {

		String url = baseurl;

		url += "?code=YOUR_API_CODE";
		url += "&key=YOUR_API_KEY";
		url += "&os=2";
		url += "&ip=0";
		url += "&id=" + getProductID(bundle);
		url += "&poster=" + fileName;
		return url;
	}

	/**
	 * The id is bundle and fileName joined by a dot, ip is 1 for a purchase, and w and h carry the
	 * current video size. For example, bundle "pack", file "clip", purchased at 1280x720 gives
	 * ...&id=pack.clip&ip=1&r=1&w=1280&h=720.
	 */
	public static String getZipUrl(String bundle, String baseurl, String fileName, boolean isPurch) {

		String url = baseurl;
		url += "?code=YOUR_API_CODE";
		url += "&key=YOUR_API_KEY";
		url += "&os=2";

		url += "&id=" + getProductID(bundle, fileName);

		url += "&ip=" + (isPurch ? "1" : "0");

		url += "&r=1";
		url += "&w=" + mVideoWidth;
		url += "&h=" + mVideoHeight;

		return url;
	}

	/**
	 * Returns baseurl unchanged. The other arguments are not used.
	 */
	public static String getAnimationUrl(String baseurl, String fileName, boolean isPurch) {

		String url = baseurl;

		return url;
	}

	/**
	 * Same fields as getPosterUrl, except the file name goes in prev instead of poster.
	 */
	public static String getPreviewUrl(String bundle, String baseurl, String fileName) {

		String url = baseurl;

		url += "?code=YOUR_API_CODE";
		url += "&key=YOUR_API_KEY";
		url += "&os=2";
		url += "&ip=0";
		url += "&id=" + getProductID(bundle);
		url += "&prev=" + fileName;
		return url;
	}

	/**
	 * Joins bundle and fileName with a dot, for example "pack.clip".
	 */
	public static String getProductID(String bundle, String fileName){
		return bundle  + "." + fileName; 
	}

	/**
	 * The single-argument id is the bundle itself.
	 */
	public static String getProductID(String bundle){	
		return bundle;   
	}


	/**
	 * File names must end in three digits plus ".png", otherwise parseInt throws. Odd frames are
	 * deleted and even frames move to half their number, for example 004 to 002; 000 keeps its
	 * name. The list is read once, before any renaming, and taken in ascending order, so a frame
	 * only moves onto a number already handled.
	 */
	public static void removeHalfImages(Context _context, String _folderName)
	{
		String folderString = ResourceManager.getDataFolder(_context) + _folderName;

		ArrayList<String> filesArray = getPNGList(folderString);
		Collections.sort(filesArray);

		for(int i = 0; i < filesArray.size(); i++){

			String tempFile = filesArray.get(i);
			// Takes the three characters before ".png", so "/x/anim_004.png" gives "004".
			String fileNumberString = tempFile.substring(tempFile.length() - 7, tempFile.length()-4);
			int fileNumberInt = Integer.parseInt(fileNumberString);

			if(fileNumberInt % 2 == 1){
				File file = new File(tempFile);
				file.delete();
			}
			else{
				// Even frames move to half their number, so 010 becomes 005.
				String newTempFile = tempFile.substring(0, tempFile.length()-7) + getCorrectFileNumber(fileNumberInt) + ".png";

				// Only frame 000 maps to its own name. That frame is left in place.
				if(!newTempFile.equals(tempFile)){
					ResourceManager.copyFile(new File(tempFile), new File(newTempFile));
					new File(tempFile).delete();
				}
			}
		}

	}

	/**
	 * Halves the number and left-pads it with zeros to three digits. 4 gives "002", 40 gives "020"
	 * and 400 gives "200".
	 */
	private static String getCorrectFileNumber(int _number)
	{
		int newNumber = _number / 2;
		return newNumber < 10 ? "00" + newNumber : (newNumber < 100 && newNumber > 9) ? ("0" + newNumber) : newNumber + "";
	}

	/**
	 * The filters match only all-lower or all-upper suffixes, so a mixed-case name such as ".Jpg"
	 * is not listed.
	 */
	public static class JPGFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.endsWith(".jpg")||name.endsWith(".JPG"));
		}
	}

	public static class PNGFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.endsWith(".png")||name.endsWith(".PNG"));
		}
	}
	public static class CameraVideoFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.endsWith(".mp4")||name.endsWith(".MP4") ||
					name.endsWith(".3gp")||name.endsWith(".3GP"));
		}
	}
	public static class PPFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return (name.endsWith(".pp")||name.endsWith(".PP"));
		}
	}
	
	/**
	 * Logs each entry name directly under dirFrom in the app's assets, one debug line per entry.
	 */
	public static void listFiles(Context _context,String dirFrom){
		Resources res = _context.getResources();
		AssetManager am = res.getAssets();
		String fileList[];
		try {
			fileList = am.list(dirFrom);
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					LoggerHelper.d(_context, fileList[i]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	 
	/**
	 * Depth-first: each subdirectory is emptied before it is deleted, because File.delete does not
	 * remove a non-empty directory. A path that is not a directory is left alone. Delete results
	 * are not checked, so a child that will not go keeps its parent in place.
	 */
	public static void deleteDirectory(File dir)
	{
		if (dir.isDirectory()) 
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) 
			{
				File child = new File(dir, children[i]);
				if(child.isDirectory())
				{
					deleteDirectory(child);
					child.delete();
				}
				else
				{
					child.delete();
				}
			}
			dir.delete();
		} 
	}
	
	/**
	 * Empties rawposters/, posters/ and previews/ under the data folder, then deletes the data
	 * folder itself recursively. A missing subfolder lists as null and is skipped.
	 */
	public static void deleteAllPosters(Context ctx)
	{
		String path = ResourceManager.getDataFolder(ctx) + "rawposters/";
		File dir = new File(path);
		
		String[] children = dir.list();
		if (children != null && children.length > 0){
			for (int i = 0; i < children.length; i++) {
				File child = new File(dir, children[i]);
				if(child.isDirectory()){
					deleteDirectory(child);
					child.delete();
				}
				else{
					child.delete();
				}
			}
		}
		
		path = ResourceManager.getDataFolder(ctx) + "posters/";
		dir = new File(path);
		
		children = dir.list();
		if (children != null && children.length > 0){
			for (int i = 0; i < children.length; i++) {
				File child = new File(dir, children[i]);
				if(child.isDirectory()){
					deleteDirectory(child);
					child.delete();
				}
				else{
					child.delete();
				}
			}
		}
		
		path = ResourceManager.getDataFolder(ctx) + "previews/";
		dir = new File(path);
		
		children = dir.list();
		if (children != null && children.length > 0){
			for (int i = 0; i < children.length; i++) {
				File child = new File(dir, children[i]);
				if(child.isDirectory()){
					deleteDirectory(child);
					child.delete();
				}
				else{
					child.delete();
				}
			}
		}
		
		path = ResourceManager.getDataFolder(ctx);
		dir = new File(path);
		
		deleteDirectory(dir);
	}
	
	/**
	 * Points the view at fullPath and attaches listeners. Playback starts when the media is
	 * prepared, errors are logged, and resume is called on completion. A parse or setVideoURI
	 * failure is logged, and the listeners are still attached.
	 */
	public static void playPreviewVideos(final VideoView mVideoView, String fullPath){

		System.out.println("full path:" + fullPath);
		//specify the location of media file
		try{
			Uri video = Uri.parse(fullPath);

			mVideoView.setVideoURI(video);
		}catch (Exception e) {   
			Log.e("Error", e.getMessage());   
			e.printStackTrace();   
		} 

		mVideoView.requestFocus();
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// Start playback once the video is prepared
			public void onPrepared(MediaPlayer mp) {
				mVideoView.start();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) 
			{
				Log.e("Utils: ", "Error playing video");
				// Returning true marks the error as handled, so MediaPlayer does not then call the
				// completion listener for it.
				return true;
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mVideoView.resume();
			}
		});
		
	}
		
	
	

}
