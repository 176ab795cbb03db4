/*
 * Shows the details of one registration order, named by the "orderNo" intent extra. onCreate sets
 * the layout, initViews finds the views and reads the order number, and loadOrderDetail then
 * requests the order's status from the hospital API. A successful answer with status "0" is
 * unpacked on mainHandler into the text views, mapping the numeric pay status, order status and
 * pay type to labels. Other answers show the offline dialog or the server message. The hospital
 * notice from the answer is kept in a field for the notice button, and the cancel button closes
 * the screen.
 */
package com.jalvirix.ui.activity.user.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.ui.activity.user.BookingRegisterGuildlineActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONObject;

public class PayRegisterActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = "PayRegisterActivity";

    /**
     * Each view keeps its layout text until a successful answer fills it. Nothing is written to
     * them before the request returns.
     */
    private TextView orderNumView, nameView, queueNoView, hospitalNameView,
            departmentNameView, regDateView, regTimeView, doctorNameView,
            doctorRankView, isExpertView, clinicFeeView, expertFeeView,
            registerFeeView, statusView, payStatusView, remarkView;
    private String labels[];
    private String values[];
    /**
     * Set by loadOrderNo inside initViews and is null when the extra is absent. onCreate sends it
     * to the API only after initViews has run.
     */
    private String orderNo;
    /**
     * hospitalNotice stays null until an answer with a data object sets it, so tapping the notice
     * button earlier passes a null extra.
     */
    private String description, hospitalNotice;
    /**
     * Shows the same formatted text as the registration fee view.
     */
    private TextView sumFeeView;

    /**
     * Resolved once per activity with ApiType.NONE and cast to HospitalApi for the order-status
     * request.
     */
    private HospitalApi hospitalApi = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payregister);
        // initViews must run first because it sets orderNo, which loadOrderDetail passes to the
        // API.
        initViews();
        loadOrderDetail(orderNo);
    }

    private void initViews() {
        orderNumView = (TextView) findViewById(R.id.register_ordernum);
        nameView = (TextView) findViewById(R.id.edt_name);
        queueNoView = (TextView) findViewById(R.id.edt_chooseAttendanceCard);
        hospitalNameView = (TextView) findViewById(R.id.tv_hospitalName);
        departmentNameView = (TextView) findViewById(R.id.tv_departmentName);
        regDateView = (TextView) findViewById(R.id.tv_regDate);
        regTimeView = (TextView) findViewById(R.id.tv_regTime);
        doctorNameView = (TextView) findViewById(R.id.tv_doctorName);
        doctorRankView = (TextView) findViewById(R.id.tv_doctorRank);
        isExpertView = (TextView) findViewById(R.id.tv_isExpert);
        clinicFeeView = (TextView) findViewById(R.id.menzhenpay);
        expertFeeView = (TextView) findViewById(R.id.zhuanjiapay);
        registerFeeView = (TextView) findViewById(R.id.guahaopay);
        statusView = (TextView) findViewById(R.id.edt_status);
        payStatusView = (TextView) findViewById(R.id.pay_status);
        remarkView = (TextView) findViewById(R.id.remark);
        sumFeeView = (TextView) findViewById(R.id.sum_free);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        // Reads orderNo while the listeners are being bound. It only has to run before
        // loadOrderDetail, which onCreate guarantees.
        loadOrderNo();
        findViewById(R.id.tv_bookingRegisterNotice).setOnClickListener(this);
    }

    public void loadOrderNo() {
        orderNo = getIntent().getStringExtra("orderNo");
    }

    public void loadOrderDetail(String orderNo) {
        // Both callbacks close this dialog first, whatever the outcome.
        showLoadingDialog(PayRegisterActivity.this);
        hospitalApi.getOrderStatus(PayRegisterActivity.this, orderNo,
                new HttpCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure closes the dialog and writes only a log line. The
                        // screen shows no message, and the views keep their layout text.
                        dismissLoadingDialog();
                        LogManager.logVerbose(TAG, "查询挂号详情失败");
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {
                        dismissLoadingDialog();
                        // The body is read once and logged in full before it is checked.
                        String json = response.body().string();
                        LogManager.logVerbose(TAG, " 挂号详情成功 " + json);
                        // Answers that fail this test are dropped with no message. Answers that
                        // pass still go through the status "0" check below, and its else branch
                        // handles the rest.
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                            try {
                                // The JSON is parsed again here. A missing "status" or "msg"
                                // raises JSONException, which the catch below only prints.
                                final JSONObject root = new JSONObject(json);
                                if (root.getString("status").equals("0")) {
                                    // Views are filled inside a Runnable posted to mainHandler, not
                                    // on the callback's thread.
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // A missing data object leaves every view unchanged.
                                            JSONObject object = root
                                                    .optJSONObject("data");
                                            if (object != null) {
                                                object.optString("id");
                                                object.optString("bsOrderNo");
                                                String BsRegisterFee = object
                                                        .optString("bsRegisterFee");
                                                String BsClinicFee = object
                                                        .optString("bsClinicFee");
                                                // optInt gives 0 when bsPayStatus is missing. No
                                                // pay-status label matches 0, so payStatusView keeps
                                                // its text.
                                                int BsPayStatus = object
                                                        .optInt("bsPayStatus");
                                                String BsRegDate = object
                                                        .optString("bsRegDate");
                                                String BsIsExpert = object
                                                        .optString("bsIsExpert");
                                                // A missing bsStatus also reads as 0, which shows
                                                // the same label as a real code 0.
                                                int BsStatus1 = object
                                                        .optInt("bsStatus");
                                                // A missing bsPayType reads as 0, which leaves the
                                                // pay-way view untouched below.
                                                int BsPayType = object
                                                        .optInt("bsPayType");
                                                String BsDoctorName = object
                                                        .optString("bsDoctorName");
                                                String BsExpertFee = object
                                                        .optString("bsExpertFee");
                                                String BsRegTime = object
                                                        .optString("bsRegTime");
                                                String BsReserveId = object
                                                        .optString("bsReserveId");
                                                String BsRealName = object
                                                        .optString("bsRealName");
                                                String BsHospital = object
                                                        .optString("bsHospital");
                                                String BsHospitalDeptName = object
                                                        .optString("bsHospitalDeptName");
                                                String BsQueueNo = object
                                                        .optString("bsQueueNo");
                                                String BsDoctorRank = object
                                                        .optString("bsDoctorRank");
                                                String BsHospitalNotice = object
                                                        .optString("hospitalNotice");
                                                object.optString(" doctorNotice");
                                                String remark = object
                                                        .optString("remark");
                                                // Codes 1 through 8 each select one label. Any other
                                                // code leaves the pay-status view as it was.
                                                if (BsPayStatus == 1) {
                                                    payStatusView.setText("待付款");
                                                } else if (BsPayStatus == 2) {
                                                    payStatusView.setText("异常");
                                                } else if (BsPayStatus == 3) {
                                                    payStatusView.setText("已关闭");
                                                } else if (BsPayStatus == 4) {
                                                    payStatusView.setText("已付款");
                                                } else if (BsPayStatus == 5) {
                                                    payStatusView.setText("已退款");
                                                } else if (BsPayStatus == 6) {
                                                    payStatusView.setText("退款失败");
                                                } else if (BsPayStatus == 7) {
                                                    payStatusView.setText("缴费失败");
                                                } else if (BsPayStatus == 8) {
                                                    payStatusView.setText("缴费成功");
                                                }
                                                // Kept for onClick, which forwards it to the booking
                                                // notice screen.
                                                hospitalNotice = BsHospitalNotice;
                                                orderNumView.setText(BsReserveId);
                                                nameView.setText(BsRealName);
                                                queueNoView.setText(BsQueueNo);
                                                hospitalNameView.setText(BsHospital);
                                                departmentNameView.setText(BsHospitalDeptName);
                                                regDateView.setText(BsRegDate);
                                                regTimeView.setText(BsRegTime);
                                                doctorNameView.setText(BsDoctorName);
                                                doctorRankView.setText(BsDoctorRank);

                                                // Codes 0 to 7 select a status label. Code 6 also
                                                // shows a toast, and code 7 fills the remark line
                                                // and makes it visible.
                                                if (BsStatus1 == 0) {
                                                    statusView.setText("已挂号");
                                                } else if (BsStatus1 == 1) {
                                                    statusView.setText("已退号");
                                                } else if (BsStatus1 == 2) {
                                                    statusView.setText("爽约");
                                                } else if (BsStatus1 == 3) {
                                                    statusView.setText("已就诊");
                                                } else if (BsStatus1 == 4) {
                                                    statusView.setText("已取号");
                                                } else if (BsStatus1 == 5) {
                                                    statusView.setText("停诊");
                                                } else if (BsStatus1 == 6) {
                                                    statusView.setText("处理中");
                                                    ToastUtils
                                                            .showToastText(
                                                                    PayRegisterActivity.this,
                                                                    "请进入我的挂号查看状态",
                                                                    Toast.LENGTH_SHORT);
                                                } else if (BsStatus1 == 7) {
                                                    statusView.setText("挂号失败");
                                                    remarkView.setText("备注："+remark);
                                                    remarkView.setVisibility(View.VISIBLE);
                                                }
                                                String payways[] = getResources()
                                                        .getStringArray(
                                                                R.array.payways);
                                                // The pay type is 1-based into the payways array, so
                                                // type 2 shows payways[1].
                                                if (BsPayType > 0) {
                                                    ((TextView) findViewById(R.id.tv_pay_way))
                                                            .setText(payways[BsPayType - 1]);
                                                }
                                                // Only the exact string "true" selects the expert
                                                // label. A missing field reads as an empty string
                                                // and gets the ordinary label.
                                                isExpertView.setText(BsIsExpert
                                                        .equals("true") ? "专家门诊"
                                                        : "普通门诊");

                                                // Each fee string goes through
                                                // CommonUtils.formatMoney and is then placed into
                                                // the money_rmb format string.
                                                clinicFeeView.setText(String
                                                        .format(getString(R.string.money_rmb),
                                                                CommonUtils.formatMoney(BsClinicFee)));// 门诊费
                                                expertFeeView.setText(String
                                                        .format(getString(R.string.money_rmb),
                                                                CommonUtils.formatMoney(BsExpertFee)));
                                                // The registration fee text fills both the
                                                // registration fee and the sum views. The clinic and
                                                // expert fees are not added into the sum.
                                                String regmoney = String
                                                        .format(getString(R.string.money_rmb),
                                                                CommonUtils.formatMoney(BsRegisterFee));
                                                registerFeeView.setText(regmoney);
                                                sumFeeView.setText(regmoney);
                                            }
                                        }
                                    });

                                } else {
                                    // When status is not "0", the offline dialog is tried first,
                                    // and the server's msg is toasted only if it declines.
                                    if (!showOfflineDialogIfNeeded(json)) {
                                        showToastStr(PayRegisterActivity.this,
                                                root.getString("msg"),
                                                  true);
                                    }
                                }
                            } catch (Exception e) {
                                // Any parsing or field error is printed here, and the screen is
                                // left as it was.
                                e.printStackTrace();
                            }

                        }
                    }
                });

    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The click is passed to the VdsAgent hook before it is dispatched by view id.
        VdsAgent.onClick(this,view);
        if (view.getId() == R.id.tv_bookingRegisterNotice) {
            // Opens the booking notice screen with whatever hospitalNotice holds at the moment of
            // the tap.
            Intent bookingintent = new Intent(PayRegisterActivity.this,
                    BookingRegisterGuildlineActivity.class);
            bookingintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            bookingintent.putExtra("hospitalnotice", hospitalNotice);
            startActivity(bookingintent);
        } else if (view.getId() == R.id.tv_cancel) {
            // Cancel only finishes the activity; no request is sent.
            finish();
        }
    }

}
