/*
 * Shows the details of one hospital stay. Ids from the launching intent go to the stay-info query
 * for the hospital held in HospitalHolder. The JSON "data" array is parsed with Gson, and only its
 * first stay becomes eleven fixed label and value rows. Each row is a one-entry map whose key is
 * the label, and DetailAdapter reads it back to fill a two-column list item. A failed response
 * shows the server's "msg" as a toast unless an offline dialog handles it.
 */
package com.jalvirix.ui.activity.records;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.HospitalStay;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 住院详细信息
 */
public class InPatientDetailInfoActivity extends BaseActivity implements View.OnClickListener {

    private String inpatientId;
    private String cardNum;

    private ListView listView;

    /**
     * The default is replaced in initViews by the "ishis" extra, which is null when the extra is
     * absent, and the result is sent as is.
     */
    private String isHis = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_patient_info);

        initViews();
        // initViews must run first because it sets the ids that the query sends.
        loadPatientCard(getCid());
    }

    private String getCid() {
        return getIntent().getStringExtra("cid");
    }

    private void initViews() {
        inpatientId = getIntent().getStringExtra("riId");
        cardNum = getIntent().getStringExtra("cardNum");
        isHis = getIntent().getStringExtra("ishis");
        findViewById(R.id.backBtn).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.list_view);
    }

    private void loadPatientCard(String cid) {
        showLoadingDialog(this);
        BaseApi<MedicalApi> api = new BaseApi<MedicalApi>();
        MedicalApi medicalApi = api.resolveApi(BaseApi.ApiType.PATIENTCARD);

        Hospital hospital = HospitalHolder.getInstance().hospital;
        // No request is made when no hospital is held.
        if (hospital != null) {
            medicalApi.queryStayInfo(this, hospital.code, cid, isHis, inpatientId, cardNum, new HttpHelper.HttpCallback() {

                @Override
                public void onFailure(Call call, IOException exception) {
                    dismissLoadingDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dismissLoadingDialog();
                    // The body is read once, before the success check, because both branches need
                    // its text.
                    String str = response.body().string();
                    if (response.isSuccessful() && JsonParseUtil.isStatusOk(str)) {
                        JSONObject jsonObject;
                        jsonObject = JsonParseUtil.parseJsonObject(str);
                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<HospitalStay>>() {

                        }.getType();
                        // Only the first stay in "data" is shown. If "data" is missing, Gson may
                        // return null, and then nothing is shown.
                        final ArrayList<HospitalStay> items = gson.fromJson(jsonObject.optString("data"), type);
                        if (items != null && items.size() > 0) {
                            // The UI is updated on mainHandler, because this callback does not run on
                            // the main thread.
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    HospitalStay stay = items.get(0);
                                    if (stay != null) {
                                        List<HashMap<String, String>> infoList = buildInfoItems(stay);
                                        showInfoList(infoList);
                                    }
                                }
                            });

                        }
                    } else {
                        // When showOfflineDialogIfNeeded returns true, the error toast is skipped.
                        boolean isPiggyback = showOfflineDialogIfNeeded(str);
                        if (!isPiggyback) {
                            JSONObject jsonObject = JsonParseUtil.parseJsonObject(str);
                            if (jsonObject != null) {
                                showToastStr(InPatientDetailInfoActivity.this, jsonObject.optString("msg"), true);
                            }
                        }

                    }

                }
            });
        }
    }

    /**
     * Row order here is the on-screen order. Both amounts go through the money_rmb format string,
     * so their fields must match its placeholders.
     */
    private List<HashMap<String, String>> buildInfoItems(HospitalStay stay) {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list.add(createInfoItem("住院号", stay.stayHospitalNum));
        list.add(createInfoItem("就诊人", stay.patientName));
        list.add(createInfoItem("手机号", stay.phoneNum));
        list.add(createInfoItem("入院日期", stay.stayHospitalDate));
        list.add(createInfoItem("科室", stay.departmentName));
        list.add(createInfoItem("性别", stay.patientSex));
        list.add(createInfoItem("生日", stay.birthday));
        list.add(createInfoItem("住院状态", stay.inFlag));
        list.add(createInfoItem("床号", stay.bedNum));
        list.add(createInfoItem("预交金金额", String.format(getString(R.string.money_rmb), stay.feeBalance)));
        list.add(createInfoItem("总费用", String.format(getString(R.string.money_rmb), stay.sumFee)));
        return list;
    }

    /**
     * Each row is a single-entry map, which lets the adapter recover the label as the map's only
     * key.
     */
    private HashMap<String, String> createInfoItem(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /**
     * An empty list leaves the list view without an adapter.
     */
    private void showInfoList(List<HashMap<String, String>> list) {
        if (list.size() > 0) {
            DetailAdapter adapter = new DetailAdapter(this, list);
            listView.setAdapter(adapter);
        }
    }

    private class DetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<HashMap<String, String>> items;

        @SuppressWarnings("ResourceType")
        public DetailAdapter(Context context, List<HashMap<String, String>> items) {
            // Looks up the layout inflater by the literal service name, which is why the
            // resource-type lint warning is suppressed.
            inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            this.items = items;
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
            // Reuses recycled rows and inflates only when none is given; both text views are set
            // every time, so no old values remain.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.child_item_2, null);
            }
            HashMap<String, String> map = items.get(position);
            String key = getKey(map);
            TextView nameTv = (TextView) convertView.findViewById(R.id.tv_name);
            nameTv.setText(key);

            TextView valueTv = (TextView) convertView.findViewById(R.id.edt_name);
            valueTv.setText(map.get(key));

            return convertView;
        }

        /**
         * Returns the last key it iterates over; for the single-entry maps built by createInfoItem
         * that is the only key, and an empty map gives "".
         */
        private String getKey(Map<String, String> map) {
            Set<String> keys = map.keySet();
            String key = "";
            for (String str : keys) {
                key = str;
            }
            return key;
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.backBtn) {
            finish();
        }

    }

}
