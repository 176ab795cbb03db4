/*
 * Loads local images into ImageViews off the UI thread, sized to the view, with a shared in-memory
 * LRU cache. displayImage first cancels any load already attached to the view for another path and
 * serves a cached bitmap when one is present. Otherwise it attaches an AsyncDrawable placeholder
 * that points at a new BitmapWorkerTask. The task decodes in the background, from a MediaStore
 * thumbnail or by a subsampled file decode. On completion it sets the bitmap only if the view
 * still refers to that task, then caches it.
 */
package com.jalvirix.ui.gallery.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class GalleryImageLoader {

	private LruCache<String, Bitmap> memoryCache;
	private List<BitmapWorkerTask> tasks = new LinkedList<BitmapWorkerTask>();

	private static GalleryImageLoader instance;

	GalleryImageLoader() {
		initCache();
	}

	/**
	 * Creates the loader on first call; the class lock keeps two threads from each building a
	 * separate cache.
	 */
	public static GalleryImageLoader getInstance() {
		synchronized (GalleryImageLoader.class) {
			if (instance == null) {
				instance = new GalleryImageLoader();
			}
		}
		return instance;
	}

	/**
	 * Returns null without decoding when the view is null, as happens once a task's weakly held
	 * view has been collected. With useThumbnail, the MediaStore mini thumbnail is tried first,
	 * and the file is decoded only if none is found.
	 */
	public static Bitmap decodeForView(String path, final ImageView imageView, boolean useThumbnail) {
		if (imageView == null) {
			return null;
		}

		ImageSize imageSize = computeImageSize(imageView);
		int MAX_WIDTH = imageSize.width;
		int MAX_HEIGHT = imageSize.height;

		Bitmap bitmap = null;
		if (useThumbnail) {
			Context context = imageView.getContext();
			ContentResolver cr = context.getContentResolver();
			bitmap = queryThumbnail(context, cr, path);
			if (bitmap == null) {
				bitmap = decodeSampledBitmap(path, MAX_WIDTH, MAX_HEIGHT);
			}
		} else {			
			bitmap = decodeSampledBitmap(path, MAX_WIDTH, MAX_HEIGHT);
		}

		return bitmap;
	}

	/**
	 * Returns true when the caller should start a load: either no task is attached, or the
	 * attached task was for another path and has just been cancelled. Returns false when the same
	 * path is already loading, so repeated binds don't start duplicate work.
	 */
	public static boolean cancelPotentialWork(String path, ImageView imageView) {
		boolean cancel = true;
		BitmapWorkerTask task = getBitmapTask(imageView);

		if (task != null) {
			String targetPath = task.path;
			if (!targetPath.equals(path)) {
				task.cancel(true);
			} else {
				cancel = false;
			}
		}

		return cancel;
	}

	/**
	 * Finds the MediaStore row whose DATA column equals path and fetches its MINI_KIND thumbnail
	 * in RGB_565. Returns null when no row matches or on SQLiteException; other exceptions
	 * propagate.
	 */
	public static Bitmap queryThumbnail(Context context, ContentResolver cr, String path) {
		Bitmap bitmap = null;

		try {
			ContentResolver crThumb = context.getContentResolver();
			String[] proj = { MediaStore.Images.Media._ID };
			String selection = MediaStore.Images.Media.DATA + " = ?";
			String[] selectionArgs = { String.valueOf(path) };
			Cursor cursor = crThumb.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, null);

			if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) {
					cursor.close();
				}
				return null;
			}

			int id = 0;
			if (cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				// If several rows match, the loop leaves id at the last one.
				do {
					id = cursor.getInt(idIndex);
				} while (cursor.moveToNext());
			}
			cursor.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, options);

		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private static BitmapWorkerTask getBitmapTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Decodes in two passes: the first reads only the image bounds, the second decodes with the
	 * chosen inSampleSize. Any Throwable, including OutOfMemoryError, yields null.
	 */
	private static Bitmap decodeSampledBitmap(String path, int width, int height) {
		Bitmap bitmap = null;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Passes width as the minimum side and width*height as the pixel budget. For a
			// 4000x3000 image and a 1000x800 view, the pixel bound is ceil(sqrt(12000000/800000))
			// = 4 and the side bound is min(4, 3) = 3. Since 3 < 4 the result is 4, which is
			// already a power of two.
			options.inSampleSize = calculateSampleSize(options, width, width * height);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError ooe) {
			ooe.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Takes each dimension from the first positive value of: the measured size (skipped for
	 * WRAP_CONTENT), the layout parameter, the ImageView max size read by reflection, and the
	 * screen size. A MATCH_PARENT view not yet laid out yields 0 and -1 for the first two, so it
	 * falls back to the max size or the screen.
	 */
	private static ImageSize computeImageSize(ImageView imageView) {
		final ImageSize imageSize = new ImageSize();
		DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
		final ViewGroup.LayoutParams params = imageView.getLayoutParams();

		int width = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getWidth(); // Get
																							// actual
																							// image
																							// width
		if (width <= 0)
			width = params.width; // Get layout width parameter
		if (width <= 0)
			width = getFieldValue(imageView, "mMaxWidth"); // Check maxWidth
															// parameter
		if (width <= 0)
			width = displayMetrics.widthPixels;
		int height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getHeight(); // Get
																								// actual
																								// image
																								// height
		if (height <= 0)
			height = params.height; // Get layout height parameter
		if (height <= 0)
			height = getFieldValue(imageView, "mMaxHeight"); // Check
																// maxHeight
																// parameter
		if (height <= 0)
			height = displayMetrics.heightPixels;

		imageSize.width = width;
		imageSize.height = height;

		return imageSize;
	}

	/**
	 * Returns 0 when the field is missing or unreadable, is not positive, or equals
	 * Integer.MAX_VALUE, so the caller moves on to its next fallback; exceptions are swallowed.
	 */
	private static int getFieldValue(Object object, String fieldName) {
		int value = 0;
		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int fieldValue = (Integer) field.get(object);
			if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
				value = fieldValue;

				Log.e("TAG", value + "");
			}
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Rounds the raw factor up to a power of two when it is at most 8, and up to a multiple of 8
	 * above that: 3 becomes 4, 5 becomes 8, 10 becomes 16.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int res = computeSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (res <= 8) {
			roundedSize = 1;
			while (roundedSize < res) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (res + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * lowerBound is the smallest factor keeping w*h/factor² within maxNumOfPixels; upperBound is
	 * the largest factor keeping both sides at least minSideLength. When the two conflict,
	 * lowerBound wins, so the pixel budget takes priority; -1 disables either limit.
	 */
	private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
				Math.floor(w / minSideLength), Math
						.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * Fades the view from transparent to opaque over duration milliseconds, slowing toward the
	 * end; a null view is ignored.
	 */
	public static void fadeIn(View view, int duration){
        if(view != null){
            AlphaAnimation as=new AlphaAnimation(0.0f, 1.0f);
            as.setDuration(duration);
            as.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(as);
        }
    }
		
	public void displayImage(String path, ImageView imageView, boolean useThumbnail, boolean animate) {
		try {
			// Does nothing when the same path is already loading into this view.
			if (cancelPotentialWork(path, imageView)) {
				Bitmap bitmap = getCachedBitmap(path);
				if (bitmap != null && !bitmap.isRecycled()) {					
					imageView.setImageBitmap(bitmap);

					if (animate) {
						fadeIn(imageView, 500);
						
					}	
				} else {
					// The placeholder holds a weak reference to the task, which lets
					// cancelPotentialWork and showBitmap tell which task currently owns the view.
					// The flags travel as "true"/"false" strings because the task takes String
					// parameters.
					BitmapWorkerTask newTask = new BitmapWorkerTask(imageView, memoryCache, tasks);
					imageView.setImageDrawable(new AsyncDrawable(imageView.getResources(), null, newTask));

					String parameter[] = new String[3];
					parameter[0] = path;
					parameter[1] = useThumbnail ? "true" : "false";
					parameter[2] = animate ? "true" : "false";
					newTask.execute(parameter);
				}
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tasks cancelled before they finish don't reach onPostExecute, so they can't put bitmaps back
	 * after the eviction.
	 */
	public void clearCache() {
		cancelAllTasks();
		memoryCache.evictAll();
	}

	private void initCache() {
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// The capacity is an eighth of the maximum heap, measured in bytes by sizeOf. With a 64 MB
		// heap the cache holds 8 MB, and a 1000x800 ARGB_8888 bitmap, at 4000 bytes per row, takes
		// 3.2 MB of it.
		memoryCache = new LruCache<String, Bitmap>(maxMemory / 8) {
			@Override
			protected int sizeOf(String path, Bitmap bitmap) {
				return sizeOfEntry(path, bitmap);
			}
			
			protected int sizeOfEntry(String path, Bitmap bitmap){
				return bitmap.getRowBytes() * bitmap.getHeight();	
			}
		};
	}

	private void cancelAllTasks() {
		for (BitmapWorkerTask task : tasks) {
			task.cancel(true);
		}
	}

	private Bitmap getCachedBitmap(String path) {	
		return memoryCache.get(path);
	}
	
	/**
	 * Placeholder shown while loading; the weak reference keeps the drawable from holding its task
	 * alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return taskReference.get();
		}
	}

	/**
	 * Decodes on a background thread and applies the result on the UI thread; the view is held
	 * weakly, so a pending load does not keep a discarded view in memory.
	 */
	static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private LruCache<String, Bitmap> cache;
		private List<BitmapWorkerTask> tasks;
		private String path = "";
		private boolean animate;

		public BitmapWorkerTask(ImageView imageView, LruCache<String, Bitmap> cache, List<BitmapWorkerTask> tasks) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.cache = cache;
			this.tasks = tasks;
		}

		/**
		 * params must hold the path, then useThumbnail, then animate, the last two as
		 * "true"/"false" strings.
		 */
		protected Bitmap decode(String... params) {
			path = params[0];
			boolean useThumbnail;
			useThumbnail = params[1].equals("true");
			animate = params[2].equals("true");

			return decodeForView(path, imageViewReference.get(), useThumbnail);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}

		protected void showBitmap(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				BitmapWorkerTask bitmapWorkerTask = getBitmapTask(imageView);
				// A recycled view may since have been given another path. Only the task its
				// current placeholder points at may set the bitmap, so a stale result is neither
				// shown nor cached.
				if (this == bitmapWorkerTask && imageView != null) {
					
					imageView.setImageBitmap(bitmap);
					
					if (animate) {
						fadeIn(imageView, 500);
					}
					
					tasks.remove(this);

					// A failed decode is not cached, so a later bind of the same path tries again.
					if (path != null && bitmap != null) {
						cache.put(path, bitmap);
					}
				}
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return decode(params);
		}
	}
	
	private static class ImageSize {
		int width;
		int height;
	}
}
