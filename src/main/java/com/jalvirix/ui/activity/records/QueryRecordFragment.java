/*
 * Collects a patient, a hospital and one identifier to look up medical reports: a barcode, a phone
 * plus code, a medical card, an ID card or a reminder phone. The "label" argument picks the
 * layout, the fields and the checks. onCreateView picks the layout, binds the views that label
 * needs, loads the hospital named by the "hid" argument and refills the form from the last
 * CacheInfo row saved for this user and label. Every watched text change re-checks which fields
 * are filled and enables the confirm button, and picker screens report back through
 * onActivityResult under request codes 100–103, 900 and 1007. Confirming checks the input, calls
 * the inherited request methods, saves the form to CacheInfo and for most labels opens
 * ObtainRecordResultActivity; request outcomes arrive in onRequestFinished. Nearly every method
 * compares against label, so loadLabel must run before the rest.
 */
package com.jalvirix.ui.activity.records;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.CaptureActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.VerifyCodeTimer;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.CacheInfoDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.CacheInfo;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnShowListener;
import com.jalvirix.ui.adapter.FamilyAdapter;
import com.jalvirix.ui.activity.user.AddPersonActivity;
import com.jalvirix.ui.activity.user.CardManagerActivity;
import com.jalvirix.ui.activity.user.ChooseHospitalActivity;
import com.jalvirix.ui.activity.user.RealName2Activity;
import com.jalvirix.ui.activity.user.RealName2SfzActivity;
import com.jalvirix.ui.activity.user.SelectiPatientToRealName2Activity;
import com.jalvirix.ui.activity.user.deposit.ChoosePatientActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class QueryRecordFragment extends ObtainRecordFragment
        implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, OnShowListener {
    private static final String TAG15 = "QueryRecordFragment";
    /**
     * Compared with the code_type argument in initViews and with the CODE_TYPE extra returned by
     * the scanner; a match hides the barcode row and retitles the screen.
     */
    private static final String CODE_TYPE_QR = "2"; // 扫码类型--二维码查询
    /**
     * Kept so onActivityResult can hide rows of the inflated layout after a scan returns.
     */
    private View rootView;

    /**
     * Set once by loadLabel and compared everywhere: it selects the layout, the views that are
     * bound, the confirm rules and the subjection column of cached rows.
     */
    private CharSequence label;
    private CharSequence codeType;
    /**
     * Sent to the patient pickers as an extra; onActivityResult resets it to "0" after every pick.
     */
    private String position;


    private EditText barcodeEdit;
    private TextView nameText;
    private EditText phoneEdit;
    private EditText verificationEdit;
    private TextView medicalCardText;
    private TextView sfzCardText;
    private TextView hospitalText;
    private TextView verifyCodeButton;
    private Button confirmButton;
    /**
     * Family id of the chosen person, set from the cache restore, the picker result or the dialog,
     * and used to build familyid queries and as the extra for CardManagerActivity.
     */
    private int familyId;
    /**
     * Its layout params are replaced when a QR code is used, so the patient row takes the space of
     * the hidden barcode row.
     */
    private View allotWeightLayout;

    /**
     * Created together with dialog in showFamilyDialog; both stay null until the list is first
     * shown.
     */
    private FamilyAdapter familyAdapter;
    /**
     * Index into the family list used to mark the selected person; it starts at 0, and -1 means
     * the next dialog marks the last entry.
     */
    private int selectedIndex;

    private VerifyCodeTimer countDownHelper;
    /**
     * Built once on first use and reused; later opens only swap the adapter data.
     */
    private Dialog dialog;
    /**
     * Used for both RealName2SfzActivity and RealName2Activity; both results are handled by the
     * same onActivityResult case.
     */
    protected static final int REQUEST_REAL_NAME = 1007; // 去认证

    /**
     * Being static, the flag is shared by every instance of this fragment for the life of the
     * process, and only a confirmed reminder sets it to false.
     */
    private  static  boolean firstLoad=true; //这个标志就是禁止多次加载记录。

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregisterBus in onDestroy; from here on onShow may be called, which replays
        // a confirm click.
        registerBus();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
     // loadLabel must run first because initViews reads label, fromLabel and codeType, which it
     // sets; the null parent means the layout's root params are not resolved against container.
     View   rootView = inflater.inflate(getLayoutIdForLabel(loadLabel()), null);
        this.rootView = rootView;
        // The order matters: initViews binds the views and may set family, loadHospital sets
        // default hospital fields, and restoreLastRecord then reads and fills those views,
        // narrowing its cache query by family when one was set.
        initViews(rootView);
        loadHospital();
        restoreLastRecord();
        return rootView;
    }

    /**
     * 动态对应该fragment的布局
     */
    private int getLayoutIdForLabel(CharSequence label) {
        // Any label that matches none of the six strings leaves 0, including the empty label
        // loadLabel returns when there are no arguments.
        int layoutId = 0;
        if (label.equals(getString(R.string.report_scan))) {
            layoutId = R.layout.fragment_scan_record;
        } else if (label.equals(getString(R.string.report_phone_scan))) {
            layoutId = R.layout.fragment_phone_record;
        } else if (label.equals(getString(R.string.report_medical_card))) {
            layoutId = R.layout.fragment_medical_record;
        } else if (label.equals(getString(R.string.report_sfz_card))) {
            layoutId = R.layout.fragment_sfz_record;
        } else if (label.equals(getString(R.string.report_remaind))) {
            layoutId = R.layout.fragment_remaind_record;
        }  else if (label.equals(getString(R.string.medical_report))) {
            layoutId = R.layout.fragment_medical_report;
        }
        return layoutId;
    }

    private CharSequence loadLabel() {
        // Reads label, extra and code_type from the arguments; extra holds the barcode for the
        // scan label and a family id for the reminder label (used at the familyid lookup in
        // initViews).
        Bundle data = getArguments();
        CharSequence label = "";
        if (data != null) {
            label = data.getCharSequence("label");
            fromLabel = data.getCharSequence("extra");
            codeType = data.getCharSequence("code_type"); // 扫码类型
            if(label !=null && label.equals(getString(R.string.report_remaind))) {
                LogManager.logDebug(TAG15, "1病历页切换就诊人后传过来的fid==" + fromLabel);
            }
        }
        this.label = label;
        return label;
    }

    private CharSequence getFrom() {
        Bundle data = getArguments();
        // Without arguments this yields ""; startResultActivity and request 103 compare the result
        // with "AddPersonActivity".
        return  data != null ? data.getCharSequence("from") : "";
    }

    private void loadHospital() {
       // getInt gives 0 when "hid" is absent; only a hospital row with status 1 is used, and its
       // name goes to patientId and its code to cardNo, the same pairing used by requests 102 and
       // 900, by the restore and by saveCacheInfo.
       int hid =  getArguments().getInt("hid");
        Hospital hospital = HospitalDao.findHospital(getContext(),
                "hid='" + hid + "' AND status='" + 1 + "'",
                null,
                false);
        if (hospital != null) {
            patientId = hospital.name;
            cardNo = hospital.code;
        }
    }

    private void restoreLastRecord() {
        // Passing -1 drops the hospital filter; when family is still null the query also has no
        // personId, so it can match a row for any person under this user and label.
        CacheInfo cacheInfo = queryCacheInfo(-1);
        if (cacheInfo != null) {
            LogManager.logDebug(TAG15, "上一次的记录cacheInfo=" + cacheInfo);
            // personId must be an integer string here, or parseInt throws NumberFormatException.
            familyId = Integer.parseInt(cacheInfo.personId);
            String familyid = cacheInfo.personId;

            String condition = "familyid=" + familyid;
            FamilyMember familyMember = CacheEntityDao.findCacheEntity(getActivity(), condition, null, false);
            if (familyMember != null) {
                family = familyMember;
            }
            // Only the scan label restores the hospital from the cache; other labels keep what
            // loadHospital set.
            if (label.equals(getString(R.string.report_scan))) {
                cardNo = cacheInfo.hospitalCode;
                patientId = cacheInfo.hospitalName;
                hospitalText.setText(cacheInfo.hospitalName);
            }
            // A cached person id with no matching family row leaves the name empty, which keeps
            // confirm disabled through afterTextChanged.
            nameText.setText(familyMember == null ? "" : familyMember.name);
            phoneEdit.setText(cacheInfo.phoneNum);
            if (isLabel(getString(R.string.report_medical_card))) { // 判断是否是就诊卡,将上一次信息填入表单
                int hid = getArguments().getInt("hid");
                LogManager.logDebug(TAG15, "hid=" + hid);
                // Second lookup restricted to the current hospital; family was just set from the
                // cached person if found, so this query also filters by that personId.
                CacheInfo cacheInfo1 = queryCacheInfo(hid);
                LogManager.logDebug(TAG15, "cacheInfo1=" + cacheInfo1);
                if (cacheInfo1 == null) {
                    return;
                }
                medicalCardText.setText(cacheInfo1.medicalCardNum);
                String name = nameText.getText().toString();
                String medicalCard = medicalCardText.getText().toString();
                // medicalCardText has no text watcher, so the confirm button is enabled by hand
                // here instead of through afterTextChanged.
                if (!CommonUtils.isBlank(name) && !CommonUtils.isBlank(medicalCard)) {
                    confirmButton.setEnabled(true);
                }
            }
            if (isLabel(getString(R.string.report_sfz_card))) { // 判断是否是身份证,将上一次信息填入表单
                // Uses the ID number stored in the first cached row, not the one on the family
                // record.
                sfzCardText.setText(cacheInfo.cid);
                String name = nameText.getText().toString();
                String sfz = sfzCardText.getText().toString();
                if (!CommonUtils.isBlank(name) && !CommonUtils.isBlank(sfz)) {
                    confirmButton.setEnabled(true);
                }
            }
        } // 判断上一次的记录

    }

    /**
     * Binds the views common to every layout, then the extra views only the current label's layout
     * has; afterTextChanged and the click handlers rely on those extra fields being bound only for
     * their own label.
     */
    private void initViews(View rootView) {
        LinearLayout mLayout = (LinearLayout) rootView.findViewById(R.id.layout_medical);
        nameText = (TextView) rootView.findViewById(R.id.edt_name);
        hospitalText = (TextView) rootView.findViewById(R.id.edt_hospital);
        phoneEdit = (EditText) rootView.findViewById(R.id.edt_phone);
        // The phone field starts with the active account's number. getUserEntity never returns
        // null, so with no active account the field gets that empty account's mobile value.
        phoneEdit.setText(getUserEntity().mobile);

        barcodeEdit = (EditText) rootView.findViewById(R.id.edt_barcode);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);

        rootView.findViewById(R.id.btn_barcode).setOnClickListener(this);
        rootView.findViewById(R.id.layout_name).setOnClickListener(this);
        rootView.findViewById(R.id.layout_barcode).setOnClickListener(this);
        allotWeightLayout = rootView.findViewById(R.id.layout_allotWeight);
        rootView.findViewById(R.id.layout_phone).setOnClickListener(this);
        rootView.findViewById(R.id.layout_hospital).setOnClickListener(this);

        // Watchers are added before barcodeEdit is filled below, so that fill runs
        // afterTextChanged; for the scan label it reads only views already bound.
        barcodeEdit.addTextChangedListener(this);
        nameText.addTextChangedListener(this);
        hospitalText.addTextChangedListener(this);
        barcodeEdit.addTextChangedListener(this);
        if (label.equals(getString(R.string.report_scan))) { // 条码/二维码
            barcodeEdit.setText(fromLabel);
            LogManager.logDebug(TAG15, "initViews里条码/二维码=" + fromLabel);
            // codeType can be null when the argument is missing; TextUtils.isEmpty covers null as
            // well as "".
            if(!TextUtils.isEmpty(codeType)) {
                if (codeType.equals(CODE_TYPE_QR)) { // 二维码
                    LogManager.logDebug(TAG15, "initViews里二维码=" + fromLabel);
                    ((TextView)getActivity().findViewById(R.id.title)).setText("二维码查报告");
                    rootView.findViewById(R.id.layout_barcode).setVisibility(View.GONE);
                    rootView.findViewById(R.id.goneView1).setVisibility(View.GONE);
                    rootView.findViewById(R.id.goneView2).setVisibility(View.GONE);
                    //修改了就诊人的边距
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.8f);
                    // Height 0 with weight 0.8 lets the weight set the row height, and the
                    // 80-pixel top margin fills the space left by the hidden rows.
                    params.setMargins(0,80,0,0);
                    allotWeightLayout.setLayoutParams(params);
                }
            }
        }
        if (label.equals(getString(R.string.report_phone_scan))) { // 手机号扫描。。。
            // verificationEdit is bound only for this label and the medical report label, and only
            // those labels' branches read it.
            verificationEdit = (EditText) rootView.findViewById(R.id.edt_erification);
            verificationEdit.addTextChangedListener(this);
            verifyCodeButton = (TextView) rootView.findViewById(R.id.tv_erification);
            verifyCodeButton.setOnClickListener(this);
        }
        if (label.equals(getString(R.string.report_medical_card))) { // 就诊卡
            mLayout.setOnClickListener(this);
            // medicalCardText is bound only for the medical card label; every other read of it
            // sits behind the same label check.
            medicalCardText = (TextView) rootView.findViewById(R.id.edt_medical_card);
        }
        if (label.equals(getString(R.string.report_sfz_card))) {
            rootView.findViewById(R.id.layout_sfz).setOnClickListener(this);
            // sfzCardText likewise exists only for the ID card label.
            sfzCardText = (TextView) rootView.findViewById(R.id.edt_sfz_card);
        }
        if (label.equals(getString(R.string.medical_report))) {
            verificationEdit = (EditText) rootView.findViewById(R.id.edt_erification);
            verificationEdit.addTextChangedListener(this);
            verifyCodeButton = (TextView) rootView.findViewById(R.id.tv_erification);
            verifyCodeButton.setOnClickListener(this);
        }
        if (label.equals(getString(R.string.report_remaind))) {
            phoneEdit.setText(getUserEntity().mobile);
        }
        // Applies the family id passed in extra only while firstLoad is still true, so after a
        // reminder is confirmed later instances keep the restored person.
        if(label.equals(getString(R.string.report_remaind))&&firstLoad){    //就诊记录
            LogManager.logDebug(TAG15, "2病历页切换就诊人后传过来的fid==" + fromLabel);
            // fromLabel is quoted through quoteLiteral, so a quote inside the id is doubled rather
            // than ending the literal.
            FamilyMember familyMember = CacheEntityDao.findCacheEntity(getActivity(),
                    "familyid=" + quoteLiteral(fromLabel),
                    null,
                    false);

            if (familyMember != null) {     //切换就诊人之后更新就诊人的信息。
                family = familyMember;
                nameText.setText(familyMember.name);
            }
        }

        // Added last on purpose: phoneEdit is filled earlier, and firing afterTextChanged then
        // would, for the phone scan and medical report labels, read verificationEdit before it is
        // bound.
        phoneEdit.addTextChangedListener(this);
        rootView.findViewById(R.id.btn_barcode).setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Re-evaluates the whole form after any watched field changes, whichever one it was; s is
        // not read.
        boolean isBarcodeInput = !TextUtils.isEmpty(barcodeEdit.getText());
        boolean isNameInput = !TextUtils.isEmpty(nameText.getText());
        boolean isPhoneInput = !TextUtils.isEmpty(phoneEdit.getText());

        boolean hasInputAll = false;
        // Example: scan label with barcode "ABC", a hospital chosen and an empty name gives true,
        // true, false, so the button stays disabled; the phone is not required for this label.
        if (label.equals(getString(R.string.report_scan))) { // 条码 / 二维码
            boolean isHospitalInput = !TextUtils.isEmpty(hospitalText.getText());
            hasInputAll = isBarcodeInput && isHospitalInput && isNameInput;
        } else if (label.equals(getString(R.string.report_phone_scan))) { // 手机号扫描
            boolean isVerification = !TextUtils.isEmpty(verificationEdit.getText());
            hasInputAll = isNameInput && isPhoneInput && isVerification;
        } else if (label.equals(getString(R.string.report_medical_card))) { // 就诊卡
            boolean isMedicalCard = !TextUtils.isEmpty(medicalCardText.getText().toString());
            hasInputAll = isNameInput && isMedicalCard;
        }else if (label.equals(getString(R.string.report_sfz_card))) { // 身份证
            boolean isMedicalCard = !TextUtils.isEmpty(sfzCardText.getText().toString());
            hasInputAll = isNameInput && isMedicalCard;
        } else if (label.equals(getString(R.string.report_remaind))) { // 设置提醒
            // The reminder needs only a person and a phone; any label not listed leaves
            // hasInputAll false.
            hasInputAll = isNameInput && isPhoneInput;
        }  else if (label.equals(getString(R.string.medical_report))) {
            boolean isVerification = !TextUtils.isEmpty(verificationEdit.getText());
            hasInputAll = isNameInput && isPhoneInput && isVerification;
        }


        confirmButton.setEnabled(hasInputAll); // 按钮确认按钮状态
    }

    private boolean isLabel(String name) {
        return label.equals(name);
    }

    /**
     * Safe to call before any countdown has started, since the helper is then null.
     */
    private void cancelCountDown() {
        if (countDownHelper != null) {
            countDownHelper.cancel();
        }
    }

    /**
     * The timer is created inside a posted runnable, so it starts only when the handler runs it;
     * onDestroy clears pending runnables.
     */
    private void startCountDown() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                countDownHelper = VerifyCodeTimer.startCountdown(verifyCodeButton);
            }
        });
    }

    /**
     * Cancels the running timer and restores the "obtain code" text so the user can request
     * another code.
     */
    private void resetVerifyButton() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelCountDown();
                verifyCodeButton.setText(R.string.erification_code_obtain);
                verifyCodeButton.setEnabled(true);
            }
        });
    } // 重置验证码码状态

    /**
     * Clears only the field tied to the current label; the ID card and medical report labels have
     * no branch and keep their input. scanMode is not read.
     */
    private void clearInputForLabel(String scanMode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelCountDown();
                if (isLabel(getString(R.string.report_scan))) { // 扫描条形码
                    barcodeEdit.setText("");

                } else if (isLabel(getString(R.string.report_phone_scan))) { //手机号扫描
                    verificationEdit.setText("");

                } else if (isLabel(getString(R.string.report_medical_card))) { // 就诊卡
                    medicalCardText.setText("");

                } else if (isLabel(getString(R.string.report_remaind))) { // 设置提醒
                    phoneEdit.setText("");
                }
            }
        });
    } // 清除输入内容

    /**
     * Carries the current label to the started screen; used with request 100 for the scanner and
     * 101 for adding a person, both handled in onActivityResult.
     */
    protected void startPickActivity(Class clz, int rquestCode) {
        Intent intent = new Intent(getActivity(), clz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 如果栈顶活动是其活动，则重用
        intent.putExtra("label", label);
        startActivityForResult(intent, rquestCode);
    }

    /**
     * The picked hospital comes back as request 102, where its hid is looked up in the hospital
     * table.
     */
    protected void startChooseHospital(String position, int requestCode) {
        Intent intent = new Intent(getActivity(), ChooseHospitalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 如果栈顶活动是其活动，则重用
        intent.putExtra("label", getString(R.string.pick_hospital));
        intent.putExtra("extra", position);
        startActivityForResult(intent, requestCode);
    }

    protected void startChoosePatient() {
        Intent intent;
        // Medical card and medical report labels pick through SelectiPatientToRealName2Activity;
        // others use ChoosePatientActivity, with position under a different extra key. Both return
        // under request 101.
        if (label.equals(getString(R.string.report_medical_card)) || label.equals(getString(R.string.medical_report))) {
            intent = new Intent(getActivity(), SelectiPatientToRealName2Activity.class);
            intent.putExtra("label", label);
            intent.putExtra("extra", position);
        } else {
            intent = new Intent(getActivity(), ChoosePatientActivity.class);
            intent.putExtra("extra_position", position);
        }
        int rquestCode = 101;
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 如果栈顶活动是其活动，则重用
        startActivityForResult(intent, rquestCode);
    }

    private void showFamilyDialog() {
        // Lists the family members of the account with state 0; if there is none, the condition
        // stays empty.
        UserAccount userAccount = StatefulEntityDao.findOne(getActivity(), "state=0", null, false);
        String condition = "";
        if(userAccount != null) {
            condition = "userID=" + userAccount.uid;
        }
        List<FamilyMember> plist = CacheEntityDao.findCacheEntityList(getActivity(), condition, "isregbyself,familyid", true);
        // With no saved family members, the add-person screen opens directly under request 101
        // instead of the dialog.
        if (plist.isEmpty()) {
            startPickActivity(AddPersonActivity.class, 101);
        } else {
            if (dialog == null) {
                FamilyAdapter adapter = new FamilyAdapter(getContext(), plist, true);
                // This fragment is both the click listener (for the add-person row) and the
                // item-click listener of the dialog.
                this.dialog = DialogHelper.showListDialogWithAddPerson(getContext(), this, adapter, this);
                familyAdapter = adapter;
            } else {
                familyAdapter.setData(plist);
            }
            // Example: after a picker result set selectedIndex to -1 and the list has 3 entries,
            // index 2, the last entry, is marked; after onItemClick it is the clicked position.
            selectedIndex = selectedIndex == -1 ? plist.size() - 1 : selectedIndex;
            familyAdapter.setSelectedFamilyId(plist.get(selectedIndex).familyId);
            if (!dialog.isShowing()) {
                VdsAgent.showDialog(dialog);
            }
        }
    }

    private void dismissFamilyDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * family must already be chosen, since its familyId is sent; isphysical is true only for the
     * medical report label.
     */
    private void startResultActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ObtainRecordResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 如果栈顶活动是其活动，则重用
        intent.putExtra("familyId", family.familyId);
        boolean isTJ = isLabel(getString(R.string.medical_report)); // 体检
        intent.putExtra("isphysical",isTJ);
        LogManager.logDebug(TAG15, " start2ObtainRecordResultActivity : " + family.familyId +" isFixType(getString(R.string.medical_report) : " +  isLabel(getString(R.string.medical_report)));
        // When this screen was opened from AddPersonActivity the result comes back as 103, which
        // finishes the host activity with RESULT_OK.
        if (getFrom().equals("AddPersonActivity")) {
            startActivityForResult(intent, 103);
        } else {
            startActivity(intent);
        }
    }

    private boolean isMedicalCardValid() { // 这里判断就诊卡是否正确
        // checkupType holds the medical card number; lengths 5 to 19 pass, so "12345" passes and a
        // 20-character number fails here.
        return checkupType.length() >= 5 && checkupType.length() < 20;
    }

    private boolean isPhoneValid() { // 判断手机号是否正确
        // Needs exactly 11 digits with a leading 1 and a second digit from 3 to 9; a 10-digit
        // number or one starting 12 fails, and so does an empty string.
        return CommonUtils.matchesRegex(userId, "^1[3-9]\\d{9}$");
    }

    private boolean isBarcodeValid() {
        // remindType holds the barcode; lengths 3 to 20 inclusive pass, so "AB" fails and "ABC"
        // passes.
        return remindType.length() >= 3 && remindType.length() <= 20;
    }

    private boolean isUrlBarcode() {
        // Lets a scanned link through the confirm check even when it is longer than 20 characters.
        return remindType.startsWith("http://") || remindType.startsWith("https://") || remindType.startsWith("ftp://");
    }

    private void showUpdateLogDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.upload_dialog);
        LogManager.logDebug(TAG15, " 进来了updatelog()。。。。。。。");
        int screenWidth = CommonUtils.screenWidth(getActivity());
        // The dialog content is three quarters of the screen width, e.g. 810 pixels on a
        // 1080-pixel screen.
        int width = Math.round(screenWidth * 0.75f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        final View view = View.inflate(getActivity(), R.layout.dialog_verifysfz, null);
        dialog.addContentView(view, params);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                // Any click dismisses the dialog; only the btn_updatelog view has this listener,
                // and it also calls openFriendInfo.
                if (v.getId() == R.id.btn_updatelog) {
                    dialog.dismiss();
                    openFriendInfo();
                }
            }
        };
        view.findViewById(R.id.btn_updatelog).setOnClickListener(listener);
        VdsAgent.showDialog(dialog);
    }

    private void saveCacheInfo() { // 保存上一次的记录
        // One row per user, label and person: the existing row is updated, otherwise a new one is
        // inserted. family must be non-null here.
        String condition = "uid='" + StatefulEntityDao.findOneActive(getContext()).uid + "' AND subjection=" + quoteLiteral(label)
                + " AND personId='" + family.familyId + "'";
        CacheInfo cacheInfo = CacheInfoDao.findCacheInfo(getActivity(), condition, null, false);
        boolean isInsert = false;
        if (cacheInfo == null) {
            cacheInfo = new CacheInfo();
            isInsert = true;
        }
        cacheInfo.uid = StatefulEntityDao.findOneActive(getActivity()).uid;
        cacheInfo.subjection = (String) label;
        cacheInfo.barcode = remindType;
        // Hospital fields are written only for the scan label, matching restoreLastRecord, which
        // reads them back only for that label.
        if(label.equals(getString(R.string.report_scan))) {
            cacheInfo.hospitalName = patientId;
            cacheInfo.hospitalCode = cardNo;
        }

        cacheInfo.personId = family.familyId+"";
        cacheInfo.medicalCardNum = checkupType;
        cacheInfo.phoneNum = userId;
        // This timestamp is the sort key queryCacheInfo uses to choose a row.
        cacheInfo.currentTime = CommonUtils.currentDateTimeSlash();
        int hid =  getArguments().getInt("hid");
        cacheInfo.hospitalId = hid+"";

        // The ID number defaults to the family record's cid, and for the ID card label the value
        // shown in the form overrides it.
        cacheInfo.cid = family.cid;
        if (label.equals(getString(R.string.report_sfz_card))) {
            cacheInfo.cid = sfzCardText.getText().toString();
        }
        if (isInsert) {
            CacheInfoDao.saveCacheInfo(getActivity(), cacheInfo);
            LogManager.logDebug(TAG15, "CacheInfo插入了");
        } else {
            CacheInfoDao.updateCacheInfo(getActivity(), cacheInfo);
            LogManager.logDebug(TAG15, "CacheInfo更新了");
        }
    }

    private CacheInfo queryCacheInfo(int hid) {
        // Builds one of three conditions: only user and label when no person is chosen, plus
        // personId, plus hospitalId unless hid is -1.
        String uid = getUserEntity().uid;
        String condition ;
        if(family == null) {
            condition = "uid=" + uid + " AND subjection=" + quoteLiteral(label);
        }else {
            if(hid != -1 ) {
                condition = "uid=" + uid + " AND subjection=" + quoteLiteral(label) + " AND personId='" + family.familyId
                        + "' AND hospitalId='" + hid + "'";
            }else {
                condition = "uid=" + uid + " AND subjection=" + quoteLiteral(label) + " AND personId='" + family.familyId
                        + "'";
            }
        }
        List<CacheInfo> cacheInfoList = CacheInfoDao.findCacheInfoList(getActivity(), condition, "currentTime", true);
        // Returns the first row of the list sorted on currentTime, or null when nothing matches.
        return cacheInfoList.size() > 0 ? cacheInfoList.get(0) : null;
    } // 查询缓存信息

    private void registerBus() {
        CallbackDispatcher.getInstance().addShowListener(this);
    }

    private void unregisterBus() {
        CallbackDispatcher.getInstance().removeShowListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Needs a chosen person; opens the card list for familyId and the current hospital,
            // and the chosen card returns under request 900.
            case R.id.layout_medical:
                String name = nameText.getText().toString();
                LogManager.logDebug(TAG15, "personName=" + name);
                if (CommonUtils.isBlank(name)) {
                    ToastUtils.showToastText(getActivity(), "请先选择就诊人", Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(getActivity(), CardManagerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("extra", familyId);
                    LogManager.logDebug(TAG15, "mFamilyId2CardManager=" + familyId);
                    LogManager.logDebug(TAG15, "hospitalCode=" + cardNo);
                    intent.putExtra("hospitalCode", cardNo);
                    intent.putExtra("hospitalName", patientId);
                    startActivityForResult(intent, 900);
                }
                break;
            // Opens real-name verification for the chosen person; the ID number comes back under
            // REQUEST_REAL_NAME and fills sfzCardText.
            case R.id.layout_sfz:
                String name1 = nameText.getText().toString();
                LogManager.logDebug(TAG15, "personNameSFZ=" + name1);
                if (CommonUtils.isBlank(name1)) {
                    ToastUtils.showToastText(getActivity(), "请先选择就诊人", Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(getActivity(), RealName2SfzActivity.class);
                    intent.putExtra("name", family.name);
                    intent.putExtra("fid", family.familyId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, REQUEST_REAL_NAME);
                }
                break;
            case R.id.layout_name: // 弹出选择Dialog
                showFamilyDialog();
                break;
            // This row is in the family dialog, which routes its clicks here; the dialog is closed
            // after the add screen starts.
            case R.id.layout_add_person: // 新增就诊人
                startPickActivity(AddPersonActivity.class, 101);
                dismissFamilyDialog();
                break;
            case R.id.btn_confirm: // 确定
                // Each label branch copies form text into the inherited fields, checks it and
                // fires a request; a break skips the save and the result screen below.
                if (label.equals(getString(R.string.report_scan))) { // 条码 / 二维码
                    remindType = barcodeEdit.getText().toString();
                    userId = phoneEdit.getText().toString();
                    if (!isBarcodeValid() && !isUrlBarcode()) {
                        ToastUtils.showToastRes(getActivity(), R.string.toast_barcode_card_edt_error, Toast.LENGTH_SHORT);
                        break;
                    }
                    requestRecordExist();
                }
                else if (label.equals(getString(R.string.report_phone_scan))) { // 手机号扫描
                    userId = phoneEdit.getText().toString(); // 获取电话号码
                    if(TextUtils.isEmpty(userId)) {
                        ToastUtils.showToastText(getActivity(),"输入你的手机号",Toast.LENGTH_SHORT);
                    }
                    // An empty phone also fails the pattern, so it shows both toasts and stops
                    // here.
                    if (!isPhoneValid()) {
                        ToastUtils.showToastRes(getActivity(), R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
                        break;
                    }
                    recordType = verificationEdit.getText().toString();
                    requestRecordDetail();
                } else if (label.equals(getString(R.string.report_medical_card))) { // 就诊卡
                    userId = phoneEdit.getText().toString(); // 手机号
                    checkupType = medicalCardText.getText().toString(); // 就诊卡号
                    int length = checkupType.length();
                    // A card is rejected only when it fails both tests, so a 20-character number,
                    // which isMedicalCardValid refuses, still passes because 20 is not above 20.
                    if (!isMedicalCardValid() && (length < 5 || length > 20)) { // 这里判断提交的就诊卡输入是否正确
                        ToastUtils.showToastRes(getActivity(), R.string.toast_attendance_card_edt_error, Toast.LENGTH_SHORT);
                        break;
                    }
                    String condition = "familyid=" + familyId;
                    CacheEntityDao.findCacheEntity(getActivity(), condition, null, false);
                    requestCheckRecord();
                }else if (label.equals(getString(R.string.report_sfz_card))) {
                    String num = sfzCardText.getText().toString();
                    requestCardBind(num);
                }
                else if (label.equals(getString(R.string.report_remaind))) {
                    userId = phoneEdit.getText().toString(); // 手机号
                    if (!isPhoneValid()) {
                        ToastUtils.showToastRes(getActivity(), R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
                        break;
                    }
                    requestRemind();
                    saveCacheInfo();
                    // Clearing the static flag stops later instances from applying the passed
                    // family id, and break skips the result screen for reminders.
                    firstLoad=false;
                    break;
                }
                else if (label.equals(getString(R.string.medical_report))) {
                    userId = phoneEdit.getText().toString(); // 获取电话号码
                    if (!isPhoneValid()) {
                        ToastUtils.showToastRes(getActivity(), R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
                        break;
                    }
                    recordType = verificationEdit.getText().toString();
                    String condition = "familyid=" + familyId;
                    FamilyMember familyEntity1 = CacheEntityDao.findCacheEntity(getActivity(), condition, null, false);
                    // A person not yet verified (isRealName 0) is sent to RealName2Activity, and
                    // the query is not made until verification returns.
                    if(familyEntity1.isRealName==0){
                        ToastUtils.showToastText(getActivity(),"查体检报告需要进行实名认证。",Toast.LENGTH_SHORT);
                        Intent intent = new Intent(getActivity(), RealName2Activity.class);
                        intent.putExtra("name", familyEntity1.name);
                        intent.putExtra("fid", familyEntity1.familyId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(intent, REQUEST_REAL_NAME);
                        break;
                    }else{
                        requestExistingRecord();
                        saveCacheInfo();
                    }
                }


                // Reached by the scan, phone scan, medical card, ID card and verified medical
                // report paths; for medical reports saveCacheInfo has already run, so this call
                // finds that row and updates it.
                saveCacheInfo();
                startResultActivity();
                break;
            case R.id.layout_hospital:
                startChooseHospital("", 102);
                break;
            case R.id.btn_barcode: // 开启二维码
                startPickActivity(CaptureActivity.class, 100);
                break;
            case R.id.tv_erification: // 获取验证码
                // Both label blocks are checked in turn, but label matches at most one, so only
                // one code request runs; the countdown starts from onRequestFinished once the
                // request succeeds.
                if (label.equals(getString(R.string.report_phone_scan))) {
                    userId = phoneEdit.getText().toString(); // 获取电话号码
                    if(!TextUtils.isEmpty(userId)&& isPhoneValid()) {
                        prepareVerifyCode();
                        requestVerificationCode();
                    }else {
                        if(TextUtils.isEmpty(userId))
                            ToastUtils.showToastText(getActivity(),"输入你的手机号",Toast.LENGTH_SHORT);
                        else if(!isPhoneValid())
                            ToastUtils.showToastRes(getActivity(), R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
                    }
                }
                if (isLabel(getString(R.string.medical_report))) {
                    userId = phoneEdit.getText().toString(); // 获取电话号码
                    if(!TextUtils.isEmpty(userId)&& isPhoneValid()){
                        prepareVerifyCode();
                        requestCheckupVerification();
                    }else {
                        if(TextUtils.isEmpty(userId))
                            ToastUtils.showToastText(getActivity(),"输入医院预留号",Toast.LENGTH_SHORT);
                        else if(!isPhoneValid()){
                            ToastUtils.showToastText(getActivity(),"手机号错误，请重新输入",Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;
            default:

                break;
        }
    }

    @Override
    public void onDestroy() {
        // Countdown cancelling is done only for the phone scan label; the handler clearing below
        // drops any countdown runnable not yet run.
        if (isLabel(getString(R.string.report_phone_scan))) { // 如果是手机号结果页
            cancelCountDown();
        }
        dismissFamilyDialog();
        unregisterBus();
        // Removing every pending runnable stops posted countdown, reset and status-event tasks
        // from touching views after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null); // 移除所有延迟执行的任务
        super.onDestroy();
    }

    private void postDelayedEvent(final int type, final String msg) {
        // After 800 ms it dispatches a status change through CallbackDispatcher.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallbackDispatcher.getInstance().dispatchStatusChanged(type, msg);
            }
        }, 800);
    }

    @Override
    protected void onRequestFinished(boolean isSuccess, String url, String msg) {
        // On success only the verification code requests start the countdown; on failure a record
        // query shows the message and posts status 3, and a failed phone scan code request
        // re-enables the code button.
        if (isSuccess) {
            if (url.equals(queryRecordUrl)) {

            } else if (url.equals(sendVerifyCodeUrl) || url.equals(checkupVerifyCodeUrl)) {
                startCountDown(); // 开启计时器
            } else if (url.equals(idCardUrl)) {

            }
        }
        else { // 失败
            if (url.equals(queryRecordUrl)) {
                showToastStr(getActivity(), msg, true);
                postDelayedEvent(3, null);

            } else if (url.equals(sendVerifyCodeUrl)) {
                resetVerifyButton(); // 重置验证码按钮
            } else if (url.equals(idCardUrl)) {
                LogManager.logDebug(TAG15, "msg身份证=" + msg);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Scanner result: the text goes into barcodeEdit, whose watcher re-evaluates the
            // confirm button.
            case 100: // 开启二维码/扫码
                if(data != null) {
                    remindType = data.getStringExtra("result");
                    String codeType = data.getStringExtra("CODE_TYPE");

                     if (!TextUtils.isEmpty(remindType)) {
                        LogManager.logDebug(TAG15, "onActivityResult里条码/二维码=" + remindType);
                        barcodeEdit.setText(remindType);
                         // This local codeType, from the CODE_TYPE extra, shadows the field read
                         // in initViews; a QR result applies the same layout changes initViews
                         // makes.
                         if(codeType.equals(CODE_TYPE_QR)) {
                             LogManager.logDebug(TAG15, "onActivityResult里二维码=" + remindType);
                             ((TextView)getActivity().findViewById(R.id.title)).setText("二维码查报告");
                             rootView.findViewById(R.id.layout_barcode).setVisibility(View.GONE);
                             rootView.findViewById(R.id.goneView1).setVisibility(View.GONE);
                             rootView.findViewById(R.id.goneView2).setVisibility(View.GONE);
                             //修改了就诊人的边距
                             LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.8f);
                             params.setMargins(0,80,0,0);
                             allotWeightLayout.setLayoutParams(params);
                         }
                    }
                }
                break;
            case 101: // 选择就诊人
                if(data != null) {
                     // familyId becomes -1 when the picker returns no fid.
                     familyId = data.getIntExtra("fid", -1);
                     position = data.getStringExtra("position");
                    // position is overwritten with "0" whatever the picker returned, and
                    // selectedIndex -1 makes the next dialog mark the last person.
                    position = "0";
                    selectedIndex = -1;
                    String condition = "familyid=" + familyId;
                     family = CacheEntityDao.findCacheEntity(getActivity(), condition, null, false);
                    nameText.setText(family.name);
                    // Except for reminders, the phone follows the picked person: their own mobile
                    // or an empty field; the reminder keeps the account phone.
                    if(!label.equals(getString(R.string.report_remaind))) {
                        if(!CommonUtils.isBlank(family.mobile)){
                            LogManager.logDebug(TAG15, "family.mobile=" + family.mobile);
                            phoneEdit.setText(family.mobile);
                        }else{
                            LogManager.logDebug(TAG15, "getUserEntity().mobile=" + getUserEntity().mobile);
                            phoneEdit.setText("");
                        }
                    }
                    if (isLabel(getString(R.string.report_medical_card))) { // 判断是否是就诊卡
                        int hid = getArguments().getInt("hid");
                        // Finds the card last used for this person at this hospital; with none the
                        // field is cleared, otherwise confirm is enabled by hand since
                        // medicalCardText has no watcher.
                        String condition2 = "uid='" + StatefulEntityDao.findOneActive(getContext()).uid + "' AND subjection=" + quoteLiteral(label)
                                + " AND personId='" + family.familyId + "' AND hospitalId='" + hid + "'";
                        CacheInfo cacheInfo = CacheInfoDao.findCacheInfo(getActivity(), condition2, null, false);
                        if (cacheInfo == null) {    // 就诊卡号
                            medicalCardText.setText("");
                        }else {
                            medicalCardText.setText(cacheInfo.medicalCardNum);
                            confirmButton.setEnabled(true);
                        }
                    }
                    if (isLabel(getString(R.string.report_sfz_card))) { // 判断是否是身份证
                        // ID card label: a person with a stored cid enables confirm, one without
                        // clears the field and disables it.
                        if (!CommonUtils.isBlank(family.cid)) {
                            LogManager.logDebug(TAG15, "family.cid=" + family.cid);
                            sfzCardText.setText(family.cid);
                            confirmButton.setEnabled(true);
                        }else {
                           sfzCardText.setText("");
                            confirmButton.setEnabled(false);
                        }
                    }
                }

                break;
            case 102: // 选择医院
                if(data != null) {
                    int hospitalId = data.getIntExtra("hid", -1);
                    // Only hospitals with isorder '0' are matched; code goes to cardNo and name to
                    // patientId, and setting hospitalText re-runs afterTextChanged.
                    String condition = "hid=" + hospitalId + " AND isorder='0'";
                    hospital = HospitalDao.findHospital(getActivity(), condition, null, false);
                    cardNo = hospital.code;
                    patientId = hospital.name;

                    hospitalText.setText(patientId);

                }
                break;
            case 103: // 获取报告结果
                CharSequence from = getFrom();
                // Closes the host activity with RESULT_OK only when it was opened from
                // AddPersonActivity; otherwise the result is ignored.
                if (from.equals("AddPersonActivity"))  {
                     getActivity().setResult(Activity.RESULT_OK); // 结束当前活动,可用于从addPersonActivity 跳转过来的
                     getActivity().finish();
                }
                break;
            case 900:
                LogManager.logDebug(TAG15, "选择就诊卡进来1");
                if(data != null) {
                    LogManager.logDebug(TAG15, "选择就诊卡进来2");
                    // The card also sets the hospital, so a card chosen here replaces the hospital
                    // picked earlier.
                    MedicalCard card = (MedicalCard) data.getSerializableExtra("medicalCard");
                    medicalCardText.setText(card.cardNum);
                    cardNo = card.hospitalCode;
                    patientId = card.hospitalName;
                    hospitalText.setText(patientId);
                }
                break;
            case REQUEST_REAL_NAME:
                if(data != null) {
                    LogManager.logDebug(TAG15, "onActivityResult2执行了");
                    String fid = data.getStringExtra("fid");
                    String shenFenZhengID = data.getStringExtra("shenfenzhengid");
                    String condition2 = "familyid=" + quoteLiteral(fid);
                    // Loads the verified person, stores the returned ID number and marks them
                    // verified; only the cid and isrealname columns are updated.
                    FamilyMember family = CacheEntityDao.findCacheEntity(getActivity(), condition2, null, false);
                    family.cid = shenFenZhengID;
                    family.isRealName = 1;
                    CacheEntityDao.updateCacheEntity(getActivity(), family, "cid", "isrealname");
                    // On the ID card label the new number is shown and confirm is enabled by hand,
                    // as sfzCardText has no watcher.
                    if (isLabel(getString(R.string.report_sfz_card))) {
                        LogManager.logDebug(TAG15, "family.cid=" + family.cid);
                        sfzCardText.setText(family.cid);
                        confirmButton.setEnabled(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onShow() {
        confirmButton.performClick();
    }

    private UserAccount getUserEntity() {
        // Falls back to a blank UserAccount so callers can read uid and mobile without a null
        // check.
        UserAccount out = StatefulEntityDao.findOneActive(getActivity());
        if (out == null) {
            out = new UserAccount();
        }
        return out;
    }

    private static String quoteLiteral(CharSequence value) {
        // Wraps the value in single quotes and doubles inner quotes, e.g. a'b becomes 'a''b'; a
        // null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same refresh as request 101 but keeps the clicked position in selectedIndex so the next
        // dialog marks this person again.
        VdsAgent.onItemClick(this, parent, view, position, id);
        selectedIndex = position;
        FamilyMember family = (FamilyMember) parent.getAdapter().getItem(position); // 获取具体项目
        nameText.setText(family.name);
        this.family = family;
        dismissFamilyDialog();
        LogManager.logDebug(TAG15, "onItemClick()里family.fid=" + family.familyId);
        familyId = family.familyId;
        if(!label.equals(getString(R.string.report_remaind))) {
            if(!CommonUtils.isBlank(family.mobile)){
                LogManager.logDebug(TAG15, "family.mobile=" + family.mobile);
                phoneEdit.setText(family.mobile);
            }else{
                LogManager.logDebug(TAG15, "getUserEntity().mobile=" + getUserEntity().mobile);
                phoneEdit.setText("");
            }
        }

        // As in request 101, the medical card field is filled from the cached card for this person
        // and hospital, with confirm enabled by hand.
        if (isLabel(getString(R.string.report_medical_card))) { // 判断是否是就诊卡
           int hid = getArguments().getInt("hid");
            String condition2 = "uid='" + StatefulEntityDao.findOneActive(getContext()).uid + "' AND subjection=" + quoteLiteral(label)
                    + " AND personId='" + family.familyId + "' AND hospitalId='" + hid + "'";
            CacheInfo cacheInfo = CacheInfoDao.findCacheInfo(getActivity(), condition2, null, false);
            if (cacheInfo == null) {
                medicalCardText.setText("");
            }else {
                medicalCardText.setText(cacheInfo.medicalCardNum);
                confirmButton.setEnabled(true);
            }
        }
        if (isLabel(getString(R.string.report_sfz_card))) { // 判断是否是身份证
            if (!CommonUtils.isBlank(family.cid)) {
                LogManager.logDebug(TAG15, "family.cid=" + family.cid);
                sfzCardText.setText(family.cid);
                confirmButton.setEnabled(true);
            }else {
                sfzCardText.setText("");
                confirmButton.setEnabled(false);
            }
        }

    }
}
