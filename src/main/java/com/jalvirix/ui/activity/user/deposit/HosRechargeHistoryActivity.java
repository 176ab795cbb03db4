/*
 * Shows one inpatient's deposit payment history. initViews fills the header from Intent extras and
 * picks the shared hospital from HospitalHolder. The status extra decides whether the in-hospital
 * or the discharged block is shown. loadPaymentRecords then queries records for the card and date
 * range. The JSON "data" array is mapped by Gson into PaymentRecord objects, and the list is
 * handed to the UI thread. There it is bound through PaymentRecordAdapter, whose rows mark each
 * payment as normal, abnormal or refunded.
 */
package com.jalvirix.ui.activity.user.deposit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.DateUtil;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @des 充值记录查询结果界面
 */
public class HosRechargeHistoryActivity extends BaseActivity{
    /**
     * Tag for the debug and verbose logs of the raw response.
     */
    private static final String TAG = "HosRechargeHistoryActivity";

    /**
     * Read from the HospitalHolder singleton in initViews; when it is null, loadPaymentRecords
     * sends no request.
     */
    private Hospital hospital;
    private String dayCount;
    private String department;
    private String illness;
    private TextView cardTypeView;
    private TextView inDayCountView;
    private TextView outDayCountView;
    private TextView inDayTitleView;
    private TextView inHospitalDataView;
    private TextView outHospitalDataView;
    private TextView diagnosisLabel;
    private LinearLayout outHospitalLayout;
    private TextView outHospitalTitleView;
    private ListView feeListView;
    private PaymentRecordAdapter adapter;
    /**
     * Intent key for the card type; getCardType falls back to 1 when it is absent.
     */
    private static final String CARD_TYPE_KEY = "card_type";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hos_recharge_his);
        initViews();
        loadPaymentRecords();
    }

    private int getFid(){
        // Falls back to -1 when the extra is missing, and that value is sent to the query as is.
        return getIntent().getIntExtra("fid",-1);
    }

    private String getDateTime(){
        return getIntent().getStringExtra("date_time");
    }

    private String getStatus(){
        return getIntent().getStringExtra("status");
    }

    private String getAllDeposit(){
        return getIntent().getStringExtra("all_deposit");
    }

    private String getCardNum(){
        return getIntent().getStringExtra("card_num");
    }

    private String getStartTime(){
        return getIntent().getStringExtra("start_time");
    }

    private String getEndTime(){
        return getIntent().getStringExtra("end_time");
    }

    private int getCardType(){
        return getIntent().getIntExtra(CARD_TYPE_KEY,1);
    }

    private void initViews(){
        // Sets the title bar text to the pay_record string.
        TitleBarHelper.create(this, 0, getResources().getString(R.string.pay_record));
        hospital = HospitalHolder.getInstance().hospital;
        dayCount = getIntent().getStringExtra("dayCount");
        department = getIntent().getStringExtra("department");
        // The diagnosis text arrives under the "type" extra; it must be present, because the check
        // below calls equals on it.
        illness = getIntent().getStringExtra("type");

        TextView cardView = (TextView) findViewById(R.id.tv_hospitalName);
        TextView departmentView = (TextView) findViewById(R.id.tv_departmentName);
        TextView illnessView = (TextView) findViewById(R.id.tv_illness);
        TextView statusView = (TextView) findViewById(R.id.tv_status);
        TextView allAmountView = (TextView) findViewById(R.id.tv_fee_count);
        cardTypeView = (TextView) findViewById(R.id.textView13);//卡类型
        feeListView = (ListView) findViewById(R.id.list_fee);
        inDayCountView = (TextView) findViewById(R.id.tv_in_day_count);
        inDayTitleView = (TextView) findViewById(R.id.tv_in_day_title);
        outDayCountView =  (TextView) findViewById(R.id.tv_out_day_count);
        inHospitalDataView = (TextView) findViewById(R.id.tv_in_Hospital_data);
        outHospitalDataView = (TextView) findViewById(R.id.tv_out_Hospital_data);
        outHospitalLayout = (LinearLayout) findViewById(R.id.out_hospital_ll);
        outHospitalTitleView = (TextView) findViewById(R.id.out_hospital_title);
        diagnosisLabel = (TextView) findViewById(R.id.left_zhengDuan);

        cardTypeView.setText(CommonUtils.categoryLabel(getCardType()));
        cardView.setText(getCardNum());
        departmentView.setText(department);
        // An empty string or the literal text "null" both blank the diagnosis and hide its value
        // and its label.
        if(illness.equals("")||illness.equals("null")) {
            illness = "";
            illnessView.setVisibility(View.GONE);
            diagnosisLabel.setVisibility(View.GONE);
        }
        illnessView.setText(illness);
        // The status extra is compared with the in_hospital string resource; any other value, null
        // included, takes the discharged branch.
        if(TextUtils.equals(getStatus(),getString(R.string.in_hospital))) {
            statusView.setTextColor(getResources().getColor(R.color.green_00c576));
            statusView.setText(getString(R.string.in_hospital));
            inDayTitleView.setVisibility(View.VISIBLE);
            inDayCountView.setVisibility(View.VISIBLE);
            inDayCountView.setText(dayCount);
            // In hospital, the admission date-time is followed by a fixed "admitted" label and the
            // day count sits in the in-hospital row.
            inHospitalDataView.setText(getDateTime() + " " +"已入院 ");
        } else {
            statusView.setTextColor(getResources().getColor(R.color.main_text_color_def));
            statusView.setText(getString(R.string.out_hospital));
            inHospitalDataView.setText(getDateTime());
            outHospitalTitleView.setVisibility(View.VISIBLE);
            outHospitalLayout.setVisibility(View.VISIBLE);
            outDayCountView.setText(dayCount);
            // Discharged, the end time gets a "total stay" label and the day count moves to the
            // out-hospital block, which is made visible.
            outHospitalDataView.setText(getEndTime() + " " +"共入院 ");

        }
        // The total deposit is formatted by CommonUtils.formatMoney and prefixed with the yuan
        // sign.
        allAmountView.setText("¥" + CommonUtils.formatMoney(getAllDeposit()));
    }

    private void loadPaymentRecords() {
        // The PATIENTCARD API type is resolved and cast to MedicalApi, which provides the
        // hospitalization record query.
        MedicalApi hosRechargeApi = (MedicalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);
        if (hospital != null) {
                String code=hospital.code;
                // Only the text before the first space is sent, so a "date time" value sends just
                // its date; start_time must be present or split throws.
                String startTime = getStartTime().split(" ")[0];
                String endTime = getEndTime();
                // A missing or empty end time means the stay is still open, so today's date is
                // used as the end of the range.
                endTime = TextUtils.isEmpty(endTime) ? DateUtil.getTodayDate() : endTime.split(" ")[0];
                // Arguments are hospital code, card number, card type as text, fid, start and end
                // date, then the callback.
                hosRechargeApi.queryHospitalizationRecords(this,code,getCardNum(),String.valueOf(getCardType()),getFid(),startTime, endTime,new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call httpCall, IOException e) {
                        dismissLoadingDialog();
                        showToastRes(HosRechargeHistoryActivity.this, R.string.network_error, true);
                    }

                    @Override
                    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                        // The loading dialog is dismissed on a response and also in onFailure,
                        // which shows a toast.
                        dismissLoadingDialog();
                        if (HosRechargeHistoryActivity.this != null) {
                            // The body can only be read once, so it is kept in response for both
                            // the success and the error paths.
                            String response = httpResponse.body().string();
                            LogManager.logDebug(TAG, " onResponse : " + response);
                            // Both an HTTP 2xx code and an OK status inside the JSON are needed
                            // before records are parsed.
                            if (httpResponse.isSuccessful() && JsonParseUtil.isStatusOk(response)) {
                                JSONObject jsonObject = JsonParseUtil.parseJsonObject(response);
                                // A success without a "data" array is read as an empty array.
                                JSONArray dataArray = jsonObject.optJSONArray("data");
                                if (dataArray == null) {
                                    dataArray = new JSONArray();
                                }
                                final List<PaymentRecord> list;
                                Gson gson = new Gson();
                                LogManager.logVerbose(TAG, "dataArray: " + dataArray.toString());
                                Type listType = new TypeToken<ArrayList<PaymentRecord>>(){}.getType();
                                // Gson fills PaymentRecord by the SerializedName keys; an empty
                                // array gives an empty list, which showRecords reports with a
                                // toast.
                                list = gson.fromJson(dataArray.toString(), listType);
                                // The callback does not run on the UI thread, so list binding is
                                // posted through mainHandler.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showRecords(list);
                                    }
                                });
                            } else {
                                // When no offline dialog was shown, the server "msg" is toasted;
                                // if the body is not JSON, nothing is shown.
                                if(!showOfflineDialogIfNeeded(response)) {
                                    JSONObject object = JsonParseUtil.parseJsonObject(response);
                                    if(object != null) {
                                        String msg = object.optString("msg");
                                        showToastStr(HosRechargeHistoryActivity.this, msg,true);
                                    }
                                }
                            }
                        }
                    }
                });
        }
    }

    private void showRecords(List<PaymentRecord> recordList){
        // An empty list shows a toast and leaves any earlier adapter in place.
        if (recordList.size() > 0) {
            adapter = new PaymentRecordAdapter(this, recordList);
            feeListView.setAdapter(adapter);
        } else {
            showToastStr(HosRechargeHistoryActivity.this,"暂无相关支付记录",true);
        }
    }

    /**
     * 住院充值记录实体类
     */
    private static class PaymentRecord {
        /**
         * Payment result code: the adapter treats "1" as normal, "2" as abnormal and "3" as
         * refunded, and calls equals on it, so the key must be present.
         */
        @SerializedName("payres")
        String result;
        @SerializedName("paytime")
        String payTime;
        /**
         * Amount stays text so the adapter can decide between showing it raw and formatting it.
         */
        @SerializedName("amount")
        String amount;
        @SerializedName("paytype")
        String payType;
    }

    /**
     * Kept in each row view's tag so a recycled row skips the findViewById lookups.
     */
    static class RecordViewHolder {
        TextView moneyView;
        TextView dateView;
        TextView wayView;
        TextView errorTipView;
        TextView resultView;
    }

    /**
     * 缴费记录的adapter
     */
    private static class PaymentRecordAdapter extends BaseAdapter {
        /**
         * The adapter holds the list it is given, not a copy, and addRecords appends to that same
         * list.
         */
        public List<PaymentRecord> records;
        public LayoutInflater inflater;
        public android.content.Context context;

        PaymentRecordAdapter(android.content.Context context, List<PaymentRecord> records) {
            this.records = records;
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addRecords(List<PaymentRecord> records) {
            // Both lists must be non-null; new records are appended and the ListView is told to
            // redraw.
            if (this.records != null && records != null) {
                this.records.addAll(records);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, because records have no id field.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordViewHolder holder = null;
            // New rows are inflated and get their holder; recycled rows reuse the holder from
            // their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hos_rechargerecord, null);
                holder = new RecordViewHolder();
                holder.wayView = (TextView) convertView.findViewById(R.id.tv_recharge_way);
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                holder.moneyView = (TextView) convertView.findViewById(R.id.money);
                holder.errorTipView = (TextView) convertView.findViewById(R.id.tv_error_tip);
                holder.resultView = (TextView) convertView.findViewById(R.id.tv_recharge_result);
                convertView.setTag(holder);
            } else {
                holder = (RecordViewHolder) convertView.getTag();
            }
            if (records.size() > 0) {
                PaymentRecord record = records.get(position);
                if (record != null) {
                    // A result other than "1", "2" or "3" changes no visibility, so a recycled row
                    // keeps what its previous record set.
                    if (record.result.equals("1")) {
                        holder.resultView.setVisibility(View.GONE);
                        holder.errorTipView.setVisibility(View.GONE);
                    } else if (record.result.equals("2")) {
                        holder.resultView.setText("(异常)");
                        holder.resultView.setVisibility(View.VISIBLE);
                        holder.errorTipView.setVisibility(View.VISIBLE);
                    } else if (record.result.equals("3")) {
                        holder.resultView.setText("(已退)");
                        holder.resultView.setVisibility(View.VISIBLE);
                        holder.errorTipView.setVisibility(View.GONE);
                    }
                    String d = record.amount;
                    // The test is a substring check: "0.50" contains "0." and shows as "¥ 0.50",
                    // "120.00" also contains it and is shown raw, while "35.5" goes through
                    // formatMoney and the money_rmb format.
                    String money = d.contains("0.") ? "¥ " + record.amount : String.format(context.getString(R.string.money_rmb), CommonUtils.formatMoney(d));
                    holder.moneyView.setText(money);
                    // Concatenating with "" turns a missing pay time into the text "null" instead
                    // of throwing.
                    holder.dateView.setText("" + record.payTime);
                    holder.wayView.setText(record.payType);
                }
            }
            return convertView;
        }
    }
}
