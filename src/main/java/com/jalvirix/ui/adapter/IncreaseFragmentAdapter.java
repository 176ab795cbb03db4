/*
 * Splits a list of string items into pages of itemsPerPage entries and supplies each page to a
 * ViewPager as an IncreaseFragment. setItems copies the items, appends an extra "add" entry in the
 * obtain and upload modes, and recomputes the page count. Every page is then rebuilt, because
 * getItemPosition reports POSITION_NONE. Once registerBus has been called, live fragments are
 * tracked through CallbackDispatcher add and remove events, filtered by mode and fragmentIndex.
 * Selection changes are pushed to each tracked fragment, and the stored key is reapplied whenever
 * a page is selected.
 */
package com.jalvirix.ui.adapter;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.listener.OnFragmentActionListener;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.view.IncreaseFragment;
import com.jalvirix.ui.view.IncreaseFragment.IncreaseType;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

public class IncreaseFragmentAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, OnFragmentActionListener{
    private static final String TAG = "IncreaseFragmentAdapter";
    private List<IncreaseFragment> fragments = new ArrayList<IncreaseFragment>();
    /**
     * Starts at one page so the pager has a page before any items are set.
     */
    private int pageCount = 1;
    private boolean pendingFirstPage = false;
    private int itemsPerPage;
    private IncreaseType mode;
    private int fragmentIndex;
    private boolean showAddButton = false;
    private Handler handler = new Handler();
    private String selectedKey;
    private List<String> items = new ArrayList<String>();
    /**
     * Passed to every page fragment that getItem creates.
     */
    private IncreaseFragment.OnItemActionListener listener;

    public IncreaseFragmentAdapter(FragmentManager fm, int itemsCount, IncreaseType mode, boolean showAddButton, boolean isAppend, 
    		final IncreaseFragment.OnItemActionListener listener, int fragmentIndex) {
        super(fm);
        this.listener = listener;
        this.itemsPerPage = itemsCount;
        this.pendingFirstPage = isAppend;
        this.showAddButton = showAddButton;
        this.mode = mode;
        this.fragmentIndex = fragmentIndex;
    }


    @Override
    public Fragment getItem(int position) {
        LogManager.logTrace(TAG, " position : " + position);
        List<String> data = this.getPageItems(position);
        IncreaseFragment result;
        // Each page gets its slice as a new array, together with the shared settings, the listener
        // and fragmentIndex.
        result = IncreaseFragment.newInstance(data.toArray(new String[data.size()]), itemsPerPage, mode, showAddButton, this.listener, fragmentIndex);
        if(pendingFirstPage) pendingFirstPage = false;
        return result;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // pages never keep stale slices.
        return POSITION_NONE;
    }

    public void setItemCount(int dataCount){
        // Rounds up: 7 items at 3 per page give 7 / 3 = 2 full pages plus 1 for the remainder, so
        // 3 pages. itemsPerPage must be above zero because it is the divisor.
        int modulus = dataCount % itemsPerPage > 0 ? 1 : 0;
        LogManager.logDebug(TAG, "modulus " +  modulus + " itemchidcount : " + itemsPerPage);
        pageCount = modulus + dataCount/itemsPerPage;
        LogManager.logDebug(TAG, " count : " + pageCount);
        notifyDataSetChanged();
    }

    public void setItems(List<String> items){
        this.items.clear();
        this.items.addAll(items);
        LogManager.logDebug(TAG, "setDatas" + this.items.size());
        if(this.mode == IncreaseFragment.IncreaseType.INCREASE_OBTAIN 
        		|| this.mode == IncreaseFragment.IncreaseType.INCREASE_UPLOAD){
            // The extra entry is family info built from no member and the "add" label, placed last
            // so it lands on the final page.
            String str = JsonParseUtil.buildFamilyInfo((FamilyMember) null, MyApplication.getAppContext().getString(R.string.add));
            this.items.add(str);
        }
        setItemCount(this.items.size());
    }


    private List<String> getPageItems(int position){
        int itemChildCount = itemsPerPage;
        List<String> data = new ArrayList<String>();
        int dataCount = items.size();
        
        // The last page takes the remainder, or a full page when the count divides evenly: 7 items
        // at 3 per page give subList(6, 7), and 6 items give subList(3, 6). subList returns a view
        // of items, not a copy.
        if(position == pageCount -1){
            int modulus = dataCount % itemChildCount > 0 ?  dataCount % itemChildCount : itemChildCount;
            LogManager.logError(TAG, " modulus " + modulus);
            modulus =  modulus % itemChildCount > 0 ?  modulus % itemChildCount : itemChildCount;
            data = items.subList(position * itemChildCount , position * itemChildCount + modulus);
        }else {
            data = items.subList(position * itemChildCount, (position + 1) * itemChildCount);
        }

        return data;
    }


     public Fragment getLastFragment(){
        LogManager.logDebug(TAG, "getLastFragment" + fragments.size());
        // Requires at least one tracked fragment; fragments are kept in the order their add events
        // arrived.
        return fragments.get(fragments.size()-1);
    }

    public void setSelectedKey(String key){
        // Drops pending handler messages with what 0 before changing the selection.
        handler.removeMessages(0, null);
        selectedKey = key;
        int index = items.indexOf(key);
        // The key is stored even when it is not among the items, but fragments are told only about
        // keys that are present.
        if(index != -1) {
            notifyFragmentsSelected(key);
        }
    }

    public void clearFragmentSelection(){
        for(IncreaseFragment fragment : fragments){
            // Passing null clears the selected head in every tracked fragment.
            fragment.selectHead((String) null);
        }
    }

    public void setCurrentKey(String key){
        // Stores the key without notifying fragments; it takes effect on the next page selection.
        selectedKey = key;
    }

    private void notifyFragmentsSelected(String key){
        for (IncreaseFragment fragment : fragments){
            fragment.selectHead(key);
        }
    }

    public void clearFragments(){
        fragments.clear();
    }

    public void registerBus(){
        CallbackDispatcher.getInstance().addFragmentActionListener(this);
    }


    public void unregisterBus(){
        CallbackDispatcher.getInstance().removeFragmentActionListener(this);
    }

    public void reset(){
        fragments.clear();
    }

    @Override
    public void onFragmentRemove(Fragment fragment, IncreaseType type, int index) {
        LogManager.logDebug(TAG, " size : " + fragments.size() + " pos : " + index );
        // Only events that match this adapter's mode and fragmentIndex change the list, so several
        // adapters can share the dispatcher.
        if(this.mode == type){
            if (fragmentIndex == index){
                fragments.remove(fragment);
            }
        }
        // Every remove event clears all pending handler callbacks and messages, whatever its mode
        // or index.
        handler.removeCallbacksAndMessages(null);


    }

    @Override
    public void onFragmentAdd(Fragment fragment, IncreaseType type, int index) {
        if(this.mode == type){
            // The contains check keeps a fragment from being tracked twice if its add event
            // repeats.
            if(!fragments.contains(fragment) && fragmentIndex == index){
                fragments.add((IncreaseFragment)fragment);
            }
        }
    }

    @Override
    public void onPageSelected(int i) {
        // Reapplies the stored key so a newly shown page marks the same item as selected.
        notifyFragmentsSelected(selectedKey);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }
}
