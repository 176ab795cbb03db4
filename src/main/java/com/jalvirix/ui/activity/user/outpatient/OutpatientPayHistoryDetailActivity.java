/*
 * Shows the details of one outpatient payment, taking the bill either as a serialized object in
 * the launching intent or, when none is passed, fetching it by pay id from the registration API.
 * initViews picks the path. bindOrder fills the views from whichever bill results. When the
 * normalized pay-type code is 8, loadBarcode sends a second request for the barcode, receipt and
 * queue details. The field mPayOrder is shared state: it is set only for a passed-in bill, and
 * bindOrder reads it to choose which sections are visible. Network callbacks change views only
 * through runOnUiThread.
 */
package com.jalvirix.ui.activity.user.outpatient;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.entities.ChargeItem;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.OutpatientBill;
import com.jalvirix.ui.adapter.DetailListAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter listener is implemented so the detail list adapter can report a selected group back
 * to this screen.
 */
public class OutpatientPayHistoryDetailActivity extends BaseActivity implements DetailListAdapter.OnItemSelectedListener {

    private TextView mOrderNoText;
    private TextView mItemText;
    private TextView mNameText;
    private TextView mHospitalText;
    private TextView mDoctorNameText;
    private TextView mDepartText;
    private TextView mDateText;
    private TextView mFeeText;
    private TextView mStateText;
    private TextView mPatientNameText;
    private TextView mAmountText;
    private ListView mDetailListView;
    private ListView mNoteListView;
    private TextView mChargeTipText;
    private TextView mAmountDetailText;

