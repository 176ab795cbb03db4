/*
 * Shows one family member's hospital stay for a chosen card: it loads the latest stay record, then
 * requests that stay's daily fee bills and its deposit balance, and renders all three. readIntent
 * fills the shared fields (hospital, family, cardNo, cardType, api), and initViews binds views and
 * starts loading through loadInpatientRecord and loadInpatientDetail. A successful stay response
 * sets startDate, endDate, patientId and isDischarged before loadDailyFees and loadBalance run,
 * because both read those fields. Network callbacks arrive off the UI thread and post view changes
 * through mainHandler. Card changes from other screens go through refreshCard, which clears the
 * views and reloads, while picking a past stay replaces the shown record and reloads fees and
 * balance.
 */
package com.jalvirix.ui.activity.user.deposit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.DateUtil;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.CategoryGroup;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.HospitalStay;
import com.jalvirix.ui.activity.records.OutPatientDetailInfoActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HospitalzationDetailActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the
     * stay-history screen uses the literal 1006 instead of a constant.
     */
    public static final int REQUEST_QUERY_CARD = 1001;
    public static final int REQUEST_OUT_PATIENT = 1003;
    public static final int REQUEST_DEPOSIT = 1004;
    public static final int REQUEST_RECHARGE = 1005;

    private String label;
    private MedicalApi api;
    private TextView nameView;
    private TextView cardNumView;
    private TextView reserveIdView;
    private TextView hospitalNameView;
    private TextView departmentView;
    private TextView whereView;
    private TextView bedNumView;
    private TextView illnessView;
    private TextView outHospitalDateView;
    private TextView statusView;
    private TextView remainCountView;
    private TextView allCountView;
    private TextView tipView;
    private TextView feeCountView;
    private TextView personView;
    /**
     * Raw server strings: dayCount comes from the stay record, balance and totalAmount from
     * loadBalance. The recharge click checks balance and totalAmount and refuses to continue while
     * either is still empty or null.
     */
    private String dayCount;
    private String balance;
    private String totalAmount;
    private FamilyMember family;
  private LinearLayout cardTipLayout;
    private TextView rechargeButton;
    private TextView inDayTitleView;
    private TextView inDayCountView;
    private TextView inHospitalDateView;
    /**
     * First stay of the last stay-info response; it is sent to the payment screen as "hisInfo".
     */
    private HospitalStay inpatientRecord;
    private ListView feeListView;
    private String cardNo;
    /**
     * Starts at -1 but readIntent always overwrites it, using 1 when the intent has no
     * "card_type".
     */
    private int cardType = -1;
    /**
     * Taken from the current stay; patientId is the stay's serialNum and is the key loadBalance
     * sends, so it must be set before loadBalance runs.
     */
    private String startDate, endDate, patientId;
    private TextView leftWardView;
    private TextView leftBedView;
    private TextView leftDiagnosisView;
    private TextView leftAdmissionView;
  /**
   * True when the stay's inFlag equals "否"; it decides whether fee and recharge-history queries
   * end at the leave date or at today.
   */
  private boolean isDischarged;
    private LinearLayout outHospitalLayout;
    private TextView outDayCountView;
    /**
     * Stays -1 when the intent or result has no "extra_family_id"; it is also sent to the server
     * as a string.
     */
    private int familyId = 0;
    private TextView outHospitalTitleView;
    private  Hospital hospital;

  @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_hospitalzation_detail);
        // readIntent must run first: initViews reads family, cardType and cardNo, and the loading
        // it starts needs hospital and api.
        readIntent(getIntent());
        initViews();
    }

    private void readIntent(Intent intent) {
        // The hospital comes from a process-wide holder, not from the intent; while it is null,
        // every loader here returns without sending a request.
        hospital = HospitalHolder.getInstance().hospital;
        label = intent.getStringExtra("label");
        familyId = intent.getIntExtra("extra_family_id", -1);
        // Looks the member up in the local cache by familyId. A null result means no card info is
        // shown and nothing is loaded.
        family = CacheEntityDao.findCacheEntity(this, "familyid='" + familyId + "'", null, false);
        cardNo = intent.getStringExtra("extra_card_no");
        cardType = intent.getIntExtra("card_type", 1);
        api = (MedicalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);
    }

    private void initViews() {
      TitleBarHelper.create(this, 0,getResources().getString(R.string.hospitalzation_detail));
        nameView = (TextView) findViewById(R.id.tv_name);
        cardNumView = (TextView) findViewById(R.id.tv_card_num);
        reserveIdView = (TextView) findViewById(R.id.tv_reserveid);
        hospitalNameView = (TextView) findViewById(R.id.tv_hospitalName);
        departmentView = (TextView) findViewById(R.id.tv_departmentName);
        whereView = (TextView) findViewById(R.id.tv_where);
        bedNumView = (TextView) findViewById(R.id.tv_bed_num);
        illnessView = (TextView) findViewById(R.id.tv_illness);
        outHospitalDateView = (TextView) findViewById(R.id.tv_out_Hospital_data);
        statusView = (TextView) findViewById(R.id.tv_status);
        remainCountView = (TextView) findViewById(R.id.tv_remain_count);
        allCountView = (TextView) findViewById(R.id.tv_all_count);
        tipView = (TextView) findViewById(R.id.tv_tip);
        feeCountView = (TextView) findViewById(R.id.tv_fee_count);
        feeListView = (ListView) findViewById(R.id.list_fee);
        personView = (TextView) findViewById(R.id.tv_person);
        inHospitalDateView = (TextView) findViewById(R.id.tv_in_Hospital_data);
        inDayCountView = (TextView) findViewById(R.id.tv_in_day_count);
        inDayTitleView = (TextView) findViewById(R.id.tv_in_day_title);
        outHospitalLayout = (LinearLayout) findViewById(R.id.out_hospital_ll);
        outDayCountView = (TextView) findViewById(R.id.tv_out_day_count);
        outHospitalTitleView = (TextView) findViewById(R.id.out_hospital_title);
        leftWardView = (TextView) findViewById(R.id.left_bingQu);
        leftBedView = (TextView) findViewById(R.id.left_bingChuang);
        leftDiagnosisView = (TextView) findViewById(R.id.left_zhengDuan);
        leftAdmissionView = (TextView) findViewById(R.id.left_ruyuan);

        // Tapping a fee row opens the bill details for that day (see onItemClick).
        feeListView.setOnItemClickListener(this);

        findViewById(R.id.layout_name).setOnClickListener(this);
        findViewById(R.id.tv_his).setOnClickListener(this);
        rechargeButton = (TextView) findViewById(R.id.tv_recharge);
        findViewById(R.id.tv_recharge_his).setOnClickListener(this);
        cardTipLayout = (LinearLayout) findViewById(R.id.layout_card_tip);
        cardTipLayout.setOnClickListener(this);
        rechargeButton.setOnClickListener(this);

      // With no cached member the screen keeps its layout defaults; loadInpatientRecord below also
      // does nothing then.
      if (family != null) {
          showCardInfo(family.name, cardType, cardNo);
      }
      loadInpatientRecord();
    }

    @Override @Instrumented protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // Re-reads hospital, member and card from the new intent, then refreshCard clears the old
        // values and reloads.
        readIntent(intent);
        refreshCard(cardNo);
    }

    private void loadInpatientRecord() {
        if (family != null) loadInpatientDetail(family.cid);
    }



    /**
     * Asks the server for the member's stays at the current hospital, with an empty type, familyId
     * as a string and the current card number. The first stay in the reply drives the rest of the
     * screen.
     */
    private void loadInpatientDetail(final String cid) {
        // On success the dialog stays up across the follow-up fee request and is dismissed in
        // loadDailyFees' callback; failures and empty or error replies dismiss it here.
        showLoadingDialog(this);
        if (hospital == null) {
            return;
        }
        String code = hospital.code;
        String type = "";
        api.queryStayInfo(this, code, cid, type, familyId + "", cardNo,
                new HttpHelper.HttpCallback() {
                    @Override public void onFailure(Call call, IOException e) {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body can be read only once, so it is kept in a local for both the
                        // success and the error branch.
                        String body = response.body().string();
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
                            JSONObject result = JsonParseUtil.parseJsonObject(body);

                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic list type so Gson
                            // builds HospitalStay objects instead of maps.
                            Type fooBean = new TypeToken<ArrayList<HospitalStay>>() {
                            }.getType();
                            final ArrayList<HospitalStay> stays = gson.fromJson(result.optString(
                                    "data"), fooBean);

                            if (stays != null && stays.size() > 0) {
                                // Only the first stay is shown; for example, a reply with three
                                // stays displays stays.get(0) and ignores the other two.
                                inpatientRecord = stays.get(0);
                                if (null != inpatientRecord) {
                                    startDate = inpatientRecord.stayHospitalDate;
                                    endDate = inpatientRecord.leaveHospitalDate;
                                    patientId = inpatientRecord.serialNum;
                                  // "否" marks a stay that has already ended
                                  isDischarged = TextUtils.equals(inpatientRecord.inFlag,"否");
                                    // The end date depends on the flag: a stay with inFlag "是" is
                                    // queried from its admission date up to today, while a
                                    // discharged one ends at leaveHospitalDate.
                                    loadDailyFees(cardNo, startDate,
                                            isDischarged ? endDate : DateUtil.getTodayDate());
                                    // Runs after patientId is set above, because queryTransaction
                                    // sends it.
                                    loadBalance();
                                    // Callbacks arrive off the UI thread, so view updates are
                                    // posted through mainHandler.
                                    mainHandler.post(new Runnable() {
                                        @Override public void run() {
                                            showInpatientRecord(inpatientRecord);
                                        }
                                    });
                                }
                            } else {
                                // An empty or missing list only closes the dialog, so the views
                                // keep whatever they showed before.
                                dismissLoadingDialog();
                            }
                        } else {
                            dismissLoadingDialog();
                            // The offline dialog takes priority; when it is not shown, the
                            // server's "msg" text is toasted.
                            if (!showOfflineDialogIfNeeded(body)) {
                                JSONObject result = JsonParseUtil.parseJsonObject(body);
                                if (result != null) {
                                    showToastStr(HospitalzationDetailActivity.this,
                                            result.optString("msg"), true);
                                }
                            }
                        }
                    }
                });
    }

