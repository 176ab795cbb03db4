/*
 * Lets the user bind a family member's hospital card. The screen is filled from a cached family
 * member and intent extras, requests a verification code for the displayed phone, then sends an
 * outpatient or inpatient bind request; which one is chosen by comparing the label extra with the
 * inpatient string resource. Requests are stored under tags equal to their endpoint URLs, and the
 * shared HTTP callbacks route each reply by comparing its request URL with those tags. A
 * successful bind marks the cached member and any matching local card as bound and returns
 * isbinded, card_no and fid to the caller.
 */
package com.jalvirix.ui.activity.card;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MedicalApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.AesCipher;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.VerifyCodeTimer;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 绑定门诊卡Activity
 */
public class BindPatientCardActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback {
    public static final String TAG = "BindPatientCardActivity";

    /**
     * Intent extra keys read by the getters below; a missing string extra becomes an empty string
     * and a missing family id becomes -1.
     */
    public static final String EXTRA_CARD_NO = "extra_card_no";
    public static final String EXTRA_FAMILY_ID = "extra_family_id";
    public static final String EXTRA_HOSPITAL_KEY = "extra_hospital_key";
    public static final String LABEL = "label";
    public static final String PHONE = "phone";
    public static final String EXTRA_IS_BINDED = "extra_is_binded";

    private TextView tvName;
    private TextView tvMedicalCard;
    private TextView tvSfzCard;
    private TextView tvPhone;
    private EditText etVerificationCode;
    private TextView tvVerification;

    /**
     * Countdown tied to the code button; it is created after a successful code request and
     * cancelled on reset and in onDestroy.
     */
    private VerifyCodeTimer verifyTimer;

    private TextView tvTitle;
    private TextView tvCardType;

    /**
     * Assigned in fillViews only when the cached family member is found; each inpatient/outpatient
     * choice below compares it with the inpatient string resource.
     */
    private String label;

    private int getFamilyId() {
        return getIntent().getIntExtra(EXTRA_FAMILY_ID, -1);
    }

    private String getCardNo() {
        String str = getIntent().getStringExtra(EXTRA_CARD_NO);
        if (TextUtils.isEmpty(str)) {
            str = "";
        }
        return str;
    }

    private String getPhone() {
        String str = getIntent().getStringExtra(PHONE);
        if (TextUtils.isEmpty(str)) {
            str = "";
        }
        return str;
    }

    /**
     * Matches the cached member on familyid, so with no family id extra the lookup uses familyid
     * '-1'.
     */
    private FamilyMember queryPatientCard() {
        return CacheEntityDao.findCacheEntity(BindPatientCardActivity.this, "familyid='" + getFamilyId() + "'", null, false);
    }

    private String getHospitalKey() {
        String name = getIntent().getStringExtra(EXTRA_HOSPITAL_KEY);
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        return name;
    }

    private String getLabel() {
        String label = getIntent().getStringExtra(LABEL);
        if (TextUtils.isEmpty(label)) {
            label = "";
        }
        return label;
    }

