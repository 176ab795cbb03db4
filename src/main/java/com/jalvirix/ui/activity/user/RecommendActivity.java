/*
 * Shows the user's monthly recommendation standing: a ViewPager holds one page per month, from a
 * saved earliest month up to the current month, and a pull-to-refresh list below it shows that
 * month's ranking, PAGE_SIZE entries per request. Loading runs as a chain. If no earliest month is
 * saved, requestMinMonth fetches and saves it, and the pager is rebuilt. requestMonthInfo then
 * fetches the selected month's rank, and its response starts requestRankList for page pageIndex.
 * Responses are routed by request URL, UI changes from them go through mainHandler, and open calls
 * sit in pendingCalls so a newer request of one kind can cancel the older one.
 */
package com.jalvirix.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RecommendApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.RankInfo;
import com.jalvirix.entities.RecMonthInfo;
import com.jalvirix.entities.YearMonth;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 我的推荐
 */

public class RecommendActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, HttpHelper.HttpCallback {

    private final static String TAG = "RecommendActivity";
    /**
     * Number of ranking rows asked for per request; the page number sent with it is pageIndex.
     */
    private static final int PAGE_SIZE = 10;

    private ViewPager viewPager;
    private BaseAdapter rankAdapter;
    private MonthPagerAdapter monthAdapter;
    private PullToRefreshListView refreshList;
    private ListView listView;
    private RelativeLayout titleLayout;
    // HTTP 请求
    private Map<String, Call> pendingCalls = new HashMap<>();
    private RecommendApi rankApi = (RecommendApi) new BaseApi<>().resolveApi(BaseApi.ApiType.RECOMMEND);
    /**
     * This same list object is handed to RankAdapter, so the adapter's replace, append and clear
     * calls edit this field's contents.
     */
    private List<RankInfo> rankList = new ArrayList<>();
    /**
     * 0 means the next ranking response replaces the list; any larger value means it is appended.
     */
    private int pageIndex = 0; //排行榜分页索引
    /**
     * Set while a ranking request started from a month-info response or from reaching the last row
     * is running. While it is set, pull-to-refresh and last-row loading do nothing. It is cleared
     * on success, on failure and on an error status.
     */
    private boolean loadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);

        CommonUtils.bindBackButton(this);

        viewPager = (ViewPager) findViewById(R.id.pager);
        titleLayout = (RelativeLayout) findViewById(R.id.title_family_layout);

        initRefreshList();

        rankAdapter = new RankAdapter(this, rankList); //排行榜适配器
        listView.setAdapter(rankAdapter);

        findViewById(R.id.img_more).setOnClickListener(this);

        // The pager is built from the saved month first. When getSavedMonth still returns its
        // default 201512, the earliest month is treated as not fetched yet, and the pager is
        // rebuilt after the server answers.
        initMonthPager();
        String tmp = getSavedMonth();
        if (tmp.equals("201512")) {
            requestMinMonth();
        } else {
            // Otherwise the saved range is used as is, and the rank for the selected (newest) page
            // is requested right away.
            requestMonthInfo(monthAdapter.getMonthKey(viewPager.getCurrentItem()));
        }
        //显示加载对话框
        showLoadingDialog(this);
    }

    private void initRefreshList() {

        refreshList = (PullToRefreshListView) findViewById(R.id.lv_ranking);
        refreshList.setScrollingWhileRefreshingEnabled(true);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // A pull-to-refresh during a next-page load is ended at once instead of starting a
                // second ranking request.
                if (!loadingMore) {
                    // A refresh reloads from page 0 so its response replaces the list instead of
                    // appending to it.
                    pageIndex = 0;
                    requestRankList(monthAdapter.getMonthKey(viewPager.getCurrentItem()), pageIndex, PAGE_SIZE);
                } else {
                    refreshList.onRefreshComplete();
                }
            }
        });
        refreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (!loadingMore) {//手动刷新时不再加载下一页
                    // Also skipped during a pull-to-refresh, so a page-0 reload and a next-page
                    // load are never started together.
                    if (!refreshList.isRefreshing()) {
                        loadingMore = true;
                        // pageIndex is advanced before the request and stepped back if it fails,
                        // and a response for a page index other than 0 is appended.
                        requestRankList(monthAdapter.getMonthKey(viewPager.getCurrentItem()), ++pageIndex, PAGE_SIZE);
                    }
                }
            }
        });
        // listView must be set here because onCreate gives it rankAdapter right after this method
        // returns.
        listView = refreshList.getRefreshableView();
    }


    private void initMonthPager() {
        List<YearMonth> list = buildMonthList();
        monthAdapter = new MonthPagerAdapter(this, list);
        viewPager.setAdapter(monthAdapter);
        // Index getCount() is one past the last page; ViewPager clamps it, so the newest month is
        // shown first.
        viewPager.setCurrentItem(monthAdapter.getCount());
        // Removing before adding keeps the listener registered once when this method runs again
        // after the earliest month arrives.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    //获取查询最小月
    private void requestMinMonth() {
        // Any earlier min-month call is cancelled before the new one is stored under the same key.
        cancelCall(ApiUrls.getStartYearMonthUrl);
        Call call = rankApi.loadRecommendList(this, this);
        pendingCalls.put(ApiUrls.getStartYearMonthUrl, call);
    }

    //获取我的推荐信息
    private void requestMonthInfo(@NonNull String month) {
        // No cancel here: the key includes the month, so calls for different months are kept side
        // by side. A late answer for another month is dropped in onResponse by comparing rec.month
        // with the current page.
        Call call = rankApi.loadMonthlyRecommend(this, month, this);
        pendingCalls.put(ApiUrls.getMyRecommendedUrl + month, call);
    }

    //获取月度排行
    private void requestRankList(@NonNull String month, int pageIndex, int pageSize) {
        // Only one ranking call is kept at a time; a new one cancels the previous, whatever its
        // month or page.
        cancelCall(ApiUrls.getRankingListUrl);
        Call call = rankApi.loadPagedRecommend(this, month, pageIndex, pageSize, this);
        pendingCalls.put(ApiUrls.getRankingListUrl, call);
    }


    /**
     * Lists every month from the saved earliest month through the current month, oldest first, so
     * the last index is the current month.
     */
    private List<YearMonth> buildMonthList() {
        //构造最近月份图

        List<YearMonth> list = new ArrayList<>();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        //获取保存
        String tmpdate = getSavedMonth();
        LogManager.logDebug(TAG, " tmpdate : " + tmpdate);
        // The saved value must be yyyyMM; the first four characters are the year and the rest the
        // month.
        int tmpyear = Integer.parseInt(tmpdate.substring(0, 4));
        int tmpmonth = Integer.parseInt(tmpdate.substring(4, tmpdate.length()));
        // Months from the saved month through the current one, inclusive. Saved 201512 with today
        // in March 2016 gives (2016-2015+1)*12 - 12 - (12-3) + 1 = 4.
        int monthCount = (year - tmpyear + 1) * 12 - tmpmonth - (12 - month) + 1;

        for (int i = 0; i < monthCount; i++) {

            // temMonth is taken before the year wrap below, so on the wrap step it is 13 and the
            // month string becomes 13 % 12 = 1.
            int temMonth = tmpmonth + i;

            // 跨年时从下一年的一月重新计数
            if (tmpmonth + i > 12) {
                tmpyear++;
                monthCount = monthCount - i;
                tmpmonth = 1;
                i = 0;
            }
            LogManager.logDebug(TAG, " tmpyear : " + tmpyear + " monthCount : " + monthCount + " i : " + i);
            YearMonth date = new YearMonth();
            date.year = tmpyear + "";
            // The month is always two digits and is 12 when temMonth % 12 is 0, the same form as
            // the saved key (for example 201601).
            date.month = temMonth % 12 == 0 ? 12 + "" : temMonth % 12 < 10 ? "0" + temMonth % 12 : temMonth % 12 + "";
            LogManager.logDebug(TAG, " date to string : " + date.toString());
            list.add(date);
        }
        return list;
    }

    /**
     * The entry is removed as well as cancelled, so a later request of that kind is tracked fresh;
     * keys not in the map are ignored.
     */
    private void cancelCall(@NonNull String method) {
        if (pendingCalls.containsKey(method)) {
            Call call = pendingCalls.remove(method);
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * Every tracked call is cancelled, but the entries stay in the map; onDestroy is the caller.
     */
    protected void cancelAllCalls() {
        for (Call call : pendingCalls.values()) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * Shows the "more" menu near the top-right corner just below the title bar, with the activity
     * dimmed while it is open.
     */
    private void showPopupMenu() {

        Rect outRect1 = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
        // y is the top of the visible frame plus the title height, shifted up by dimen c6. x is an
        // offset from the right edge because the gravity is RIGHT.
        int yPos = outRect1.top + titleLayout.getHeight() - (int) getResources().getDimension(R.dimen.c6);
        int xPos = (int) getResources().getDimension(R.dimen.c8);
        final View img_more = titleLayout.findViewById(R.id.img_more);
        View root = getLayoutInflater().inflate(R.layout.pup_dialog_recommned, null);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The whole activity window is dimmed here; the dismiss listener below sets alpha back to
        // 1.
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
        final PopupWindow popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.setOutsideTouchable(true);
        // 设置好参数之后再show
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 在dismiss中恢复透明度
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
        popupWindow.showAtLocation(img_more, Gravity.RIGHT | Gravity.TOP, xPos, yPos);

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {

                    // Opens CheckRecommendActivity; SINGLE_TOP reuses it if it is already on top.
                    case R.id.btn_query:
                        LogManager.logDebug(TAG, " btn_query");
                        Intent intent = new Intent(RecommendActivity.this, CheckRecommendActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        RecommendActivity.this.startActivity(intent);
                        popupWindow.dismiss();
                        break;
                    // Opens RecommendGuidelinesActivity after closing the popup.
                    case R.id.btn_know:
                        LogManager.logDebug(TAG, " btn_query");
                        popupWindow.dismiss();
                        intent = new Intent(RecommendActivity.this, RecommendGuidelinesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        RecommendActivity.this.startActivity(intent);
                        break;
                }
            }
        };

        View btn_query = popupWindow.getContentView().findViewById(R.id.btn_query);
        btn_query.setOnClickListener(onClick);
        popupWindow.getContentView().findViewById(R.id.btn_know).setOnClickListener(onClick);
    }

    /**
     * Earliest selectable month as yyyyMM under the key minmonth. The default 201512 is what
     * onCreate reads as "not fetched yet".
     */
    private String getSavedMonth() {
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
        return prefer.getString("minmonth", "201512");

    }

    private void saveMonth(@NonNull String month) {
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(this);
        // buildMonthList reads this value when initMonthPager runs right after this call in
        // onResponse.
        prefer.edit().putString("minmonth", month).commit();

    }

    /**
     * The response's data field is read as a string and parsed as a JSON array; each element
     * becomes one RankInfo, in server order.
     */
    private List<RankInfo> parseRankList(@NonNull String jsonStr) {
        List<RankInfo> rankList = new ArrayList<>();
        JSONObject json = JsonParseUtil.parseJsonObject(jsonStr);
        String jsonArrayStr = json.optString("data");
        JSONArray jsonArray = JsonParseUtil.parseJsonArray(jsonArrayStr);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            RankInfo info = JsonParseUtil.parseRankInfo(jsonObject);
            LogManager.logDebug(TAG, info.toString());
            rankList.add(info);
        }
        return rankList;
    }

    @Override
    protected void onDestroy() {
        // The page listener is detached first, and pending HTTP calls are cancelled after the base
        // class has run its own teardown.
        viewPager.removeOnPageChangeListener(this);
        super.onDestroy();
        cancelAllCalls();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    //页面选择响应函数
    @Override
    public void onPageSelected(int position) {
        // Switching months drops any running ranking call and resets paging, then restarts the
        // chain with the new month's rank request. The list is emptied at once so the previous
        // month's rows are not shown while the new ones load.
        cancelCall(ApiUrls.getRankingListUrl);
        loadingMore = false;
        pageIndex = 0;
        showLoadingDialog(this);
        requestMonthInfo(monthAdapter.getMonthKey(position));
        refreshList.onRefreshComplete();
        ((RankAdapter) rankAdapter).clearData();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Builds one page per YearMonth and keeps each live page's view by position in monthViews, so
     * bindMonthRank can fill it in after the month's rank arrives.
     */
    static class MonthPagerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<YearMonth> months;
        private Map<String, Call> pendingCalls = new HashMap<>();
        /**
         * Entries are added in instantiateItem and removed in destroyItem, so only pages the
         * ViewPager currently holds are present.
         */
        private Map<Integer, View> monthViews = new HashMap<>();

        public MonthPagerAdapter(Context context, List<YearMonth> data) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.months = data;
        }

        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key object.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LogManager.logDebug(TAG, "instantiateItem");
            // Inflated without a parent and then added to the container by hand.
            View root = inflater.inflate(R.layout.recommend_mounth, null);
            TextView tv_month = (TextView) root.findViewById(R.id.tv_month);
            container.addView(root);
            monthViews.put(position, root);
            YearMonth date = months.get(position);
            tv_month.setText(context.getString(R.string.month, date.month));
            LogManager.logDebug(TAG, "instantiateItem : " + root.toString());
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            cancelCall(position + "");
            cancelCall(position + "");
            monthViews.remove(position);
            container.removeView((View) object);
        }

        public String getMonthKey(int position) {
            YearMonth date = months.get(position);
            // Year and two-digit month are joined, for example 2016 + 01 = 201601; onResponse
            // compares this form with rec.month.
            String ret = "" + date.year + date.month;
            LogManager.logDebug(TAG, " getCurMonth : " + ret);
            return ret;
        }

        public View getMonthView(int position) {
            return monthViews.get(position);
        }

        public void bindMonthRank(int position, RecMonthInfo rec) {
            // If the page has already been destroyed, the result is not shown.
            if (monthViews.containsKey(position)) {
                View view = monthViews.get(position);
                TextView tv_ranking = (TextView) view.findViewById(R.id.tv_ranking);
                TextView tv_num = (TextView) view.findViewById(R.id.tv_num);
                TextView tv_month_tip = (TextView) view.findViewById(R.id.tv_month_tip);
                tv_ranking.setText(context.getString(R.string.month_rank, rec.ranking));
                tv_num.setText(rec.count);
                // First place takes precedence over a zero count when the tip is chosen.
                if (rec.ranking.equals("1")) {//获得第一名
                    tv_month_tip.setText(R.string.month_rank_tip_first);
                } else {
                    if (rec.count.equals("0")) {//推荐人数为零
                        tv_month_tip.setText(R.string.month_rank_tip_last);
                    } else {//有推荐人员记录
                        tv_month_tip.setText(context.getString(R.string.month_rank_tip_num, rec.rangeNum));
                    }
                }
            }
        }

        public void cancelAllCalls() {
            for (Call call : pendingCalls.values()) {
                if (!call.isCanceled()) {
                    call.cancel();
                }
            }
        }

        private void cancelCall(String method) {
            if (pendingCalls.containsKey(method)) {
                Call call = pendingCalls.remove(method);
                if (null != call && !call.isCanceled()) {
                    call.cancel();
                }
            }
        }
    }

    /**
     * Renders ranking rows from a list it shares with the activity; the three data methods edit
     * that list in place and refresh the ListView.
     */
    static class RankAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<RankInfo> rankList;

        public RankAdapter(Context context, List<RankInfo> rankList) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.rankList = rankList;
        }

        public void replaceData(List<RankInfo> data) {
            // A null data argument leaves the current rows untouched.
            if (rankList != null && data != null) {
                rankList.clear();
                rankList.addAll(data);
                notifyDataSetChanged();
            }
        }

        public void appendData(List<RankInfo> data) {
            if (rankList != null) {
                rankList.addAll(data);
                notifyDataSetChanged();
            }
        }

        public void clearData() {
            if (rankList != null) {
                rankList.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return rankList.size();
        }

        @Override
        public Object getItem(int position) {
            return rankList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; every field below is set again, so no stale values carry
            // over.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_ranking, null);
            }

            ImageView img_rank = (ImageView) convertView.findViewById(R.id.img_rank);
            TextView tv_ranking = (TextView) convertView.findViewById(R.id.tv_ranking);
            TextView tv_recommend = (TextView) convertView.findViewById(R.id.tv_recommend);
            TextView tv_num = (TextView) convertView.findViewById(R.id.tv_num);

            // The medal icon is chosen by row position in the list, not by the rank value.
            setRankIcon(position, img_rank);

            RankInfo rank = rankList.get(position);

            tv_ranking.setText(rank.ranking);
            tv_recommend.setText(rank.referrerNum);
            tv_num.setText(context.getString(R.string.recommend_num_pe, rank.recommendNum));

            return convertView;
        }


        /**
         * 根据排名id修改显示
         */
        private void setRankIcon(int pisition, ImageView img_rank) {
            if (pisition == 0) {
                img_rank.setImageResource(R.drawable.ic_first_icon);
                img_rank.setVisibility(View.VISIBLE);
            } else if (pisition == 1) {
                img_rank.setImageResource(R.drawable.ic_second_icon);
                img_rank.setVisibility(View.VISIBLE);
            } else if (pisition == 2) {
                img_rank.setImageResource(R.drawable.ic_third_icon);
                img_rank.setVisibility(View.VISIBLE);
            } else {
                // Rows after the third hide the icon, so a recycled view does not keep an earlier
                // row's medal; INVISIBLE still takes up its space.
                img_rank.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_more:
                showPopupMenu();
                break;
        }
    }


    @Override
    public void onFailure(Call call, IOException e) {
        LogManager.logDebug(TAG, e.toString());
        String reason = e.getMessage();
        // Failures with no message or with the message "Canceled" from cancelCall are ignored, so
        // the dialog and the paging state are left as they are.
        if (reason == null || reason.equals("Canceled")) return;
        // The full request URL is matched against the API constants to find which request failed.
        String method = call.request().url().toString();
        if (method.equals(ApiUrls.getStartYearMonthUrl)) {

            dismissLoadingDialog();

        } else if (method.equals(ApiUrls.getMyRecommendedUrl)) { //获取月度推荐排行

            dismissLoadingDialog();

        } else if (method.equals(ApiUrls.getRankingListUrl)) {//月度排名图列表
            dismissLoadingDialog();
            loadingMore = false;
            // The page is stepped back so the next last-row event asks for the same page again.
            if (pageIndex > 0) {
                pageIndex--;
            }
            // List state is changed through mainHandler rather than directly in this callback.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    refreshList.onRefreshComplete();
                }
            });
        }
    }


    @Override
    public void onResponse(Call call, Response response) throws IOException {
        LogManager.logDebug(TAG, " onResponse : " + response.toString());
        // The body is read once as a string before the success check, so error bodies are still
        // available for the message below.
        final String responseString = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + responseString);
        String method = response.request().url().toString();
        // Both the HTTP status and the status inside the JSON must be ok; anything else takes the
        // error branch.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseString)) {
            if (method.equals(ApiUrls.getStartYearMonthUrl)) {//获取起始月份
                JSONObject rslt = JsonParseUtil.parseJsonObject(responseString);
                String result = rslt.optString("data");
                //保存获取的月份
                saveMonth(result);
                // The pager is rebuilt to cover the newly saved range, then the rank for its
                // newest month is requested.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        initMonthPager();
                        String month = monthAdapter.getMonthKey(viewPager.getCurrentItem());
                        requestMonthInfo(month);

                    }
                });

            } else if (method.equals(ApiUrls.getMyRecommendedUrl)) { //获取月度推荐排行

                final RecMonthInfo rec = JsonParseUtil.parseRecMonthInfo(JsonParseUtil.parseJsonObject(responseString));
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        String curMonth = monthAdapter.getMonthKey(viewPager.getCurrentItem());
                        // The answer is used only while the user is still on the month it was
                        // asked for; otherwise only the dialog is closed.
                        if (curMonth.equals(rec.month)) {
                            monthAdapter.bindMonthRank(viewPager.getCurrentItem(), rec);
                            // Set before the ranking request so pull-to-refresh and last-row
                            // loading cannot start a parallel one.
                            loadingMore = true;
                            requestRankList(monthAdapter.getMonthKey(viewPager.getCurrentItem()), pageIndex, PAGE_SIZE);
                        } else {
                            dismissLoadingDialog();
                        }

                    }
                });

            } else if (method.equals(ApiUrls.getRankingListUrl)) {//月度排名图列表

                dismissLoadingDialog();

                final List<RankInfo> rankInfos = parseRankList(responseString);
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshList.onRefreshComplete();
                        // Page 0 comes from a month change, a first load or a refresh and replaces
                        // the rows; later pages are appended.
                        if (pageIndex == 0) {

                            ((RankAdapter) rankAdapter).replaceData(rankInfos);

                        } else {

                            ((RankAdapter) rankAdapter).appendData(rankInfos);

                        }
                        loadingMore = false;
                    }
                });
            }
        } else {
            // Every error status clears loadingMore, but only a ranking error steps the page back.
            loadingMore = false;
            if (method.equals(ApiUrls.getRankingListUrl) && pageIndex > 0) {
                pageIndex--;
            }
            dismissLoadingDialog();
            // The offline dialog takes precedence. Otherwise the server's msg is shown, or a
            // generic network toast when msg is empty or the body does not parse to an object.
            if (!showOfflineDialogIfNeeded(responseString)) {
                String errMsg ;
                JSONObject object=JsonParseUtil.parseJsonObject(responseString);
                if(object!=null){
                    errMsg = object.optString("msg"); //错误信息
                }else{
                    errMsg ="";
                }
                if (TextUtils.isEmpty(errMsg)) {
                    ToastUtils.showToastRes(this, R.string.toast_check_network, 0);
                } else {
                    showToastStr(this, errMsg, true);
                }
            }
        }
    }
}
