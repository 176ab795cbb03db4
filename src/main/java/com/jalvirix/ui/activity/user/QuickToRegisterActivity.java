/*
 * Shows a list of quick-registration entries, first from the local database and then from the
 * server in pages of type "8", and opens a doctor's detail screen when an entry is tapped.
 * loadData fills the list from the cache and then asks for page 1 through requestPage, whose
 * success replaces both the cached rows and the adapter. A pull-up calls requestNextPage, which
 * appends the next page to the adapter and to the cache. The shared page counter is raised before
 * a load-more request and stepped back by stepBackPage when that request fails or brings nothing.
 * Network callbacks hand view work to mainHandler, and pendingCall holds the latest request so
 * cancelRequest can stop it, including on destroy.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.QuickToRegisterDao;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.entities.QuickToRegisterEntity;
import com.jalvirix.ui.adapter.QuickToRegisterAdapter;
import com.jalvirix.ui.activity.user.registration.DoctorDetailActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves as the listener for the cancel and "go now" views, the list rows and both
 * pull directions of the list.
 */
public class QuickToRegisterActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

    private static final String TAG = "QuickToRegisterActivity";

    private PullToRefreshListView pullListView;
    private ListView listView;
    private QuickToRegisterAdapter adapter;
    /**
     * Rows currently backing the adapter; replaced as a whole by the cache read in loadData or by
     * a successful first page.
     */
    private List<QuickToRegisterEntity> quickEntities;
    /**
     * Holds only the most recent load-more page; it is cleared and refilled on each success and
     * then appended to the adapter.
     */
    private List<QuickToRegisterEntity> moreEntities;
    /**
     * One-based number of the last page asked for; a pull-down resets it to 1 and a pull-up raises
     * it by one.
     */
    private int page = 1;
    /**
     * Latest request started by requestPage or requestNextPage, kept so cancelRequest can stop it.
     */
    private Call pendingCall;

    private TextView nowGoView;

    /**
     * Resolved once per activity with ApiType.NONE and used for every page request.
     */
    private HospitalApi service = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first so that initViews can find its views, and loadData needs those
        // views to exist.
        setContentView(R.layout.activity_user_quicktoregister);
        findViewById(R.id.tv_cancel).setOnClickListener(this);

        initViews();

        loadData();

        // Runs only after the views are built and the first request has been started.
        super.onCreate(savedInstanceState);
    }

    public void initViews() {
        pullListView = (PullToRefreshListView) findViewById(R.id.registerhospital_listview);// 下拉列表
        quickEntities = new ArrayList<>();
        moreEntities = new ArrayList<>();

        pullListView.setOnRefreshListener(this);
        pullListView.setScrollingWhileRefreshingEnabled(true);
        // BOTH makes pull-down and pull-up each call onRefresh. The labels below go to the
        // end-side proxy (false, true), so they change only the pull-up text.
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        pullListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

        // Adapters are set on this inner ListView, not on the pull-to-refresh wrapper.
        listView = pullListView.getRefreshableView();
        pullListView.setFocusable(true);
        pullListView.setFocusableInTouchMode(true);

        pullListView.setOnItemClickListener(this);

        nowGoView = (TextView) findViewById(R.id.nowGo);
        nowGoView.setOnClickListener(this);
        nowGoView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        nowGoView.getPaint().setAntiAlias(true);//抗锯齿
    }

    public void loadData() {
        // When the cache has rows they are shown at once while page 1 is fetched. When it is empty
        // the adapter stays unset until a response arrives; requestNextPage builds it itself if it
        // is still null.
        quickEntities = QuickToRegisterDao.findAll(this);
        if (quickEntities.size() != 0) {

            adapter = new QuickToRegisterAdapter(QuickToRegisterActivity.this, quickEntities);
            listView.setAdapter(adapter);

            updateEmptyView(quickEntities);
            requestPage(page, "8");
        } else {
            requestPage(page, "8");
        }
        // The dialog is shown after the request is queued; each callback path dismisses it.
        showLoadingDialog(this);
    }

    /**
     * A null or empty list hides the list layout and shows the layout_unsurpport view; any row
     * reverses this.
     */
    private void updateEmptyView(List<QuickToRegisterEntity> registerhospitalList) {
        boolean notEmpty = registerhospitalList != null && !registerhospitalList.isEmpty();
        if (notEmpty) {
            findViewById(R.id.registerhospital_listview_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
        } else {
            findViewById(R.id.registerhospital_listview_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The page parameter shadows the field. The previous call is cancelled first, so only the
     * newest request keeps running.
     */
    public void requestPage(int page, final String type) {
        cancelRequest();
        pendingCall = service.getRegTypeList(this, page, type, 0, new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call request, IOException exception) {
                QuickToRegisterActivity.this.dismissLoadingDialog();
                // Callbacks may arrive off the main thread, so view updates are posted through
                // mainHandler.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // On failure the rows already shown stay as they are; only the empty view
                        // and the refresh indicator are updated.
                        updateEmptyView(quickEntities);
                        QuickToRegisterActivity.this.dismissLoadingDialog();
                        pullListView.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onResponse(Call request, Response response) throws IOException {
                dismissLoadingDialog();
                // The body is read into a string once and then reused for both the log line and
                // the parsing.
                String strResponse = response.body().string();
                LogManager.logVerbose(TAG, "快速挂号返回实体为" + strResponse);
                // Only an HTTP success whose JSON status is OK changes the data.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(strResponse)) {
                    // 删除缓存数据
                    List<QuickToRegisterEntity> registerhospitalEntities = QuickToRegisterDao.findAll(QuickToRegisterActivity.this);
                    // The whole cache is deleted and then refilled with the parsed list, so after
                    // this the cache holds only page 1.
                    QuickToRegisterDao.deleteAll(QuickToRegisterActivity.this, registerhospitalEntities);
                    ArrayList<QuickToRegisterEntity> datas = GsonHelper.parseQuickRegisterList(strResponse);
                    quickEntities = datas;
                    QuickToRegisterDao.insertAll(QuickToRegisterActivity.this, quickEntities);
                    // 加载数据
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            // A fresh adapter over page 1 replaces the old one, so rows appended
                            // from later pages are no longer shown.
                            adapter = new QuickToRegisterAdapter(QuickToRegisterActivity.this, quickEntities);
                            listView.setAdapter(adapter);
                            // 通知listView刷新
                            adapter.notifyDataSetChanged();
                            updateEmptyView(quickEntities);
                            pullListView.onRefreshComplete();

                        }
                    });

                }

            }

        });
    }

    @Override
    protected void onDestroy() {
        // 切忌不要忘记取消请求
        cancelRequest();
        super.onDestroy();
    }

    /**
     * The page is rolled back only if it still equals the page that was asked for. For example, a
     * failed request for page 3 sets page to 2. If a pull-down has meanwhile reset page to 1, then
     * 3 != 1 and nothing changes.
     */
    private void stepBackPage(int requested) {
        if (page == requested) {
            page = requested - 1;
        }
    }

    private void cancelRequest() {
        if (pendingCall != null && !pendingCall.isCanceled()) {
            // The call is cancelled only if isCanceled() reports it has not already been cancelled.
            pendingCall.cancel();
        }
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        VdsAgent.onItemClick(this, arg0, arg1, position, arg3);
        LogManager.logDebug(TAG, "-----点击了--快速挂号的item ----position:" + position + "----id----" + arg3);
        // The position from the pull-to-refresh list is one higher than the adapter index, so
        // position 1 reads item 0.
        QuickToRegisterEntity quickEntity = (QuickToRegisterEntity) adapter.getItem(position - 1);
        Intent it = new Intent(this, DoctorDetailActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // doctorid must be a decimal number; any other text makes Long.parseLong throw
        // NumberFormatException.
        it.putExtra("doctorId", Long.parseLong(quickEntity.doctorid));
        // Request code 101 is the one matched in onActivityResult.
        startActivityForResult(it, 101);
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // 下拉
        if (pullListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
            page = 1;
            requestPage(page, "8");
        } else {
            pullListView.onRefreshComplete();
        }
        // 加载更多（上拉）
        if (pullListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
            // The page number goes up before the request is sent and is lowered again if the
            // request fails or returns an empty page.
            page++;
            // 获取更多数据
            requestNextPage(page, "8");
        } else {
            pullListView.onRefreshComplete();
        }
    }

    /**
     * The page is final because the callbacks capture it and hand it to stepBackPage.
     */
    public void requestNextPage(final int page, String type) {

        pendingCall = service.getRegTypeList(this, page, type, 0, new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call request, IOException exception) {
                QuickToRegisterActivity.this.dismissLoadingDialog();
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        stepBackPage(page);
                        updateEmptyView(quickEntities);
                        pullListView.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onResponse(Call request, Response response) throws IOException {
                dismissLoadingDialog();
                String strResponse = response.body().string();
                LogManager.logVerbose(TAG, "下拉请求成功。" + strResponse);
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(strResponse)) {
                    // 请求更多数据， 且操作成功
                    ArrayList<QuickToRegisterEntity> registerhospitalEntities = GsonHelper.parseQuickRegisterList(strResponse);
                    // The buffer is filled on the callback thread and read later in the posted
                    // runnable.
                    moreEntities.clear();
                    moreEntities.addAll(registerhospitalEntities);
                    // Each page is added to the cache without deleting anything, so the cache
                    // grows page by page until the next successful first page clears it.
                    QuickToRegisterDao.insertAll(QuickToRegisterActivity.this, registerhospitalEntities);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // An empty page steps back, so the next pull-up asks for the same
                            // number again. For example, page 3 comes back empty, page returns to
                            // 2, and the next pull-up asks for 3 again.
                            if (moreEntities.size() != 0) {
                                pullListView.onRefreshComplete();// 你必须在这个方法调用完成之后，否则这个过程会一直持续下去
                                // 此时通知listView刷新
                                if (adapter == null) {
                                    // The adapter is still null when the cache was empty and page
                                    // 1 has not yet arrived.
                                    adapter = new QuickToRegisterAdapter(QuickToRegisterActivity.this, quickEntities);
                                    listView.setAdapter(adapter);
                                }
                                adapter.appendData(moreEntities);
                            } else {
                                stepBackPage(page);
                                pullListView.onRefreshComplete();
                            }

                        }
                    });

                } else {
                    // A non-OK response only rolls the page back.
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            stepBackPage(page);
                        }
                    });
                }
            }

        });

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Cancel finishes the screen; nowGo opens ChooseHospitalActivity labelled with the
        // order_registration string and an empty extra.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.nowGo:
                openActivity(ChooseHospitalActivity.class, getString(R.string.order_registration), "");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                // When the doctor screen reports success for request 101, this screen passes
                // RESULT_OK on to its own caller and closes.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * SINGLE_TOP reuses the target if it is already on top; the target receives the "label" and
     * "extra" strings.
     */
    protected void openActivity(Class<?> clazz, String moduleName, String extra) {
        Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", moduleName);
        intent.putExtra("extra", extra);
        startActivity(intent);
    }
}
