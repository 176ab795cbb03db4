/*
 * Shows one unpaid outpatient bill and lets the user pay it with one of the pay ways the current
 * hospital enables: type 2, type 3 or the patient card (type 4). initViews reads the intent
 * extras, reveals the enabled pay-way rows, loads the card balance and requests the bill. The
 * first record of the bill response becomes orderInfo, which is drawn on the UI thread. The pay
 * button checks the network and, for the card, the balance, then startPay installs a PayCallback
 * on DepositPayment before calling payOutpatient. The callback results lead to the success page,
 * the fail page, a dialog, or a delayed re-check through checkRunnable. payType, orderNo, amount,
 * balance, feeText and checkCount are shared between these steps.
 */
package com.jalvirix.ui.activity.user.outpatient;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.api.PaymentHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.ChargeItem;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.OutpatientBill;
import com.jalvirix.listener.OnInputListener;
import com.jalvirix.ui.activity.card.PatientCardRechargeActivity;
import com.jalvirix.ui.activity.user.deposit.payment.DepositPayment;
import com.jalvirix.ui.adapter.DetailListAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks on the three pay-way rows and the pay button, input events delivered by
 * CallbackDispatcher, and row selections reported by both DetailListAdapter lists.
 */
public class OutpatientUnPayDetailActivity extends BaseActivity implements View.OnClickListener, OnInputListener, DetailListAdapter.OnItemSelectedListener {
    /**
     * Family member id from the intent, -1 when absent; it keys the cache lookup, every API call
     * and the extras passed to the next screens.
     */
    private int fid = 0;
    /**
     * Card type from the intent, 1 when absent; it is given to DepositPayment and sent as a string
     * to the balance and pay calls.
     */
    private int cardType = 0;
    private ListView listView,listViewNote;
    private DetailListAdapter detailAdapter,noteAdapter ;
    private Hospital hospital;
    private LinearLayout layoutPayButton,resultLayout;
    private ImageView imgSelected,imgSelected2,imgSelected3;
    private TextView  btnPay,tvFee,tvAllFee,tvOrderNo,tvUnit,cardPrice,tvItem,tvNameDetail;
    private TextView tvHospital,tvDoctorName,tvDoctorDepart,tvDate,tvState,tvAmountDetail,tvChargeTip,tvTip;
    /**
     * payId is the bill id sent to the detail and pay calls and stored as the bill's outId;
     * feeText stays null until the detail has loaded, so the pay button cannot start a payment
     * before that.
     */
    private String payId,cardNo,feeText,tips;
    private Dialog payDialog;
    private DepositPayment payManager;
    private OutpatientBill orderInfo;
    /**
     * Order number reported by the pay callbacks; checkRunnable and onInput pass it to setPayTip,
     * and both result pages carry it.
     */
    private String orderNo;
    private RelativeLayout layoutWxpay,layoutAlipay,layoutCard;
    private LinearLayout layoutPayWay;
    /**
     * When false, the pay-way rows and balance are never set up and the state label is shown
     * instead.
     */
    private boolean showPayButton = true;
    /**
     * -1 means no pay way is chosen; the rows set 2, 3 or 4, and the value is read by the pay
     * button, checkRunnable and navigateToSuccessPage.
     */
    private int payType = -1;
    private FamilyMember familyMember;
    private ScrollView scrollView;
    private RegistrationApi2 registrationApi;
    private MedicalApi patientCardApi;
    private Dialog balanceDialog;
    /**
     * balance comes from loadBalance and amount from showOrderDetail; both start at 0.0, so if the
     * balance never loads, a card payment for any positive amount opens the recharge dialog.
     */
    private Double balance = 0.0,amount=0.0 ;
    /**
     * Number of checkRunnable runs since the last startPay, which resets it to 0;
     * shouldContinueCheck stops scheduling once it is above 4.
     */
    private int checkCount = 0;
    /**
     * Scheduled 5000 ms ahead by shouldContinueCheck; it does not post itself again, so each
     * further run needs a new schedule.
     */
    private Runnable checkRunnable = new Runnable() {

        @Override
        public void run() {
            checkCount++;
            // payType 2 asks the pay manager to notify the result; 3 asks it to set the pay tip
            // for orderNo. Type 4 has nothing to poll, so the dialog closes with the check message.
            if (payType == 2) { // 支付宝
                payManager.notifyPayResult();
            } else if (payType == 3) // 微信
                payManager.setPayTip(orderNo);
            else if (payType == 4) { // 病人卡
                dismissLoadingDialog();
                ToastUtils.showToastText(OutpatientUnPayDetailActivity.this, "交费异常,请到医院收费窗口确认缴费结果或办理退款", 0);
            }
            // After the fourth run, any pending copy of this runnable is removed from mainHandler.
            if (checkCount >= 4) {
                mainHandler.removeCallbacks(checkRunnable);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.quanliucheng.jxrmyy.R.layout.activity_outpatient_history_pay_detail);
        // All setup and the first network requests happen in initViews once the layout is set,
        // because it looks up the views by id.
        initViews();
    }

    private void initViews() {

        TitleBarHelper.create(this, 0, getResources().getString(com.quanliucheng.jxrmyy.R.string.cost_detail));

        // The extras read here are fixed for the life of the screen and are forwarded unchanged to
        // the result, fail and recharge screens.
        fid = getIntent().getIntExtra("fid", -1);
        payId = getIntent().getStringExtra("payId");
        cardType = getIntent().getIntExtra("card_type", 1);
        cardNo = getIntent().getStringExtra("cardNo");
        tips = getIntent().getStringExtra("tips");
        showPayButton = getIntent().getBooleanExtra("isShowPayButton", true);
        // The cache lookup is built by string concatenation on fid; familyMember may be null, and
        // startPay then stops with a message instead of paying.
        familyMember = CacheEntityDao.findCacheEntity(this, "familyid='" + fid + "'", null, false);
        // Only loadBalance uses the patient card API.
        patientCardApi = (MedicalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);
        // One pay manager per screen; startPay replaces its callback on every payment attempt.
        payManager = new DepositPayment(OutpatientUnPayDetailActivity.this, cardType);
        // The hospital comes from a shared holder; when it is null the order detail is never
        // requested and no payment can start.
        hospital = HospitalHolder.getInstance().hospital;

        // Registers for onInput events; onDestroy removes the listener, so each registration is
        // paired with exactly one removal.
        CallbackDispatcher.getInstance().addInputListener(this);

        tvOrderNo = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_order_no);
        tvItem = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_item);// 项目
        tvNameDetail = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_name_detail);// 就诊人
        tvHospital = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_hospital);// 就诊院区
        tvDoctorName = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_doctorName);// 医生姓名
        tvDoctorDepart = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_doctor_depart);// 科室
        tvDate = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_date);
        tvFee = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_fee);
        tvState = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_state);
        tvUnit = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_unit);
        tvAmountDetail = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_amount_detail);
        listView = (ListView) findViewById(com.quanliucheng.jxrmyy.R.id.list_view);
        listViewNote = (ListView) findViewById(com.quanliucheng.jxrmyy.R.id.list_view_note);
        tvChargeTip = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_charge_tip);
        scrollView = (ScrollView) findViewById(com.quanliucheng.jxrmyy.R.id.pull_refresh_scrollview);
        resultLayout = (LinearLayout) findViewById(com.quanliucheng.jxrmyy.R.id.result_ll);
        layoutPayButton =  (LinearLayout) findViewById(com.quanliucheng.jxrmyy.R.id.layout_pay_button);
        tvTip = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_tip);

        layoutPayWay = (LinearLayout) findViewById(com.quanliucheng.jxrmyy.R.id.layout_pay_way);

        layoutWxpay = (RelativeLayout) findViewById(com.quanliucheng.jxrmyy.R.id.layout_wxpay);
        layoutAlipay = (RelativeLayout) findViewById(com.quanliucheng.jxrmyy.R.id.layout_alipay);
        layoutCard = (RelativeLayout) findViewById(com.quanliucheng.jxrmyy.R.id.layout_card);

        imgSelected = (ImageView) findViewById(com.quanliucheng.jxrmyy.R.id.img_selected);
        imgSelected2 = (ImageView) findViewById(com.quanliucheng.jxrmyy.R.id.img_selected_2);
        imgSelected3 = (ImageView) findViewById(com.quanliucheng.jxrmyy.R.id.img_selected_3);
        cardPrice = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.card_price);
        btnPay = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.btn_pay);
        tvAllFee = (TextView) findViewById(com.quanliucheng.jxrmyy.R.id.tv_all_fee);
        btnPay.setOnClickListener(this);
        layoutWxpay.setOnClickListener(this);
        layoutAlipay.setOnClickListener(this);
        layoutCard.setOnClickListener(this);

        // The unit and amount-detail views stay hidden and the result block is shown; the tip text
        // falls back to a default when the intent carries none.
        tvUnit.setVisibility(View.GONE);
        tvAmountDetail.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        tvTip.setText(TextUtils.isEmpty(tips) ? "暂只支持自费，使用医保请到窗口交费" : tips);

        if (!showPayButton) {// 不显示支付按钮
            layoutPayButton.setVisibility(View.GONE);
            tvState.setVisibility(View.VISIBLE);
        } else {
            tvState.setVisibility(View.GONE);
            // Returning here also skips resolving registrationApi and calling requestOrderDetail
            // below, so the screen shows no bill data.
            if (hospital == null) {
                return;
            }
            // Each code "2", "3" or "4" reveals its row; other codes are ignored, and a repeated
            // code only sets the same visibility again.
            ArrayList<String> payTypes = JsonParseUtil.parsePayTypes(hospital.payTypes);

            // The pay-way block and the balance request only happen when at least one pay type is
            // configured.
            if (payTypes.size() > 0) {
                layoutPayWay.setVisibility(View.VISIBLE);
                for (int i = 0; i < payTypes.size(); i++) {
                    String type = payTypes.get(i);
                    if (type.equals("2")) {
                        layoutAlipay.setVisibility(View.VISIBLE);
                    }
                    if (type.equals("3")) {
                        layoutWxpay.setVisibility(View.VISIBLE);
                    }
                    if (type.equals("4")) {
                        layoutCard.setVisibility(View.VISIBLE);
                    }
                }
                loadBalance();
            }
        }


        // registrationApi has to be resolved before requestOrderDetail, which uses it straight
        // away.
        registrationApi =(RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION);
        requestOrderDetail();
    }

    /**
     * Fetches the bill by calling refundOutpatient with fid, payId, "0" and the hospital code; it
     * also runs again when the fee-changed dialog is confirmed, replacing orderInfo.
     */
    private void requestOrderDetail(){
        showLoadingDialog(this);

        if (hospital != null) {

            String hospitalCode = hospital.code;
            registrationApi.refundOutpatient(this, fid, payId, "0", hospitalCode, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    dismissLoadingDialog();
                    if(OutpatientUnPayDetailActivity.this == null)return;
                    showToastStr(OutpatientUnPayDetailActivity.this,"请求数据异常，请检查相关参数",true);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The loading dialog is closed first, so each response path ends with it
                    // dismissed.
                    dismissLoadingDialog();
                    if(OutpatientUnPayDetailActivity.this == null)return;
                    // The response body can be read only once, so its text is kept in result for
                    // both the success and the error branches.
                    String result = response.body().string();
                    if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                        JSONArray array = JsonParseUtil.parseJsonObject(result).optJSONArray("data");
                        // An empty data array shows a toast and leaves orderInfo and the views
                        // unchanged.
                        if (array.length() == 0) {
                            showToastStr(OutpatientUnPayDetailActivity.this,"暂未获取到订单详情数据",true);
                            return;
                        }
                        // Only the first record of the data array is used; any further records are
                        // ignored.
                        JSONObject object = array.optJSONObject(0);
                        orderInfo = new OutpatientBill();
                        orderInfo.orderNo = object.optString("orderno");
                        orderInfo.itemName = object.optString("itemname");// 项目名称
                        orderInfo.amount = object.optDouble("amount");// 金额
                        orderInfo.patientName = object.optString("patientname");// 就诊人
                        orderInfo.hospitalName = object.optString("hospitalname");// 就诊院区
                        orderInfo.deptName = object.optString("deptname");// 科室
                        orderInfo.doctorName = object.optString("doctorname");// 医生姓名
                        orderInfo.createTime = object.optString("createtime");// 时间

                        // 缴费详情
                        orderInfo.detailsList = JsonParseUtil.parseChargeItems(object.optJSONArray("detailslist"));
                        // 注意事项
                        orderInfo.noPrintList = JsonParseUtil.parseChargeItems(object.optJSONArray("noprintlist"));

                        // The status is fixed to "1" for display, and the bill's outId is set to
                        // the payId this screen was opened with.
                        orderInfo.payType = "1";// 缴费状态
                        orderInfo.outId = payId;// 缴费流水号
                        // The callback runs off the UI thread, so the views are filled through
                        // mainHandler.
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                showOrderDetail(orderInfo);
                            }
                        });
                    } else {
                        // On an error, the offline dialog takes priority; otherwise the server's
                        // msg field is shown, or an empty text if the body does not parse.
                        if(showOfflineDialogIfNeeded(result))return;
                        if(OutpatientUnPayDetailActivity.this == null)return;
                        JSONObject jsonErrInfo = JsonParseUtil.parseJsonObject(result);
                        String errInfo = jsonErrInfo != null ? jsonErrInfo.optString("msg") : "";
                        showToastStr(OutpatientUnPayDetailActivity.this,errInfo,true);
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread and fills the header views from the bill, then the two item lists.
     */
    private void showOrderDetail(OutpatientBill info) {
        if(info != null) {
            String orderNo = info.orderNo;
            tvOrderNo.setText(TextUtils.isEmpty(orderNo) ? "" : orderNo);
            tvItem.setText(TextUtils.isEmpty(info.itemName) ? "" : info.itemName);
            tvNameDetail.setText("" + info.patientName);
            tvHospital.setText("" + info.hospitalName);
            tvDoctorName.setText("" + info.doctorName);
            tvDoctorDepart.setText("" + info.deptName);
            tvDate.setText(info.createTime);
            String flag = info.payType;
            tvState.setText(TextUtils.isEmpty(flag) ? "" : CommonUtils.statusLabel(flag));

            // For example, an amount of 12.5 gives feeText "12.5" and the labels "¥12.5"; the
            // double is kept in amount for the balance comparison, while the string is sent as the
            // fee.
            feeText = "" + info.amount;
            amount =  info.amount;
            tvFee.setText("¥" + feeText);
            tvAllFee.setText("¥" + feeText);

            showDetailLists(info);
        }
    }

    // 缴费详情 显示
    private void showDetailLists(OutpatientBill info) {
        // Each non-empty list gets its own adapter with this screen as listener and then has its
        // height adjusted; an empty list leaves its view as the layout set it.
        ArrayList<ChargeItem> chargeList = info.detailsList;
        ArrayList<ChargeItem> noticeList = info.noPrintList;
        if (chargeList.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            detailAdapter = new DetailListAdapter(OutpatientUnPayDetailActivity.this, chargeList,listView);
            listView.setAdapter(detailAdapter);
            detailAdapter.setListener(this);
            ListViewUtils.adjustHeight(listView,0,0);

        }

        // The notice list also reveals its heading, tvChargeTip.
        if (noticeList.size() > 0) {
            tvChargeTip.setVisibility(View.VISIBLE);
            listViewNote.setVisibility(View.VISIBLE);
            noteAdapter = new DetailListAdapter(OutpatientUnPayDetailActivity.this, noticeList,listViewNote);
            listViewNote.setAdapter(noteAdapter);
            noteAdapter.setListener(this);
            ListViewUtils.adjustHeight(listViewNote,0,0);
        }
    }


    // DetailList选中监听
    @Override
    public void onItemSelected(int position) {
        // A selection in either list scrolls the page to the bottom; the scroll is run through
        // runOnUiThread, so it is safe whatever thread the adapter calls from.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Each click is passed to VdsAgent before it is handled.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.quanliucheng.jxrmyy.R.id.layout_alipay:


                // Each pay-way row sets payType and shows only its own check mark: imgSelected for
                // 2, imgSelected2 for 3, imgSelected3 for 4.
                payType = 2;
                imgSelected.setVisibility(View.VISIBLE);
                imgSelected2.setVisibility(View.INVISIBLE);
                imgSelected3.setVisibility(View.INVISIBLE);
                break;
            case com.quanliucheng.jxrmyy.R.id.layout_wxpay:
                payType = 3;
                imgSelected2.setVisibility(View.VISIBLE);
                imgSelected.setVisibility(View.INVISIBLE);
                imgSelected3.setVisibility(View.INVISIBLE);
                break;
            case com.quanliucheng.jxrmyy.R.id.btn_pay:
                // Without a network connection nothing else is checked and no payment starts.
                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this, com.quanliucheng.jxrmyy.R.string.check_net, 0);
                } else {
                    if(payType == 4){//病人卡支付
                        // The doubles are compared as BigDecimal; for example, a balance of 20.0
                        // and an amount of 35.5 give -1, so the recharge dialog opens, while equal
                        // values pass through to payment.
                        BigDecimal amountBigDecimal = new BigDecimal(amount);
                        BigDecimal balanceBigDecimal = new BigDecimal(balance);
                        int compare = balanceBigDecimal.compareTo(amountBigDecimal);
                        if(compare < 0){//余额小
                            showRechargeDialog();
                            return;
                        }

                    }
                    // With no pay way chosen the user gets a tip; a payment only starts for types
                    // 2 to 4 once feeText has been set by the loaded bill.
                    if (payType == -1) {
                        showToastRes(this, com.quanliucheng.jxrmyy.R.string.pay_choose_way_tip, true);
                    }else if((payType == 2 || payType == 3 || payType ==4)  && feeText != null) {
                        startPay(payType,feeText);
                    }
                }
                break;
            case com.quanliucheng.jxrmyy.R.id.layout_card:
                payType = 4;
                imgSelected3.setVisibility(View.VISIBLE);
                imgSelected2.setVisibility(View.INVISIBLE);
                imgSelected.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

    }

    /**
     * The final parameter payType shadows the field, so the callbacks compare against the type
     * chosen for this attempt; the callback is installed before payOutpatient so that no result is
     * missed.
     */
    private void startPay(final int payType,String tota_fee) {
        // Without a cached family member there is no name or patient id to send, so the attempt
        // stops with a message.
        if (familyMember == null) {
            ToastUtils.showToastText(OutpatientUnPayDetailActivity.this, "未获取到就诊人信息", 0);
            return;
        }
        if (hospital != null) {
            showLoadingDialog(OutpatientUnPayDetailActivity.this);
            // Each new attempt restarts the re-check count from zero.
            checkCount=0;
            payManager.setPayCallback(new PaymentHelper.PayCallback() {

                @Override
                public void onStatus(String orderNo, int status) {
                    // A status report only closes the loading dialog.
                    dismissLoadingDialog();
                }

                @Override
                public void onError(String error) {
                    dismissLoadingDialog();
                    showToastRes(OutpatientUnPayDetailActivity.this, com.quanliucheng.jxrmyy.R.string.network_error, true);
                }

                @Override
                public void onSuccess(String orderNo, Map<String, String> info) {
                    dismissLoadingDialog();
                    // The order number is taken from the info map, not from the orderNo argument;
                    // a card payment with an outId is confirmed with the server before navigating,
                    // and any other success goes straight to the success page.
                    OutpatientUnPayDetailActivity.this.orderNo = info.get("orderNo");
                    String outId = info.get("outId");// 缴费流水号
                    ToastUtils.showToastText(null, "支付成功", 0);
                    if (payType == 4 && !TextUtils.isEmpty(outId)) {// 病人卡支付成功,更新
                        queryPayResult(outId);
                    } else {
                        navigateToSuccessPage(outId);
                    }
                }

                @Override
                public void onResult(String result, String orderNo) {
                    // Shows the loading view with false and keeps orderNo so that onInput and
                    // checkRunnable can query it later.
                    showCancelableLoading(OutpatientUnPayDetailActivity.this, false);
                    OutpatientUnPayDetailActivity.this.orderNo = orderNo;
                }

                @Override
                public void onResponse(String msg, Map<String, String> info, String errInfo) {
                    dismissLoadingDialog();
                    // The offline dialog, when shown, replaces all further handling of this
                    // response.
                    if(showOfflineDialogIfNeeded(errInfo))return;
                    OutpatientUnPayDetailActivity.this.orderNo = info.get("orderNo");
                    String signresult = info.get("signresult");
                    if (!TextUtils.isEmpty(signresult)) {
                        if (signresult.equals("1")) {// 修改费用

                            showPayDialog(1);

                        } else if (signresult.equals("2")) {// 作废
                            showPayDialog(2);

                        } else if (signresult.equals("0")) {// 正常
                            String resultCode = info.get("resultCode");
                            if (!TextUtils.isEmpty(resultCode)) {
                                // Result code 6001 returns without any message or navigation; any
                                // other non-empty code shows the server message and opens the fail
                                // page.
                                if (resultCode.equals("6001")) {// 取消不处理
                                    return;
                                } else {
                                    String message = info.get("message");
                                    if (!TextUtils.isEmpty(signresult) && !TextUtils.isEmpty(message)) {
                                        ToastUtils.showToastText(OutpatientUnPayDetailActivity.this, "" + message, 0);
                                    }
                                    navigateToFailPage();

                                }
                            } else {
                                String checkresult = info.get("checkresult");
                                // A missing or "2" checkresult is reported as a failure; "1" hands
                                // over to shouldContinueCheck, and the warning toast appears only
                                // when it returns true, meaning no further check was scheduled.
                                if (TextUtils.isEmpty(checkresult) || checkresult.equals("2")) {
                                    ToastUtils.showToastText(OutpatientUnPayDetailActivity.this, "支付失败", 0);
                                } else if (checkresult.equals("1")) {
                                    if (shouldContinueCheck(info)) {
                                        ToastUtils.showToastText(OutpatientUnPayDetailActivity.this, "交费异常,请到医院收费窗口确认缴费结果或办理退款", 0);
                                    }
                                }
                            }

                        }

                    } else {
                        ToastUtils.showToastText(OutpatientUnPayDetailActivity.this, "支付失败,请稍后重试", 0);
                    }
                }

            });
            // fid, patientName, patientCardno, cardtype, patientid
            payManager.payOutpatient(fid+"",familyMember.name,cardNo,cardType+"",
                    familyMember.cid,payId,tota_fee,tota_fee,payType,hospital.code);
        }

    }

    /**
     * Input events from CallbackDispatcher: "SUCCESS" asks the pay manager to set the pay tip for
     * the stored orderNo, and "FAIL" or any other id only closes the loading dialog.
     */
    @Override
    public void onInput(String id) {
        dismissLoadingDialog();
        if (id.equals("SUCCESS")) {
            payManager.setPayTip(orderNo);
        } else if (id.equals("FAIL")) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any open pay dialog is closed when the screen pauses; the balance dialog is not handled
        // here.
        if (payDialog != null)
            payDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending checks are dropped and the input listener is removed, so neither can reach this
        // screen after it is destroyed.
        mainHandler.removeCallbacks(checkRunnable);
        CallbackDispatcher.getInstance().removeInputListener(this);
    }

    /**
     * Returns true when checking should stop and false when a check was just scheduled; for
     * example, checkresult "1" with checkCount 2 posts checkRunnable 5000 ms later and returns
     * false.
     */
    private boolean shouldContinueCheck(Map<String, String> info) {
        // An empty or null map, a missing checkresult key, or more than four runs already made all
        // stop the checks.
        if (info == null || info.size() == 0 || checkCount > 4 || info.get("checkresult") == null) {
            Log.w("salon", " 停止校验 end");
            return true;
        }
        String checkresult = info.get("checkresult").toString();
        // Only the value "1" schedules another check; any other value returns true.
        if (!TextUtils.isEmpty(checkresult) && checkresult.equals("1")) {// 再遍历
            showCancelableLoading(this, false);
            mainHandler.postDelayed(checkRunnable, 5000);
            Log.w("salon", " 开始校验 start");
            return false;
        }
        return true;
    }

    /**
     * State 1 uses the fee-changed texts and 2 the voided texts, and any other value uses the
     * error texts; this file calls it only with 1 and 2.
     */
    private void showPayDialog(final int state){
        int titleRes,descRes;

        if(state ==1){
            titleRes = com.quanliucheng.jxrmyy.R.string.outpatient_dialog_xiugai_title;
            descRes = com.quanliucheng.jxrmyy.R.string.outpatient_dialog_xiugai_dec;
        } else if(state == 2){
            titleRes = com.quanliucheng.jxrmyy.R.string.outpatient_dialog_zuofei_title;
            descRes = com.quanliucheng.jxrmyy.R.string.outpatient_dialog_zuofei_dec;
        }else {
            titleRes = com.quanliucheng.jxrmyy.R.string.outpatient_dialog_zuofei_error_title;
            descRes = com.quanliucheng.jxrmyy.R.string.outpatient_dialog_zuofei_error_dec;
        }

        payDialog = DialogHelper.showOneButtonDialog(OutpatientUnPayDetailActivity.this, titleRes, descRes, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // After the dialog closes, state 1 reloads the bill and state 2 closes the screen;
                // any other state only closes the dialog.
                payDialog.dismiss();
                if(state ==1){// 处理
                    requestOrderDetail();
                }else if(state ==2){// 作废
                    finish();
                }
            }
        });
        // Showing is posted to mainHandler, so it happens after payDialog is assigned.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                Dialog dialog = payDialog;
                if (!(dialog instanceof Dialog)) {
                    dialog.show();
                } else {
                    VdsAgent.showDialog(dialog);
                }
            }
        });
    }

    /**
     * Confirms a card payment by querying the order with fid and outId; the server's data.paytype
     * decides which result page opens.
     */
    private void queryPayResult(final String outId){
        registrationApi.queryOutpatientOrder(this, fid, outId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(OutpatientUnPayDetailActivity.this == null)return;
                ToastUtils.showToastText(OutpatientUnPayDetailActivity.this, "获取订单结果异常", 0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read on the callback thread, and the navigation is moved to the UI
                // thread with runOnUiThread.
                String result = response.body().string();
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                    String jsondata = JsonParseUtil.parseJsonObject(result).optJSONObject("data").optString("paytype");
                    final String payTypeCode = jsondata;// 8：已缴费
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Only "8" opens the success page; any other code is stored in
                            // orderInfo.payType and then the fail page opens.
                            if (payTypeCode.equals("8")) {
                                navigateToSuccessPage(outId);
                            } else {
                                if(orderInfo == null){
                                    orderInfo.payType = "7";
                                }else {
                                    orderInfo.payType = payTypeCode;
                                }

                                navigateToFailPage();
                            }
                        }
                    });
                } else {
                    // Errors show the offline dialog when it applies; otherwise the server's msg
                    // field is shown. A transport failure only shows a toast.
                    if(showOfflineDialogIfNeeded(result))return;
                    if(showOfflineDialogIfNeeded(result))return;
                    JSONObject jsonErrInfo = JsonParseUtil.parseJsonObject(result);
                    String errInfo = jsonErrInfo != null ? jsonErrInfo.optString("msg") : "";
                    showToastStr(OutpatientUnPayDetailActivity.this,errInfo,true);
                }
            }
        });

    }
    /**
     * Copies the latest orderNo into the bill and sends it as a Serializable in a bundle; nothing
     * happens while orderInfo is null, and finish keeps Back from returning to this unpaid bill.
     */
    private void  navigateToFailPage(){
        if(orderInfo != null){
            orderInfo.orderNo = orderNo;
            Bundle bundle = new Bundle();
            bundle.putSerializable("info", orderInfo);
            Intent intent = new Intent();
            intent.setClass(OutpatientUnPayDetailActivity.this, OutpatientPayFeeFailActivity.class);
            intent.putExtra("bundle", bundle);
            intent.putExtra("fid", fid);
            intent.putExtra("card_type", cardType);
            intent.putExtra("cardNo", cardNo);
            startActivity(intent);
            finish();
        }
    }


    /**
     * The extra keys here (cardType, cardNum, outid, order_num) differ from the ones the fail page
     * receives, so each receiving screen has to read its own keys.
     */
    private void  navigateToSuccessPage(String outId){
        if(orderInfo != null){
            Intent intent = new Intent();
            intent.setClass(OutpatientUnPayDetailActivity.this, OutpatientPaySucessRsultActivity.class);
            intent.putExtra("fid", fid);
            intent.putExtra("cardType", cardType);
            intent.putExtra("cardNum", cardNo);
            intent.putExtra("outid", outId);
            // This reads the field, so it is the pay way that is selected when navigation happens.
            intent.putExtra("pay_type", payType);
            intent.putExtra("order_num", orderNo);
            intent.putExtra("patientname", orderInfo.patientName);
            startActivity(intent);
            finish();
        }
    }

    //获取余额
    private void loadBalance() {
        // Requests the card data through bindCard with the card number, the hospital code and id,
        // and the card type; a failure is silent and leaves the balance at 0.0.
        if (hospital == null) return;
        patientCardApi.bindCard(this, cardNo, hospital.code, hospital.pkregHospitalId, cardType + "", new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                    // The data field is read as a string and parsed again as JSON before
                    // enablebalance is taken from it.
                    JSONObject json = JsonParseUtil.parseJsonObject(JsonParseUtil.parseJsonObject(result).optString("data"));
                    final String enableBalance = json.optString("enablebalance");//余额
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty value or the text "null" leaves the label and balance
                            // unchanged; otherwise a value such as "120.50" is shown as "¥120.50"
                            // and stored as 120.5.
                            if (TextUtils.isEmpty(enableBalance) || enableBalance.equals("null") || enableBalance.equals("")) {
                                return;
                            }
                            cardPrice.setText("¥" + enableBalance);
                            balance = Double.parseDouble(enableBalance);
                        }
                    });

                }
            }
        });
    }
    /**
     * Offers a recharge when the card balance is below the amount; either button closes the
     * dialog, and only the confirm button opens the recharge screen.
     */
    private void showRechargeDialog()
    {
        balanceDialog = DialogHelper.showTwoButtonDialog(OutpatientUnPayDetailActivity.this, com.quanliucheng.jxrmyy.R.string.patient_card_balance_dialog_title,
                com.quanliucheng.jxrmyy.R.string.patient_card_balance_dialog_hint, "去充值", true, new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        balanceDialog.dismiss();
                        if (v.getId() == com.quanliucheng.jxrmyy.R.id.userout_btn_sure) {// 充值
                            Intent intent = new Intent(OutpatientUnPayDetailActivity.this, PatientCardRechargeActivity.class);
                            // With SINGLE_TOP, a recharge screen already at the top of the task is
                            // reused, and this screen finishes, so it is not returned to
                            // afterwards.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("family_id", fid);
                            intent.putExtra("card_no", cardNo);
                            intent.putExtra("card_type", cardType);
                            startActivity(intent);
                            finish();
                        }
                    }

                });
        Dialog dialog = balanceDialog;
        if (!(dialog instanceof Dialog)) {
            dialog.show();
        } else {
            VdsAgent.showDialog(dialog);
        }
    }
}
