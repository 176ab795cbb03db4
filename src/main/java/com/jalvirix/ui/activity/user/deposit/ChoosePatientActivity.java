/*
 * Shows the signed-in user's family members (patients) from the local cache in a list and routes
 * the chosen patient to the page that matches the caller's label and "from" mode. onCreate loads
 * the list, and for some labels it jumps straight to a stored default patient or outpatient card.
 * A row tap either returns the patient to the caller or opens real-name, card, bind, balance,
 * records, recharge or pay pages. onActivityResult chains those pages together and finishes this
 * screen once a flow completes. CallbackDispatcher feeds add, remove and show events back in, and
 * network results go back out through delayed status dispatches.
 */
package com.jalvirix.ui.activity.user.deposit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.common.utils.PrefsHelper;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnDataChangeListener;
import com.jalvirix.listener.OnShowListener;
import com.jalvirix.ui.adapter.PatientListAdapter;
import com.jalvirix.ui.activity.card.BindPatientCardActivity;
import com.jalvirix.ui.activity.card.InquiringPatientOrderActivity;
import com.jalvirix.ui.activity.card.PatientCardBalanceActivity;
import com.jalvirix.ui.activity.card.PatientCardRechargeActivity;
import com.jalvirix.ui.activity.card.TradeRecordsActivity;
import com.jalvirix.ui.activity.records.ObtainRecordResultActivity;
import com.jalvirix.ui.activity.user.AddPersonActivity;
import com.jalvirix.ui.activity.user.MyCardActivity;
import com.jalvirix.ui.activity.user.RealName2Activity;
import com.jalvirix.ui.activity.user.outpatient.OutpatientPayListActivity;
import com.jalvirix.ui.activity.user.takeno.TakeNoLookCardActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChoosePatientActivity extends BaseActivity implements AdapterView.OnItemClickListener, OnDataChangeListener, OnShowListener, HttpHelper.HttpCallback {
    public static final String TAG = "ChoosePatientActivity";

    /**
     * Intent extra keys shared with the pages this screen opens and with callers reading its
     * result; EXTRA_FAMILY_ID and EXTRA_CARD_NO are also the keys of the result set by
     * returnResult and the REQUEST_HIS_CARD branch.
     */
    public static final String EXTRA_CARD_NO = "extra_card_no";
    public static final String EXTRA_FAMILY_ID = "extra_family_id";
    public static final String EXTRA_FROM = "extra_from";
    public static final String EXTRA_LABEL = "extra_label";
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_PLEDGE_QUICK = "extra_pledge_quick";
    public static final String EXTRA_CLINIC_QUICK = "extra_clinic_quick";
    public static final String RETURN_CARD = "return_card";

    /**
     * Request codes for startActivityForResult; onActivityResult groups them, so a new page must
     * be added to the right branch there or its result is ignored.
     */
    public static final int REQUEST_BIND_CARD = 1001;
    public static final int REQUEST_PATIENT_CARD = 1002;
    public static final int REQUEST_BALANCE = 1003;
    public static final int REQUEST_TRADE_RECORDS = 1004;
    public static final int REQUEST_RECHARGE = 1005;
    public static final int REQUEST_PLEDGE = 1008;
    public static final int REQUEST_REAL_NAME = 1007;
    public static final int REQUEST_HIS_CARD = 1010;

    /**
     * Values of the "from" extra that select the flow in onItemClick and after real-name; 0 (the
     * default) returns the tapped patient directly, and 1 only shows the tips bar and otherwise
     * behaves like 0.
     */
    public static final int FROM_OBTAIN_RECORD = -1;
    public static final int FROM_QUICK_BIND = -2;

    private int from;
    private String label;

    private ListView listView;
    private PatientListAdapter adapter;

    /**
     * Row of the account whose state is 0, read once in onCreate; its uid filters every Family and
     * medical card query.
     */
    UserAccount user;

    /**
     * Rebuilt from the cache in onAdd and onRemove; selectedPosition indexes into it.
     */
    List<FamilyMember> families;

    private Call pendingCall;
    /**
     * List position of the last tapped patient, -1 until a row is tapped; read by the clinic card
     * page extra, the REQUEST_HIS_CARD result and onShow.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selectfriends);
        // from must be read before anything that branches on it, including the tips bar below and
        // onItemClick.
        from = getFrom();

        CommonUtils.bindBackButton(this);

        listView = (ListView) findViewById(R.id.list_friends);
        // The Family query needs user to be non-null, so a row with state 0 must already exist
        // when this screen opens.
        user = StatefulEntityDao.findOne(this, "state=0", null, false);
        Cursor cursor = CacheEntityDao.queryCacheEntityCursor(this, "select * from Family where userID='" + user.getUid() + "' order by isregbyself desc,familyid desc");
        families = cursorToFamilyList(cursor);

        String mode = getPosition();
        int fid = getIntent().getIntExtra("fid", -1);
        // Priority: a "fid" extra picks that member's index, else the position extra is parsed,
        // else -1 (nothing highlighted). For example fid=7 found at index 2 gives 2, and a fid not
        // in the list gives 0 because indexOfFamily falls back to 0. A non-numeric position string
        // throws NumberFormatException.
        int selectedIndex = fid != -1 ? indexOfFamily(families, fid) : mode == null ? -1 : Integer.parseInt(mode);
        // render list
        adapter = new PatientListAdapter(this, families, selectedIndex);
        // The footer is added before setAdapter, which older Android releases require. It also
        // becomes the last adapter position, which onItemClick treats as the "add patient" row.
        View v = View.inflate(this, R.layout.add_person_footer, null);
        listView.addFooterView(v);
        listView.setAdapter(adapter);
        refreshListLayout(listView, adapter, families.size());
        listView.setOnItemClickListener(this);
        // Registers for add/remove events; onDestroy removes it so the dispatcher drops this
        // activity.
        CallbackDispatcher.getInstance().addDataChangeListener(this);

        LinearLayout tips = (LinearLayout) findViewById(R.id.ll_tips);
        if (from == 1) {
            tips.setVisibility(View.VISIBLE);
        } else {
            tips.setVisibility(View.GONE);
        }

        label = getLabel();
        // Only these four labels show the tip area; two of them may also skip the list at once
        // when their quick extras are true (the default).
        if (TextUtils.equals(label, getString(R.string.inpatient_detail))
                || TextUtils.equals(label, getString(R.string.outpatient_detail))
                || TextUtils.equals(label, getString(R.string.inpatient_plagde))
                || TextUtils.equals(label, getString(R.string.outpatient_clinic))) {
            findViewById(R.id.layout_tip).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.tv_tip);
            if (TextUtils.equals(label, getString(R.string.inpatient_detail))) {
                tv.setText(R.string.in_petient_tip);
            } else if (TextUtils.equals(label, getString(R.string.inpatient_plagde))) {
                tv.setText(R.string.tip_choose_person);
                // The default is the patient last saved for this hospital and label by
                // saveDefaultFamily; if none is stored or found, openCardPage receives null and
                // does nothing, so the list stays on screen.
                FamilyMember member = loadDefaultFamily();
                if (isPledgeQuick()) {
                    openCardPage(member, REQUEST_PLEDGE, label, false, false, false);
                }
            } else if (TextUtils.equals(label, getString(R.string.outpatient_clinic))) {
                tv.setText(R.string.tip_check_outpatient_clinic);
                if (isClinicQuick()) {
                    // Expects the stored map to hold numeric "riId" and "cardType" strings, since
                    // Integer.valueOf throws on null or non-numeric values. An riId of -1 means
                    // none is stored; otherwise openPayList opens the pay list and finishes this
                    // screen.
                    HashMap<String, String> map = PrefsHelper.getOutpatient(this);
                    int fid2 = Integer.valueOf(map.get("riId"));
                    if (fid2 != -1) {
                        openPayList(fid2, map.get("cardNumber"), Integer.valueOf(map.get("cardType")));
                    }
                }
            } else if (TextUtils.equals(label, getString(R.string.outpatient_detail))) {
                tv.setText("您要查询谁的门诊清单?");
            }
            tv.setVisibility(View.VISIBLE);
        }

        setTitleText();
        // Registers for onShow, which replays the last row tap.
        registerListener();
    }

    private int getFrom() {
        return getIntent().getIntExtra(EXTRA_FROM, 0);
    }

    private String getPosition() {
        return getIntent().getStringExtra(EXTRA_POSITION);
    }

    private String getLabel() {
        return getIntent().getStringExtra(EXTRA_LABEL);
    }

    private boolean isPledgeQuick() {
        // Defaults to true, so callers must pass false explicitly to stop the automatic jump in
        // onCreate.
        return getIntent().getBooleanExtra(EXTRA_PLEDGE_QUICK, true);
    }

    private boolean isClinicQuick() {
        // Also defaults to true when the extra is absent.
        return getIntent().getBooleanExtra(EXTRA_PLEDGE_QUICK, true);
    }

    private boolean shouldReturnCard() {
        return getIntent().getBooleanExtra(RETURN_CARD, false);
    }

    /**
     * 添加就诊人
     *
     * @param v
     */
    public void gotoaddfriend(View v) {
        // The "from" value "ChoosePatientActivity" is the tag that onAdd later checks before
        // opening the new patient's card page.
        Intent intent = new Intent(ChoosePatientActivity.this, AddPersonActivity.class);
        intent.putExtra("from", "ChoosePatientActivity");
        intent.putExtra("lebel", label);
        startActivity(intent);
    }

    private void setTitleText() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(label);
    }

    /**
     * 根据列表中是否有本人设置全局标记
     *
     * @param familyList
     */
    public void updateSelectMode(List<FamilyMember> familyList) {
        // With the account holder first in the list (the query sorts isregbyself descending), the
        // loop sets logLevel to 1 on its first pass. Otherwise each non-self member sets 2 until a
        // self member sets 1 and stops. An empty list leaves logLevel unchanged.
        for (FamilyMember f : familyList) {
            if (f.isRegisteredBySelf == 1) {
                FeatureFlags.logLevel = 1;
                break;
            }
            FeatureFlags.logLevel = 2;
        }
    }

    /**
     * Linear search by familyId; returns 0, not -1, when no member matches, so a missing fid
     * highlights the first row.
     */
    public int indexOfFamily(List<FamilyMember> list, int fid) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).familyId == fid) return i;
        }
        return 0;
    }

    @Override
    public void onAdd(final FamilyMember family, final String tag) {
        // The refresh is posted to mainHandler, so the card page opens and the list rebuilds there,
        // not on the caller's thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only additions started from this screen open a card page: with no parsed cards
                // it opens in add-card mode, and if the first card has isGoBind == 1 it opens in
                // bind mode.
                if (TextUtils.equals(tag, "ChoosePatientActivity")) {
                    List<MedicalCard> medicalCards = JsonParseUtil.parseMedicalCardList(family.medicalCardList, family.familyId);
                    if (!medicalCards.isEmpty()) {
                        if (medicalCards.get(0).isGoBind == 1) {
                            openCardPage(family, REQUEST_PATIENT_CARD, label, false, true, false);
                        } else {
                            openCardPage(family, REQUEST_PATIENT_CARD, label, false, false, false);
                        }
                    } else {
                        openCardPage(family, REQUEST_PATIENT_CARD, label, true, false, false);
                    }
                }

                Cursor c = CacheEntityDao.queryCacheEntityCursor(ChoosePatientActivity.this, "select * from Family where userID='" + user.getUid() + "' order by isregbyself desc,familyid desc");
                families = cursorToFamilyList(c);

                updateSelectMode(families);

                // The reload reads the "extra" extra, not EXTRA_POSITION, so the highlight after
                // an add or remove can differ from the one chosen in onCreate.
                String mode = getIntent().getStringExtra("extra");
                int selectedIndex = mode == null ? -1 : Integer.parseInt(mode);
                adapter = new PatientListAdapter(ChoosePatientActivity.this, families, selectedIndex);

                // A new adapter is set, not just notified, because families now refers to a new
                // list object.
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                refreshListLayout(listView, adapter, families.size());
            }
        });
    }

    @Override
    public void onRemove(FamilyMember family, String tag) {
        // Same reload as onAdd, but run on the caller's thread without posting to mainHandler.
        Cursor c = CacheEntityDao.queryCacheEntityCursor(this, "select * from Family where userID='" + user.getUid() + "' order by isregbyself desc,familyid desc");
        families = cursorToFamilyList(c);

        updateSelectMode(families);

        String mode = getIntent().getStringExtra("extra");
        int selectedIndex = mode == null ? -1 : Integer.parseInt(mode);
        adapter = new PatientListAdapter(this, families, selectedIndex);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        refreshListLayout(listView, adapter, families.size());
    }

    @Override
    protected void onDestroy() {
        // Both dispatcher registrations are removed here; leaving one in place would keep calling
        // into a destroyed activity.
        adapter.release();
        CallbackDispatcher.getInstance().removeDataChangeListener(this);
        unregisterListener();
        super.onDestroy();
    }

    /**
     * Maps one Family row to a FamilyMember by column name; the cursor must already point at a row
     * and expose every column read here.
     */
    protected FamilyMember cursorToFamily(Cursor cursor) {
        FamilyMember family = new FamilyMember();
        family.familyId = cursor.getInt(cursor.getColumnIndex("familyid"));
        family.name = cursor.getString(cursor.getColumnIndex("name"));
        family.nickName = cursor.getString(cursor.getColumnIndex("nickName"));
        family.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
        family.cid = cursor.getString(cursor.getColumnIndex("cid"));
        family.isRegisteredBySelf = cursor.getInt(cursor.getColumnIndex("isregbyself"));
        family.relation = cursor.getString(cursor.getColumnIndex("relation"));
        family.relationFlag = cursor.getString(cursor.getColumnIndex("relationflag"));
        family.insuranceId = cursor.getString(cursor.getColumnIndex("insuranceid"));
        family.medicalCardList = cursor.getString(cursor.getColumnIndex("medicalcardlist"));
        family.gender = cursor.getString(cursor.getColumnIndex("gender"));
        family.birthday = cursor.getString(cursor.getColumnIndex("birthday"));
        family.headShotUrl = cursor.getString(cursor.getColumnIndex("headshoturl"));
        family.infoCompletion = cursor.getString(cursor.getColumnIndex("infocompletion"));
        family.createTime = cursor.getString(cursor.getColumnIndex("createtime"));
        family.age = cursor.getString(cursor.getColumnIndex("age"));
        family.userId = cursor.getInt(cursor.getColumnIndex("userID"));
        family.bloodType = cursor.getString(cursor.getColumnIndex("blood_type"));
        family.height = cursor.getString(cursor.getColumnIndex("height"));
        family.weight = cursor.getString(cursor.getColumnIndex("weight"));
        family.isRealName = cursor.getInt(cursor.getColumnIndex("isrealname"));
        return family;
    }

    /**
     * Returns an empty list for a null or empty cursor; for an empty one, moveToFirst leaves
     * isAfterLast true, so the loop never runs. The cursor is closed here, so callers must not
     * reuse it.
     */
    protected List<FamilyMember> cursorToFamilyList(Cursor cursor) {
        List<FamilyMember> list = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(cursorToFamily(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Reveals the add button row; unlike gotoaddfriend it starts AddPersonActivity without the
     * "from" tag, so onAdd will not open a card page for that addition.
     */
    private void setupAddButton() {
        findViewById(R.id.ll_addSelfOrFriend).setVisibility(View.VISIBLE);
        Button btnLogin = (Button) findViewById(R.id.addSelfOrFriend);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(ChoosePatientActivity.this, AddPersonActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The key combines hospital id and label, e.g. hospital 12 with the pledge label gives
     * "12_<label>_fid". With no hospital selected the prefix is -1, so each hospital and feature
     * keeps its own default patient.
     */
    private void saveDefaultFamily(FamilyMember member) {
        Hospital hospital = HospitalHolder.getInstance().hospital;
        int hospitalId = hospital == null ? -1 : hospital.hid;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putInt(hospitalId + "_" + label + "_fid", member.familyId).apply();
    }

    /**
     * Reads the key written by saveDefaultFamily. With nothing stored the id is -1 and the cache
     * lookup searches for familyid '-1'.
     */
    private FamilyMember loadDefaultFamily() {
        Hospital hospital = HospitalHolder.getInstance().hospital;
        int hospitalId = hospital == null ? -1 : hospital.hid;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int id = sp.getInt(hospitalId + "_" + label + "_fid", -1);

        FamilyMember family = CacheEntityDao.findCacheEntity(ChoosePatientActivity.this, "familyid='" + id + "'", null, false);
        return family;
    }

    /**
     * Cancels the request held in pendingCall if it is still live, before a new record-result page
     * starts.
     */
    private void cancelPendingCall(int id) {
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }

        RegistrationApi api = (RegistrationApi) new BaseApi<>().resolveApi(BaseApi.ApiType.MEDICAL);
    }

    /**
     * Dispatch is delayed 800 ms on mainHandler, so listeners run on the main thread even when
     * called from a network callback. Codes used here: 0 no history, 1 history found, 3 error
     * response, 4 network failure.
     */
    protected void notifyFamilyChanged(final int code, final String data) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallbackDispatcher.getInstance().dispatchStatusChanged(code, data);
            }
        }, 800);
    }

    private void openRecordResult(int familyId) {
        Intent intent = new Intent();
        intent.setClass(this, ObtainRecordResultActivity.class);
        // SINGLE_TOP reuses ObtainRecordResultActivity if it is already on top instead of stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("familyId", familyId);
        intent.putExtra("quick_query", true);
        startActivity(intent);
    }

    private void openRealName(FamilyMember f, int prevPage) {
        Intent intent = new Intent(this, RealName2Activity.class);
        intent.putExtra("name", f.name);
        intent.putExtra("extra", String.valueOf(f.familyId));
        // prevPage is the tapped list position, passed through as "id"; the REQUEST_REAL_NAME
        // result must return "fid", "shenfenzhengid" and "isrealname" for onActivityResult.
        intent.putExtra("id", prevPage);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_REAL_NAME);
    }

    /**
     * The caller picks the request code; REQUEST_BIND_CARD results come back into the same
     * onActivityResult branch as REQUEST_PATIENT_CARD, so a successful bind continues the label's
     * flow.
     */
    private void openBindCard(FamilyMember f, String cardNumber, String hospitalCode, int requestCode) {
        Intent card = new Intent(this, BindPatientCardActivity.class);
        card.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        card.putExtra(EXTRA_FAMILY_ID, f.familyId);
        card.putExtra(EXTRA_CARD_NO, cardNumber);
        card.putExtra("extra_hospital_key", hospitalCode);
        card.putExtra("label", getString(R.string.clinic_person_hint));
        startActivityForResult(card, requestCode);
    }

    private void openCardPage(FamilyMember f, int prevPage, String label, boolean isAddCardMode, boolean isSelect, boolean isReturnCard) {
        // A null member does nothing. The outpatient clinic label goes to the card chooser with
        // request 1011, whose result opens the pay list; every other label goes to MyCardActivity,
        // using prevPage as the request code.
        if (f != null) {
            if (TextUtils.equals(label, getString(R.string.outpatient_clinic))) {
                Intent intent = new Intent(this, TakeNoLookCardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("title", getString(R.string.outpatient_clinic));
                intent.putExtra("position", selectedPosition);
                intent.putExtra("busi", "MZJF");
                intent.putExtra("riId", String.valueOf(f.familyId));
                startActivityForResult(intent, 1011);
                return;
            }
            // isAddCardMode, isSelect and isReturnCard become the add_card, bind_card and
            // return_card extras that tell the card page which mode to open in.
            Intent intent = new Intent(this, MyCardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("extra", String.valueOf(f.familyId));
            intent.putExtra("label", getString(R.string.clinic_person_hint));
            intent.putExtra("second_label", label);
            intent.putExtra("add_card", isAddCardMode);
            intent.putExtra("bind_card", isSelect);
            intent.putExtra("return_card", isReturnCard);
            startActivityForResult(intent, prevPage);
        }
    }

    private void openBalance(FamilyMember familyMember, String cardNo, String cardType) {
        Intent intent = new Intent(this, PatientCardBalanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Unlike the other pages, the family id is sent as a String here, so the balance page must
        // read it with getStringExtra.
        intent.putExtra(EXTRA_FAMILY_ID, String.valueOf(familyMember.familyId));
        intent.putExtra(EXTRA_CARD_NO, cardNo);
        intent.putExtra("cardType", cardType);
        startActivityForResult(intent, ChoosePatientActivity.REQUEST_BALANCE);
    }

    private void openTradeRecords(int fid, String cardNo, int mode, String title) {
        Intent intent = new Intent(this, TradeRecordsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_FAMILY_ID, fid);
        intent.putExtra(EXTRA_CARD_NO, cardNo);
        intent.putExtra("type", mode);
        intent.putExtra("extra_title", title);
        startActivityForResult(intent, ChoosePatientActivity.REQUEST_TRADE_RECORDS);
    }

    private void openInquiryOrders(int fid, String cardNo) {
        Intent intent = new Intent(this, InquiringPatientOrderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_FAMILY_ID, fid);
        intent.putExtra(EXTRA_CARD_NO, cardNo);
        // Uses REQUEST_TRADE_RECORDS, so an OK result from the order inquiry page also finishes
        // this screen.
        startActivityForResult(intent, ChoosePatientActivity.REQUEST_TRADE_RECORDS);
    }

    private void openRecharge(FamilyMember f, String cardNo, int cardTyoe) {
        Intent intent = new Intent(this, PatientCardRechargeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("family_id", f.familyId);
        intent.putExtra("card_no", cardNo);
        intent.putExtra("card_type", cardTyoe);
        startActivityForResult(intent, ChoosePatientActivity.REQUEST_RECHARGE);
    }

    /**
     * Only sets the result; the caller must call finish() for it to reach the starting activity.
     */
    private void returnResult(String cardNo, int fid) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CARD_NO, cardNo);
        intent.putExtra(EXTRA_FAMILY_ID, fid);
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is dereferenced without a null check, so the real-name page must return an Intent
        // with RESULT_OK. The cached member gets the new cid and real-name flag before the flow
        // continues according to from.
        if (requestCode == REQUEST_REAL_NAME && resultCode == RESULT_OK) {
            String id = data.getStringExtra("fid");
            String cid = data.getStringExtra("shenfenzhengid");
            boolean isrealname = data.getBooleanExtra("isrealname", false);
            FamilyMember f = CacheEntityDao.findCacheEntity(this, "familyid=" + DatabaseUtils.sqlEscapeString(String.valueOf(id)), null, false);
            f.cid = cid;
            f.isRealName = (isrealname ? 1 : 0);
            CacheEntityDao.updateCacheEntity(this, f, "cid", "isrealname");
            if (from == FROM_OBTAIN_RECORD) {
                cancelPendingCall(f.familyId);
                openRecordResult(f.familyId);
            } else if (from == FROM_QUICK_BIND) {
                openCardPage(f, REQUEST_PATIENT_CARD, label, false, false, false);
            }
        } else if ((requestCode == REQUEST_BIND_CARD || requestCode == REQUEST_PATIENT_CARD) && resultCode == RESULT_OK) {
            if (data != null) {
                int fid = data.getIntExtra("fid", -1);
                String cardNo = data.getStringExtra("card_no");
                int isBinded = data.getIntExtra("isbinded", 0);
                FamilyMember f = CacheEntityDao.findCacheEntity(this, "familyid='" + fid + "'", null, false);
                MedicalCard cd = MedicalCardDbHelper.find(this, "subjection='" + fid + "' AND cardNum=" + DatabaseUtils.sqlEscapeString(String.valueOf(cardNo)), null, false);
                // cd must exist in the card table for this fid and card number; otherwise reading
                // hospitalCode throws.
                Hospital hospital = HospitalDao.findHospital(this, "code='" + cd.hospitalCode + "'", null, false);
                if (isBinded == 1 || hospital == null) {
                    // getLabel() and label hold the same value, since onCreate assigns label from
                    // getLabel().
                    if (TextUtils.equals(getLabel(), getString(R.string.balance_query)))
                        openBalance(f, cardNo, "" + cd.cardtype);
                    else if (TextUtils.equals(getLabel(), getString(R.string.transaction_records)))
                        openTradeRecords(fid, cardNo, 1, getString(R.string.transaction_records));
                    else if (TextUtils.equals(getLabel(), getString(R.string.today_registration))
                            || TextUtils.equals(getLabel(), getString(R.string.hospitalzation_detail))) {
                        // Registration and hospitalization callers get the card and family back,
                        // and this screen closes.
                        returnResult(cardNo, fid);
                        finish();
                    } else if (TextUtils.equals(getLabel(), getString(R.string.clinic_pay)))
                        openInquiryOrders(fid, cardNo);
                    else if (TextUtils.equals(getLabel(), getString(R.string.attendance_prepaid)))
                        openRecharge(f, cardNo, cd.cardtype);
                    else if (TextUtils.equals(getLabel(), getString(R.string.outpatient_detail)))
                        openCardPage(f, REQUEST_PATIENT_CARD, getString(R.string.outpatient_detail), false, false, false);
                    else if (TextUtils.equals(getLabel(), getString(R.string.inpatient_detail)))
                        openCardPage(f, REQUEST_PATIENT_CARD, getString(R.string.inpatient_detail), false, false, false);
                    else if (TextUtils.equals(label, getString(R.string.inpatient_plagde)))
                        openCardPage(f, REQUEST_PATIENT_CARD, getString(R.string.inpatient_plagde), false, false, shouldReturnCard());
                    else if (TextUtils.equals(label, getString(R.string.outpatient_clinic))) {
                        openCardPage(f, REQUEST_PATIENT_CARD, getString(R.string.outpatient_clinic), false, false, shouldReturnCard());
                    }
                } else {
                    openBindCard(f, cardNo, hospital.pkregHospitalId, ChoosePatientActivity.REQUEST_BIND_CARD);
                }
            }
        } else if ((requestCode == REQUEST_BALANCE || requestCode == REQUEST_TRADE_RECORDS || requestCode == REQUEST_RECHARGE
                || requestCode == REQUEST_PLEDGE) && resultCode == RESULT_OK) {
            // These pages mark a finished flow, so this screen closes rather than returning to the
            // list.
            finish();
        } else if (requestCode == REQUEST_HIS_CARD && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CARD_NO, data.getStringExtra("extra_card_no"));
            intent.putExtra("card_type", data.getIntExtra("card_type", 0));
            // Uses the position saved in onItemClick, so selectedPosition must be a valid index; a
            // replay that left it at -1 would throw here.
            intent.putExtra(ChoosePatientActivity.EXTRA_FAMILY_ID, families.get(selectedPosition).familyId);
            setResult(RESULT_OK, intent);
            finish();
        }
        // 选卡返回后打开门诊缴费列表
        else if (requestCode == 1011 && resultCode == RESULT_OK) {
            // riId and cardType arrive as Strings and are parsed to ints; a missing riId or
            // cardType skips the pay list and leaves this screen open.
            if (data != null) {
                String riId = data.getStringExtra("riId");
                String cardNumber = data.getStringExtra("cardNum");
                String cardType = data.getStringExtra("cardType");

                if (riId != null && cardType != null) {
                    openPayList(Integer.valueOf(riId), cardNumber, Integer.valueOf(cardType));
                }
            }
        }
    }

    private void openPayList(int fid, String cardNo, int cardType) {
        Intent intent = new Intent(this, OutpatientPayListActivity.class);
        // CLEAR_TOP removes activities above an existing pay list instance, and finish() removes
        // this screen so Back skips it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(EXTRA_FAMILY_ID, fid);
        intent.putExtra(EXTRA_CARD_NO, cardNo);
        intent.putExtra("card_type", cardType);
        startActivity(intent);

        finish();
    }

    private List<MedicalCard> findMedicalCards(int fid) {
        // With no hospital selected the code stays empty and the query matches only cards stored
        // with an empty hospitalCode.
        String hospitalCode = "";
        if (HospitalHolder.getInstance().hospital != null)
            hospitalCode = HospitalHolder.getInstance().hospital.code;
        // Inpatient detail looks for card type 5; all other labels look for card type 1.
        if (TextUtils.equals(label, getString(R.string.inpatient_detail)))
            return MedicalCardDbHelper.findList(this, "userID=" + user.uid + " AND subjection='" + fid + "' AND cardtype='5' AND hospitalCode='" + hospitalCode + "'", null, false);
        return MedicalCardDbHelper.findList(this, "userID=" + user.uid + " AND subjection='" + fid + "' AND cardtype='1' AND hospitalCode='" + hospitalCode + "'", null, false);
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // The count includes the footer, so the last position is the add row, e.g. 3 patients +
        // footer gives count 4 and position 3 opens AddPersonActivity.
        if (position == parent.getCount() - 1) {
            gotoaddfriend(null);
        } else {
            FamilyMember f = (FamilyMember) parent.getAdapter().getItem(position);
            LogManager.logDebug(TAG, "fid : " + f.familyId);
            // For any flow except 0, a member without real-name verification must verify first;
            // the flow resumes in the REQUEST_REAL_NAME result branch, which handles only the two
            // quick modes.
            if (f.isRealName == 0 && from != 0) {
                openRealName(f, position);
            } else {
                selectedPosition = position;
                if (from == FROM_OBTAIN_RECORD) {
                    cancelPendingCall(f.familyId);
                    openRecordResult(f.familyId);
                } else if (from == FROM_QUICK_BIND) {
                    List<MedicalCard> medicalCards = findMedicalCards(f.familyId);
                    // No card of the required type opens the card page in add-card mode.
                    if (medicalCards.isEmpty()) {
                        openCardPage(f, REQUEST_PATIENT_CARD, label, true, false, false);
                    } else {
                        if (TextUtils.equals(label, getString(R.string.inpatient_detail))
                                || TextUtils.equals(label, getString(R.string.outpatient_detail))
                                || TextUtils.equals(label, getString(R.string.inpatient_plagde))
                                || TextUtils.equals(label, getString(R.string.outpatient_clinic))) {
                            // When the caller wants a card back, the request code becomes
                            // REQUEST_HIS_CARD, whose result returns card and family and finishes.
                            // Pledge and clinic choices are also saved as the default that
                            // onCreate can jump to next time.
                            openCardPage(f, shouldReturnCard() ? REQUEST_HIS_CARD : REQUEST_PATIENT_CARD, label, false, false, shouldReturnCard());
                            if (TextUtils.equals(label, getString(R.string.inpatient_plagde))
                                    || TextUtils.equals(label, getString(R.string.outpatient_clinic))) {
                                saveDefaultFamily(f);
                            }
                        } else if (TextUtils.equals(label, getString(R.string.hospitalzation_his))) {
                            openCardPage(f, REQUEST_HIS_CARD, label, false, false, shouldReturnCard());
                        } else {
                            openCardPage(f, REQUEST_PATIENT_CARD, label, false, false, false);
                        }
                    }
                } else {
                    // Plain selection returns name, position (as a String) and fid, then closes.
                    Intent intent = new Intent();
                    intent.putExtra("name", f.name);
                    intent.putExtra("position", "" + position);
                    intent.putExtra("fid", f.familyId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Network failure is reported as status 4.
        notifyFamilyChanged(4, null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        LogManager.logDebug(TAG, " onResponse : " + response.toString());
        dismissLoadingDialog();
        // The response body can only be read once, so it is kept in body for both logging and
        // parsing.
        String body = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + body);

        if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
            JSONObject obj = JsonParseUtil.parseJsonObject(body);
            // A positive "count" means history exists: status 1 is dispatched and this screen
            // closes. Zero or a missing count dispatches status 0 and keeps the list open.
            boolean existHistory = (obj.optInt("count") > 0);
            if (existHistory) {
                notifyFamilyChanged(1, body);
                finish();
            } else {
                notifyFamilyChanged(0, body);
            }
            LogManager.logDebug(TAG, " exsit history : " + existHistory);
        } else {
            // When showOfflineDialogIfNeeded handles the body, no toast or status 3 is sent.
            if (showOfflineDialogIfNeeded(body)) return;
            JSONObject obj = JsonParseUtil.parseJsonObject(body);
            // A body that doesn't parse as JSON shows an empty toast message.
            String msg = obj != null ? obj.optString("msg") : "";
            showToastStr(this, msg, true);
            notifyFamilyChanged(3, body);
        }
    }

    private void refreshListLayout(ListView list, PatientListAdapter adapter, int count) {
        // Resizes the list through ListViewUtils with both extra arguments 0.
        ListViewUtils.resizeListView(list, 0, 0);
    }

    private void registerListener() {
        CallbackDispatcher.getInstance().addShowListener(this);
    }

    private void unregisterListener() {
        CallbackDispatcher.getInstance().removeShowListener(this);
    }

    @Override
    public void onShow() {
        // Replays the last row tap through onItemClick, with a null view and the position also
        // used as the id.
        onItemClick(listView, null, selectedPosition, selectedPosition);
    }

}
