/*
 * Shows a paged list of the active account's registration orders, with pull-to-refresh at both
 * ends. Creating the view binds the widgets and then requests page 1 from the hospital API.
 * Pulling from the start reloads page 1, and pulling from the end asks for the next page. Each
 * answer is handled through the fragment's handler: it merges the page into the shared entities
 * list, moves pageIndex back when nothing arrived, and switches between the list layout and the
 * empty layout. Tapping a row opens the detail screen for a result, and returned results patch one
 * entry's flags before redrawing.
 */
package com.jalvirix.ui.activity.user.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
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

/**
 * 挂号订单列表
 *
 */
public class OrgerRegisterHospitalFragment extends BaseFragment implements
        OnItemClickListener, OnRefreshListener<ListView> {
    public static final String TAG = "OrgerRegisterHospitalFragment";

    private ListView listView;
    private PullToRefreshListView refreshListView;
    private RegisterHospitalAdapter adapter;
    private RelativeLayout listLayout, emptyLayout;
    /**
     * pageIndex is the last page requested, starting at 1. pageSize is sent to the API as a string
     * and compared with the size of each answer.
     */
    private int pageIndex = 1, pageSize = 8;
    /**
     * Only the latest request is held, so a new load or onDestroy can cancel it.
     */
    private Call currentCall;
    /**
     * Cleared when a page comes back empty and set again on a pull from the start.
     */
    private boolean hasMore = true;
    /**
     * Shared list that the adapter is built over on first show. Later pages change it in place,
     * and the adapter picks them up through notifyDataSetChanged.
     */
    private ArrayList<MyRegisterHospitalEntity> entities;
    /**
     * Read in initView. Its uid is stamped on every parsed entity, so initView must run before any
     * answer is handled.
     */
    private UserAccount account;
    /**
     * Resolved once per fragment with ApiType.NONE and cast to HospitalApi for the order-list
     * request.
     */
    private HospitalApi hospitalApi = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.activity_orderregisterhospital,
                container, false);
        CommonUtils.bindBackButton(getActivity());
        // initView must come before loadData because the answer handlers use entities, account and
        // the refresh view that it sets up.
        initView(root);
        loadData();
        return root;
    }

    public void initView(View root) {
        account = StatefulEntityDao.findOneActive(getActivity());
        refreshListView = (PullToRefreshListView) root
                .findViewById(R.id.registerhospital_listview);
        entities = new ArrayList<MyRegisterHospitalEntity>();
        refreshListView.setOnRefreshListener(this);
        refreshListView.setScrollingWhileRefreshingEnabled(true);
        // Mode.BOTH allows pulling from either end. The labels below go only to the end-side
        // loading layout, chosen by the (false, true) arguments.
        refreshListView.setMode(Mode.BOTH);
        refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
        // The inner ListView that receives the adapter and reports clicks.
        listView = refreshListView.getRefreshableView();
        refreshListView.setFocusable(true);
        refreshListView.setFocusableInTouchMode(true);
        refreshListView.setOnItemClickListener(this);
        listLayout = (RelativeLayout) root
                .findViewById(R.id.registerhospital_listview_layout);
        // emptyLayout is shown instead of listLayout whenever there is nothing to list.
        emptyLayout = (RelativeLayout) root.findViewById(R.id.layout_unsurpport);
    }

    public void loadData() {
        // Loads whatever pageIndex holds, which is 1 on first creation, with sort type 0 passed
        // through to the API.
        showLoadingDialog();
        loadPage(pageIndex, "" + pageSize, 0);
    }

    /**
     * Picks the action from the refresh view's state. Pulled from neither end, refreshing is
     * ended and nothing is requested. From the start, paging restarts at page 1 and hasMore is
     * reset. From the end, the next page is requested.
     */
    @Override
    public void onRefresh(PullToRefreshBase base) {
        if (refreshListView.getCurrentMode() != Mode.PULL_FROM_START && refreshListView.getCurrentMode() != Mode.PULL_FROM_END) {
            refreshListView.onRefreshComplete();
        } else if (refreshListView.getCurrentMode() == Mode.PULL_FROM_START) {
            hasMore = true;
            pageIndex = 1;
            loadPage(pageIndex, "" + pageSize, 0);
        } else if (refreshListView.getCurrentMode() == Mode.PULL_FROM_END) {
            // The page number is advanced before the answer arrives. It is stepped back when
            // the request fails or returns an empty page.
            pageIndex = pageIndex + 1;
            loadPage(pageIndex, "" + pageSize, 0);
        }
    }

    public void loadPage(final int pageNumber, final String pageSizeNumber,
            int sortType) {
        // Any request still running is cancelled first, so a slow older page cannot be merged
        // after a newer one.
        cancelRequest();
        currentCall = hospitalApi.getRegTypeList(getActivity(), pageNumber, pageSizeNumber,
                sortType, new HttpCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On failure the page is stepped back, the layout is chosen from rows
                        // already loaded (empty layout only if none), and refreshing ends inside
                        // updateEmptyState.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                stepBackPage(pageNumber);
                                updateEmptyState(entities);
                                dismissLoadingDialog();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call,
                            final Response response) throws IOException {
                        dismissLoadingDialog();
                        // The body is read once here and reused by both the success and the error
                        // branch.
                        final String json = response.body().string();
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                            final ArrayList<MyRegisterHospitalEntity> list = JsonParseUtil.parseMyRegisterHospitals(json);
                            // Every parsed entry is tagged with the active account's uid before it
                            // reaches the shared list.
                            for (MyRegisterHospitalEntity entity : list) {
                                entity.mid = account.getUid();
                            }
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Page 1 replaces the list and later pages append. For
                                    // example, two full pages of 8 leave 16 entries.
                                    if (pageNumber == 1) {
                                        entities.clear();
                                    }
                                    entities.addAll(list);
                                    // Both tests hold together only for an empty page, so a short
                                    // but non-empty page still goes to showEntities. An empty page
                                    // 3 with pageIndex 3 sets pageIndex back to 2, so the next
                                    // pull asks for page 3 again.
                                    if (list.size() < pageSize
                                            && list.size() <= 0) {
                                        hasMore = false;
                                        stepBackPage(pageNumber);
                                        refreshListView.onRefreshComplete();
                                        ToastUtils.showToastText(getActivity(),
                                                "没有更多数据", Toast.LENGTH_SHORT);
                                        // The empty layout is forced only when the first page is
                                        // empty. An empty later page keeps the rows already shown.
                                        if (pageNumber == 1) {
                                            updateEmptyState(null);
                                        }
                                    } else {
                                        showEntities(entities);
                                    }
                                }
                            });
                        } else {
                            // For a non-OK HTTP code or status, the page is stepped back and
                            // refreshing ends. Unless the offline dialog handles the answer, the
                            // server's msg is toasted, or an empty string when the JSON cannot be
                            // parsed.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    stepBackPage(pageNumber);
                                    refreshListView.onRefreshComplete();
                                    if (!showOfflineDialogIfNeeded(json)) {
                                        JSONObject object = JsonParseUtil.parseJsonObject(json);
                                        String msg = "";
                                        if (object != null) {
                                            msg = object.optString("msg");
                                        }
                                        showToastStr(getActivity(), msg, true);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * The first call builds the adapter over the shared list itself. Later calls only notify,
     * because the same list object was already changed.
     */
    private void showEntities(ArrayList<MyRegisterHospitalEntity> list) {
        if (list != null && list.size() > 0) {
            if (adapter == null) {
                adapter = new RegisterHospitalAdapter(getActivity(), list);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            updateEmptyState(list);
        } else {
            updateEmptyState(null);
        }
    }

    /**
     * A null list counts as empty. Whatever is shown, the refresh animation is ended here, so
     * every caller relies on this to stop the spinner.
     */
    private void updateEmptyState(List<MyRegisterHospitalEntity> list) {
        boolean ok = list != null && !list.isEmpty();
        if (ok) {
            listLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            listLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        refreshListView.onRefreshComplete();
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click is passed to the VdsAgent hook before it is handled here.
        VdsAgent.onItemClick(this,parent,view,position,id);
        // The clicked position is reduced by one to index entities, so position 1 opens
        // entities.get(0).
        if (this.entities.size() > 0) {
            MyRegisterHospitalEntity registerHospitalEntity = this.entities
                    .get(position - 1);
            if (registerHospitalEntity != null) {
                Intent intent = new Intent(getActivity(),
                        MyRegisterDetailActivity.class);
                Bundle bundle = new Bundle();
                // The entity goes both under the "bundle" extra and into the top-level extras. The
                // raw position is sent along so the result can name the row.
                bundle.putSerializable("entity", registerHospitalEntity);
                intent.putExtra("bundle", bundle);
                intent.putExtra("cancelFlag", 1);
                intent.putExtra("position", position);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 7010 is matched in onActivityResult to mark the row's status.
                startActivityForResult(intent, 7010);
            }
        }
    }

    /** 回调刷新列表 **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored once the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            // Request 7007 with result 7008 searches the adapter's items for the entry whose
            // reghistoryid equals the returned recordId, sets its status to 3, and stops at the
            // first match.
            if (requestCode == 7007
                    && resultCode == 7008
                    & data != null & adapter != null) {
                String recordId = data.getStringExtra("recordId");
                List<MyRegisterHospitalEntity> list = adapter.getItems();
                for (MyRegisterHospitalEntity entity : list) {
                    if (entity.reghistoryid.equals(recordId)) {
                        entity.status = 3;
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                return;
            }
            /** 评论完成刷新列表 **/
            if (requestCode == 7009 && data != null
                    & adapter != null) {
                // For 7009, the returned position is used as the entities index directly, without
                // the one-row offset that 7010 applies.
                int position = data.getIntExtra("position", -1);
                if (this.entities.size() > 0) {
                    MyRegisterHospitalEntity registerHospitalEntity = this.entities
                            .get(position);
                    if (registerHospitalEntity != null) {
                        registerHospitalEntity.isreviewed = 1;
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if (requestCode == 7010
                    && data != null && adapter != null) {
                // For 7010, a missing position (-1) is skipped. Otherwise position - 1 undoes the
                // click offset, and that entry's status becomes 1.
                int position = data.getIntExtra("position", -1);
                if (this.entities.size() > 0 && position != -1) {
                    MyRegisterHospitalEntity registerHospitalEntity = this.entities
                            .get(position - 1);
                    if (registerHospitalEntity != null) {
                        registerHospitalEntity.status = 1;
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    @Override
    public void onDestroy() {
        // The pending call is cancelled before the fragment is torn down, so its callback does not
        // post into a destroyed view.
        cancelRequest();
        super.onDestroy();
    }

    /**
     * Steps back only when the page is above 1 and is still the current one. Failing page 3 with
     * pageIndex 3 gives 2. If a newer pull already moved pageIndex, or the page is 1, nothing
     * changes.
     */
    private void stepBackPage(int pageNumber) {
        if (pageNumber > 1 && pageIndex == pageNumber) {
            pageIndex = pageNumber - 1;
        }
    }

    /**
     * Cancels the held call unless it is already cancelled. The reference is kept, so repeated
     * calls are harmless.
     */
    private void cancelRequest() {
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }
    }

}
