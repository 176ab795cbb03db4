/*
 * Pays one outpatient bill from the medical card balance, or, when the balance falls short,
 * through one of two external pay options. onCreate needs a selected hospital, fills the views
 * from intent extras and a cached family member, and requests the card balance. The balance
 * response stores availableBalance, shows any shortfall and hides the pay-way layout when the
 * balance exceeds the amount due. On confirm, a sufficient balance goes to submitPayment;
 * otherwise PayRequestHelper is called with the difference, and its results return through
 * onAlipayInfo and, via CallbackDispatcher, onInput. Each successful path opens
 * InquiringPatientOrderDetailActivity, finishes, and dispatches the caller's "tag" extra.
 */
package com.jalvirix.ui.activity.card;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.api.PayRequestHelper;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.listener.OnInputListener;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InquiringPatientPayActivity extends BaseActivity implements View.OnClickListener,
        OnInputListener, HttpHelper.HttpCallback, PayRequestHelper.Callback {

    public static final String EXTRA_CARD_NO = "card_no";
    public static final String EXTRA_FAMILY_ID = "family_id";
    public static final String EXTRA_PROJECT_NAME = "project_name";
    public static final String EXTRA_DEPARTMENT = "department";
    /**
     * Callers must use this constant rather than a literal, because its value differs from the
     * detail screen's "pay_count".
     */
    public static final String EXTRA_PAY_COUNT = "pay_cout";
    public static final String EXTRA_VISIT_NO = "visit_no";
    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_TIME = "time";
    private static final String TAG = "InquiringPatientPayActivity";
    /**
     * Used both as the cancel tag and as the exact URL that onResponse compares to pick the
     * balance branch.
     */
    private static final String BALANCE_URL = ApiUrls.findPayInfoUrl;
    private static final String PAYMENT_URL = ApiUrls.outpatientMedicalCardPayUrl;
    private TextView payMoneyView;
    private TextView carNoView;
    private TextView balanceView;
    private TextView needToPayView;
    private TextView deptView;
    private TextView clinicPersonView;
    private TextView clinicDateView;
    private TextView projectNameView;
    private ImageView walletSelectedView;
    private ImageView wxSelectedView;
    private FamilyMember family;
    /**
     * Null until the balance response arrives. isBalanceSufficient and computeDifference both
     * parse it, so they depend on that response.
     */
    private String availableBalance;
    /**
     * Set by onAlipayInfo when a pay-order URL answers. onInput and the recharge branch read it
     * later.
     */
    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a selected hospital the screen finishes before any layout, request or listener
        // registration.
        if (!checkHospitalSelected()) {
            finish();
        } else {
            setContentView(R.layout.activity_inquiry_patient_pay);
            initViews();
            requestBalance();
            registerEvents();
        }
    }

    private String getCardNo() {
        String tmp = getIntent().getStringExtra(EXTRA_CARD_NO);
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    private String getTag() {
        String tmp = getIntent().getStringExtra("tag");
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    private int getFamilyId() {
        // -1 when the extra is missing, which then becomes part of the cache query.
        return getIntent().getIntExtra(EXTRA_FAMILY_ID, -1);
    }

    private FamilyMember loadFamily() {
        // The selection string is built by concatenation, for example "familyid='7'" for family id
        // 7.
        return CacheEntityDao.findCacheEntity(this, "familyid='" + getFamilyId() + "'", null, false);
    }

    private String getProjectName() {
        String tmp = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    private String getDepartment() {
        String tmp = getIntent().getStringExtra(EXTRA_DEPARTMENT);
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    private String getPayCount() {
        String tmp = getIntent().getStringExtra(EXTRA_PAY_COUNT);
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    private String getTime() {
        String tmp = getIntent().getStringExtra(EXTRA_TIME);
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    private String getVisitNo() {
        String tmp = getIntent().getStringExtra(EXTRA_VISIT_NO);
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    private String getOrderId() {
        String tmp = getIntent().getStringExtra(EXTRA_ORDER_ID);
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    private void initViews() {
        payMoneyView = (TextView) findViewById(R.id.pay_money);
        carNoView = (TextView) findViewById(R.id.tv_car_no);
        balanceView = (TextView) findViewById(R.id.tv_balance_available);
        needToPayView = (TextView) findViewById(R.id.tv_need_to_pay_count);
        deptView = (TextView) findViewById(R.id.tv_keshi);
        clinicPersonView = (TextView) findViewById(R.id.tv_clinic_person);
        clinicDateView = (TextView) findViewById(R.id.tv_clinic_date);
        projectNameView = (TextView) findViewById(R.id.tv_projectName);
        walletSelectedView = (ImageView) findViewById(R.id.img_selected);
        wxSelectedView = (ImageView) findViewById(R.id.img_selected_2);

        payMoneyView.setText(getPayCount());
        carNoView.setText(getCardNo());
        deptView.setText(getDepartment());

        family = loadFamily();

        // The cached family member is dereferenced directly, so a matching cache row is required
        // here.
        clinicPersonView.setText(family.name);
        clinicDateView.setText(getTime());
        projectNameView.setText(getProjectName());
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.layout_alipay).setOnClickListener(this);
        findViewById(R.id.layout_wxpay).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);

        // The first option starts out selected, so getPayWay returns 0 unless the user switches.
        selectPayWay(0);
    }

    private void showBalance(final String balance) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                balanceView.setText(balance);
                findViewById(R.id.btn_confirm).setEnabled(true);
                // The pay count comes from the intent and the balance from the response. For
                // example, a due of "50" with a balance of "80" clears the shortfall text, and a
                // balance of "30.5" shows 19.5.
                Double need = Double.parseDouble(getPayCount());
                Double have = Double.parseDouble(balance);
                // The comparison is strict, so an equal balance still shows a shortfall of 0.0,
                // matching isBalanceSufficient.
                if (have > need) {
                    needToPayView.setText("");
                } else {
                    needToPayView.setText(String.valueOf(computeDifference()));
                }
            }
        });
    }

    // 0: first option selected, 1: second option selected, 2: none selected, -1: pay way hidden
    private int getPayWay() {
        if (findViewById(R.id.layout_pay_way).getVisibility() == View.VISIBLE) {
            if (walletSelectedView.getVisibility() == View.VISIBLE) {
                return 0;
            } else if (wxSelectedView.getVisibility() == View.VISIBLE) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return -1;
        }
    }

    /**
     * Any value other than 0 or 1 leaves the current selection unchanged.
     */
    private void selectPayWay(int which) {
        if (which == 0) {
            walletSelectedView.setVisibility(View.VISIBLE);
            wxSelectedView.setVisibility(View.INVISIBLE);
        } else if (which == 1) {
            wxSelectedView.setVisibility(View.VISIBLE);
            walletSelectedView.setVisibility(View.INVISIBLE);
        }
    }

    private void updatePayWayVisibility() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The pay-way layout is hidden only when the balance covers the amount; getPayWay
                // then returns -1.
                if (isBalanceSufficient()) {
                    findViewById(R.id.layout_pay_way).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_pay_way).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean isBalanceSufficient() {
        Double need = Double.parseDouble(getPayCount());
        Double have = Double.parseDouble(availableBalance);
        // Strictly greater: a due of 50 with a balance of 50 is not sufficient, so the external
        // pay path is used.
        if (need < have) {
            return true;
        } else {
            return false;
        }
    }

    private BigDecimal computeDifference() {
        Double need = Double.parseDouble(getPayCount());
        Double have = Double.parseDouble(availableBalance);
        // BigDecimal.valueOf goes through Double.toString, so 50.0 minus 30.5 gives exactly 19.5
        // rather than a binary rounding tail.
        BigDecimal requiredAmount = BigDecimal.valueOf(need);
        BigDecimal availableAmount = BigDecimal.valueOf(have);
        return requiredAmount.subtract(availableAmount);
    }

    private void openOrderDetail(String orderId, String orderNo) {
        Intent intent = new Intent(this, InquiringPatientOrderDetailActivity.class);
        // A caller passes either an id or a number and null for the other; the detail screen turns
        // null into "".
        intent.putExtra(InquiringPatientOrderDetailActivity.EXTRA_ORDER_ID, orderId);
        intent.putExtra(InquiringPatientOrderDetailActivity.EXTRA_ORDER_NO, orderNo);

        startActivity(intent);
    }

    private void requestBalance() {
        showLoadingDialog(this);
        // The balance call is tracked under BALANCE_URL, so a repeat request replaces the earlier
        // one and onDestroy cancels it.
        cancelRequest(BALANCE_URL);
        BaseApi api = new BaseApi();
        MedicalApi medicalApi = (MedicalApi) api.resolveApi(BaseApi.ApiType.PATIENTCARD);
        String cardNo = getCardNo();
        Hospital hospital = HospitalHolder.getInstance().hospital;
        // The balance is fetched through bindCard using the current hospital's code and
        // pkregHospitalId, with an empty fourth argument.
        Call call = medicalApi.bindCard(this, cardNo, hospital.code, hospital.pkregHospitalId, "", this);
        putRequest(BALANCE_URL, call);
    }

    private void submitPayment(String visitNo, String hospitalCode, String payCount, String cardNo,
            String orderId, String hospitalId, String realName, String familyId,
            String hospitalName, String cardId) {
        // This call is not stored with putRequest. Its answer is handled in onResponse only when
        // the request URL equals PAYMENT_URL.
        showLoadingDialog(this);
        BaseApi api = new BaseApi();
        MedicalApi medicalApi = (MedicalApi) api.resolveApi(BaseApi.ApiType.PATIENTCARD);
        medicalApi.submitOutpatientPayment(this, visitNo, hospitalCode, payCount, cardNo,
                orderId, hospitalId, realName, familyId, hospitalName, cardId, this);
    }

    @Override
    protected void onDestroy() {
        cancelAllRequests();
        // The input listener is removed so that later dispatches no longer reach a finished
        // screen.
        unregisterEvents();
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.backBtn) {
            finish();
        } else if (v.getId() == R.id.btn_confirm) {
            // The family member is reloaded from the cache on each confirm instead of reusing the
            // field set in initViews.
            FamilyMember family = loadFamily();
            Hospital hospital = HospitalHolder.getInstance().hospital;

            // Only a shortfall uses the external options, and each is sent the difference from
            // computeDifference. A pay way of 2 or -1 sends nothing.
            if (!isBalanceSufficient()) {
                int which = getPayWay();
                if (which == 0) {
                    showCancelableLoading(this, false);
                    // The first option passes 2 both to the helper and as the string argument.
                    new PayRequestHelper(this, this, 2)
                            .requestOutpatientPay(getVisitNo(), hospital.code, getPayCount(),
                                    getCardNo(), getOrderId(), "2", hospital.pkregHospitalId,
                                    family.name, String.valueOf(family.familyId),
                                    String.valueOf(computeDifference()), family.cid, hospital.name);
                } else if (which == 1) {
                    showCancelableLoading(this, false);
                    // The second option passes 3 in the same two places.
                    new PayRequestHelper(this, this, 3)
                            .requestOutpatientPay(getVisitNo(), hospital.code, getPayCount(),
                                    getCardNo(), getOrderId(), "3", hospital.pkregHospitalId,
                                    family.name, String.valueOf(family.familyId),
                                    String.valueOf(computeDifference()), family.cid, hospital.name);
                }
            } else {
                // A sufficient balance pays the full pay count directly through the card.
                submitPayment(getVisitNo(), hospital.code, getPayCount(), getCardNo(),
                        getOrderId(), hospital.pkregHospitalId, family.name,
                        String.valueOf(family.familyId), hospital.name, family.cid);
            }
        } else if (v.getId() == R.id.layout_alipay) {
            selectPayWay(0);
        } else if (v.getId() == R.id.layout_wxpay) {
            selectPayWay(1);
        }
    }

    /**
     * Returns [enablebalance, allbalance] from the "data" object; only the first entry is used.
     */
    private List<String> parseBalance(String json) {
        JSONObject master = JsonParseUtil.parseJsonObject(json);
        JSONObject data = JsonParseUtil.parseJsonObject(master.optString("data"));
        String enableBalance = data.optString("enablebalance");
        String allBalance = data.optString("allbalance");
        List<String> result = new ArrayList<String>();
        result.add(enableBalance);
        result.add(allBalance);
        return result;
    }

    private int parseOutpatientId(String json) {
        JSONObject master = JsonParseUtil.parseJsonObject(json);
        // Only when data.result is true is outpatientId read, and optInt gives 0 if that field is
        // missing. Otherwise -1 is returned.
        if (master.optJSONObject("data").optBoolean("result", false)) {
            JSONObject data = JsonParseUtil.parseJsonObject(master.optString("data"));
            int outpatientId = data.optInt("outpatientId");
            return outpatientId;
        }
        return -1;
    }

    private void registerEvents() {
        CallbackDispatcher.getInstance().addInputListener(this);
    }

    private void unregisterEvents() {
        CallbackDispatcher.getInstance().removeInputListener(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        String errMsg = " onFailure " + call.request().url().toString() + " msg : " + e.getMessage();
        LogManager.logDebug(TAG, errMsg);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // The body can be consumed only once, so it is read into a string before any branching.
        String json = response.body().string();
        String msg = " onResponse : " + json;
        LogManager.logDebug(TAG, msg);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
            // Branches are chosen by exact equality of the request URL. A URL matching neither
            // constant is ignored without any message.
            if (TextUtils.equals(response.request().url().toString(), BALANCE_URL)) {
                List<String> result = parseBalance(json);
                // availableBalance is assigned before both posted runnables run, since they parse
                // it.
                availableBalance = result.get(0);
                showBalance(result.get(0));
                updatePayWayVisibility();
            } else if (TextUtils.equals(response.request().url().toString(), PAYMENT_URL)) {
                int orderId = parseOutpatientId(json);
                // This screen finishes before the order detail opens. The input event is dispatched
                // using the tag extra given by the caller.
                finish();
                CallbackDispatcher.getInstance().dispatchInput(getTag());
                // The new id is passed with a null order number.
                openOrderDetail(String.valueOf(orderId), null);
            }
        } else {
            // When no offline dialog was shown, the body's non-empty "msg" is shown as a toast.
            if (!showOfflineDialogIfNeeded(json)) {
                String msgJson = "";
                JSONObject masterJson = JsonParseUtil.parseJsonObject(json);
                if (masterJson != null) {
                    msgJson = masterJson.optString("msg");
                }
                if (!TextUtils.isEmpty(msgJson)) {
                    showToastStr(this, msgJson, true);
                }
            }
        }
    }

    @Override
    public void onPaid(String payResult) {
        // A payment result keeps a loading indicator up while the confirmation arrives through
        // onInput.
        showCancelableLoading(this, false);
    }

    @Override
    public void onAlipayInfo(String requestUrl, Map<String, String> info) {
        String msg = " onSuccess -- respone : " + info;
        LogManager.logDebug(TAG, msg);
        // Matching uses contains, so query strings or prefixes on requestUrl still match.
        if (requestUrl.contains(PayRequestHelper.URL_RECHARGE_ALIPAY)
                || requestUrl.contains(PayRequestHelper.URL_VERIFY_WECHAT_ALT)) {
            dismissLoadingDialog();
            String data = info.get("data");
            JSONObject dataJson = JsonParseUtil.parseJsonObject(data);
            // Opens the detail by the orderNo saved earlier from a pay-order response; it is null
            // if none arrived.
            openOrderDetail(null, orderNo);
            finish();
            CallbackDispatcher.getInstance().dispatchInput(getTag());
        } else if (requestUrl.contains(PayRequestHelper.URL_PAY_ALIPAY_ALT)
                || requestUrl.contains(PayRequestHelper.URL_PAY_ALIPAY)) {
            // Only the order number is kept here; onInput and the recharge branch use it later.
            orderNo = info.get("orderNo");
        }
    }

    @Override
    public void onPayResult(String requestUrl, Map<String, String> info, String rawData) {
        String errMsg = " onFailure -- respone : " + info;
        LogManager.logDebug(TAG, errMsg);
        dismissLoadingDialog();
        // Only the offline dialog check is run; no toast is shown for this result.
        showOfflineDialogIfNeeded(rawData);
    }

    @Override
    public void onError(String msg) {
        dismissLoadingDialog();
        showToastRes(this, R.string.network_error, true);
    }

    @Override
    public void onInput(String req) {
        // "SUCCESS" asks the helper to check the stored orderNo, "FAIL" ends loading with a
        // failure toast, and any other value is ignored.
        if (req.equals("SUCCESS")) {
            new PayRequestHelper(this, this, 3).checkPayOrder(orderNo, 2);
        } else if (req.equals("FAIL")) {
            dismissLoadingDialog();
            showToastStr(this, "支付失败", true);
        }
    }
}
