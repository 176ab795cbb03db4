/*
 * Shows a paged, pull-to-refresh list of payment and recharge records, fetched over HTTP through
 * MedicalApi, for the record type named by the intent's "type" extra. onCreate stops early unless
 * a hospital is selected, builds the list, and calls loadRecords, which sends a request for
 * pageIndex with this activity as the callback. onResponse parses the body, tags the rows with the
 * type, and hands them to showRecords, which posts the view work to mainHandler. Pull-down resets
 * pageIndex to 1 and sets isRefreshing; pull-up moves to the next page; failures step pageIndex
 * back. Card and all-payment pages are rebuilt as monthly header rows with their detail rows from
 * allRecords, while page 1 of outpatient records is also written to and read back from a local
 * table through TradeRecordDao.
 */
package com.jalvirix.ui.activity.card;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.TradeRecordDao;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.TradeRecordInfo;
import com.jalvirix.ui.activity.recharge.RecharkInfoActivity;
import com.jalvirix.ui.activity.user.registration.PayRegisterActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 充值记录，缴费记录，门诊人缴费记录
 */
public class TradeRecordsActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2, HttpHelper.HttpCallback {
    /*
     * 页面记录类型 
     */
    public static final int TYPE_PATIENT_CARD = 1;  //就诊卡记录查询
    public static final int TYPE_ORDER = 2;
    public static final int TYPE_OUTPATIENT = 3;    //门诊人缴费记录
    public static final int TYPE_ALL = 4;           //缴费记录
    /**
     * Keys read by getTitleText, getCardNo, getFamilyId and getRecordType; a missing type or
     * family id reads as -1, which matches none of the type branches below.
     */
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_CARD_NO = "extra_card_no";
    public static final String EXTRA_FAMILY_ID = "extra_family_id";
    public static final String EXTRA_TYPE = "type";

    private static final String TAG = "TradeRecordsActivity";
    /**
     * Rows per page, sent with every request and used for local offsets, so page 2 covers local
     * rows 10 to 20.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Request keys for putRequest and cancelRequest; the card and all-payment types share
     * CARD_RECORDS_URL, so a new request of either kind cancels one still pending under that key.
     */
    public static final String CARD_RECORDS_URL = ApiUrls.getPayRecordListUrl;
    public static final String OUTPATIENT_RECORDS_URL = ApiUrls.outpatientPayListUrl;

    private PullToRefreshListView refreshListView;
    private ListView listView;
    private TradeRecordAdapter adapter;
    /**
     * True after a pull-down, false after a pull-up and on the first load; onResponse,
     * updateAdapter and onFailure branch on it to clear, replace or roll back.
     */
    private boolean isRefreshing;
    /*
     * 列表中显示的记录 
     */
    private List<TradeRecordInfo> records = new ArrayList<TradeRecordInfo>();
    /*
     * 每月的小计信息 
     */
    private List<TradeRecordInfo> sectionRecords = new ArrayList<TradeRecordInfo>();
    /*
     * 已加载的全部明细记录 
     */
    private List<TradeRecordInfo> allRecords = new ArrayList<TradeRecordInfo>();
    /**
     * One-based page currently requested; pull-up raises it before the request and failures lower
     * it again.
     */
    private int pageIndex = 1;
    private int savedPageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // checkHospitalSelected runs first because loadRecords reads HospitalHolder's hospital;
        // when it returns false the activity closes before any layout is set.
        if (!checkHospitalSelected()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_trade_records);