    /**
     * Each tag is an endpoint URL, used both as the key for putRequest/cancelRequest and to
     * recognise which request a callback answers, so a callback matches only when its request URL
     * string equals the tag exactly.
     */
    private String verifyCodeTag = ApiUrls.getBindCardCodeUrl;
    private String outpatientBindTag = ApiUrls.bindingCardUrl;
    private String inpatientBindTag = ApiUrls.bindingStayHospitalCardUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_patient_card);
        initViews();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvCardType = (TextView) findViewById(R.id.tv_card_type);
        tvMedicalCard = (TextView) findViewById(R.id.tv_medical_card);
        tvSfzCard = (TextView) findViewById(R.id.tv_sfz_card);
        tvPhone = (TextView) findViewById(R.id.tv_phone);

        tvVerification = (TextView) findViewById(R.id.tv_verification);
        etVerificationCode = (EditText) findViewById(R.id.tv_verification_code);

        tvVerification.setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);

        fillViews();
    }

    /**
     * The phone extra takes precedence over the cached member's mobile; e.g. an empty phone extra
     * with mobile 13812345678 displays 13812345678.
     */
    private void fillViews() {
        FamilyMember patient = queryPatientCard();
        if (patient != null) {
            label = getLabel();
            tvName.setText(patient.name);
            tvMedicalCard.setText(getCardNo());
            tvSfzCard.setText(patient.cid);
            String phone2 = getPhone();
            tvPhone.setText(TextUtils.isEmpty(phone2) ? patient.mobile : phone2);
            // Only the inpatient label changes the card type and title texts; any other label
            // keeps the layout's own texts.
            if (label.equals(getString(R.string.inpatient_detail))) {//住院
                tvCardType.setText(R.string.inpatient_card);
                tvTitle.setText(R.string.bind_in_patient_card);
            }

        }
    }

    /**
     * Goes through handler because the HTTP callbacks call it; it stops the countdown and
     * re-enables the button with its obtain-code text.
     */
    private void resetVerifyButton() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelTimer();
                tvVerification.setText(R.string.erification_code_obtain);
                tvVerification.setEnabled(true);
            }
        });
    }

    private void cancelTimer() {
        if (verifyTimer != null) {
            verifyTimer.cancel();
        }
    }

    /**
     * Posted through handler like the other view updates from callbacks; the returned timer
     * replaces the field so cancelTimer stops the latest countdown.
     */
    private void startTimer() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                verifyTimer = VerifyCodeTimer.startCountdown(tvVerification);
            }
        });
    }

    /**
     * phone arrives already AES-encrypted and URL-encoded from onClick; an earlier code request
     * under the same tag is cancelled first, and the new call is stored under that tag.
     */
    private void requestVerificationCode(String phone) {
        cancelRequest(verifyCodeTag);
        MedicalApi patientCardApi = (MedicalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);
        Call call = null;
        if (label.equals(getString(R.string.inpatient_detail))) {//住院
            call = patientCardApi.queryStayStatus(phone, "1", this);
        } else {
            call = patientCardApi.queryStayStatus(phone, "0", this);
        }
        putRequest(verifyCodeTag, call);
    }

    /**
     * Shows the loading dialog that the callbacks dismiss; the inpatient path sends the data
     * straight to confirmPatientInfo, while the outpatient path first needs a local card record to
     * supply the card type.
     */
    private void bindCard(int fid, String fName, String cardNo, String cid, String cPhone, String hospitalKey,
                          String verificatedCode) {
        showLoadingDialog(this);
        MedicalApi patientCardApi = (MedicalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.PATIENTCARD);
        if (label.equals(getString(R.string.inpatient_detail))) {//住院
            cancelRequest(inpatientBindTag);
            Call httpCall = patientCardApi.confirmPatientInfo(this, fid, fName, cardNo, cid, cPhone, hospitalKey,
                    verificatedCode, this);
            putRequest(inpatientBindTag, httpCall);
        } else {
            // Looks up the local card by family id and the SQL-escaped card number; with no such
            // record nothing is sent, so the dialog has to be dismissed here because no callback
            // will do it.
            MedicalCard medicalCard = MedicalCardDbHelper.find(this, "subjection='" + fid + "' AND cardNum="
                    + DatabaseUtils.sqlEscapeString(cardNo), null, false);
            if (medicalCard == null) {
                dismissLoadingDialog();
                ToastUtils.showToastText(this, "\u5361\u53f7\u8d44\u6599\u6709\u8bef, \u8bf7\u91cd\u65b0\u786e\u8ba4\u76f8\u5173\u5361\u8d44\u6599", Toast.LENGTH_SHORT);
            } else {
                // The card type is sent in its string form.
                String cardType = medicalCard.cardtype + "";
                cancelRequest(outpatientBindTag);
                Call httpCall = patientCardApi.bindPatientCard(this, fid, fName, cardNo, cid, cPhone, hospitalKey,
                        verificatedCode, cardType, this);
                putRequest(outpatientBindTag, httpCall);
            }
        }

    }

    /**
     * Re-reads the cached member and writes it back with isBindedCard set to 1.
     */
    private void markPatientCardBound() {
        FamilyMember patient = queryPatientCard();
        patient.isBindedCard = 1;
        CacheEntityDao.updateCacheEntity(this, patient, new String[0]);
    }

    /**
     * Narrows the local card to the active user's uid, this family id and the escaped card number;
     * if none matches, nothing is written.
     */
    private void updateLocalCardBound() {
        MedicalCard localCard = MedicalCardDbHelper.find(this, "userID='" + StatefulEntityDao.findOneActive(this).uid
                + "' AND subjection='" + getFamilyId() + "' AND cardNum=" + DatabaseUtils.sqlEscapeString(getCardNo()), null, false);
        if (localCard != null) {
            localCard.isBinded = 1;
            MedicalCardDbHelper.update(this, localCard);
        }
    }

    /**
     * Accepts 11 digits starting with 1 whose second digit is 3 to 9: 13812345678 passes, while
     * 12812345678 and 1381234567 fail.
     */
    private boolean isValidPhone(String phone) {
        return CommonUtils.matchesRegex(phone, "^1[3-9]\\d{9}$");
    }

    /**
     * card_no and fid come from the launching intent, not from the views, so the caller gets back
     * the values it passed in.
     */
    private void finishWithResult(int resultCode, int isBinded) {
        Intent data = new Intent();
        data.putExtra("isbinded", isBinded);
        data.putExtra("card_no", getCardNo());
        data.putExtra("fid", getFamilyId());
        setResult(resultCode, data);
        finish();
    }

    /**
     * Cancels outstanding requests and the countdown when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelAllRequests();
        cancelTimer();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        // Only a failed code request toasts and re-enables the code button; a failed bind request
        // is only logged after the loading dialog is closed.
        if (call.request().url().toString().equals(verifyCodeTag)) {
            ToastUtils.showToastRes(this, R.string.toast_get_verication_code_error, Toast.LENGTH_SHORT);
            resetVerifyButton();
        }
        LogManager.logDebug(TAG, " onFailure : " + call.request().url().toString());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // The body is read once into result, which then feeds the log, the JSON object and the
        // status check.
        String result = response.body().string();
        LogManager.logDebug(TAG, "\u8fd4\u56de\u5b9e\u4f53\u4e3a\uff1d" + result);
        JSONObject jo = JsonParseUtil.parseJsonObject(result);
        // Success needs both an HTTP success code and an ok status in the JSON body.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
            if (response.request().url().toString().equals(verifyCodeTag)) {
                startTimer();
            } else if (response.request().url().toString().equals(outpatientBindTag) || response.request().url().toString().equals
                    (inpatientBindTag)) {
                // optInt gives 0 when data is missing or not a number; the cached member and local
                // card are marked bound and RESULT_OK is returned either way, but the success
                // toast shows only for 1.
                int isBinded = jo.optInt("data");
                markPatientCardBound();
                updateLocalCardBound();
                if (isBinded == 1) {
                    ToastUtils.showToastText(this, "\u7ed1\u5361\u6210\u529f", Toast.LENGTH_SHORT);
                }
                finishWithResult(Activity.RESULT_OK, isBinded);
            }
        } else {
            // A failed code request re-enables the button before the offline check, so the button
            // recovers even when that check returns early.
            if (response.request().url().toString().equals(verifyCodeTag)) {
                ToastUtils.showToastRes(this, R.string.toast_get_verication_code_error, Toast.LENGTH_SHORT);
                resetVerifyButton();
            }
            if (showOfflineDialogIfNeeded(result)) {
                return;
            }
            // Prefers the server's msg; with no parsable JSON or an empty msg a fixed resource
            // text is shown.
            String msg = jo != null ? jo.optString("msg") : "";
            if (TextUtils.isEmpty(msg)) {
                ToastUtils.showToastRes(this, R.string.toast_get_verication_code_error, Toast.LENGTH_SHORT);
            } else {
                showToastStr(this, msg, true);
            }
        }
    }

    /**
     * The back key on key-up reports RESULT_CANCELED with isbinded 0, the same result as the
     * on-screen back button.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    finishWithResult(Activity.RESULT_CANCELED, 0);
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.backBtn) {
            finishWithResult(Activity.RESULT_CANCELED, 0);
        } else {
            // The phone is checked before either the code or the confirm action, so both need a
            // valid displayed phone; it is read from the view, not the intent.
            String phone = tvPhone.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                showToastRes(this, R.string.toast_please_input_phone_num, true);
            } else if (!isValidPhone(phone)) {
                showToastRes(this, R.string.toast_phone_num_input_right, true);
            } else if (v.getId() == R.id.tv_verification) {
                try {
                    // Encrypts the phone, then URL-encodes the ciphertext as UTF-8; if either step
                    // throws, the trace is printed and no request is sent.
                    requestVerificationCode(URLEncoder.encode(AesCipher.encrypt(phone), "utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (v.getId() == R.id.btn_confirm) {
                String cid = tvSfzCard.getText().toString().trim();
                String verificatedCode = etVerificationCode.getText().toString().trim();

                if (TextUtils.isEmpty(verificatedCode)) {
                    showToastRes(this, R.string.toast_input_verificated, true);
                } else if (!CommonUtils.matchesRegex(verificatedCode, "^\\d{4,16}$")) {
                    showToastRes(this, R.string.toast_verificated_code_error, true);
                } else {
                    String familyName = tvName.getText().toString().trim();
                    String hospitalKey = getHospitalKey();
                    // Name and ID number come from the displayed texts; the card number, family id
                    // and hospital key come from the intent.
                    bindCard(getFamilyId(), familyName, getCardNo(), cid, phone, hospitalKey, verificatedCode);
                }
            }

        }
    }
}
