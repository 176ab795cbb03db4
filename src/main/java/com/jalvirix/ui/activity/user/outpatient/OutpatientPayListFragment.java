/*
 * Shows a patient's outpatient charges as a pull-to-refresh list in one of two modes: unpaid
 * records the user can tick and pay, or paid bills that open a detail screen. Each load (from
 * onStart, a pull-down or a caller's reload) stores the hospital id and card, clears both lists
 * and the selection, and sends one of two registration API requests. The callbacks stop the
 * refresh spinner, report errors with an offline dialog or a toast, and post the parsed list to
 * the main thread for display. In unpaid mode, ticking rows builds a running total in totalAmount
 * and selectedList, and the pay button reads these to open either a single-item detail screen or a
 * combined payment screen.
 */
package com.jalvirix.ui.activity.user.outpatient;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.OutpatientBill;
import com.jalvirix.entities.PaymentRecord;
import com.jalvirix.ui.adapter.HistoryAdapter;
import com.jalvirix.ui.adapter.OutpatientPayCheckAdapter;
import com.jalvirix.ui.base.BaseFragment;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 待缴费详情的Fragment，包括两种：待缴费用和已缴费用
 */
public class OutpatientPayListFragment extends BaseFragment implements View.OnClickListener, OutpatientPayCheckAdapter.OnItemClickListener {
    /**
     * Set through setActivity and may be null; every use checks it first, so the fragment also
     * works without a host that shows tab counts.
     */
    private OutpatientPayListActivity activity;
    private LinearLayout noDetailLayout;//无记录的父布局
    private PullToRefreshListView pullToRefreshList;//列表父控件
    private ListView listView;//列表
    /**
     * requestUnPaid replaces this field with the list Gson parses rather than refilling it, so the
     * adapter may hold an older list object until setItems is called.
     */
    private List<PaymentRecord> unPayList = new ArrayList<>();//待缴费数据
    private OutpatientPayCheckAdapter unPayAdapter;//待缴费数据
    private HistoryAdapter historyAdapter;//已缴费数据
    private LinearLayout payButtonLayout;//底部父布局
    private TextView totalFeeText;//费用显示控件
    private TextView payButton;//支付按钮
    private ArrayList<OutpatientBill> historyList = new ArrayList<>();//已缴费数据
    /**
     * Holds the rows that are currently ticked. onItemClick keeps it in step with totalAmount, and
     * it is emptied on every load, after every pay-button press and when a detail screen opens.
     */
    private ArrayList<PaymentRecord> selectedList = new ArrayList<>();//选中项目
    /**
     * unPaid decides which request loadData sends, and it is kept so that onStart and pull-down
     * refresh repeat the same mode. loading is set true by onStart and false by loadData and
     * pull-down refresh.
     */
    private boolean unPaid = true, loading = true;//是否是待缴费，初始化装态
    /**
     * Holds only the most recent call, because each new request overwrites it; onDestroy cancels
     * this one.
     */
    private Call request;
    private String cardNo, tips = "";//身份证号，支付提示
    private int cardType, hospitalId;//身份证类型，hospitalId
    /**
     * A running sum kept as a double across selections. It is rounded to two places only for
     * display and for the combined-payment extra.
     */
    private double totalAmount;//总费用
    /**
     * Passed unchanged with every updateUnCardVisibility call to the host activity.
     */
    private boolean tabEnabled = true;

    /**
     * The argument keys "fid", "card_type" and "card_no" are read back in initViews; "fid" becomes
     * hospitalId.
     */
    public static OutpatientPayListFragment newInstance(int fid, int cardType, String cardNo) {
        Bundle bundle = new Bundle();
        bundle.putInt("fid", fid);
        bundle.putInt("card_type", cardType);
        bundle.putString("card_no", cardNo);
        OutpatientPayListFragment f = new OutpatientPayListFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Must be called for the host to receive unpaid counts; the flag c is stored as tabEnabled.
     */
    public void setActivity(OutpatientPayListActivity activity, boolean c) {
        this.activity = activity;
        this.tabEnabled = c;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        //初始化view
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_outpatient_pay, null);
        // initViews reads the arguments and binds every view before any load, because onStart's
        // reload relies on these fields.
        initViews(root);
        return root;
    }

