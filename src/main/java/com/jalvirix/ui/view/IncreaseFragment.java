/*
 * Shows a row of thumbnail slots, each filled from one comma-separated string in contents.
 * newInstance sets the fields directly, and onSaveInstanceState with onCreate carries them across
 * recreation; the listener is not saved. onCreateView picks a layout by type, fills each child
 * slot through bindItems, and registers the fragment with CallbackDispatcher, which onDestroyView
 * undoes with the same type and position. Taps on thumbnails or text go to OnItemActionListener
 * with the slot's id. selectHead hides the choose markers and, after a delay, clicks the slot
 * whose content equals a given id.
 */
package com.jalvirix.ui.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.quanliucheng.jxrmyy.R;

@Instrumented
public final class IncreaseFragment extends Fragment implements View.OnClickListener {

	/**
	 * A count of 3 enables the name, percent and age text. Any other count takes the name-only
	 * branch, which the log calls count 5.
	 */
	private static final int ITEM_COUNT = 3;
	private static final String KEY_CONTENT = "content";
    View rootView;
	private String[] contents = null;
	private int count;
	private boolean showDetail;
	/**
	 * Set only by newInstance and never saved to the bundle, so after recreation it is null and
	 * onClick passes nothing on.
	 */
	private OnItemActionListener listener;
	private IncreaseType type;
	private int position;

	public static IncreaseFragment newInstance(String[] contents, int count,
			IncreaseType type, boolean showDetail,
			OnItemActionListener specialHeadBtnListener, int position) {
		IncreaseFragment fragment = new IncreaseFragment();
		fragment.contents = contents;
		fragment.listener = specialHeadBtnListener;
		fragment.count = count;
		fragment.showDetail = showDetail;
		fragment.type = type;
		fragment.position = position;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 防止fragment 重启时 contents 置空
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			// The other values are restored only when the content key is present, because
			// onSaveInstanceState writes them all together.
			contents = savedInstanceState.getStringArray(KEY_CONTENT);
			count = savedInstanceState.getInt("count");
			type = (IncreaseType) savedInstanceState.getSerializable("type");
			showDetail = savedInstanceState.getBoolean("showDetail");
			position = savedInstanceState.getInt("position");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only INCREASE_FAMILY gets the large layout; every other type, including null, uses the
		// standard one.
		if(type == IncreaseType.INCREASE_FAMILY){
			rootView = View.inflate(getActivity(),
					R.layout.fragment_display_items_large, null);
		}else{
			rootView = View.inflate(getActivity(),
					R.layout.fragment_display_items, null);
		}

		// The options must exist before bindItems, which passes them to every thumbnail load.
		options = createOptions();
		bindItems(rootView);
		CallbackDispatcher.getInstance().dispatchFragmentAdd(this, type, position);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray(KEY_CONTENT, contents);
		outState.putInt("count", count);
		outState.putSerializable("type", type);
		outState.putBoolean("showDetail", showDetail);
		outState.putInt("position", position);
	}

	@Override
	public void onDestroyView() {
		LogManager.logDebug("IncreaseFragment", "onDestroyView");
		CallbackDispatcher.getInstance().dispatchFragmentRemove(this, type, position);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogManager.logDebug("IncreaseFragment", "onDestroy");
		super.onDestroy();
	}

