/*
 * Shows the outcome of an outpatient payment and any charges still unpaid on the same card.
 * onCreate reads the order and patient extras, and then loadResult asks for the order's pay
 * status. On success, the first result fills in the receipt, item name, amount, barcode image and
 * where-to-go text, and then starts loadUnPaid. loadUnPaid fetches the unpaid records and lists
 * them; tapping one opens its detail screen and closes this one. An error from either request
 * shows the offline dialog or a toast with the server's "msg".
 */
package com.jalvirix.ui.activity.user.outpatient;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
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

public class OutpatientPaySucessRsultActivity extends BaseActivity {
    private RelativeLayout topLayout;
    private LinearLayout addressLayout, layoutSuccess, queueLayout;//布局
    private TextView nameText, itemNameText, invoiceText, amountText, queueNumText,
            stillText, goText;//姓名，交费项目，发票号码,金额 ，排队号，还要收费
    private ImageView barcodeImage;//条形码
    private ListView listView;
    private UnPayAdapter unPayAdapter;//待交费Adapter
    /**
     * Resolved once in initViews and shared by both requests.
     */
    private RegistrationApi2 requestService;//請求接口
    private int hospitalId, cardType, payType;//医院id，证件type,支付方式
    /**
     * hospitalCode stays null when HospitalHolder has no hospital, and it is sent as it is in both
     * requests.
     */
    private String cardNum, outId, orderNum, patientName, hospitalCode;//证件号码，outid，订单号，病人姓名，hospitalCode
    private LinearLayout numberLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outpatient_pay_result);
        initViews();
        loadResult();
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, getResources().getString(R.string.charge_result));
        requestService = (RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION);
        // These extras use the keys "fid", "cardType", "cardNum", "outid", "pay_type", "order_num"
        // and "patientname"; the pay type defaults to 2.
        hospitalId = getIntent().getIntExtra("fid", -1);
        cardType = getIntent().getIntExtra("cardType", -1);
        cardNum = getIntent().getStringExtra("cardNum");
        outId = getIntent().getStringExtra("outid");
        payType = getIntent().getIntExtra("pay_type", 2);
        orderNum = getIntent().getStringExtra("order_num");
        patientName = getIntent().getStringExtra("patientname");
        if (HospitalHolder.getInstance().hospital != null) hospitalCode = HospitalHolder.getInstance().hospital.code;

        numberLayout = (LinearLayout) findViewById(R.id.number_layout);
        layoutSuccess = (LinearLayout) findViewById(R.id.layout_success);
        topLayout = (RelativeLayout) findViewById(R.id.top_relayout);
        queueLayout = (LinearLayout) findViewById(R.id.ll_sucess_number);
        addressLayout = (LinearLayout) findViewById(R.id.ll_address);

        nameText = (TextView) findViewById(R.id.tv_name);
        itemNameText = (TextView) findViewById(R.id.tv_item_name);

        invoiceText = (TextView) findViewById(R.id.invoice);
        amountText = (TextView) findViewById(R.id.tv_amount);
        barcodeImage = (ImageView) findViewById(R.id.ic_barcode);
        goText = (TextView) findViewById(R.id.tv_go);

        queueNumText = (TextView) findViewById(R.id.tv_queue_num);
        stillText = (TextView) findViewById(R.id.tv_still);
        listView = (ListView) findViewById(R.id.list);

        // All four sections start out visible; loadResult hides the number and address parts later
        // when their data is empty.
        layoutSuccess.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
        queueLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.VISIBLE);

        // Concatenating with an empty string turns a null name into the text "null".
        nameText.setText(patientName+"");
    }
    //获取到缴费结果
    public void loadResult() {
        // The status is looked up by order number and pay type together with the card and hospital
        // code.
        requestService.queryOrderPayStatus(this, orderNum, payType, cardType, cardNum, hospitalCode, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
            }

            @Override
            public void onResponse(Call httpCall, Response response) throws IOException {
                String responseString = response.body().string();
                if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(responseString)) {
                    if (showOfflineDialogIfNeeded(responseString)) {
                    } else {
                        if (showOfflineDialogIfNeeded(responseString)) {
                        } else {
                            JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseString);
                            String msg = "";
                            if (jsonObject != null) {
                                msg = jsonObject.optString("msg");
                            }
                            showToastStr(OutpatientPaySucessRsultActivity.this, msg, true);
                        }
                    }
                } else {
                    JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseString);
                    // "data" is an object whose "content" field holds an array of results; only
                    // the first entry is shown.
                    JSONObject obj = JsonParseUtil.parseJsonObject(jsonObject.optString("data"));
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<PaymentResult>>() {
                    }.getType();
                    final List<PaymentResult> unPayList = gson.fromJson(obj.optString("content"), type);
                    // Every view update below runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (unPayList.size() > 0) {
                                PaymentResult data = unPayList.get(0);
                                // The barcode image is loaded from data.barcode without a
                                // placeholder, so the view stays empty until the image arrives.
                                ImageLoader.loadImageNoPlaceholder(data.barcode, barcodeImage, OutpatientPaySucessRsultActivity.this);
                                invoiceText.setText(TextUtils.isEmpty(data.receipt) ? "" : data.receipt);
                                itemNameText.setText(TextUtils.isEmpty(data.itemName) ? "" : data.itemName);
                                // The amount is added to the currency sign exactly as parsed.
                                amountText.setText("¥" + data.amount);

                                // Empty strings stand in for null or empty fields, so the labels
                                // built below never contain "null".
                                String msDepart = "";
                                String msDetail = "";
                                String msQueueNo = "";

                                if (!TextUtils.isEmpty(data.msDepart))
                                    msDepart = data.msDepart;
                                if (!TextUtils.isEmpty(data.msDetail))
                                    msDetail = data.msDetail;

                                if (!TextUtils.isEmpty(data.msQueueNo))
                                    msQueueNo = data.msQueueNo;
                                //获取待交费详情
                                loadUnPaid(hospitalId, cardNum, cardType);

                                // The number section is hidden whenever no department is given,
                                // even when a queue number exists.
                                if (TextUtils.isEmpty(msDepart)) {
                                    numberLayout.setVisibility(View.GONE);
                                }
                                queueNumText.setText(msQueueNo + "号");
                                // The address is hidden when all three fields are empty, or when
                                // both the detail and the queue number are empty.
                                if (TextUtils.isEmpty(msDepart) && TextUtils.isEmpty(msDetail) && TextUtils.isEmpty(msQueueNo))
                                    addressLayout.setVisibility(View.GONE);
                                else {
                                    if (TextUtils.isEmpty(msDetail) && TextUtils.isEmpty(msQueueNo))
                                        addressLayout.setVisibility(View.GONE);
                                    else {
                                        // With all three fields present, for example department
                                        // "A", detail "B" and queue "3", the text is "[A] - [B]".
                                        String goTextStr = "[" + msDepart + "] - [" + msDetail + "]";

                                        // With no detail but a queue number, only the department
                                        // is shown, as "[A]".
                                        if (TextUtils.isEmpty(msDetail) && !TextUtils.isEmpty(msQueueNo)) {//没有诊室，有排队号
                                            goTextStr = "[" + msDepart + "]";
                                        } else if (!TextUtils.isEmpty(msDetail) && TextUtils.isEmpty(msQueueNo)) {
                                            // With a detail but no queue number, only the detail
                                            // is shown, as "[detail]".
                                            goTextStr = "[" + msDetail + "]";
                                        }
                                        goText.setText(goTextStr);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 获取待交费详情
     *
     * @param hospitalId - 医院id
     * @param cardNo     - 身份证号
     * @param cardType   - 身份证类型
     *                   onSuccess当前活动为OutpatientPaySucessRsultActivity.this时调用showUnPaid方法
     */
    public void loadUnPaid(int hospitalId, String cardNo, int cardType) {
        // The loading dialog is dismissed in both callbacks, on failure or on any response.
        showLoadingDialog(this);
        requestService.queryRegInfo(this, hospitalId, cardNo, cardType, hospitalCode, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call httpCall, Response response) throws IOException {
                dismissLoadingDialog();
                if (OutpatientPaySucessRsultActivity.this == null) {
                    return;
                }
                String responseString = response.body().string();
                if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(responseString)) {
                    if (showOfflineDialogIfNeeded(responseString)) {
                    } else {
                        if (OutpatientPaySucessRsultActivity.this == null)
                            return;
                        JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseString);
                        String msg = "";
                        if (jsonObject != null) {
                            msg = jsonObject.optString("msg");
                        }
                        showToastStr(OutpatientPaySucessRsultActivity.this, msg, true);
                    }
                } else {
                    JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseString);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<PaymentRecord>>() {}.getType();
                    // "data" is a plain array here; if it is missing, Gson gives null, which
                    // showUnPaid counts as zero.
                    final List<PaymentRecord> unPayList = gson.fromJson(jsonObject.optString("data"), type);
                    mainHandler.post(new Runnable() {
                        public void run() {
                            // mainHandler delivers the result to the main thread before the views are
                            // touched.
                            showUnPaid(unPayList);
                        }
                    });
                }
            }
        });
    }
    
    /**
     * 显示待交费用
     * 如果数目大于0，则继续显示
     * 否则不显示
     *
     * @param unPayList - 待交费数据
     */
    private void showUnPaid(final List<PaymentRecord> unPayList) {
        // A null list counts as zero, so nothing is shown and the list view keeps its layout
        // visibility.
        int unPayListSize = unPayList == null ? 0 : unPayList.size();
        if (unPayListSize > 0) {
            // The count is written into the prompt, for example "该就诊人还有 2 笔待支付费用" for two records.
            stillText.setText("该就诊人还有 " + unPayListSize + " 笔待支付费用");
            listView.setVisibility(View.VISIBLE);
            // The adapter and its click listener are created only the first time. Later calls with
            // an existing adapter update only the count text and visibility.
            if (unPayAdapter == null) {
                unPayAdapter = new UnPayAdapter(this, unPayList);
                listView.setAdapter(unPayAdapter);
                ListViewUtils.setListViewHeight(listView, 0, 0);
                unPayAdapter.setOnUnPayClickListener(new UnPayAdapter.OnUnPayClickListener() {
                    @Override
                    public void onUnPayClick(int position) {
                        // The position indexes the list passed in when the adapter was created,
                        // which the listener keeps.
                        PaymentRecord item = unPayList.get(position);
                        if (item != null) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("bundle", item);
                            Intent intent = new Intent(OutpatientPaySucessRsultActivity.this, OutpatientUnPayDetailActivity.class);
                            intent.putExtra("entity", bundle);
                            intent.putExtra("fid", hospitalId);
                            // These are the same extras the list fragment sends to the detail
                            // screen, without "tips".
                            intent.putExtra("payId", item.outId);
                            intent.putExtra("card_type", cardType);
                            intent.putExtra("cardNo", cardNum);
                            startActivity(intent);
                            // This screen finishes right after starting the detail, so going back
                            // from the detail does not return here.
                            finish();
                        }
                    }
                });
            }
        }
    }

}
