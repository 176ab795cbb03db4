/*
 * Shows the details of one outpatient payment record. The opening extras fill the header at
 * creation, including amount as a double, and the cached family member for fid supplies the
 * patient name and family id. Loading runs as two chained requests. The order query sets the
 * receipt, guidance, queue number, barcode, status text and which blocks are visible; only after
 * it succeeds does a second request fetch the itemised charges, whose first entry fills a detail
 * list and a note list. onResponse tells the two requests apart by URL, and all view work is
 * posted to mainHandler.
 */
package com.jalvirix.ui.activity.card;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购费记录详情
 */
public class OutpatientTradeRecordDetailActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, HttpHelper.HttpCallback
{
    private static final String TAG = "OutpatientTradeRecordDetailActivity";
    
    private ListView detailListView;

    private ListView noteListView;

    private ImageView barcodeImage;

    private TextView goView;

    private TextView queueNumView;

    private TextView tipView;

    /**
     * Both lists use the adapter type from OutpatientCostDetailPayActivity. Each adapter is
     * created on its first response and refreshed with updateItems afterwards.
     */
    private OutpatientCostDetailPayActivity.CostDetailAdapter detailAdapter;

    private OutpatientCostDetailPayActivity.CostDetailAdapter noteAdapter;

    private TextView invoiceView;

    private TextView statusView;
    
    /**
     * Tags are the endpoint URLs, matched in onResponse against the finished request's URL. The
     * pending-detail tag belongs to the second, chained request.
     */
    private static final String payInfoRequestTag = ApiUrls.pendingPayDetailUrl;
    
