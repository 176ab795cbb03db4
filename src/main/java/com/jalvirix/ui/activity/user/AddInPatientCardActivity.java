/*
 * Adds or shows an inpatient number (card type 5) or an ID number (card type 6) for one family
 * member at one hospital. onCreate leaves at once unless a hospital is selected; otherwise
 * readIntent fills the hospital, number and labels, and loadFamilyList fills the member grid and
 * chooses the selected member. The hospital and number come back from picker screens through
 * onActivityResult, and the last grid cell opens the add-person screen. Confirm either posts the
 * card through PatientApi, whose onResponse rewrites the cached member and its cards, or finishes
 * at once when the member id is -1; the success paths end in finishWithResult.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.adapter.FamilyAdapter;
import com.jalvirix.ui.activity.records.AutoPickActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * 增加住院号Activity
 */
public class AddInPatientCardActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HttpHelper.HttpCallback {
    /**
     * Request codes matched in onActivityResult: the hospital picker, the number screen and the
     * add-person screen.
     */
    private static final int REQUEST_PICK_HOSPITAL = 2;
    private static final int REQUEST_CARD_NUM = 3;
    protected static final int REQUEST_ADD_PERSON = 4;
    /**
     * Also passed as the sender tag when onResponse dispatches the data change.
     */
    private static final String TAG = "AddMedicalcardActivity";

    private TextView hospitalText, cardNumText;
    private Button btn_sure;

    /**
     * -1 when the extra is missing; sent to the API as text and passed to the number screen.
     */
    private int cardType; // 卡类型 5:住院号, 6:身份证
    private String hospitalName;
    private String hospitalCode;

    private GridView familyGrid;

    private FamilyAdapter familyAdapter;
    /**
     * Kept equal to hospitalName when the current hospital is used, because the update and
     * locked-hospital branches display this field.
     */
    private String intentHospitalName; // 医院名

    // 是否更新
    private boolean isUpdate;
    private String cardNum; // 卡号
    private String pkCard;
    /**
     * Index into the list last loaded by loadFamilyList; -1 means it must be worked out again from
     * selectedFamily.
     */
    private int selectedIndex = -1;
    /**
     * The member the card is added for; its familyId goes to the API, and an id of -1 skips the
     * network call.
     */
    private FamilyMember selectedFamily;

    /**
     * Built once per activity from the FAMILY api type; submitCard calls it with this activity as
     * the callback.
     */
    private PatientApi familyService = (PatientApi) new BaseApi<>().resolveApi(BaseApi.ApiType.FAMILY);
    /**
     * Number handed back to the caller; set together with cardNum from the cardnum extra and from
     * the number screen.
     */
    private String medicalCardNum = ""; // 卡号

    private Button btn_confirm; // 添加卡号按钮

    private TextView inpatientTitleText; // title

    private TextView cardTypeText; // 业务类型

    private CharSequence cachedTitle;
    /**
     * Sent as the isfirst extra when the hospital picker opens.
     */
    private String filterType = "1";// 医院筛选类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no hospital is selected, the screen closes before any layout is set, so none of the
        // steps below run.
        if (!checkHospitalSelected()) {
            finish();
            return;
        }
        setContentView(R.layout.activityuser_addmedicalcard);
        // 增加返回按钮 监听
        findViewById(R.id.backTV).setOnClickListener(this);
        initViews();
        //判断是否为修改
        readIntent();

