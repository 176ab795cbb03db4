/*
 * Shows the signed-in user's registration records from the server in a pull-to-refresh list that
 * loads one page at a time. onCreateView builds the views and loads page 1; pulling down resets to
 * page 1 and pulling up moves to the next page, and both go through requestRegisterHospitals. That
 * method cancels any running call, parses the reply, stamps each record with the user id and posts
 * all view changes to the handler. pageIndex and the records list are shared by these paths, and
 * stepBackPage keeps the page number in step when a request fails or comes back empty. Results
 * from the detail screen change record fields in place and in the local database.
 */
package com.jalvirix.ui.activity.user.registration;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.MyRegisterHospitalDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.adapter.RegisterHospitalAdapter;
import com.jalvirix.ui.base.BaseFragment;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TodayRegisterHospitalFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {

    private static final String TAG = "TodayRegisterHospitalFragment";
    private ListView listView;// ------ListView
    private PullToRefreshListView refreshListView;
    private RegisterHospitalAdapter adapter;
    /**
     * Page 1 is special: a successful reply for it replaces the records instead of appending, and
     * stepBackPage never moves below it.
     */
    private int pageIndex = 1;// ------当前页码
    /**
     * Sent to the server as a string, so 8 goes out as "8".
     */
    private int pageSize = 8;// ------从服务器获取数据的条数
    private boolean hasMore = true;// ------是否有下一页
    private ArrayList<MyRegisterHospitalEntity> records;// ------挂号记录
    private Call call;// ------请求挂号记录
    private HospitalApi hospitalApi;// ------获取挂号记录
    private UserAccount account;
    private RelativeLayout listLayout;// ------挂号记录
    private RelativeLayout emptyLayout;// ------无数据时显示

    public TodayRegisterHospitalFragment() {
        // The API is resolved in the constructor, so it exists before onCreateView triggers the
        // first request.
        hospitalApi = new BaseApi<HospitalApi>().resolveApi(BaseApi.ApiType.NONE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_orderregisterhospital, container, false);
        CommonUtils.bindBackButton(getActivity());
        initViews(view);
        loadData();
        return view;
    }

    public void initViews(View view) {
        // The account must be loaded before any request, because the response callback reads its
        // uid for every parsed record.
        account = StatefulEntityDao.findOneActive(getActivity());
        refreshListView = (PullToRefreshListView) view.findViewById(R.id.registerhospital_listview);
        records = new ArrayList<MyRegisterHospitalEntity>();
        refreshListView.setOnRefreshListener(this);
        refreshListView.setScrollingWhileRefreshingEnabled(true);
        // BOTH enables both pull listeners below; the labels that follow are set only on the end
        // (pull-up) loading layout.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);//设置上拉与下拉
        refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        listView = refreshListView.getRefreshableView();
        refreshListView.setFocusable(true);
        refreshListView.setFocusableInTouchMode(true);
        refreshListView.setOnItemClickListener(this);
        listLayout = (RelativeLayout) view.findViewById(R.id.registerhospital_listview_layout);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.layout_unsurpport);
    }

    public void loadData() {
        // Only the first load shows the dialog; pull refreshes rely on the list's own refresh
        // animation instead.
        showLoadingDialog();
        requestRegisterHospitals(pageIndex, "" + pageSize, 1);// ------从服务器获取数据
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resetting to page 1 makes the next successful reply clear the old records before adding
        // the new ones.
        hasMore = true;
        pageIndex = 1;
        requestRegisterHospitals(pageIndex, "" + pageSize, 1);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // The page index is advanced before the request and is stepped back when the request
        // fails or returns an empty page.
        ++pageIndex;
        requestRegisterHospitals(pageIndex, "" + pageSize, 1);
    }

    /**
     * ------获取数据
     *
     * @param page    页码
     * @param size    一次获取几条数据
     * @param regType 挂号类型
     */
    public void requestRegisterHospitals(final int page, String size, int regType) {
        // Cancels any earlier call so that a pull in one direction right after a pull in the other
        // does not leave two requests updating the same records.
        cancelRequest();
        call = hospitalApi.getRegTypeList(getActivity(), page, size, regType, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(final Call failedCall, final IOException e) {
                // On a network failure the records already shown are kept, and the empty view is
                // shown only when there are none; this also ends the refresh animation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stepBackPage(page);
                        updateEmptyView(records);
                        dismissLoadingDialog();
                    }
                });
            }

            @Override
            public void onResponse(final Call responseCall, final Response response)
                    throws IOException {
                // The dialog is closed before the body is read, so it is closed on server errors
                // as well as on success.
                dismissLoadingDialog();
                // The body is read and parsed on the callback thread; only the finished list is
                // handed to the handler.
                final String json = response.body().string();
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    final ArrayList<MyRegisterHospitalEntity> list = JsonParseUtil
                            .parseMyRegisterHospitals(json);
                    for (MyRegisterHospitalEntity item : list) {
                        // The uid stored in mid is what onActivityResult later combines with
                        // reghistoryid to find the row in the local database.
                        item.mid = account.getUid();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A page-1 reply replaces the list and later pages append, e.g. pages
                            // 1 and 2 of 8 items each give 16 records.
                            if (page == 1) {
                                records.clear();
                            }
                            records.addAll(list);
                            // Because size <= 0 already implies size < pageSize, this branch runs
                            // only for an empty page; a short page of 5 items goes to showList and
                            // keeps its page number.
                            if (list.size() < pageSize && list.size() <= 0) {
                                hasMore = false;
                                stepBackPage(page);
                                ToastUtils.showToastText(getActivity(), "没有更多数据",
                                        Toast.LENGTH_SHORT);
                                refreshListView.onRefreshComplete();
                                // An empty first page shows the empty layout, while an empty later
                                // page leaves the records already shown in place.
                                if (page == 1) {
                                    updateEmptyView(null);
                                }
                            } else {
                                showList(records);
                            }
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An unsuccessful HTTP status or a status that is not OK steps the
                            // page back; the offline dialog takes priority, otherwise the server's
                            // msg is shown, or an empty string when the body is not JSON.
                            stepBackPage(page);
                            refreshListView.onRefreshComplete();
                            if (!showOfflineDialogIfNeeded(json)) {
                                JSONObject obj = JsonParseUtil.parseJsonObject(json);
                                String msgCause = obj != null ? obj.optString("msg") : "";
                                showToastStr(getActivity(), msgCause, true);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The first non-empty list creates the adapter with that list; later calls only notify the
     * existing adapter.
     */
    private void showList(ArrayList<MyRegisterHospitalEntity> items) {
        if (items != null && items.size() > 0) {
            if (adapter == null) {
                adapter = new RegisterHospitalAdapter(getActivity(), items);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            updateEmptyView(items);
        } else {
            updateEmptyView(null);
        }
    }

    /**
     * Also ends the refresh animation, so each path that calls it finishes the pull gesture.
     */
    private void updateEmptyView(List<MyRegisterHospitalEntity> list) {
        if (list != null && !list.isEmpty()) {
            listLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        refreshListView.onRefreshComplete();
    }

    /**
     * ------ListView的点击事件
     */
    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // The click position is shifted down by one before indexing the adapter; the unshifted
        // position is passed on in the intent and shifted again in the 7010 result branch.
        MyRegisterHospitalEntity entity = (MyRegisterHospitalEntity) adapter.getItem(position - 1);
        if (entity != null) {
            Intent mIntent = new Intent(getActivity(), MyRegisterDetailActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("entity", entity);
            mIntent.putExtra("bundle", mBundle);
            mIntent.putExtra("cancelFlag", 2);
            mIntent.putExtra("position", position);
            mIntent.putExtras(mBundle);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // This request code matches the 7010 branch of onActivityResult, which sets status 1
            // on the record at the returned position.
            startActivityForResult(mIntent, 7010);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detached fragment has no activity, so results that arrive then are ignored.
        if (getActivity() != null) {
            if (requestCode == 7007 && resultCode == 7008) {
                if (data == null || adapter == null) {
                    return;
                }
                String recordId = data.getStringExtra("recordId");
                LogManager.logDebug(TAG, "---------" + account.getUid());
                // The record id is quoted with sqlEscapeString, while the uid is appended as a
                // bare number.
                String where = "reghistoryid=" + DatabaseUtils.sqlEscapeString(recordId)
                        + " AND mid=" + account.getUid();
                MyRegisterHospitalEntity entity = MyRegisterHospitalDao.findOne(getActivity(), where, null, false);
                LogManager.logDebug(TAG, "---------" + entity);
                // Only the status column is written back to the database, then the same change is
                // mirrored onto the first matching item in the adapter.
                entity.status = 3;
                MyRegisterHospitalDao.update(getActivity(), entity, "status");

                // ------改变挂号列表中的对应单子的状态
                List<MyRegisterHospitalEntity> temEntity = adapter.getItems();
                for (MyRegisterHospitalEntity mEntity : temEntity) {
                    if (mEntity.reghistoryid.equals(recordId)) {
                        mEntity.status = 3;
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            } else if (requestCode == 7009) {
                if (data == null || adapter == null) {
                    return;
                }
                int position = data.getIntExtra("position", -1);
                // Marks the record as reviewed, indexing records by the returned position without
                // the one-row shift used in the 7010 branch.
                if (records.size() > 0) {
                    MyRegisterHospitalEntity entity = records.get(position);
                    if (entity == null) {
                        return;
                    }

                    entity.isreviewed = 1;
                    adapter.notifyDataSetChanged();
                }
            } else if (requestCode == 7010) {
                if (data == null || adapter == null) {
                    return;
                }
                int position = data.getIntExtra("position", -1);
                // A missing position comes back as -1 and is skipped; otherwise, for example,
                // position 3 updates records.get(2).
                if (records.size() > 0 && position != -1) {
                    MyRegisterHospitalEntity entity = records.get(position - 1);
                    if (entity == null) {
                        return;
                    }

                    entity.status = 1;
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        // Cancels the running request when the fragment is destroyed.
        cancelRequest();
        super.onDestroy();
    }

    private void stepBackPage(int page) {
        // Steps back only when the failed page is still the current one: a failed pull-up from 2
        // to 3 returns pageIndex to 2, but a late failure for page 3 after a pull-down has reset
        // it to 1 leaves it at 1.
        if (page > 1 && pageIndex == page) {
            pageIndex = page - 1;
        }
    }

    private void cancelRequest() {
        // call is null before the first request, and isCanceled avoids cancelling the same call
        // twice.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }
}
