/*
 * Shows the outcome of an outpatient payment. Display data arrives as Intent extras, and onCreate
 * copies it into both the success and the failure layouts before querying the order by family id
 * and pay id. HTTP callbacks arrive in onResponse, which tells the two requests apart by their
 * URL. The order result decides which layout becomes visible, and a paytype of 8 starts a second
 * request for the patient's pending-payment list, whose records fill the list view and the count.
 * Tapping a record opens its payment page and closes this one; the detail links open the trade
 * record page with this payment's extras.
 */
package com.jalvirix.ui.activity.card;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.PaymentRecord;
import com.jalvirix.ui.adapter.OutpatientPayCheckAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 门诊缴费结果页面
 */
public class OutpatientCostPayResultActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, HttpHelper.HttpCallback
{
    private TextView nameView;

    private TextView itemNameView;

    private TextView invoiceView;

    private TextView amountView;

    private TextView notPayCountView;

    private TextView guideView;

    private TextView queueNumView;

    private ImageView barcodeImage;

    private TextView barcodeView;

    private ListView detailListView;

    /**
     * Created on the first list response and reused afterwards through setItems, so later list
     * responses replace the rows without building a new adapter.
     */
    private OutpatientPayCheckAdapter adapter;

    private TextView resultTipView;

    private TextView failStatusView;

    private TextView backTipView;

    private static final String TAG = "OutpatientCostPayResultActivity";
    
    /**
     * Both request tags are the endpoint URLs themselves. onResponse compares the finished
     * request's URL with them to choose a handler, so a response is handled only when its request
     * URL equals one of these strings exactly.
     */
    private static final String resultRequestTag = ApiUrls.alreadyPayResultUrl;
    
