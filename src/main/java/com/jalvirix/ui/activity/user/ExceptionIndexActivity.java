/*
 * Shows a paged list of abnormal indicator records for one person, keyed by the current account
 * uid and the personId taken from the launching intent. loadIndices first shows rows cached in the
 * local database, then always requests page 1 from the server. A page-1 response replaces the
 * cached rows for that uid and personId and rebuilds the adapter. Pull-down resets page to 1 and
 * repeats that request, while pull-up asks for page + 1 and hands the rows to the adapter, saving
 * them without clearing the cache. Both request paths parse the same JSON fields and post every
 * view change to mainHandler, and tapping a row opens ExceptionIndicatorActivity with that row's
 * itemId.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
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
import com.jalvirix.db.ExceptionIndexDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.ExceptionIndex;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.adapter.ExceptionIndexAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 异常指标
 */
public class ExceptionIndexActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {
    /**
     * 上拉加载更多控件
     */
    private PullToRefreshListView refreshListView;
    /**
     * 异常指标列表
     */
    private List<ExceptionIndex> exceptionIndices;
    /**
     * 上拉刷新得到的列表数据
     */
    private List<ExceptionIndex> refreshedIndices;
    /**
     * 异常指标adapter
     */
    private ExceptionIndexAdapter adapter;
    /**
     * ListView控件
     */
    private ListView listView;
    /**
     * 请求Call，用以取消等操作
     */
    private Call call;
    /**
     * 当前页码
     */
    private int page = 1;
    /**
     * 异常指标接口
     */
    private HospitalApi exceptionApi = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);

    private static final String TAG = "ExceptionIndexActivity";

    /**
     * Filled from the "faimyId" extra in onCreate; it is sent as the request parameter and,
     * escaped, appears in every cache query.
     */
    private String personId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_index);
        CommonUtils.bindBackButton(this);
        // getExtras() is read without a null check, so the launching intent has to carry extras
        // holding the "faimyId" key.
        personId = getIntent().getExtras().getString("faimyId");
        LogManager.logDebug(TAG, "faimyId=" + personId);
        //初始化界面
        initViews();
        //加载数据
        loadIndices();

        // Runs after the first load is started, so the refresh is sent regardless of how that
        // request ends.
        CallbackDispatcher.getInstance().dispatchRefresh();
    }

    /**
     * 初始化界面相关
     */
    public void initViews() {
        refreshListView = (PullToRefreshListView) findViewById(R.id.registerhospital_listview);
        // Both lists start empty here; loadIndices then replaces exceptionIndices with the cache
        // query result.
        exceptionIndices = new ArrayList<ExceptionIndex>();
        refreshedIndices = new ArrayList<ExceptionIndex>();
        refreshListView.setOnRefreshListener(this);
        // With Mode.BOTH a single listener receives both gestures, so onRefresh tells them apart
        // through getCurrentMode.
        refreshListView.setScrollingWhileRefreshingEnabled(true);
        // 上拉下拉都有
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The labels below are set only on the end (pull-up) proxy, getLoadingLayoutProxy(false,
        // true), so the pull-down header keeps the library's own text.
        refreshListView.getLoadingLayoutProxy(false, true)
                .setPullLabel("上拉加载...");
        refreshListView.getLoadingLayoutProxy(false, true)
                .setRefreshingLabel("正在加载...");
        refreshListView.getLoadingLayoutProxy(false,
                true).setReleaseLabel("松开加载更多...");
        // Adapters go on this inner ListView, while the refresh and click listeners are attached
        // to the wrapper.
        listView = refreshListView.getRefreshableView();
        refreshListView.setOnItemClickListener(this);
    }

    /**
     * 获取异常指标列表数据
     */
    public void loadIndices() {
        // The where clause matches uid as given and personId inside single quotes;
        // escapeSqlLiteral doubles any quote in personId so it stays inside the literal.
        exceptionIndices = ExceptionIndexDao.findExceptionIndexList(ExceptionIndexActivity.this, "uid=" +
                getUid() + " AND personId='" + escapeSqlLiteral(personId) + "'", null, false);
        // Cached rows are shown at once, and both branches still request page 1, so the cache only
        // fills the screen until the server answers. With an empty cache no adapter is set here
        // and the empty-state views are left unchanged until a callback runs.
        if (exceptionIndices.size() != 0) {
            //有数据则加载缓存
            adapter = new ExceptionIndexAdapter(ExceptionIndexActivity.this, exceptionIndices);
            listView.setAdapter(adapter);
            //更新空布局
            updateEmptyState(exceptionIndices);
            //有数据加载网络
            requestIndices(personId, page, "20");
        } else {
            //无数据加载网络
            requestIndices(personId, page, "20");
        }
        // The dialog is shown after the request is queued; each requestIndices callback dismisses
        // it.
        showLoadingDialog(ExceptionIndexActivity.this);
    }

    /**
     * Switches between the list container and the layout_unsurpport view: a non-empty list shows
     * the list and hides the other, while null or empty does the reverse.
     */
    private void updateEmptyState(List<ExceptionIndex> data) {
        if (data != null && !data.isEmpty()) {
            findViewById(R.id.registerhospital_listview_layout).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.layout_unsurpport).setVisibility(
                    View.GONE);
        } else {
            findViewById(R.id.registerhospital_listview_layout).setVisibility(
                    View.GONE);
            findViewById(R.id.layout_unsurpport).setVisibility(
                    View.VISIBLE);
        }
    }

    /**
     * 获取异常指标列表接口
     */
    public void requestIndices(String personId, int pageindex, String pagesize) {
        //取消请求
        cancelCall();
        // call holds only the newest request, which is what cancelCall, here and in onDestroy, can
        // cancel.
        call = exceptionApi.getRecordDetailPage(ExceptionIndexActivity.this, personId, pageindex,
                pagesize, new HttpHelper.HttpCallback() {
                    // On failure the currently shown list is kept; visibility is recomputed from
                    // it and the pull indicator is reset.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //隐藏对话框
                        dismissLoadingDialog();
                        // Network callbacks may run off the main thread, so view changes are
                        // posted to mainHandler.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateEmptyState(exceptionIndices);
                                //还原listview状态
                                refreshListView.onRefreshComplete();
                            }
                        });
                    }

                    // Database work and JSON parsing run on the callback thread; only view changes
                    // are posted. The body is read before the success check so the error branch
                    // can still use its msg.
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        //隐藏对话框
                        dismissLoadingDialog();
                        //获取返回值
                        String result = response.body().string();
                        LogManager
                                .logVerbose(TAG, "查询异常指标列表接口返回实体为" + result);
                        //请求成功
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                            //查询数据库，如果存在先清除
                            String where = "uid=" + getUid() + " AND personId='"
                                    + escapeSqlLiteral(ExceptionIndexActivity.this.personId) + "'";
                            // Every cached row for this uid and personId is looked up and deleted
                            // before saving. The cache then holds exactly this page-1 response,
                            // and a response with no data array empties the cache for this person.
                            List<ExceptionIndex> indexList = ExceptionIndexDao.
                                    findExceptionIndexList(ExceptionIndexActivity.this, where, null,
                                            false);
                            ExceptionIndexDao.deleteExceptionIndexList(ExceptionIndexActivity.this, indexList);
                            //解析新的数据
                            JSONObject jsonObject = JsonParseUtil.parseJsonObject(result);
                            // A missing or non-array data field is treated as an empty page, not
                            // an error.
                            JSONArray checks = jsonObject.optJSONArray("data");
                            if (checks == null) {
                                checks = new JSONArray();
                            }
                            List<ExceptionIndex> indexList2 = new ArrayList<ExceptionIndex>();
                            for (int i = 0; i < checks.length(); i++) {
                                ExceptionIndex exceptionIndex = new ExceptionIndex();
                                JSONObject deptObj = checks.optJSONObject(i);
                                // Each field uses optString, so a missing key gives an empty
                                // string instead of an exception; uid and personId are stamped
                                // from this screen so the saved rows match the cache query.
                                exceptionIndex.itemId = deptObj.optString("itemId");
                                exceptionIndex.projectId = deptObj.optString("projectId");
                                exceptionIndex.mraid = deptObj.optString("mraid");
                                exceptionIndex.projectName = deptObj.optString("projectName");
                                exceptionIndex.checkResult = deptObj.optString("checkResult");
                                exceptionIndex.compValue = deptObj.optString("compValue");
                                exceptionIndex.uid = getUid();
                                exceptionIndex.personId = ExceptionIndexActivity.this.personId;
                                indexList2.add(exceptionIndex);
                            }
                            // exceptionIndices is replaced, not appended to, on the callback
                            // thread; the posted Runnable reads the field later and builds the
                            // adapter from this new list.
                            exceptionIndices = indexList2;
                            //保存新的数据
                            ExceptionIndexDao.saveExceptionIndexList(ExceptionIndexActivity.this, exceptionIndices);

                            //更新界面
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A fresh adapter replaces the cached one, along with any rows
                                    // added by earlier pull-ups, so the list shows only page 1
                                    // again.
                                    adapter = new ExceptionIndexAdapter(ExceptionIndexActivity.this, exceptionIndices);
                                    listView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    updateEmptyState(exceptionIndices);
                                    //还原listview状态
                                    refreshListView.onRefreshComplete();
                                }
                            });
                        } else {
                            // For a non-OK status, showOfflineDialogIfNeeded gets the first chance
                            // to handle the body; only when it returns false is the server's msg
                            // shown as a toast.
                            if (!showOfflineDialogIfNeeded(result)) {
                                JSONObject jsonObject = JsonParseUtil.parseJsonObject(result);
                                String msg = jsonObject.optString("msg");
                                showToastStr(ExceptionIndexActivity.this, msg,
                                        true);
                            }
                        }
                    }
                });

    }

    /**
     * Cancels the request held in call before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        //取消请求
        cancelCall();
        super.onDestroy();
    }

    private void cancelCall() {
        // A null or already cancelled call is skipped.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * 异常指标刷新
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // 当前下拉刷新，重新加载第一页
        if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            // Pull-down resets page to 1 and reloads through requestIndices, which cancels any
            // pending request and replaces the list.
            page = 1;
            requestIndices(personId, page, "20");
        } else {
            refreshListView.onRefreshComplete();
        }
        // 当前是上拉加载，请求刷新获取数据
        if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
            // page advances only once the next page has loaded, so a failed page is asked for
            // again on the next pull-up.
            requestMoreIndices(personId, page + 1, "20");
        } else {
            // The two mode checks are independent. In PULL_FROM_START mode this else branch also
            // runs right after the page-1 request is sent. In PULL_FROM_END mode the first check's
            // else branch has already reset the indicator before requestMoreIndices is called.
            refreshListView.onRefreshComplete();
        }
    }

    /**
     * 异常指标上拉加载
     */
    public void requestMoreIndices(String personId, int pageindex, String pagesize) {
        // Unlike requestIndices, no earlier call is cancelled here; the new call just replaces the
        // reference held in call.
        call = exceptionApi.getRecordDetailPage(ExceptionIndexActivity.this, personId, pageindex,
                pagesize, new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //隐藏对话框
                        dismissLoadingDialog();
                        // A failed pull-up leaves the rows already shown in place; only visibility
                        // and the indicator are refreshed.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateEmptyState(exceptionIndices);
                                //还原listview状态
                                refreshListView.onRefreshComplete();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        //隐藏对话框
                        dismissLoadingDialog();
                        //获取返回值
                        String result = response.body().string();
                        LogManager.logVerbose(TAG, "下拉请求成功。"
                                + result);
                        //请求成功
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                            // page is set before parsing, so an empty page still advances it. For
                            // example, with page 1 a pull-up asks for 2, and after any OK response
                            // the next pull-up asks for 3.
                            page = pageindex;
                            JSONObject jsonObject = JsonParseUtil.parseJsonObject(result);
                            JSONArray checks = jsonObject.optJSONArray("data");
                            if (checks == null) {
                                checks = new JSONArray();
                            }
                            List<ExceptionIndex> indexList = new ArrayList<ExceptionIndex>();
                            for (int i = 0; i < checks.length(); i++) {
                                ExceptionIndex exceptionIndex = new ExceptionIndex();
                                JSONObject deptObj = checks.optJSONObject(i);
                                exceptionIndex.itemId = deptObj.optString("itemId");
                                exceptionIndex.projectId = deptObj.optString("projectId");
                                exceptionIndex.mraid = deptObj.optString("mraid");
                                exceptionIndex.projectName = deptObj.optString("projectName");
                                exceptionIndex.checkResult = deptObj.optString("checkResult");
                                exceptionIndex.compValue = deptObj.optString("compValue");
                                exceptionIndex.uid = getUid();
                                exceptionIndex.personId = ExceptionIndexActivity.this.personId;
                                indexList.add(exceptionIndex);
                            }
                            //拉取数据赋值
                            refreshedIndices.clear();
                            // refreshedIndices is one field reused by every pull-up: it is cleared
                            // and refilled here, then read by the posted Runnable. These rows are
                            // saved without deleting anything, adding to the cache that
                            // requestIndices last reset for page 1.
                            refreshedIndices.addAll(indexList);
                            //保存新的数据
                            ExceptionIndexDao.saveExceptionIndexList(ExceptionIndexActivity.this, indexList);

                            //更新界面
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //拉取到的数据长度
                                    if (refreshedIndices.size() != 0) {
                                        //还原lisview
                                        refreshListView.onRefreshComplete();
                                        //有数据
                                        if (adapter == null) {
                                            // With no adapter yet (an empty cache and no page-1
                                            // response so far), one is built over exceptionIndices
                                            // before the new rows are added.
                                            adapter = new ExceptionIndexAdapter(ExceptionIndexActivity.this, exceptionIndices);
                                            listView.setAdapter(adapter);
                                        }
                                        // Only a non-empty page reaches the adapter; an empty page
                                        // just resets the indicator.
                                        adapter.addExceptionIndices(refreshedIndices);
                                    } else {
                                        //无数据时，还原listview
                                        refreshListView.onRefreshComplete();
                                    }
                                }
                            });
                        } else {
                            if (!showOfflineDialogIfNeeded(result)) {
                                JSONObject jsonObject = JsonParseUtil.parseJsonObject(result);
                                String msg = jsonObject.optString("msg");
                                showToastStr(ExceptionIndexActivity.this, msg,
                                        true);
                            }
                        }
                    }
                });
    }

    /**
     * 当前内容页面选中一项检查项目
     */
    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Reports the click to the GrowingIO analytics agent before it is handled.
        VdsAgent.onItemClick(this, parent, view, position, id);
        // The list counts its header as a position, so the first data row arrives as position 1;
        // the lookup below subtracts one and maps it to adapter item 0.
        LogManager.logDebug(TAG, "点击了异常指标的item ----position:"
                + position + "----id----" + id);
        //注意如果有header的情况下，进行position调整
        ExceptionIndex exceptionIndex = (ExceptionIndex) adapter.getItem(position - 1);
        // Only itemId is passed, and the detail screen loads everything else itself. Request code
        // 101 is set, but onActivityResult does nothing beyond the base class.
        Intent intent = new Intent(this, ExceptionIndicatorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("itemid", exceptionIndex.itemId);
        this.startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getUid() {
        // Runs a query on every call for the account whose state is 0 and returns its uid, or an
        // empty string when none is found. The response loops call it once per parsed row.
        UserAccount userAccount = StatefulEntityDao.findOne(this, "state=0", null, false);
        return userAccount != null ? userAccount.getUid() : "";
    }

    private static String escapeSqlLiteral(String value) {
        // String.valueOf turns a null value into the text "null" instead of throwing; each single
        // quote is doubled, the SQL escape inside a quoted literal, so a'b becomes a''b.
        return String.valueOf(value).replace("'", "''");
    }
}
