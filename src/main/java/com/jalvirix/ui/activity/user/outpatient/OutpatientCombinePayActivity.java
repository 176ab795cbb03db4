/*
 * Shows the unpaid outpatient fee items passed in by intent and their total, offers only the
 * payment methods the current hospital lists ("2", "3" and "4" show the three option rows), and
 * submits one combined payment through DepositPayment. The chosen method is kept in payType, and
 * the pay button checks the network, the card balance for type 4 and a nonzero total before
 * submitPayment runs. The PayCallback routes the server's reply map. A signresult of "1" or "2"
 * shows a dialog that closes the page, a checkresult of "1" schedules pollCheckTask on
 * mainHandler, and success opens the result page. Notifications from CallbackDispatcher arrive in
 * onInput, which asks payRequester to check orderNo; onDestroy removes the listener and any
 * pending poll.
 */
package com.jalvirix.ui.activity.user.outpatient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.api.PaymentHelper;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.PaymentRecord;
import com.jalvirix.listener.OnInputListener;
import com.jalvirix.ui.activity.card.PatientCardRechargeActivity;
import com.jalvirix.ui.activity.user.deposit.payment.DepositPayment;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 门诊缴费支付页
 */
public class OutpatientCombinePayActivity extends BaseActivity implements
        View.OnClickListener, OnInputListener {

    private static final String TAG = "OutpatientCombinePayActivity";

    private ListView feeListView;
    private TextView totalFeeText;
    private ImageView alipaySelectedIcon, cardSelectedIcon, wxPaySelectedIcon;
    private TextView payButton;
    private RelativeLayout alipayLayout, wxPayLayout, cardLayout;
    private LinearLayout payWayLayout;


    /**
     * Read from the "entity" entry of the "bundle" extra; the same list is forwarded to the result
     * page.
     */
    private ArrayList<PaymentRecord> feeItems;
    private Hospital hospital;
    private FamilyMember familyRecord;
    private int familyId;
    private String cardNo;
    private String orderNo;
    /**
     * Comes from the "amount" extra with a default of 0, and the pay button refuses to submit when
     * it is exactly 0.00.
     */
    private double totalAmount;
    private int cardType;

    private MedicalApi cardBalanceApi; // 诊疗卡Api
    private Dialog cardBalanceDialog;// 诊疗卡余额充值
    private TextView cardPriceText;
    /**
     * Stays 0.00 until queryCardBalance parses a reply, so until then a card payment with any
     * positive total opens the recharge dialog instead of paying.
     */
    private Double cardBalance = 0.00;

    /**
     * -1 means no method is chosen yet; the three option rows set 2, 3 or 4, and that value is
     * sent to payOutpatient and to the result page.
     */
    private int payType = -1; // 支付方式
    private int retryCount = 0; // 轮训次数

    // 查询支付结果
    private Runnable pollCheckTask = new Runnable() {
        @Override
        public void run() {
            retryCount++;
            if (payType == 2) {
                payRequester.notifyPayResult();
            } else if (payType == 3) {
                payRequester.setPayTip(orderNo);
            }
            // 最多轮训 4次
            if (retryCount >= 4) {
                mainHandler.removeCallbacks(pollCheckTask);
            }
        }
    };
    /**
     * Kept in a field so that the dialog's own button listener can dismiss it.
     */
    private Dialog alertDialog;
    /**
     * Created only when a hospital is present, so every use of it sits behind a hospital check or
     * a null check.
     */
    private DepositPayment payRequester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, and initViews must run before
        // setItemClickListener, which uses feeListView.
        setContentView(R.layout.activity_outpatient_combine_pay);
        initViews();
        setItemClickListener();
    }

    private void initViews() {
        TitleBarHelper.create(this, 0,
                getResources().getString(R.string.pay_together));

        // The caller must put a Bundle under "bundle"; without it getBundleExtra returns null and
        // this line throws.
        feeItems = (ArrayList<PaymentRecord>) getIntent()
                .getBundleExtra("bundle").getSerializable("entity");
        cardNo = getIntent().getStringExtra("card_no");
        // Defaults to 1 when absent, and is later sent to the server as a string.
        cardType = getIntent().getIntExtra("card_type", 1);
        // -1 when absent; the family record is then looked up with familyid '-1', and
        // submitPayment stops with a message when no record is found.
        familyId = getIntent().getIntExtra("fid", -1);
        totalAmount = getIntent().getDoubleExtra("amount", 0);

        // Returns null when no cached member matches familyId. That is checked only at submit
        // time, so the page still opens.
        familyRecord = CacheEntityDao.findCacheEntity(this, "familyid='"
                + familyId + "'", null, false);

        feeListView = (ListView) findViewById(R.id.list_view);
        adapter = new OutpatientFeeAdapter(feeItems, this);
        feeListView.setAdapter(adapter);
        ListViewUtils.adjustListHeight(feeListView, 0, 0);

        totalFeeText = (TextView) findViewById(R.id.tv_all_fee);
        // The double is joined as-is, so an amount of 12.5 is shown as "¥ 12.5".
        totalFeeText.setText("¥ " + totalAmount);

        alipaySelectedIcon = (ImageView) findViewById(R.id.img_selected);
        wxPaySelectedIcon = (ImageView) findViewById(R.id.img_selected_2);
        payButton = (TextView) findViewById(R.id.btn_pay);
        alipayLayout = (RelativeLayout) findViewById(R.id.layout_alipay);
        wxPayLayout = (RelativeLayout) findViewById(R.id.layout_wxpay);
        payWayLayout = (LinearLayout) findViewById(R.id.layout_pay_way);
        // 诊疗卡支付
        cardLayout = (RelativeLayout) findViewById(R.id.layout_card);
        cardSelectedIcon = (ImageView) findViewById(R.id.img_selected_3);
        cardPriceText = (TextView) findViewById(R.id.card_price);

        alipayLayout.setOnClickListener(this);
        wxPayLayout.setOnClickListener(this);
        payButton.setOnClickListener(this);
        cardLayout.setOnClickListener(this);

        // Used only by queryCardBalance to read the card's available balance.
        cardBalanceApi = (MedicalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);

        // 核心初始化
        hospital = HospitalHolder.getInstance().hospital;
        // Without a hospital no option row is made visible and payRequester stays null, so
        // submitPayment does nothing and no input listener is registered.
        if (null != hospital) {
            // 判断是否支持医院支付
            ArrayList<String> payTypes = JsonParseUtil
                    .parsePayTypes(hospital.payTypes);
            // Codes not listed keep their rows hidden. The card balance is requested only when at
            // least one code is present.
            if (payTypes.size() > 0) {
                payWayLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < payTypes.size(); i++) {
                    String tmp = payTypes.get(i);
                    if (tmp.equals("2")) {
                        alipayLayout.setVisibility(View.VISIBLE);
                    }
                    if (tmp.equals("3")) {
                        wxPayLayout.setVisibility(View.VISIBLE);
                    }
                    if (tmp.equals("4")) {
                        cardLayout.setVisibility(View.VISIBLE);
                    }
                }
                queryCardBalance();
            }

            // 支付核心
            payRequester = new DepositPayment(this, -1);
            // Payment notifications come back through onInput; the registration is removed in
            // onDestroy.
            CallbackDispatcher.getInstance().addInputListener(this);
        }
    }

    private void setItemClickListener() {
        feeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                VdsAgent.onItemClick(this, adapterView, view, position, id);
                // Opens the detail page for one item with its pay button hidden. Note that the
                // item goes under the key "bundle" inside a Bundle stored as "entity", which is
                // the reverse of the keys this page reads.
                PaymentRecord fee = (PaymentRecord) adapter
                        .getItem(position);
                if (fee != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle", fee);
                    Intent intent = new Intent(OutpatientCombinePayActivity.this,
                            OutpatientUnPayDetailActivity.class);
                    intent.putExtra("entity", bundle);
                    intent.putExtra("fid", familyId);
                    intent.putExtra("payId", fee.outId);
                    intent.putExtra("card_type", cardType);
                    intent.putExtra("isShowPayButton", false);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Fills each row of item_area with just the item's name in its text1 view; a null name is
     * shown as "null" because of the string concatenation.
     */
    private static class OutpatientFeeAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        List<PaymentRecord> items;

        OutpatientFeeAdapter(List<PaymentRecord> items, Context context) {
            this.items = items;
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // A recycled row view is reused, and only its text is replaced.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_area, null);
            }
            TextView textView = (TextView) convertView
                    .findViewById(android.R.id.text1);
            if (items.size() > 0) {
                textView.setText(items.get(position).itemName + "");
            }
            return convertView;
        }

    }

    private OutpatientFeeAdapter adapter;

    @Override
    @Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
        // Each option row sets payType and shows only its own check icon, so exactly one method
        // looks selected.
        if (v.getId() == R.id.layout_alipay) {
            payType = 2;
            alipaySelectedIcon.setVisibility(View.VISIBLE);
            wxPaySelectedIcon.setVisibility(View.INVISIBLE);
            cardSelectedIcon.setVisibility(View.INVISIBLE);
        } else if (v.getId() == R.id.layout_wxpay) {
            payType = 3;
            wxPaySelectedIcon.setVisibility(View.VISIBLE);
            alipaySelectedIcon.setVisibility(View.INVISIBLE);
            cardSelectedIcon.setVisibility(View.INVISIBLE);
        } else if (v.getId() == R.id.layout_card) {
            payType = 4;
            cardSelectedIcon.setVisibility(View.VISIBLE);
            wxPaySelectedIcon.setVisibility(View.INVISIBLE);
            alipaySelectedIcon.setVisibility(View.INVISIBLE);
        } else if (v.getId() == R.id.btn_pay) {
            if (!NetworkUtils.isNetworkConnected(OutpatientCombinePayActivity.this)) {
                ToastUtils.showToastRes(OutpatientCombinePayActivity.this, R.string.check_net, Toast.LENGTH_SHORT);
            } else {
                // The card balance is checked before the other rules. For example, a balance of
                // 30.0 against a total of 45.5 gives compareTo < 0, so the recharge dialog opens
                // and nothing is submitted; an equal balance passes.
                if (payType == 4) {
                    BigDecimal totalAmountNum = new BigDecimal(totalAmount);
                    BigDecimal patientCardBalance = new BigDecimal(
                            cardBalance);
                    if (patientCardBalance.compareTo(totalAmountNum) < 0) {
                        showCardRechargeDialog();
                        return;
                    }
                }
                // Pressing pay with no method chosen only shows a prompt.
                if (payType == -1) {
                    showToastRes(OutpatientCombinePayActivity.this,
                            R.string.pay_choose_way_tip, true);
                } else if (payType == 2 || payType == 3 || payType == 4) {
                    // A zero total is rejected with a price-error toast instead of being sent.
                    if (totalAmount != 0.00) {
                        submitPayment();
                    } else {
                        showToastStr(OutpatientCombinePayActivity.this, "价格异常，请重新选择", true);
                    }
                }
            }
        }
    }

    // 发起支付请求
    private void submitPayment() {
        // 构造订单信息
        String ids = CommonUtils.joinEntityIds(feeItems);
        // Stops here when the member lookup in initViews found nothing, because its name and cid
        // are required by payOutpatient.
        if (familyRecord == null) {
            ToastUtils.showToastText(OutpatientCombinePayActivity.this, "未获取到就诊人信息", Toast.LENGTH_SHORT);
            return;
        }
        if (null != hospital) {
            showLoadingDialog(this);
            // 回调逻辑
            payRequester.setPayCallback(new PaymentHelper.PayCallback() {

                @Override
                public void onResponse(String key, Map<String, String> map, String details) {
                    dismissLoadingDialog();
                    // When an offline dialog is shown, the rest of the reply is ignored.
                    if (showOfflineDialogIfNeeded(details)) {
                        return;
                    }
                    // Saved for the polling task, for onInput and for the result page.
                    orderNo = map.get("orderNo");
                    String signresult = map.get("signresult");
                    // A signresult of "1" (details changed) or "2" (voided) shows a dialog that
                    // finishes the page. "0" goes on to the result checks, and any other or empty
                    // value does nothing.
                    if (!TextUtils.isEmpty(signresult)) {
                        if (signresult.equals("1")) {
                            showSignResultDialog(1);
                        } else if (signresult.equals("2")) {
                            showSignResultDialog(2);
                        } else if (signresult.equals("0")) {
                            String resultCode = map.get("resultCode");

                            // With no resultCode, an empty checkresult or a value of "2" means
                            // failure. A value of "1" goes to handleCheckResult, which usually
                            // schedules a poll and returns false, so the result page opens here
                            // only when it returns true, such as after retryCount has passed 4.
                            if (TextUtils.isEmpty(resultCode)) {
                                String checkresult = map.get("checkresult");
                                if (!TextUtils.isEmpty(checkresult) && !checkresult.equals("2")) {
                                    if (checkresult.equals("1") && handleCheckResult(map)) {
                                        openPayResult();
                                    }
                                } else {
                                    ToastUtils.showToastText(OutpatientCombinePayActivity.this, "支付失败", Toast.LENGTH_SHORT);
                                }
                            } else {
                                // "6001" gives no toast; other codes show the server message when
                                // there is one.
                                if (!resultCode.equals("6001")) {
                                    String message = map.get("message");
                                    if (!TextUtils.isEmpty(signresult)) {
                                        if (!TextUtils.isEmpty(message)) {
                                            ToastUtils.showToastText(OutpatientCombinePayActivity.this, message + "", Toast.LENGTH_SHORT);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }

                @Override
                public void onError(String key) {
                    dismissLoadingDialog();
                    showToastRes(OutpatientCombinePayActivity.this, R.string.network_error, true);
                }

                @Override
                public void onSuccess(String key, Map<String, String> map) {
                    dismissLoadingDialog();
                    // 支付成功，跳转到支付结果页面
                    ToastUtils.showToastText(null, "支付成功", Toast.LENGTH_SHORT);
                    orderNo = map.get("orderNo");
                    openPayResult();
                }

                @Override
                public void onResult(String key, String orderNo) {
                    // The qualified this is needed because the parameter shadows the orderNo
                    // field.
                    showCancelableLoading(OutpatientCombinePayActivity.this, false);
                    OutpatientCombinePayActivity.this.orderNo = orderNo;
                }

                @Override
                public void onStatus(String key, int status) {
                    dismissLoadingDialog();
                }
            });
            // The total is sent twice, as two separate amount arguments, along with payType and
            // the hospital code.
            payRequester.payOutpatient(familyId + "", familyRecord.name, cardNo,
                    cardType + "", familyRecord.cid, ids, totalAmount + "", totalAmount + "",
                    payType, hospital.code);
        }
    }

    /**
     * Goes to the result page only when the network is up, carrying the same intent keys this page
     * received plus pay_type and order_num; finishing here removes this page from the back stack.
     */
    private void openPayResult() {
        // 判断网络是否连接
        if (!NetworkUtils.isNetworkConnected(OutpatientCombinePayActivity.this)) {
            ToastUtils.showToastRes(OutpatientCombinePayActivity.this, R.string.check_net, Toast.LENGTH_SHORT);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("entity", feeItems);
            Intent intent = new Intent(OutpatientCombinePayActivity.this,
                    OutpatientCombinePayResultActivity.class);
            intent.putExtra("fid", familyId);
            intent.putExtra("card_no", cardNo);
            intent.putExtra("card_type", cardType);
            intent.putExtra("bundle", bundle);
            intent.putExtra("amount", totalAmount);
            intent.putExtra("pay_type", payType);
            intent.putExtra("order_num", orderNo);

            startActivity(intent);
            finish();
        }
    }

    /**
     * "SUCCESS" asks payRequester to check the saved orderNo, "FAIL" only hides the loading
     * dialog, and any other tag is ignored.
     */
    @Override
    public void onInput(String tag) {
        // 收到支付成功通知后查询支付结果
        if (tag.equals("SUCCESS")) {
            dismissLoadingDialog();
            payRequester.setPayTip(orderNo);
        } else if (tag.equals("FAIL")) {
            dismissLoadingDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消注册
        CallbackDispatcher.getInstance().removeInputListener(this);
        // The poll task is removed here as well, because a post made with a 5-second delay could
        // otherwise run after the page is gone.
        if (null != payRequester) {
            payRequester.release();
            mainHandler.removeCallbacks(pollCheckTask);
        }
    }

    // checkresult 为 1 时开始延时查询并返回 false，否则返回 true
    private boolean handleCheckResult(Map<String, String> result) {
        // Returning true tells the caller to open the result page. That happens for an empty map
        // or after more than 4 poll runs, whatever the status is.
        if (result == null || result.size() == 0 || retryCount > 4) {
            Log.w("salon", " 停止校验 end");
            return true;
        }
        String status = null;
        if (result.get("checkresult") != null) {
            status = result.get("checkresult").toString();
        } else {
            Log.w("salon", " 停止校验 end");
            return true;
        }
        if (TextUtils.isEmpty(status)) {
            return true;
        }
        // A status of "1" means the result is not known yet, so a cancelable-off loading dialog is
        // shown and one poll is posted to run 5 seconds later.
        if (status.equals("1")) {
            // 自旋
            showCancelableLoading(OutpatientCombinePayActivity.this, false);
            mainHandler.postDelayed(pollCheckTask, 5000);
            Log.w("salon", " 开始校验 start");
            return false;
        }
        return true;
    }

    // 1 为门诊信息已修改，2 为已作废，其他为信息异常
    private void showSignResultDialog(final int signResult) {
        // Any value other than 1 or 2 falls back to the error texts, and its button only dismisses
        // the dialog.
        int title, desc;
        if (signResult == 1) {
            title = R.string.outpatient_dialog_xiugai_title;
            desc = R.string.outpatient_dialog_xiugai_dec;
        } else if (signResult == 2) {
            title = R.string.outpatient_dialog_zuofei_title;
            desc = R.string.outpatient_dialog_zuofei_dec;
        } else {
            title = R.string.outpatient_dialog_zuofei_error_title;
            desc = R.string.outpatient_dialog_zuofei_error_dec;
        }
        alertDialog = DialogHelper.showOneButtonDialog(this, title, desc,
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        alertDialog.dismiss();
                        // After a change or a void the fee list here is stale, so the page is
                        // closed.
                        if (signResult == 1 || signResult == 2) {
                            // 结束本页面
                            finish();
                        }
                    }
                });
    }

    private void queryCardBalance() {
        if (null != hospital) {
            // The card-binding call is reused to read the balance, which is taken from
            // data.enablebalance in the reply.
            cardBalanceApi.bindCard(OutpatientCombinePayActivity.this, cardNo,
                    hospital.code, hospital.pkregHospitalId, cardType + "",
                    new HttpHelper.HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException arg1) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is read on the callback thread, and only the view update
                            // and field write are posted to the UI thread.
                            String data = response.body().string();
                            if (response.isSuccessful() && JsonParseUtil.isStatusOk(data)) {
                                JSONObject jsonObject = JsonParseUtil.parseJsonObject(data);
                                jsonObject = JsonParseUtil.parseJsonObject(jsonObject.optString("data"));
                                final String balance = jsonObject.optString("enablebalance");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Empty or "null" balances leave both the displayed price
                                        // and cardBalance unchanged.
                                        if (!TextUtils.isEmpty(balance)
                                                && !balance.equals("null")
                                                && !balance.equals("")) {
                                            cardPriceText.setText("¥" + balance);
                                            cardBalance = Double.parseDouble(balance);
                                        }
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * 诊疗卡余额不足时弹出充值对话框
     */
    private void showCardRechargeDialog() {
        // Either button dismisses the dialog, but only the confirm button leads to recharging.
        cardBalanceDialog = DialogHelper.showTwoButtonDialog(this,
                R.string.patient_card_balance_dialog_title,
                R.string.patient_card_balance_dialog_hint, "去充值", true,
                new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        cardBalanceDialog.dismiss();
                        if (view.getId() == R.id.userout_btn_sure) {
                            Intent intent = new Intent(
                                    OutpatientCombinePayActivity.this,
                                    PatientCardRechargeActivity.class);
                            // This page finishes after starting recharge, so the balance is
                            // queried again only when the payment page is opened anew.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("family_id", familyId);
                            intent.putExtra("card_no", cardNo);
                            intent.putExtra("card_type", cardType);
                            startActivity(intent);
                            OutpatientCombinePayActivity.this.finish();
                        }
                    }
                });
        VdsAgent.showDialog(cardBalanceDialog);
    }
}