    private static final String recordRequestTag = ApiUrls.alreadyPayResultUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outpatient_record_detail);
        initViews();

        // Only the order query starts here; the itemised request follows from its response in
        // showRecordInfo.
        requestRecords();
    }

    // ##################### 获取界面显示参数 begin ############################
    /**
     * 就诊卡类型
     */
    private int getCardType()
    {
        // Card type falls back to 1 when the extra is absent.
        return this.getIntent().getIntExtra("card_type", 1);
    }

    /**
     * 就诊卡卡号
     */
    private String getCardNum()
    {
        return this.getIntent().getStringExtra("card_num");
    }

    /**
     * 就诊人信息
     */
    private FamilyMember getFamily()
    {
        // Looks up the cached member by the fid extra, e.g. fid 42 gives familyid='42', with -1
        // used when no fid was passed.
        String where = "familyid='" + this.getIntent().getIntExtra("fid", -1) + "'";
        FamilyMember member = CacheEntityDao.findCacheEntity(this, where, null, false);

        return member;
    }

    /**
     * 医生
     */
    public String getDoctor()
    {
        return this.getIntent().getStringExtra("doctor");
    }

    /**
     * 项目
     */
    public String getItemName()
    {
        return this.getIntent().getStringExtra("item_name");
    }

    /**
     * 订单ID
     */
    public String getOrderId()
    {
        return this.getIntent().getStringExtra("order_id");
    }

    public String getPayId()
    {
        return this.getIntent().getStringExtra("pay_id");
    }

    /**
     * 医院
     */
    public String getHospital()
    {
        return this.getIntent().getStringExtra("hospital");
    }

    /**
     * 科室
     */
    public String getDepartment()
    {
        return this.getIntent().getStringExtra("department");
    }

    /**
     * 时间
     */
    public String getTime()
    {
        return this.getIntent().getStringExtra("time");
    }

    public double getAmount()
    {
        // Read as a double, matching what OutpatientCostPayResultActivity sends after rounding; 0
        // when absent.
        return this.getIntent().getDoubleExtra("amount", 0);
    }

    // ##################### 获取界面显示参数 end ############################

    private void initViews()
    {
        barcodeImage = (ImageView) findViewById(R.id.ic_barcode);
        goView = (TextView) findViewById(R.id.tv_go);
        queueNumView = (TextView) findViewById(R.id.tv_queue_num);
        tipView = (TextView) findViewById(R.id.tv_tip);
        statusView = (TextView) findViewById(R.id.tv_status);

        TextView hospitalView = (TextView) findViewById(R.id.tv_hospital);
        TextView doctorNameView = (TextView) findViewById(R.id.tv_doctorName);
        TextView doctorDepartView = (TextView) findViewById(R.id.tv_doctor_depart);
        TextView nameView = (TextView) findViewById(R.id.tv_name);
        TextView dateView = (TextView) findViewById(R.id.tv_date);
        TextView timeView = (TextView) findViewById(R.id.tv_time);
        TextView feeView = (TextView) findViewById(R.id.tv_fee);
        TextView itemView = (TextView) findViewById(R.id.tv_item);
        TextView orderNoView = (TextView) findViewById(R.id.tv_order_no);
        invoiceView = (TextView) findViewById(R.id.tv_invoice);

        hospitalView.setText(getHospital());
        doctorNameView.setText(getDoctor());
        doctorDepartView.setText(getDepartment());
        // Requires a cached FamilyMember for the fid extra, because name is read straight from the
        // lookup result.
        nameView.setText(this.getFamily().name);
        dateView.setText(getTime());
        // The date and time views both show the same time extra.
        timeView.setText(getTime());
        feeView.setText(String.valueOf(getAmount()));
        // This formatted text replaces the plain value set on the line before, so the fee appears
        // through the rmb string like the amount and total views.
        feeView.setText(getString(R.string.rmb, getAmount()));
        itemView.setText(getItemName());
        orderNoView.setText(getOrderId());

        findViewById(R.id.backBtn).setOnClickListener(this);

        TextView amountView = (TextView) findViewById(R.id.tv_amount);
        amountView.setText(getString(R.string.rmb, getAmount()));

        detailListView = (ListView) findViewById(R.id.list_view);
        detailListView.setOnItemClickListener(this);

        noteListView = (ListView) findViewById(R.id.list_view_note);
        noteListView.setOnItemClickListener(this);

        TextView allFeeView = (TextView) findViewById(R.id.tv_all_fee);
        allFeeView.setText(getString(R.string.rmb, getAmount()));

    }

    private void showPayButtons(int status)
    {
        // Code 8 shows both the guidance block and the invoice block; every other code hides both
        // of them.
        if (status == 8)
        {
            findViewById(R.id.layout_go).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_invoice).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.layout_go).setVisibility(View.GONE);
            findViewById(R.id.layout_invoice).setVisibility(View.GONE);
        }
    }

    private void requestPayStatus()
    {
        // The family id comes from the cached member rather than straight from the fid extra. The
        // call is sent with a fixed "1" argument and the current hospital code, or an empty code
        // when no hospital is selected.
        showLoadingDialog(this);
        final RegistrationApi2 api = (RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION);

        Hospital hospital = HospitalHolder.getInstance().hospital;

        String hcode = hospital != null ? hospital.code : "";
        cancelRequest(payInfoRequestTag);
        Call call = api.refundOutpatient(this, this.getFamily().familyId, getPayId(), "1",hcode, this);
        putRequest(payInfoRequestTag, call);
    }

    private void requestRecords()
    {
        // The dialog shown here is closed by whichever callback runs first for this call.
        showLoadingDialog(this);
        final RegistrationApi2 api = (RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION);
        cancelRequest(recordRequestTag);
        Call call = api.queryOutpatientOrder(this, getFamily().familyId, getPayId(), this);
        putRequest(recordRequestTag, call);

    }

    private List<OutpatientCostDetailPayActivity.CostItem> parseItems(JSONArray array)
    {
        List<OutpatientCostDetailPayActivity.CostItem> list = new ArrayList<>();
        // Expects a non-null array. Each element becomes a CostItem whose missing fields read as
        // empty strings, and the output keeps the array order.
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.optJSONObject(i);
            OutpatientCostDetailPayActivity.CostItem item = new OutpatientCostDetailPayActivity.CostItem();
            item.itemName = object.optString("itemname");
            item.amount = object.optString("amount");
            item.quantity = object.optString("quantity");
            item.itemPrice = object.optString("itemprice");
            item.unit = object.optString("unit");
            list.add(item);
        }
        return list;
    }

    private void showDetails(final List<OutpatientCostDetailPayActivity.CostItem> items)
    {
        mainHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if (detailAdapter == null)
                {
                    detailAdapter = new OutpatientCostDetailPayActivity.CostDetailAdapter(items,
                            OutpatientTradeRecordDetailActivity.this);
                    detailListView.setAdapter(detailAdapter);
                }
                else
                {
                    detailAdapter.updateItems(items);
                }
                // Height is readjusted after every adapter change so that it follows the current
                // rows.
                ListViewUtils.adjustHeight(detailListView, 0, 0);
            }
        });

    }

    private void showNotes(final List<OutpatientCostDetailPayActivity.CostItem> items)
    {
        mainHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if (noteAdapter == null)
                {
                    noteAdapter = new OutpatientCostDetailPayActivity.CostDetailAdapter(items,
                            OutpatientTradeRecordDetailActivity.this);
                    noteListView.setAdapter(noteAdapter);
                }
                else
                {
                    noteAdapter.updateItems(items);
                }
                // Height is readjusted the same way as the detail list after every change to the
                // notes.
                ListViewUtils.adjustHeight(noteListView, 0, 0);
            }
        });
    }

    private void showRecordInfo(final JSONObject object)
    {
        mainHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                // paytype is kept as a string. CommonUtils.normalizeCode turns it into an int code
                // that drives the buttons, hides the tip only for 7 and picks the tip text, while
                // statusLabel receives the raw string.
                String result = object.optString("paytype");
                invoiceView.setText(object.optString("receipt"));

                String department = object.optString("msdepart");
                String detail = object.optString("msdetail");
                String queueNum = object.optString("msqueueno");

                String go = getString(R.string.guidance_tip, department) + getString(R.string.guidance_tip_1, detail);
                goView.setText(go);
                queueNumView.setText(getString(R.string.queue_num, queueNum));
                ImageLoader.display(object.optString("barcode"), barcodeImage);

                showPayButtons(CommonUtils.normalizeCode(result));

                setTipVisible(!(CommonUtils.normalizeCode(result) == 7));
                showTipByStatus(CommonUtils.normalizeCode(result));

                statusView.setText(CommonUtils.statusLabel(result));
                
                // The itemised request is chained here, so it starts only after a successful order
                // result has been shown, and it opens its own loading dialog.
                requestPayStatus();
            }
        });
    }

    private void setTipVisible(boolean visible)
    {
        tipView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showTipByStatus(int status)
    {
        // 5 or 8 and 6 or 3 each pick a tip text. Any other code keeps the previous text, e.g.
        // code 4 leaves the tip visible and unchanged.
        if (status == 5 || status == 8)
        {
            tipView.setText(R.string.charge_result_tip_1);
        }
        else if (status == 6 || status == 3)
        {
            tipView.setText(R.string.registrate_pay_fail_tip);
        }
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
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
        case R.id.backBtn:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Row taps are only reported to the GrowingIO agent, and no page opens.
        VdsAgent.onItemClick(this, parent, view, position, id);
    }

    @Override
    public void onFailure(Call call, IOException e)
    {
        dismissLoadingDialog();
        // A transport failure only closes the dialog and logs, so the views keep their current
        // content.
        LogManager.logError(TAG, " error : " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException
    {
        dismissLoadingDialog();
        // The body can be read only once, so it is kept as a string for logging and parsing.
        String result = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + result);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result))
        {
            // Only the first element of data is used, and it holds both charge arrays. An empty
            // data array ends handling with both lists left as they were.
            if(TextUtils.equals(response.request().url().toString(), payInfoRequestTag)){
                final JSONObject rootObject = JsonParseUtil.parseJsonObject(result);
                JSONArray detailArray = rootObject.optJSONArray("data");
                if (detailArray.length() == 0)
                {
                    return;
                }
                JSONObject dataObject = detailArray.optJSONObject(0);
                // detailslist feeds the detail list and noprintlist the note list. Both must be
                // present, since parseItems reads the length of each.
                List<OutpatientCostDetailPayActivity.CostItem> details = parseItems(dataObject.optJSONArray("detailslist"));
                List<OutpatientCostDetailPayActivity.CostItem> notes = parseItems(dataObject.optJSONArray("noprintlist"));

                showDetails(details);
                showNotes(notes);
            } else if(TextUtils.equals(response.request().url().toString(), recordRequestTag)){
                final JSONObject rootObject = JsonParseUtil.parseJsonObject(result);
                JSONObject dataObject = rootObject.optJSONObject("data");
                // The record handler also triggers the itemised request, so a failed order query
                // means the charge lists never load.
                showRecordInfo(dataObject);
            }
        }
        else
        {
            // When the offline dialog does not apply, the server msg is toasted, or an empty
            // string when parsing gives null.
            if (!showOfflineDialogIfNeeded(result))
            {
                JSONObject json = JsonParseUtil.parseJsonObject(result);
                showToastStr(this, json != null ? json.optString("msg") : "", true);
            }
        }
    }
}
