/*
 * Lists the records that the recommend API returns for a chosen day or date range, where each
 * record is a time and a mobile number, and shows the server's total count beside them. Every
 * fresh query goes through requestRecommend. That method cancels the pending call, fetches page 0
 * and appends the rows to items. A pull-up goes through requestMore, which fills pageItems with
 * the next page and appends it to items through the adapter. Button clicks and pull-down clear
 * items and reset page before querying, and queryType remembers which range was used so a refresh
 * rebuilds the same one. RecommendAdapter renders items directly, so each list change is followed
 * by notifyDataSetChanged inside a Runnable posted to mainHandler.
 */
package com.jalvirix.ui.activity.user;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RecommendApi;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.RecommendCheck;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for its own buttons, the date picker and both pull gestures, so
 * every query trigger lands in this one instance and works on its shared fields.
 */
public class CheckRecommendActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener {
    public static final String TAG = "CheckRecommendActivity";
    private PullToRefreshListView refreshList;
    private BaseAdapter adapter;
    /**
     * These are the rows the adapter shows. requestRecommend appends to this list and requestMore
     * appends through addItems, so callers must clear it before a fresh query or the old rows stay
     * on screen.
     */
    private List<RecommendCheck> items;
    /**
     * Holds only the rows of the page that requestMore is loading; it is cleared before each
     * pull-up and then copied into items.
     */
    private List<RecommendCheck> pageItems;
    private ListView listView;
    private Button startBtn, endBtn, sureBtn, todayBtn, yesterdayBtn, anotherDayBtn;
    private TextView recommendCount;
    private LinearLayout noDataLayout;
    private TextView defaultText;
    /**
     * Created once in the device's default time zone; it seeds the picker's initial day and
     * maxYear.
     */
    private Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    /**
     * year, month and day hold the last picked date; pickTarget says which end receives it, 1 for
     * start and 2 for end.
     */
    private int year, month, day, pickTarget;
    private int minYear = 1900;
    /**
     * The picker allows years from 1900 up to the year in which the activity was created.
     */
    private int maxYear = calendar.get(Calendar.YEAR);
    /**
     * Built during field initialisation with this activity as its listener, so onDateSet receives
     * every pick; the same instance is reused each time the picker opens.
     */
    private DatePickerDialog datePicker = DatePickerDialog.newInstance(this, maxYear, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    /**
     * The picked start and end at midnight of their days, kept only to check that start is not
     * after end.
     */
    private Date startDate, endDate;
    /**
     * This is the zero-based page index sent to the server. Every new query or pull-down refresh
     * resets it to 0, and each pull-up adds 1 once its page has loaded.
     */
    private int page = 0;
    /**
     * Set by onClick and queryByDates, and read by onRefresh to choose which range to rebuild.
     */
    private int queryType;
    /**
     * Resolved once per activity and shared by requestRecommend and requestMore.
     */
    private RecommendApi recommendApi = (RecommendApi) new BaseApi().resolveApi(BaseApi.ApiType.RECOMMEND);
    //请求
    private Call call;
    /**
     * The server's count from the last accepted response. It is written on the callback thread and
     * shown in recommendCount.
     */
    private int total;
    //加载更多
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkrecommend);
        CommonUtils.bindBackButton(this);
        initViews();
        initDates();
        // The first load uses the dates that initDates just put on both buttons, so it asks for
        // today's rows starting at page 0.
        queryByDates();
    }

    private void queryByDates(){
        // The range is read from the button labels, not from startDate and endDate, so the button
        // text is what the request sends.
        String s1 =""+startBtn.getText();
        String s2 = ""+endBtn.getText();
        // Marks the query as today's, so a later pull-down refreshes with the current date.
        queryType = 2;
        LogManager.logDebug(TAG, "参数：s1日期+s2日期：" + s1 + "  " +s2);
        requestRecommend(s1, s2, page, "8",queryType);
    }

    private void initViews(){
        items = new ArrayList<>();
        // Starts empty and is filled only by requestMore.
        pageItems =  new ArrayList<>();
        noDataLayout = (LinearLayout) findViewById(R.id.no_data_display);
        defaultText = (TextView) findViewById(R.id.default_txt);
        startBtn = (Button) findViewById(R.id.btn_start);
        endBtn = (Button) findViewById(R.id.btn_end);
        sureBtn = (Button) findViewById(R.id.btn_sure);
        todayBtn = (Button) findViewById(R.id.today_btn);
        yesterdayBtn = (Button) findViewById(R.id.yesterday_btn);
        anotherDayBtn = (Button) findViewById(R.id.annotherday_btn);
        recommendCount = (TextView) findViewById(R.id.recommend_count);
        refreshList = (PullToRefreshListView) findViewById(R.id.listView2);
        adapter = new RecommendAdapter(this);

        startBtn.setOnClickListener(this);
        endBtn.setOnClickListener(this);
        sureBtn.setOnClickListener(this);
        todayBtn.setOnClickListener(this);
        yesterdayBtn.setOnClickListener(this);
        anotherDayBtn.setOnClickListener(this);

        refreshList.setOnRefreshListener(this);
        refreshList.setOnLastItemVisibleListener(this);
        // Lets the list keep scrolling while a refresh runs.
        refreshList.setScrollingWhileRefreshingEnabled(true);
        // BOTH turns on both gestures. The labels set below go on the pull-up (load-more) end,
        // since getLoadingLayoutProxy(false, true) picks that end.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);

        refreshList.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        refreshList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        refreshList.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        // The adapter is set on the inner ListView, not on the PullToRefreshListView wrapper.
        listView = refreshList.getRefreshableView();
        listView.setAdapter(adapter);

    }
    private void initDates(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        startBtn.setText(df.format(c.getTime()));
        endBtn.setText(df.format(c.getTime()));

        try {
            // Formatting and then parsing the same string drops the time of day, so both fields
            // hold midnight and compare by day alone in applyPickedDate.
            startDate = df.parse(df.format(c.getTime()));
            endDate =  df.parse(df.format(c.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * startDate、endDate格式:yyyy-MM-dd
     */
    private void requestRecommend(String startDate, String endDate, int page, String hsaQuery,final int queryType) {
        // Opened here and dismissed at the start of both callbacks.
        showLoadingDialog(this);
        try {
            // Drops any call still pending, so only the latest query's rows reach items.
            cancelRequest();
            call = recommendApi.loadRecommendByTime(this, startDate, endDate, page, hsaQuery, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    LogManager.logVerbose(TAG, "请求失败。");
                    dismissLoadingDialog();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the count and the list are emptied, whatever was shown
                            // before.
                            recommendCount.setText("0");
                            items.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });

                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    dismissLoadingDialog();
                    // The body is read once into result, and all later parsing works on this
                    // string.
                    final String result = response.body().string();
                    LogManager.logVerbose(TAG, "请求成功。" + result);
                    // Rows are used only when HTTP succeeded and JsonParseUtil accepts the body;
                    // otherwise a toast is shown and the list is left as it was.
                    if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                        try {
                            final JSONObject jsonObject = new JSONObject(result);
                            total = (Integer) jsonObject.get("count");
                            LogManager.logDebug(TAG, "data为＝" + jsonObject.getString("data"));
                            // Rows are added only when status is the string "0"; a body that
                            // passes isStatusOk with any other status adds nothing.
                            if(jsonObject.getString("status").equals("0")){
                                // Lists and views are changed inside a Runnable posted to
                                // mainHandler, not in the callback itself.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONArray jsonArray = jsonObject.optJSONArray("data");

                                        LogManager.logDebug(TAG, "+++++++++jsonArray.data.size++++++++++++++" + jsonArray.length());
                                        // Each array element becomes one RecommendCheck, optString
                                        // turns missing fields into empty strings, and every row
                                        // carries the same total. For example, a page of 3 entries
                                        // with count 12 adds 3 rows, each with count 12, and the
                                        // label shows 12.
                                        int count = jsonArray.length();
                                        for (int i = 0; i < count; i++) {
                                            RecommendCheck info = new RecommendCheck();
                                            JSONObject object = jsonArray.optJSONObject(i);
                                            info.registerDay = object.optString("datetime");
                                            info.registerNum = object.optString("mobile");
                                            info.count = total;
                                            items.add(info);
                                        }
                                        LogManager.logDebug(TAG, "子线程mListItems.size()------>>>>>" + items.size());
                                        recommendCount.setText(""+total);
                                        adapter.notifyDataSetChanged();
                                        // Stops the pull-to-refresh spinner once the rows are in.
                                        refreshList.onRefreshComplete();
                                        updateEmptyView();
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        ToastUtils.showToastText(CheckRecommendActivity.this, "查询失败。", 0);
                    }

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    private void cancelRequest() {
        // call is null before the first request; a call that is already cancelled is left alone.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }
    private void updateEmptyView() {
        if (items.size() != 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            defaultText.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            defaultText.setVisibility(View.VISIBLE);
        }
    }
    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports each click to VdsAgent before it is handled.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Confirm runs a custom-range query: it clears the shortcut highlights and both lists,
            // then starts again at page 0 with the button dates.
            case R.id.btn_sure:
                queryType = 1;
                page = 0;//刷新页面等于0
                todayBtn.setSelected(false);
                yesterdayBtn.setSelected(false);
                anotherDayBtn.setSelected(false);
                items.clear();
                pageItems.clear();
                LogManager.logDebug(TAG, "参数：startBtn日期+endBtn日期："+ startBtn.getText() + "  " +endBtn.getText());
                requestRecommend(""+startBtn.getText(),""+endBtn.getText(), page, "8",queryType);
                break;
            case R.id.btn_start:
                // pickTarget tells applyPickedDate which button and which field receive the picked
                // date.
                pickTarget = 1;
                showDatePicker();
                break;
            case R.id.btn_end:
                pickTarget = 2;
                showDatePicker();
                break;
            case R.id.today_btn:
                queryType = 2;
                page = 0;//刷新页面等于0
                // The three shortcut buttons act like a radio group: after each shortcut click
                // only the clicked one is selected.
                todayBtn.setSelected(true);
                yesterdayBtn.setSelected(false);
                anotherDayBtn.setSelected(false);
                items.clear();
                pageItems.clear();
                Calendar cc = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // Both ends of the range are today's date, so the server is asked for a single
                // day.
                String toDayDate = df.format(cc.getTime());
                String toDayDate2 = df.format(cc.getTime());
                LogManager.logDebug(TAG, "今天的日期-------》》》" +df.format(cc.getTime()));
                requestRecommend(toDayDate, toDayDate2, page, "8",queryType);
                break;
            case R.id.yesterday_btn:
                queryType = 3;
                page = 0;//刷新页面等于0
                todayBtn.setSelected(false);
                yesterdayBtn.setSelected(true);
                anotherDayBtn.setSelected(false);
                items.clear();
                pageItems.clear();

                Calendar calendar2 = Calendar.getInstance();
                // add steps back across month and year boundaries, so on the 1st this gives the
                // last day of the previous month.
                calendar2.add(Calendar.DAY_OF_MONTH,-1);
                String yesterdayDate = (new SimpleDateFormat("yyyy-MM-dd ")).format(calendar2.getTime());
                LogManager.logDebug(TAG, "昨天的日期-------》》》" +yesterdayBtn);
                requestRecommend(yesterdayDate, yesterdayDate, page, "8",queryType);
                break;
            case R.id.annotherday_btn:
                queryType = 4;
                page = 0;//刷新页面等于0
                todayBtn.setSelected(false);
                yesterdayBtn.setSelected(false);
                anotherDayBtn.setSelected(true);
                items.clear();
                pageItems.clear();
                Calendar ccc = Calendar.getInstance();
                // Steps back two days, with the same rollover as the yesterday case.
                ccc.add(Calendar.DAY_OF_MONTH,-2);
                String beforeDate = (new SimpleDateFormat("yyyy-MM-dd ")).format(ccc.getTime());
                LogManager.logDebug(TAG, "前天的日期-------》》》" +beforeDate);
                requestRecommend(beforeDate, beforeDate, page, "8",queryType);
                break;
            default:
                break;
        }
    }
    private void showDatePicker() {
        datePicker.b(calendar);
        datePicker.setYearRange(minYear, maxYear);
        DatePickerDialog dialog = datePicker;
        FragmentManager fragmentManager = getFragmentManager();
        // When the picker is a DialogFragment it is shown through VdsAgent.showDialogFragment with
        // the same manager and tag; otherwise its own show is called.
        if (!(dialog instanceof DialogFragment)) {
            dialog.show(fragmentManager, "datePicker");
        } else {
            VdsAgent.showDialogFragment((DialogFragment) dialog, fragmentManager, "datePicker");
        }
    }
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // Stores the pick in fields, and applyPickedDate then uses pickTarget to decide which end
        // to update.
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        applyPickedDate();
    }
    private void applyPickedDate() {
        Calendar calendar = Calendar.getInstance();
        // set keeps the current time of day; the format-then-parse below drops it again.
        calendar.set(year, month, day);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // pickTarget 1 updates the start button and startDate, and 2 updates the end button and
        // endDate; any other value changes neither.
        if (pickTarget == 1) {
            startBtn.setText(sdf.format(calendar.getTime()));
            String startDate1 = sdf.format(calendar.getTime());
            try {
                startDate = sdf.parse(startDate1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (pickTarget == 2) {
            endBtn.setText(sdf.format(calendar.getTime()));
            String endDate1 = sdf.format(calendar.getTime());
            try {
                endDate = sdf.parse(endDate1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Confirm is disabled while start is after end and enabled again once the range is valid,
        // and equal days count as valid. For example, a start on the 12th and an end on the 10th
        // of one month make compareTo positive, so the button greys out until one of them changes.
        if(startDate != null && endDate != null){
            if(startDate.compareTo(endDate) > 0){//startDate>endDate
                ToastUtils.showToastText(CheckRecommendActivity.this, "请选择正确的日期", 1);
                sureBtn.setClickable(false);
                sureBtn.setBackgroundResource(R.drawable.cancel_f);
            }else{
                sureBtn.setClickable(true);
                sureBtn.setBackgroundResource(R.drawable.btn_nor);
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {

        // Pull-down clears both lists and reloads page 0 for the remembered queryType; in any
        // other mode this branch only stops the spinner.
        if(refreshList.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
            items.clear();
            pageItems.clear();
            //判断是哪一种查询  queryType的值，
            // 选1的时候是  startBtn.getText() + endBtn.getText()
            // 选2的时候是  今天日期
            // 选3的时候是  昨天日期
            // 选4的时候是 前天日期
            if(queryType == 1){
                page = 0;//刷新页面等于0
                requestRecommend(""+startBtn.getText(),""+endBtn.getText(), page, "8",1);
                LogManager.logDebug(TAG, "***onRefresh2:mPage的值： *****" + page);
            }
            if(queryType == 2){
                page = 0;
                // Types 2 to 4 work out their day from the clock at refresh time, not from the
                // date of the original click.
                Calendar cc = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String toDayDate = df.format(cc.getTime());
                pageItems.clear();
                requestRecommend(toDayDate,toDayDate, page, "8",2);
            }
            if(queryType == 3){
                page = 0;
                Calendar calendar2 = Calendar.getInstance();
                calendar2.add(Calendar.DAY_OF_MONTH,-1);
                String yesterdayDate = (new SimpleDateFormat("yyyy-MM-dd ")).format(calendar2.getTime());
                pageItems.clear();
                requestRecommend(yesterdayDate,yesterdayDate, page, "8",3);
            }
            if(queryType == 4){
                page = 0;
                Calendar ccc = Calendar.getInstance();
                ccc.add(Calendar.DAY_OF_MONTH,-2);
                String beforeDate = (new SimpleDateFormat("yyyy-MM-dd ")).format(ccc.getTime());
                pageItems.clear();
                requestRecommend(beforeDate,beforeDate, page, "8",4);
            }

        }else{
            refreshList.onRefreshComplete();
        }

        // Pull-up asks for page + 1. For example, after the first load page is 0, so the request
        // is for page 1, and the next pull-up asks for 2 only after page 1 was accepted.
        if(refreshList.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
            if(queryType == 1){
                String s1 =""+startBtn.getText();
                String s2 = ""+endBtn.getText();
                // Cleared first so that only the new page is copied into items.
                pageItems.clear();
                requestMore(s1,s2,page + 1,"8");
                LogManager.logDebug(TAG, "***onRefresh2:mPage的值： *****" + page);
            }
            if(queryType == 2){
                Calendar cc = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String toDayDate1 = df.format(cc.getTime());
                pageItems.clear();
                requestMore(toDayDate1, toDayDate1, page + 1, "8");
            }
            if(queryType == 3){
                Calendar calendar2 = Calendar.getInstance();
                calendar2.add(Calendar.DAY_OF_MONTH,-1);
                String yesterdayDate1 = (new SimpleDateFormat("yyyy-MM-dd ")).format(calendar2.getTime());
                pageItems.clear();
                requestMore(yesterdayDate1, yesterdayDate1, page + 1, "8");
            }
            if(queryType == 4){
                Calendar ccc = Calendar.getInstance();
                ccc.add(Calendar.DAY_OF_MONTH,-2);
                String beforeDate1 = (new SimpleDateFormat("yyyy-MM-dd ")).format(ccc.getTime());
                pageItems.clear();
                requestMore(beforeDate1, beforeDate1, page + 1, "8");
            }

        }else{
            refreshList.onRefreshComplete();
        }

    }


    @Override
    public void onLastItemVisible() {

    }
    /**
     * Loads one more page and appends it to the rows already shown. page moves forward only once
     * this page has loaded; the onFailure path also clears every row.
     */
    public void requestMore(String startDate, String endDate, int page, String hsaQuery) {
        showLoadingDialog(this);
        LogManager.logDebug(TAG, "*里面的**onRefresh:mPage的值： *****" + page);
        try {
            // The new call is stored in call, so a later requestRecommend or onDestroy cancels it.
            call = recommendApi.loadRecommendByTime(this, startDate, endDate, page, hsaQuery, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    dismissLoadingDialog();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recommendCount.setText("0");
                            items.clear();
                            adapter.notifyDataSetChanged();
                        }
                    });

                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    dismissLoadingDialog();
                    final String result = response.body().string();
                    LogManager.logVerbose(TAG, "下拉请求成功。" + result);
                    if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                        // The page number is taken over on the callback thread as soon as the
                        // response is accepted, before the body is parsed.
                        CheckRecommendActivity.this.page = page;
                        try {
                            final JSONObject jsonObject = new JSONObject(result);

                            // optInt gives 0 when count is missing or is not a number.
                            total = jsonObject.optInt("count");

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                                    // An empty page adds no rows and only refreshes the view, so
                                    // the rows already shown stay as they are.
                                    if(jsonArray.length() != 0){
                                        LogManager.logDebug(TAG, "+++++++++++++++++++++++");
                                        LogManager.logDebug(TAG, "+++++++++jsonArray.data.size++++++++++++++" + jsonArray.length());
                                        int count = jsonArray.length();
                                        for (int i = 0; i < count; i++) {
                                            RecommendCheck info = new RecommendCheck();
                                            JSONObject object = jsonArray.optJSONObject(i);
                                            info.registerDay = object.optString("datetime");
                                            info.registerNum = object.optString("mobile");
                                            info.count = total;
                                            pageItems.add(info);
                                        }

                                        // addItems appends pageItems to items and notifies the
                                        // adapter, so the new rows appear below the existing ones.
                                        refreshList.onRefreshComplete();
                                        ((RecommendAdapter)adapter).addItems(pageItems);
                                    }else{
                                        adapter.notifyDataSetChanged();
                                        refreshList.onRefreshComplete();
                                    }

                                    loading = false;
                                }

                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads the activity's items list directly instead of holding its own copy, so whatever items
     * contains at the next notifyDataSetChanged is what the list shows.
     */
    class RecommendAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public RecommendAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null argument is ignored. The rows are copied into items, so clearing pageItems
         * afterwards does not remove them from the list.
         */
        public void addItems(List<RecommendCheck> recommendCheck){
            if(items == null || recommendCheck == null){
                return;
            }
            items.addAll(recommendCheck);
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflating with a null root drops the layout parameters declared on the row's
                // root element.
                convertView = inflater.inflate(R.layout.item_resister, null);
                holder.dayText = (TextView) convertView.findViewById(R.id.rankDay);
                holder.numText = (TextView) convertView.findViewById(R.id.rankNum);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LogManager.logDebug(TAG, ">>--2-->>    " +items.size());
            if(items.size() != 0){
                holder.dayText.setText(items.get(position).registerDay);
                String num = items.get(position).registerNum;
                holder.numText.setText(num);
            }

            return convertView;
        }

    }
    /**
     * Caches a row's two TextViews, one for the day text and one for the number.
     */
    class ViewHolder {
        TextView dayText;
        TextView numText;
    }
    @Override
    protected void onDestroy() {
        // Cancels the stored call before the activity goes away.
        cancelRequest();

        super.onDestroy();
    }
}