    private static final String listRequestTag = ApiUrls.pendingPayListUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outpatient_cost_result);
        initViews();

        // Views are bound first because the order response writes into the fields that initViews
        // fills.
        queryPayStatus();
    }

    // ########################## 获取页面展示参数 begin ###############################

    private String getOrder()
    {
        return this.getIntent().getStringExtra("order");
    }

    private String getPayId()
    {
        return this.getIntent().getStringExtra("pay_id");
    }

    private int getFid()
    {
        // Returns -1 when the caller passed no fid; getFamily uses the same default.
        return this.getIntent().getIntExtra("fid", -1);
    }

    private String getPatientName()
    {
        return this.getIntent().getStringExtra("name");
    }

    private String getItemName()
    {
        return this.getIntent().getStringExtra("item_name");
    }

    private String getAmount()
    {
        return this.getIntent().getStringExtra("amount");
    }

    private int getCardType()
    {
        // Card type falls back to 1 when the extra is absent.
        return this.getIntent().getIntExtra("card_type", 1);
    }

    private String getCardNum()
    {
        return this.getIntent().getStringExtra("card_num");
    }

    private FamilyMember getFamily()
    {
        // Builds the lookup from the fid extra, e.g. fid 42 gives familyid='42', and -1 is used
        // when the extra is missing.
        String where = "familyid='" + this.getIntent().getIntExtra("fid", -1) + "'";
        FamilyMember member = CacheEntityDao.findCacheEntity(this, where, null, false);

        return member;
    }

    public String getDoctor()
    {
        return this.getIntent().getStringExtra("doctor");
    }

    public String getHospital()
    {
        return this.getIntent().getStringExtra("hospital");
    }

    public String getDepartment()
    {
        return this.getIntent().getStringExtra("department");
    }

    public String getTime()
    {
        return this.getIntent().getStringExtra("time");
    }
    // ########################## 获取页面展示参数 end ###############################

    private void initViews()
    {
        nameView = (TextView) findViewById(R.id.tv_name);
        itemNameView = (TextView) findViewById(R.id.tv_item_name);
        invoiceView = (TextView) findViewById(R.id.invoice);
        amountView = (TextView) findViewById(R.id.tv_amount);
        barcodeView = (TextView) findViewById(R.id.tv_barcode);
        guideView = (TextView) findViewById(R.id.tv_go);
        queueNumView = (TextView) findViewById(R.id.tv_queue_num);
        notPayCountView = (TextView) findViewById(R.id.tv_still);
        detailListView = (ListView) findViewById(R.id.list);
        barcodeImage = (ImageView) findViewById(R.id.ic_barcode);

        // The success and failure layouts are both filled here from the same extras;
        // showResultLayout later only makes one of them visible.
        nameView.setText(this.getPatientName());
        itemNameView.setText(this.getItemName());
        amountView.setText(this.getAmount());
        findViewById(R.id.tv_success_cost_detail).setOnClickListener(this);

        detailListView.setOnItemClickListener(this);

        TextView failNameView = (TextView) findViewById(R.id.tv_fail_name);
        TextView failItemNameView = (TextView) findViewById(R.id.tv_fail_item_name);
        resultTipView = (TextView) findViewById(R.id.tv_result_tip);
        TextView orderNoView = (TextView) findViewById(R.id.tv_order_no);
        TextView itemView = (TextView) findViewById(R.id.tv_item);
        TextView failNameView1 = (TextView) findViewById(R.id.tv_fail_name_1);
        TextView hospitalView = (TextView) findViewById(R.id.tv_hospital);
        TextView doctorNameView = (TextView) findViewById(R.id.tv_doctorName);
        TextView doctorDepartView = (TextView) findViewById(R.id.tv_doctor_depart);
        TextView dateView = (TextView) findViewById(R.id.tv_date);
        TextView feeView = (TextView) findViewById(R.id.tv_fee);
        failStatusView = (TextView) findViewById(R.id.tv_fail_status);
        backTipView = (TextView) findViewById(R.id.tv_back_tip);
        findViewById(R.id.tv_fail_cost_detail).setOnClickListener(this);

        failNameView.setText(this.getPatientName());
        failItemNameView.setText(this.getItemName());
        orderNoView.setText(this.getOrder());
        itemView.setText(this.getItemName());
        failNameView1.setText(this.getPatientName());
        hospitalView.setText(this.getHospital());
        doctorNameView.setText(this.getDoctor());
        doctorDepartView.setText(this.getDepartment());
        dateView.setText(this.getTime());
        feeView.setText(this.getAmount());

        findViewById(R.id.backBtn).setOnClickListener(this);

    }

    /**
     * 展示成功或失败布局
     * 
     * @param success
     */
    private void showResultLayout(boolean success)
    {
        // Only sets one layout visible and never hides the other.
        if (success)
        {
            findViewById(R.id.layout_success).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.layout_fail).setVisibility(View.VISIBLE);
        }
    }

    private void queryPayStatus()
    {
        // The earlier call under this tag is cancelled before the new call is stored, and the
        // response comes back to this activity's onResponse, which is passed as the callback.
        final RegistrationApi2 api = (RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION);

        cancelRequest(resultRequestTag);
        Call call = api.queryOutpatientOrder(this, getFid(), getPayId(), this);
        putRequest(resultRequestTag, call);
    }

    /**
     * 这种情况分支出去，表示需要缴费页面二次查询列表，同时显示在结果页面
     * 
     * @param fid
     * @param cardNum
     * @param cardType
     */
    public void requestPayment(int fid, String cardNum, int cardType)
    {
        // The dialog opened here is closed in onResponse or onFailure, whichever runs.
        showLoadingDialog(this);
        RegistrationApi2 api = (RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION);

        Hospital hospital = HospitalHolder.getInstance().hospital;
        // Without a selected hospital an empty code is sent, so the request still goes out.
        String hcode = hospital != null ? hospital.code : "";

        cancelRequest(listRequestTag);
        Call call = api.queryRegInfo(this, fid, cardNum, cardType, hcode, this);
        putRequest(listRequestTag, call);

    }

    private void showPayResult(final JSONObject object)
    {
        // The HTTP callback can arrive off the main thread, so view updates are posted to
        // mainHandler.
        mainHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                // paytype is 0 when absent. A value of 8 shows the success layout and starts the
                // pending-list request; 6 shows the failure layout with charge_fail_back_tip and
                // hides the back tip; any other value shows the failure layout with its texts
                // unchanged.
                int result = object.optInt("paytype", 0);

                invoiceView.setText(object.optString("receipt"));

                String department = object.optString("msdepart");
                String detail = object.optString("msdetail");
                String queueNum = object.optString("msqueueno");

                // The guidance line joins two formatted strings, department then detail; missing
                // keys read as empty strings through optString.
                String go = getString(R.string.guidance_tip, department) + getString(R.string.guidance_tip_1, detail);
                guideView.setText(go);
                queueNumView.setText(getString(R.string.queue_num, queueNum));
                ImageLoader.display(object.optString("barcode"), barcodeImage);
                showResultLayout(result == 8);

                if (result == 6)
                {
                    resultTipView.setText(R.string.charge_fail_back_tip);
                    backTipView.setVisibility(View.GONE);
                }

                if (result == 8)
                {
                    // The list query uses the fid, card number and card type from the Intent, not
                    // values from the response.
                    requestPayment(getFid(), getCardNum(), getCardType());
                }
            }
        });
    }

    private List<PaymentRecord> parseDetailList(String source)
    {
        // The data array is read back as JSON text through optString and mapped by Gson. A missing
        // data field gives an empty string, which Gson turns into null, so the method returns an
        // empty list and the count shows 0.
        final JSONObject rootObject = JsonParseUtil.parseJsonObject(source);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<PaymentRecord>>()
        {
        }.getType();

        List<PaymentRecord> list = gson.fromJson(rootObject.optString("data"), listType);
        return list == null ? new ArrayList<PaymentRecord>() : list;
    }

    private void showDetailList(final List<PaymentRecord> list)
    {
        mainHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if (adapter == null)
                {
                    adapter = new OutpatientPayCheckAdapter(OutpatientCostPayResultActivity.this, list, null);
                    detailListView.setAdapter(adapter);
                }
                else
                {
                    adapter.setItems(list);
                }
            }
        });
    }

    private void showNotPayCount(final int count)
    {
        mainHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                // The count goes into the tip as text, e.g. 3 becomes "3".
                notPayCountView.setText((getString(R.string.somebody_not_pay_count_tip, String.valueOf(count))));
            }
        });
    }

    /**
     * 打开具体缴费列表的详情
     * 
     * @param record
     */
    private void openDetailPage(PaymentRecord record)
    {
        // Requires HospitalHolder to hold a hospital, because its name is read directly.
        String hospitalName = HospitalHolder.getInstance().hospital.name;
        new BigDecimal(getAmount()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        Intent intent = new Intent(this, OutpatientCostDetailPayActivity.class);
        // These extras describe the tapped record rather than this payment, and the card number
        // travels under card_no here.
        intent.putExtra("fid", this.getFid());
        intent.putExtra("card_no", getCardNum());
        intent.putExtra("card_type", getCardType());
        intent.putExtra("doctor", record.doctorName);
        intent.putExtra("item_name", record.itemName);
        intent.putExtra("order_id", record.orderNo);
        intent.putExtra("hospital", hospitalName);
        intent.putExtra("department", record.deptName);
        intent.putExtra("time", record.createTime);
        intent.putExtra("amount", record.amount);
        intent.putExtra("pay_id", record.outId);
        this.startActivity(intent);
    }

    /**
     * 打开购费记录详情页面
     */
    private void openTradeRecordDetail()
    {
        String hospitalName = HospitalHolder.getInstance().hospital.name;
        // The amount extra must be a decimal string. It is rounded half up to two places and sent
        // as a double, e.g. "12.345" becomes 12.35, which OutpatientTradeRecordDetailActivity
        // reads back with getDoubleExtra.
        double fee = new BigDecimal(getAmount()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        Intent intent = new Intent(this, OutpatientTradeRecordDetailActivity.class);
        intent.putExtra("fid", this.getFid());
        intent.putExtra("card_num", getCardNum());
        intent.putExtra("card_type", getCardType());
        intent.putExtra("doctor", getDoctor());
        intent.putExtra("item_name", getItemName());
        intent.putExtra("order_id", getOrder());
        intent.putExtra("hospital", hospitalName);
        intent.putExtra("department", getDepartment());
        intent.putExtra("time", getTime());
        intent.putExtra("amount", fee);
        intent.putExtra("pay_id", getPayId());

        this.startActivity(intent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Calls stored with putRequest are cancelled once the activity is destroyed.
        cancelAllRequests();
    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        // The click is reported to the GrowingIO agent before the normal handling.
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
        case R.id.backBtn:
            finish();
            break;
        case R.id.tv_success_cost_detail:
        // The detail links in the success and failure layouts both open the same trade record
        // page.
        case R.id.tv_fail_cost_detail:
            openTradeRecordDetail();
            break;
        default:
            break;
        }
    }

    @Override
    public void onFailure(Call call, IOException e)
    {
        // A transport failure only closes the dialog and logs, so the page keeps whatever it
        // already shows.
        dismissLoadingDialog();
        LogManager.logError(TAG, "error : " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException
    {
        dismissLoadingDialog();
        // An OkHttp body can be read only once, so it is kept as a string for both logging and
        // parsing.
        String result = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + result);
        // A response is handled only when HTTP succeeded and the JSON status check passes.
        // Otherwise the offline dialog gets the first chance; failing that, the server msg is
        // toasted, or an empty string when parsing gives null.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result))
        {
            // Routing compares the request URL with each tag; a response whose URL matches neither
            // tag is dropped without any UI change.
            if(TextUtils.equals(response.request().url().toString(), resultRequestTag)){
                final JSONObject rootObject = JsonParseUtil.parseJsonObject(result);
                JSONObject object = rootObject.optJSONObject("data");
                showPayResult(object);
            } else if(TextUtils.equals(response.request().url().toString(), listRequestTag)){
                List<PaymentRecord> list = parseDetailList(result);
                // The count and the rows come from the same parsed list, so they always agree.
                showNotPayCount(list.size());
                showDetailList(list);
            }
        }
        else
        {
            if (!showOfflineDialogIfNeeded(result))
            {
                JSONObject json = JsonParseUtil.parseJsonObject(result);
                showToastStr(this, json != null ? json.optString("msg") : "", true);
            }
        }
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // The tapped row's record opens its own payment page. RESULT_OK is then set for the caller
        // and this page closes, so going back skips it.
        PaymentRecord record = (PaymentRecord) adapter.getItem(position);

        openDetailPage(record);

        this.setResult(RESULT_OK);
        finish();
    }

}
