/*
 * Shows the outcome of a deposit payment. It reads the order number, serial number, card number
 * and card type from the intent extras, fills in the card and order fields, and queries the order
 * through refundOrder for the current hospital. On a status-ok reply, the first entry of
 * data.content fills in the amounts and picks one of three result states by its payresult;
 * otherwise the reply's msg is shown as a toast. Both buttons finish with RESULT_OK.
 */
package com.jalvirix.ui.activity.user.deposit;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeResultHosActivity extends BaseActivity implements View.OnClickListener {

    private TextView tradeNoText, payAmountText;
    private TextView cardNumText;
    private TextView remainCountText, allCountText;
    private ImageView resultIcon;
    private TextView resultText, resultTipText;
    private LinearLayout amountLayout;
    private MedicalApi payService;
    private Button confirmButton;
    private LinearLayout headLayout;
    private Hospital hospital;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rechage_result_hos);
        // initViews must run first, because loadResult uses the hospital and payService that it
        // sets.
        initViews();
        loadResult();
    }

    private String getOrderNo() {
        return getIntent().getStringExtra("order_no");
    }
    private String getSerialNum() {
        return getIntent().getStringExtra("serial_num");
    }
    private String getCardNo() {
        return getIntent().getStringExtra("card_no");
    }
    private int getCardType() {
        // Defaults to 1 when the extra is absent; it is sent to refundOrder as a string.
        return getIntent().getIntExtra("card_type", 1);
    }
    @SuppressWarnings("ResourceType")
    private void initViews() {
        resultIcon = (ImageView) findViewById(R.id.ic_result);
        resultText = (TextView) findViewById(R.id.tv_result);
        tradeNoText = (TextView) findViewById(R.id.tv_trade_no);
        payAmountText = (TextView) findViewById(R.id.tv_pay_amount);
        cardNumText = (TextView) findViewById(R.id.tv_card_num);
        remainCountText = (TextView) findViewById(R.id.tv_remain_count);
        allCountText = (TextView) findViewById(R.id.tv_all_count);
        resultTipText = (TextView) findViewById(R.id.tv_result_tip);
        amountLayout = (LinearLayout) findViewById(R.id.amount_layout);
        headLayout = (LinearLayout) findViewById(R.id.head_layout);
        findViewById(R.id.backBtn).setOnClickListener(this);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        // These show the intent values at first; fillResult later replaces the order number with
        // the one the server returns.
        cardNumText.setText(getCardNo());
        tradeNoText.setText(getOrderNo());
        hospital = HospitalHolder.getInstance().hospital;
        payService=(MedicalApi) (new BaseApi()).resolveApi(BaseApi.ApiType.PATIENTCARD);// 获取网络接口
    }

    /**
     * 加载交易结果
     */
    private void loadResult() {
        // Nothing is queried without a current hospital, and the result views stay as laid out.
        if (hospital != null) {
            String hosCode = hospital.code;
            // The order number, card number, card type, hospital code and serial number identify
            // the order.
            payService.refundOrder(RechargeResultHosActivity.this, getOrderNo(),getCardNo(),getCardType()+"",hosCode,getSerialNum(),
                    new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    dismissLoadingDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dismissLoadingDialog();
                    String body = response.body().string();
                    // Only the first entry of data.content is used; a missing or empty array
                    // leaves the screen unfilled.
                    if(response.isSuccessful()&&JsonParseUtil.isStatusOk(body)){
                        JSONObject jsResult = JsonParseUtil.parseJsonObject(body);
                        JSONObject data = JsonParseUtil.parseJsonObject(jsResult.optString("data"));
                        final JSONArray contentArray = JsonParseUtil.parseJsonArray(data.optString("content"));
                        // UI changes are posted to mainHandler because onResponse runs off the main
                        // thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(contentArray!=null && contentArray.length()>0){
                                    JSONObject result = contentArray.optJSONObject(0);
                                    fillResult(result);
                                }
                            }
                        });
                    }else if (!showOfflineDialogIfNeeded(body)) {
                        // For a reply that is not ok and not handled as offline, the server's msg
                        // is shown as a toast.
                        JSONObject resp = JsonParseUtil.parseJsonObject(body);
                        if (resp != null && RechargeResultHosActivity.this != null) {
                            showToastStr(RechargeResultHosActivity.this, resp.optString("msg"), true);
                        }
                    }
                }
            });
        }
    }

    /**
     * 填充结果
     */
    private void fillResult(JSONObject result) {
        // optString gives an empty string for a missing key, so a label can read "¥ " with no
        // number; amount goes to the remain label, amountbalance to the total label and
        // thridpayfee to the paid-amount label.
        String payResult = result.optString("payresult");
        String amount = "¥ "+result.optString("amount");
        String amountbalance = "¥ "+result.optString("amountbalance");
        String thridpayfee = "¥ "+result.optString("thridpayfee");
        String orderNo = ""+result.optString("orderNo");

        remainCountText.setText(amount);
        allCountText.setText(amountbalance);
        payAmountText.setText(thridpayfee);
        tradeNoText.setText(orderNo);

        updateResultStatus(payResult);

        // The amount block, the confirm button and the head block become visible only once a
        // result has been filled in.
        amountLayout.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        headLayout.setVisibility(View.VISIBLE);
    }
    /**
     * 更新处理结果
     */
    private void updateResultStatus(String status) {
        // A payresult of "0" means success, "1" or "2" failure, and anything else, including
        // empty, undetermined; only success shows layout_amount, and only the undetermined case
        // recolours the tip.
        resultIcon.setVisibility(View.VISIBLE);
        if (status.equals("0")) {// 成功
            resultIcon.setImageResource(R.drawable.ico_ok);
            resultText.setText(getString(R.string.hos_rechage_success));
            resultText.setText(getString(R.string.hos_rechage_success));
            findViewById(R.id.layout_amount).setVisibility(View.VISIBLE);
        } else if (status.equals("1")||status.equals("2")) {// 失败
            resultIcon.setImageResource(R.drawable.ico_no);
            resultText.setText(getString(R.string.hos_rechage_fail));
            resultTipText.setVisibility(View.VISIBLE);
            resultTipText.setText(R.string.hos_rechage_fail_tip);
            findViewById(R.id.layout_amount).setVisibility(View.GONE);
        } else {// 未确定
            resultIcon.setImageResource(R.drawable.ico_no);
            resultText.setText(getString(R.string.hos_rechage_undefined));
            resultTipText.setVisibility(View.VISIBLE);
            resultTipText.setText(R.string.hos_rechage_undefined_tip);
            resultTipText.setTextColor(getResources().getColor(R.color.red_f06a00));
            findViewById(R.id.layout_amount).setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Back and confirm both return RESULT_OK, which makes the paying screen that started this
        // one for a result finish as well.
        if(v.getId()==R.id.backBtn){
            setResult(RESULT_OK);
            finish();
        }else if(v.getId()==R.id.btn_confirm){
            setResult(RESULT_OK);
            finish();
        }
    }

}