    private void initViews(ViewGroup root) {
        //得到各个Uid，并初始化
        hospitalId = getArguments().getInt("fid", -1);
        cardNo = getArguments().getString("card_no");
        cardType = getArguments().getInt("card_type", 1);
        pullToRefreshList = (PullToRefreshListView) root.findViewById(R.id.list);
        //初始化支持下拉刷新
        pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Adapters, click listeners and visibility changes all go to this inner ListView, not to
        // the pull-to-refresh wrapper.
        listView = pullToRefreshList.getRefreshableView();
        noDetailLayout = (LinearLayout) root.findViewById(R.id.no_detail_view);
        payButtonLayout = (LinearLayout) root.findViewById(R.id.layout_pay_button);
        totalFeeText = (TextView) root.findViewById(R.id.tv_all_fee);
        payButton = (TextView) root.findViewById(R.id.btn_pay);
        payButton.setOnClickListener(this);
        setupRefresh();
    }

    /**
     * Replaces the stored identity, clears both lists and starts the request. tips is stored after
     * the request is sent, but it is only read when a detail screen opens, so the order does not
     * matter.
     */
    public void reload(boolean unPaid, String tips, int hospital, String cardNo, int cardType) {
        this.hospitalId = hospital;
        this.cardNo = cardNo;
        this.cardType = cardType;
        unPayList.clear();
        historyList.clear();
        this.loadData(unPaid, hospitalId, cardNo, cardType);
        this.tips = tips;
    }

    //加载数据
    public void loadData(boolean unPaid, int hospitalId, String cardNo, int cardType) {
        loading = false;
        // The hospital code comes from the HospitalHolder singleton and stays an empty string when
        // no hospital is set.
        Hospital hospital = HospitalHolder.getInstance().hospital;
        String hospitalCode = "";
        if (hospital != null) {
            hospitalCode = hospital.code;
        }
        this.unPaid = unPaid;
        // The pay bar and selection are reset on every load. onItemClick shows the bar again once
        // an item is selected.
        payButtonLayout.setVisibility(View.GONE);
        selectedList.clear();
        if (unPaid) {
            requestUnPaid(hospitalId, cardNo, cardType, hospitalCode);
        } else {
            // In paid mode the list stays hidden until showHistory fills it, and the host is told
            // there are 0 unpaid items.
            listView.setVisibility(View.GONE);
            requestHistory(hospitalId, cardNo, cardType, hospitalCode);
            if (activity!=null) {activity.updateUnCardVisibility(0, tabEnabled);}
        }
    }

