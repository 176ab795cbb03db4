/*
 * Callbacks for tab selection, page requests with size and cache flag, and submitting text, dates,
 * status and other filters.
 */
package com.jalvirix.listener;

public interface OnSearchListener {

    public void onTabSelected(int index);

    public void onPageSelected(int index, int pageSize, boolean useCache);

    public void onSubmit(int tag, String text, String startDate, String endDate, int status, int which, boolean useCache);

}
