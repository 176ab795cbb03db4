/*
 * Shows a family member's hospital stays at the current hospital and returns the one tapped to the
 * caller. initViews reads the riid and card number extras and finds the cached member; if the
 * member is found, it requests the stays. A missing member or an empty result shows the
 * unsupported layout instead of the list. The response is parsed with Gson in the network callback
 * and rendered through mainHandler. Tapping a stay serializes it into a bundle, sets RESULT_OK and
 * finishes.
 */
package com.jalvirix.ui.activity.user.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.HospitalStay;
import com.jalvirix.ui.adapter.HospitalHistoryAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 住院历史界面
 */
public class HospitalzationHisActivty extends BaseActivity {
    private PullToRefreshListView refreshListView;
    private ListView listView ;
    private HospitalHistoryAdapter historyAdapter;
    private String riId;
    private FamilyMember family;
    /**
     * Shown in place of the list when no member is cached or the query returns no stays.
     */
    private RelativeLayout unsupportLayout;
    private Hospital hospital;
    private int cardType;
    private String cardNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hos_his_layout);
        initViews();

        initListeners();
    }

    private void initViews() {
        Intent intent = getIntent();
        riId = intent.getStringExtra("riid");
        cardType = intent.getIntExtra("card_type",1);
        cardNum = intent.getStringExtra("card_num");
        // riid is escaped before being spliced into the where clause; a null result skips the
        // request entirely.
        family = CacheEntityDao.findCacheEntity(this, "familyid='" + escapeSqlLiteral(riId) + "'", null, false);

        // 初始化标题栏
        TitleBarHelper.create(this, 0, "住院历史");

        unsupportLayout = (RelativeLayout) findViewById(R.id.layout_unsurpport);

        refreshListView = (PullToRefreshListView) findViewById(R.id.list);
        // Pull gestures are disabled, so the list loads once from initViews; the refresh listener
        // reloads with the same cid only if the mode allows pulling.
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView = refreshListView.getRefreshableView();

        // hospital must be set before loadHistory, which sends nothing while it is null.
        hospital = HospitalHolder.getInstance().hospital;
        if(family!=null){
            loadHistory(family.cid);
        }else{
            unsupportLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void initListeners() {
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (family !=null){
                    loadHistory(family.cid);
                }
            }
        });
    }

    /**
     * 加载住院历史
     */
    private void loadHistory(String cid){
        // Without a hospital neither the dialog nor a request happens, so the screen stays as laid
        // out.
        if(hospital!=null){
            showLoadingDialog(this);
            MedicalApi dataService = (MedicalApi)new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);
            // Sends the hospital code, the member's cid, the fixed value 1, riId and the card
            // number.
            dataService.queryStayInfo(this, hospital.code, cid, "1",riId, cardNum, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    dismissLoadingDialog();
                    if (HospitalzationHisActivty.this != null) {
                        // The refresh-complete call is posted through mainHandler because this
                        // callback runs off the UI thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshListView.onRefreshComplete();
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dismissLoadingDialog();
                    // The body is read once here and shared by both branches.
                    String result = response.body().string();
                    if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                        JSONObject object = JsonParseUtil.parseJsonObject(result);
                        Gson gson = new Gson();
                        java.lang.reflect.Type type = new TypeToken<ArrayList<HospitalStay>>() {
                        }.getType();

                        // Gson maps the data field straight to a list of stays. A missing data
                        // field gives an empty string, which Gson turns into null, and showHistory
                        // treats null like an empty list.
                        final ArrayList<HospitalStay> historys = gson.fromJson(object.optString("data"), type);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showHistory(historys);
                            }
                        });
                    } else {
                        // A handled offline state ends here; otherwise the msg field is toasted
                        // only when it is non-empty.
                        if (showOfflineDialogIfNeeded(result)) {
                            return;
                        }

                        if (HospitalzationHisActivty.this != null) {
                            JSONObject json = JsonParseUtil.parseJsonObject(result);
                            String msg = "";
                            if (json != null) {
                                msg = json.optString("msg");
                            }
                            if (!TextUtils.isEmpty(msg)) {
                                showToastStr(HospitalzationHisActivty.this, msg, true);
                            }
                        }
                    }
                }
            });
        }
    }

    private void showHistory(final ArrayList<HospitalStay> stays) {
        if(stays != null && stays.size()>0){
            listView.setVisibility(View.VISIBLE);
            refreshListView.onRefreshComplete();
            // hospital is non-null here because loadHistory sends the request only when it is set.
            historyAdapter = new HospitalHistoryAdapter(this,stays,hospital.name);
            listView.setAdapter(historyAdapter);

            // Each load sets a new listener bound to that load's list, so taps index the list
            // currently shown.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 列表带有下拉刷新头部，位置需减一
                    HospitalStay info = stays.get(position - 1);
                    if (info != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("info", info);
                        Intent intent = new Intent();
                        intent.putExtra("bundle", bundle);
                        // The stay goes back serialized under info inside a bundle stored as
                        // bundle, so the caller must unwrap both levels.
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                }
            });
        }else{
            // An empty or null result hides the list and shows the unsupported layout.
            unsupportLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }
}
