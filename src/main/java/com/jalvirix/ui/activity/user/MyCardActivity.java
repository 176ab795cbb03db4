/*
 * Lets the user choose, add, edit, bind or delete the medical cards of one family member, reading
 * the member and cards from local tables and syncing card changes with the server through
 * PatientApi. onCreate reads the intent extras (family id, page label, second label, flags), binds
 * views, requests the hospital's card types, and then picks a layout: a selectable grid for the
 * detail and payment flows, or a managed list for the rest. Add and edit screens are started for a
 * result with fixed request codes, and onActivityResult sends what they return to the server. On
 * success it replaces the member's stored cards with the server's card list and refreshes both
 * adapters on the UI thread. The fields family, familyId, cards, secondLabel and calendar are
 * shared by these steps, so the family and labels must be loaded before bindViews or any query
 * runs.
 */
package com.jalvirix.ui.activity.user;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.common.view.MyGridView;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.adapter.NewMyCardAdapter;
import com.jalvirix.ui.adapter.CardGridAdapter;
import com.jalvirix.ui.activity.card.BindPatientCardActivity;
import com.jalvirix.ui.activity.records.OutPatientDetailInfoActivity;
import com.jalvirix.ui.activity.user.deposit.HospitalzationDetailActivity;
import com.jalvirix.ui.activity.user.outpatient.OutpatientPayListActivity;
import com.jalvirix.ui.activity.user.takeno.TakeNoAddCardAcitivity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定经常就诊人的设置编辑页面
 */
public class MyCardActivity extends BaseActivity implements android.view.View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DatePickerDialog.OnDateSetListener {

    protected static final int requestAddCardTypeTwo = 1008;
    /**
     * Request code for pages opened by startCardDetailPage. A RESULT_OK return carries the member
     * id as 'fid'; onActivityResult reloads that member from the cache and refreshes the cards.
     */
    protected static final int requestDetail = 1009;
    /**
     * Request code for BindPatientCardActivity. On RESULT_OK, onActivityResult marks the returned
     * card number as bound in cards and, for the inpatient_detail label, continues straight to the
     * detail page.
     */
    public static final int requestAddCard = 1001;
    /**
     * On a RESULT_OK return the cards are queried again and the grid selection moves to its last
     * position.
     */
    public static final int requestRefreshCards = 1002;
    /**
     * Shared by the inpatient card add and edit screens; onActivityResult handles its result
     * together with requestDetail.
     */
    public static final int requestAddInPatientCard = 1003;
    public static final String extraLabelKey = "extra_label";

    private ListView cardListView;
    private MyGridView cardGridView;
    private LinearLayout addCardLayout;
    public View dividerView;

    /**
     * Member whose cards are shown, loaded from the cache table by familyId. After a successful
     * card change the card-change branches replace it with the member parsed from the server, and
     * the result branches may reload it by a returned id.
     */
    private FamilyMember family;
    /**
     * Member id text from the 'extra' intent extra. queryMedicalCards passes it through sqlQuote
     * in every query's subjection condition.
     */
    private String familyId;
    /**
     * Card type code set just before each add or edit request and sent to the server as a string,
     * so it only reflects the latest request.
     */
    private int cardType;

    /**
     * Both adapters are rebuilt over the same cards list in refreshCards. The grid serves the
     * selection flows and the list serves card management.
     */
    private NewMyCardAdapter cardListAdapter;
    private CardGridAdapter cardGridAdapter;
    public LayoutInflater inflater;
    /**
     * Text of the 'label' extra, never null after getLabelExtra. It is compared with string
     * resources to choose the query filters, the click handling and the business code.
     */
    private String pageLabel;
    /**
     * Text of the 'second_label' extra, never null. It decides the grid or list layout, the tips,
     * the phone check and where a confirmed card leads.
     */
    private String secondLabel;
    /**
     * Holds the result of the last queryMedicalCards call. The bind-result branch patches it in
     * place, and the delete handler clears and refills it.
     */
    private List<MedicalCard> cards = new ArrayList<MedicalCard>();
    /**
     * Resolved from BaseApi with the FAMILY type and cast to PatientApi. Every add, edit, delete
     * and configuration request in this class goes through it.
     */
    private PatientApi cardService = (PatientApi) new BaseApi<>().resolveApi(BaseApi.ApiType.FAMILY);


    private TextView titleView;
    public View dialogView;
    /**
     * Starts the confirm flow in onClick. showCardGrid or a grid item click enables it.
     */
    private Button confirmButton;

    /**
     * Date sent to detail pages as the 'date' extra. It starts at yesterday and onDateSet replaces
     * it with the picked date.
     */
    private Calendar calendar;
    private TextView dateEdit;

    /**
     * Phone number read for inpatient_detail. It is only checked when the selected card has
     * isHavaPhone equal to 1.
     */
    private EditText phoneEdit;

    private static final String logTag = "MyCardActivity";
    /**
     * Hospital held by HospitalHolder when the page opens; it may be null. When it is null the
     * queries use an empty hospital code and the saved-card keys use -1.
     */
    private Hospital currentHospital;

    private TextView tipView;
    /**
     * Returns the display width in pixels. showDeleteDialog sizes its dialog from it.
     */
    public static int getScreenWidth(Context ctx) {
        int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        return screenWidth;
    }
    /**
     * Runs its steps in dependency order. The family and labels are read first because bindViews,
     * resolveCardTypeCode and the layout choice all read them; the cards are loaded last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycard);
        CommonUtils.bindBackButton(this);
        // 获取上一Activity携带的经常就诊人entity
        loadFamilyFromIntent();
        // 获取当前页面的标签
        pageLabel = getLabelExtra();
        secondLabel = getSecondLabelExtra();
        // 绑定布局
        bindViews();
        // Starts the asynchronous card-type request. Until it answers, cardTypeNames is empty and
        // the add button falls back to a visit card.
        resolveCardTypeCode();
        // Sets the default query date before any detail page can be opened from this method.
        initCalendar();
        // The inpatient_detail, outpatient_detail, inpatient_plagde and outpatient_clinic labels
        // use the selectable grid with tips. Any other second label shows the editable list.
        if (secondLabel.equals(getString(R.string.inpatient_detail))||secondLabel.equals(getString(R.string.outpatient_detail))||
        TextUtils.equals(secondLabel,getString(R.string.inpatient_plagde))||TextUtils.equals(secondLabel,getString(R.string.outpatient_clinic))){
            tipView.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_grid).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_list).setVisibility(View.GONE);
            // Colours the tip lines that belong to the grid layout before the branch-specific text
            // is set.
            applyTipSpans();
            // inpatient_detail shows only the inpatient tip block and its own tip text.
            if(TextUtils.equals(secondLabel,getString(R.string.inpatient_detail))){
                tipView.setText(R.string.in_petient_tip_2);
                findViewById(R.id.layout_tip_inpatient).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_tip_outpatient).setVisibility(View.GONE);
                findViewById(R.id.layout_tip_inpatient_pladge).setVisibility(View.GONE);
            }
            // These two labels show a tip that names the member. outpatient_clinic sets the text a
            // second time with the shorter wording, so the second call wins.
            if (TextUtils.equals(secondLabel,getString(R.string.inpatient_plagde))||TextUtils.equals(secondLabel,getString(R.string.outpatient_clinic))){
                tipView.setText(buildTipSpannable(family.name,false));
                if(TextUtils.equals(secondLabel,getString(R.string.outpatient_clinic))){
                    tipView.setText(buildTipSpannable(family.name,true));
                }
                findViewById(R.id.layout_tip_inpatient).setVisibility(View.GONE);
                findViewById(R.id.layout_tip_outpatient).setVisibility(View.GONE);
                findViewById(R.id.layout_other).setVisibility(View.GONE);
                findViewById(R.id.layout_tip_inpatient_pladge).setVisibility(View.VISIBLE);

                // The pkregHospitalId of the held hospital, or empty when none is held. It is
                // passed to detail pages as the hospital key.
                String hospitalKey=currentHospital ==null?"":currentHospital.pkregHospitalId;
                // Unless the caller only wants a card number back, the card last confirmed for
                // this hospital, label pair and member reopens its page at once and skips the
                // selection step.
                if (!isReturnCardExtra()){
                    String cardNo=loadLastCard(family);
                    // The saved number is used only if a card with that number still exists
                    // locally. Otherwise cardNo is cleared and no page opens, so card is only read
                    // when the lookup found one.
                    MedicalCard card = MedicalCardDbHelper.find(this, "cardNum="+sqlQuote(cardNo), null, false);
                    if (card == null) cardNo = "";
                    if (!TextUtils.isEmpty(cardNo)&&TextUtils.equals(secondLabel,getString(R.string.inpatient_plagde))){
                        // inpatient_plagde reopens the hospitalisation detail page and
                        // outpatient_clinic reopens the payment list, both with an empty phone.
                        startCardDetailPage(HospitalzationDetailActivity.class,family.familyId,cardNo,hospitalKey,MyCardActivity.requestDetail,"",card.cardtype);
                    }else if (!TextUtils.isEmpty(cardNo)&&TextUtils.equals(secondLabel,getString(R.string.outpatient_clinic))){
                        startCardDetailPage(OutpatientPayListActivity.class,family.familyId,cardNo,hospitalKey,MyCardActivity.requestDetail,"",card.cardtype);
                    }
                }
            }
        }else{
            findViewById(R.id.layout_grid).setVisibility(View.GONE);
            findViewById(R.id.layout_list).setVisibility(View.VISIBLE);
        }
        // Bind redirect. When bind_card is set and the page label is not today_registration, the
        // first queried card is checked, and if it is unbound the bind page opens with
        // requestAddCard.
        if (isBindCardExtra()&&!TextUtils.equals(pageLabel, getString(R.string.today_registration))){
            // 首张卡未绑定时跳至绑卡页面
            List<MedicalCard> list = queryMedicalCards();
            if (!list.isEmpty()){
                MedicalCard card = list.get(0);
                if (card.isBinded==0){
                    // The hospital looked up by the card's hospitalCode supplies the
                    // pkregHospitalId that the bind page needs.
                    Hospital hospital = HospitalDao.findHospital(this, "code='"+card.hospitalCode+"'", null, false);
                    openBindCardPage(family, card.cardNum, hospital.pkregHospitalId, requestAddCard,secondLabel,"");
                }
            }
        }
        // Fills whichever of the grid or list was made visible above; both adapters are built in
        // either case.
        refreshCards();
    }

    /**
     * Reads the member id, loads the matching cached FamilyMember with the id escaped by sqlQuote,
     * and captures the held hospital. family may be null if no cache row matches; bindViews checks
     * for that, but later steps read family.name and family.familyId directly.
     */
    private void loadFamilyFromIntent() {
        familyId = getIntent().getStringExtra("extra");
        family = CacheEntityDao.findCacheEntity(this,"familyid=" + sqlQuote(familyId), null, false);
        currentHospital = HospitalHolder.getInstance().hospital;
    }

