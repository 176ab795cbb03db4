/*
 * Shrinks an image named by a file or content URI to fit within a maximum width and height, then
 * saves it to a file. compressToFile picks a quality from the source file's size.
 * decodeScaledBitmap then resolves the URI to a path, reads the dimensions, decodes at a
 * power-of-two sample size, scales away any remaining excess and writes the result. All settings,
 * including the chosen quality, travel in the CompressOptions object that is returned.
 */
package com.jalvirix.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.jalvirix.common.log.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 压缩图片
 * 
 * <pre>
 * ImageCompressor.CompressOptions options = new ImageCompressor().compressToFile(getApplicationContext(), originalUri, new File(compressedImageFilePathName));
 * </pre>
 * 
 */
public class ImageCompressor {

	public static final String SCHEME_FILE = "file";
	public static final String SCHEME_CONTENT = "content";

	public CompressOptions compressToFile(Context context, Uri imageUri,
			File destFile) {
		CompressOptions options = new CompressOptions();

		options.sourceUri = imageUri;
		options.outputFile = destFile;
		// Must be set before decoding, because writeBitmap compresses with opt.quality.
		options.quality = computeQuality(context, imageUri);
		decodeScaledBitmap(context, options);
		return options;
	}

	/**
	 * 根据图片文件大小计算压缩质量
	 * 
	 * @param context
	 * @param imageUri
	 * @return
	 */
	private int computeQuality(Context context, Uri imageUri) {
		int quality = 100;
		String imagePath = resolveFilePath(context, imageUri);
		File imageFile = imagePath == null ? null : new File(imagePath);
		if (imageFile != null) {
			long fileLength = imageFile.length();
			// Lowers quality in steps of 5 until size × quality / 100 is at most 5 MiB. An 8 MiB
			// file stops at 60, since 8 × 60 / 100 = 4.8. An unresolvable path keeps 100.
			while (fileLength * quality / 100 > (5 * 1024 * 1024)) {
				quality -= 5;
			}
		}
		LogManager.logDebug("ImageCompress", "image quality : " + quality);
		return quality;
	}

	public Bitmap decodeScaledBitmap(Context context,
			ImageCompressor.CompressOptions opt) {
		Bitmap bmp = null;
		String filePath = resolveFilePath(context, opt.sourceUri);
		if (filePath != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode only fills outWidth and outHeight, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			int actualWidth = options.outWidth;
			int actualHeight = options.outHeight;

			// Example with the default 720x1280 limits and a 3000x4000 source: the width comes out
			// at 720 and the height at 960, which keeps the aspect ratio within both limits.
			int desiredWidth = calcTargetSide(opt.maxWidth, opt.maxHeight,
					actualWidth, actualHeight);
			int desiredHeight = calcTargetSide(opt.maxHeight, opt.maxWidth,
					actualHeight, actualWidth);

			options.inJustDecodeBounds = false;
			// For that example both ratios are about 4.17, so the sample size is 4 and the decode
			// gives 750x1000. The next step then scales this to 720x960.
			options.inSampleSize = calcInSampleSize(actualWidth, actualHeight,
					desiredWidth, desiredHeight);
			Bitmap tempBmp = BitmapFactory.decodeFile(filePath, options);

			if (tempBmp != null
					&& (tempBmp.getWidth() > desiredWidth || tempBmp
							.getHeight() > desiredHeight)) {
				bmp = Bitmap.createScaledBitmap(tempBmp, desiredWidth,
						desiredHeight, true);
				tempBmp.recycle();
			} else {
				bmp = tempBmp;
			}

			if (opt.outputFile != null && bmp != null) {
				writeBitmap(opt, bmp);
			}
		}
		return bmp;
	}

	/**
	 * 将压缩后的数据写入文件
	 * 
	 * @param opt
	 * @param bmp
	 */
	private void writeBitmap(CompressOptions opt, Bitmap bmp) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(opt.outputFile);
			bmp.compress(opt.format, opt.quality, out);
		} catch (FileNotFoundException e) {
			Log.e("ImageCompress", e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("ImageCompress", e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns the largest power of two not above the smaller ratio; a source already within bounds
	 * gives 1.
	 */
	private static int calcInSampleSize(int actualWidth, int actualHeight,
			int desiredWidth, int desiredHeight) {
		double wr = (double) actualWidth / desiredWidth;
		double hr = (double) actualHeight / desiredHeight;
		double ratio = Math.min(wr, hr);
		float n = 1.0f;
		while ((n * 2) <= ratio) {
			n *= 2;
		}

		return (int) n;
	}

	/**
	 * With neither limit set it returns the actual size. With only the other side limited, this
	 * side is scaled in proportion. With both set, this side's limit is reduced when the
	 * proportional other side would exceed that side's limit.
	 */
	private static int calcTargetSide(int definedSide, int counterpartSide,
			int actualSide, int counterpartActualSize) {
		int result = definedSide;

		if (definedSide == 0 && counterpartSide == 0) {
			result = actualSide;
		} else if (definedSide == 0) {
			result = (int) ((double) counterpartSide / counterpartActualSize * actualSide);
		} else if (counterpartSide != 0) {
			double hPerW = (double) counterpartActualSize / actualSide;

			if ((result * hPerW) > counterpartSide) {
				result = (int) (counterpartSide / hPerW);
			}
		}

		return result;
	}

	/**
	 * Returns null for schemes other than content and file, for a failed query and for an empty
	 * cursor.
	 */
	private String resolveFilePath(Context context, Uri imageUri) {
		String result = null;

		// content:// URI: look up the file path in the media store
		if (SCHEME_CONTENT.equalsIgnoreCase(imageUri.getScheme())) {
			ContentResolver cr = context.getContentResolver();

			Cursor cursor = cr.query(imageUri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null,
					null, null);
			if (cursor == null) // if query failed
				return result;

			try {
				if (cursor.moveToNext()) {
					int columnIndex = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA); // "_data"
					result = cursor.getString(columnIndex);
				}
			} finally {
				cursor.close();
			}
		}

		// file:// URI: the path is part of the URI
		if (SCHEME_FILE.equalsIgnoreCase(imageUri.getScheme())) {
			result = imageUri.getPath();
		}
		return result;
	}

	/**
	 * Defaults to fitting within 720x1280 and saving as JPEG. A limit of 0 lets that side follow
	 * the other side in proportion.
	 */
	public static class CompressOptions {
		public static final int DEFAULT_WIDTH = 720;
		public static final int DEFAULT_HEIGHT = 1280;

		public Uri sourceUri;
		public int maxWidth = DEFAULT_WIDTH;
		public int maxHeight = DEFAULT_HEIGHT;
		public Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		public int quality = 100;
		public File outputFile;
	}

}
