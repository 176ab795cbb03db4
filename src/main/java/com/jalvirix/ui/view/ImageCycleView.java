/*
 * Pages through ad images in a ViewPager, with one indicator dot per image, and advances by itself
 * every three seconds. setData builds the dots and an ImagePagerAdapter, then starts an
 * AutoScrollTask posted on the view's Handler. The task reposts itself, while touch events, pause,
 * resume and destroy remove or repost it. onPageSelected keeps the highlighted dot in step with
 * the pager and reads the dots that setData created. When the network is up, tapping an image
 * opens AdDetailInfoActivity with that ad's fields.
 */
package com.jalvirix.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.entities.ADInfo2;
import com.jalvirix.ui.activity.user.AdDetailInfoActivity;
import com.quanliucheng.jxrmyy.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播显示图片控件
 */
public class ImageCycleView extends LinearLayout implements
		ViewPager.OnPageChangeListener {
	private static final String TAG = "ImageCycleView";

	private ViewPager viewPager = null;
	private ViewGroup dotContainer;
	/**
	 * Holds one indicator per ad, rebuilt by setData. It is null until then, and startAutoScroll
	 * creates no task while it is null.
	 */
	private ImageView[] dots = null;

	/**
	 * 滚动图片
	 */
	private Handler handler = new Handler();

	/**
	 * Created on the first start that finds dots and pager set, then reused by later starts. Its
	 * run method rereads the page count from the adapter, so it still wraps correctly after new
	 * data arrives.
	 */
	private Runnable autoScrollTask;
	private float density;

	public ImageCycleView(Context context) {
		this(context, null);
	}

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context-only constructor delegates here, so every view inflates the layout and has
		// a pager and dot container.
		density = context.getResources().getDisplayMetrics().density;
		// Inflated without a parent and attached with addView at the end of the constructor.
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_banner_content, null);
		viewPager = (ViewPager) view.findViewById(R.id.pager_banner);
		viewPager.addOnPageChangeListener(this);
		viewPager.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				LogManager.logDebug(TAG," action : " + event.getAction());
				// ACTION_DOWN only shows a warning when offline. Moves and other actions stop the
				// timer, and lift, cancel or outside actions restart it with a full three-second
				// delay, so the banner never jumps while a finger is down.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (!NetworkUtils.isNetworkConnected(context)) {
						ToastUtils.showToastRes(context,
								R.string.toast_check_network, Toast.LENGTH_SHORT);
						break;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
					startAutoScroll();
					break;
				default:
					stopAutoScroll();
					break;
				}
				// Returning false in every case leaves the swipe itself to the pager.
				return false;
			}
		});

		dotContainer = (ViewGroup) view.findViewById(R.id.viewGroup);
		addView(view);
	}

	/**
	 * resume and pause let the host start and stop the timer with its own lifecycle.
	 */
	public void resume() {
		startAutoScroll();
	}

	public void setData(List<ADInfo2> imageList, ImageCycleViewListener imageCycleViewListener) {
		int index = 0;
		// Clearing the old dots keeps repeated setData calls from stacking indicators.
		dotContainer.removeAllViews();
		dots = new ImageView[imageList.size()];

		for (ImageView imageView : dots) {
			imageView = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			// setMargins takes raw pixels, so these gaps do not scale with screen density.
			params.setMargins(3, 10, 3, 10);
			imageView.setLayoutParams(params);
			dots[index] = imageView;
			// The first dot starts selected to match the pager's initial page 0.
			if (index == 0) {
				dots[index].setBackgroundResource(R.drawable.ic_dot_sel);
			} else {
				dots[index].setBackgroundResource(R.drawable.ic_dot_nor);
			}
			dotContainer.addView(dots[index]);
			index++;
		}

		ImagePagerAdapter dotAdapter = new ImagePagerAdapter(getContext(),imageList, imageCycleViewListener);
		viewPager.setAdapter(dotAdapter);
		startAutoScroll();
	}

	/**
	 * 停止滚动
	 */
	public void pause() {
		stopAutoScroll();
	}

	private void startAutoScroll() {
		if (autoScrollTask == null && dots != null && viewPager != null) {
			autoScrollTask = new AutoScrollTask(dots.length, viewPager, handler);
		}
	    // Removing any pending post first keeps a single timer chain. Without it, each start would
	    // add another chain and pages would advance faster.
	    stopAutoScroll();
		if (handler != null) {
			LogManager.logDebug(TAG, " startImageTimerTask : --- ");
			handler.postDelayed(autoScrollTask, 3000L);
		}
	}

	/**
	 * Refreshes only the pager's pages; the dots stay as setData built them.
	 */
	public void notifyDataChanged() {
		if (viewPager != null && viewPager.getAdapter() != null) {
			viewPager.getAdapter().notifyDataSetChanged();
		}
	}

	private void stopAutoScroll() {
		if(handler != null) {
			handler.removeCallbacks(autoScrollTask);
		}
	}

	public void destroy() {
		stopAutoScroll();
		viewPager.removeOnPageChangeListener(this);
		viewPager.setOnTouchListener(null);

		if(handler != null) {
			// Passing null removes everything posted to this handler, including a run that
			// AutoScrollTask has just reposted.
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Holds the pager only weakly, so a pending post does not keep it alive. currentPosition
	 * counts ticks and ignores manual swipes; with 3 pages, ticks 1 to 4 show pages 1, 2, 0 and 1.
	 */
	static class AutoScrollTask implements Runnable {
		final WeakReference<ViewPager> pagerRef;
		int pageCount = 1;
		int currentPosition;
		private Handler handler;

		public AutoScrollTask(int pageCount, ViewPager viewPager, Handler handler) {
			this.pageCount = pageCount;	
			this.pagerRef =new WeakReference<ViewPager>(viewPager);
			this.handler = handler;
		}

		@Override
		public void run() {
			currentPosition++;
			ViewPager viewPager = pagerRef.get();
			if (viewPager != null) {
				// The page count is reread on every tick, so the modulo follows the adapter's
				// current size, and a size of 0 skips the move.
				pageCount = viewPager.getAdapter().getCount();
				if (pageCount > 0) {
					viewPager.setCurrentItem(currentPosition % pageCount, true);
				}
			}
			// The task reposts even after the pager is gone; only removeCallbacks or destroy ends
			// the chain.
			handler.postDelayed(this, 3000L);
		}
	}

	/**
	 * ViewPager的监听器 当ViewPager中页面的状态发生改变时调用
	 */
	public void onPageScrollStateChanged(int arg0) {

	}

	/**
	 * 当前页面被滑动时调用
	 */
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * 页面被选中时，高亮对应的指示点
	 */
	public void onPageSelected(int position) {
		// A page index past the end of the dots, such as a page added after setData, leaves every
		// dot unselected.
		if (position < dots.length) {
			dots[position].setBackgroundResource(R.drawable.ic_dot_sel);
		}

		// Every other dot is reset. For position 2 of 4 dots, dot 2 is selected and dots 0, 1 and
		// 3 show normal.
		for (int i = 0; i < dots.length; i++) {
			if (position != i) {
				dots[i].setBackgroundResource(R.drawable.ic_dot_nor);
			}
		}
	}

	public interface ImageCycleViewListener {
		/**
		 * 加载图片资源
		 * 
		 * @param url
		 * @param imageView
		 */
		public void loadImage(String url, ImageView imageView);

		/**
		 * 点击图片事件
		 * 
		 * @param imageInfo
		 * @param position
		 * @param view
		 */
		public void onItemClick(ADInfo2 imageInfo, int position,View view);
	}

	/**
	 * Creates one ImageView per ad and stores its position as the view's tag, so the shared
	 * onClick can find which ad was tapped.
	 */
	static class ImagePagerAdapter extends PagerAdapter implements
			OnClickListener {
		private List<ADInfo2> adList = new ArrayList<ADInfo2>();
		private Context context;
		private com.nostra13.universalimageloader.core.DisplayImageOptions options;

		public ImagePagerAdapter(Context context,
				List<ADInfo2> adList,
				ImageCycleViewListener imageCycleViewListener) {
			this.context = context;
			this.adList = adList;
			initOptions();
		}

		@Override
		public int getCount() {
			return adList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is the ImageView itself, as returned by instantiateItem.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ADInfo2 info = adList.get(position);
			String imgUrl = info.bsPicUrl;
			ImageView imageView = new ImageView(context);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setTag(position);
			imageView.setOnClickListener(this);

			container.addView(imageView);
			ImageLoader.display(imgUrl, imageView, options);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView imgView = (ImageView) object;
			// Cancelling the pending load stops a late image from landing on a view that is being
			// removed.
			ImageLoader.cancelDisplay(imgView);
			imgView.setOnClickListener(null);
			container.removeView((View) object);
		}

		private void initOptions() {
			// Entries with an empty URI show the empty_photo drawable. RGB_565 uses two bytes per
			// pixel instead of four, which halves bitmap memory.
			options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.empty_photo)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();

		}

		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			if (checkNetwork()) {
				// This is the position tag set in instantiateItem.
				int position = (Integer) v.getTag();
				ADInfo2 info = adList.get(position);
				Intent intent = new Intent(context, AdDetailInfoActivity.class);
				// The detail screen receives the ad's file name under "H5" and its uid under
				// "pid".
				intent.putExtra("H5", info.bsFileName);
				intent.putExtra("pid", info.uid);
				context.startActivity(intent);
			}
		}

		private boolean checkNetwork() {
			if (!NetworkUtils.isNetworkConnected(context)) {
				ToastUtils.showToastRes(context, R.string.toast_check_network,
						Toast.LENGTH_SHORT);
				return false;
			}
			return true;
		}

	}


}
