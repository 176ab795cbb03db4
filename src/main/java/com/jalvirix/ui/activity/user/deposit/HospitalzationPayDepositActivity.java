/*
 * Takes a hospital-stay deposit payment. It reads the stay, the family member and the card details
 * from the launching intent and shows them. It keeps the amount field to two decimals and eight
 * characters, and lets the user pick one of three pay ways by toggling selection icons. On
 * confirm, getPayWayType turns the visible icon into type 2, 3 or 4, and the card type is first
 * checked against the balance fetched by loadBalance. submitPay then hands the request to
 * DepositPayment with a callback that routes each outcome to RechargeResultHosActivity. The
 * callback, checkRunnable and onInput share orderNo, pendingPayType and retryCount, and submitPay
 * resets the last two before each request.
 */
package com.jalvirix.ui.activity.user.deposit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.api.PaymentHelper;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.HospitalStay;
import com.jalvirix.listener.OnInputListener;
import com.jalvirix.ui.activity.card.PatientCardRechargeActivity;
import com.jalvirix.ui.activity.user.deposit.payment.DepositPayment;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class HospitalzationPayDepositActivity extends BaseActivity implements View.OnClickListener, TextWatcher, OnInputListener {

    /**
     * Intent extra keys for the launcher; initViews reads the deposit, average and card number
     * through these, the card type through the same literal text, and the registration id and the
     * bundle through other literal keys.
     */
    public static final String EXTRA_SERIAL_NUM = "extra_serial_num";
    public static final String EXTRA_DEPOSIT = "extra_deposit";
    public static final String EXTRA_AVERAGE = "extra_average";
    public static final String EXTRA_CARD_NO = "extra_card_no";
    public static final String EXTRA_CARD_TYPE = "extra_card_type";
    public static final String EXTRA_FAMILY_ID = "extra_family_id";
    private RelativeLayout layoutAlipay, layoutWxpay, layoutCard;
    private ImageView imgSelected;
    private ImageView imgSelected2;
    private ImageView imgSelected3;
    private TextView tvAverage;
    private FamilyMember family;
    private EditText etPayCount;
    private String deposit;
    private String average;
    private int registrationId;
    private String cardNo;
    private int cardType;
    private DepositPayment payPresenter;
    private TextView cardPrice;
    private TextView tvPriceTips;
    private Button btnConfirm;
    private LinearLayout layoutPayWay;
    private HospitalStay hisInfo;
    // 开单的 流水号
    private String serialNum;
    private Hospital hospital;
    private String payAmount;
    // 判断余额 start
    private Dialog dialog;
    private MedicalApi payService;
    /**
     * Balance that a card payment is checked against; it stays 0.00 until loadBalance succeeds, so
     * before that any positive card amount opens the recharge dialog instead of paying.
     */
    private Double balance = 0.00;
    // 判断余额 end
    private String orderNo;// 订单号
    /**
     * Request code for the result page; onActivityResult compares with the literal 1001, which
     * equals this value.
     */
    private final int REQUEST_CODE = 1001;

    // 轮询的支付方式及次数
    private int pendingPayType = -1;
    /**
     * Incremented on each run of checkRunnable and reset to 0 by submitPay; shouldWaitCheck
     * schedules a new check only while it is at most 4.
     */
    private int retryCount = 0;
    /**
     * Posted five seconds later by shouldWaitCheck. Each run re-queries by the pending pay type:
     * type 2 asks the presenter to report the pay result, type 3 queries by order number, and type
     * 4 closes the loading dialog and opens the result page with 0.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // 增加重试次数
            retryCount++;
            if (pendingPayType == 2) {// 支付宝
                payPresenter.notifyPayResult();
            } else if (pendingPayType == 3) {
                // 微信支付的轮询，按订单号查询
                payPresenter.setPayTip(orderNo);
            } else if (pendingPayType == 4) {
                // 就诊卡支付，由结果页查询
                dismissLoadingDialog();
                gotoResultPage(0);
            }

            // 停止重试
            if (retryCount >= 4) {
                // 停止回调
                mainHandler.removeCallbacks(this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_deposit);
        // The layout must be set before initViews, which looks up every view by id.
        initViews();
    }

    @SuppressWarnings("ResourceType")
    private void initViews() {
        // Defaults to -1 when absent; it is sent to requestPay as a string.
        registrationId = getIntent().getIntExtra("riid", -1);
        // Both objects come from the bundle extra named "bundle", and hisInfo.serialNum and
        // family.name are read at once, so the launcher has to supply the bundle with both
        // entries.
        hisInfo = (HospitalStay) getIntent().getBundleExtra("bundle").getSerializable("hisInfo");
        family = (FamilyMember) getIntent().getBundleExtra("bundle").getSerializable("family");
        serialNum = hisInfo.serialNum;
        deposit = getIntent().getStringExtra(EXTRA_DEPOSIT);
        average = getIntent().getStringExtra(EXTRA_AVERAGE);
        // The card type defaults to -1 and is later passed to requestPay, to the result page and
        // to the recharge screen.
        cardType = getIntent().getIntExtra("extra_card_type", -1);
        cardNo = getIntent().getStringExtra(EXTRA_CARD_NO);


        TextView tvDeposit = (TextView) findViewById(R.id.tv_deposit);
        tvAverage = (TextView) findViewById(R.id.tv_average);
        TextView tvPerson = (TextView) findViewById(R.id.tv_person);
        TextView tvCardNum = (TextView) findViewById(R.id.tv_card_num);
        etPayCount = (EditText) findViewById(R.id.tv_pay_count);
        imgSelected = (ImageView) findViewById(R.id.img_selected);// 支付宝支付选中标志
        imgSelected2 = (ImageView) findViewById(R.id.img_selected_2);// 微信支付选中标志
        imgSelected3 = (ImageView) findViewById(R.id.img_selected_3);

        cardPrice = (TextView) findViewById(R.id.card_price);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        tvPriceTips = (TextView) findViewById(R.id.tv_price_tips);
        layoutPayWay = (LinearLayout) findViewById(R.id.layout_pay_way);
        btnConfirm.setOnClickListener(this);
        etPayCount.addTextChangedListener(this);

        layoutAlipay = (RelativeLayout) findViewById(R.id.layout_alipay);
        layoutWxpay = (RelativeLayout) findViewById(R.id.layout_wxpay);
        layoutCard = (RelativeLayout) findViewById(R.id.layout_card);

        findViewById(R.id.backBtn).setOnClickListener(this);
        layoutAlipay.setOnClickListener(this);
        layoutWxpay.setOnClickListener(this);
        layoutCard.setOnClickListener(this);
        tvDeposit.setText("¥" + CommonUtils.formatMoney(deposit));
        tvAverage.setText("¥" + CommonUtils.formatMoney(average));
        tvPerson.setText(family.name);
        tvCardNum.setText(cardNo);
        // Installs the two-decimal input filter; onTextChanged and afterTextChanged add the length
        // cap and a second decimal trim.
        setAmountFilter(etPayCount);
        // The 20000 shown here is the same limit that onClick enforces.
        tvPriceTips.setText("为了您的资金安全,单笔支付最高上限为" + CommonUtils.formatMoney("20000"));
        payPresenter = new DepositPayment(this, -1);
        payService = (MedicalApi) (new BaseApi()).resolveApi(BaseApi.ApiType.PATIENTCARD);// 获取网络接口
        // Pay ways, the balance query and the input listener are set up only when a current
        // hospital is held; without one, submitPay does nothing.
        hospital = HospitalHolder.getInstance().hospital;
        if (hospital != null) {
            layoutPayWay.setVisibility(View.VISIBLE);
            layoutAlipay.setVisibility(View.VISIBLE);
            layoutWxpay.setVisibility(View.VISIBLE);
            loadBalance();// 查询余额
            // Registers for the SUCCESS or FAIL strings delivered to onInput; onDestroy removes
            // the registration.
            CallbackDispatcher.getInstance().addInputListener(this);
        }
    }

    /**
     * 限制小数点后两位
     */
    private void setAmountFilter(final EditText editText) {
        // The filter runs before each edit is applied: a returned value replaces the inserted
        // text, "" drops it and null keeps it as typed.
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Typing "." or "0" into an empty field inserts "0." instead, so typing 0 then 5
                // gives "0.5".
                if ((source.equals(".") || source.equals("0")) && dest.toString().length() == 0) {
                    return "0.";
                }

                // 控制0.10，0.01
                if (dest.toString().contains("0.") && dest.toString().length() == 2) {
                    // When the text is "0." and the edit inserts nothing, as in a deletion, the
                    // field is cleared and confirm is disabled, rather than leaving a bare "0".
                    if (TextUtils.isEmpty(source)) {
                        editText.setText("");
                        btnConfirm.setEnabled(false);
                    }
                }


                // Once the text already has two digits after the point (the substring from the
                // point is three characters, such as ".25" in "12.25"), each further insertion is
                // dropped.
                if (dest.toString().contains(".")) {
                    int index = dest.toString().indexOf(".");
                    String mlength = dest.toString().substring(index);
                    if (mlength.length() == 3) {
                        return "";
                    }
                }


                return null;
            }
        }});
    }

    /**
     * 获取支付方式
     */
    private int getPayWayType() {
        // Returns the type code of whichever selection icon is visible, checked in the order 2, 3,
        // 4, or -1 when the pay-way block is hidden or no icon is shown; these codes go to
        // requestPay and pendingPayType.
        if (findViewById(R.id.layout_pay_way).getVisibility() == View.VISIBLE) {
            if (imgSelected.getVisibility() == View.VISIBLE) {
                return 2;
            } else if (imgSelected2.getVisibility() == View.VISIBLE) {
                return 3;
            } else if (imgSelected3.getVisibility() == View.VISIBLE) {
                return 4;
            }
        }
        return -1;
    }

    /**
     * Types 0, 1 and 2 each show one icon and hide the other two, so getPayWayType finds a single
     * choice; any other value changes nothing.
     */
    private void selectPayWay(int type) {
        if (type == 0) { //支付宝
            imgSelected3.setVisibility(View.INVISIBLE);
            imgSelected.setVisibility(View.VISIBLE);
            imgSelected2.setVisibility(View.INVISIBLE);
        } else if (type == 1) { // 微信
            imgSelected3.setVisibility(View.INVISIBLE);
            imgSelected2.setVisibility(View.VISIBLE);
            imgSelected.setVisibility(View.INVISIBLE);
        } else if (type == 2) { //就诊卡
            imgSelected2.setVisibility(View.INVISIBLE);
            imgSelected.setVisibility(View.INVISIBLE);
            imgSelected3.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 去充值结果界面
     */
    private void gotoResultPage(int result) {
        // Opens the result page only when the network is connected and shows a toast otherwise;
        // the request code lets onActivityResult close this screen once the page returns
        // RESULT_OK.
        if (NetworkUtils.isNetworkConnected(this)) {
            // 查询结果
            Intent intent = new Intent(this, RechargeResultHosActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("order_no", orderNo);
            intent.putExtra("result", result);
            intent.putExtra("card_no", cardNo);
            intent.putExtra("card_type", cardType);
            intent.putExtra("pay_amount", payAmount);
            intent.putExtra("serial_num", serialNum);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            ToastUtils.showToastRes(this, R.string.check_net, 0);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.backBtn) {
            finish();
        } else if (v.getId() == R.id.layout_alipay) {
            selectPayWay(0);
        } else if (v.getId() == R.id.layout_wxpay) {
            selectPayWay(1);
        } else if (v.getId() == R.id.layout_card) {
            selectPayWay(2);
        } else if (v.getId() == R.id.btn_confirm) {
            // The network is checked before the pay way or the amount is read.
            if (!NetworkUtils.isNetworkConnected(this)) {
                ToastUtils.showToastRes(this, R.string.check_net, 0);
                return;
            }
            int payWay = getPayWayType();
            if (payWay == -1) {
                ToastUtils.showToastText(this, "请选择支付方式", 0);
            } else {
                if (payWay == 0) { // 支付宝
                    payWay = 2;
                } else if (payWay == 1) { //微信
                    payWay = 3;
                    showCancelableLoading(this, true);
                }

                // 读取支付金额
                payAmount = etPayCount.getText().toString().trim();
                // Only the card pay way is checked against the balance, and an empty or "null"
                // amount counts as 0. With a balance of 100.00 and an amount of 150, compareTo is
                // positive, so the recharge dialog opens and nothing is paid.
                if (payWay == 4) {
                    // 判断余额是否充足
                    Double amount = 0.0;
                    if (!TextUtils.isEmpty(payAmount) && !payAmount.equals("null") && !payAmount.equals("")) {
                        amount = Double.valueOf(Double.parseDouble(payAmount));
                    }
                    if (amount.compareTo(balance) > 0) {// 余额不足，跳转充值界面
                        showRechargeDialog();
                        return;
                    }
                }
                // An empty amount does nothing. Otherwise the integer part is compared, so
                // 20000.99 truncates to 20000 and is allowed, while 20001 shows the limit toast.
                if (!TextUtils.isEmpty(payAmount)) {
                    if ((Double.valueOf(payAmount)).intValue() <= 20000) {
                        final int type = payWay;
                        submitPay(type);
                    } else {
                        ToastUtils.showToastText(this, "不能超过最大限额", 0);
                    }
                }
            }
        }
    }

    /**
     * 提交支付申请
     */
    private void submitPay(int type) {
        // The retry count and the pay type are reset before the callback is set, because
        // checkRunnable and shouldWaitCheck read both while the request is pending.
        if (hospital != null) {// 判空
            retryCount = 0;// 计数
            pendingPayType = type;

            payPresenter.setPayCallback(new PaymentHelper.PayCallback() {

                @Override
                public void onSuccess(String mpayway, Map<String, String> l) {
                    // On success the result page opens with 1, this screen is marked RESULT_OK for
                    // its caller, and it closes.
                    dismissLoadingDialog();
                    orderNo = l.get("orderNo");// orderNo
                    gotoResultPage(1);
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onResult(String mpayway, String orderNo) {
                    // Stores the order number that the polling and onInput later query with, under
                    // a loading dialog that cannot be cancelled.
                    showCancelableLoading(HospitalzationPayDepositActivity.this, false);//支付过程中，对话框不能按照返回按钮
                    HospitalzationPayDepositActivity.this.orderNo = orderNo;
                }

                @Override
                public void onStatus(String mpayway, int resultStatus) {
                    dismissLoadingDialog();
                }

                @Override
                public void onResponse(String mpayway, Map<String, String> l, String resultInfo) {
                    dismissLoadingDialog();
                    // Processing stops when showOfflineDialogIfNeeded reports that it handled the
                    // reply.
                    if (showOfflineDialogIfNeeded(resultInfo)) {
                        return;
                    }
                    orderNo = l.get("orderNo");
                    String signResult = l.get("signresult");
                    // A signresult of 1 or 2 only shows a toast, 0 goes on to read resultCode, and
                    // a missing or other value does nothing.
                    if (!TextUtils.isEmpty(signResult)) {
                        if (signResult.equals("1")) {// 改单提醒
                            ToastUtils.showToastText(HospitalzationPayDepositActivity.this, "改单提醒 ", 0);
                            return;
                        } else if (signResult.equals("2")) {// 作废提醒
                            ToastUtils.showToastText(HospitalzationPayDepositActivity.this, "作废提醒  ", 0);
                            return;
                        } else if (signResult.equals("0")) {
                            // 获取第三方响应状态码
                            String resultCode = l.get("resultCode");
                            // With no third-party result code, checkresult decides. A missing,
                            // empty or "2" value shows a failure toast. A "1" goes to
                            // shouldWaitCheck, which either schedules a re-check or, when the
                            // checks are used up, lets the result page open with 0. Any other
                            // value does nothing.
                            if (TextUtils.isEmpty(resultCode)) {
                                // 查询交易确认结果
                                String checkResult = l.get("checkresult");
                                if (!TextUtils.isEmpty(checkResult) && !checkResult.equals("2")) {
                                    if (checkResult.equals("1")) {
                                        if (shouldWaitCheck(l)) {
                                            gotoResultPage(0);
                                        }
                                    }
                                } else {
                                    ToastUtils.showToastText(HospitalzationPayDepositActivity.this, "支付失败", 0);
                                    return;
                                }
                            } else if (resultCode.equals("6001")) {// 用户取消
                            } else {// 交易失败
                                // Any result code other than 6001 counts as a failed transaction:
                                // the message is shown if present and the result page opens with
                                // 2.
                                String sub_msg = l.get("message");
                                if (!TextUtils.isEmpty(signResult) && !TextUtils.isEmpty(sub_msg)) {
                                    ToastUtils.showToastText(HospitalzationPayDepositActivity.this, sub_msg + "", 0);
                                }
                                gotoResultPage(2);
                            }
                        }
                    }
                }

                @Override
                public void onError(String errorInfo) {
                    // A network error still opens the result page with 0, where the order can be
                    // queried.
                    dismissLoadingDialog();
                    showToastRes(HospitalzationPayDepositActivity.this, R.string.network_error, true);
                    gotoResultPage(0);// 去结果页
                }

            });
            // The entered amount fills two consecutive parameters, type is the pay-way code, and
            // the last arguments come from the hospital stay.
            payPresenter.requestPay(registrationId + "",
                    hisInfo.patientName, cardNo, cardType + "", family.cid,
                    payAmount, payAmount, type,
                    hospital.code, hisInfo.serialNum, hisInfo.stayHospitalNum, hisInfo.departmentName, hisInfo.bingQu, hisInfo.bedNum, hisInfo.diagnosis);
        }
    }

    @Override
    public void onInput(final String s) {
        // SUCCESS closes the loading dialog and queries by the stored orderNo, so it relies on
        // onResult or onResponse having set it; FAIL only closes the dialog, and other strings are
        // ignored.
        if (s.equals("SUCCESS")) {
            dismissLoadingDialog();
            payPresenter.setPayTip(orderNo);
        } else if (s.equals("FAIL")) {
            dismissLoadingDialog();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Confirm stays disabled for an empty field and for "0", "0.", "0.0" or "0.00"; any other
        // text enables it, "0.01" for example.
        if (s.toString().length() > 0) {
            if (TextUtils.equals(s.toString(), "0") || TextUtils.equals(s.toString(), "0.") || TextUtils.equals(s.toString(), "0.0") ||
                    TextUtils.equals(s.toString(), "0.00")) {
                btnConfirm.setEnabled(false);
            } else {
                btnConfirm.setEnabled(true);
            }
        } else {
            btnConfirm.setEnabled(false);
        }

        Editable editable = etPayCount.getText();
        int len = editable.length();

        // Input is cut to eight characters, the length of the largest amount (20000.00). The
        // cursor is restored and clamped to the shorter text; setText calls this watcher again.
        if (len > 8) {
            int selEndIndex = Selection.getSelectionEnd(editable);
            String str = editable.toString();
            // 截取新字符串
            String newStr = str.substring(0, 8);
            etPayCount.setText(newStr);
            editable = etPayCount.getText();

            // 新字符串的长度
            int newLen = editable.length();
            // 旧光标位置超过字符串长度
            if (selEndIndex > newLen) {
                selEndIndex = editable.length();
            }
            // 设置新光标所在的位置
            Selection.setSelection(editable, selEndIndex);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Backs up the filter. For "12.345" the point is at index 2 and 6-2-1=3 is more than 2, so
        // the character at index 5 is deleted, giving "12.34". A point at index 0 is not checked.
        String str = s.toString();
        int index = str.indexOf(".");
        if (index > 0 && str.length() - index - 1 > 2) {
            s.delete(index + 3, index + 4);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result page returns RESULT_OK from both of its buttons, so this screen closes
        // together with it.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter and undoes the listener registration made in initViews.
        payPresenter.release();// 销毁pay
        CallbackDispatcher.getInstance().removeInputListener(this);
    }

    /**
     * Returns false after scheduling checkRunnable for five seconds later under a loading dialog
     * that cannot be cancelled, meaning the caller should wait. Returns true, telling the caller
     * to open the result page now, when the map is null or empty, when checkresult is absent or
     * not "1", or when retryCount is above 4.
     */
    private boolean shouldWaitCheck(Map<String, String> callback) {
        if (callback != null && callback.size() != 0 && retryCount <= 4 && callback.get("checkresult") != null) {
            String mCheckResult = callback.get("checkresult").toString();
            if (!TextUtils.isEmpty(mCheckResult) && mCheckResult.equals("1")) {//判断标准
                showCancelableLoading(HospitalzationPayDepositActivity.this, false);
                mainHandler.postDelayed(checkRunnable, 5000);
                Log.w("salon", " 开始校验 start ");
                return false;
            }
        } else {
            Log.w("salon", " 停止校验 end");
        }
        return true;
    }

    /**
     * 用户余额查询
     */
    private void loadBalance() {
        // Queries the card through bindCard and reads data.enablebalance from a status-ok reply;
        // failures and replies that are not ok are ignored, and balance keeps its last value.
        if (hospital != null) {// 判空
            payService.bindCard(HospitalzationPayDepositActivity.this, cardNo, hospital.code, hospital
                            .pkregHospitalId, cardType + "",
                    new HttpHelper.HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is read inside the callback, while the label and balance
                            // are changed only inside runOnUiThread.
                            String body = response.body().string();
                            if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(body)) {// 非0情况
                                return;
                            }
                            // 解析data
                            JSONObject jsResult = JsonParseUtil.parseJsonObject(body);
                            JSONObject dataObject = JsonParseUtil.parseJsonObject(jsResult.optString("data"));
                            final String balanceText = dataObject.optString("enablebalance");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty or "null" balance text leaves both the label and
                                    // the balance unchanged.
                                    if (!TextUtils.isEmpty(balanceText) && !balanceText.equals("null") && !balanceText.equals("")) {
                                        cardPrice.setText("¥" + balanceText);
                                        balance = Double.parseDouble(balanceText);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    // 余额不足，弹出充值提示框
    private void showRechargeDialog() {
        // Either button dismisses the dialog. Only the confirm button, with a known family member,
        // opens the card recharge screen with the family id, card number and card type, and then
        // closes this screen.
        dialog = DialogHelper.showTwoButtonDialog(this, R.string.patient_card_balance_dialog_title, R.string
                        .patient_card_balance_dialog_hint, "去充值",
                true, new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        dialog.dismiss();
                        if (v.getId() == R.id.userout_btn_sure && family != null) {
                            // 充值
                            Intent intent = new Intent(HospitalzationPayDepositActivity.this, PatientCardRechargeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("family_id", family.familyId);
                            intent.putExtra("card_no", cardNo);
                            intent.putExtra("card_type", cardType);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
        if (!(dialog instanceof Dialog)) {
            dialog.show();
        } else {
            VdsAgent.showDialog((Dialog) dialog);
        }
    }

}
