/*
 * Builds a tabbed screen whose tabs come from ZiXunType records read through ZiXunTypeDao.
 * createView measures the screen and works out a tab width, then initTabs adds one clickable label
 * per record and initPager adds one DiscoverHeathItemFragment per record to a ViewPager. Tab
 * clicks and index callbacks from CallbackDispatcher move the pager. The inner PageChangeListener
 * then slides an indicator image, scrolls the tab strip, recolours the labels and asks the
 * selected page to load data. initTabs needs screenWidth and tabContainer set first, and initPager
 * needs viewPager.
 */
package com.jalvirix.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.ZiXunTypeDao;
import com.jalvirix.entities.ZiXunType;
import com.jalvirix.listener.OnIndexChangeListener;
import com.jalvirix.listener.ViewFactory;
import com.jalvirix.ui.activity.user.DiscoverHeathItemFragment;
import com.jalvirix.ui.base.BaseFragment;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现
 */
public class DiscoverFragment extends BaseFragment implements View.OnClickListener, ViewFactory, OnIndexChangeListener {
    private static final String TAG = "DiscoverFragment";
    private ViewPager viewPager;
    TextView[] tabViews = new TextView[0];

    private ImageView indicatorImage;
    /**
     * X offset in pixels the indicator is moving to; later animations start from it.
     */
    private int indicatorTargetX;
    /**
     * X offset where the last drag animation left the indicator, used as the start of the next
     * one.
     */
    private int indicatorLastX;
    /**
     * Page index from the last onPageSelected; onPageScrolled compares it with its position to
     * tell the swipe direction.
     */
    private int currentPosition;
    /**
     * True while the pager settles after the finger lifts, so onPageScrolled leaves the indicator
     * alone; cleared when a new drag starts.
     */
    private boolean isPageScrolling;
    private HorizontalScrollView scrollView;
    private int screenWidth;
    private LinearLayout tabContainer;
    /**
     * Width in pixels of one tab and of the indicator; page index times this gives that tab's left
     * edge.
     */
    private int tabWidth;