    //待缴费 - 请求网络，获取数据
    private void requestUnPaid(int hospitalId, String cardNo, int cardType, String hospitalCode) {
        if (loading) showLoadingDialog();
        request = ((RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION)).queryRegInfo(getActivity(), hospitalId, cardNo, cardType, hospitalCode, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                stopRefresh();
            }

            @Override
            public void onResponse(Call httpCall, Response response) throws IOException {
                // The spinner is stopped before the response is examined, so a failed or error
                // response still ends the pull-refresh.
                stopRefresh();
                String responseString = response.body().string();
                // Error path: the offline dialog is tried first; otherwise a toast shows the "msg"
                // field, or empty text if the body is not JSON.
                if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(responseString)) {
                    if (!showOfflineDialogIfNeeded(responseString)) {
                        JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseString);
                        String msg = "";
                        if (jsonObject != null) {
                            msg = jsonObject.optString("msg");
                        }
                        showToastStr(getContext(), msg, true);
                    }
                } else {
                    JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseString);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<PaymentRecord>>() {}.getType();
                    // This replaces the field with a new list from Gson. If "data" is missing or
                    // null, Gson returns null, and an empty list is used instead.
                    unPayList = gson.fromJson(jsonObject.optString("data"), type);
                    if (unPayList == null) unPayList = new ArrayList<>();
                    showUnPaid(unPayList);//显示数据
                }
            }
        });
    }

    //显示数据
    private void showUnPaid(final List<PaymentRecord> unPayList) {
        // View changes are posted to the inherited handler rather than made directly inside the
        // HTTP callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (unPayList.size() > 0) {
                    noDetailLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // The adapter is built only once and reused afterwards with setItems, and it
                    // is set on the list again each time.
                    if (unPayAdapter == null) {
                        unPayAdapter = new OutpatientPayCheckAdapter(getContext(), unPayList, OutpatientPayListFragment.this);
                        listView.setAdapter(unPayAdapter);
                    } else {
                        unPayAdapter.setItems(unPayList);
                        listView.setAdapter(unPayAdapter);
                    }
                    // The row listener is installed again on every show, which replaces the
                    // previous one.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        @Instrumented
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            VdsAgent.onItemClick(this, parent, view, position, id);
                            // The list position is shifted by one before lookup, so a tap at list
                            // position 1 reads adapter item 0.
                            PaymentRecord item = (PaymentRecord) unPayAdapter.getItem(position - 1);//点击事件
                            openUnPayDetail(item);
                        }
                    });
                    // The total is reset to zero together with the selection that loadData
                    // cleared, so the shown fee matches the empty selectedList.
                    totalFeeText.setText("¥ 0.00");
                    totalAmount = 0;
                } else {
                    // With no records, the list and pay bar are hidden and the empty-state layout
                    // is shown.
                    noDetailLayout.setVisibility(View.VISIBLE);
                    payButtonLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                }
                if (activity != null) { //待缴费数目
                    // The host receives the record count, which is 0 when the list is empty.
                    if (unPayList != null) {activity.updateUnCardVisibility(unPayList.size(), tabEnabled);}
                }
            }
        });
    }

    //已缴费用 - 请求网络获取数据
    private void requestHistory(int hospitalId, String cardNo, int cardType, String hospitalCode) {
        // Paid mode shows no loading dialog, but it handles errors the same way as the unpaid
        // request.
        request = ((RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION)).queryRegPayment(getActivity(), hospitalId, cardNo, cardType, hospitalCode, new HttpHelper.HttpCallback() {
            //处理失败信息
            @Override
            public void onFailure(Call httpCall, IOException e) {
                stopRefresh();
            }

            @Override//处理成功后显示数据
            public void onResponse(Call httpCall, Response response) throws IOException {
                stopRefresh();
                String responseString = response.body().string();
                if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(responseString)) {
                    if (!showOfflineDialogIfNeeded(responseString)) {
                        JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseString);
                        String msg = "";
                        if (jsonObject != null) {
                            msg = jsonObject.optString("msg");
                        }
                        showToastStr(getContext(), msg, true);
                    }
                } else {
                    JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseString);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<OutpatientBill>>() {}.getType();
                    historyList.clear();
                    // The clear() acts on the old list only. The field is then rebound to the
                    // parsed list, or to an empty list if "data" is missing.
                    historyList = gson.fromJson(jsonObject.optString("data"), type);
                    if (historyList == null) historyList = new ArrayList<>();
                    // The runnable reads the historyList field when it runs on the main thread,
                    // because showHistory changes views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showHistory(historyList);
                        }
                    });
                }
            }
        });
    }

    //已缴费花费 - 显示
    private void showHistory(ArrayList<OutpatientBill> historyList) {
        if (historyList.size() > 0) {
            noDetailLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (historyAdapter == null) {
                historyAdapter = new HistoryAdapter(getContext(), historyList);
                listView.setAdapter(historyAdapter);
            } else {
                historyAdapter.setItems(historyList);
                listView.setAdapter(historyAdapter);
            }
            // The listener is set on every show. It reads tips and hospitalId at click time, so a
            // later reload's values are used.
            historyAdapter.setOnHistoryClickListener(new HistoryAdapter.OnHistoryClickListener() {
                @Override
                public void onHistoryClick(int position) {
                    // Here the position goes to getItem unchanged, unlike the row-click lookup in
                    // showUnPaid.
                    OutpatientBill item = (OutpatientBill) historyAdapter.getItem(position);
                    //调入详细页面
                    if (item != null) {
                        Bundle bundle = new Bundle();
                        // The bill is stored under "bundle" inside a Bundle that is passed as the
                        // "entity" extra.
                        bundle.putSerializable("bundle", item);
                        Intent intent = new Intent(getActivity(), OutpatientPayHistoryDetailActivity.class);
                        intent.putExtra("entity", bundle);
                        intent.putExtra("fid", hospitalId);
                        intent.putExtra("tips", tips);
                        getActivity().startActivity(intent);
                    }
                }
            });
        } else {
            listView.setVisibility(View.GONE);
            noDetailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A pull-down repeats the current mode with the stored hospital and card.
     */
    private void setupRefresh() {
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loading = false;
                reload(unPaid, tips, hospitalId, cardNo, cardType);
            }
        });
    }

    /**
     * This is called from the HTTP callbacks. When the fragment is detached (getActivity is null),
     * both the spinner stop and the dialog dismissal are skipped.
     */
    private void stopRefresh() {
        //结束刷新
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pullToRefreshList.onRefreshComplete();
                }
            });
            dismissLoadingDialog();
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // The action depends on the number of selected items: one opens its detail screen, more
        // than one opens combined payment, and none shows a toast.
        if (view.getId() == R.id.btn_pay) {
            int size = selectedList.size();
            if (size == 1) {
                openUnPayDetail(selectedList.get(0));
            } else if (size > 1) {
                // The total is rounded half-up to cents. For example, 0.1 + 0.2 adds up to
                // 0.30000000000000004 as a double and becomes 0.3, and 0.125 becomes 0.13.
                double amount = new BigDecimal(totalAmount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                Bundle bundle = new Bundle();
                // The whole selection list is serialized under "entity" and passed as the "bundle"
                // extra, which is the reverse of the key nesting used by the detail screens.
                bundle.putSerializable("entity", selectedList);
                Intent intent = new Intent(getActivity(), OutpatientCombinePayActivity.class);
                intent.putExtra("fid", hospitalId);
                intent.putExtra("card_no", cardNo);
                intent.putExtra("card_type", cardType);
                intent.putExtra("bundle", bundle);
                intent.putExtra("amount", amount);
                startActivity(intent);
            } else
                showToastStr(getActivity(), "请选择一下缴费项目", true);
            // The selection is cleared after every press, whichever branch ran.
            selectedList.clear();
        }
    }

    //详细信息
    private void openUnPayDetail(PaymentRecord item) {
        // A null item is ignored and opens nothing.
        if (item != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle", item);
            Intent intent = new Intent(getActivity(), OutpatientUnPayDetailActivity.class);
            intent.putExtra("entity", bundle);
            intent.putExtra("fid", hospitalId);
            // The detail screen receives the record's outId as "payId" and the card number under
            // "cardNo", not "card_no".
            intent.putExtra("payId", item.outId);
            intent.putExtra("card_type", cardType);
            intent.putExtra("cardNo", cardNo);
            intent.putExtra("tips", tips);
            getActivity().startActivity(intent);
            selectedList.clear();
        }
    }


    /**
     * Called by the adapter when a row is toggled; each call flips that record's selected flag.
     */
    @Override
    public void onItemClick(int position) {
        PaymentRecord item = (PaymentRecord) unPayAdapter.getItem(position);
        item.selected = !item.selected;
        // The list is redrawn so the row shows its new ticked state.
        unPayAdapter.notifyDataSetChanged();
        if (item.selected) {
            totalAmount += item.amount;
            selectedList.add(item);
        } else {
            totalAmount -= item.amount;
            selectedList.remove(item);
        }
        // The rounded value is turned back into a double before concatenation, so 12.50 is shown
        // as "¥ 12.5".
        double amount = new BigDecimal(totalAmount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        totalFeeText.setText("¥ " + amount);
        // The bar is shown only when something is selected and the rounded total is not zero. For
        // example, ticking a single item of amount 0 hides the bar and drops the selection.
        if (selectedList.size() > 0 && amount != 0) payButtonLayout.setVisibility(View.VISIBLE);
        else {
            selectedList.clear();
            payButtonLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set before reload, so each time the fragment starts it fetches the current
        // mode again.
        loading = true;
        reload(unPaid, tips, hospitalId, cardNo, cardType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the last request sent is cancelled; an earlier one still in flight keeps running.
        if (request != null && !request.isCanceled()) request.cancel();
    }
}
