/*
 * Shows one family member's profile and lets the user edit each field. onCreate reads the member
 * from the local cache by the int "id" Intent extra, fills every view and registers this activity
 * with CallbackDispatcher. Text fields are edited in separate activities started through
 * startActivityWithLabel, and each result is routed by request code in onActivityResult to its own
 * familyApi call. Gender and birthday are picked in dialogs here, and deleting the insurance card
 * goes through a confirm dialog. On a success status of "0", a handler updates currentFamily,
 * writes it to CacheEntityDao, posts view changes through mainHandler and dispatches a data
 * change. onDestroy cancels tracked calls, drops posted work and unregisters the listener.
 */
package com.jalvirix.ui.activity.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnDataChangeListener;
import com.jalvirix.ui.adapter.MedicalCardAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.gallery.activity.GalleryActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看亲友基本信息主界面
 */
public class FriendInfoActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, OnDataChangeListener {

    /**
     * Labels for the gender chooser. genderIndex points into this array, and onCreate compares the
     * shown gender against its first entry to pick that index.
     */
    String[] genders = {"男", "女"};
    /**
     * Used as the log tag and also as the source tag passed to every dispatchDataChange call from
     * this activity.
     */
    private static final String TAG = "FriendInfoActivity";

    // 请求码
    private static final int REQUEST_UPDATE_REAL_NAME = 1;//姓名
    /**
     * Each request code is paired with one startActivityForResult call and one branch in
     * onActivityResult, so the values must stay distinct from each other and from the avatar codes
     * below.
     */
    private static final int REQUEST_UPDATE_ID_CARD = 2;//身份证
    private static final int REQUEST_UPDATE_MOBILE = 3;//手机

    /**
     * Adding and modifying an insurance card both send the number through
     * familyApi.updateInsuranceId; they differ only in the views changed after a success.
     */
    private static final int REQUEST_ADD_INSURANCE = 4;// 添加社保卡
    private static final int REQUEST_MODIFY_INSURANCE = 5; // 修改社保卡

    /**
     * Adding a medical card rebuilds the card list from the server response, while modifying one
     * edits a single database row and reloads the list from the database.
     */
    private static final int REQUEST_ADD_MEDICAL_CARD = 6;
    private static final int REQUEST_MODIFY_MEDICAL_CARD = 7;

    private static final int REQUEST_UPDATE_HEIGHT = 8; // 修改身高
    private static final int REQUEST_UPDATE_WEIGHT = 9; // 修改体重
    private static final int REQUEST_UPDATE_BLOOD_TYPE = 10; // 修改血型
    private static final int REQUEST_UPDATE_RELATION = 11;//修改与亲友的关系
    private static final int REQUEST_NO_OP = 12; // 不操作

    /**
     * Result of RealName2Activity; on RESULT_OK, age, gender and birthday are reloaded from the
     * cache.
     */
    private static final int REQUEST_REAL_NAME_DETAIL = 13; // 真实姓名

    // 请求tag
    private static final String KEY_DELETE_INSURANCE_ID = "delete_insuranceid";
    /**
     * Key under which the pending delete-insurance request is kept in pendingCalls, so a second
     * confirm can cancel the first.
     */
    private static final String KEY_MODIFY_INSURANCE_ID = "modify_insuranceid";
    private static final String KEY_ADD_INSURANCE_ID = "add_insuranceid";
    /**
     * Used twice with the gallery: as a boolean extra marking the visit as an avatar pick, and as
     * the key of the image path extra returned to onActivityResult.
     */
    private static final String KEY_HEAD_PORTRAIT = "head_portrait";

    // 头像请求码
    private static final int REQUEST_PICK_AVATAR = 101; // 选择头像
    /**
     * The avatar codes, 101 and 102, sit apart from the 1 to 13 range of the profile editors so
     * the branches in onActivityResult cannot collide.
     */
    private static final int REQUEST_CROP_AVATAR = 102; // 切割头像

    /**
     * Static copy of the member's insurance number, readable without an instance. It is set in
     * onCreate and after a card is added.
     */
    public static String currentInsuranceNum;

    // 正则表达式
    private Pattern namePattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");

    private static final String SESSION_KEY_ONE = ApiUrls.updateRealNameUrl;
    private static final String SESSION_KEY_TWO = ApiUrls.updateIdCardUrl;
    private static final String SESSION_KEY_THREE = ApiUrls.insertMedicalCardUrl;
    private static final String SESSION_KEY_FOUR = ApiUrls.updateMobileNumberUrl;

    /**
     * Resolved once per activity with ApiType.FAMILY; every server update in this class goes
     * through this instance.
     */
    private PatientApi familyApi = new BaseApi<PatientApi>()
            .resolveApi(BaseApi.ApiType.FAMILY);

    /**
     * Maps a request tag to its in-flight Call. Only the insurance delete writes to it, and
     * onDestroy cancels every value it holds.
     */
    private Map<String, Call> pendingCalls = new HashMap<String, Call>();

    TextView remarkText;
    TextView realNameText;  //真实姓名
    TextView idNumberText;  //身份证号
    TextView genderText;  //性别
    TextView birthdayText;  //出生日期
    TextView mobileText;  //手机号
    TextView heightText;  // 亲友身高
    TextView weightText;  // 亲友体重
    TextView bloodTypeText;  // 亲友血型
    TextView relationText;  // 与亲友的关系
    LinearLayout sexLayout;// 修改性别布局
    LinearLayout extraLayout;
    LinearLayout birthdateLayout;// 修改出生日期布局
    private TextView ageText;  // 亲友年龄
    private TextView heightValueText;  // 身高分割线下方的信息
    private TextView weightValueText;  // 体重分割线下方的信息
    private TextView bloodTypeValueText;  // 血型分割线下方的信息
    private TextView realNameTitleText;
    private TextView nameText;

    /**
     * Preselected row of the gender dialog, either 0 or 1, used as an index into genders. The
     * dialog listener overwrites it as soon as an item is picked.
     */
    private int genderIndex;

    UserAccount currentUser;
    LinearLayout realNameLayout;
    private String friendName;

    /**
     * userId holds the logged-in account's uid. userPhone holds that account's token, not a phone
     * number.
     */
    String userId;
    String userPhone;
    /**
     * String form of currentFamily.familyId. It is the member id sent with each API call and the
     * subjection filter for medical card queries.
     */
    String familyId;

