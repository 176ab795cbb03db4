/*
 * Shows the details of one registration order. The order number arrives as the "orderNo" intent
 * extra and is passed to the hospital API's order-status call. The JSON reply then fills the text
 * views on the main thread. initViews binds the views and reads the order number, so onCreate must
 * call it before loadOrderDetail. Numeric payment and registration status codes map to fixed
 * labels, and the payment type indexes a string-array resource. The hospital notice from the reply
 * is kept in a field so the notice link can pass it on, and the cancel link returns RESULT_OK and
 * closes the screen.
 */
package com.jalvirix.ui.activity.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.activity.user.BookingRegisterGuildlineActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

public class PayRegisterActivity2 extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PayRegisterActivity";
    /**
     * API client built when the activity is constructed, with ApiType.NONE; the order-status query
     * goes through it.
     */
    private HospitalApi apiService = new BaseApi<HospitalApi>().resolveApi(BaseApi.ApiType.NONE);
    private TextView orderNumText, nameText, attendanceCardText, hospitalNameText, departmentNameText, regDateText, regTimeText, doctorNameText, doctorRankText,
            expertText, clinicFeeText, expertFeeText, registerFeeText, statusText, payStatusText, remarkText,
            sumFreeText;
    private String[] payWayNames, orderStatusNames;
    /**
     * Set from the launching intent's "orderNo" extra. If the extra is absent it stays null, and
     * that null is passed unchanged to the query.
     */
    private String orderNo;
    private String extraInfo;
    /**
     * Filled only when a successful reply is rendered; until then a tap on the notice link hands
     * null to the guideline screen.
     */
    private String hospitalNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payregister);
        // initViews must run first, because it sets orderNo, which loadOrderDetail sends to the
        // server.
        initViews();
        loadOrderDetail(orderNo);
    }


    private void initViews() {
        orderNumText = (TextView) findViewById(R.id.register_ordernum);
        nameText = (TextView) findViewById(R.id.edt_name);
        attendanceCardText = (TextView) findViewById(R.id.edt_chooseAttendanceCard);
        hospitalNameText = (TextView) findViewById(R.id.tv_hospitalName);
        departmentNameText = (TextView) findViewById(R.id.tv_departmentName);
        regDateText = (TextView) findViewById(R.id.tv_regDate);
        regTimeText = (TextView) findViewById(R.id.tv_regTime);
        doctorNameText = (TextView) findViewById(R.id.tv_doctorName);
        doctorRankText = (TextView) findViewById(R.id.tv_doctorRank);
        expertText = (TextView) findViewById(R.id.tv_isExpert);
        clinicFeeText = (TextView) findViewById(R.id.menzhenpay);
        expertFeeText = (TextView) findViewById(R.id.zhuanjiapay);
        registerFeeText = (TextView) findViewById(R.id.guahaopay);
        statusText = (TextView) findViewById(R.id.edt_status);
        payStatusText = (TextView) findViewById(R.id.pay_status);
        remarkText = (TextView) findViewById(R.id.remark);
        sumFreeText = (TextView) findViewById(R.id.sum_free);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        // Reading the extra here, inside initViews, is what makes orderNo ready before onCreate
        // starts the query.
        readOrderNo();
        findViewById(R.id.tv_bookingRegisterNotice).setOnClickListener(this);

    }

    public void readOrderNo() {
        orderNo = getIntent().getStringExtra("orderNo");
    }

    /**
     * Shows a loading dialog, sends orderId to getOrderStatus and renders the reply. Each callback
     * first dismisses the dialog, so it closes on every outcome, including a network failure that
     * is only logged and never shown to the user.
     */
    public void loadOrderDetail(String orderId) {

        showLoadingDialog(this);
        apiService.getOrderStatus(this, orderId, new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                LogManager.logVerbose(TAG, "查询挂号详情失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                // The body is read once into a string, because it is needed both for the log line
                // and for JSON parsing.
                String responseString = response.body().string();
                LogManager.logVerbose(TAG, " 挂号详情成功 " + responseString);
                // Three checks must all pass before anything is rendered: HTTP success,
                // JsonParseUtil.isStatusOk, and a "status" field equal to "0". If either of the
                // first two fails, no message is shown at all.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseString)) {

                    JSONObject json;
                    try {
                        json = new JSONObject(responseString);
                        if (json.getString("status").equals("0")) {

                            // The response callback is not assumed to run on the main thread, so
                            // all view updates are posted through mainHandler; the JSON is only read
                            // inside the Runnable.
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Without a "data" object the method returns, and the views
                                    // keep their layout defaults.
                                    JSONObject data = json.optJSONObject("data");
                                    if (data == null) {
                                        return;
                                    }
                                    String id = data.optString("id");
                                    String bsOrderNo = data.optString("bsOrderNo");
                                    String bsRegisterFee = data.optString("bsRegisterFee");
                                    String bsClinicFee = data.optString("bsClinicFee");
                                    // optInt returns 0 when a key is missing or not numeric. So a
                                    // missing bsPayStatus matches no branch below and leaves the
                                    // pay status view unchanged, while a missing bsStatus reads as
                                    // 0 and shows the first registration label.
                                    int bsPayStatus = data.optInt("bsPayStatus");
                                    String bsRegDate = data.optString("bsRegDate");
                                    String bsIsExpert = data.optString("bsIsExpert");
                                    int bsStatus = data.optInt("bsStatus");
                                    int bsPayType = data.optInt("bsPayType");
                                    String bsDoctorName = data.optString("bsDoctorName");
                                    String bsExpertFee = data.optString("bsExpertFee");
                                    String bsRegTime = data.optString("bsRegTime");
                                    String bsReserveId = data.optString("bsReserveId");
                                    String bsRealName = data.optString("bsRealName");
                                    String bsHospital = data.optString("bsHospital");
                                    String bsHospitalDeptName = data.optString("bsHospitalDeptName");
                                    String bsQueueNo = data.optString("bsQueueNo");
                                    String bsDoctorRank = data.optString("bsDoctorRank");
                                    String hospitalNotice = data.optString("hospitalNotice");
                                    String doctorNotice = data.optString(" doctorNotice");
                                    String remark = data.optString("remark");

                                    // Pay status codes 1 to 8 each map to one fixed label. Any
                                    // other code, including 0, leaves the view's current text.
                                    if (bsPayStatus == 1) {
                                        payStatusText.setText("待付款");
                                    } else if (bsPayStatus == 2) {
                                        payStatusText.setText("异常");
                                    } else if (bsPayStatus == 3) {
                                        payStatusText.setText("已关闭");
                                    } else if (bsPayStatus == 4) {
                                        payStatusText.setText("已付款");
                                    } else if (bsPayStatus == 5) {
                                        payStatusText.setText("已退款");
                                    } else if (bsPayStatus == 6) {
                                        payStatusText.setText("退款失败");
                                    } else if (bsPayStatus == 7) {
                                        payStatusText.setText("缴费失败");
                                    } else if (bsPayStatus == 8) {
                                        payStatusText.setText("缴费成功");
                                    }
                                    // Stored on the activity rather than in a local, so onClick
                                    // can later pass it to the guideline screen.
                                    PayRegisterActivity2.this.hospitalNotice = hospitalNotice;
                                    orderNumText.setText(bsReserveId);
                                    nameText.setText(bsRealName);
                                    attendanceCardText.setText(bsQueueNo);
                                    hospitalNameText.setText(bsHospital);
                                    departmentNameText.setText(bsHospitalDeptName);
                                    regDateText.setText(bsRegDate);
                                    regTimeText.setText(bsRegTime);
                                    doctorNameText.setText(bsDoctorName);
                                    doctorRankText.setText(bsDoctorRank);

                                    // Registration status codes 0 to 7 each map to one label;
                                    // other values leave the status view unchanged.
                                    if (bsStatus == 0) {
                                        statusText.setText("已挂号");
                                    } else if (bsStatus == 1) {
                                        statusText.setText("已退号");
                                    } else if (bsStatus == 2) {
                                        statusText.setText("爽约");
                                    } else if (bsStatus == 3) {
                                        statusText.setText("已就诊");
                                    } else if (bsStatus == 4) {
                                        statusText.setText("已取号");
                                    } else if (bsStatus == 5) {
                                        statusText.setText("停诊");
                                    } else if (bsStatus == 6) {
                                        // Code 6 also shows a toast that sends the user to their
                                        // registration list to check the final state.
                                        statusText.setText("处理中");
                                        ToastUtils.showToastText(PayRegisterActivity2.this, "请进入我的挂号查看状态", Toast.LENGTH_SHORT);

                                    } else if (bsStatus == 7) {
                                        statusText.setText("挂号失败");
                                        // Only code 7 reveals the remark row, prefixed with a
                                        // label; for every other code the row keeps its layout
                                        // visibility.
                                        remarkText.setText("备注：" + remark);
                                        remarkText.setVisibility(View.VISIBLE);
                                    }
                                    // bsPayType is 1-based against the resource array: a value of
                                    // 2 selects payways[1]. A value of 0 or less, including a
                                    // missing key, leaves the pay way view untouched.
                                    String[] payways = getResources().getStringArray(R.array.payways);
                                    if (bsPayType > 0) {
                                        ((TextView) findViewById(R.id.tv_pay_way)).setText(payways[bsPayType - 1]);
                                    }
                                    // Only the exact string "true" counts as expert. "", "false"
                                    // or "TRUE" all show the ordinary clinic label.
                                    expertText.setText(bsIsExpert.equals("true") ? "专家门诊" : "普通门诊");
                                    clinicFeeText.setText(bsClinicFee);
                                    expertFeeText.setText(bsExpertFee);
                                    // An empty or non-numeric fee counts as 0, since an exception
                                    // here would escape the Runnable: the catch in onResponse has
                                    // already returned by the time this runs.
                                    Double d1 = data.optDouble("bsRegisterFee", 0);
                                    // The fee view shows the raw string, while the sum view shows
                                    // the parsed double. For example, "12" appears as "12" here
                                    // but as "12.0" in the sum, and a missing fee appears as ""
                                    // here and "0.0" there.
                                    registerFeeText.setText(bsRegisterFee);
                                    sumFreeText.setText("" + d1);
                                }
                            });
                        } else {
                            // For a non-zero status, the server's "msg" is toasted only when
                            // showOfflineDialogIfNeeded returns false, meaning it did not handle
                            // the reply itself.
                            if (!showOfflineDialogIfNeeded(responseString)) {
                                showToastStr(PayRegisterActivity2.this, json.getString("msg"), true);

                            }

                        }
                    } catch (Exception e) {
                        // Parse errors, such as a missing "status" or "msg" key, are only printed,
                        // and the screen keeps whatever it showed before.
                        e.printStackTrace();
                    }

                }

            }
        });

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The click is reported to VdsAgent before the view id is checked, so every tap is
        // recorded, including taps on views this method ignores.
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.tv_bookingRegisterNotice) {
            Intent noticeIntent = new Intent(this, BookingRegisterGuildlineActivity.class);
            // With SINGLE_TOP, a guideline screen already on top of the stack receives this intent
            // instead of a second copy being stacked.
            noticeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The extra key is all lowercase, "hospitalnotice"; the receiving screen must read it
            // under exactly that key.
            noticeIntent.putExtra("hospitalnotice", hospitalNotice);
            startActivity(noticeIntent);
        } else if (v.getId() == R.id.tv_cancel) {
            // RESULT_OK tells the activity that started this one, if it used a result request,
            // that the screen was closed through the cancel link.
            setResult(RESULT_OK);
            finish();
        }
    }


}