	public void bindItems(View rootView) {
		ViewGroup root = (ViewGroup) rootView;
		if (root == null) {
			return;
		}
		View v = null;
		String content = null;
		String[] s = null;
		int length = root.getChildCount();
		LogManager.logDebug("IncreaseFragment", "count : " + length);
		for (int i = 0; i < length; i++) {
			v = root.getChildAt(i);

			// Child i shows contents[i]; children past the end of contents are hidden in the else
			// branch.
			if (i < contents.length) {
				if (v != null) {
					v.setVisibility(View.VISIBLE);
					content = contents[i];
					// A single field is the id alone. Otherwise the name is at index 1 and the
					// last three fields are id, percent and age. For example, "u.jpg,Li,42,80%,30"
					// gives image "u.jpg", name "Li", id "42", percent "80%" and age "30".
					s = content.split(",");
					LogManager.logDebug("IncreaseFragment", " split length : " + s.length);
					String id = getId(s);
					LogManager.logDebug("IncreaseFragment", " visible  i " + i
							+ " length : " + contents.length + " content s : "
							+ content + " id " + id);
					ImageView imageView = (ImageView) v
							.findViewById(R.id.img_thumbnail);
					imageView.setOnClickListener(this);
					imageView.setTag(id);
					// The id "-1" marks an empty slot, which shows the add icon instead of loading
					// an image. A single-field entry uses its field as both id and image source.
					if (!id.equals("-1")) {
						ImageLoader.display(s[0], imageView, options);
					} else {
						imageView
								.setImageResource(R.drawable.ic_add_selctor);
					}
					// The percent and info views get the same id tag as the thumbnail, so onClick
					// reports the same id whichever of them is tapped.
					if (count == ITEM_COUNT && showDetail) {
						LogManager.logDebug("IncreaseFragment", " mcount == 3  show text");
						String percent = getPercent(s);
						String name = getName(s);
						String age = getAge(s);
						TextView tvName = (TextView) v
								.findViewById(R.id.tv_name);
						TextView tvPercent = (TextView) v
								.findViewById(R.id.tv_percent);
						TextView tvNameAge = (TextView) v
								.findViewById(R.id.tv_name_age);
						TextView tvInfo = (TextView) v
								.findViewById(R.id.perfect_info);

						tvPercent.setTag(id);
						tvInfo.setTag(id);

						tvPercent.setOnClickListener(this);
						tvInfo.setOnClickListener(this);

						tvName.setText(name);
						tvPercent.setText(percent);

						// The age is placed into the R.string.age format string.
						tvNameAge.setText(String.format(getString(R.string.age), age));
						tvName.setVisibility(View.VISIBLE);
						tvPercent.setVisibility(View.VISIBLE);
						tvInfo.setVisibility(View.VISIBLE);
					} else if (count == ITEM_COUNT && !showDetail) {
						LogManager.logDebug("IncreaseFragment", " mcount == 3 ");
						v.findViewById(R.id.tv_percent).setVisibility(
								View.INVISIBLE);
						v.findViewById(R.id.tv_name).setVisibility(
								View.INVISIBLE);
					} else {
						LogManager.logDebug("IncreaseFragment", " mcount == 5 ");
						v.findViewById(R.id.tv_percent).setVisibility(View.GONE);
						String name = getName(s);
						TextView tvName = (TextView) v
								.findViewById(R.id.tv_name);
						tvName.setText(name);
						tvName.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// For example, with 5 children, 2 contents and a count of 3, child 2 becomes
				// INVISIBLE and keeps its space, while children 3 and 4 become GONE.
				v.setVisibility(View.INVISIBLE);

				v.setVisibility(View.INVISIBLE);
				for (int j = count; j < length; j++) {
					LogManager.logDebug("IncreaseFragment", " gone ------  y " + j
							+ " length : " + count);
					root.getChildAt(j).setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * Needs onCreateView to have run first, since it walks rootView. It compares the id with the
	 * whole content string, not with the parsed id field. Slots that do not match hide their
	 * choose marker.
	 */
	public void selectHead(final String id) {
		LogManager.logDebug("IncreaseFragment", " setSelectAllHead : " + id);
		final ViewGroup rootView = (ViewGroup) this.rootView;
		for (int i = 0; i < count; i++) {
			final View v = rootView.getChildAt(i);
			if (id == null || i >= contents.length || !id.equals(contents[i])) {
				final View child = v.findViewById(R.id.img_choose);
				child.setVisibility(View.INVISIBLE);
			} else{
				// The matching slot's thumbnail is clicked 300 ms later, and only when there is
				// more than one entry. That sends the match through onClick and on to the
				// listener.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(contents.length > 1 && v != null){
							v.findViewById(R.id.img_thumbnail).performClick();
						}
					}
				}, 300);
			}
		}
	}

	private com.nostra13.universalimageloader.core.DisplayImageOptions options;

	private com.nostra13.universalimageloader.core.DisplayImageOptions createOptions() {
		com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_personage)
				.showImageOnFail(R.drawable.ic_personage)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		return options;
	}

	private String getPercent(String[] s) {
		// Second-to-last field, as in the format shown in bindItems.
		return s[s.length - 2];
	}
	
	private String getName(String[] s) {
		String name = null;
		if (s.length == 1) {
			name = "";
			LogManager.logDebug("IncreaseFragment", "parseToGetName : position 1 "
					+ name);
		} else {
			name = s[1];
		}
		return name;
	}

	private String getId(String[] s) {
		String id = null;
		if (s.length == 1) {
			id = s[0];
		} else {
			id = s[s.length - 3];
		}
		return id;
	}

	private String getAge(String[] s) {
		return s[s.length - 1];
	}

	private Handler handler = new Handler();

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		LogManager.logDebug("IncreaseFragment", " onClick : " + v.getTag().toString());
		if (listener != null) {
			switch (v.getId()) {
			case R.id.img_thumbnail: {
				// The img_choose marker is looked up in the thumbnail's parent. The listener gets
				// it alongside the view and its id tag.
				ViewGroup viewParent = (ViewGroup) v.getParent();
				View child = viewParent.findViewById(R.id.img_choose);
				listener.onThumbnailClick(v, child, v.getTag().toString());
			}
				break;
			case R.id.tv_percent:
			case R.id.perfect_info: {
				listener.onTextClick(v, v.getTag().toString());
			}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Each lifecycle override forwards its state to VdsAgent after calling super.
		VdsAgent.onFragmentHiddenChanged(this, hidden);
	}

	@Override
	public void onPause() {
		super.onPause();
		VdsAgent.onFragmentPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		VdsAgent.onFragmentResume(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
	}
	
	public interface OnItemActionListener {
		void onThumbnailClick(View thumbnailView, View childView, String tag);

		void onTextClick(View textView, String tag);
	}

	/**
	 * Only INCREASE_FAMILY changes the layout here. The type is also passed to CallbackDispatcher
	 * and kept across recreation.
	 */
	public enum IncreaseType {
		INCREASE_OBTAIN, INCREASE_FAMILY, INCREASE_UPLOAD, NOT_INCREASE
	}
}