    /**
     * 绑定布局
     */
    private void bindViews() {
        // Grid and list both report item clicks to onItemClick, which tells them apart by the
        // parent view id. Only the list takes long clicks.
        bottomTipView = (TextView) findViewById(R.id.bottom_tip);
        phoneEdit = (EditText)findViewById(R.id.edt_phone);
        cardGridView = (MyGridView) findViewById(R.id.grid_card);
        cardGridView.setOnItemClickListener(this);
        cardListView = (ListView) findViewById(R.id.listview);
        addCardLayout = (LinearLayout) findViewById(R.id.addcard_layout);
        dividerView = findViewById(R.id.view_line);
        dateEdit = (TextView) findViewById(R.id.clinic_date_edit);
        addCardLayout.setOnClickListener(this);
        cardListView.setOnItemClickListener(this);
        cardListView.setOnItemLongClickListener(this);
        inflater = LayoutInflater.from(this);
        titleView = (TextView)findViewById(R.id.tv_title);
        // The title shows the member's name except on the FriendDetail page. This is why pageLabel
        // and family must be loaded before bindViews.
        if (!TextUtils.equals(pageLabel,getString(R.string.FriendDetail))&&family!=null)
        {
            titleView.setText(""+family.name);
        }
        confirmButton = (Button)findViewById(R.id.btn_confirm);//确认按钮
        confirmButton.setOnClickListener(this);
        // The two add-card views, the date row and the confirm button all share onClick, which
        // dispatches on the view id.
        findViewById(R.id.layout_add_card).setOnClickListener(this);
        findViewById(R.id.layout_date).setOnClickListener(this);

        tipView = (TextView) findViewById(R.id.tv_tip);
    }

    /**
     * Returns the 'label' extra and maps null or empty to an empty string, so later equals calls
     * on it never meet null.
     */
    private String getLabelExtra() {
        String extra = getIntent().getStringExtra("label");
        extra = TextUtils.isEmpty(extra)? "" : extra;
        return extra;
    }

    /**
     * Same mapping for 'second_label'. onCreate relies on this when it calls secondLabel.equals
     * directly.
     */
    private String getSecondLabelExtra() {
        String extra = getIntent().getStringExtra("second_label");
        extra = TextUtils.isEmpty(extra)? "" : extra;
        return extra;
    }

    /**
     * Reads the 'add_card' flag, which is false when absent.
     */
    private boolean getAddCardExtra() {
        return getIntent().getBooleanExtra("add_card", false);
    }

    /**
     * When true, onCreate opens the bind page for an unbound first card.
     */
    private boolean isBindCardExtra() {
        return getIntent().getBooleanExtra("bind_card", false);
    }

    /**
     * When true, a confirmed card is handed back to the caller as extra_card_no and card_type
     * instead of opening a detail page, and the remembered-card shortcut in onCreate is skipped.
     */
    private boolean isReturnCardExtra() {
        return getIntent().getBooleanExtra("return_card", false);
    }