/**
 * Renders one stay on the UI thread. Bed, ward and diagnosis values that are empty, the text
 * "null" or "--" become empty and their value and label views are hidden; for example, a bedNum of
 * "--" hides both bedNumView and leftBedView. inFlag "是" selects the in-hospital layout, and any
 * other value selects the discharged layout.
 */
private void showInpatientRecord(HospitalStay r)
{
    String bedNum;
    String bingQu;
    String zhengDuan;
    // Appending "" turns a null inFlag into the text "null", so the inHos.equals call below never
    // runs on null and such a stay counts as discharged.
    String inHos = r.inFlag+"";
    hospitalNameView.setText(hospital.name);
    departmentView.setText(r.departmentName+"");
    bedNum = r.bedNum;
    bingQu = r.bingQu;
    zhengDuan = r.diagnosis;
    if (TextUtils.isEmpty(bedNum) || bedNum.equals("null") ||bedNum.equals("--")){
        bedNum="";
        bedNumView.setVisibility(View.GONE);
        leftBedView.setVisibility(View.GONE);
    }
    if (TextUtils.isEmpty(bingQu) || bingQu.equals("null")||bingQu.equals("--")){
        whereView.setVisibility(View.GONE);
        leftWardView.setVisibility(View.GONE);
        bingQu="";
    }
    if (TextUtils.isEmpty(zhengDuan)||zhengDuan.equals("null")||zhengDuan.equals("--")){
        zhengDuan="";
        illnessView.setVisibility(View.GONE);
        leftDiagnosisView.setVisibility(View.GONE);
    }
    whereView.setText(bingQu);
    illnessView.setText(zhengDuan);
    bedNumView.setText(bedNum);
    if(TextUtils.equals("是",inHos))
    {
        statusView.setText(getString(R.string.in_hospital));

    }else
    {
        statusView.setText(getString(R.string.out_hospital));

    }

    // Shown as-is in either layout, padded with spaces, and later parsed as the day count for the
    // average spend.
    dayCount = r.days;
    if (inHos.equals("是"))
    {
        // In hospital: recharge is enabled and the card tip is hidden; only the admission date and
        // the running day count are shown.
        statusView.setTextColor(getResources().getColor(R.color.green_00c576));
        cardTipLayout.setVisibility(View.GONE);
        findViewById(R.id.tip_divider).setVisibility(View.GONE);
        rechargeButton.setEnabled(true);
        rechargeButton.setTextColor(getResources().getColor(R.color.main_theme_color));
        rechargeButton.setBackgroundResource(R.drawable.backgroud_card_stroke_small);
        inDayCountView.setVisibility(View.VISIBLE);
        inDayTitleView.setVisibility(View.VISIBLE);
        inHospitalDateView.setText(r.stayHospitalDate+ " 已入院");
        inDayCountView.setText(" " + dayCount + " ");
        outHospitalLayout.setVisibility(View.GONE);
        outHospitalTitleView.setVisibility(View.GONE);
    }else
    {
        // Discharged: recharge is disabled, the card tip with the member's name and the leave date
        // are shown, and the in-hospital day count is hidden.
        statusView.setTextColor(getResources().getColor(R.color.main_text_color_def));
        cardTipLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.tip_divider).setVisibility(View.VISIBLE);
        personView.setText(family.name);
        rechargeButton.setEnabled(false);
        rechargeButton.setTextColor(getResources().getColor(R.color.main_devider_background));
        rechargeButton.setBackgroundResource(R.drawable.backgroud_card_stroke);
        outHospitalLayout.setVisibility(View.VISIBLE);
        outHospitalTitleView.setVisibility(View.VISIBLE);
        inHospitalDateView.setText(r.stayHospitalDate + "");
        outHospitalDateView.setText(r.leaveHospitalDate + "");
        outDayCountView.setText(" " + dayCount + " ");
        inDayCountView.setVisibility(View.GONE);
        inDayTitleView.setVisibility(View.GONE);
    }
    String inPatientId=r.stayHospitalNum;
    reserveIdView.setText(inPatientId + "");

    // Without a stay number the whole detail scroll view is swapped for the empty-state layout.
    if (TextUtils.isEmpty(inPatientId))
    {
      findViewById(R.id.scrollview).setVisibility(View.GONE);
      findViewById(R.id.layout_nothing_tip).setVisibility(View.VISIBLE);
    }else
    {
      findViewById(R.id.layout_nothing_tip).setVisibility(View.GONE);
      findViewById(R.id.scrollview).setVisibility(View.VISIBLE);

    }

}



    /**
     * Fetches the deposit for the current stay using hospital code, card number, card type as text
     * and patientId. On success it stores the balance and total as strings and shows them; it
     * leaves the loading dialog to loadDailyFees.
     */
    private void loadBalance() {
        if (hospital == null) {
            return;
        }
        String code = hospital.code;
        api.queryTransaction(this, code, cardNo, cardType+"", patientId,
                new HttpHelper.HttpCallback() {
                    @Override public void onFailure(Call call, IOException e) {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
                            JSONObject result = JsonParseUtil.parseJsonObject(body);
                            // The success branch reads "data" without a null check, so a success
                            // reply needs that object.
                            JSONObject data= result.optJSONObject("data");
                            balance=data.optString("amountbalance");
                            totalAmount=data.optString("amount");
                            mainHandler.post(new Runnable() {
                                @Override public void run() {
                                    // Both amounts go through CommonUtils.formatMoney and the
                                    // money_rmb format string.
                                    remainCountView.setText(String.format(getString(R.string.money_rmb),
                                            CommonUtils.formatMoney(balance)));
                                    allCountView.setText(String.format(getString(R.string.money_rmb),
                                            CommonUtils.formatMoney(totalAmount)));

                                }
                            });

                        } else {
                            dismissLoadingDialog();
                            if (!showOfflineDialogIfNeeded(body)) {
                                JSONObject result = JsonParseUtil.parseJsonObject(body);
                                if (result != null) {
                                    showToastStr(HospitalzationDetailActivity.this,
                                            result.optString("msg"), true);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Requests per-day bills between the two dates. The start date goes through
     * DateUtil.normalizeDate first, while the end date is passed as received: either the leave
     * date or today's date from the caller.
     */
    private void loadDailyFees(final String cardNo, String stayHospitalDate, String leaveHospitalDate) {
        if (hospital == null) {
            return;
        }
        String code = hospital.code;


        // The member's mobile number is sent as the bus-card value, with an empty string when none
        // is stored.
        final String buscard = TextUtils.isEmpty(family.mobile) ? "" : family.mobile;

        String startTime = DateUtil.normalizeDate(stayHospitalDate);

        api.queryStayBills(this, code, buscard, cardNo, startTime, leaveHospitalDate,
                new HttpHelper.HttpCallback() {
                    @Override public void onFailure(Call call, IOException e) {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
                            JSONObject result = JsonParseUtil.parseJsonObject(body);
                            JSONObject data= result.optJSONObject("data");
                            // The "alldata" array is turned into one group per day; showDailyFees
                            // then posts the UI update, and the dismiss below ends the loading
                            // that loadInpatientDetail began.
                            List<CategoryGroup> groupList = parseDailyFees(
                                    data.optString("alldata"));
                            showDailyFees(groupList);
                            dismissLoadingDialog();
                        } else {
                            dismissLoadingDialog();
                            if (!showOfflineDialogIfNeeded(body)) {
                                JSONObject result = JsonParseUtil.parseJsonObject(body);
                                if (result != null) {
                                    showToastStr(HospitalzationDetailActivity.this,
                                            result.optString("msg"), true);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Each row becomes a CategoryGroup whose name is the row's date, whose price is "todaymoney"
     * rounded to two decimals half-up, and whose sections list is empty. For example, 25.678
     * becomes 25.68. A missing or non-numeric "todaymoney" gives NaN, and new BigDecimal(NaN)
     * throws NumberFormatException.
     */
    private List<CategoryGroup> parseDailyFees(String data) {
        JSONArray rows = JsonParseUtil.parseJsonArray(data);
        List<CategoryGroup> groups = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String date = row.optString("date");
            Double money =row.optDouble("todaymoney");
            BigDecimal b   =   new BigDecimal(money);
            money=  b.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
            CategoryGroup group = new CategoryGroup();
            group.name = date;
            group.price = money;
            group.sections = new ArrayList<>();
            groups.add(group);
        }

        return groups;
    }

    /**
     * An empty list clears the fee rows and leaves the fee total text as it is.
     */
    private void showDailyFees(final List<CategoryGroup> groups) {
        if (groups.size() > 0) {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    // The total is the sum of the already rounded daily prices, passed to
                    // formatMoney as a string.
                    double count = 0;
                    for (int i = 0; i < groups.size(); i++) {
                        CategoryGroup group = groups.get(i);
                        count += group.price;
                    }
                    feeCountView.setText(String.format(getString(R.string.money_rmb),
                            CommonUtils.formatMoney(count + "")));
                    // Each call builds a new adapter around the list instead of updating the
                    // current one.
                    FeeAdapter adapter = new FeeAdapter(HospitalzationDetailActivity.this, groups);
                    feeListView.setAdapter(adapter);
                    ListViewUtils.setListViewHeight(feeListView, 0, 0);
                }
            });
        } else {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    feeListView.setAdapter(new FeeAdapter(HospitalzationDetailActivity.this, groups));
                    ListViewUtils.setListViewHeight(feeListView, 0, 0);
                }
            });
        }
    }

    /**
     * Routes clicks by view id; each branch opens another screen, and some of them return a result
     * to onActivityResult.
     */
    @Override @Instrumented public void onClick(View v) {
        int day = 0;
        VdsAgent.onClick(this, v);
        // Opens the member and card picker; its result arrives under REQUEST_DEPOSIT and switches
        // the member and card shown here.
        if (v.getId() == R.id.layout_name) {
            Intent intent = new Intent(this, HospitalDepositActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("finish", true);
            intent.putExtra("quick", false);
            startActivityForResult(intent, REQUEST_DEPOSIT);
        } else if (v.getId() == R.id.tv_recharge) {
            // Both amounts must have come back from loadBalance before the payment screen can
            // open.
            if (!TextUtils.isEmpty(balance)&&!TextUtils.isEmpty(totalAmount)) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("hisInfo",inpatientRecord);
                bundle.putSerializable("family", family);
                // Double.valueOf throws NumberFormatException when a server string is not numeric.
                Double all= Double.valueOf(totalAmount);
                Double balance1= Double.valueOf(balance);
                // days starts at 0 and takes the parsed dayCount when one exists; Integer.valueOf
                // throws on a non-integer dayCount such as "3.5".
                int days=day;
                if (!TextUtils.isEmpty(dayCount)){
                    days= Integer.valueOf(dayCount);
                }
                // amount already spent per day of the stay
                Double p=(all-balance1)/days;
                // Double concatenation produces text such as "300.0", which is sent as
                // "extra_average".
                String average=p+"";
                Intent intent = new Intent(this, HospitalzationPayDepositActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("extra_card_no", cardNo);
                intent.putExtra("extra_card_type", cardType);
                intent.putExtra("extra_deposit", balance);
                intent.putExtra("extra_average", average);
                intent.putExtra("riid", familyId);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, REQUEST_RECHARGE);
            }else {
                ToastUtils.showToastText(this,"押金价格异常，请稍后再试.",0);
            }

        } else if (v.getId() == R.id.tv_recharge_his) {
          // Opens only after a stay has loaded and set startDate. Department, diagnosis and status
          // are read back from the views, and the end date follows the same rule as the fee query.
          if (!TextUtils.isEmpty(startDate)){
              Intent intent = new Intent(this, HosRechargeHistoryActivity.class);
              intent.putExtra("department", departmentView.getText().toString());
              intent.putExtra("type", illnessView.getText());
              intent.putExtra("date_time", startDate);
              intent.putExtra("status", statusView.getText());
              intent.putExtra("all_deposit", totalAmount);
              intent.putExtra("card_type", cardType);
              intent.putExtra("card_num", cardNo);
              intent.putExtra("fid", family.familyId);
              intent.putExtra("start_time", startDate);
              intent.putExtra("end_time",
                      isDischarged ? endDate : DateUtil.getTodayDate());
              intent.putExtra("dayCount",dayCount);
              startActivity(intent);
          }


        } else if (v.getId() == R.id.tv_his) {
            // Opens the list of past stays; a result under 1006 carries the chosen stay in a
            // bundle.
            Intent intent = new Intent(this, HospitalzationHisActivty.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("riid", familyId + "");
            intent.putExtra("card_num", cardNo);
            intent.putExtra("card_type", cardType);

            startActivityForResult(intent, 1006);
        } else if (v.getId() == R.id.layout_card_tip) {
            // Opens the card query for this member with a fixed business code; the chosen card
            // comes back under REQUEST_QUERY_CARD.
            if (family != null) {
                Intent intent = new Intent(this, HospitalQueryCardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("riId", String.valueOf(family.familyId));
                intent.putExtra("busi", "ZYYJJ");
                intent.putExtra("entity", new Bundle());
                startActivityForResult(intent, REQUEST_QUERY_CARD);
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with a code other than RESULT_OK are ignored.
        if (requestCode == REQUEST_DEPOSIT && resultCode == RESULT_OK) {

            // The picker returns a new member id and card; the member is reloaded from cache
            // before refreshCard clears and reloads everything.
            familyId = data.getIntExtra("extra_family_id", -1);
            String cardNo = data.getStringExtra("extra_card_no");

            family = CacheEntityDao.findCacheEntity(this, "familyid='" + familyId + "'", null,
                    false);
            this.cardNo = cardNo;
            refreshCard(this.cardNo);
        } else if (requestCode == REQUEST_RECHARGE && resultCode == RESULT_OK) {

            // After a recharge only the balance and total are refreshed; the stay and its fees
            // stay as they are.
            loadBalance();
        } else if (requestCode == REQUEST_QUERY_CARD && resultCode == RESULT_OK) {
            // The card number is always replaced, but the card type changes only when the result
            // carries a non-empty "cardType"; Integer.valueOf throws on non-numeric text.
            String cardNo = data.getStringExtra("card_no");
            String cardTypeStr=data.getStringExtra("cardType");
            int cardType;
            this.cardNo = cardNo;
            if (!TextUtils.isEmpty(cardTypeStr)){
                cardType=Integer.valueOf(cardTypeStr);
                this.cardType = cardType;
            }
            refreshCard(this.cardNo);
        } else if (requestCode == 1006 && resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getBundleExtra("bundle");
            HospitalStay stay = (HospitalStay) bundle.getSerializable("info");
            startDate = stay.stayHospitalDate;
            endDate = stay.leaveHospitalDate;
            patientId = stay.serialNum;
          isDischarged = TextUtils.equals(stay.inFlag,"否");
            showInpatientRecord(stay);
            loadDailyFees(cardNo, startDate,
                    isDischarged ? endDate : DateUtil.getTodayDate());
            loadBalance();
          }
    }

    /**
     * Does nothing without a cached member; otherwise it shows the card, clears the old stay and
     * reloads, in that order.
     */
    private void refreshCard(String cardNo) {
        if (family != null) {
            showCardInfo(family.name, cardType, cardNo);
            clearViews();
            loadInpatientRecord();
        }
    }

    private void showCardInfo(String name, int cardType, String cardNo) {
        nameView.setText(name + "");
        cardNumView.setText(
                CommonUtils.categoryLabel(cardType) + " " + cardNo);
    }

    /**
     * Resets every stay field before a reload: amounts show "--", texts become empty, the card tip
     * is hidden and the fee list gets an empty adapter.
     */
    private void clearViews() {
        reserveIdView.setText("");
        hospitalNameView.setText("");
        departmentView.setText("");
        whereView.setText("");
        bedNumView.setText("");
        illnessView.setText("");
        inHospitalDateView.setText("");
        outHospitalDateView.setText("");
        remainCountView.setText("--");
        allCountView.setText("--");
        feeCountView.setText("--");
        cardTipLayout.setVisibility(View.GONE);
        showDailyFees(new ArrayList<CategoryGroup>());
    }

    /**
     * Shows one row per day with its date and "¥" followed by the formatted price. The adapter
     * keeps its own list, filled from the groups given to the constructor.
     */
    private static class FeeAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<CategoryGroup> items = new ArrayList<>();

        Context context;

        public FeeAdapter(Context context, List<CategoryGroup> groups) {
            this.context = context;
            // Copies the element references into the adapter's own list, so later changes to the
            // caller's list do not change the rows.
            items.addAll(groups);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void updateItems(List<CategoryGroup> groups) {
            items.clear();
            items.addAll(groups);
            notifyDataSetChanged();
        }

        @Override public int getCount() {
            return items.size();
        }

        @Override public Object getItem(int position) {
            return items.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Standard view-holder reuse: a row is inflated only when no recycled view is given, and
         * its TextViews are cached in the tag.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            FeeViewHolder holder;
            if (convertView == null) {
                holder = new FeeViewHolder();
                convertView = inflater.inflate(R.layout.list_item_fee, null);
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                holder.feeView = (TextView) convertView.findViewById(R.id.tv_fee_count);
                convertView.setTag(holder);
            } else {
                holder = (FeeViewHolder) convertView.getTag();
            }

            CategoryGroup group = items.get(position);
            holder.dateView.setText(group.name);
            // Unlike the fee total, which uses the money_rmb format string, the row prefixes the
            // currency sign directly.
            holder.feeView.setText("¥" + CommonUtils.formatMoney(String.valueOf(group.price)));
            return convertView;
        }

        class FeeViewHolder {
            TextView dateView;
            TextView feeView;
        }
    }

    /**
     * Opens the bill details for the tapped day. The group's name, which is its date, is converted
     * by CommonUtils.parseDateMonthZeroBased, and the hospital key is empty when no hospital is
     * set. family is read without a null check; rows exist only after a stay loaded, and loading
     * one needs a cached member.
     */
    @Override @Instrumented public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        CategoryGroup group= (CategoryGroup) parent.getAdapter().getItem(position);
        Hospital hospital = HospitalHolder.getInstance().hospital;

        String hospitalKey = hospital == null ? "" : hospital.pkregHospitalId;

        final String buscard = TextUtils.isEmpty(family.mobile) ? "" : family.mobile;

        Intent intent = new Intent(this, OutPatientDetailInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_family_id", family.familyId);
        intent.putExtra("extra_card_no", cardNo);
        intent.putExtra("extra_hospital_key", hospitalKey);
        intent.putExtra("date", CommonUtils.parseDateMonthZeroBased(group.name));
        intent.putExtra("label", getString(R.string.inpatient_detail));
        intent.putExtra("phoneNum", buscard);
        intent.putExtra("riId", familyId + "");
        intent.putExtra("isFinish", true);
        startActivityForResult(intent, REQUEST_OUT_PATIENT);
    }
}
