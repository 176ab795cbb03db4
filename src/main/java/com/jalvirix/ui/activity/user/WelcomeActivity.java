/*
 * Shows a four-page welcome guide in a ViewPager, with one dot per page underneath and the current
 * page's dot highlighted. The page views are inflated once into pageViews. The adapter adds and
 * removes those same view objects as pages come and go, and the page listener redraws the dots on
 * each page change. The isFirstStart intent extra decides how the back key behaves.
 */
package com.jalvirix.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvirix.common.utils.CommonUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;

public class WelcomeActivity extends Activity {
    private static final String TAG = "WelcomeActivity";
    private ArrayList<View> pageViews;
    private ImageView dotView;
    private ImageView[] dots;
    private ViewGroup dotContainer;

    private ViewPager guidePager;
    private ViewGroup guideView;

    /**
     * Read from the isFirstStart intent extra; false when the extra is absent.
     */
    private boolean isFirstStart = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On a first start, back launches the home screen through an ACTION_MAIN and
            // CATEGORY_HOME intent without finishing this activity. Otherwise back just closes the
            // guide. Either way the key is consumed.
            if (isFirstStart) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } else {
                finish();
            }
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        pageViews = new ArrayList<View>();
        pageViews.add(inflater.inflate(R.layout.welcome_image01, null));
        pageViews.add(inflater.inflate(R.layout.welcome_image02, null));
        pageViews.add(inflater.inflate(R.layout.welcome_image03, null));
        pageViews.add(inflater.inflate(R.layout.welcome_image04, null));
        isFirstStart = getIntent().getBooleanExtra("isFirstStart", false);

        // One dot per page. dots and pageViews must stay the same length because onPageSelected
        // indexes dots by page number.
        dots = new ImageView[pageViews.size()];

        guideView = (ViewGroup) inflater.inflate(R.layout.welcome_main, null);
        dotContainer = (ViewGroup) guideView.findViewById(R.id.viewGroup);

        guidePager = (ViewPager) guideView.findViewById(R.id.guidePages);

        for (int i = 0; i < pageViews.size(); i++) {
            dotView = new ImageView(this);
            // Dots are 8dp square with a 10dp bottom margin; the side margins and the padding are
            // raw pixels, not dp.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CommonUtils.dipToPixels(this, 8.0F), CommonUtils.dipToPixels(
                    this, 8.0F));
            lp.bottomMargin = CommonUtils.dipToPixels(this, 10.0F);
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            dotView.setPadding(20, 0, 20, 0);

            dotView.setLayoutParams(lp);
            dots[i] = dotView;
            // Dot 0 starts selected to match the pager's first page.
            if (i == 0) {
                dots[i].setBackgroundResource(R.drawable.ic_dot_sel);
            } else {
                dots[i].setBackgroundResource(R.drawable.ic_dot_nor);
            }
            dotContainer.addView(dots[i]);
        }
        // The content view is set only after every dot has been added to the container inside
        // guideView.
        setContentView(guideView);

        guidePager.setAdapter(new GuidePagerAdapter());
        guidePager.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Starts RegisterActivity and closes the guide; gotoMainView below only closes it.
     */
    public void gotoReigster1View(View view) {
        Intent intent = new Intent(WelcomeActivity.this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }
    public void gotoMainView(View view) {
        finish();
    }

    class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        /**
         * instantiateItem returns the view itself as the page key, so an identity check matches a
         * page to its key.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Delegates to the default PagerAdapter result, which treats every page as unchanged.
            return super.getItemPosition(object);
        }

        /**
         * Removes the cached view for this position, which instantiateItem will add again later,
         * so a page keeps the same view instance between visits.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        /**
         * Adds the pre-inflated view for this position and returns that same view as the page key.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int page) {
            int len = dots.length;
            for (int i = 0; i < len; i++) {
                // For example, selecting page 2 of 4: each pass marks dot 2 selected and every
                // other dot normal, so only dot 2 ends up highlighted.
                dots[page].setBackgroundResource(R.drawable.ic_dot_sel);
                if (page != i) {
                    dots[i].setBackgroundResource(R.drawable.ic_dot_nor);
                }
            }
        }
    }

}
