/*
 * Pages through fragments with a title each, on top of MainPagerAdapter. The page count comes from
 * the title list and each page from the fragment at the same index, so the two lists need to line
 * up.
 */
package com.jalvirix.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends MainPagerAdapter {
    //页面列表
    private ArrayList<Fragment> fragments;
    //标题列表
    private List<String> titles;
    /**
     * 存放当前所有需显示的fragment
     */
    public FragmentTabAdapter(FragmentManager fm, ArrayList<Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles=titles;
    }

    @Override
    public Fragment getItem(int arg0) {
        return fragments.get(arg0);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the fragment from the shared list before the superclass handles it, so every
        // later fragment moves down one index.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position).toString();
    }

    @Override
    public int getCount() {
        return titles.size();
    }


}
