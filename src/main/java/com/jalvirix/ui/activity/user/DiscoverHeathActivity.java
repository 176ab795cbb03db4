/*
 * Builds a five-tab page strip: a row of text tabs inside a horizontal scroll view, a ViewPager of
 * five list fragments, and an indicator image that slides under the selected tab. Tab i and page i
 * share an index, so a tab click sets the pager item. The pager's listener then moves the
 * indicator, scrolls the strip, recolours the tabs and asks the selected fragment to load its
 * data. The indicator position lives in the shared fields indicatorOffset, lastOffset and
 * currentPosition, which the listener's three callbacks update in turn. onCreate measures the
 * screen before initTabs because tab and indicator widths derive from it.
 */
package com.jalvirix.ui.activity.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

public class DiscoverHeathActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "DiscoverHeathActivity";

    private HorizontalScrollView scrollView;

    private LinearLayout tabContainer;

    private ViewPager viewPager;

    private ImageView indicator;

    TextView[] tabViews = new TextView[0];

    /**
     * Tab labels in creation order; each entry's index equals the page it selects, which
     * updateTabColor relies on.
     */
    List<TextView> tabTextList = new ArrayList<TextView>();

    private int screenWidth;

    /**
     * Width of one tab in pixels, a quarter of the screen, so four tabs fit across and the fifth
     * is reached by scrolling; every indicator offset is a multiple of it.
     */
    private int itemWidth;

    /**
     * Current horizontal translation of the indicator in pixels, updated while the user drags and
     * when a settle returns to the same page.
     */
    private int indicatorOffset;

    /**
     * Start x of the next indicator animation, kept equal to where the last one ended so
     * consecutive instant animations chain without jumps.
     */
    private int lastOffset;

    private int currentPosition;

    /**
     * True while the pager is settling; onPageScrolled then stops moving the indicator, leaving
     * the final move to onPageSelected or to the snap-back in onPageScrollStateChanged.
     */
    private boolean isScrolling;

    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_discover_heath);
        CommonUtils.bindBackButton(this);

        // 获取indicator的宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        scrollView = (HorizontalScrollView) findViewById(R.id.hsv_view);
        tabContainer = (LinearLayout) findViewById(R.id.hsv_content);
        indicator = (ImageView) findViewById(R.id.img1);
        // Rounded quarter of the screen width: for a 1080-pixel screen, 1080 / 4.0 + 0.5 = 270.5,
        // cast to 270.
        itemWidth = (int) (screenWidth / 4.0 + .5f);
        indicator.getLayoutParams().width = itemWidth;
        viewPager = (ViewPager) findViewById(R.id.pager);
        // initTabs must run before initFragments, since initFragments colours tab 0 through
        // tabTextList.
        initTabs();
        initFragments();
    }

    private void initFragments() {
        fragments = new ArrayList<Fragment>();
        // Five pages to match the five tabs built in initTabs; each gets its page number, "1" to
        // "5", under the "text" argument key.
        for (int i = 0; i < 5; i++) {
            Bundle bundle = new Bundle();
            bundle.putString("text", (i + 1) + "");
            Fragment f = new DiscoverHeathItemFragment();
            f.setArguments(bundle);
            fragments.add(f);
        }
        TabPagerAdapter tabAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(tabAdapter);
        // Hands over the same list again; setFragments also calls notifyDataSetChanged, which with
        // POSITION_NONE makes the pager re-query its pages.
        tabAdapter.setFragments(fragments);
        viewPager.setOnPageChangeListener(new TabPageChangeListener());
        viewPager.setCurrentItem(0);
        // The pager already sits on page 0, so no page-selected callback colours the first tab.
        updateTabColor(0);
    }

    private void initTabs() {
        for (int i = 0; i < 5; i++) {
            RelativeLayout rl = new RelativeLayout(this);
            TextView tv = new TextView(this);
            tv.setText("第" + (i + 1) + "个");
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl.addView(tv, lp);
            // screenWidth / 4 is integer division before the 0.5 is added, so 1080 gives 270 +
            // 0.5, cast to 270, matching itemWidth; the height is a fixed 50 pixels.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) (screenWidth / 4 + 0.5f), 50);
            tabContainer.addView(rl, param);
            rl.setOnClickListener(this);
            rl.setTag(i);
            tabTextList.add(tv);
            tabViews = new TextView[]{tv};
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only moves the pager; indicator, strip scroll and colours follow from
        // TabPageChangeListener.onPageSelected.
        viewPager.setCurrentItem((Integer) v.getTag());
    }

    public class TabPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // 1 and 2 are ViewPager's dragging and settling states: dragging re-enables indicator
            // tracking, settling freezes it.
            if (state == 1) {
                isScrolling = false;
            } else if (state == 2) {
                isScrolling = true;
                lastOffset = currentPosition * itemWidth;
                // Settling back onto the already selected page fires no onPageSelected, so the
                // indicator is snapped back here with a 1 ms animation and indicatorOffset is
                // reset to that tab's left edge.
                if (viewPager.getCurrentItem() == currentPosition) {
                    indicator.clearAnimation();
                    Animation animation = new TranslateAnimation(indicatorOffset, currentPosition * itemWidth, 0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(1);
                    indicator.startAnimation(animation);
                    scrollView.invalidate();
                    indicatorOffset = currentPosition * itemWidth;
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!isScrolling) {
                // Dragging toward the next page, the offset grows from the current tab's x: with
                // itemWidth 270, currentPosition 1 and positionOffset 0.5 it is 270 + 135 = 405.
                if (currentPosition == position) {
                    indicatorOffset = itemWidth * currentPosition + (int) (itemWidth * positionOffset);
                }

                // Dragging toward the previous page, where position is one less: with the same
                // numbers, 270 - (int)(270 * 0.5) = 135.
                if (currentPosition == position + 1) {
                    indicatorOffset = itemWidth * currentPosition - (int) (itemWidth * (1 - positionOffset));
                }

                // A zero-length animation with fill-after acts as an instant move from lastOffset
                // to indicatorOffset.
                Animation animation = new TranslateAnimation(lastOffset, indicatorOffset, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(0);
                indicator.startAnimation(animation);
                scrollView.invalidate();
                lastOffset = indicatorOffset;
            }
        }

        @Override
        public void onPageSelected(int position) {
            Animation animation = new TranslateAnimation(indicatorOffset, itemWidth * position, 0, 0);
            lastOffset = itemWidth * position;
            currentPosition = position;
            animation.setFillAfter(true);
            animation.setDuration(0);
            indicator.startAnimation(animation);
            // Scrolls the strip so the selected tab sits one tab from the left edge; for page 0
            // the target is -itemWidth, which HorizontalScrollView clamps to its start.
            scrollView.smoothScrollTo((currentPosition - 1) * itemWidth, 0);
            updateTabColor(position);
            // Loads the page's content on selection; the cast relies on initFragments building
            // every page as a DiscoverHeathItemFragment.
            DiscoverHeathItemFragment frg = (DiscoverHeathItemFragment) fragments.get(position);
            frg.loadData();
        }
    }

    void updateTabColor(int pos) {
        for (int i = 0; i < tabTextList.size(); i++) {
            if (i == pos) {
                tabTextList.get(i).setTextColor(getResources().getColor(R.color.main_theme_color));
            } else {
                tabTextList.get(i).setTextColor(getResources().getColor(R.color.main_text_color_def));
            }
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments;

        private FragmentManager fm;

        /**
         * This constructor leaves fragments null, so setFragments must be called before the pager
         * asks for getCount.
         */
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }

        public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fm = fm;
            this.fragments = fragments;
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
            // POSITION_NONE marks every existing page as stale on notifyDataSetChanged, so the
            // pager drops and re-instantiates each page.
            return POSITION_NONE;
        }

        public void setFragments(ArrayList<Fragment> fragments) {
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }
}