    /**
     * Parallel to types: label i belongs to page i, which highlightTab relies on.
     */
    List<TextView> tabTextViews = new ArrayList<>();
    private ArrayList<Fragment> fragments;
    List<ZiXunType> types = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //注册消息监听
        CallbackDispatcher.getInstance().addViewFactory(this);
        return createView(inflater, container);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = null;
        // Without both an inflater and a container nothing is inflated and null is returned.
        if (inflater != null && container != null) {
            view = inflater.inflate(R.layout.fragment_discover, container, false);

            types = ZiXunTypeDao.findAll(getActivity());
            // A null DAO result leaves the inflated layout without tabs, pages or the index
            // listener.
            if (types != null) {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                //获取屏幕宽度
                screenWidth = dm.widthPixels;
                scrollView = (HorizontalScrollView) view.findViewById(R.id.hsv_view);
                tabContainer = (LinearLayout) view.findViewById(R.id.hsv_content);
                indicatorImage = (ImageView) view.findViewById(R.id.img1);
                //小于4的tab平均分屏幕宽度，否则每个tab只占屏幕宽度的1/4
                if (types.size() < 4 && types.size() != 0) {
                    // Integer division happens before the 0.5 is added, so 1080 px with 3 types
                    // gives 360 px tabs; with 4 or more types, or none, a tab is a quarter of the
                    // screen, 270 px at 1080.
                    tabWidth = (int) (screenWidth / types.size() + 0.5f);
                } else {
                    tabWidth = (int) (screenWidth / 4.0 + 0.5);
                }
                indicatorImage.getLayoutParams().width = tabWidth;
                viewPager = (ViewPager) view.findViewById(R.id.pager);

                // Tabs go in before the pager so that tab i and page i share an index.
                initTabs();
                initPager();
                //注册异常监听
                CallbackDispatcher.getInstance().addIndexChangeListener(this);
            }

        }
        return view;
    }

    @Override
    public void onDestroy() {
        //注销异常监听
        CallbackDispatcher.getInstance().removeIndexChangeListener(this);
        //注销消息监听
        CallbackDispatcher.getInstance().removeViewFactory(this);
        super.onDestroy();
    }

    private void initPager() {
        fragments = new ArrayList<>();

        // Each page gets its record and its index i as arguments, keeping pages aligned with tabs.
        for (int i = 0; i < types.size(); i++) {
            ZiXunType type = types.get(i);

            Bundle bundle = new Bundle();
            bundle.putSerializable("zxt", type);
            bundle.putInt("position", i);

            DiscoverHeathItemFragment fragment = new DiscoverHeathItemFragment();
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        HealthPagerAdapter adapter = new HealthPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // Passes the same list again and calls notifyDataSetChanged; since getItemPosition returns
        // POSITION_NONE, every page is treated as changed.
        adapter.setFragments(fragments);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // Keeps up to five pages on each side of the current one alive while swiping.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setCurrentItem(0);
    }

    private void initTabs() {
        tabTextViews.clear();
        for (int i = 0; i < types.size(); i++) {
            RelativeLayout rLayout = new RelativeLayout(getActivity());
            TextView tv = new TextView(getActivity());
            tv.setText(types.get(i).bsName);

            // Text size steps down as screens widen: 11 sp at 1400 px and over, 14 from 1080 to
            // 1399, 16 below 1080.
            int width = CommonUtils.screenWidth(getActivity());
            if (width >= 1400) {
                tv.setTextSize(11);
            } else if (width < 1400 && width >= 1080) {
                tv.setTextSize(14);
            } else if (width < 1080) {
                tv.setTextSize(16);
            }
            // The pager starts on page 0, so only the first label starts in the theme colour.
            if (i == 0)
                tv.setTextColor(getResources().getColor(R.color.main_theme_color));
            else
                tv.setTextColor(getResources().getColor(R.color.black));
            RelativeLayout.LayoutParams tvParm = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvParm.addRule(RelativeLayout.CENTER_IN_PARENT);
            rLayout.addView(tv, tvParm);
            if (types.size() < 4){
                // Same width rule as createView with a 50 px height; the loop only runs with a
                // non-empty list, so the divisor is never zero.
                tabContainer.addView(rLayout, (int) (this.screenWidth / types.size() + 0.5f), 50);
            }else {
                tabContainer.addView(rLayout, (int) (this.screenWidth / 4.0 + 0.5), 50);
            }
            rLayout.setOnClickListener(this);
            // onClick reads this tag back as the page index.
            rLayout.setTag(i);
            tabTextViews.add(tv);
            tabViews = new TextView[]{tv};
        }
    }

    /**
     * 监听点击消息
     *
     * @param index
     */
    @Override
    public void onIndexChanged(int index) {
        // Callback index 1 selects page 0 and index 2 selects page 1; any other index is ignored.
        if (index == 1) {
            viewPager.setCurrentItem(0);
        } else if (index == 2) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the instrumentation agent before handling it.
        VdsAgent.onClick(this, v);
        LogManager.logDebug(TAG, "position后=" + (int) v.getTag());
        // When the page changes, onPageSelected does the highlighting and data loading.
        viewPager.setCurrentItem((int) v.getTag());
    }

    /**
     * 根据选择的消息分类焦点
     *
     * @param index
     */
    void highlightTab(int index) {
        // With index 2 and five labels, label 2 gets the theme colour and the other four are set
        // to black.
        for (int i = 0; i < tabTextViews.size(); i++) {
            if (i == index) {
                tabTextViews.get(i).setTextColor(getResources().getColor(R.color.main_theme_color));
            } else {
                tabTextViews.get(i).setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While settling, onPageSelected and onPageScrollStateChanged place the indicator
            // instead.
            if (isPageScrolling) {
                return;
            }
            if (currentPosition == position) {
                // Left-to-right drag: tabWidth 270, page 1, offset 0.4 gives 270 + 108 = 378.
                indicatorTargetX = tabWidth * currentPosition + (int) (tabWidth * positionOffset);
            }
            if (currentPosition == position + 1) { // 从右往左滑动
                // Right-to-left drag: currentPosition 2, position 1, offset 0.6 gives 540 -
                // (int)(270 * 0.4) = 432.
                indicatorTargetX = tabWidth * currentPosition - (int) (tabWidth * (1 - positionOffset));
            }
            TranslateAnimation animation = new TranslateAnimation(indicatorLastX,
                    indicatorTargetX, 0, 0);
            animation.setFillAfter(true);
            // A zero-length animation with fill-after snaps the indicator to the target and keeps
            // it there.
            animation.setDuration(0);
            indicatorImage.startAnimation(animation);
            scrollView.invalidate();
            indicatorLastX = indicatorTargetX;
        }

        @Override
        public void onPageSelected(int position) {

            // Jumps from the last target straight to the selected tab's left edge, e.g. page 2 at
            // 270 px is 540.
            TranslateAnimation animation = new TranslateAnimation(indicatorTargetX,
                    position * tabWidth, 0, 0);
            indicatorLastX = position * tabWidth;
            currentPosition = position;
            //记得要加上这个，不加动画结束画面会停留在一开始
            animation.setFillAfter(true);
            animation.setDuration(0);
            indicatorImage.startAnimation(animation);
            // Scrolls the strip so one tab stays visible left of the selected one; page 0 asks for
            // -tabWidth, which the scroll view clamps to the start.
            scrollView.smoothScrollTo((currentPosition - 1) * tabWidth, 0);

            highlightTab(position);
            ((DiscoverHeathItemFragment) fragments.get(position)).loadData();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // A new drag lets onPageScrolled move the indicator again.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                isPageScrolling = false;

            } else if (state == ViewPager.SCROLL_STATE_SETTLING) { // 手指离开
                isPageScrolling = true;
                indicatorLastX = currentPosition * tabWidth;
                // If the current item still equals currentPosition, the page did not change, so
                // the indicator is put back on that tab's edge with a 1 ms animation.
                if (viewPager.getCurrentItem() == currentPosition) {
                    indicatorImage.clearAnimation();
                    TranslateAnimation animation = new TranslateAnimation(indicatorTargetX,
                            currentPosition * tabWidth, 0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(1);
                    indicatorImage.startAnimation(animation);
                    scrollView.invalidate();
                    indicatorTargetX = currentPosition * tabWidth;
                }
            }
        }
    }

    /**
     * Serves pages from a list it holds; getCount and getItem index into it.
     */
    private class HealthPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;
        private FragmentManager fragmentManager;

        /**
         * Leaves the list null, so setFragments must be called before the pager asks for the
         * count.
         */
        public HealthPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        public HealthPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
            super(fm);
            fragmentManager = fm;
            fragments = fragmentList;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so notifyDataSetChanged makes the pager
            // remove and re-add each one.
            return POSITION_NONE;
        }

        public void setFragments(ArrayList<Fragment> fragmentsList) {
            fragments = fragmentsList;
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The base class reuses a fragment already added to the FragmentManager for this
            // position before asking getItem for one.
            return super.instantiateItem(container, position);
        }

    }

}