    // 社保卡号
    String insuranceCardNum;
    Button insuranceCardButton;
    Button medicalCardButton;
    // 社保卡布局
    LinearLayout insuranceCardLayout;
    TextView insuranceCardNumText;
    //修改社保卡imageView
    ImageView insuranceModifyButton;
    ImageView insuranceDeleteButton;
    LayoutInflater inflater;
    //删除社保卡对话框布局
    View deleteDialogView;
    private ImageView avatarView;

    /**
     * One list instance shared with medicalCardAdapter. Refreshes clear it and addAll into it, so
     * the adapter keeps reading the same object.
     */
    List<MedicalCard> medicalCards;
    private ListView medicalCardList;
    private MedicalCardAdapter medicalCardAdapter;
    /**
     * hospitalCodes maps hospital name to hospital code. It is refilled from HospitalDao on each
     * medical card result, and selectedHospital is the name looked up in it.
     */
    String selectedHospital;
    HashMap<Object, Object> hospitalCodes = new HashMap<Object, Object>();  //医院名称与编码

    /**
     * Static, so other classes can read the member on screen. Many server responses replace it
     * with a freshly parsed object, and they copy rowId across first so the cache update still
     * targets the same row.
     */
    public static FamilyMember currentFamily;

    // 获取屏幕宽度
    public static int getScreenWidth(Context context) {
        // Returns the display width in pixels; the delete dialog takes 75% of it.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private boolean isLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Content view must be set before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.activity_user_friends_basicinfo);
        CommonUtils.bindBackButton(this);
        //拿到用于动态加载布局的inflater
        inflater = LayoutInflater.from(this);
        // Tapping the avatar opens the gallery, and the picked image then goes through the crop
        // step.
        avatarView = (ImageView) findViewById(R.id.riv_friendIcon);
        avatarView.setOnClickListener(this);
        realNameText = ((TextView) findViewById(R.id.tv_friendRealName));
        relationText = (TextView) findViewById(R.id.tv_friendRelation);
        idNumberText = (TextView) findViewById(R.id.tv_friendSFZNum);
        genderText = (TextView) findViewById(R.id.tv_friendGender);
        birthdayText = (TextView) findViewById(R.id.tv_friendBirthday);
        mobileText = (TextView) findViewById(R.id.tv_friendMobile);
        heightText = (TextView) findViewById(R.id.tv_height);
        weightText = (TextView) findViewById(R.id.tv_weight);
        bloodTypeText = (TextView) findViewById(R.id.tv_bloodType);
        sexLayout = (LinearLayout) findViewById(R.id.modify_sex);
        birthdateLayout = (LinearLayout) findViewById(R.id.modify_birthdate);
        // The birthdate row opens the date picker; the chosen date is sent straight to the server
        // from onDateSet.
        birthdateLayout.setOnClickListener(this);

        ageText = (TextView) findViewById(R.id.age_tv);
        heightValueText = (TextView) findViewById(R.id.height_tv);
        weightValueText = (TextView) findViewById(R.id.width_tv);
        bloodTypeValueText = (TextView) findViewById(R.id.bloodType_tv);
        realNameTitleText = (TextView) findViewById(R.id.txt_realname);
        nameText = (TextView) findViewById(R.id.textView2);

        heightValueText.setOnClickListener(this);
        weightValueText.setOnClickListener(this);

        //点击修改真实姓名编辑框
        findViewById(R.id.ll_realName).setOnClickListener(this);
        //点击修改身份证号编辑框
        findViewById(R.id.ll_SFZNum).setOnClickListener(this);
        //点击修改手机号码编辑框
        findViewById(R.id.ll_mobile).setOnClickListener(this);
        //点击修改身高
        findViewById(R.id.ll_height).setOnClickListener(this);
        //点击修改体重
        findViewById(R.id.ll_weight).setOnClickListener(this);
        //点击修改血型
        findViewById(R.id.ll_bloodType).setOnClickListener(this);
        //点击修改与亲友的关系编辑框
        findViewById(R.id.ll_Relation).setOnClickListener(this);

        findViewById(R.id.layout_height).setOnClickListener(this);

        findViewById(R.id.layout_width).setOnClickListener(this);

        findViewById(R.id.layout_bloodtype).setOnClickListener(this);
        findViewById(R.id.mycard_layout).setOnClickListener(this);//我的就诊卡
        realNameLayout = (LinearLayout) findViewById(R.id.realname_layout);
        realNameLayout.setOnClickListener(this); // 实名认证布局

        sexLayout.setOnClickListener(this);
        // 通过数据库来获取亲友信息
        currentFamily = CacheEntityDao.findCacheEntity(this, "familyid='" + getIntent().getExtras().getInt("id") + "'", null, false);

        friendName = currentFamily.name;
        nameText.setText(friendName);
        insuranceCardNum = currentFamily.insuranceId;
        // Mirrors the number into the static field so it can be read from outside this instance.
        currentInsuranceNum = insuranceCardNum;
        // 加载头像
        CommonUtils.displayImage(currentFamily.headShotUrl, avatarView);
        realNameText.setText(friendName);
        relationText.setText(currentFamily.relation);
        idNumberText.setText(currentFamily.cid);
        genderText.setText(currentFamily.gender);
        // Formats the cached birthday and also sets the age view, unless the birthday is the
        // 1900-1-1 placeholder.
        setBirthdayText(currentFamily.birthday);
        mobileText.setText(currentFamily.mobile);

        if (currentFamily.isRealName == 1) {
        }
        //当动态获取的性别是男，直接设置index为0，是女，则默认为1
        if (genderText.getText().toString().equals("男")) {
            genderIndex = 0;
        } else {
            genderIndex = 1;
        }
        // 身高、体重、血型初始化
        boolean height = false, width = false, bloodType = false;
        // Only the spellings "0", "0.0" and "0.00" count as unset; the top view is then blank and
        // the value under the divider shows "--". Example: "170" shows as "170cm" and "170".
        if (currentFamily.height.equals("0") || currentFamily.height.equals("0.0") || currentFamily.height.equals("0.00")) {
        } else {
            height = true;
        }
        if (!height) {
            heightText.setText("");
            //修改为线下面的数据
            heightValueText.setText("--");
        } else {
            heightText.setText(currentFamily.height + "cm");
            //修改为线下面的数据
            heightValueText.setText(currentFamily.height);
        }
        // Same rule as height: the three zero spellings mean unset, and any other value shows with
        // a "kg" suffix, e.g. "60" becomes "60kg" and "60".
        if (currentFamily.weight.equals("0") || currentFamily.weight.equals("0.0") || currentFamily.weight.equals("0.00"))
            ;
        else {
            width = true;
        }
        if (!width) {
            weightText.setText("");
            weightValueText.setText("--");
        } else {
            weightText.setText(currentFamily.weight + "kg");
            weightValueText.setText(currentFamily.weight);
        }
        // A blank blood type counts as unset and shows as an empty string and "--".
        if (!CommonUtils.isBlank(currentFamily.bloodType)) {
            bloodType = true;
        }
        if (!bloodType) {
            bloodTypeText.setText("");
            bloodTypeValueText.setText("--");
        } else {
            bloodTypeText.setText(currentFamily.bloodType);
            // The character class strips every occurrence of either of its two characters, not the
            // pair as a unit. Example: "A型" becomes "A" under the divider.
            String substring = currentFamily.bloodType.replaceAll("[血型]", "");
            bloodTypeValueText.setText(substring);
        }
        // Loads the account whose state is 0. It must exist, because its uid and token are read a
        // few lines down.
        currentUser = StatefulEntityDao.findOne(this, "state=0", null, false);
        ImageView btn_updateRealName = (ImageView) (findViewById(R.id.btn_updateRealName));
        ImageView btn_updateidCID = (ImageView) (findViewById(R.id.btn_updateidCID));
        ImageView directImag = (ImageView) findViewById(R.id.relation_arrow);
        btn_updateRealName.setOnClickListener(this);
        // 本人的关系不可修改，隐藏箭头
        if (currentFamily.isRegisteredBySelf == 1) {
            directImag.setVisibility(View.INVISIBLE);
        } else {
            directImag.setVisibility(View.VISIBLE);
        }
        btn_updateidCID.setOnClickListener(this);
        // userId and userPhone are taken from currentUser, which must have been found by the
        // state=0 query above.
        userId = currentUser.getUid();
        userPhone = currentUser.getToken();
        familyId = String.valueOf(currentFamily.familyId);
        // 获取用户信息里面的社保卡
        insuranceCardLayout = (LinearLayout) findViewById(R.id.ll_insuranceCard);
        insuranceCardNumText = (TextView) findViewById(R.id.tv_insuranceCardNum);
        insuranceModifyButton = (ImageView) findViewById(R.id.iv_insuranceCardModify);
        insuranceDeleteButton = (ImageView) findViewById(R.id.iv_insuranceCardDel);
        insuranceCardButton = (Button) this.findViewById(R.id.btn_insuranceCard);
        insuranceCardButton.setOnClickListener(this);
        // Exactly one of the two is visible: the add button when there is no insurance number, or
        // the card row showing the number.
        if (CommonUtils.isBlank(insuranceCardNum)) {
            insuranceCardLayout.setVisibility(View.GONE);
            insuranceCardButton.setVisibility(View.VISIBLE);
        } else {
            insuranceCardLayout.setVisibility(View.VISIBLE);
            insuranceCardButton.setVisibility(View.GONE);
            insuranceCardNumText.setText(insuranceCardNum);
        }
        //修改社保卡
        insuranceModifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The extra carries the page label. The entered number comes back with
                // REQUEST_MODIFY_INSURANCE and is sent in onActivityResult.
                startActivityWithLabel(AddInsurancecardActivity.class, REQUEST_MODIFY_INSURANCE, "修改社保卡");
            }
        });

        // 用来弹出删除社保卡对话框的
        insuranceDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A new dialog view and Dialog are built on every tap, so the button lookups below
                // always refer to this dialog's views.
                deleteDialogView = inflater.inflate(R.layout.activity_user_deleteinsurancecard, null);
                final Dialog dialog = new Dialog(FriendInfoActivity.this, R.style.dialog);
                int screenWidth = getScreenWidth(FriendInfoActivity.this);
                // Example: a 1080 px wide screen gives round(1080 × 0.75) = 810 px; the height
                // wraps its content.
                int width = Math.round(screenWidth * 0.75F);
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                dialog.setCancelable(true);
                if (!(dialog instanceof Dialog)) {
                    dialog.show();
                } else {
                    VdsAgent.showDialog(dialog);
                }
                dialog.setCanceledOnTouchOutside(true);

                // The content view and width are applied after the dialog is shown, through its
                // window.
                dialog.getWindow().setContentView(deleteDialogView, params);
                Button yesButton = (Button) deleteDialogView.findViewById(R.id.userout_btn_sure);
                final Button noButton = (Button) deleteDialogView.findViewById(R.id.userout_btn_cancel);

                // One listener serves both buttons. It always dismisses the dialog first, and only
                // the confirm id goes on to send a request.
                View.OnClickListener yesOrNoListener = new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        dialog.dismiss();

                        switch (v.getId()) {
                            case R.id.userout_btn_sure:
                                // Removes any earlier delete call under this key and cancels it if
                                // it is still active, so repeated confirms leave at most one
                                // delete in flight.
                                Call previousCall = pendingCalls.remove(KEY_DELETE_INSURANCE_ID);
                                if (previousCall != null && !previousCall.isCanceled()) {
                                    previousCall.cancel();
                                }

                                // Deletion sends an empty string as the new insurance number
                                // through the same endpoint that adds and modifies.
                                Call call = familyApi.updateInsuranceId(FriendInfoActivity.this, familyId, "", new HttpCallback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // The body is read once into a string and reused, since an
                                        // OkHttp response body can be consumed only once.
                                        String body = response.body().string();
                                        LogManager.logDebug(TAG, "删除社保卡返回实体为＝" + body);
                                        try {
                                            JSONObject object = new JSONObject(body);
                                            String status = object.getString("status");
                                            // Status "0" is success. The parsed member takes over
                                            // the old rowId so updateCacheEntity overwrites the
                                            // existing cached row instead of some other row.
                                            if (status.equals("0")) {
                                                FamilyMember data =
                                                        JsonParseUtil.parseFamily(object.optJSONObject("data"));
                                                data.rowId = currentFamily.rowId;
                                                currentFamily = data;
                                                CacheEntityDao.updateCacheEntity
                                                        (FriendInfoActivity.this, currentFamily);
                                                // The HTTP callback does not run on the UI thread,
                                                // so view changes are posted through mainHandler.
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        insuranceCardLayout
                                                                .setVisibility(View.GONE);
                                                        insuranceCardButton
                                                                .setVisibility(View.VISIBLE);
                                                        CallbackDispatcher.getInstance()
                                                                .dispatchDataChange(true,
                                                                        currentFamily,
                                                                        TAG);
                                                    }
                                                });

                                            } else {
                                                // On a non-zero status, showOfflineDialogIfNeeded
                                                // gets the body first; the server's "msg" is toasted
                                                // only when it returns false. A JSONException is
                                                // only printed.
                                                if (!showOfflineDialogIfNeeded(body)) {
                                                    showToastStr(FriendInfoActivity.this, object.getString("msg"), true);
                                                }

                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                                // The Call returned by updateInsuranceId is stored so that a later
                                // confirm, or onDestroy, can cancel it.
                                pendingCalls.put(KEY_DELETE_INSURANCE_ID, call);
                                break;

                            case R.id.userout_btn_cancel:
                                break;
                        }
                    }
                };
                yesButton.setOnClickListener(yesOrNoListener);
                noButton.setOnClickListener(yesOrNoListener);
            }
        });
        medicalCardList = (ListView) findViewById(R.id.list_medicalCards);
        // 从数据库加载该亲友的就诊卡
        medicalCards = MedicalCardDbHelper.findList(this, "subjection='" + familyId + "'", null, false);
        // The adapter gets mainHandler and currentFamily along with the shared medicalCards list.
        medicalCardAdapter = new MedicalCardAdapter(this, medicalCards, mainHandler, currentFamily);
        medicalCardList.setAdapter(medicalCardAdapter);
        medicalCardAdapter.notifyDataSetChanged();
        adjustListViewHeight(medicalCardList, medicalCardAdapter, medicalCards.size());
        medicalCardButton = (Button) this.findViewById(R.id.btn_medicalCard);
        medicalCardButton.setOnClickListener(this);

        // Makes this activity receive onAdd and onRemove; onDestroy removes it again.
        CallbackDispatcher.getInstance().addDataChangeListener(this);
    }

    /**
     * Called after every refill of medicalCards. The work is done by ListViewUtils.adjustHeight
     * with the list view and two zero arguments.
     */
    private void adjustListViewHeight(ListView medicalCardList,
                                      MedicalCardAdapter medicalCardAdapter2, int size) {
        ListViewUtils.adjustHeight(medicalCardList, 0,0);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // A row and its edit button share a case, so either one opens the same editor.
        switch (v.getId()) {
            case R.id.ll_realName:  //真实姓名
            case R.id.btn_updateRealName:
                // 弹出updaterealnameActivity来修改亲友的真实姓名
                startActivityWithLabel(UpdateRealNameActivity.class, REQUEST_UPDATE_REAL_NAME, "");
                break;
            case R.id.ll_SFZNum://身份证
            case R.id.btn_updateidCID:
                startActivityWithLabel(UpdateSFZNumActivity.class, REQUEST_UPDATE_ID_CARD, "");
                break;
            case R.id.riv_friendIcon:
                // 打开本地头像图库
                openGallery();
                break;
            case R.id.mycard_layout:
                // Started with request code 0, which no branch of onActivityResult matches, so its
                // result is not acted on here; familyId is passed as the "extra".
                startActivityWithLabel(MyCardActivity.class, 0, familyId);
                break;
            case R.id.layout_height:
                startActivityWithLabel(UpdateHeightActivity.class, REQUEST_UPDATE_HEIGHT, "");
                break;
            case R.id.layout_width:
                startActivityWithLabel(UpdateWeightActivity.class, REQUEST_UPDATE_WEIGHT, "");
                break;
            case R.id.layout_bloodtype:
                startActivityWithLabel(BloodTypeActivity.class, REQUEST_UPDATE_BLOOD_TYPE, "");
                break;
            case R.id.realname_layout:
                // Started directly rather than through startActivityWithLabel, so it gets "name"
                // and the familyId as "extra" but no label and no SINGLE_TOP flag.
                startActivityForResult(new Intent(this, RealName2Activity.class).putExtra("name", currentFamily.name)
                        .putExtra("extra", "" + currentFamily.familyId), REQUEST_REAL_NAME_DETAIL);
                break;
            case R.id.modify_sex:
                showGenderDialog();
                break;
            case R.id.modify_birthdate:
                showBirthdayPicker();
                break;
            case R.id.ll_Relation:
                // 本人的关系不可修改
                if (currentFamily.isRegisteredBySelf != 1) {
                    startActivityWithLabel(ChooseRelationActivity.class, REQUEST_UPDATE_RELATION, "");
                }
                break;
            case R.id.ll_mobile://手机号码
                startActivityWithLabel(UpdateMobileActivity.class, REQUEST_UPDATE_MOBILE, "");
                break;
            case R.id.btn_medicalCard:
                startActivityWithLabel(AddMedicalcardActivity.class, REQUEST_ADD_MEDICAL_CARD, "添加就诊卡");
                break;
            case R.id.btn_insuranceCard:
                startActivityWithLabel(AddInsurancecardActivity.class, REQUEST_ADD_INSURANCE, "添加社保卡");
                break;
            default:
                break;
        }
    }

    /**
     * Replaces each year, month and day character with "-" and drops the last character. Example:
     * "1990年5月3日" becomes "1990-5-3-", then "1990-5-3". The placeholder "1900-1-1" leaves both the
     * birthday and the age views unchanged.
     */
    private void setBirthdayText(String bir) {
        String substring;
        // A null birthday, or an empty one where substring(0, -1) throws, is caught here and only
        // printed, leaving the views as they were.
        try {
            bir = bir.replaceAll("[年月日]", "-");
            substring = bir.substring(0, bir.length() - 1);
            if (!substring.equals("1900-1-1")) {
                birthdayText.setText(substring);
                // An age of "0" shows as "--"; any other string is shown unchanged.
                if (currentFamily.age.equals("0")) {
                    ageText.setText("--");
                } else {
                    ageText.setText(currentFamily.age);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹出日期时间选择DatePicker
     */
    private void showBirthdayPicker() {
        // The picker opens on today's date in the default time zone, and years are limited to 1900
        // up to the current year.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dp = DatePickerDialog.newInstance(this, year, month, dayOfMonth);
        dp.b(calendar);
        dp.setYearRange(1900, year);
        FragmentManager fm = getFragmentManager();
        if (!(dp instanceof DialogFragment)) {
            dp.show(fm, "datePicker");
        } else {
            VdsAgent.showDialogFragment(dp, fm, "datePicker");
        }
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // The month passed in is zero-based, as Calendar expects. Example: 1990, 4, 3 is formatted
        // as "1990-05-03".
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final String dateTime = dateFormat.format(calendar.getTime());

        // 更新服务器
        showLoadingDialog(this);
        updateBirthdayOnServer(dateTime);
    }

    private void updateBirthdayOnServer(final String birthday) {
        familyApi.updateBirthday(this, familyId, birthday, new HttpCallback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                LogManager.logDebug(TAG, "修改亲友出生日期请求失败＝" + call.toString());
                // Without this call the loading dialog opened in onDateSet would stay up after a
                // network failure.
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Dismissed before parsing, so the dialog also closes when the status is non-zero
                // or the JSON is malformed.
                dismissLoadingDialog();
                String body = response.body().string();
                LogManager.logDebug(TAG, "修改亲友出生日期返回实体为＝" + body);
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        FamilyMember data = JsonParseUtil.parseFamily(jsonObject.optJSONObject("data"));
                        // Only birthday and age are copied from the response into the existing
                        // object, so rowId and the other fields stay as they were.
                        currentFamily.birthday = data.birthday;
                        currentFamily.age = data.age;
                        // 更新缓存
                        CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                        // 更新UI界面
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The view shows the picker's "yyyy-MM-dd" string, not the
                                // birthday the server returned.
                                birthdayText.setText(birthday);
                                if (currentFamily.age.equals("0")) {
                                    ageText.setText("--");
                                } else {
                                    ageText.setText(currentFamily.age);
                                }
                                // 通知数据变更
                                CallbackDispatcher.getInstance().dispatchDataChange(true,
                                        currentFamily, TAG);
                            }
                        });
                    } else {
                        if (!showOfflineDialogIfNeeded(body)) {
                            showToastStr(FriendInfoActivity.this, jsonObject.getString("msg"), true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 弹出性别选择框
     */
    private void showGenderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择性别");

        // genderIndex preselects the current gender. A pick updates genderIndex right away, before
        // the server confirms, then sends the request and closes the dialog.
        builder.setSingleChoiceItems(genders, genderIndex, new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                final String gender = genders[which];
                // 把选择结果保存到内存中
                genderIndex = which;
                updateGenderOnServer(gender);
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        if (!(alertDialog instanceof AlertDialog)) {
            alertDialog.show();
        } else {
            VdsAgent.showDialog(alertDialog);
        }
    }

    /**
     * Cancels every Call held in pendingCalls; the map itself is left as it is.
     */
    private void cancelPendingRequests() {
        Collection<Call> allCalls = pendingCalls.values();
        for (Call tempCall : allCalls) {
            tempCall.cancel();
        }
    }

    /**
     * On success only the gender field is copied from the response, and the view shows the label
     * that was picked.
     */
    private void updateGenderOnServer(final String gender) {
        familyApi.updateGender(this, familyId, gender, new HttpCallback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                LogManager.logDebug(TAG, "修改亲友性别请求失败＝" + call.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                LogManager.logDebug(TAG, "修改亲友性别返回实体为＝" + body);
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        FamilyMember data = JsonParseUtil.parseFamily(jsonObject.optJSONObject("data"));
                        // The rest of currentFamily is kept, so its rowId stays valid for the
                        // cache update below.
                        currentFamily.gender = data.gender;
                        // 更新缓存
                        CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                        // 更新UI界面
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                genderText.setText(gender);
                                // 通知亲友数据变更, 性别变更
                                CallbackDispatcher.getInstance().dispatchDataChange(true,
                                        currentFamily, TAG);
                            }
                        });
                    } else {
                        if (!showOfflineDialogIfNeeded(body)) {
                            showToastStr(FriendInfoActivity.this, jsonObject.getString("msg"), true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 打开图库选择头像
     */
    private void openGallery() {
        // The boolean extra tells the gallery this is an avatar pick. The chosen path comes back
        // under the same key with REQUEST_PICK_AVATAR.
        Intent intent = new Intent(this, GalleryActivity.class);
        // 标注进入图库是修改头像
        intent.putExtra(KEY_HEAD_PORTRAIT, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_PICK_AVATAR);
    }

    /**
     * 切割要上传的头像
     */
    private void cropAvatar(String path) {
        // The image path goes under "data" and the whole member under "family" as a Serializable.
        // The crop activity returns under REQUEST_CROP_AVATAR.
        Intent intent = new Intent(FriendInfoActivity.this, CropImageForFriendActivity.class);
        intent.putExtra("data", path);
        Bundle bundle = new Bundle();
        bundle.putSerializable("family", currentFamily);

        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CROP_AVATAR);
    }

    /**
     * 请求结果码的接收处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        // 实名认证返回后刷新年龄、性别和出生日期
        if (requestCode == REQUEST_REAL_NAME_DETAIL && resultCode == RESULT_OK) {
            // Reads "isrealname" and "fid" from the result and reloads that member from the cache.
            // The age, gender and birthday views change only when isrealname is true, and
            // currentFamily itself is not replaced.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        boolean b = data.getBooleanExtra("isrealname", false);
                        String id = data.getStringExtra("fid");
                        // "fid" must name a cached member, since result is dereferenced without a
                        // null check when the flag is true.
                        FamilyMember result = CacheEntityDao.findCacheEntity(FriendInfoActivity.this, "familyid=" + id, null, false);
                        if (b) {
                            if (result.age.equals("0")) {
                                ageText.setText("--");
                            } else {
                                ageText.setText(result.age);
                            }
                            genderText.setText(result.gender);
                            // Uses the same year/month/day-to-dash trim as setBirthdayText, but
                            // skips the work for a blank birthday and does not check for the
                            // 1900-1-1 placeholder.
                            if (!CommonUtils.isBlank(result.birthday)) {
                                String bir = result.birthday.replaceAll("[年月日]", "-");
                                String substring = bir.substring(0, bir.length() - 1);
                                birthdayText.setText(substring);
                            }
                        }
                    }
                }
            });
        } else if (requestCode == REQUEST_PICK_AVATAR && resultCode == RESULT_OK) {
            // The gallery returns the picked image path under KEY_HEAD_PORTRAIT. An empty path is
            // only logged and no crop starts.
            if (data != null) {
                String path = data.getStringExtra(KEY_HEAD_PORTRAIT);
                if (!TextUtils.isEmpty(path)) {
                    LogManager.logDebug(TAG, " path : " + path);
                    // 剪切头像图片
                    cropAvatar(path);
                } else {
                    LogManager.logError(TAG, " the path is not valid. ");
                }
            }
        } else if (requestCode == REQUEST_CROP_AVATAR && resultCode == RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra("data");
                if (!TextUtils.isEmpty(path)) {
                    // The cropped image path comes back under "data" and is decoded into a bitmap
                    // for the avatar view.
                    Bitmap bitmap = CommonUtils.loadBitmap(path, avatarView);
                    avatarView.setImageBitmap(bitmap);
                }
                // Passes the crop result Intent on as this activity's own RESULT_OK result
                // whenever data is present, even if the path was empty.
                setResult(RESULT_OK, data);
            }
        } else if (requestCode == REQUEST_UPDATE_REAL_NAME && resultCode == RESULT_OK) {
            // Every editor activity returns its value as a CharSequence extra named "result"; data
            // must be non-null and hold it, or toString throws.
            final String name = data.getCharSequenceExtra("result").toString();
            familyApi.updateRealName(this, familyId, name, new HttpCallback() {

                @Override
                public void onFailure(Call httpCall, IOException e) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + httpCall.toString());
                }

                @Override
                public void onResponse(Call httpCall, Response httpResponse)
                        throws IOException {
                    String body = httpResponse.body().string();
                    LogManager.logDebug(TAG, "修改亲友姓名返回实体为＝" + body);
                    try {
                        JSONObject returnObject = new JSONObject(body);
                        String status = returnObject.getString("status");
                        if (status.equals("0")) {
                            // Only the name field is set locally, from the submitted value; the
                            // response body is used just for its status.
                            currentFamily.name = name;
                            // 更新缓存
                            CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    realNameText.setText(name);
                                    // 通知姓名数据变更
                                    CallbackDispatcher.getInstance().dispatchDataChange(true,
                                            currentFamily, TAG);
                                }
                            });

                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, returnObject.getString("msg"), true);
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });

        } else if (requestCode == REQUEST_UPDATE_ID_CARD && resultCode == RESULT_OK) {
            final String cid = data.getCharSequenceExtra("result").toString();

            familyApi.updateCid(this, familyId, cid, new HttpCallback() {

                @Override
                public void onFailure(Call httpCall, IOException e) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + httpCall.toString());
                }

                @Override
                public void onResponse(Call httpCall, Response httpResponse)
                        throws IOException {
                    String body = httpResponse.body().string();
                    LogManager.logDebug(TAG, "修改身份证返回实体为＝" + body);
                    try {
                        JSONObject returnObject = new JSONObject(body);
                        String status = returnObject.getString("status");
                        if (status.equals("0")) {
                            // The whole member is replaced by the server's copy, because changing
                            // the ID number can also change gender, birthday and age.
                            FamilyMember data = JsonParseUtil.parseFamily(returnObject.optJSONObject("data"));
                            data.rowId = currentFamily.rowId;
                            currentFamily = data;
                            // 更新缓存
                            CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    idNumberText.setText(cid);
                                    // 身份证号变更成功后，其年龄和出生日期自动更新
                                    genderText.setText(currentFamily.gender);
                                    // Goes through setBirthdayText, so the 1900-1-1 placeholder is
                                    // skipped and a bad birthday string is caught there.
                                    setBirthdayText(currentFamily.birthday);
                                    if (currentFamily.age.equals("0")) {
                                        ageText.setText("--");
                                    } else {
                                        ageText.setText(currentFamily.age);
                                    }
                                    // 通知亲友数据变更
                                    CallbackDispatcher.getInstance().dispatchDataChange(true,
                                            currentFamily, TAG);
                                }
                            });
                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, returnObject.getString("msg"), true);
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });

        } else if (requestCode == REQUEST_UPDATE_MOBILE && resultCode == RESULT_OK) {
            final String mobile = data.getCharSequenceExtra("result").toString();
            familyApi.updateMobile(this, familyId, mobile, new HttpCallback() {

                @Override
                public void onFailure(Call httpCall, IOException e) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + httpCall.toString());
                }

                @Override
                public void onResponse(Call httpCall, Response httpResponse)
                        throws IOException {
                    String body = httpResponse.body().string();
                    LogManager.logDebug(TAG, "修改手机号码返回实体为＝" + body);
                    try {
                        JSONObject returnObject = new JSONObject(body);
                        String status = returnObject.getString("status");
                        if (status.equals("0")) {
                            FamilyMember data = JsonParseUtil.parseFamily(returnObject.optJSONObject("data"));
                            data.rowId = currentFamily.rowId;
                            currentFamily = data;
                            // 更新缓存
                            CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows the mobile number the server returned, not the value
                                    // that was submitted.
                                    mobileText.setText(currentFamily.mobile);
                                    // 通知亲友数据变更
                                    CallbackDispatcher.getInstance().dispatchDataChange(true,
                                            currentFamily, TAG);
                                }
                            });
                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, returnObject.getString("msg"), true);
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });

        } else if (requestCode == REQUEST_ADD_INSURANCE && resultCode == RESULT_OK) {
            // Adding goes through the same updateInsuranceId call as modify and delete; only the
            // views changed after success differ.
            final String insuranceid = data.getCharSequenceExtra("result").toString();

            familyApi.updateInsuranceId(this, familyId, insuranceid, new HttpCallback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    LogManager.logDebug(TAG, "添加社保卡返回实体为＝" + body);

                    try {
                        JSONObject object = new JSONObject(body);
                        String status = object.getString("status");
                        if (status.equals("0")) {
                            FamilyMember data = JsonParseUtil.parseFamily(object.optJSONObject("data"));
                            data.rowId = currentFamily.rowId;
                            currentFamily = data;
                            // 更新缓存
                            CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Turns the empty state into the card row, and keeps the
                                    // static copy of the number in step with the new value.
                                    insuranceCardLayout.setVisibility(View.VISIBLE);
                                    insuranceCardButton.setVisibility(View.GONE);
                                    currentInsuranceNum = currentFamily.insuranceId;
                                    insuranceCardNumText.setText(currentFamily.insuranceId);
                                    // 通知亲友数据变更
                                    CallbackDispatcher.getInstance().dispatchDataChange(true,
                                            currentFamily, TAG);
                                }
                            });
                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, object.getString("msg"), true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (requestCode == REQUEST_MODIFY_INSURANCE && resultCode == RESULT_OK) {
            final String newInsuranceNum = data.getCharSequenceExtra("result").toString();
            familyApi.updateInsuranceId(this, familyId, newInsuranceNum, new HttpCallback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    LogManager.logDebug(TAG, "修改社保卡返回实体为＝" + body);

                    try {
                        JSONObject object = new JSONObject(body);
                        String status = object.getString("status");
                        if (status.equals("0")) {
                            FamilyMember data = JsonParseUtil.parseFamily(object.optJSONObject("data"));
                            data.rowId = currentFamily.rowId;
                            currentFamily = data;
                            // 更新缓存
                            CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the number text changes here; the card row is already
                                    // visible when a modify is possible.
                                    insuranceCardNumText.setText(currentFamily.insuranceId);
                                    // 通知亲友数据变更
                                    CallbackDispatcher.getInstance().dispatchDataChange(true,
                                            currentFamily, TAG);
                                }
                            });
                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, object.getString("msg"), true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (requestCode == REQUEST_ADD_MEDICAL_CARD && resultCode == RESULT_OK) {
            // The add-card activity returns the hospital name under "strHospital" and the card
            // number under "strMedicalCard".
            String hospitalname = data.getCharSequenceExtra("strHospital").toString();
            final String strMedicalCard = data.getCharSequenceExtra("strMedicalCard").toString();
            LogManager.logDebug(TAG, "新的添加就诊卡交互UI返回hospitalname" + hospitalname + ";strMedicalCard"+ strMedicalCard);
            // Only hospitals flagged ismedicalcard='1' are put into the name-to-code map.
            List<Hospital> hospitals = HospitalDao.findHospitalList(this, "ismedicalcard='1'", null, false);
            List<Object> names = new ArrayList<Object>();
            for (Hospital hospital : hospitals) {
                names.add(hospital.name);
                hospitalCodes.put(  hospital.name,hospital.code);
            }
            selectedHospital = hospitalname;
            // The chosen name must be one of those hospitals; a name missing from the map gives
            // null, and toString then throws.
            final String HospitalCode = hospitalCodes.get(selectedHospital).toString();

            familyApi.addMedicalCard(this, familyId, strMedicalCard, selectedHospital, HospitalCode, new HttpHelper.HttpCallback() {

                @Override
                public void onFailure(Call call, IOException exception) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    String body = response.body().string();
                    LogManager.logDebug(TAG, "添加就诊卡返回实体为＝" + body);
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        String status = jsonObject.getString("status");
                        if (status.equals("0")) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            FamilyMember data = JsonParseUtil.parseFamily(dataObject);
                            data.rowId = currentFamily.rowId;
                            // 更新缓存
                            currentFamily = data;
                            CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                            // The response carries the member's full card list under
                            // "medicalcardlist". The stored cards for this member are deleted and
                            // replaced with it, so the database mirrors the server.
                            final List<MedicalCard> cards = JsonParseUtil.parseMedicalCardList(dataObject.getString("medicalcardlist"), currentFamily.familyId);
                            LogManager.logDebug(TAG, "添加就诊卡成功");
                            List<MedicalCard> oldCards = MedicalCardDbHelper.findList(FriendInfoActivity.this, "subjection=" + currentFamily.familyId, null, false);
                            MedicalCardDbHelper.deleteList(FriendInfoActivity.this, oldCards);
                            for (MedicalCard card : cards) {
                                MedicalCardDbHelper.save(FriendInfoActivity.this, card);
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //先清除所有数据
                                    medicalCards.clear();
                                    //然后把新数据重新添加一遍
                                    medicalCards.addAll(cards);
                                    // The adapter is set again before notifyDataSetChanged, and
                                    // the list height is then recomputed for the new size.
                                    medicalCardList.setAdapter(medicalCardAdapter);
                                    medicalCardAdapter.notifyDataSetChanged();
                                    adjustListViewHeight(medicalCardList, medicalCardAdapter, medicalCards.size());
                                    // 通知亲友数据变更
                                    CallbackDispatcher.getInstance().dispatchDataChange(true,
                                            currentFamily, TAG);
                                }
                            });

                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, jsonObject.getString("msg"), true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (requestCode == REQUEST_MODIFY_MEDICAL_CARD && resultCode == RESULT_OK) {
            String hospitalname = data.getCharSequenceExtra("strHospital").toString();
            final String strMedicalCard = data.getCharSequenceExtra("strMedicalCard").toString();
            LogManager.logDebug(TAG, "新的修改就诊卡交互UI返回hospitalname" + hospitalname + ";strMedicalCard"
                    + strMedicalCard);
            List<Hospital> hospitals = HospitalDao.findHospitalList(this, "ismedicalcard='1'",
                    null, false);
            for (Hospital hospital : hospitals) {
                hospitalCodes.put(  hospital.name,hospital.code);
            }
            selectedHospital = hospitalname;
            final String HospitalCode = hospitalCodes.get(selectedHospital).toString();
            // 注意被修改的就诊卡是选中状态
            familyApi.updateMedicalCard(this, String.valueOf(currentFamily.familyId), MedicalCardAdapter.selectedMid,HospitalCode,selectedHospital,strMedicalCard, new HttpCallback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    String body = response.body().string();
                    LogManager.logDebug(TAG, "修改就诊卡返回实体为＝" + body);
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        final int data = jsonObject.optInt("data");
                        LogManager.logDebug(TAG, "就诊卡的mid的data=" + data);
                        String status = jsonObject.getString("status");
                        if (status.equals("0")) {
                            LogManager.logDebug(TAG, "修改就诊卡成功");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    //通过mid找到该卡，写入新的信息后更新
                                    MedicalCard card = MedicalCardDbHelper.find(FriendInfoActivity.this, "mid="+data,null,false);
                                    card.hospitalCode = HospitalCode;
                                    card.hospitalName = selectedHospital;
                                    card.cardNum = strMedicalCard;
                                    MedicalCardDbHelper.update(FriendInfoActivity.this, card);
                                    medicalCards.clear();
                                    // The list is reloaded from the database rather than patched
                                    // in place, so it picks up the updated row. Unlike the other
                                    // handlers, no data change is dispatched here.
                                    List<MedicalCard> cards = MedicalCardDbHelper.findList(FriendInfoActivity.this, "subjection='" + familyId + "'", null, false);
                                    medicalCards.addAll(cards);
                                    medicalCardList.setAdapter(medicalCardAdapter);
                                    medicalCardAdapter.notifyDataSetChanged();
                                    adjustListViewHeight(medicalCardList, medicalCardAdapter, medicalCards.size());

                                }
                            });
                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, jsonObject.getString("msg"), true);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (requestCode == REQUEST_UPDATE_HEIGHT && resultCode == RESULT_OK) { //修改亲友身高
            final String height = data.getCharSequenceExtra("result").toString();
            familyApi.updateHeight(this, familyId, height, new HttpCallback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    String body = response.body().string();
                    LogManager.logDebug(TAG, "修改亲友身高返回实体为＝" + body);
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        String status = jsonObject.getString("status");
                        if (status.equals("0")) {
                            FamilyMember data = JsonParseUtil.parseFamily(jsonObject.optJSONObject("data"));
                            data.rowId = currentFamily.rowId;
                            currentFamily = data;
                            // The member is replaced by the server's copy, then the submitted
                            // height overwrites whatever height came back.
                            currentFamily.height = height;
                            // 更新缓存
                            CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Same three zero spellings as in onCreate decide the unset
                                    // display.
                                    if (currentFamily.height.equals("0") || currentFamily.height.equals("0.0") || currentFamily.height.equals("0.00")) {
                                        heightText.setText("");
                                        heightValueText.setText("--");
                                    } else {
                                        heightText.setText(currentFamily.height + "cm");
                                        //身高分割线下方变化
                                        heightValueText.setText(currentFamily.height);
                                    }
                                    // 通知亲友数据变更
                                    CallbackDispatcher.getInstance().dispatchDataChange(true,
                                            currentFamily, TAG);
                                }
                            });


                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, jsonObject.getString("msg"), true);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_UPDATE_WEIGHT && resultCode == RESULT_OK) {
            final String weight = data.getCharSequenceExtra("result").toString();
            familyApi.updateWeight(this, familyId, weight, new HttpCallback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    String body = response.body().string();
                    LogManager.logDebug(TAG, "修改亲友体重返回实体为＝" + body);

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        String status = jsonObject.getString("status");
                        if (status.equals("0")) {
                            FamilyMember data = JsonParseUtil.parseFamily(jsonObject.optJSONObject("data"));
                            data.rowId = currentFamily.rowId;
                            currentFamily = data;
                            // The submitted weight overwrites the one parsed from the response, as
                            // for height.
                            currentFamily.weight = weight;
                            // 更新缓存
                            CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentFamily.weight.equals("0") || currentFamily.weight.equals("0.0") || currentFamily.weight.equals("0.00")) {
                                        // On this path an unset weight shows placeholder text in
                                        // the top view, while onCreate leaves that view empty.
                                        weightText.setText("未填写");
                                        weightValueText.setText("--");
                                    } else {
                                        //体重分割线下方也显示体重
                                        weightText.setText(currentFamily.weight + "kg");
                                        weightValueText.setText(currentFamily.weight);
                                    }
                                    // 通知亲友数据变更
                                    CallbackDispatcher.getInstance().dispatchDataChange(true,
                                            currentFamily, TAG);
                                }
                            });
                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, jsonObject.getString("msg"), true);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                }
            });
        } else if (requestCode == REQUEST_UPDATE_BLOOD_TYPE && resultCode == RESULT_OK) {
            final String bloodType = data.getCharSequenceExtra("result").toString();
            familyApi.updateBloodType(this, familyId, bloodType, new HttpCallback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    String body = response.body().string();
                    LogManager.logDebug(TAG, "修改亲友血型返回实体为＝" + body);

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        String status = jsonObject.getString("status");
                        if (status.equals("0")) {
                            FamilyMember data = JsonParseUtil.parseFamily(jsonObject.optJSONObject("data"));
                            data.rowId = currentFamily.rowId;
                            currentFamily = data;
                            // The submitted blood type overwrites the parsed one, and the views
                            // below are driven by the submitted value.
                            currentFamily.bloodType = bloodType;
                            // 更新缓存
                            CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!CommonUtils.isBlank(bloodType)) {
                                        bloodTypeText.setText(bloodType);
                                        // Strips either of the two class characters, as in
                                        // onCreate; e.g. "AB型" becomes "AB".
                                        String substring = bloodType.replaceAll("[血型]", "");
                                        //血型分割线下方变化
                                        bloodTypeValueText.setText(substring);
                                    } else {
                                        bloodTypeText.setText("未填写");
                                        bloodTypeValueText.setText("--");
                                    }
                                    // 通知亲友数据变更
                                    CallbackDispatcher.getInstance().dispatchDataChange(true,
                                            currentFamily, TAG);
                                }
                            });
                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, jsonObject.getString("msg"), true);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });

        } else if (requestCode == REQUEST_UPDATE_RELATION && resultCode == RESULT_OK) {
            final String relation = data.getCharSequenceExtra("result").toString();

            familyApi.updateRelation(this, familyId, relation, new HttpCallback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    LogManager.logDebug(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    String body = response.body().string();
                    LogManager.logDebug(TAG, "修改亲友关系返回实体为＝" + body);

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        String status = jsonObject.getString("status");
                        if (status.equals("0")) {
                            // Only relation and the self flag change locally. The flag becomes 1
                            // only for that exact literal, and onClick reads it to decide whether
                            // the relation row stays editable.
                            currentFamily.relation = relation;
                            if ("本人".equals(relation)) {//本人为1，其余都为0
                                currentFamily.isRegisteredBySelf = 1;
                            } else {
                                currentFamily.isRegisteredBySelf = 0;
                            }
                            // 更新缓存
                            CacheEntityDao.updateCacheEntity(FriendInfoActivity.this, currentFamily);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    relationText.setText(relation);
                                    // 通知亲友数据变更
                                    CallbackDispatcher.getInstance().dispatchDataChange(true,
                                            currentFamily, TAG);
                                }
                            });
                        } else {
                            if (!showOfflineDialogIfNeeded(body)) {
                                showToastStr(FriendInfoActivity.this, jsonObject.getString("msg"), true);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });

        } else if (requestCode == REQUEST_NO_OP && resultCode == RESULT_OK) {

            String newRelation = data.getCharSequenceExtra("result").toString();

        }
    }

    // 读取当前登录用户，没有则返回空对象
    private UserAccount loadCurrentUser() {
        UserAccount user = StatefulEntityDao.findOneActive(this);
        if (user == null) {
            return new UserAccount();
        } else {

            return user;
        }
    }

    /**
     * Runs on the main thread via mainHandler. It replaces currentFamily with the dispatched
     * member and reloads only the avatar; the other views keep their text.
     */
    @Override
    public void onAdd(final FamilyMember family, String action) {
        if (family != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    currentFamily = family;
                    CommonUtils.displayImage(family.headShotUrl, avatarView);

                }
            });
        }
    }

    /**
     * Required by OnDataChangeListener; a removal needs no change on this screen.
     */
    @Override
    public void onRemove(FamilyMember family, String action) {
    }

    @Override
    protected void onDestroy() {

        // Order matters here: cancel in-flight calls, drop Runnables already posted so no view is
        // touched after destroy, unregister from the dispatcher, then call super.
        cancelPendingRequests();
        // 防止内存泄露
        mainHandler.removeCallbacksAndMessages(null);
        CallbackDispatcher.getInstance().removeDataChangeListener(this);
        super.onDestroy();
    }

    // 启动Activity
    private void startActivityWithLabel(Class activity, int requestCode,
                                        CharSequence extra) {
        // SINGLE_TOP reuses an instance already on top. "extra" carries either a page label or the
        // familyId, and "label" is always the FriendDetail string resource.
        Intent intent = new Intent(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", extra);
        intent.putExtra("label", getString(R.string.FriendDetail));
        startActivityForResult(intent, requestCode);
    }
}