        loadLocalRecords();
        // initViews must come before loadRecords, since the response callbacks use adapter and
        // refreshListView.
        initViews();
        showLoadingDialog(this);
        loadRecords();
    }

    public String getTitleText() {
        return getIntent().getStringExtra(EXTRA_TITLE);
    }

    
    private int getRecordType() {
        return getIntent().getIntExtra(EXTRA_TYPE, -1);
    }

    private String getCardNo() {
        String cardNo = getIntent().getStringExtra(EXTRA_CARD_NO);
        // A missing or empty card number becomes "", so the request always receives a string.
        return TextUtils.isEmpty(cardNo) ? "" : cardNo;
    }

    private int getFamilyId() {
        return getIntent().getIntExtra(EXTRA_FAMILY_ID, -1);
    }

    private void initViews() {
        refreshListView = (PullToRefreshListView) findViewById(R.id.list);
        listView = refreshListView.getRefreshableView();
        listView.setDivider(null);
        // The adapter keeps this same records list, so changes made through the adapter are what
        // the activity sees in records.
        adapter = new TradeRecordAdapter(this, records, getRecordType());
        listView.setAdapter(adapter);
        // Both pull directions start enabled; each pull handler narrows the mode to its own
        // direction, and stopRefreshing restores BOTH.
        refreshListView.setMode(Mode.BOTH);
        refreshListView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(getTitleText());
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    private void showEmptyState(boolean show) {
        if (show) {
            // The list and the unsupported layout are swapped, so exactly one of them is visible
            // at a time.
            findViewById(R.id.list).setVisibility(View.GONE);
            findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.list).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
        }
    }

    /*
     * 按记录类型请求记录 
     */
    protected void loadRecords() {
        // Each branch cancels any request still pending under its key, sends a new one for the
        // current pageIndex and PAGE_SIZE with this activity as callback, and registers the call
        // under the same key.
        MedicalApi api;
        Call call;
        int recordType = getRecordType();

        if (recordType == TYPE_PATIENT_CARD) {  //就诊卡记录
            // The dialog is shown again only while the list is empty; later pulls show just the
            // pull indicator.
            if (records.isEmpty()) {
                showLoadingDialog(this);
            }

            cancelRequest(CARD_RECORDS_URL);

            String cardNo = getCardNo();
            api = (MedicalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);
            call = api.queryMedicalRecords(this, HospitalHolder.getInstance().hospital.pkregHospitalId,
                    pageIndex, PAGE_SIZE, cardNo, this);
            putRequest(CARD_RECORDS_URL, call);
        } else if (recordType == TYPE_OUTPATIENT) { //门诊人缴费记录
            api = (MedicalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);
            cancelRequest(OUTPATIENT_RECORDS_URL);
            // Outpatient records are requested with the family id as a string, so a missing id is
            // sent as "-1".
            call = api.queryInpatientBills(this, String.valueOf(getFamilyId()),
                    getCardNo(), pageIndex,
                    HospitalHolder.getInstance().hospital.pkregHospitalId, PAGE_SIZE,
                    this);
            putRequest(OUTPATIENT_RECORDS_URL, call);
        } else if (recordType == TYPE_ALL) {    //缴费记录
            cancelRequest(CARD_RECORDS_URL);

            api = (MedicalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);
            // The all-payment type uses the same query as the card type, but with an empty card
            // number instead of the intent's.
            call = api.queryMedicalRecords(this,
                    HospitalHolder.getInstance().hospital.pkregHospitalId, pageIndex,
                    PAGE_SIZE, "", this);
            putRequest(CARD_RECORDS_URL, call);
        }
    }

    /*
     * 加载本地交易记录 
     */
    protected List<TradeRecordInfo> loadLocalRecords() {
        // Reads the current page of stored rows; for example pageIndex 3 gives start 20 and end
        // 30, passed to queryRecords as end first, then start. The rows are copied into a new list
        // before returning.
        List<TradeRecordInfo> resultList = new ArrayList<TradeRecordInfo>();

        int recordType = getRecordType();
        int startIndex = (pageIndex - 1) * PAGE_SIZE;
        int endIndex = pageIndex * PAGE_SIZE;
        List<TradeRecordInfo> records = queryRecords(recordType, endIndex, startIndex);
        for (int i = 0; i < records.size(); i++) {
            resultList.add(records.get(i));
        }

        return resultList;
    }

    private TradeRecordInfo createSectionItem(String time, double fee) {
        return TradeRecordInfo.buideSection(time, fee);
    }

    /*
     * 显示记录 
     */
    private void showRecords(final List<TradeRecordInfo> recordList) {
        // The view work is posted to mainHandler, since this is reached from the HTTP callbacks
        // onResponse and onFailure.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<TradeRecordInfo> realRecordList = recordList;

                // Outpatient page 1 is re-read from the local table, where markRecordType has
                // already stored it. Later pages are taken from the response.
                if (getRecordType() == TYPE_OUTPATIENT && recordList != null && pageIndex == 1) {
                    // A non-null list means the response succeeded, so markRecordType has just
                    // rewritten the table; a null list from a failure skips the read.
                    realRecordList = loadLocalRecords();
                }

                // The empty state appears only when nothing is shown yet and nothing came back, so
                // a failed pull-up on a filled list keeps its rows.
                if (records.isEmpty() && (realRecordList == null || realRecordList.isEmpty())) {
                    showEmptyState(true);
                } else {
                    showEmptyState(false);
                }

                // stopRefreshing and updateAdapter post again, so both run after this runnable
                // returns, in this order.
                stopRefreshing();
                updateAdapter(realRecordList);
            }
        });
    }

    private void stopRefreshing() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshListView != null) {
                    refreshListView.onRefreshComplete();
                    refreshListView.setMode(Mode.BOTH);
                }
            }
        });
    }

    /*
     * 更新Adapter
     */
    private void updateAdapter(final List<TradeRecordInfo> recordList) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // On a refresh a non-null list replaces everything, while null from a failure
                // leaves the rows in place.
                if (isRefreshing) {
                    if (recordList != null) {
                        records.clear();
                    }
                    adapter.replaceRecords(recordList);
                } else {
                    int recordType = getRecordType();
                    // Card-type results are rebuilt from allRecords, which holds the detail rows
                    // of every loaded page, so they replace the list even on pull-up; outpatient
                    // results carry only the new page and are appended.
                    if (recordType == TYPE_PATIENT_CARD || recordType == TYPE_ALL) {
                        adapter.replaceRecords(recordList);
                    } else if (recordType == TYPE_OUTPATIENT) {
                        adapter.appendRecords(recordList);
                    }
                }
            }
        });
    }

    protected List<TradeRecordInfo> parseLocalRecords(String json) {
        // Outpatient responses are turned into plain rows by GsonHelper, with no monthly header
        // rows.
        return GsonHelper.parseTradeRecords(json);
    }

    protected List<TradeRecordInfo> parseRecordsJson(String json) {
        // Reads the "data" object, whose "recordList" holds detail rows and "infoList" holds
        // monthly summaries. The details are added to allRecords, then a flat list is built where
        // each summary, flagged isSection = 1, is followed by its totalNumber detail rows from
        // allRecords.
        JSONObject jsonData =
                JsonParseUtil.parseJsonObject(JsonParseUtil.parseJsonObject(json).optString(
                        "data"));

        // 获取充值或消费的详情List
        JSONArray recordArray = jsonData.optJSONArray("recordList");
        // 获取充值或消费的信息List 
        JSONArray sectionArray = jsonData.optJSONArray("infoList");
        Gson gson = new Gson();
        // 将详情JSON转bean
        LogManager.logVerbose(TAG, "recordArray: " + recordArray.toString());
        LogManager.logVerbose(TAG, "sectionArray: " + sectionArray.toString());

        Type listType = new TypeToken<ArrayList<TradeRecordInfo>>() {
        }.getType();
        List<TradeRecordInfo> datas = gson.fromJson(recordArray.toString(), listType);
        allRecords.addAll(datas);
        // 将信息JSON转bean
        sectionRecords = gson.fromJson(sectionArray.toString(), listType);

        // 结果
        List<TradeRecordInfo> resultList = new ArrayList<TradeRecordInfo>();

        for (int i = 0; i < sectionRecords.size(); i++) {
            TradeRecordInfo sectionItem = sectionRecords.get(i);
            // 每个月充值或消费信息
            sectionItem.isSection = 1;
            // 将每个月充值或消费信息添加到结果List
            resultList.add(sectionItem);
            // 将当前次序(resultList.size() - (i + 1))作为消费详情的起始位置
            int startIndex = resultList.size() - (i + 1);

            // 将每个月充值或消费详情数据添加到结果List
            if (allRecords.size() - startIndex >= sectionItem.totalNumber) {
                resultList.addAll(allRecords.subList(startIndex, startIndex + sectionItem.totalNumber));
            } else if (datas.size() >= allRecords.size()) {
                resultList.addAll(datas.subList(startIndex, datas.size()));
                break;
            } else {
                resultList.addAll(allRecords.subList(startIndex, allRecords.size()));
                break;
            }
        }

        for (int i = 0; i < resultList.size(); i++) {
            TradeRecordInfo record = resultList.get(i);
            // Each row's id moves into tid, with null becoming 0, and id is set to 0; getItemId
            // reports tid.
            record.tid = record.id == null ? 0 : record.id;
            record.id = 0;
        }

        return resultList;
    }

    private void clearRecords() {
        // Only the card types keep allRecords and sectionRecords, so only they are reset before a
        // refreshed page 1 is parsed.
        if (getRecordType() == TYPE_PATIENT_CARD || getRecordType() == TYPE_ALL) {
            allRecords.clear();
            sectionRecords.clear();
        }
    }

    protected void markRecordType(List<TradeRecordInfo> recordList) {
        // Every row gets the page's record type, which is the column the local table's where
        // clauses filter on.
        int recordType = getRecordType();

        for (TradeRecordInfo record : recordList) {
            record.type = recordType;
        }

        // Only page 1 of outpatient records rewrites the table: all rows of this type are deleted,
        // then the new page is inserted. Later pages are never stored; showRecords takes them
        // from the response.
        if (pageIndex == 1 && recordType == TYPE_OUTPATIENT) {
            // 删除数据库数据再重新插入
            String whereClause = "type='" + recordType + "'";
            TradeRecordDao.deleteWhere(this, whereClause);
            TradeRecordDao.insertAll(this, recordList);
        }
    }

    /**
     * 查询数据库中指定类型的记录
     */
    protected List<TradeRecordInfo> queryRecords(int type, int endIndex, int startIndex) {
        // Card rows are read with no order column and outpatient rows ordered by completeTime;
        // other types skip the table, and a null result becomes an empty list.
        String whereClause = "type='" + type + "'";
        List<TradeRecordInfo> records = new ArrayList<TradeRecordInfo>();

        if (type == TYPE_PATIENT_CARD) {
            records = TradeRecordDao.findPage(this, whereClause, null, true, endIndex, startIndex);
        } else if (type == TYPE_OUTPATIENT) {
            records = TradeRecordDao.findPage(this, whereClause, "completeTime", true, endIndex, startIndex);
        }

        return records == null ? new ArrayList<TradeRecordInfo>() : records;
    }

    private void openPayRegister(String orderNo, String notice) {
        Intent intent = new Intent(this, PayRegisterActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP reuses the target activity if it is already at the top of the
        // task instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("orderNo", orderNo);
        intent.putExtra("notice", notice);
        startActivity(intent);
    }

    private void openOrderDetail(String orderId) {
        Intent intent = new Intent(this, InquiringPatientOrderDetailActivity.class);
        intent.putExtra("order_id", orderId);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Requests registered through putRequest are cancelled before the superclass tears the
        // activity down.
        cancelAllRequests();
        super.onDestroy();
    }

    /**
     * Being a static nested class, the adapter keeps no reference to the activity; status strings
     * are read once from the context in the constructor.
     */
    static class TradeRecordAdapter extends BaseAdapter {
        List<TradeRecordInfo> records;
        LayoutInflater inflater;
        String successText;
        String failText;
        String toPayText;
        String paySuccessText;
        String payFailText;
        int recordType;

        public TradeRecordAdapter(Context context, List<TradeRecordInfo> records, int recordType) {
            this.records = records;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.successText = context.getString(R.string.success);
            this.failText = context.getString(R.string.failuer);
            this.toPayText = context.getString(R.string.to_pay_cost);
            this.paySuccessText = context.getString(R.string.pay_cost_success);
            this.payFailText = context.getString(R.string.pay_cost_fail);
            this.recordType = recordType;
        }

        /**
         * Clearing and refilling the shared list keeps one list instance; a null argument is
         * ignored, so a failed load never empties the rows.
         */
        public void replaceRecords(List<TradeRecordInfo> records) {
            if (records != null) {
                this.records.clear();
                this.records.addAll(records);
                notifyDataSetChanged();
            }
        }

        public void appendRecords(List<TradeRecordInfo> records) {
            if (records != null) {
                this.records.addAll(records);
                notifyDataSetChanged();
            }
        }

        /**
         * "0" and any unknown code show the to-pay text, "1" shows success and "2" shows failure.
         */
        private String getStatusText(String status) {
            String statusStr;
            if (status.equals("0")) { //未支付
                statusStr = toPayText;
            } else if (status.equals("1")) {   //已支付
                statusStr = paySuccessText;
            } else if (status.equals("2")) {  //支付失败
                statusStr = payFailText;
            } else {
                statusStr = toPayText;
            }
            return statusStr;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is tid, which parseRecordsJson fills from the server id.
            return records.get(position).tid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            TradeRecordInfo record = records.get(position);

            // A new row view is inflated only when there is none to reuse; its child views are
            // cached in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_trade_record, null);
                holder = new ViewHolder();
                holder.headerLayout = (ViewGroup) convertView.findViewById(R.id.layout_header);
                holder.contentLayout = (ViewGroup) convertView.findViewById(R.id.layout_content);
                holder.checkTimeView = (TextView) convertView.findViewById(R.id.tv_chek_time);
                holder.allCountView = (TextView) convertView.findViewById(R.id.tv_all_count);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.amountView = (TextView) convertView.findViewById(R.id.tv_amount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // isSection picks the header or the detail layout, and both visibilities are set every
            // time because a reused view may still show the other one. Outpatient rows show the
            // raw status and completeTime, while card rows map the status through getStatusText
            // and show bastTime.
            if (record.isSection == 0) {    //0为记录详情
                if (recordType == TYPE_OUTPATIENT) {        //门诊人缴费记录
                    holder.headerLayout.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    holder.nameView.setText(record.departName);
                    holder.statusView.setText(record.status);
                    holder.timeView.setText(record.completeTime);
                    holder.amountView.setText(String.valueOf(record.totalCount));
                } else if (recordType == TYPE_PATIENT_CARD || recordType == TYPE_ALL) {   //缴费记录（1就诊卡，4缴费）
                    holder.headerLayout.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);

                    holder.nameView.setText(record.departName);
                    holder.statusView.setText(getStatusText(record.status));
                    holder.timeView.setText(record.bastTime);
                    holder.amountView.setText(String.valueOf(record.totalCount));
                }
            } else {                                        //1为每月信息
                // Card-type headers show payMonth and totalAmount; outpatient headers show
                // completeTime and totalCount.
                if (recordType == TYPE_PATIENT_CARD || recordType == TYPE_ALL) {  //缴费记录（1就诊卡，4缴费）
                    holder.headerLayout.setVisibility(View.VISIBLE);
                    holder.contentLayout.setVisibility(View.GONE);

                    holder.checkTimeView.setText(record.payMonth);
                    holder.allCountView.setText(String.valueOf(record.totalAmount));

                } else if (recordType == TYPE_OUTPATIENT) { //门诊人缴费记录
                    holder.headerLayout.setVisibility(View.VISIBLE);
                    holder.contentLayout.setVisibility(View.GONE);

                    holder.checkTimeView.setText(record.completeTime);
                    holder.allCountView.setText(String.valueOf(record.totalCount));
                }
            }

            return convertView;
        }

        class ViewHolder {
            ViewGroup headerLayout; //显示头部月份详情
            ViewGroup contentLayout; //显示支付详情

            TextView checkTimeView;
            TextView allCountView;

            TextView nameView;
            TextView statusView;
            TextView timeView;
            TextView amountView;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // isRefreshing and pageIndex are set before loadRecords, so the callbacks know to clear
        // and rebuild from page 1; the mode then narrows to pull-down until stopRefreshing
        // restores BOTH.
        isRefreshing = true;
        pageIndex = 1;
        loadRecords();

        // This runs right after the request is issued, so savedPageIndex is always 1 here.
        savedPageIndex = pageIndex;
        refreshListView.setMode(Mode.PULL_FROM_START);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isRefreshing = false;
        // The index is raised before the request so the next page is asked for; after page 2
        // loads, a pull-up asks for page 3, and a failure returns it to 2.
        pageIndex++;
        refreshListView.setMode(Mode.PULL_FROM_END);
        loadRecords();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();    //关闭加载对话框
        // Passing null ends the pull indicator and keeps any rows already shown.
        showRecords(null);
        LogManager.logDebug("TradeRecordsActivity", " onFailure : " + call.request().url().toString());

        // After a failed refresh, pageIndex is already 1 and stays 1. After a failed pull-up, it
        // returns to the previous page.
        if (isRefreshing) {
            if (pageIndex > 1) {
                pageIndex--;
            }
        } else if (pageIndex > 1) {
            pageIndex--;
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();    //关闭加载对话框

        // The body is read once into a string, because an OkHttp response body can be consumed
        // only once.
        String json = response.body().string();
        LogManager.logDebug("TradeRecordsActivity", " onResponse : " + json);

        // Rows are used only when both the HTTP status and the JSON status check pass.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
            int recordType = getRecordType();
            List<TradeRecordInfo> records = new ArrayList<TradeRecordInfo>();

            if (isRefreshing) {
                // clearRecords runs before parsing, so a refreshed page 1 rebuilds allRecords from
                // scratch.
                clearRecords();
            }

            if (recordType == TYPE_PATIENT_CARD || recordType == TYPE_ALL) {            //就诊卡记录查询 ||缴费记录
                records = parseRecordsJson(json);
            } else if (recordType == TYPE_OUTPATIENT) {           //门诊缴费记录
                records = parseLocalRecords(json);
            }

            markRecordType(records);
            showRecords(records);
        } else if (!showOfflineDialogIfNeeded(json)) {
            // When showOfflineDialogIfNeeded returns false, a failed pull-up steps pageIndex back,
            // the pull indicator stops, and the server's "msg" is shown, or a default string when
            // it is empty or the body did not parse.
            if (!isRefreshing && pageIndex > 1) {
                pageIndex--;
            }
            showRecords(null);
            JSONObject jsonObj = JsonParseUtil.parseJsonObject(json);
            String msg = jsonObj != null ? jsonObj.optString("msg") : "";

            if (TextUtils.isEmpty(msg)) {
                ToastUtils.showToastRes(this, R.string.toast_trade_record_error, Toast.LENGTH_SHORT);
            } else {
                showToastStr(this, msg, true);
            }
        }
    }

    @Override
    @Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		int recordType = getRecordType();
		// The row is taken from the parent's adapter by position, and the action depends on the
		// page's record type.
		TradeRecordInfo entity = (TradeRecordInfo) parent.getAdapter().getItem(position);

		if (recordType == TYPE_PATIENT_CARD || recordType == TYPE_ALL) { //就诊卡记录查询 ||缴费记录
			int bizType = entity.bizType;
			// Unknown values do nothing when clicked.
			if (bizType == 1) {
				openPayRegister(entity.orderNo, "");  //跳转到购买挂号页面
			} else if (bizType == 2) {
				openOrderDetail(entity.bizId);    //跳转到詳情
			} else if (bizType == 3) {
				Intent intent = new Intent(this, RecharkInfoActivity.class);   //跳转到充值详情
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("bsOrderNo", entity.orderNo);
				startActivity(intent);
			}
		} else if (recordType == TYPE_OUTPATIENT) { //门诊缴费记录
			// Outpatient rows open the same order detail screen, keyed by outpatientId.
			openOrderDetail(entity.outpatientId);
		}
    }

    @Override
    @Instrumented
    public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Only the back button is handled; it closes this screen.
		if (v.getId() == R.id.backBtn) {
			finish();
		}
    }
}