        // selectedFamily must be loaded before loadFamilyList so the list can locate its index. A
        // missing extra queries familyid -1. The line after loadFamilyList uses selectedFamily
        // when it is set.
        selectedFamily = CacheEntityDao.findCacheEntity(this, "familyid='" + getFamilyIdExtra() + "'", "id", true);
        loadFamilyList();
        if (selectedFamily != null) {
            familyAdapter.setSelectedId(selectedFamily.familyId);
        }
    }
    /**
     * 读取意图 确定是添加还是更新
     */
    private void readIntent() {

        // Stays -1 when the card_type extra is missing.
        Intent intent = getIntent();
        //判断是否为修改
        cardType = intent.getIntExtra("card_type", -1);
        isUpdate = intent.getBooleanExtra("update", false);
        cardNum = intent.getStringExtra("cardnum");
        medicalCardNum = cardNum;
        pkCard = intent.getStringExtra("pkcard");
        intentHospitalName = intent.getStringExtra("hospitalname");
        hospitalName = intentHospitalName;
        LogManager.logDebug(TAG, "hospitalname=" + intentHospitalName);
        hospitalText.setText(intentHospitalName);
        // With no hospitalname extra, the name and code come from the shared current hospital;
        // otherwise the code is looked up by name with single quotes doubled, and it stays null if
        // no row matches.
        if (TextUtils.isEmpty(intentHospitalName)) {
            //如果传递过来没有医院，就拿当前医院
            Hospital currentHospital = HospitalHolder.getInstance().hospital;
            if (currentHospital != null) {
                hospitalText.setText("" + currentHospital.name);
                hospitalName = currentHospital.name;
                hospitalCode = currentHospital.code;
                intentHospitalName = hospitalName;
            }
        } else {//按医院名查询hospitalCode
            Hospital hosital = HospitalDao.findHospital(this, "name='"
                    + intentHospitalName.replace("'", "''") + "'", "id", true);

            if (hosital != null) {
                hospitalCode = hosital.code;
            }
        }

        //判断是否从就诊卡过来
        int CardManagerActivityFlag = intent.getIntExtra(
                "CardManagerActivityFlag", 0);
        String from = getFromExtra();

        LogManager.logDebug(TAG, "CardManagerActivityFlag="
                + CardManagerActivityFlag);
        // The label steps run in order and later ones win: type 5 sets the inpatient labels,
        // update mode then switches the title to the detail text, and type 6 replaces both with
        // the ID texts.
        if (cardType == 5) { // 住院号
            cardTypeText.setText(R.string.inpatient_card);
            inpatientTitleText.setText(R.string.inpatient_card);
        }
        if (isUpdate) {
            inpatientTitleText.setText(R.string.inpatient_card_detail); //主题
            cardTypeText.setText(R.string.inpatient_card); //业务
            hospitalText.setText(intentHospitalName);
            cardNumText.setText(cardNum);
        }

        if (cardType == 6) {//身份证
            inpatientTitleText.setText("身份证号详情"); //主题
            cardTypeText.setText("身份证号"); //业务
            hospitalText.setText(intentHospitalName);
            cardNumText.setText(cardNum);
        }

        // Coming from the card manager (flag 1), or with any from extra, fixes the hospital: the
        // text and its row are disabled and their compound drawables are cleared.
        if (CardManagerActivityFlag == 1 || !TextUtils.isEmpty(from)) {
            LogManager.logDebug(TAG, "CardManagerActivityFlag" + "进来了");
            hospitalText.setText(intentHospitalName);
            hospitalText.setEnabled(false);
            findViewById(R.id.layout_hospital).setEnabled(false);
            hospitalText.setCompoundDrawables(null, null, null, null);
        }
    }

    // 增加卡号
    private void submitCard(String cardnum) {
        // The loading dialog is dismissed in both callbacks. The request carries pkCard, the type
        // as text, the given number, the hospital code and name, and an empty string;
        // selectedFamily must be set, which confirm checks first.
        showLoadingDialog(this);


        familyService.addPatientCard(this, String.valueOf(selectedFamily.familyId), pkCard,
                String.valueOf(cardType), cardnum, hospitalCode, hospitalName, "", this);


    }

    /**
     * Returns the hospital name, code and medicalCardNum with fid; the callers pass -1, the fid
     * from the add-person screen, or the familyId from the server.
     */
    private void finishWithResult(int fid) {
        Intent intent = new Intent();
        intent.putExtra("strHospital", hospitalName);
        intent.putExtra("hospitalcode", hospitalCode);
        intent.putExtra("strMedicalCard", medicalCardNum);
        intent.putExtra("fid", fid);
        // 返回结果
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // Binds the views and sets this activity as the click and item-click listener.
        inpatientTitleText = (TextView) findViewById(R.id.textView2);
        cardTypeText = (TextView) findViewById(R.id.edt_cardtype2);
        familyGrid = (GridView) findViewById(R.id.grid_petient);
        hospitalText = (TextView) findViewById(R.id.tv_auto);
        cardNumText = (TextView) findViewById(R.id.upload_edit_keshi);
        btn_sure = (Button) findViewById(R.id.btn_sure);

        // The hint is the inpatient one for every card type, including type 6.
        cardNumText.setHint(R.string.input_inpatient_card_tip);

        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        hospitalText.setOnClickListener(this);
        cardNumText.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        // Both the number text and its row open the number screen.
        findViewById(R.id.layout_hospital).setOnClickListener(this);
        findViewById(R.id.layout_keshi).setOnClickListener(this);
        findViewById(R.id.upload_edit_keshi).setOnClickListener(this);
        findViewById(R.id.btn_sure).setOnClickListener(this);


        familyGrid.setOnItemClickListener(this);
    }
    /**
     * GridView 就诊人数据加载
     */
    private void loadFamilyList() {
        // Only members of the user with state 0 are listed; without such a user an empty filter is
        // passed. The list is sorted by isregbyself, then familyid.
        UserAccount activeUser1 = StatefulEntityDao.findOne(this, "state=0", null, false);
        String sql = "";
        if (activeUser1 != null) {
            sql = "userID=" + activeUser1.uid;
        }
        List<FamilyMember> familyMembers = CacheEntityDao.findCacheEntityList(this, sql, "isregbyself,familyid", true);
        // A new adapter replaces the field on every call, so familyAdapter must be read only after
        // this returns.
        FamilyAdapter familyAdapter = new FamilyAdapter(this, familyMembers, false);
        familyGrid.setAdapter(familyAdapter);
        this.familyAdapter = familyAdapter;
        // Example: members with ids 10, 12 and 15 and a selected id of 12 give index 1; an id that
        // is not in the list gives 0, and with no selection the first member is chosen.
        if (selectedIndex == -1) {
            if (selectedFamily != null) {
                selectedIndex = findFamilyIndex(familyMembers, selectedFamily.familyId);
            } else {
                selectedIndex = 0;
            }
        }
        // On an empty list nothing is chosen, and selectedFamily keeps its earlier value.
        if (selectedIndex < familyMembers.size()) {
            selectedFamily = familyMembers.get(selectedIndex);
        }
    }
    /**
     * 获取意图就诊人
     *
     * @return 就诊人ID
     */
    private int getFamilyIdExtra() {
        // Reads the familyt_id string extra; null or empty gives -1, and non-numeric text makes
        // parseInt throw NumberFormatException. Both onCreate and onResponse use it.
        Intent intent = getIntent();
        String fid = intent.getStringExtra("familyt_id");
        int id;
        if (TextUtils.isEmpty(fid)) {
            id = -1;
        } else {
            id = Integer.parseInt(fid);
        }
        return id;
    }
    /**
     * 获取跳转就诊卡activity的标识
     *
     * @return 来源标识
     */
    private String getFromExtra() {
        // The from extra also fixes the hospital in readIntent and is forwarded to the add-person
        // screen.
        Intent intent = getIntent();
        return intent.getStringExtra("from");
    }
    /**
     * 查询选择就诊人
     *
     * @param familyMembers 就诊人集合
     * @param selectedId    选中的就诊人id
     * @return 就诊人在集合中的位置，未找到时为0
     */
    private int findFamilyIndex(List<FamilyMember> familyMembers, int selectedId) {
        for (int i = 0; i < familyMembers.size(); i++) {
            if (familyMembers.get(i).familyId == selectedId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btn_sure:
                // 校验输入
                if (selectedFamily == null || familyAdapter.getSelectedItem() == null) {
                    ToastUtils.showToastRes(AddInPatientCardActivity.this,
                            R.string.clinic_selected_person_hint, 0);
                    return;
                }
                if (CommonUtils.isBlank(hospitalText.getText().toString())) {
                    ToastUtils.showToastText(this, "请选择医院", 0);
                    return;
                }
                if (CommonUtils.isBlank(cardNumText.getText().toString())) {
                    ToastUtils.showToastText(this, "请选择卡号", 0);
                    return;
                }
                // A member id of -1 finishes at once with fid -1 and sends no request; any other
                // id posts cardNum, and the screen finishes from onResponse.
                if (selectedFamily.familyId != -1) {
                    submitCard(cardNum);
                } else {
                    finishWithResult(-1);
                }
                break;

            case R.id.layout_hospital:
                // Passes the picker title, the literal filter as the filter extra, and filterType
                // as isfirst.
                startPickerActivity(AutoPickActivity.class, REQUEST_PICK_HOSPITAL, getString(R.string.pick_hospital), "filter", filterType);
                break;// 卡号
            case R.id.upload_edit_keshi:
            case R.id.layout_keshi:
                // Opens the number screen with the card type and the current number; its answer
                // comes back under REQUEST_CARD_NUM.
                startCardNumActivity(MedicalCardNumActivity.class, REQUEST_CARD_NUM, cardType, cardNum);
                break;
            case R.id.backTV:
                finish();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled hospital or number results match no branch and leave the fields unchanged.
        if (requestCode == REQUEST_PICK_HOSPITAL && resultCode == RESULT_OK) {
            hospitalName = data.getCharSequenceExtra("result").toString();
            hospitalCode = data.getStringExtra("hospitalcode");
            hospitalText.setText(data.getCharSequenceExtra("result")); // 显示已选择的医院
        } else if (requestCode == REQUEST_CARD_NUM && resultCode == RESULT_OK) {
            // The result extra must be present; the number is stored in both medicalCardNum and
            // cardNum, so confirm and the caller see the same value.
            medicalCardNum = data.getCharSequenceExtra("result").toString();// 显示已选择的住院号
            cardNum = medicalCardNum;
            cardNumText.setText(data.getCharSequenceExtra("result"));
        } else if (requestCode == REQUEST_ADD_PERSON) {//增加就诊人
            if (resultCode == RESULT_OK) {//成功
                if (data != null) {
                    int fid = data.getIntExtra("fid", -1);
                    // Resetting selectedIndex makes loadFamilyList find the new member by its fid,
                    // which is first written into the current selectedFamily object; the
                    // setSelectedId call after the reload needs selectedFamily to be set.
                    selectedIndex = -1;
                    if (selectedFamily != null) {
                        selectedFamily.familyId = fid;
                    }
                    loadFamilyList();
                    familyAdapter.setSelectedId(selectedFamily.familyId);

                }

            } else if (resultCode == 1) {
                // Result code 1 finishes this screen directly with the returned fid, taking the
                // hospital name and code from the stored card whose mid was returned, when one
                // matches.
                int fid = data.getIntExtra("fid", -1);
                int mid = data.getIntExtra("mid", -1);
                UserAccount activeUser = StatefulEntityDao.findOneActive(this);
                MedicalCard medicalCard = MedicalCardDbHelper.find(this, "userID=" + activeUser.uid + " AND mid=" + mid, null, false);
                if (medicalCard != null) {
                    hospitalName = medicalCard.hospitalName;
                    hospitalCode = medicalCard.hospitalCode;

                }

                finishWithResult(fid);
            }

        }
    }
    private void startPickerActivity(Class<?> cls, int requestCode, CharSequence title, String tag, String str) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", title);
        intent.putExtra("filter", tag);
        intent.putExtra("isfirst", str);
        startActivityForResult(intent, requestCode);
    }
    /**
     * Forwards the from extra under the lebel key.
     */
    private void startActivityFromLabel(Class<?> cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("lebel", getFromExtra());
        startActivityForResult(intent, requestCode);
    }
    private void startCardNumActivity(Class<?> cls, int requestCode, int cardtype, String cardnum) {
        // The current number travels as extra and the type as card_type.
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", cardnum);
        intent.putExtra("card_type", cardtype);
        startActivityForResult(intent, requestCode);
    }
    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        if (parent.getId() == R.id.grid_petient) {
            // The last grid position opens the add-person screen instead of selecting a member;
            // any other position becomes the selected member and is passed to the adapter's
            // setSelectedId.
            if (position == parent.getCount() - 1) {
                startActivityFromLabel(AddPersonActivity.class, REQUEST_ADD_PERSON);
            } else {
                selectedIndex = position;
                selectedFamily = (FamilyMember) parent.getAdapter().getItem(position);
                familyAdapter.setSelectedId(selectedFamily.familyId);
            }
        }
    }
    //增加住院号
    @Override
    public void onFailure(Call call, IOException e) {
        // Only logs and dismisses the dialog; the screen stays open so confirm can be pressed
        // again.
        LogManager.logError(TAG, "增加住院号失败");
        dismissLoadingDialog();
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // The body is read once into result and used by both branches.
        String result = response.body().string();
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
            JSONObject json = JsonParseUtil.parseJsonObject(result);
            JSONObject resultObj = json.optJSONObject("data");
            FamilyMember familyMember = JsonParseUtil.parseFamily(resultObj);
            // If the cached member for the familyt_id extra is the same member, its rowId is
            // copied onto the parsed member before updateCacheEntity.
            FamilyMember selected = CacheEntityDao.findCacheEntity(this,
                    "familyid='" + getFamilyIdExtra() + "'", "id", true);
            if (selected != null && selected.familyId == familyMember.familyId) {
                familyMember.rowId = selected.rowId;
            }
            CacheEntityDao.updateCacheEntity(this, familyMember);
            String cardList = resultObj.optString("cardlist");
            List<MedicalCard> medicalCardList = JsonParseUtil.parseMedicalCardList(cardList, familyMember.familyId);

            // Every stored card whose subjection is this member is deleted, then the server's
            // cardlist is saved, so the local cards match the response.
            List<MedicalCard> cards = MedicalCardDbHelper.findList(this,
                    "subjection='" + familyMember.familyId + "'", null, false);
            MedicalCardDbHelper.deleteList(this, cards);
            for (MedicalCard medicalCard : medicalCardList) {
                MedicalCardDbHelper.save(this, medicalCard);
            }
            // The result is set and the screen finished before the data change is dispatched with
            // TAG as the sender.
            finishWithResult(familyMember.familyId);
            CallbackDispatcher.getInstance().dispatchDataChange(true, familyMember, TAG);
        } else if (!showOfflineDialogIfNeeded(result)) {
            JSONObject json = JsonParseUtil.parseJsonObject(result);
            if (json != null) {
                showToastStr(this, json.optString("msg"), true);
            }
        }
    }

}