    /**
     * Applies foreground colour spans at fixed character offsets in resource strings. The offsets
     * must be kept in step with that text: SpannableStringBuilder.setSpan throws
     * IndexOutOfBoundsException if an end index exceeds the string length.
     */
    private void applyTipSpans() {
        // Full-alpha ARGB colour constants; each span object is created once per call.
        ForegroundColorSpan color1 = new ForegroundColorSpan(0xFFFCA61D);
        ForegroundColorSpan color2 = new ForegroundColorSpan(0xFF999999);
        ForegroundColorSpan color3 = new ForegroundColorSpan(0xFFFF8381);
        // inpatient_detail colours text_tip_3 and text_tip_4. Every other grid flow colours
        // text_tip_1 and text_tip_2.
        if (secondLabel.equals(getString(R.string.inpatient_detail))){
            String tip1 = getString(R.string.phone_report_tip_3);
            SpannableStringBuilder span1 = new SpannableStringBuilder(tip1);
            span1.setSpan(color2, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span1.setSpan(color1, 7, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span1.setSpan(color2, 13, tip1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)findViewById(R.id.text_tip_3)).setText(span1);

            String tip2 = getString(R.string.phone_report_tip_1);
            SpannableStringBuilder span2 = new SpannableStringBuilder(tip2);
            span2.setSpan(color2, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span2.setSpan(color3, 3, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span2.setSpan(color2, 9, tip2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)findViewById(R.id.text_tip_4)).setText(span2);
        }else{
            String tip1 = getString(R.string.warm_tips_1);
            SpannableStringBuilder span1 = new SpannableStringBuilder(tip1);
            span1.setSpan(color2, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span1.setSpan(color1, 7, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span1.setSpan(color2, 13, tip1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)findViewById(R.id.text_tip_1)).setText(span1);

            String tip2 = getString(R.string.warm_tips_2);
            SpannableStringBuilder span2 = new SpannableStringBuilder(tip2);
            span2.setSpan(color2, 0, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span2.setSpan(color3, 18, tip2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)findViewById(R.id.text_tip_2)).setText(span2);
        }
    }

    /**
     * Builds the "请选择 <name> 所用的 ..." tip with offsets taken from the name length n. The prefix
     * takes 4 chars including its space, the name runs from 4 to 4+n, the next 4 chars follow it,
     * and the card wording runs to the end. For a 2-char name that gives 4–6, 6–10 and 10 to the
     * end. familyName must be non-null because its length is read.
     */
    private SpannableStringBuilder buildTipSpannable(String familyName,boolean isDetail) {
        ForegroundColorSpan color1 = new ForegroundColorSpan(0xFFFCA61D);
        ForegroundColorSpan color2 = new ForegroundColorSpan(0xFF999999);
        ForegroundColorSpan color3 = new ForegroundColorSpan(0xFFFF8381);
        String tip1 = "请选择 "+familyName+" 所用的 就诊卡/住院号";
        // isDetail drops the "/住院号" suffix; onCreate passes true only for outpatient_clinic.
        if (isDetail){
            tip1 = "请选择 "+familyName+" 所用的 就诊卡";
        }
        SpannableStringBuilder span1 = new SpannableStringBuilder(tip1);
        span1.setSpan(color2, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span1.setSpan(color1, 4, 4+familyName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span1.setSpan(color2, 4+familyName.length(), 4+familyName.length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span1.setSpan(color3, 4+familyName.length()+4, tip1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span1;
    }

    // 查询当前经常就诊人相关的所有就诊卡
    private List<MedicalCard> queryMedicalCards() {
        // The current user is the uid of the stateful entity with state=0, so this call expects
        // such a record to exist.
        String userId = StatefulEntityDao.findOne(MyApplication.getAppContext(), "state=0",
                null, false).getUid();
        // Stays empty when no hospital is held. The hospital-filtered queries then match only
        // cards whose hospitalCode is the empty string.
        String hospitalCode = "";
        if (currentHospital!=null)
        {
            hospitalCode = currentHospital.code;
        }
        if (TextUtils.equals(pageLabel,getString(R.string.FriendDetail)))
        {
            //个人资料查全部的卡
            cards = MedicalCardDbHelper.findList(this, "userID=" + userId + " AND subjection=" + sqlQuote(familyId), null, false);
        }else if (TextUtils.equals(pageLabel, getString(R.string.clinic_person_hint))||TextUtils.equals(pageLabel, getString(R.string.today_registration))){
            // Within clinic_person_hint and today_registration, inpatient_detail restricts the
            // query to cardtype 5, the payment and balance labels allow every type, and anything
            // else gets cardtype 1 only.
            if (secondLabel.equals(getString(R.string.inpatient_detail))){
                //住院详情只查询住院卡
                cards = MedicalCardDbHelper.findList(this, "userID=" + userId + " AND subjection=" + sqlQuote(familyId) + " AND cardtype='5'" + " AND hospitalCode=" + sqlQuote(hospitalCode), null, false);
            }else if (TextUtils.equals(pageLabel, getString(R.string.today_registration))||TextUtils.equals(pageLabel, getString(R.string.attendance_prepaid))||TextUtils.equals(secondLabel, getString(R.string.attendance_prepaid))||TextUtils.equals(pageLabel, getString(R.string.balance_query))||TextUtils.equals(secondLabel, getString(R.string.balance_query))){
                //日常小额缴费、医院门诊账户余额查询查全部的卡
                cards = MedicalCardDbHelper.findList(this, "userID=" + userId + " AND subjection=" + sqlQuote(familyId) + " AND hospitalCode=" + sqlQuote(hospitalCode), null, false);
            }else{
                //其余仅查询就诊卡
                cards = MedicalCardDbHelper.findList(this, "userID=" + userId + " AND subjection=" + sqlQuote(familyId) + " AND cardtype='1'" + " AND hospitalCode=" + sqlQuote(hospitalCode), null, false);
            }
        }else{
            //其余查询当前医院的全部卡
            cards = MedicalCardDbHelper.findList(this, "userID=" + userId + " AND subjection=" + sqlQuote(familyId) + " AND hospitalCode=" + sqlQuote(hospitalCode), null, false);
        }
        // The result is also stored in the cards field, so the caller and the field hold the same
        // list.
        return cards;
    }

    /**
     * Creates a fresh grid adapter, so an earlier selection is dropped. A single card is
     * preselected and confirm is enabled. The phone row is shown only for inpatient_detail with a
     * card whose isHavaPhone is 1.
     */
    private void showCardGrid(List<MedicalCard> cards) {
        cardGridAdapter = new CardGridAdapter(this, cards);
        cardGridView.setAdapter(cardGridAdapter);
        // With zero or several cards nothing is preselected and the phone row and its divider are
        // hidden.
        if (cards.size() == 1) {
            confirmButton.setEnabled(true);
            cardGridAdapter.setSelectedPosition(0);
            MedicalCard card = cards.get(0);
            if (TextUtils.equals(secondLabel,getString(R.string.inpatient_detail))&&card.isHavaPhone ==1){
                findViewById(R.id.layout_phone).setVisibility(View.VISIBLE);
                findViewById(R.id.tip_divider).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.layout_phone).setVisibility(View.GONE);
                findViewById(R.id.tip_divider).setVisibility(View.GONE);
            }
        }else{
            findViewById(R.id.tip_divider).setVisibility(View.GONE);
            findViewById(R.id.layout_phone).setVisibility(View.GONE);
        }
    }

    /**
     * Queries the cards again and rebuilds both adapters. It touches views, which is why the
     * network callbacks post it through mainHandler or runOnUiThread.
     */
    private void refreshCards() {
        cards = queryMedicalCards();
        if (cards != null) {
            showCardGrid(cards);
            cardListAdapter = new NewMyCardAdapter(this, cards);
            cardListView.setAdapter(cardListAdapter);
            adjustListHeight(cardListView, cardListAdapter, cards.size());
        }
    }

    /**
     * Delegates to ListViewUtils.setListViewHeight with both numeric arguments 0.
     */
    private void adjustListHeight(ListView mListView, NewMyCardAdapter mAdapter, int cardSize) {
        ListViewUtils.setListViewHeight(mListView, 0, 0);
    }

    /**
     * Dispatches the add-card views, the back button, confirm and the date row by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.addcard_layout || id == R.id.layout_add_card) {
            // If the server returned card types and the member is known, a dialog lists the type
            // names. Otherwise a visit card (type 1) is added directly.
            if (cardTypeNames.size()>0&& family!=null){
                DialogHelper.showSelectDialog(this, cardTypeNames, new DialogHelper.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // position indexes cardTypeIds, which loadCardTypeHints fills in step with
                        // cardTypeNames. An empty id falls back to type 1; any other id must parse
                        // as an integer, or parseInt throws NumberFormatException.
                        if (cardTypeIds.size()>0){
                            String cardType = cardTypeIds.get(position);
                            if (cardType.equals("")){
                                openAddCardPage(1);
                            }else{
                                // openAddCardPage acts only on 1 to 6; other parsed values open
                                // nothing.
                                openAddCardPage(Integer.parseInt(cardType));
                            }
                        }
                    }
                });
            }else{
                openAddCardPage(1);
            }
        } else if (id == R.id.backBtn) {
            // Sets a cancelled result that still carries the member id, then finishes.
            finishWithResult(RESULT_CANCELED, "", 0, "0");
            finish();
        } else if (id == R.id.btn_confirm) {
            // -1 means no grid item is selected, so confirm only shows a hint.
            if (cardGridAdapter.getSelectedPosition() == -1) {
                showToastStr(this, "请选择相对应的卡", true);
            }else{
                //入院详情特殊处理
                CardGridAdapter adapter = (CardGridAdapter) cardGridView.getAdapter();
                MedicalCard card =(MedicalCard) adapter.getItem(adapter.getSelectedPosition());
                String phone="";
                // Only inpatient_detail collects a phone. When the card requires one it must be
                // non-empty and pass isValidPhone, and each failure returns early with its own
                // toast.
                if (TextUtils.equals(secondLabel,getString(R.string.inpatient_detail))){

                    phone= phoneEdit.getText().toString();
                    if (card.isHavaPhone==1&&TextUtils.isEmpty(phone)){
                        showToastRes(this,R.string.toast_input_phonenum_desc, true);
                        return;
                    }else if(card.isHavaPhone==1&&!isValidPhone(phone)){
                        ToastUtils.showToastRes(this, R.string.toast_phone_num_input_right, 0);
                        return;
                    }
                }
                // The card's hospital, found by hospitalCode, supplies the hospital key for both
                // the bind and detail pages.
                Hospital hospital = HospitalDao.findHospital(this, "code='"+card.hospitalCode+"'", null, false);
                boolean isbinded = false;
                if (card.isBinded==1){
                    isbinded =true;
                }
                // A card flagged isGoBind 1 that is not yet bound goes to the bind page first,
                // with the entered phone. Its result arrives under requestAddCard.
                if (card.isGoBind==1&&!isbinded){
                    openBindCardPage(family, card.cardNum, hospital.pkregHospitalId, requestAddCard,secondLabel,phone);
                }
                else
                {
                    //住院缴费、取号候诊和门诊缴费的返回处理
                    if (TextUtils.equals(secondLabel,getString(R.string.inpatient_plagde))||TextUtils.equals(secondLabel,getString(R.string.take_no_waiting))||TextUtils.equals(secondLabel, getString(R.string.outpatient_clinic))){
                        if (isReturnCardExtra()) {
                            Intent data = new Intent();
                            data.putExtra("extra_card_no", card.cardNum);
                            data.putExtra("card_type",card.cardtype);
                            // The caller reads extra_card_no and card_type from this RESULT_OK
                            // intent.
                            setResult(RESULT_OK, data);
                            finish();
                        } else if (TextUtils.equals(secondLabel,getString(R.string.inpatient_plagde))){
                            //住院缴费跳转
                            startCardDetailPage(HospitalzationDetailActivity.class,family.familyId,card.cardNum,hospital.pkregHospitalId,MyCardActivity.requestDetail,phone,card.cardtype);
                            // Remembers this card so onCreate can reopen its page next time for
                            // the same hospital, labels and member.
                            saveLastCard(family,card);
                        }else if (TextUtils.equals(secondLabel, getString(R.string.outpatient_clinic))){
                            //门诊缴费跳转
                            startCardDetailPage(OutpatientPayListActivity.class,family.familyId,card.cardNum,hospital.pkregHospitalId,MyCardActivity.requestDetail,phone,card.cardtype);
                            saveLastCard(family,card);
                        }
                    }else {
                        // Every other grid flow opens the outpatient detail info page and
                        // remembers the card in the same way.
                        startCardDetailPage(OutPatientDetailInfoActivity.class,family.familyId,card.cardNum,hospital.pkregHospitalId,MyCardActivity.requestDetail,phone,card.cardtype);
                        saveLastCard(family,card);
                    }
                }

            }
        }
        else if (id == R.id.layout_date) {
            // The picked date lands in onDateSet.
            showDatePicker();
        }
    }
    /**
     * Sets the default query date to yesterday in the device time zone. Calendar.add rolls the
     * month over, so opening the page on the 1st gives the last day of the previous month.
     */
    private void initCalendar() {
        calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.add(Calendar.DAY_OF_MONTH, -1);
    }

    //显示时间选择器
    private void showDatePicker() {
        // Opens the picker at the current calendar fields. The year range runs from 1900 to the
        // calendar's own year, so later years cannot be chosen.
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.b(calendar);
        datePickerDialog.setYearRange(1900, calendar.get(Calendar.YEAR));
        FragmentManager fragmentManager = getFragmentManager();
        datePickerDialog.show(fragmentManager, "datePicker");

    }

    // 卡类型：1 就诊卡，2 社保卡，3 健康卡，4 市民卡，5 住院卡，6 身份证
    private void openAddCardPage(int addcardClick) {
        if (addcardClick == 1) {
            cardType = 1;
            startActivityWithFamily(AddMedicalcardActivity.class, 50023, "" + cardType);
        }else if (addcardClick == 2) {
            cardType = 2;
            startActivityWithFamily(Add2InsuranceCardActivity.class, 50020, "" + cardType);
        }else if (addcardClick == 3) {
            cardType = 3;
            startActivityWithFamily(Add2InsuranceCardActivity.class, 50021, "" + cardType);
        }else if (addcardClick == 4) {
            cardType = 4;
            startActivityWithFamily(Add2InsuranceCardActivity.class, 50022, "" + cardType);
        }else if (addcardClick == 5) {
            cardType = 5;
            startEditCardActivity(AddInPatientCardActivity.class, requestAddInPatientCard, "" + cardType,cardType,false,null,null,"");
        }
        else if (addcardClick == 6) {
            cardType = 6;
            // The ID card screen receives the whole FamilyMember serialized in a bundle under
            // 'entity', plus the member id as 'riId' and a fixed card name, unlike the other add
            // screens.
            Bundle bundle = new Bundle();
            Intent intent = new Intent(this, TakeNoAddCardAcitivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            bundle.putSerializable("family", family);
            intent.putExtra("riId", familyId);
            intent.putExtra("entity", bundle);
            intent.putExtra("cardType", "" + cardType);
            intent.putExtra("cardName", "身份证");
            startActivityForResult(intent, 50024);
        }
    }

    /**
     * The key joins hospital hid (or -1), second label, page label and member id with underscores;
     * hid 12 and member 34 give "12_<second>_<page>_34". apply writes without blocking the click.
     */
    private void saveLastCard(FamilyMember family, MedicalCard card) {
        int hospitalId = currentHospital==null?-1:currentHospital.hid;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString(hospitalId+"_"+secondLabel+"_"+pageLabel+"_"+family.familyId, card.cardNum).apply();
    }

    /**
     * Reads the same key that saveLastCard builds, returning an empty string when nothing was
     * saved. onCreate treats empty as "no remembered card".
     */
    private String loadLastCard(FamilyMember family) {
        int hospitalId = currentHospital==null?-1:currentHospital.hid;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getString(hospitalId+"_"+secondLabel+"_"+pageLabel+"_"+family.familyId, "");
    }

    /**
     * Each branch pairs with a request code used when launching a screen. Every branch requires
     * RESULT_OK, so a cancelled screen changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 新增社保卡
        if (requestCode == 50020 && resultCode == RESULT_OK) {
            // 'result' is sent as the card value and 'mCurAreaID' as the area of the social
            // insurance card.
            String uuid = data.getStringExtra("result");
            String mCurAreaID = data.getStringExtra("mCurAreaID");
            cardType = 2;
            // The empty third argument is the card pk slot; the edit branches pass the 'pkcard'
            // extra there in the same addPatientCard call.
            cardService.addPatientCard(this, familyId, "", "" + cardType, uuid,
                    currentHospital==null?"":currentHospital.code,currentHospital==null?"":currentHospital.name,mCurAreaID, new HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LogManager.logDebug(logTag,"增加社保卡失败");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is read once as a string; a second string() call on the
                            // same body would fail.
                            String json = response.body().string();
                            LogManager.logDebug(logTag, "xx新增社保卡返回xx" + json);
                            try {
                                JSONObject data = new JSONObject(json);
                                // Status "0" means success. Any other status shows the server's
                                // msg unless showOfflineDialogIfNeeded has already handled the
                                // response.
                                if (data.getString("status").equals("0"))
                                {
                                    ToastUtils.showToastText(MyCardActivity.this, "添加社保卡成功", 0);
                                    JSONObject detail = data.optJSONObject("data");
                                    FamilyMember cm = JsonParseUtil.parseFamily(detail);
                                    // Copies the existing cache row id onto the parsed member, so
                                    // updateCacheEntity targets the same cached row.
                                    cm.rowId = family.rowId;
                                    family = cm;
                                    CacheEntityDao.updateCacheEntity(MyCardActivity.this, family);
                                    // 列表类
                                    List<MedicalCard> list = JsonParseUtil.parseMedicalCardList(detail.getString("cardlist"), family.familyId);
                                    // Replaces rather than merges: every stored card of this
                                    // member is deleted and the server's cardlist is saved, so
                                    // local cards match the response.
                                    List<MedicalCard> findList = MedicalCardDbHelper.findList(MyCardActivity.this, "subjection="+family.familyId, null, false);
                                    MedicalCardDbHelper.deleteList(MyCardActivity.this, findList);
                                    for (MedicalCard temp:list) {
                                        MedicalCardDbHelper.save(MyCardActivity.this, temp);
                                    }
                                    // refreshCards touches views, so it is posted to the main
                                    // thread from the callback.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshCards();
                                        }
                                    });
                                }
                                else if(!showOfflineDialogIfNeeded(json))
                                {
                                    showToastStr(MyCardActivity.this, data.getString("msg"), true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        // 修改社保卡
        } else if (requestCode == 5002 && resultCode == RESULT_OK) {
            String uuid = data.getStringExtra("result");
            String pkfamily = data.getStringExtra("pkcard");
            String mCurAreaID = data.getStringExtra("mCurAreaID");
            cardType = 2;
            cardService.addPatientCard(this, familyId,pkfamily, "" + cardType, uuid,
                    currentHospital==null?"":currentHospital.code,currentHospital==null?"":currentHospital.name,mCurAreaID, new HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LogManager.logDebug(logTag,"修改社保卡失败");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String json = response.body().string();
                            LogManager.logDebug(logTag, "ss修改社保卡返回ss" + json);
                            try {
                                JSONObject data = new JSONObject(json);
                                if (data.getString("status").equals("0"))
                                {
                                    ToastUtils.showToastText(MyCardActivity.this, "修改社保卡成功", 0);
                                    JSONObject detail = data.optJSONObject("data");
                                    FamilyMember cm = JsonParseUtil.parseFamily(detail);
                                    cm.rowId = family.rowId;
                                    family = cm;
                                    CacheEntityDao.updateCacheEntity(MyCardActivity.this, family);
                                    // 列表类
                                    List<MedicalCard> list = JsonParseUtil.parseMedicalCardList(detail.getString("cardlist"), family.familyId);
                                    List<MedicalCard> findList = MedicalCardDbHelper.findList(MyCardActivity.this, "subjection="+family.familyId, null, false);
                                    MedicalCardDbHelper.deleteList(MyCardActivity.this, findList);
                                    for (MedicalCard temp:list) {
                                        MedicalCardDbHelper.save(MyCardActivity.this, temp);
                                    }
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshCards();
                                        }
                                    });
                                }else if(!showOfflineDialogIfNeeded(json))
                                {
                                    showToastStr(MyCardActivity.this, data.getString("msg"), true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        // 新增健康卡
        } else if (requestCode == 50021 && resultCode == RESULT_OK) {
            if (resultCode != 1)
            {
                String uuid = data.getStringExtra("result");
                String mCurAreaID = data.getStringExtra("mCurAreaID");
                cardType = 3;
                // Health and citizen cards send an empty hospital code and name, while the social
                // insurance branches send the held hospital's code and name.
                cardService.addPatientCard(this, familyId,"", "" + cardType, uuid,
                        "","",mCurAreaID, new HttpCallback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                LogManager.logDebug(logTag,"增加健康卡失败");
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String json = response.body().string();
                                LogManager.logDebug(logTag, "xx新增健康卡返回xx" + json);
                                try {
                                    JSONObject data = new JSONObject(json);
                                    if (data.getString("status").equals("0"))
                                    {
                                        ToastUtils.showToastText(MyCardActivity.this, "添加健康卡成功", 0);
                                        JSONObject detail = data.optJSONObject("data");
                                        FamilyMember cm = JsonParseUtil.parseFamily(detail);
                                        cm.rowId = family.rowId;
                                        family = cm;
                                        CacheEntityDao.updateCacheEntity(MyCardActivity.this, family);
                                        // 列表类
                                        List<MedicalCard> list = JsonParseUtil.parseMedicalCardList(detail.getString("cardlist"), family.familyId);
                                        List<MedicalCard> findList = MedicalCardDbHelper.findList(MyCardActivity.this, "subjection="+family.familyId, null, false);
                                        MedicalCardDbHelper.deleteList(MyCardActivity.this, findList);
                                        for (MedicalCard temp:list) {
                                            MedicalCardDbHelper.save(MyCardActivity.this, temp);
                                        }
                                        // After refreshing, the health, citizen and visit card
                                        // branches also tell CallbackDispatcher that the member
                                        // changed. The social insurance branches only refresh.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshCards();
                                                CallbackDispatcher.getInstance().dispatchDataChange(true, family, logTag);
                                            }
                                        });
                                    }
                                    else if(!showOfflineDialogIfNeeded(json))
                                    {
                                        showToastStr(MyCardActivity.this, data.getString("msg"), true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }

        // 修改健康卡
        } else if (requestCode == 5003 && resultCode == RESULT_OK) {
            String uuid = data.getStringExtra("result");
            String pkfamily = data.getStringExtra("pkcard");
            String mCurAreaID = data.getStringExtra("mCurAreaID");
            cardType = 3;
            cardService.addPatientCard(this, familyId,pkfamily, "" + cardType, uuid,
                    "","",mCurAreaID, new HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LogManager.logDebug(logTag,"修改健康卡失败");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String json = response.body().string();
                            LogManager.logDebug(logTag, "ss修改健康卡返回ss" + json);
                            try {
                                JSONObject data = new JSONObject(json);
                                if (data.getString("status").equals("0"))
                                {
                                    ToastUtils.showToastText(MyCardActivity.this, "修改健康卡成功", 0);
                                    JSONObject detail = data.optJSONObject("data");
                                    FamilyMember cm = JsonParseUtil.parseFamily(detail);
                                    cm.rowId = family.rowId;
                                    family = cm;
                                    CacheEntityDao.updateCacheEntity(MyCardActivity.this, family);
                                    // 列表类
                                    List<MedicalCard> list = JsonParseUtil.parseMedicalCardList(detail.getString("cardlist"), family.familyId);
                                    List<MedicalCard> findList = MedicalCardDbHelper.findList(MyCardActivity.this, "subjection="+family.familyId, null, false);
                                    MedicalCardDbHelper.deleteList(MyCardActivity.this, findList);
                                    for (MedicalCard temp:list) {
                                        MedicalCardDbHelper.save(MyCardActivity.this, temp);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshCards();
                                            CallbackDispatcher.getInstance().dispatchDataChange(true, family, logTag);
                                        }
                                    });
                                }else if(!showOfflineDialogIfNeeded(json))
                                {
                                    showToastStr(MyCardActivity.this, data.getString("msg"), true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        // 新增市民卡
        } else if (requestCode == 50022 && resultCode == RESULT_OK) {
            String uuid = data.getStringExtra("result");
            String mCurAreaID = data.getStringExtra("mCurAreaID");
            cardType = 4;
            cardService.addPatientCard(this, familyId,"", "" + cardType, uuid,
                    "","",mCurAreaID, new HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LogManager.logDebug(logTag,"增加市民卡失败");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String json = response.body().string();
                            LogManager.logDebug(logTag, "xx新增市民卡返回xx" + json);
                            try {
                                JSONObject data = new JSONObject(json);
                                if (data.getString("status").equals("0"))
                                {
                                    ToastUtils.showToastText(MyCardActivity.this, "添加市民卡成功", 0);
                                    JSONObject detail = data.optJSONObject("data");
                                    FamilyMember cm = JsonParseUtil.parseFamily(detail);
                                    cm.rowId = family.rowId;
                                    family = cm;
                                    CacheEntityDao.updateCacheEntity(MyCardActivity.this, family);
                                    // 列表类
                                    List<MedicalCard> list = JsonParseUtil.parseMedicalCardList(detail.getString("cardlist"), family.familyId);
                                    List<MedicalCard> findList = MedicalCardDbHelper.findList(MyCardActivity.this, "subjection="+ family.familyId, null, false);
                                    MedicalCardDbHelper.deleteList(MyCardActivity.this, findList);
                                    for (MedicalCard temp:list) {
                                        MedicalCardDbHelper.save(MyCardActivity.this, temp);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshCards();
                                            CallbackDispatcher.getInstance().dispatchDataChange(true, family, logTag);
                                        }
                                    });
                                }else if(!showOfflineDialogIfNeeded(json))
                                {
                                    showToastStr(MyCardActivity.this, data.getString("msg"), true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        // 修改市民卡
        } else if (requestCode == 5004 && resultCode == RESULT_OK) {
            String uuid = data.getStringExtra("result");
            String pkfamily = data.getStringExtra("pkcard");
            String mCurAreaID = data.getStringExtra("mCurAreaID");
            cardType = 4;
            cardService.addPatientCard(this, familyId,pkfamily, "" + cardType, uuid,
                    "","",mCurAreaID, new HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LogManager.logDebug(logTag,"修改市民卡失败");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String json = response.body().string();
                            LogManager.logDebug(logTag, "ss修改市民卡返回ss" + json);
                            try {
                                JSONObject data = new JSONObject(json);
                                if (data.getString("status").equals("0"))
                                {
                                    ToastUtils.showToastText(MyCardActivity.this, "修改市民卡成功", 0);
                                    JSONObject detail = data.optJSONObject("data");
                                    FamilyMember cm = JsonParseUtil.parseFamily(detail);
                                    cm.rowId = family.rowId;
                                    family = cm;
                                    CacheEntityDao.updateCacheEntity(MyCardActivity.this, family);
                                    // 列表类
                                    List<MedicalCard> list = JsonParseUtil.parseMedicalCardList(detail.getString("cardlist"), family.familyId);
                                    List<MedicalCard> findList = MedicalCardDbHelper.findList(MyCardActivity.this, "subjection="+family.familyId, null, false);
                                    MedicalCardDbHelper.deleteList(MyCardActivity.this, findList);
                                    for (MedicalCard temp:list) {
                                        MedicalCardDbHelper.save(MyCardActivity.this, temp);
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshCards();
                                            CallbackDispatcher.getInstance().dispatchDataChange(true, family, logTag);
                                        }
                                    });
                                }else if(!showOfflineDialogIfNeeded(json))
                                {
                                    showToastStr(MyCardActivity.this, data.getString("msg"), true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        // 新增就诊卡
        else if (requestCode == 50023 && resultCode == RESULT_OK) {
            // An absent 'family_id' yields -1, and the branch then falls back to the page's
            // familyId.
            int fid = data.getIntExtra("family_id", -1);
            String strHospital = data.getStringExtra("strHospital");
            String strMedicalCard =  data.getStringExtra("strMedicalCard");
            String sds = data.getStringExtra("hospitalcode");
            // Debug log of the three returned strings before they are sent.
            LogManager.logDebug(logTag,"-----ss:-"+ strHospital +"------ss2:-"+strMedicalCard+"-------ss3:-"+sds);
            String fid_str;
            if (fid == -1)
            {
                fid_str = familyId;
            }else fid_str = String.valueOf(fid);

            // Declared final so the response callback can read it. The loaded member becomes the
            // page's member and title before the request is sent.
            final FamilyMember cacheEntity = CacheEntityDao.findCacheEntity(this, "familyid=" + sqlQuote(fid_str), null, false);
            familyId = String.valueOf(cacheEntity.familyId);
            family = cacheEntity;
            if (!TextUtils.equals(pageLabel,getString(R.string.FriendDetail)))
            {
                titleView.setText(family.name);
            }
            cardType = 1;
            // Sends strMedicalCard as the card value, the returned hospital code and name, and no
            // area.
            cardService.addPatientCard(this, fid_str, "", "" + cardType, strMedicalCard, sds, strHospital, "", new HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogManager.logDebug(logTag,"增加就诊卡失败");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String json = response.body().string();
                    try {
                        JSONObject data = new JSONObject(json);
                        if (data.getString("status").equals("0"))
                        {
                            ToastUtils.showToastText(MyCardActivity.this, "添加就诊卡成功", 0);
                            JSONObject detail = data.optJSONObject("data");
                            FamilyMember cm = JsonParseUtil.parseFamily(detail);
                            // The row id is copied only when the server returns the same member
                            // id. Otherwise the parsed member is saved without it.
                            if (cacheEntity.familyId == cm.familyId)
                            {
                                cm.rowId = cacheEntity.rowId;
                            }
                            CacheEntityDao.updateCacheEntity(MyCardActivity.this, cm);
                            // 列表类
                            List<MedicalCard> list = JsonParseUtil.parseMedicalCardList(detail.getString("cardlist"), cm.familyId);
                            // This branch compares subjection as a quoted value, unlike the other
                            // card branches.
                            List<MedicalCard> findList = MedicalCardDbHelper.findList(MyCardActivity.this, "subjection='"+cm.familyId+"'", null, false);
                            MedicalCardDbHelper.deleteList(MyCardActivity.this, findList);
                            for (MedicalCard temp:list) {
                                MedicalCardDbHelper.save(MyCardActivity.this, temp);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshCards();
                                    // cm is effectively final, which lets the Runnable capture it;
                                    // the page's family field is not replaced in this branch.
                                    CallbackDispatcher.getInstance().dispatchDataChange(true, cm, logTag);
                                }
                            });
                        }
                        else if(!showOfflineDialogIfNeeded(json))
                        {
                            showToastStr(MyCardActivity.this, data.getString("msg"), true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }else if (requestCode == 5001 && resultCode == RESULT_OK) {

            //修改就诊卡
            String uuid = data.getStringExtra("result");
            String pkfamily = data.getStringExtra("pkcard");
            String hospitalname = data.getStringExtra("hospitalname");
            // The 'hospitalcode' extra is read into cardnum and sent in the hospital code slot.
            String cardnum = data.getStringExtra("hospitalcode");
            cardType = 1;
            cardService.addPatientCard(this, familyId,pkfamily, "" + cardType, uuid,
                    cardnum,hospitalname,"", new HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LogManager.logDebug(logTag,"修改就诊卡失败");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String json = response.body().string();
                            LogManager.logDebug(logTag, "ss修改就诊卡返回ss" + json);
                            try {
                                JSONObject data = new JSONObject(json);
                                if (data.getString("status").equals("0"))
                                {
                                    ToastUtils.showToastText(MyCardActivity.this, "修改就诊卡成功", 0);
                                    JSONObject detail = data.optJSONObject("data");
                                    FamilyMember cm = JsonParseUtil.parseFamily(detail);
                                    cm.rowId = family.rowId;//加入整个表的id
                                    family = cm;
                                    CacheEntityDao.updateCacheEntity(MyCardActivity.this, family);
                                    // 列表类
                                    List<MedicalCard> list = JsonParseUtil.parseMedicalCardList(detail.getString("cardlist"), family.familyId);
                                    // 组装就诊卡数据
                                    List<MedicalCard> findList = MedicalCardDbHelper.findList(MyCardActivity.this, "subjection="+family.familyId, null, false);
                                    MedicalCardDbHelper.deleteList(MyCardActivity.this, findList);
                                    for (MedicalCard temp:list) {
                                        MedicalCardDbHelper.save(MyCardActivity.this, temp);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshCards();
                                            CallbackDispatcher.getInstance().dispatchDataChange(true, family, logTag);
                                        }
                                    });
                                }else if(!showOfflineDialogIfNeeded(json))
                                {
                                    showToastStr(MyCardActivity.this, data.getString("msg"), true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        else if (requestCode == requestAddCard && resultCode == RESULT_OK) {
            // 绑卡页面返回
            final int fid = data.getIntExtra("fid", -1);
            // When isbinded is 1, card_no must be present, since equals is called on it.
            String card_no = data.getStringExtra("card_no");
            int isbinded = data.getIntExtra("isbinded",0);
            // This local family shadows the field and only supplies the member id for the detail
            // page below.
            FamilyMember family = CacheEntityDao.findCacheEntity(this, "familyid='" + fid + "'", null, false);
            // Only a successful bind updates state. The in-memory cards are patched so the list
            // adapter shows the change without a new query.
            if ( isbinded ==1)
            {
                for (MedicalCard cardtemp:cards) {
                    if (card_no.equals(cardtemp.cardNum))
                    {
                        cardtemp.isBinded = 1;
                    }
                }
                if (cardListAdapter!=null) {
                    cardListAdapter.notifyDataSetChanged();
                }
                // For inpatient_detail the page goes on to the outpatient detail info page with
                // the phone the user entered before binding.
                if (TextUtils.equals(secondLabel,getString(R.string.inpatient_detail))){
                    //入院详情直接跳转
                    Class cls = OutPatientDetailInfoActivity.class;
                    //查找就诊卡
                    MedicalCard card = MedicalCardDbHelper.find(this, "cardNum="+sqlQuote(card_no), "id" ,true);
                    // The card is looked up again from the database by its number to get its
                    // hospital code and type.
                    Hospital hospital = HospitalDao.findHospital(this, "code='"+card.hospitalCode+"'", null, false);
                    String phone= phoneEdit.getText().toString();
                    startCardDetailPage(cls, family.familyId,card_no,hospital.pkregHospitalId,MyCardActivity.requestDetail,phone,card.cardtype);
                }
            }
        }else if (resultCode == RESULT_OK && requestCode == requestRefreshCards) {
            // Queries cards again without rebuilding the adapters, then selects the grid's last
            // position.
            cards = queryMedicalCards();
            CardGridAdapter cardAdapter = (CardGridAdapter) cardGridView.getAdapter();
            cardAdapter.setSelectedPosition(cardGridView.getCount()-1);
        }else if (resultCode == RESULT_OK && (requestCode == requestDetail||requestCode==requestAddInPatientCard)) {
            // The detail and inpatient card screens return the member id as 'fid'. The member is
            // reloaded, the title updated except on FriendDetail, and the cards refreshed.
            int fid = data.getIntExtra("fid",-1);
            FamilyMember cacheEntity = CacheEntityDao.findCacheEntity(this, "familyid='" + fid + "'", null, false);
            familyId = String.valueOf(cacheEntity.familyId);
            family = cacheEntity;
            if (!TextUtils.equals(pageLabel,getString(R.string.FriendDetail)))
            {
                titleView.setText(family.name);
            }
            refreshCards();
        }
        // 新增或修改身份证
        else if (resultCode == RESULT_OK && (requestCode == 50025 || requestCode == 50024)){
            // 50025 is the ID card edit and 50024 the ID card add. Both refresh the cards, but
            // only the edit shows a toast.
            if (requestCode == 50025) {
                ToastUtils.showToastText(MyCardActivity.this, "修改身份证成功", 0);
            }
            refreshCards();
        }
    }

    //添加卡页面
    private void startActivityWithFamily(Class cls, int requestCode, String cardtype) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", cardtype);
        intent.putExtra("familyt_id",familyId);
        intent.putExtra("from",getSecondLabelExtra());
        startActivityForResult(intent, requestCode);
    }
    //添加或修改卡页面
    private void startEditCardActivity(Class cls, int requestCode, String cardtype,int cardType,boolean isupdate,String hospotalname,String cardnum,String pkcard) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", cardtype);
        intent.putExtra("card_type",cardType);
        intent.putExtra("update",isupdate);
        intent.putExtra("pkcard",pkcard);
        intent.putExtra("hospitalname",hospotalname);
        intent.putExtra("cardnum",cardnum);
        intent.putExtra("familyt_id",familyId);
        intent.putExtra("from",getSecondLabelExtra());
        startActivityForResult(intent, requestCode);
    }
    //编辑就诊卡
    private void startCardDetailActivity(Class cls, int requestCode, CharSequence title, CharSequence number, String pkcard,String hos) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extraflag", title);
        intent.putExtra("cardnum", number);
        intent.putExtra("pkcard", pkcard);
        intent.putExtra("familyt_id",familyId);//家庭标识
        intent.putExtra("hospitalname",hos);//医院名字
        startActivityForResult(intent, requestCode);
    }

    //编辑社保卡
    private void startInsuranceEditActivity(Class cls, int requestCode, CharSequence title, CharSequence number,String pkcard,String areaname) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extraflag", title);
        intent.putExtra("cardnum", number);
        intent.putExtra("pkcard", pkcard);
        intent.putExtra("areaname", areaname);
        intent.putExtra("card_type", number);
        startActivityForResult(intent, requestCode);
    }

    // requestCode = requestAddCard
    private void openBindCardPage(FamilyMember family, String cardNo, String pkregHospitalId, int requestCode,String label,String phoneNum) {
        Intent intent = new Intent(this, BindPatientCardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_family_id", family.familyId);
        intent.putExtra("extra_card_no", cardNo);
        intent.putExtra("extra_hospital_key", pkregHospitalId);
        intent.putExtra("label", label);
        intent.putExtra("phone", phoneNum);
        startActivityForResult(intent, requestCode);
    }
    //跳转到详细页面
    private void startCardDetailPage(Class cls, int family_id, String cardNo, String pkregHospitalId, int requestCode, String phoneNum,int card_type) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_family_id", family_id);
        intent.putExtra("extra_card_no", cardNo);
        intent.putExtra("extra_hospital_key", pkregHospitalId);
        intent.putExtra("card_type", card_type);
        intent.putExtra("date", calendar);
        intent.putExtra("label", secondLabel);
        intent.putExtra("phoneNum", phoneNum);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Only sets the result; callers call finish themselves. It reads family.familyId, so family
     * must be loaded.
     */
    private void finishWithResult(int resultCode, String cardNo,int isBinded,String cardType) {
        Intent data = new Intent();
        data.putExtra("fid", family.familyId);
        data.putExtra("card_no", cardNo);
        data.putExtra("card_type", cardType);
        data.putExtra("isbinded", isBinded);
        setResult(resultCode, data);
    }

    /**
     * 验证手机号的有效性
     *
     * @param str 手机号
     * @return 是否有效
     */
    private boolean isValidPhone(String str) {

        // Accepts exactly 11 digits whose first digit is 1 and second is 3 to 9. For example
        // 13912345678 passes, while 12912345678 and any 10-digit number fail.
        return CommonUtils.matchesRegex(str, "^1[3-9]\\d{9}$");
    }

    /**
     * Wraps the value in single quotes and doubles any inner quote, so a'b becomes 'a''b'. A null
     * value goes through String.valueOf and becomes the quoted text 'null'.
     */
    private static String sqlQuote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Releasing the back key sets the cancelled result and finishes, and the event is still passed
     * to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finishWithResult(RESULT_CANCELED, "", 0 , "0");
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Only FriendDetail acts, by offering deletion. Returning true consumes the long press, so no
     * item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        LogManager.logDebug(logTag, "------长按进来了--");
        if (TextUtils.equals(pageLabel,getString(R.string.FriendDetail)))
        {
            showDeleteDialog((MedicalCard) parent.getAdapter().getItem(position));
        }else if(TextUtils.equals(pageLabel, getString(R.string.clinic_person_hint))){
        }
        else if (TextUtils.equals(pageLabel,getString(R.string.today_registration))){//日常小额缴费中的就诊卡
        }
        return true;
    }

    /**
     * 点击删除就诊卡弹出提示框
     */
    private void showDeleteDialog(MedicalCard hospital) {
        dialogView  = inflater.inflate(R.layout.activity_user_deleteinsurancecard, null);
        final Dialog dialog = new Dialog(this, R.style.dialog);
        int screeW = MyCardActivity.getScreenWidth(MyCardActivity.this);
        // The dialog is 75% of the screen width, rounded; a 1080 px screen gives 810 px.
        int dimen = Math.round((float) (screeW * 0.75));
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
                dimen, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        // 初始化自定义View
        dialog.getWindow().setContentView(dialogView, para);
        Button btn_sure = (Button) dialogView.findViewById(R.id.userout_btn_sure);
        Button btn_cancel = (Button) dialogView.findViewById(R.id.userout_btn_cancel);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                // The dialog closes before the request starts, whichever button triggered this
                // listener.
                dialog.dismiss();
                if (v.getId() == R.id.userout_btn_sure){
                    // The server deletes first. Local rows change only when the response status is
                    // "0".
                    cardService.deleteCard(MyCardActivity.this, "" + family.familyId,"" + hospital.mid,new HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            ToastUtils.showToastText(MyCardActivity.this, "删除卡失败,请检查网络", 0);
                            LogManager.logDebug(logTag, "删除卡失败＝");
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String json = response.body().string();
                            LogManager.logDebug(logTag, "xx删除卡返回xx" + json);
                            try {
                                JSONObject data = new JSONObject(json);
                                if (data.getString("status").equals("0"))
                                {
                                    ToastUtils.showToastText(MyCardActivity.this, "删除卡成功", 0);
                                    // The local copy is found by mid and removed.
                                    MedicalCard mcCur = MedicalCardDbHelper.find(MyCardActivity.this, "mid="+hospital.mid, null, false);
                                    MedicalCardDbHelper.delete(MyCardActivity.this, mcCur); // 本地
                                    List<MedicalCard> clist = new ArrayList<>();
                                    String userId = StatefulEntityDao.findOne(MyCardActivity.this, "state=0",
                                            null, false).getUid();
                                    String subjection = familyId;
                                    // Checks whether any bound visit card (cardtype 1, isbinded 1)
                                    // remains for the member. If none remains, the cached member's
                                    // isBindedCard is reset to 0.
                                    clist = MedicalCardDbHelper.findList(MyCardActivity.this,
                                            ("userID=" + userId + " AND subjection=" + sqlQuote(familyId) + " AND cardtype='1' "+ " AND isbinded=1"), null,
                                            false);
                                    if(clist == null || clist.size() == 0) {
                                        FamilyMember familyMember = CacheEntityDao.findCacheEntity(MyCardActivity.this, "userID=" + userId + " AND familyid=" + sqlQuote(familyId), null,
                                                false);
                                        familyMember.isBindedCard=0;//更新familyMember的绑定状态
                                        CacheEntityDao.updateCacheEntity(MyCardActivity.this, familyMember);
                                    }
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Refills the shared cards list in place, with no type
                                            // or hospital filter, and notifies cardListAdapter.
                                            // The grid adapter is not rebuilt here.
                                            cards.clear();
                                            String userId=StatefulEntityDao.findOne(MyApplication.getAppContext(), "state=0",
                                                    null, false).getUid();
                                            List<MedicalCard> list = MedicalCardDbHelper.findList(MyCardActivity.this,
                                                    "userID="+userId+" AND subjection="+sqlQuote(familyId), null, false);
                                            cards.addAll(list);
                                            cardListView.setAdapter(cardListAdapter);
                                            adjustListHeight(cardListView, cardListAdapter, cards.size());
                                            cardListAdapter.notifyDataSetChanged();
                                            CallbackDispatcher.getInstance().dispatchDataChange(true, family, logTag);
                                        }
                                    });
                                }
                                else if(!showOfflineDialogIfNeeded(json))
                                {
                                    showToastStr(MyCardActivity.this, data.getString("msg"), true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else if (v.getId() == R.id.userout_btn_cancel) {
                }
            }
        });
        // Cancel only dismisses the dialog.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                dialog.dismiss();//执行"dialog.dismiss()"只能取消该次显示。
                if (v.getId() == R.id.userout_btn_sure){

                }else if (v.getId() == R.id.userout_btn_cancel) {
                }
            }
        });
    }

    /**
     * Grid clicks only select a card. List clicks either open an edit screen on FriendDetail or,
     * for the registration labels, bind or return the card.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MedicalCard card = (MedicalCard)parent.getAdapter().getItem(position);
        // The grid is told apart from the list by the parent view id, since both use this
        // listener.
        if (parent.getId()==R.id.grid_card)
        {
            CardGridAdapter cardAdapter = (CardGridAdapter) cardGridView.getAdapter();
            cardAdapter.setSelectedPosition(position);
            // The phone row follows the clicked card: it is visible only for inpatient_detail when
            // the card's isHavaPhone is 1.
            if (TextUtils.equals(secondLabel,getString(R.string.inpatient_detail))&&card.isHavaPhone ==1){
                findViewById(R.id.layout_phone).setVisibility(View.VISIBLE);
                findViewById(R.id.tip_divider).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.layout_phone).setVisibility(View.GONE);
                findViewById(R.id.tip_divider).setVisibility(View.GONE);
            }
            confirmButton.setEnabled(true);
        }
        else if (TextUtils.equals(pageLabel, getString(R.string.FriendDetail))) {
            // Each type maps to its edit screen and request code, matching the result branches:
            // 1→5001, 2→5002, 3→5003, 4→5004, 5→requestAddInPatientCard, 6→50025.
            if (card.cardtype==1)
            {
                startCardDetailActivity(AddMedicalcardActivity.class,5001,"修改就诊卡",card.cardNum,""+card.mid,card.hospitalName);
            }else if(card.cardtype==2)
            {
                startInsuranceEditActivity(Add2InsuranceCardActivity.class,5002,"修改社保卡",card.cardNum,""+card.mid,card.areaname);
            }else if(card.cardtype==3)
            {
                startInsuranceEditActivity(Add2InsuranceCardActivity.class,5003,"修改健康卡",card.cardNum,""+card.mid,card.areaname);
            }
            else if(card.cardtype==4)
            {
                startInsuranceEditActivity(Add2InsuranceCardActivity.class,5004,"修改市民卡",card.cardNum,""+card.mid,card.areaname);
            }
            else if(card.cardtype==5)
            {
                //编辑住院卡
                startEditCardActivity(AddInPatientCardActivity.class,requestAddInPatientCard,""+card.cardtype,card.cardtype,true,card.hospitalName,card.cardNum,""+card.mid);
            }else if(card.cardtype==6)
            {
                //编辑身份证
                startEditCardActivity(AddInPatientCardActivity.class,50025,""+card.cardtype,card.cardtype,false,card.hospitalName,card.cardNum,""+card.mid);
            }
        }
        else if (TextUtils.equals(pageLabel, getString(R.string.clinic_person_hint))||TextUtils.equals(pageLabel, getString(R.string.today_registration))||TextUtils.equals(pageLabel, getString(R.string.order_registration))) {
            boolean isbinded = false;
            if (card.isBinded==1){
                isbinded =true;
            }
            Hospital hospital = HospitalDao.findHospital(this, "code='"+card.hospitalCode+"'", null, false);
            // An unbound card goes to binding unless it is type 6 or its hospital is missing from
            // the local table. Otherwise the card number, bind state and type are returned with
            // RESULT_OK.
            if (!isbinded&&card.cardtype!=6&&null!=hospital)
            {
                openBindCardPage(family, card.cardNum, hospital.pkregHospitalId, requestAddCard,pageLabel,"");
            }else{
                finishWithResult(RESULT_OK, card.cardNum,card.isBinded,""+card.cardtype);
                finish();
            }
        }
    }

    /**
     * Builds a new Calendar from the picked fields, keeping the current time of day. The received
     * month is set as it is, the same way the picker was opened with Calendar.MONTH.
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // yyyy-MM-dd pads the month and day to two digits for display.
        dateEdit.setText(simpleDateFormat.format(calendar.getTime()));
        this.calendar = calendar;
    }

    /**
     * Business code sent with the configuration request. It defaults to "MZCZ" and
     * resolveCardTypeCode may override it.
     */
    private String cardTypeCode = "MZCZ";
    private TextView bottomTipView;
    /**
     * Parallel lists: index i of the ids and the names comes from the same entry of the
     * configuration response.
     */
    private List<String> cardTypeIds=new ArrayList<>();
    private List<String> cardTypeNames=new ArrayList<>();
    /**
     * The checks run in order and later matches win. A page label FriendDetail with second label
     * inpatient_detail first sets "GRZX" and ends as "ZYQD".
     */
    private void resolveCardTypeCode() {
        if(pageLabel.equals(getString(R.string.FriendDetail))){
            cardTypeCode = "GRZX";
        }
        if(pageLabel.equals(getString(R.string.today_registration))||isSameText(secondLabel,getString(R.string.today_registration))){
            cardTypeCode = "DRGH";
        }
        if(pageLabel.equals(getString(R.string.order_registration))||isSameText(secondLabel,getString(R.string.order_registration))){
            cardTypeCode = "YYGH";
        }
        if(pageLabel.equals(getString(R.string.attendance_prepaid))||isSameText(secondLabel,getString(R.string.attendance_prepaid))){
            cardTypeCode = "JZKCZ";
        }
        if(pageLabel.equals(getString(R.string.balance_query))||isSameText(secondLabel,getString(R.string.balance_query))){
            cardTypeCode = "YECX "; //这里是5位
        }
        if(pageLabel.equals(getString(R.string.inpatient_detail))||isSameText(secondLabel,getString(R.string.inpatient_detail))){
            cardTypeCode = "ZYQD";
        }
        if(pageLabel.equals(getString(R.string.outpatient_detail))||isSameText(secondLabel,getString(R.string.outpatient_detail))){
            cardTypeCode = "MZQD";
        }

        // Sends an empty hospital code when no hospital is held.
        loadCardTypeHints(currentHospital ==null?"": currentHospital.code, cardTypeCode);
    }

    /**
     * Equals that tolerates null: it returns false when str1 is null and never reads str2 in that
     * case.
     */
    private boolean isSameText(String str1,String str2){
        if(str1!=null && str1.equals(str2)){
            return true;
        }
        return false;
    }

    /**
     * Fetches the hospital's card types for the business code. On success it fills cardTypeIds and
     * cardTypeNames and the bottom tip; otherwise it shows the offline dialog or the server
     * message.
     */
    private void loadCardTypeHints(String code, final String cardTypeCode) {
        cardService.getBusinessConfig(this, code, cardTypeCode, new HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The loading dialog is dismissed on both failure and response.
                dismissLoadingDialog();
                String json = response.body().string();
                // Success requires both an HTTP success code and an OK status in the body.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    JSONObject dataObj = JsonParseUtil.parseJsonObject(json);
                    JSONArray jsonArray = JsonParseUtil.parseJsonArray(dataObj.optString("data"));
                    StringBuilder builder=new StringBuilder();
                    // Type names are joined with "/"; types A and B give "A/B", which appears
                    // twice in the bottom tip sentence.
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObject=jsonArray.optJSONObject(i);
                        final String cardtypeid = jsonObject.optString("cardtypeid");
                        final String type = jsonObject.optString("cardtype");
                        cardTypeIds.add(cardtypeid);
                        cardTypeNames.add(type);
                        if(i<jsonArray.length()-1){
                            builder.append(type+"/");
                        }else{
                            builder.append(""+type);
                        }
                    }
                    // The tip is set on the UI thread because this callback runs off it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bottomTipView.setText("如果没有 "+builder.toString()+" 请去医院窗口或自助机办理 "+builder.toString());
                        }
                    });
                    return;
                }
                if (showOfflineDialogIfNeeded(json)) return;
                if (showOfflineDialogIfNeeded(json)) {
                    return;
                }
                // When the body cannot be parsed, msg stays empty and the toast shows empty text.
                JSONObject dataObj = JsonParseUtil.parseJsonObject(json);
                String msg = "";
                if (dataObj != null) {
                    msg = dataObj.optString("msg");
                }
                showToastStr(MyCardActivity.this,msg,true);
            }
        });
    }
}