    /**
     * Non-null only when the bill arrived in the intent; a bill fetched by loadOrderDetail is
     * never stored here.
     */
    private OutpatientBill mPayOrder;
    private DetailListAdapter mDetailAdapter;
    private DetailListAdapter mNoteAdapter;
    private ScrollView mScrollView;
    private LinearLayout mPayButtonLayout;
    private TextView mTipText;
    /**
     * Family id from the intent, defaulting to -1; both requests send it.
     */
    private int mFamilyId;
    /**
     * Optional tip text from the intent; when empty, bindOrder falls back to a fixed default.
     */
    private String mTips;
    private ImageView mBarcodeImage;
    private LinearLayout mSuccessLayout;
    private RelativeLayout mPriceListLayout;
    private LinearLayout mAddressLayout;
    private TextView mItemNameText;
    private TextView mInvoiceText;
    private TextView mGoText;
    private TextView mQueueNumText;
    private LinearLayout mNumberLayout;
    private LinearLayout mSuccessNumberLayout;
    private LinearLayout mResultLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outpatient_history_pay_detail);
        initViews();
    }

    private void initViews() {
        // The intent must carry a bundle under "entity" even on the fetch path, because the bundle
        // is dereferenced without a check.
        Bundle bundle = getIntent().getBundleExtra("entity");
        mPayOrder = (OutpatientBill) bundle.getSerializable("bundle");
        // The title depends only on whether a bill was passed: the pay-record title for a passed
        // bill, the charge-result title otherwise.
        if (mPayOrder != null) {
            TitleBarHelper.create(this, 0, getResources().getString(R.string.pay_record));
        } else {
            TitleBarHelper.create(this, 0, getResources().getString(R.string.charge_result));
        }

        mFamilyId = getIntent().getIntExtra("fid", -1);
        mTips = getIntent().getStringExtra("tips");
        mOrderNoText = (TextView) findViewById(R.id.tv_order_no);
        mItemText = (TextView) findViewById(R.id.tv_item);
        mNameText = (TextView) findViewById(R.id.tv_name);
        mHospitalText = (TextView) findViewById(R.id.tv_hospital);
        mDoctorNameText = (TextView) findViewById(R.id.tv_doctorName);
        mDepartText = (TextView) findViewById(R.id.tv_doctor_depart);
        mDateText = (TextView) findViewById(R.id.tv_date);
        mFeeText = (TextView) findViewById(R.id.tv_fee);
        mStateText = (TextView) findViewById(R.id.tv_state);
        mNumberLayout = (LinearLayout) findViewById(R.id.number_layout);
        mAmountText = (TextView) findViewById(R.id.tv_amount);

        mDetailListView = (ListView) findViewById(R.id.list_view);
        mNoteListView = (ListView) findViewById(R.id.list_view_note);
        mChargeTipText = (TextView) findViewById(R.id.tv_charge_tip);
        mScrollView = (ScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPayButtonLayout= (LinearLayout) findViewById(R.id.layout_pay_button);
        // The pay button is always hidden on this screen, because it only shows past or completed
        // payments.
        mPayButtonLayout.setVisibility(View.GONE);
        mPatientNameText = (TextView) findViewById(R.id.tv_name_detail);
        mAmountDetailText = (TextView) findViewById(R.id.tv_amount_detail);

        mTipText = (TextView) findViewById(R.id.tv_tip);
        mSuccessLayout = (LinearLayout) findViewById(R.id.layout_success);
        mBarcodeImage = (ImageView) findViewById(R.id.ic_barcode);

        mPriceListLayout = (RelativeLayout) findViewById(R.id.price_list_rl);
        mAddressLayout = (LinearLayout) findViewById(R.id.ll_address);
        mItemNameText = (TextView) findViewById(R.id.tv_item_name);
        mInvoiceText = (TextView) findViewById(R.id.invoice);
        mGoText = (TextView) findViewById(R.id.tv_go);
        mQueueNumText = (TextView) findViewById(R.id.tv_queue_num);
        mSuccessNumberLayout = (LinearLayout) findViewById(R.id.ll_sucess_number);
        mResultLayout = (LinearLayout) findViewById(R.id.result_ll);
        // A passed bill is bound at once. Otherwise the pay id and pay type from the intent are
        // used to fetch it, and the fetched bill is bound later on the UI thread.
        if (mPayOrder != null) {
            bindOrder(mPayOrder);
        } else {
            String outId = getIntent().getStringExtra("pay_id");
            String payType = getIntent().getStringExtra("payType");
            loadOrderDetail(outId, payType);
        }

    }

    /**
     * Fills the header views, status and tip from the bill. Status code 8 also triggers the
     * barcode request. The field mPayOrder, not the argument, decides between the itemised price
     * lists and the success-number section.
     */
    private void bindOrder(OutpatientBill payOrder) {
        if (payOrder != null) {
            // Order number, item and patient name become empty text when null or empty. The fields
            // concatenated with "" below instead show the text "null" when the field is null.
            mOrderNoText.setText(TextUtils.isEmpty(payOrder.orderNo) ? "" : payOrder.orderNo);
            mItemText.setText(TextUtils.isEmpty(payOrder.itemName) ? "" : payOrder.itemName);
            mNameText.setText(payOrder.deptName + "");
            mHospitalText.setText(payOrder.hospitalName + "");
            mDoctorNameText.setText(payOrder.doctorName + "");
            mDepartText.setText(payOrder.deptName + "");
            mDateText.setText(payOrder.createTime);
            mFeeText.setText("¥" + payOrder.amount);
            mPatientNameText.setText(TextUtils.isEmpty(payOrder.patientName) ? "" : payOrder.patientName);
            // The status text comes from CommonUtils.statusLabel on the pay type. The two
            // comparisons below match that exact label text: refunded and payment failed.
            String status = CommonUtils.statusLabel(payOrder.payType);
            mStateText.setText(status);
            mAmountText.setText("¥" + payOrder.amount);
            mAmountDetailText.setText("¥" + payOrder.amount);
            // Refunded shows a fixed refund-timing tip. A failed payment hides the tip and turns
            // the status red. Every other status shows the intent tip, or the default self-pay
            // notice when that tip is empty.
            if (status.equals("已退款")) {
                mTipText.setText("退款会在3-7工作日被原路退回至您的账户.");
            } else if (status.equals("交费失败")) {
                mTipText.setVisibility(View.GONE);
                mStateText.setTextColor(Color.parseColor("#ff4949"));
            } else {
                mTipText.setText(TextUtils.isEmpty(mTips) ? "暂只支持自费，使用医保请到窗口交费" : mTips);
            }
            // Status code 8 also fetches the barcode and queue information
            if (CommonUtils.normalizeCode(payOrder.payType) == 8) {
                loadBarcode(payOrder);
            }
            // A fetched bill leaves mPayOrder null even though bindOrder received it. That path
            // shows the success-number layout and hides both the price list and the result
            // section, so its detail lists are never bound.
            if (mPayOrder != null) {
                bindDetailLists(payOrder);
                mResultLayout.setVisibility(View.VISIBLE);
            } else {
                mSuccessNumberLayout.setVisibility(View.VISIBLE);
                mPriceListLayout.setVisibility(View.GONE);
                mResultLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Binds the charged items and the non-printed items to their own adapters. Both lists must be
     * non-null, because each is read directly.
     */
    private void bindDetailLists(OutpatientBill payOrder) {
        ArrayList<ChargeItem> detailLists = payOrder.detailsList;
        ArrayList<ChargeItem> noteLists = payOrder.noPrintList;
        mDetailAdapter = new DetailListAdapter(this, detailLists, mDetailListView);
        mDetailListView.setAdapter(mDetailAdapter);
        mDetailAdapter.setListener(this);
        // Runs after setAdapter, so the list already holds its rows when its height is set.
        ListViewUtils.setHeight(mDetailListView, 0, 0);
        // The note list and its charge tip are filled only when there is at least one non-printed
        // item. Otherwise they keep their layout defaults.
        if (noteLists.size() > 0) {
            mChargeTipText.setVisibility(View.VISIBLE);
            mNoteAdapter = new DetailListAdapter(this, noteLists, mNoteListView);
            mNoteListView.setAdapter(mNoteAdapter);
            mDetailAdapter.setListener(this);
            ListViewUtils.setHeight(mNoteListView, 0, 0);
        }
    }

    @Override
    public void onItemSelected(final int groupPosition) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });


    }

    /**
     * Asks for the order with mFamilyId and the bill's outId. On success it shows the barcode,
     * receipt and a "[department] - [clinic]" location line. On failure it shows a toast or the
     * offline dialog.
     */
    public void loadBarcode(OutpatientBill order) {
        BaseApi api = new BaseApi();
        RegistrationApi2 myApi = (RegistrationApi2) api.resolveApi(BaseApi.ApiType.REGISTRATION);
        myApi.queryOutpatientOrder(this, mFamilyId, order.outId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showToastStr(OutpatientPayHistoryDetailActivity.this, "请求数据异常,请检查先关参数", true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response body can be read only once, so its string is kept and reused by
                // both the success and the error branch.
                String resposeString = response.body().string();
                // Success needs both an HTTP success code and an OK status in the JSON. The "data"
                // object is then read without a null check.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(resposeString)) {
                    JSONObject objJson = JsonParseUtil.parseJsonObject(resposeString);
                    JSONObject dataObj = objJson.optJSONObject("data");
                    final String barCodeUrl = dataObj.optString("barcode");
                    final String reception = dataObj.optString("receipt");
                    final String deptName = dataObj.optString("msdepart");
                    final String clinic = dataObj.optString("msdetail");
                    final String queueno = dataObj.optString("msqueueno");

                    // The extracted values are final locals, so the UI runnable can capture them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAddressLayout.setVisibility(View.VISIBLE);
                            mSuccessLayout.setVisibility(View.VISIBLE);
                            ImageLoader.loadImageNoPlaceholder(barCodeUrl, mBarcodeImage, OutpatientPayHistoryDetailActivity.this);
                            mInvoiceText.setText(TextUtils.isEmpty(reception) ? "" : reception);
                            mItemNameText.setText(TextUtils.isEmpty(deptName) ? "" : deptName);
                            String genaral = TextUtils.isEmpty(deptName) ? "" : deptName;
                            String field = TextUtils.isEmpty(clinic) ? "" : clinic;
                            // The queue-number row is hidden when the department is empty. The
                            // queue text is still set, so an empty queue number shows only the
                            // suffix.
                            if (TextUtils.isEmpty(deptName)) {
                                mNumberLayout.setVisibility(View.GONE);
                            }
                            mQueueNumText.setText(queueno + "号");
                            // With clinic and queue both empty the address row is hidden, whether
                            // or not a department exists. Otherwise the location text is chosen as
                            // follows. Department "A", clinic "B", queue "12" gives "[A] - [B]".
                            // Department "A", empty clinic, queue "12" gives "[A]". Department
                            // "A", clinic "B", empty queue gives "[B]".
                            if (TextUtils.isEmpty(deptName) && TextUtils.isEmpty(clinic) && TextUtils.isEmpty(queueno)) {
                                mAddressLayout.setVisibility(View.GONE);
                            } else if (TextUtils.isEmpty(clinic) && TextUtils.isEmpty(queueno)) {
                                mAddressLayout.setVisibility(View.GONE);
                            } else {
                                String whole = "[" + genaral + "] - [" + field + "]";
                                String dept = (TextUtils.isEmpty(clinic) && !TextUtils.isEmpty(queueno)) ? "[" + genaral + "]" : whole;
                                String clinics = (!TextUtils.isEmpty(clinic) && TextUtils.isEmpty(queueno)) ? "[" + field + "]" : dept;
                                mGoText.setText(clinics);
                            }

                        }
                    });
                } else {
                    // When no offline dialog applies, the server "msg" is shown as a toast. An
                    // unparsable body gives an empty message.
                    if (!showOfflineDialogIfNeeded(resposeString)) {
                        if (!showOfflineDialogIfNeeded(resposeString)) {
                            JSONObject objJson = JsonParseUtil.parseJsonObject(resposeString);
                            String errorMsg = "";
                            if (objJson != null) {
                                errorMsg = objJson.optString("msg");
                            }
                            showToastStr(OutpatientPayHistoryDetailActivity.this, errorMsg, true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches a bill by outId for the current hospital and binds the first record returned. The
     * loading dialog opened here is dismissed at the start of both callbacks. No request is sent
     * when HospitalHolder has no hospital.
     */
    public void loadOrderDetail(final String outId, final String payType) {
        showLoadingDialog(this);
        Hospital hospital = HospitalHolder.getInstance().hospital;
        if (hospital != null) {
            final String hospitalCode = hospital.code;
            BaseApi baseApi = new BaseApi();
            RegistrationApi2 api = (RegistrationApi2) baseApi.resolveApi(BaseApi.ApiType.REGISTRATION);
            api.refundOutpatient(this, mFamilyId, outId, "1", hospitalCode, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    dismissLoadingDialog();
                    if (OutpatientPayHistoryDetailActivity.this != null) {
                        showToastStr(OutpatientPayHistoryDetailActivity.this, "请求数据异常，请检查相关参数", true);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dismissLoadingDialog();
                    if (OutpatientPayHistoryDetailActivity.this != null) {
                        String responseStr = response.body().string();
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseStr)) {
                            JSONObject objJson = JsonParseUtil.parseJsonObject(responseStr);
                            // The data is an array, and only its first element is used. An empty
                            // array produces a toast instead of a bind.
                            JSONArray dataObj = objJson.optJSONArray("data");
                            if (dataObj.length() != 0) {
                                JSONObject datas = dataObj.optJSONObject(0);
                                final OutpatientBill bean = new OutpatientBill();
                                bean.orderNo = datas.optString("orderno");
                                bean.itemName = datas.optString("itemname");
                                bean.amount = datas.optDouble("amount");
                                bean.patientName = datas.optString("patientname");
                                bean.hospitalName = datas.optString("hospitalname");
                                bean.deptName = datas.optString("deptname");
                                bean.doctorName = datas.optString("doctorname");
                                bean.createTime = datas.optString("createtime");
                                // Charge-item arrays are converted with
                                // JsonParseUtil.parseChargeItems. These are the lists
                                // bindDetailLists would display.
                                bean.detailsList = JsonParseUtil.parseChargeItems(datas.optJSONArray("detailslist"));
                                bean.noPrintList = JsonParseUtil.parseChargeItems(datas.optJSONArray("noprintlist"));
                                // Pay type and outId come from the intent, not the response. The
                                // pay type drives the status label and the code-8 barcode step.
                                // The outId is what loadBarcode sends.
                                bean.payType = payType;
                                bean.outId = outId;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Binding is posted to the UI thread because it changes
                                        // views.
                                        bindOrder(bean);
                                    }
                                });
                            } else {
                                showToastStr(OutpatientPayHistoryDetailActivity.this, "暂未获取到订单详情数据", true);
                            }
                        } else {
                            // Non-OK responses first try the offline dialog, then fall back to a
                            // toast of the server "msg", or an empty message if parsing fails.
                            if (!showOfflineDialogIfNeeded(responseStr)) {
                                if (OutpatientPayHistoryDetailActivity.this != null) {
                                    JSONObject objJson = JsonParseUtil.parseJsonObject(responseStr);
                                    String errorMsg = "";
                                    if (objJson != null) {
                                        errorMsg = objJson.optString("msg");
                                    }
                                    showToastStr(OutpatientPayHistoryDetailActivity.this, errorMsg, true);
                                }
                            }
                        }
                    }
                }
            });
        }

    }

}
