/*
 * Two-page screen of registrations: a ViewPager with OrgerRegisterHospitalFragment at index 0 and
 * TodayRegisterHospitalFragment at index 1, two tab labels, and an underline image half the screen
 * wide. Tapping a tab switches the page. Each page change recolors the tabs and records
 * currentPage, while scroll callbacks slide the underline by changing its left margin.
 * onActivityResult passes every result to the fragment of the current page. initViews must run
 * before setupPager and setupTabLine, since both use the views it looks up.
 */
package com.jalvirix.ui.activity.user.registration;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 预约列表
 */
public class MyRegisterHospitalActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "MyRegisterHospitalActivity";

    private TextView todayTab;//当日挂号
    private TextView orderTab;//预约挂号
    private ImageView tabLine;//tab滑动线
    private ViewPager viewPager;

    /**
     * Changed only in onPageSelected; it starts at 0 to match setCurrentItem(0) and drives both
     * the underline math and result forwarding.
     */
    private int currentPage;
    /**
     * Filled in by setupTabLine and used by the scroll math to place the underline.
     */
    private int screenWidth;
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private OrgerRegisterHospitalFragment orderFragment;
    private TodayRegisterHospitalFragment todayFragment;
    private RegisterPagerAdapter pagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_hospital);
        CommonUtils.bindBackButton(this);
        initViews();
        setupPager();
        setupTabLine();
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, getResources().getString(R.string.my_register_hospital));

        todayTab = (TextView) findViewById(R.id.today_register);
        orderTab = (TextView) findViewById(R.id.order_register);
        tabLine = (ImageView) findViewById(R.id.id_tab_line_iv);
        viewPager = (ViewPager) findViewById(R.id.id_page_vp);
        // The order tab starts highlighted because page 0 is shown first.
        orderTab.setTextColor(Color.parseColor("#4b6baf"));

        todayTab.setOnClickListener(this);
        orderTab.setOnClickListener(this);
    }

    private void setupPager() {
        orderFragment = new OrgerRegisterHospitalFragment();
        todayFragment = new TodayRegisterHospitalFragment();

        // The order of this list fixes the page indices that onClick, onPageSelected and
        // onActivityResult depend on.
        fragments.add(orderFragment);
        fragments.add(todayFragment);

        pagerAdapter = new RegisterPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // With two pages, position is the left page of the pair, so it stays 0 during any
                // swipe between them.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLine.getLayoutParams();
                if (currentPage == 0 && position == 0) {

                    // Example: screenWidth 1080, currentPage 0 and offset 0.5 give 0.5 × 540 + 0 =
                    // 270, halfway toward the second tab.
                    lp.leftMargin = (int) ((positionOffset * (screenWidth * 1.0 / 2))
                            + currentPage * (screenWidth / 2));

                } else if (currentPage == 1 && position == 0) {

                    // Example: screenWidth 1080, currentPage 1 and offset 0.5 give -0.5 × 540 +
                    // 540 = 270; an offset of 0 gives 0.
                    lp.leftMargin = (int) ((-(1 - positionOffset) * ((screenWidth * 1.0 / 2)))
                            + currentPage * (screenWidth / 2));
                }

                tabLine.setLayoutParams(lp);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // All tabs are reset to black first, then the tab of the new page gets the
                // highlight color.
                resetTabColors();
                switch (position) {
                    case 0:
                        orderTab.setTextColor(Color.parseColor("#4b6baf"));
                        break;
                    case 1:
                        todayTab.setTextColor(Color.parseColor("#4b6baf"));
                        break;
                }
                currentPage = position;
            }
        });
    }

    private void setupTabLine() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLine.getLayoutParams();
        // Half the screen width, one segment for each of the two tabs.
        lp.width = screenWidth / 2;
        lp.height = (int) getResources().getDimension(R.dimen.c2);
        tabLine.setLayoutParams(lp);
    }

    private void resetTabColors() {
        orderTab.setTextColor(Color.BLACK);
        todayTab.setTextColor(Color.BLACK);
    }

    /**
     * Serves pages straight from the list it is given; with the activity's list that means two
     * pages.
     */
    class RegisterPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<Fragment>();

        public RegisterPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            // Assigns the caller's list object itself, so the adapter and the activity share one
            // list.
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.order_register) {
            viewPager.setCurrentItem(0);
        } else if (v.getId() == R.id.today_register) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment is chosen by currentPage, so the result goes to whichever page is selected
        // when it arrives.
        if (currentPage == 0)
            orderFragment.onActivityResult(requestCode, resultCode, data);
        else
            todayFragment.onActivityResult(requestCode, resultCode, data);
    }
}
