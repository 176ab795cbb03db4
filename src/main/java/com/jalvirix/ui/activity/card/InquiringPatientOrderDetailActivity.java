/*
 * Shows the details of one outpatient payment record. onCreate reads the order id and order number
 * from the intent and sends a query through MedicalApi. onResponse flattens the response's "data"
 * object into a string map and posts it to handler. fillDetails then binds the views and loads a
 * barcode image, whose URL carries the active account's uid and token plus the receipt number. The
 * detail button opens InquiryPatientDetailActivity with the outpatientId from the response and the
 * amount shown on screen. The pending call is stored under REQUEST_TAG and cancelled in onDestroy.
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
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InquiringPatientOrderDetailActivity extends BaseActivity implements View.OnClickListener,
        HttpHelper.HttpCallback {

    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_ORDER_NO = "order_no";
    public static final String EXTRA_PAY_COUNT = "pay_count";
    private static final String TAG = "InquiringPatientOrderDetailActivity";
    /**
     * Key for the single pending detail call, so that a new request cancels any earlier one still
     * in flight.
     */
    private static final String REQUEST_TAG = ApiUrls.outpatientPayByIdUrl;
    private static final String BARCODE_BASE_URL = ApiUrls.getBarcodeImageUrl;
    InputStream inputStream;
    private TextView hospitalView;
    private TextView projectNameView;
    private TextView nameView;
    private TextView cardNumView;
    private TextView statusView;
    private TextView timeView;
    private TextView tradeOrderView;
    private TextView rechargeWayView;
    private TextView amountView;
    private TextView balanceView;
    private TextView deptView;
    /**
     * Null until a successful response is parsed; it is passed unchanged to the next screen.
     */
    private String outpatientId;
    private ImageView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry_patient_order_detail);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_detail).setOnClickListener(this);

        // The dialog is dismissed in both onFailure and onResponse.
        showLoadingDialog(this);
        requestOrderDetail(getOrderId(), getOrderNo());
    }

    private String getOrderId() {
        String tmp = getIntent().getStringExtra(EXTRA_ORDER_ID);
        // Null and empty extras both become "", so the request never receives null.
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    private String getOrderNo() {
        String tmp = getIntent().getStringExtra(EXTRA_ORDER_NO);
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    private String getPayCount() {
        String tmp = getIntent().getStringExtra(EXTRA_PAY_COUNT);
        return TextUtils.isEmpty(tmp) ? "" : tmp;
    }

    /**
     * Views are looked up here rather than in onCreate, so this runs only after a response has
     * been parsed. The keys read are the renamed ones produced by parseDetail, for example
     * deptName feeds projectNameView.
     */
    private void fillDetails(final Map<String, String> detail) {
        amountView = (TextView) findViewById(R.id.tv_amount);
        balanceView = (TextView) findViewById(R.id.tv_balance_available);
        hospitalView = (TextView) findViewById(R.id.tv_hospital);
        projectNameView = (TextView) findViewById(R.id.tv_projectName);
        nameView = (TextView) findViewById(R.id.tv_name);
        cardNumView = (TextView) findViewById(R.id.tv_card_num);
        statusView = (TextView) findViewById(R.id.tv_status);
        timeView = (TextView) findViewById(R.id.tv_time);
        tradeOrderView = (TextView) findViewById(R.id.tv_trade_order);
        rechargeWayView = (TextView) findViewById(R.id.tv_recharge_way);
        barcodeView = (ImageView) findViewById(R.id.invoice_barcode);
        // The detail button is enabled only here, once outpatientId and the amount text exist.
        findViewById(R.id.tv_detail).setEnabled(true);

        amountView.setText(detail.get("totalAmount"));
        balanceView.setText(detail.get("cardBalance"));
        hospitalView.setText(detail.get("hospitalName"));
        projectNameView.setText(detail.get("deptName"));
        nameView.setText(detail.get("patientName"));
        cardNumView.setText(detail.get("cardNo"));
        statusView.setText(detail.get("state"));
        timeView.setText(detail.get("completeTime"));
        tradeOrderView.setText(detail.get("orderNo"));
        rechargeWayView.setText(detail.get("payType"));
        // The barcode is keyed by the receipt number bsRcptNo, not by the order number.
        loadBarcode(detail.get("bsRcptNo"));
    }

    private void postDetails(final Map<String, String> detail) {
        // View updates are handed to handler instead of being made directly inside the network
        // callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fillDetails(detail);
            }
        });
    }

    private void requestOrderDetail(String id, String orderNo) {
        // Cancelling under the same tag first keeps at most one query pending.
        cancelRequest(REQUEST_TAG);
        BaseApi api = new BaseApi();
        MedicalApi medicalApi = (MedicalApi) api.resolveApi(BaseApi.ApiType.PATIENTCARD);
        Call call = medicalApi.queryPaymentRecord(this, id, orderNo, this);
        // Registering the call is what lets cancelAllRequests in onDestroy cancel it.
        putRequest(REQUEST_TAG, call);
    }

    private void loadBarcode(String orderNo) {
        // The query string is appended to the base URL, for example BARCODE_BASE_URL +
        // "?uid=12&ticket=abc&barcode=R1&type=0".
        String url = BARCODE_BASE_URL + buildBarcodeUrl(orderNo, "0");
        ImageLoader.display(url, barcodeView);
    }

    private String buildBarcodeUrl(String barcode, String type) {
        // The uid and token of the active account authorise the image request.
        UserAccount account = StatefulEntityDao.findOneActive(this);

        StringBuilder urlBuilder = new StringBuilder();
        // Values are appended without URL encoding, and the type parameter is written as 0 in
        // every case.
        urlBuilder.append("?");
        urlBuilder.append("uid=").append(account.getUid());
        urlBuilder.append("&ticket=").append(account.getToken());
        urlBuilder.append("&barcode=").append(barcode);
        urlBuilder.append("&type=0");
        String param = urlBuilder.toString();
        return param;
    }

    /**
     * Returns null when the body or its "data" field is not a JSON object. Any field missing from "data" maps to
     * "", because optString returns "" for it.
     */
    private Map<String, String> parseDetail(String json) {
        Map<String, String> result = null;
        JSONObject all = JsonParseUtil.parseJsonObject(json);
        if (all != null) {
            String data = all.optString("data");
            // optString never returns null; an empty "data" reaches parseJsonObject as "", and a
            // "data" that is not a JSON object leaves the result null.
            JSONObject master = JsonParseUtil.parseJsonObject(data);
            if (master != null) {
                result = new HashMap<String, String>();
                result.put("uid", master.optString("uid"));
                result.put("orderNo", master.optString("bsOrderNo"));
                result.put("cardNo", master.optString("bsCardNo"));
                result.put("totalAmount", master.optString("bsTotalAmount"));
                result.put("familyID", master.optString("riid"));
                result.put("state", master.optString("bsState"));
                result.put("deptName", master.optString("bsDeptName"));
                result.put("outpatientId", master.optString("outpatientId"));
                result.put("hospitalName", master.optString("bsHospitalName"));
                result.put("payStatus", master.optString("bsPayStatus"));
                result.put("patientName", master.optString("bsPatientName"));
                result.put("payType", master.optString("bsPayType"));
                result.put("visitNo", master.optString("bsVisitNo"));
                result.put("cardBalance", master.optString("bsCardBalance"));
                result.put("completeTime", master.optString("bsCompleteTime"));
                result.put("bsRcptNo", master.optString("bsRcptNo"));
            }
        }
        return result;
    }

    private void openInquiryDetail(String id, String payCount) {
        // The receiving screen reads the "extra_outpatient_id" and "amount" extras set here.
        Intent intent = new Intent(this, InquiryPatientDetailActivity.class);
        intent.putExtra("extra_outpatient_id", id);
        intent.putExtra("amount", payCount);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Pending calls are cancelled before super.onDestroy, so no callback arrives for a
        // finished screen.
        cancelAllRequests();
        super.onDestroy();
    }

    /**
     * Copies a stream into a byte array in 1024-byte chunks until read returns -1.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws Exception {
        final int bufLen = 1024;
        byte[] buf = new byte[bufLen];
        int readLen = 0;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((readLen = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, readLen);
        }
        outputStream.close();
        // Both streams are closed, including the one the caller passed in.
        inputStream.close();
        return outputStream.toByteArray();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        String msg = " onFailure : " + call.request().url().toString() + " " + e.getMessage();
        // A failure only hides the dialog and logs; the user sees no message.
        LogManager.logDebug(TAG, msg);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // An OkHttp body can be read only once, so the string is kept and reused for logging and
        // parsing.
        String json = response.body().string();
        String msg = " onResponse : " + json + " requestUrl : " + call.request().url().toString();
        LogManager.logDebug(TAG, msg);

        // Success needs both an HTTP success code and a status that isStatusOk accepts.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
            dismissLoadingDialog();
            Map<String, String> detail = parseDetail(json);
            if (detail != null) {
                // outpatientId is set on the callback thread before the post, so it is already in
                // place when the detail button becomes enabled.
                outpatientId = detail.get("outpatientId");
                postDetails(detail);
            }
        } else {
            // When no offline dialog was shown, the body's "msg" is toasted, but only if the body
            // parses and "msg" is non-empty.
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
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.tv_detail) {
            // The amount text shown on screen, trimmed, is passed on as the pay count.
            String payCount = amountView.getText().toString().trim();
            openInquiryDetail(outpatientId, TextUtils.isEmpty(payCount) ? "" : payCount);
        }
    }
}
