/*
 * Supplies a fixed set of five pages to a ViewPager and its indicator. Each page's fragment is
 * created from its position through BaseFragment.newInstance, and its title is taken from TITLES.
 * Because getItemPosition answers POSITION_NONE, every notifyDataSetChanged makes the pager drop
 * and recreate all current fragments.
 */
package com.jalvirix.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.jalvirix.ui.base.BaseFragment;
import com.viewpagerindicator.IconPagerAdapter;

public class MainPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

    private static final int PAGE_COUNT = 5;

    /**
     * getPageTitle indexes this by position, so it must keep exactly PAGE_COUNT entries. A
     * position of 5 or more throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] TITLES = new String[]{"FamilyFragment", "ObtainRecordsFragment", "MessageFragment", "DiscoverFragment", "PersonCentreFragment"};

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);

        this.notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return BaseFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return TITLES[position];
    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // 刷新fragment
        return PagerAdapter.POSITION_NONE;
    }

}
