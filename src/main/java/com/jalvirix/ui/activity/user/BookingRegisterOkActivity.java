/*
 * Shows a confirmation screen for a hospital registration, either same-day or appointment, built
 * from a String array passed in the launching Intent. It lets the user pick the patient and an
 * attendance card, then either hands off to TodayRegistrationActivity or submits the appointment
 * through HospitalApi. onCreate binds the views and loads the current family member from the local
 * cache; fillData then reads the extras that every later step depends on (params, label,
 * scheduleId, regPayType). Patient, card and real-name results come back through onActivityResult,
 * which updates the shared family, cardNo and cardType fields that onClick reads later. A
 * successful submission opens MyRegisterDetailActivity with a MyRegisterHospitalEntity built from
 * the displayed texts and closes this screen.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.PrefsHelper;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.activity.user.registration.MyRegisterDetailActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

public class BookingRegisterOkActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "BookingRegisterOkActivity";
    /**
     * Request code for SelectiPatientToRealName2Activity; its result replaces family and position
     * and saves the chosen family id in PrefsHelper.
     */
    protected static final int REQUEST_SELECT_PATIENT = 102;
    private static final int REQUEST_CARD_WITH_FAMILY = 1001;
    /**
     * Request code for MyCardActivity; its result fills cardNo and cardType, whether the list was
     * opened from the card row or after real-name verification.
     */
    private static final int REQUEST_CHOOSE_CARD = 1002;
    /**
     * Sent as regType. The submit path sets it to 0, and the today path sets it to 1 or 0
     * depending on the label.
     */
    private int regType;
    /**
     * Parsed from the normalized params[3] in fillData, so an empty, "null" or "0" fee gives 0.0.
     * It is forwarded as pay_sum and used for bsregisterfee.
     */
    private double paySum;
    /**
     * Null until a card is chosen, and reset to null when the patient changes;
     * openTodayRegistration stops while it is empty.
     */
    private String cardNo;
    private String extraFamilyId;
    /**
     * The currently selected family member, looked up through CacheEntityDao. Null means no
     * patient is selected, which blocks both card choice and confirmation.
     */
    protected FamilyMember family;
    private HospitalApi registerApi = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);
    /**
     * Overwritten from the "label" extra in fillData and may become null there; compare it only
     * through isLabel, which treats null as no match.
     */
    private String label = "";
    private int regPayType = 0; // 是否为当日支付
    /**
     * Starts as "0" and is replaced by the card_type returned from MyCardActivity. It is sent both
     * to TodayRegistrationActivity and to submitAppointment.
     */
    private String cardType = "0";
    private String scheduleId = "";

    /**
     * The text after the leading half-day digit of params[7]. It is shown in regTimeText and sent
     * as worklevelid.
     */
    String regTimeSuffix;
    private TextView nameText;
    private TextView hospitalNameText;//医院
    private TextView departmentNameText;//科室
    private TextView doctorNameText;
    private TextView doctorRankText;//职称
    private TextView regDateText;
    private TextView regTimeText;
    private TextView isExpertText;
    private TextView menzhenPayText;//门诊费
    private TextView zhuanjiaPayText;//专家费
    private TextView guahaoPayText;//挂号费
    private TextView sumPayText;//挂号总计
    private TextView cardText; // 选择就诊卡
    private LinearLayout chooseCardLayout;

    private TextView confirmText; // 确认按钮文字说明
    /**
     * Array from the "params" extra, which must have at least 16 entries. Indexes used: 0 hospital
     * id, 2 doctor id, 3 to 5 fees, 6 date, 7 half-day digit plus time, 8 expert flag, 9 and 10
     * notices, 11 doctor name, 12 rank, 13 hospital, 14 department, 15 doctor photo.
     */
    String[] params;
    /**
     * Returned by patient selection and passed back as "extra" the next time the selector opens.
     */
    private String position;
    int selectedFamilyId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initViews must bind the TextViews before fillData writes into them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bookingregisterok);
        CommonUtils.bindBackButton(this);
        initViews();
        fillData();
    }

    private void initViews() {
        nameText = (TextView) findViewById(R.id.edt_name);
        // The first patient is whatever family id PrefsHelper has stored; if no cached entry
        // matches, family stays null and the name stays blank.
        family = CacheEntityDao.findCacheEntity(BookingRegisterOkActivity.this, "familyid="
                + PrefsHelper.getFamilyId(this), null, false);
        hospitalNameText = (TextView) findViewById(R.id.tv_hospitalName);
        departmentNameText = (TextView) findViewById(R.id.tv_departmentName);
        doctorNameText = (TextView) findViewById(R.id.tv_doctorName);
        doctorRankText = (TextView) findViewById(R.id.tv_doctorRank);
        regDateText = (TextView) findViewById(R.id.tv_regDate);
        regTimeText = (TextView) findViewById(R.id.tv_regTime);
        isExpertText = (TextView) findViewById(R.id.tv_isExpert);

        menzhenPayText = (TextView) findViewById(R.id.menzhenpay);
        zhuanjiaPayText = (TextView) findViewById(R.id.zhuanjiapay);
        guahaoPayText = (TextView) findViewById(R.id.guahaopay);
        sumPayText = (TextView) findViewById(R.id.sumpay);
        chooseCardLayout = (LinearLayout) findViewById(R.id.choosecard);
        cardText = (TextView) findViewById(R.id.edt_chooseAttendanceCard);
        confirmText = (TextView) findViewById(R.id.textView2);
        if (family != null) {
            nameText.setText(family.name);
        }

        chooseCardLayout.setOnClickListener(this);
        findViewById(R.id.tv_bookingRegisterNotice).setOnClickListener(this);
        findViewById(R.id.layout_name).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    private void fillData() {
        // Precondition: the launching Intent carries a non-null "params" array, or the indexing
        // below throws.
        params = getIntent().getStringArrayExtra("params");
        label = getIntent().getStringExtra("label");
        scheduleId = getIntent().getStringExtra("scheduleId");
        regPayType = getIntent().getIntExtra("regPayType", 0);
        String regfee = params[3];
        String jcfee = params[4];
        String zhuanjiafee = params[5];


        // Each fee is normalized to "0.00" when it is empty, the literal "null" or "0"; for
        // example, a jcfee of "null" is displayed as formatMoney("0.00").
        String m_regfee = TextUtils.isEmpty(regfee) || regfee.equals("null") || regfee.equals("0") ? "0.00" : regfee;
        String m_jcfee = TextUtils.isEmpty(jcfee) || jcfee.equals("null") || jcfee.equals("0") ? "0.00" : jcfee;
        String m_zhuanjiafee = TextUtils.isEmpty(zhuanjiafee) || zhuanjiafee.equals("null") || zhuanjiafee.equals("0") ? "0.00" : zhuanjiafee;


        menzhenPayText.setText(String.format(getString(R.string.money_rmb), CommonUtils.formatMoney(m_jcfee)));
        zhuanjiaPayText.setText(String.format(getString(R.string.money_rmb), CommonUtils.formatMoney(m_zhuanjiafee)));
        // Both the registration-fee line and the total display params[3], while paySum holds the
        // same fee as a number: "15" gives 15.0.
        this.guahaoPayText.setText(String.format(getString(R.string.money_rmb), CommonUtils.formatMoney(params[3])));
        paySum = Double.parseDouble(m_regfee);//总计,在 TodayRegistration 界面显示该数字
        sumPayText.setText(String.format(getString(R.string.money_rmb), CommonUtils.formatMoney(params[3])));

        // Both branches make the card row visible; the label only decides the button text and, for
        // same-day, the payment-way tip.
        if (isLabel(getString(R.string.today_registration))) {
            confirmText.setText("确认当日挂号");
            chooseCardLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_pay_way)).setText(R.string.pay_way_tip);
        } else {
            chooseCardLayout.setVisibility(View.VISIBLE);
            confirmText.setText("确认预约挂号");
        }
        hospitalNameText.setText(params[13]);
        departmentNameText.setText(params[14]);
        doctorNameText.setText(params[11]);
        doctorRankText.setText(params[12]);
        regDateText.setText(params[6].replace('/', '-'));
        // params[7] must be non-empty. Its first character selects the half day and the rest is
        // regTimeSuffix: "1" followed by T shows "上午T", and any other first character shows "下午T".
        regTimeSuffix = params[7].substring(1, params[7].length());
        regTimeText.setText(params[7].substring(0, 1).equals("1") ? "上午" + regTimeSuffix : "下午" + regTimeSuffix);
        // Only the exact string "true" marks an expert clinic; anything else, including "True",
        // shows the general clinic text.
        isExpertText.setText(params[8].equals("true") ? "专家门诊" : "普通门诊");
    }

    protected void openSelectPatient() {
        // Passes the previous position and a label matching the current mode (today registration
        // or bookingRegisterOk); the reply arrives as REQUEST_SELECT_PATIENT.
        Intent intent = new Intent(BookingRegisterOkActivity.this, SelectiPatientToRealName2Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", position);
        if (isLabel(getString(R.string.today_registration))) {
            intent.putExtra("label", getString(R.string.today_registration));
        } else {
            intent.putExtra("label", getString(R.string.bookingRegisterOk));
        }
        startActivityForResult(intent, REQUEST_SELECT_PATIENT);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        Intent intent;
        switch (v.getId()) {
            case R.id.choosecard:
                // Card choice needs a shown name and a loaded family. A member with isRealName 0
                // goes to RealName2Activity with request 1007 first, and that result opens the
                // card list itself.
                if (!TextUtils.isEmpty(nameText.getText().toString()) && family != null) {
                    if (family.isRealName == 0) {
                        ToastUtils.showToastText(BookingRegisterOkActivity.this, "当日挂号需要进行实名认证。", Toast.LENGTH_SHORT);
                        Intent i2 = new Intent(this, RealName2Activity.class);
                        i2.putExtra("name", family.name);
                        // This path sends the id as the String extra "extra", while the confirm
                        // path below sends it as the int extra "fid".
                        i2.putExtra("extra",family.familyId+"");
                        i2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(i2, 1007);
                    } else {
                        intent = new Intent(BookingRegisterOkActivity.this, MyCardActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (isLabel(getString(R.string.today_registration))) {
                            intent.putExtra("label", getString(R.string.today_registration));
                        } else {
                            intent.putExtra("label", getString(R.string.order_registration));
                        }
                        intent.putExtra("extra", String.valueOf(family.familyId));
                        startActivityForResult(intent, REQUEST_CHOOSE_CARD);
                    }

                } else {
                    ToastUtils.showToastText(BookingRegisterOkActivity.this, "请先选择就诊人", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.layout_name:
                // Changing the patient clears the shown card, because a card belongs to one family
                // member. cardNo is cleared as well, so a later booking does not carry the
                // previous patient's card.
                cardText.setText("");
                cardNo = null;
                openSelectPatient();
                break;
            case R.id.btn_confirm:
                LogManager.logVerbose(TAG, "点击了确认挂号");
                // Checks run in order: patient chosen, card chosen (same-day label only), network,
                // then real-name status; each failure shows a toast and stops.
                if (CommonUtils.isBlank(nameText.getText()) || family == null) {
                    ToastUtils.showToastText(BookingRegisterOkActivity.this, "请先选择就诊人", Toast.LENGTH_SHORT);
                    break;
                } else if (isLabel(getString(R.string.today_registration)) && CommonUtils.isBlank(cardText.getText())) {
                    ToastUtils.showToastText(BookingRegisterOkActivity.this, "请先选择就诊卡", Toast.LENGTH_SHORT);
                    break;
                }

                if (!NetworkUtils.isNetworkConnected(this)) {
                    ToastUtils.showToastRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    break;
                }
                // isRealName 0 sends the user to verification and 1 continues; any other value
                // does nothing.
                if (family.isRealName == 0) {
                    LogManager.logDebug(TAG, "预约挂号需要进行实名认证");
                    ToastUtils.showToastText(BookingRegisterOkActivity.this, "预约挂号需要进行实名认证。",
                            Toast.LENGTH_SHORT);
                    Intent i2 = new Intent(this, RealName2Activity.class);
                    i2.putExtra("name", family.name);
                    i2.putExtra("fid", family.familyId);
                    i2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(i2, 1007);
                } else if (family.isRealName == 1) {
                    LogManager.logDebug(TAG, "请求确认预约接口");
                    // regPayType 1 goes through TodayRegistrationActivity for both labels, with
                    // isTodayPay true only for the same-day label; otherwise the appointment is
                    // submitted here with regType 0.
                    if (regPayType == 1) { // 是否为当日支付
                        if (isLabel(getString(R.string.today_registration))) {
                            regType = 1;
                            openTodayRegistration(family.familyId, true);
                        } else {
                            regType = 0;
                            openTodayRegistration(family.familyId, false);
                        }
                    } else {
                        showLoadingDialog(this);
                        regType = 0;
                        // Arguments: params[2] as doctor id, the half-day digit of params[7] as
                        // ampm, the date with '/' replaced by '-', and regTimeSuffix as
                        // worklevelid. The loading dialog shown just before is dismissed in both
                        // callbacks.
                        confirmRegistration("" + family.familyId, params[2], params[7].substring(0, 1),
                                params[6].replace('/', '-'), regTimeSuffix, regType, cardNo, cardType);
                    }
                }
                break;
            case R.id.tv_bookingRegisterNotice://注意事项
                intent = new Intent(BookingRegisterOkActivity.this, BookingRegisterGuildlineActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("hospitalnotice", params[9]);
                startActivity(intent);
                break;
        }
    }

    private boolean isLabel(String text) {
        // Null-tolerant equality test of the launch label against text.
        return label == null ? false : label.equals(text);
    }

    /**
     * 进入当日挂号
     */
    private void openTodayRegistration(int familyId, boolean isTodayPay) {
        // Requires a chosen card even under the appointment label, because the confirm button
        // checks the card only for same-day.
        if (TextUtils.isEmpty(cardNo)) {
            ToastUtils.showToastText(BookingRegisterOkActivity.this, "请选择卡号", Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(this, TodayRegistrationActivity.class);
        intent.putExtra("params", params);
        intent.putExtra("attendancecard", cardNo);
        intent.putExtra("fid", familyId);
        intent.putExtra("pay_sum", paySum);
        intent.putExtra("isTodayPay", isTodayPay);
        intent.putExtra("cardType", cardType);
        intent.putExtra("scheduleId", scheduleId);
        // Request 101: a RESULT_OK reply makes this screen return RESULT_OK to its caller and
        // finish.
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful TodayRegistrationActivity result is passed straight up; every other reply
        // is dispatched by request code.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else {
            switch (requestCode) {
                case REQUEST_SELECT_PATIENT:
                    if (data != null) {
                        // fid defaults to -1 when missing, and that value is still saved and
                        // looked up; the name changes only when a cached member is found.
                        int fid = data.getIntExtra("fid", -1);
                        selectedFamilyId = fid;
                        position = data.getStringExtra("position");
                        PrefsHelper.saveFamilyId(this, "" + fid);

                        family = CacheEntityDao.findCacheEntity(this,
                                "familyid=" + fid, null, false);

                        if (family != null) {
                            nameText.setText(family.name);
                        }

                    }
                    break;
                case REQUEST_CARD_WITH_FAMILY:
                    if (data != null) {
                        cardNo = data.getStringExtra("extra_card_no");

                        // Both values come from the returned extras; the posted Runnable reads the
                        // fields, so it sees the values set here.
                        extraFamilyId = data.getStringExtra("extra_family_id");

                        // The UI update is posted through mainHandler, so it runs after
                        // onActivityResult returns, using the cardNo and extraFamilyId values set
                        // just above.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cardText.setText(cardNo);
                                String family_id = "familyid=" + extraFamilyId;
                                family = CacheEntityDao.findCacheEntity(BookingRegisterOkActivity.this,
                                        family_id, null, false);
                                if (family != null) {
                                    nameText.setText(family.name);
                                }
                            }
                        });

                    }
                    break;
                case REQUEST_CHOOSE_CARD: // 选择就诊卡
                    if (data != null) {
                        cardNo = data.getStringExtra("card_no");
                        cardType = data.getStringExtra("card_type");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cardText.setText(cardNo);
                            }
                        });
                    }
                    break;
                // Verification result: the member is reloaded (with fid quoted in the where
                // clause), marked isRealName 1 with the returned cid, and both columns are written
                // to the cache. The card list then opens with REQUEST_CHOOSE_CARD, so card choice
                // continues without another tap.
                case 1007:
                    dismissLoadingDialog();
                    if (data != null) {
                        LogManager.logDebug(TAG, "onActivityResult2执行了");
                        String fid = data.getStringExtra("fid");
                        String cid = data.getStringExtra("shenfenzhengid");
                        family = CacheEntityDao.findCacheEntity(BookingRegisterOkActivity.this, "familyid=" + "'" + fid
                                + "'", null, false);
                        if (family != null) {
                            family.cid = cid;
                            family.isRealName = 1;
                            CacheEntityDao
                                    .updateCacheEntity(BookingRegisterOkActivity.this, family, "cid", "isrealname");
                            Intent intent = new Intent(BookingRegisterOkActivity.this, MyCardActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            if (isLabel(getString(R.string.today_registration))) {
                                intent.putExtra("label", getString(R.string.today_registration));
                            } else {
                                intent.putExtra("label", getString(R.string.order_registration));
                            }
                            intent.putExtra("extra", String.valueOf(family.familyId));
                            startActivityForResult(intent, REQUEST_CHOOSE_CARD);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 确认预约
     */
    public void confirmRegistration(final String familyId, String doctorid, String ampm, final String regdate,
                                    final String worklevelid, final int regType, String cardNo, String cardType) {
        // Sends the booking together with the scheduleId field; the cardNo and cardType parameters
        // shadow the fields of the same names.
        registerApi.submitAppointment(this, familyId, doctorid, ampm, regdate,
                worklevelid, regType, scheduleId, cardNo,
                cardType, new HttpHelper.HttpCallback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        dismissLoadingDialog();
                        // The body is read once here and reused by both the success branch and the
                        // error branch.
                        String resultString = response.body().string();
                        LogManager.logVerbose(TAG, "确认预约返回码为" + response.code());
                        // Success needs an HTTP 2xx and a status that JsonParseUtil.isStatusOk
                        // accepts; a missing "data" object then gives neither a toast nor
                        // navigation.
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(resultString)) {
                            LogManager.logVerbose(TAG, "确认预约成功");
                            JSONObject jsonObject = JsonParseUtil.parseJsonObject(resultString);
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            LogManager.logDebug(TAG, "预约单号reserveid="
                                    + (dataObject == null ? null : dataObject.optInt("reserveid")));
                            if (dataObject != null) {
                                String status = jsonObject.optString("status");
                                // The top-level status must also be exactly "0" to count as
                                // booked; other values show a failure toast.
                                if (status.equals("0")) {
                                    ToastUtils.showToastText(BookingRegisterOkActivity.this,
                                            "确认预约成功", Toast.LENGTH_SHORT);
                                    // The record for the detail screen is built from the texts
                                    // already on screen plus params entries, so it matches what
                                    // the user confirmed.
                                    MyRegisterHospitalEntity entity = new MyRegisterHospitalEntity();
                                    entity.reserveid = dataObject.optString("reserveid");

                                    entity.realname = nameText.getText().toString();
                                    entity.password = dataObject.optString("password");
                                    entity.hospitalid = params[0];
                                    entity.hospitalname = hospitalNameText.getText().toString();
                                    entity.departmentname = departmentNameText.getText().toString();
                                    entity.regdate = regDateText.getText().toString();
                                    entity.regtime = regTimeText.getText().toString();
                                    entity.doctorname = doctorNameText.getText().toString();
                                    entity.doctorrank = doctorRankText.getText().toString();
                                    entity.isexpert = isExpertText.getText().toString();
                                    entity.status = 0;
                                    entity.treatmentnotice = params[10];
                                    entity.registerfee = params[3];
                                    entity.doctorid = params[2];
                                    entity.doctorphoto = params[15];
                                    entity.regtype = regType;
                                    // The caller in onClick builds familyId from an int, so
                                    // Integer.valueOf parses it.
                                    entity.riid = Integer.valueOf(familyId);
                                    // For example, a paySum of 15.0 becomes "¥15.0".
                                    entity.bsregisterfee = String.valueOf("¥"+paySum);//总计

                                    Intent intent = new Intent(BookingRegisterOkActivity.this,
                                            MyRegisterDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("entity", entity);
                                    intent.putExtra("bundle", bundle);
                                    intent.putExtra("hide", true);
                                    intent.putExtra("cancelFlag", 1);
                                    startActivity(intent);
                                    // finish runs after the detail screen is started, removing
                                    // this confirmation from the back stack.
                                    finish();
                                } else {
                                    LogManager
                                            .logVerbose(TAG,
                                                    "1.这个接口是调通了,是第三方接口给返回的状态码;2.接口出问题预约失败");
                                    ToastUtils.showToastText(BookingRegisterOkActivity.this, "抱歉！预约失败",
                                            Toast.LENGTH_SHORT);
                                }
                            }
                        } else if (!showOfflineDialogIfNeeded(resultString)) {
                            ToastUtils.showToastText(
                                    BookingRegisterOkActivity.this,
                                    JsonParseUtil.parseJsonObject(resultString).optString("msg"),
                                    Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On a transport failure the dialog is closed and a generic check-network
                        // toast is shown.
                        dismissLoadingDialog();
                        ToastUtils.showToastText(BookingRegisterOkActivity.this, "确认预约失败，请检查网络",
                                Toast.LENGTH_SHORT);
                    }
                });
    }
}
