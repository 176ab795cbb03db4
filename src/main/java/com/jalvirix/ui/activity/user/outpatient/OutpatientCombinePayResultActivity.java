/*
 * Shows the outcome of a combined outpatient payment, plus any bills the same patient still owes.
 * Startup reads the order, card and family-member extras from the intent and then sends two
 * requests. The first asks for the order's pay status, and its results fill the top list. The
 * second asks for the patient's outstanding records, which reveal a second list when there are
 * any. The loading dialog is shown once, by loadUnpaid, and dismissed by whichever callback
 * returns first. Tapping a result opens its history detail; tapping an unpaid record opens its
 * detail and closes this screen with RESULT_OK.
 */
package com.jalvirix.ui.activity.user.outpatient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.PaymentRecord;
import com.jalvirix.entities.PaymentResult;
import com.jalvirix.ui.adapter.UnPayAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OutpatientCombinePayResultActivity extends BaseActivity {

    private static final String TAG = "OutpatientCombinePayResultActivity";
    private ListView listView;
    private ArrayList<PaymentRecord> unpaidList;
    private ChargeResultAdapter resultAdapter;
    private UnPayAdapter unpaidAdapter;
    private TextView stillText;
    private ListView unpaidListView;
    private LinearLayout listLayout;
    /**
     * These initial values are overwritten in initView by the intent extras, whose own defaults
     * differ: fid -1, card_type 1, pay_type 2.
     */
    private int fid = 0;
    private int cardType = 0;
    private int payType = 2;
    private String cardNo, orderNum, code;
    private FamilyMember family;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outpatient_combine_pay_result);
        initView();
    }

    private void initView() {

        TitleBarHelper.create(this, 0,
                getResources().getString(R.string.charge_result));

        // The caller must supply a Bundle extra named bundle, because getSerializable is called on
        // it without a null check.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        unpaidList = (ArrayList<PaymentRecord>) bundle.getSerializable("entity");
        cardType = getIntent().getIntExtra("card_type", 1);
        cardNo = getIntent().getStringExtra("card_no");
        fid = getIntent().getIntExtra("fid", -1);
        payType = getIntent().getIntExtra("pay_type", 2);
        orderNum = getIntent().getStringExtra("order_num");
        family = CacheEntityDao.findCacheEntity(this, "familyid='" + fid + "'", null, false);
        // When no hospital is held, code stays null and both requests are sent with a null
        // hospital code.
        if (HospitalHolder.getInstance().hospital != null) {
            code = HospitalHolder.getInstance().hospital.code;
        }
        listView = (ListView) findViewById(R.id.list_view);
        unpaidListView = (ListView) findViewById(R.id.list);
        stillText = (TextView) findViewById(R.id.tv_still);
        listLayout = (LinearLayout) findViewById(R.id.layout_list);

	    /* 请求缴费结果 */
        requestPayResult();
	    /* 有未支付订单 请求缴费信息 */
        loadUnpaid(fid, cardNo, cardType);
    }

    /**
     * 获得缴费结果
     */
    private void requestPayResult() {

        RegistrationApi2 api = new BaseApi<RegistrationApi2>().resolveApi(BaseApi.ApiType.REGISTRATION);
        // Queries the status of orderNum for the given pay type, card and hospital code.
        api.queryOrderPayStatus(this, orderNum, payType, cardType, cardNo, code, new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // No dialog is shown by this request; this call closes the one opened in
                // loadUnpaid.
                dismissLoadingDialog();
                if (OutpatientCombinePayResultActivity.this != null)
                    showToastStr(OutpatientCombinePayResultActivity.this, "获取支付结果异常", true);

            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {

                dismissLoadingDialog();

                // A response body can be read only once, so it is kept in json for both the
                // success and error branches.
                String json = response.body().string();

                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    // The results are nested two levels deep, in the shape
                    // {"data":{"content":[...]}}, so data is parsed first and content is then read
                    // from it.
                    JSONObject dataJ = JsonParseUtil.parseJsonObject(JsonParseUtil.parseJsonObject(json).optString("data"));
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds PaymentResult objects instead of maps.
                    Type type = new TypeToken<ArrayList<PaymentResult>>() {
                    }.getType();
                    List<PaymentResult> paymentResults = gson.fromJson(dataJ.optString("content"), type);
                    showPayResults(paymentResults);
                } else {
                    // If the helper does not handle the reply, the server's msg is toasted; an
                    // unparseable body gives an empty toast.
                    if (!showOfflineDialogIfNeeded(json)) {
                        JSONObject jsonObj = JsonParseUtil.parseJsonObject(json);
                        String tError = "";
                        if (jsonObj != null) {
                            tError = jsonObj.optString("msg");
                        }
                        showToastStr(OutpatientCombinePayResultActivity.this, tError, true);
                    }
                }
            }
        });


    }


    /**
     * Callbacks arrive off the main thread, so UI work is posted to mainHandler.
     */
    private void showPayResults(final List<PaymentResult> resultList) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter is built only on the first call, so any later result lists leave the
                // list unchanged.
                if (resultAdapter == null) {
                    resultAdapter = new ChargeResultAdapter(resultList, OutpatientCombinePayResultActivity.this);
                    listView.setAdapter(resultAdapter);
                    ListViewUtils.adjustHeight(listView, 0, 0);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        @Instrumented
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            VdsAgent.onItemClick(this, parent, view, position, id);
                            // Reads from the same list the adapter was built with, so position
                            // matches the tapped row.
                            PaymentResult record = resultList.get(position);
                            if (record != null) {
                                // A payResult of "0" sends payType "8"; any other value, such as
                                // "1", sends "7".
                                String t_type = record.payResult.equals("0") ? "8" : "7";
                                Bundle bundle = new Bundle();
                                // The bundle carries no record, so the detail screen receives only
                                // fid, pay_id and payType.
                                bundle.putSerializable("bundle", null);
                                Intent intent = new Intent(OutpatientCombinePayResultActivity.this, OutpatientPayHistoryDetailActivity.class);
                                intent.putExtra("entity", bundle);
                                intent.putExtra("fid", fid);
                                intent.putExtra("pay_id", record.outId);
                                intent.putExtra("payType", t_type);
                                OutpatientCombinePayResultActivity.this.startActivity(intent);
                            }

                        }
                    });
                }
            }
        });

    }

    public void loadUnpaid(int fid, String cardID, final int cardType) {

        // This is the only loading dialog on the screen; both request callbacks dismiss it.
        showLoadingDialog(this);

        RegistrationApi2 api = new BaseApi<RegistrationApi2>().resolveApi(BaseApi.ApiType.REGISTRATION);

        api.queryRegInfo(this, fid, cardID, cardType, code, new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // On failure the unpaid section simply stays hidden, and no message is shown.
                dismissLoadingDialog();

            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {

                dismissLoadingDialog();
                if (OutpatientCombinePayResultActivity.this == null) {
                    return;
                }
                String json = response.body().string();
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {

                    // Unlike the pay-status reply, the records here sit directly in a top-level
                    // data array.
                    JSONObject dataJ = JsonParseUtil.parseJsonObject(json);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<PaymentRecord>>() {
                    }.getType();
                    final List<PaymentRecord> unpays = gson.fromJson(dataJ.optString("data"), type);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showUnpaid(unpays);
                        }
                    });

                } else {
                    if (!showOfflineDialogIfNeeded(json)) {

                        JSONObject jsonObj = JsonParseUtil.parseJsonObject(json);
                        String tError = "";
                        if (jsonObj != null) {
                            tError = jsonObj.optString("msg");
                        }
                        showToastStr(OutpatientCombinePayResultActivity.this, tError, true);
                    }

                }
            }
        });


    }

    private void showUnpaid(final List<PaymentRecord> unpays) {
        // If the server omitted "data", Gson returns null, which counts as no records. An empty
        // list leaves the unpaid section hidden.
        int n = unpays == null ? 0 : unpays.size();
        if (n > 0) {
            // The message embeds the record count, so two records produce a message containing 2.
            stillText.setText("该就诊人还有 " + n + " 笔待支付费用");
            listLayout.setVisibility(View.VISIBLE);
            // The adapter and click listener are set up only once; later lists do not replace the
            // first.
            if (unpaidAdapter == null) {
                unpaidAdapter = new UnPayAdapter(this, unpays);
                unpaidListView.setAdapter(unpaidAdapter);
                ListViewUtils.adjustHeight(unpaidListView, 0, 0);
                unpaidAdapter.setOnUnPayClickListener(new UnPayAdapter.OnUnPayClickListener() {

                    @Override
                    public void onUnPayClick(int position) {
                        // Passes the whole record along with its outId, the card type and the card
                        // number to the unpaid-detail screen.
                        PaymentRecord record = unpays.get(position);
                        if (record != null) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("bundle", record);
                            Intent intent = new Intent(OutpatientCombinePayResultActivity.this, OutpatientUnPayDetailActivity.class);
                            intent.putExtra("entity", bundle);
                            intent.putExtra("fid", fid);
                            intent.putExtra("payId", record.outId);
                            intent.putExtra("card_type", cardType);
                            intent.putExtra("cardNo", cardNo);
                            OutpatientCombinePayResultActivity.this.startActivity(intent);
                            // Returns RESULT_OK and closes this screen, so going back from the
                            // detail screen skips this result page.
                            OutpatientCombinePayResultActivity.this.setResult(RESULT_OK);
                            OutpatientCombinePayResultActivity.this.finish();
                        }
                    }
                });
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests once the base teardown has run.
        cancelAllRequests();
    }

    /**
     * Static, so the adapter holds no hidden reference to the activity beyond the context it is
     * given.
     */
    private static class ChargeResultAdapter extends BaseAdapter {

        Context context;
        List<PaymentResult> items;
        LayoutInflater inflater;

        public ChargeResultAdapter(List<PaymentResult> items, Context context) {
            super();
            this.items = items;
            this.context = context;

            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

            if (convertView == null) {
                // Rows are inflated without a parent and reused through convertView; the four
                // child views are looked up again on every call.
                convertView = inflater.inflate(R.layout.item_item_bold, null);
            }

            ImageView img = (ImageView) convertView.findViewById(R.id.ic_status);
            TextView name = (TextView) convertView.findViewById(R.id.tv_name);
            TextView item = (TextView) convertView.findViewById(R.id.tv_item_name);
            TextView status = (TextView) convertView.findViewById(R.id.tv_status);

            PaymentResult info = items.get(position);

            int l = items.size();
            if (l > 0) {

                // A normalised flag of 0 selects the ok icon and the success text; every other
                // value selects the failure icon and text.
                int isSuccess = CommonUtils.normalizeFlag(info.payResult);
                if (isSuccess == 0) {
                    img.setImageResource(R.drawable.ico_ok);
                } else {
                    img.setImageResource(R.drawable.ico_no);
                }

                // String concatenation makes the value a String, so a null field is shown as the
                // text null.
                name.setText(info.patientName + "");
                item.setText(info.itemName + "");
                status.setText(isSuccess == 0 ? R.string.charge_success
                        : R.string.charge_fail);
            }

            return convertView;
        }

    }

}
