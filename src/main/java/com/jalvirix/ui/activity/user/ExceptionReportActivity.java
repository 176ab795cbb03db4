/*
 * Shows the exception reports of one person for the current user in a pull-to-refresh list, cached
 * in a local table and refreshed from the hospital API. onCreate reads the person id from the
 * intent, builds the list, shows any cached rows from ExceptionReportDao and asks for page 1. A
 * successful first-page response replaces the cached rows for that user and person and rebuilds
 * the adapter. A pull-up response appends a further page to the adapter and adds it to the cache.
 * Both request paths store their request in the call field, and their callbacks post view changes
 * to mainHandler.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.ExceptionReportDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.ExceptionReport;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.adapter.ExceptionReportAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExceptionReportActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener {


    private static final String TAG = "ExceptionReportActivity";

    private static final int REQUEST_CODE = 1001;

    private ListView listView;

    private PullToRefreshListView refreshListView;

    private ExceptionReportAdapter adapter;

    private List<ExceptionReport> reports;

    /**
     * Last page number loaded. A pull-down resets it to 1, and a pull-up sets it to the requested
     * page only after that page succeeds.
     */
    private int page = 1;

    /**
     * Holds only the most recent appended page. It is cleared and refilled on each successful
     * pull-up before being handed to the adapter.
     */
    private List<ExceptionReport> moreReports;

    /**
     * The latest request from either requestReports or requestMoreReports. Each new request
     * overwrites it, so cancelRequest and onDestroy reach only that one.
     */
    private Call call;

    /**
     * Resolved once per activity from BaseApi with ApiType.NONE and cast to HospitalApi. Both
     * request paths call getRecordPage on it.
     */
    private HospitalApi hospitalApi = (HospitalApi) new BaseApi()
            .resolveApi(BaseApi.ApiType.NONE);

    /**
     * Filters both the cached rows and the requests. It is set from the "faimyId" extra in
     * onCreate, and the callbacks stamp it onto every parsed report.
     */
    private String personId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_report);
        CommonUtils.bindBackButton(this);
        // getExtras() is used without a check, so the activity must be started with an extras
        // bundle that holds faimyId.
        personId = getIntent().getExtras().getString("faimyId");
        LogManager.logDebug(TAG, "faimyId=" + personId);
        // initViews must run before loadReports, because loadReports sets the adapter on listView.
        initViews();
        loadReports();
        CallbackDispatcher.getInstance().dispatchRefresh();
    }

    /**
     * 初始化控件
     */
    public void initViews() {
        refreshListView = (PullToRefreshListView) findViewById(R.id.registerhospital_listview);
        reports = new ArrayList();
        moreReports = new ArrayList();

        refreshListView.setOnRefreshListener(this);
        refreshListView.setScrollingWhileRefreshingEnabled(true);
        // Mode BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next
        // page. onRefresh tells the two apart with getCurrentMode.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The (false, true) proxy targets only the end-side loading layout, so these three labels
        // apply only to the pull-up gesture.
        refreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
                "上拉加载..."
        );
        refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                "正在加载..."
        );
        refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
                "松开加载更多..."
        );

        // listView is the inner ListView that adapters are set on, while the item click listener
        // is set on the pull-to-refresh wrapper.
        listView = refreshListView.getRefreshableView();
        refreshListView.setOnItemClickListener(this);
    }

    /**
     * 从本地读取数据，并联网拉取第一页
     */
    public void loadReports() {
        // Cached rows for the current user and this person. The person id is quoted with
        // sqlEscapeString before it goes into the where clause.
        reports = ExceptionReportDao.findExceptionReportList(this, "uid="
                + getCurrentUserId() + " AND personId=" + DatabaseUtils.sqlEscapeString(personId), null, false);
        // Page 1 is requested with size 20 in both branches. Cached rows are shown first only when
        // there is at least one.
        if (reports.size() != 0) {
            adapter = new ExceptionReportAdapter(this, reports);
            listView.setAdapter(adapter);
            updateEmptyView(reports);
            requestReports(personId, page, "20");
        } else {
            requestReports(personId, page, "20");
        }
        // The dialog is dismissed in the callbacks of whichever request finishes, whether it fails
        // or succeeds.
        showLoadingDialog(this);
    }

    /**
     * Toggles between the list container and the layout_unsurpport view. A null list counts as
     * empty.
     */
    private void updateEmptyView(List<ExceptionReport> records) {
        if (records != null && !records.isEmpty()) {
            findViewById(R.id.registerhospital_listview_layout)
                    .setVisibility(View.VISIBLE);
            findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
        } else {
            findViewById(R.id.registerhospital_listview_layout)
                    .setVisibility(View.GONE);
            findViewById(R.id.layout_unsurpport)
                    .setVisibility(View.VISIBLE);
        }
    }


    /**
     * 联网拉取数据
     *
     * @param personId - 就诊人id
     * @param page     - 页码
     * @param size     - 每页的item数量
     */
    public void requestReports(final String personId, final int page, final String size) {
        // 取消已有请求
        cancelRequest();
        // HTTP callbacks are not assumed to run on the UI thread, so every view change below is
        // posted to mainHandler.
        call = hospitalApi.getRecordPage(this, personId, page, size, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the reports already on screen stay as they are, the empty
                        // view is matched to them, and the refresh spinner is stopped.
                        updateEmptyView(reports);
                        refreshListView.onRefreshComplete();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                dismissLoadingDialog();
                // An OkHttp body can be read only once, so the text is kept in json for logging,
                // parsing and the error toast.
                final String json = response.body().string();
                LogManager.logVerbose("ExceptionReportActivity",
                        "查询异常报告列表接口返回实体为" + json);
                // Both the HTTP status and the JSON status must pass. Any other response goes to
                // the offline-dialog or toast branch.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    // 删除现有列表实体
                    String where = "uid=" + getCurrentUserId() + " AND personId="
                            + DatabaseUtils.sqlEscapeString(ExceptionReportActivity.this.personId);
                    // The response replaces the cache rather than merging with it. Every cached
                    // row for this user and person is deleted before the new page is saved, so
                    // afterwards the cache holds only this page.
                    List<ExceptionReport> exceptionReports = ExceptionReportDao
                            .findExceptionReportList(ExceptionReportActivity.this, where, null, false);
                    ExceptionReportDao.deleteExceptionReportList(
                            ExceptionReportActivity.this, exceptionReports);

                    JSONObject result = JsonParseUtil
                            .parseJsonObject(json);
                    // A successful response without a "data" array is treated as an empty page.
                    JSONArray dataJArray = result.optJSONArray("data");
                    if (dataJArray == null) {
                        dataJArray = new JSONArray();
                    }
                    List<ExceptionReport> exceptionReportList = new ArrayList();
                    for (int i = 0; i < dataJArray.length(); i++) {
                        ExceptionReport report = new ExceptionReport();
                        JSONObject dateJObject = dataJArray.optJSONObject(i);
                        // optString returns an empty string for a missing key instead of throwing.
                        // uid and personId come from this screen, not from the response.
                        report.mraid = dateJObject.optString("mraid");
                        report.smallImageUrl = dateJObject.optString("smallImageUrl");
                        report.numOfExItems = dateJObject.optString("numOfExItems");
                        report.numOfItems = dateJObject.optString("numOfItems");
                        report.uid = getCurrentUserId();
                        report.personId = ExceptionReportActivity.this.personId;
                        exceptionReportList.add(report);
                    }

                    // reports now holds only this page. Rows that earlier pull-ups appended are
                    // gone from both the field and the cache.
                    reports = exceptionReportList;
                    ExceptionReportDao.saveExceptionReportList(
                            ExceptionReportActivity.this, reports);

                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // A new adapter is built on every success rather than the old one
                            // being updated. This also drops the rows that requestMoreReports
                            // appended to the previous adapter.
                            adapter = new ExceptionReportAdapter(
                                    ExceptionReportActivity.this, reports);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            updateEmptyView(reports);
                            refreshListView.onRefreshComplete();

                        }
                    });
                }
                else if (!showOfflineDialogIfNeeded(
                        json)) {
                    // Reached when the response failed and showOfflineDialogIfNeeded did not
                    // handle it. The server's msg is then shown as a toast.
                    JSONObject result = JsonParseUtil.parseJsonObject(json);
                    String resultText = result.optString("msg");
                    showToastStr(
                            ExceptionReportActivity.this, resultText, true);
                }
            }
        });

    }


    @Override
    protected void onDestroy() {
        // Only the latest call is tracked, so only that one is cancelled before the activity is
        // torn down.
        cancelRequest();
        super.onDestroy();
    }

    /**
     * 取消联网请求
     */
    private void cancelRequest() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {

        // A pull-down reloads page 1 through requestReports, which replaces the list. For example,
        // after pages 1 to 3 were shown, page becomes 1 and only page 1's rows remain.
        if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            page = 1;
            requestReports(personId, page, "20");
        } else {
            refreshListView.onRefreshComplete();
        }
        // With page 2 loaded, a pull-up requests page 3 here, and the page field becomes 3 only in
        // the success callback.
        if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {

            // The page advances only once the next page has loaded, so a failed pull-up asks for
            // that page number again.
            requestMoreReports(personId, page + 1, "20");
        } else {
            refreshListView.onRefreshComplete();
        }
    }

    /**
     * pulllistview下滑分页,联网请求数据
     *
     * @param personId
     * @param page
     * @param size
     */
    public void requestMoreReports(String personId, int page, String size) {

        // The new request replaces call, so a later cancelRequest or onDestroy reaches this one
        // instead of any earlier request.
        call = hospitalApi.getRecordPage(this, personId, page, size, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateEmptyView(reports);
                        refreshListView.onRefreshComplete();

                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                dismissLoadingDialog();
                final String json = response.body().string();
                LogManager.logVerbose("ExceptionReportActivity", "下拉请求成功。" + json);
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    // The page parameter shadows the field. This line copies the requested page
                    // into the field, and it runs only on success.
                    ExceptionReportActivity.this.page = page;
                    JSONObject result = JsonParseUtil
                            .parseJsonObject(json);
                    JSONArray array = result.optJSONArray("data");
                    if (array == null) {
                        array = new JSONArray();
                    }
                    List<ExceptionReport> exceptionReportList = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        ExceptionReport report = new ExceptionReport();
                        JSONObject dateJObject = array.optJSONObject(i);
                        report.mraid = dateJObject.optString("mraid");
                        report.smallImageUrl = dateJObject.optString("smallImageUrl");
                        report.numOfExItems = dateJObject.optString("numOfExItems");
                        report.numOfItems = dateJObject.optString("numOfItems");
                        report.uid = getCurrentUserId();
                        report.personId = ExceptionReportActivity.this.personId;
                        exceptionReportList.add(report);
                    }
                    // Unlike the first-page path, no cached rows are deleted here; this page is
                    // added alongside them.
                    moreReports.clear();
                    moreReports.addAll(exceptionReportList);
                    // 保存到本地
                    ExceptionReportDao.saveExceptionReportList(
                            ExceptionReportActivity.this, exceptionReportList);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner stops either way; rows are appended only when the page
                            // is not empty. Without a cached load or a successful first page, the
                            // adapter is built here first.
                            if (moreReports.size() != 0) {
                                refreshListView.onRefreshComplete();
                                if (adapter == null) {
                                    adapter = new ExceptionReportAdapter(ExceptionReportActivity.this, reports);
                                    listView.setAdapter(adapter);
                                }
                                adapter.addReports(moreReports);
                            } else {
                                refreshListView.onRefreshComplete();
                            }
                        }
                    });

                }
                else if (!showOfflineDialogIfNeeded(
                        json)) {
                    JSONObject result = JsonParseUtil.parseJsonObject(json);
                    String resultText = result.optString("msg");
                    showToastStr(
                            ExceptionReportActivity.this, resultText, true);
                }
            }
        });
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        LogManager.logDebug(TAG, "点击了异常报告的item ----position:" + position + "----id----" + id);
        // The report is read at adapter index position - 1, so tapping position 1 opens item 0.
        ExceptionReport report = (ExceptionReport) adapter.getItem(position - 1);
        Intent intent = new Intent(ExceptionReportActivity.this,
                ReportDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The detail screen receives the report's mraid and personId. Request code 101 is passed,
        // and onActivityResult only forwards to super.
        intent.putExtra("mraid", report.mraid);
        intent.putExtra("personId", report.personId);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 返回用户id
     */
    private String getCurrentUserId() {
        // The active account is the row with state=0. When no such row exists, an empty string is
        // used as the uid.
        UserAccount activeUser = StatefulEntityDao.findOne(this,
                "state=0", null, false);
        if (activeUser != null) {
            return activeUser.getUid();
        }
        return "";
    }
}
