/*
 * Chooses power-of-two sample sizes so that large images decode within a size limit, and loads or
 * rescales bitmaps with them. The stream and file forms of scaleFor read only the image header and
 * then pass to the width/height form. loadToFit opens the file twice, once to measure and once to
 * decode, because the measuring pass uses up its stream. scaleToFit and extractThumbnail work on
 * bitmaps that are already in memory.
 */
package com.ralbelor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
	public static final int MIN_SIZE_DEFAULT = 1024;
	public static final int MAX_SIZE_DEFAULT = 2048;

	public static int scaleFor(int width, int height, int minSize, int maxSize) {
		// Limit maximum size for safety
		int sampleSize = (int)Math.pow(2,Math.round(Math.log(((double)maxSize)/Math.max(width, height))/Math.log(0.5)));
		if(sampleSize<=1) {
			sampleSize=1;
		}
		return sampleSize;
	}

	public static int scaleFor(int width, int height) {
		return scaleFor(width, height, MIN_SIZE_DEFAULT, MAX_SIZE_DEFAULT);
	}

	public static int scaleFor(InputStream in, int minSize, int maxSize) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// allocated. The stream has been read, so it cannot be reused to decode the image.
		BitmapFactory.decodeStream(in,null,o);
		return scaleFor(o.outWidth, o.outHeight, minSize, maxSize);
	}

	public static int scaleFor(InputStream in) {
		return scaleFor(in, MIN_SIZE_DEFAULT, MAX_SIZE_DEFAULT);
	}

	public static int scaleFor(File f, int minSize, int maxSize) {
		try {
			FileInputStream is = new FileInputStream(f);
			int result = scaleFor(is, minSize, maxSize);
			is.close();
			return result;
		} catch(IOException e) {
			// A missing or unreadable file falls back to no subsampling.
			return 1;
		}
	}

	public static Bitmap loadScaled(InputStream in, int sampleSize) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = sampleSize;
		return BitmapFactory.decodeStream(in, null, o);
	}

	public static Bitmap loadScaled(File f, int sampleSize) {
		try {
			FileInputStream is = new FileInputStream(f);
			Bitmap result = loadScaled(is, sampleSize);
			is.close();
			return result;
		} catch(IOException e) {
			return null;
		}
	}

	public static Bitmap loadToFit(File f, int minSize, int maxSize) {
		return loadScaled(f, scaleFor(f, minSize, maxSize));
	}

	public static Bitmap loadToFit(File f) {
		return loadToFit(f, MIN_SIZE_DEFAULT, MAX_SIZE_DEFAULT);
	}

	public static Bitmap scaleToFit(Bitmap src, int minSize, int maxSize) {
		int width=src.getWidth();
		int height=src.getHeight();

		if(Math.max(width, height)<maxSize) {
			// The bitmap is already below the limit
			return src;
		}

		int sampleSize = scaleFor(width,height,minSize,maxSize);
		if(sampleSize>1) {
			// Find new size
			int newW=width/sampleSize;
			int newH=height/sampleSize;
			// Check that the new size is not below the default minimum limit
			if(newW>=MIN_SIZE_DEFAULT && newH>=MIN_SIZE_DEFAULT) {
				Bitmap result;
				try {
					result=Bitmap.createScaledBitmap(src,  newW,  newH,  true);
				} catch(java.lang.OutOfMemoryError e) {
					// Out of memory: abort and return the original
					return src;
				}
				return result;
			}
		}
		return src;
	}

	public static Bitmap scaleToFit(Bitmap src) {
		return scaleToFit(src, MIN_SIZE_DEFAULT, MAX_SIZE_DEFAULT);
	}

	public static Bitmap extractThumbnail(Bitmap src, int width, int height)
	{
		int original_width = src.getWidth();
		int original_height = src.getHeight();

		if (original_width < width && original_height < height) {
			return src;
		}
		//Fit the dimension with the maintained ratio
		float ratio = Math.min(
			(float) width / original_width,
			(float) height / original_height);
		// For 800x600 fitted into 200x200, the ratio is min(0.25, 0.333) = 0.25, which gives
		// 200x150. The int cast drops any fraction.
		int newWidth = (int)(original_width*ratio);
		int newHeight = (int)(original_height*ratio);

		Bitmap result = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
		// In this branch the caller's src is no longer usable after return, unless it is the result.
		if (result != src) {
			src.recycle();// free
		}
		return result;

	}
}
