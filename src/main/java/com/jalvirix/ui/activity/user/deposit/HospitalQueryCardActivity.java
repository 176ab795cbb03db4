/*
 * Lets the user pick one of a family member's medical cards for the current hospital and hands it
 * back to the calling screen. onCreate reads the intent and the cached member, then sends two
 * requests. One fills the parallel card type id and name lists and the tip texts; the other
 * replaces the card list shown in the grid. A grid tap sets the selected card, and confirm either
 * opens the binding screen for an unbound card or saves the choice and returns it. Both child
 * screens share one request code, and a successful return from either reloads the card list.
 */
package com.jalvirix.ui.activity.user.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.api.BaseApi;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.PrefsHelper;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.BoundCard;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.adapter.CardListAdapter;
import com.jalvirix.ui.activity.card.BindPatientCardActivity;
import com.jalvirix.ui.activity.user.takeno.TakeNoAddCardAcitivity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.CustomGridView;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择或绑定就诊卡，并将所选卡返回给调用方
 */
public class HospitalQueryCardActivity extends BaseActivity implements View.OnClickListener{

    private CustomGridView cardGridView;
    private LinearLayout addCardLayout;
    /**
     * Request code for both the bind and add-card screens. onActivityResult compares against this
     * field, not its parameter of the same name, so a RESULT_OK from either screen triggers a
     * reload.
     */
    private int requestCode = 50000;
    private Button confirmButton;
    private String riId;
    private TextView bottomTipView;
    /**
     * Set only by a grid tap; confirm refuses to proceed while it is null.
     */
    private BoundCard selectedCard;
    /**
     * Replaced by a new list on each successful card list response rather than filled in place;
     * onActivityResult clears it before requesting again.
     */
    private ArrayList<BoundCard> cards = new ArrayList<>();
    private CardListAdapter cardAdapter;
    /**
     * Caller-supplied position from the position extra, returned unchanged in the result; grid
     * taps move the adapter highlight but never change this value.
     */
    private int selectedPosition = -1;
    private PatientApi dataService;
    private FamilyMember family;
    /**
     * Default business type. initViews overwrites it with the busi extra, which is null when the
     * caller did not set one, before both requests use it.
     */
    private String businessType = "ZYYJJ";
    private TextView tipView;
    private Hospital hospital;
    /**
     * Filled in step with cardTypeNames by loadCardTypes, so index i of both lists describes the
     * same card type; the add-card dialog relies on that pairing.
     */
    private List<String> cardTypeIds = new ArrayList<>();
    private List<String> cardTypeNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takeno_lookcard);
        // initViews must run first because it sets hospital, dataService, family and businessType,
        // which both loaders read.
        initViews();
        loadCardTypes(businessType);
        loadCardList(businessType);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // 初始化标题栏
        TitleBarHelper.create(this, 0, "选择就诊卡");
        Intent intent = getIntent();
        riId = intent.getStringExtra("riId");
        selectedPosition = intent.getIntExtra("position",-1);
        businessType = intent.getStringExtra("busi");
        hospital = HospitalHolder.getInstance().hospital;
        // The riId is passed through escapeSqlLiteral because it is spliced into the where clause
        // text. When the lookup yields null, the tip texts are not set and the add-card dialog
        // does not open.
        family = CacheEntityDao.findCacheEntity(this, "familyid='" + escapeSqlLiteral(riId) + "'", null, false);
        dataService = (PatientApi)new BaseApi<>().resolveApi(BaseApi.ApiType.FAMILY);
        bottomTipView = (TextView) findViewById(R.id.bottom_tip);
        tipView = (TextView) findViewById(R.id.tv_tip);
        cardGridView = (CustomGridView) findViewById(R.id.listview);
        addCardLayout = (LinearLayout) findViewById(R.id.layout_add_card);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        addCardLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Confirm starts in the hint colour and switches to the green selector on the first grid
        // tap. The colour is only visual, since onClick checks selectedCard itself.
        confirmButton.setBackgroundColor(getResources().getColor(R.color.main_hint_color));
        cardGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against an empty list; the button still turns green even when no card was
                // picked.
                if(cards.size()>0){
                    selectedCard = cards.get(position);
                    cardAdapter.setSelectedPosition(position);
                }
                confirmButton.setBackgroundResource(R.drawable.user_greenbtn_selector);
            }
        });
    }

    /**
     * Doubles each single quote so the value stays inside the quoted literal, e.g. a'b becomes
     * a''b; null passes through unchanged.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 加载卡类型
     */
    private void loadCardTypes(String businessType){
        // Without a hospital no request is sent, so both type lists stay empty and tapping the
        // add-card area does nothing.
        if(hospital != null){
            dataService.getBusinessConfig(this, hospital.code, businessType, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    dismissLoadingDialog();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dismissLoadingDialog();
                    // An OkHttp body can be read only once, so it is kept in result and used by
                    // both branches.
                    String result = response.body().string();
                    // Success needs both an HTTP 2xx status and a body that JsonParseUtil accepts
                    // as an ok status; anything else falls to the error branch.
                    if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                        String data = JsonParseUtil.parseJsonObject(result).optString("data");
                        final StringBuilder typeNames = new StringBuilder();
                        JSONArray jsonArray = JsonParseUtil.parseJsonArray(data);
                        for (int i=0; i<jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            String typeId = object.optString("cardtypeid");
                            String typeName = object.optString("cardtype");
                            cardTypeIds.add(typeId);
                            cardTypeNames.add(typeName);
                            // Joins names with slashes and no trailing separator. For types A, B
                            // and C the loop appends A/, then B/, then C, giving A/B/C.
                            if (i < jsonArray.length()-1) {
                                typeNames.append(typeName +"/");
                            } else {
                                typeNames.append(""+typeName);
                            }
                        }
                        // View updates are posted to the UI thread; typeNames is final so the
                        // runnable can capture it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both tip texts need the member name, so they stay unset when no
                                // family member was found.
                                if (family != null) {
                                    tipView.setText(CommonUtils.buildTwoPartSpan(""+ family.name,typeNames.toString()));
                                    bottomTipView.setText("如果没有 "+ typeNames.toString() +" 请去医院窗口或自助机办理 " + typeNames.toString());
                                }
                            }
                        });
                    } else {
                        // When the offline check reports it handled the result, the method returns
                        // before any toast.
                        if (showOfflineDialogIfNeeded(result)) {
                            return;
                        }
                        if(showOfflineDialogIfNeeded(result)){
                            return;
                        }

                        // Falls back to an empty message when the body is not JSON, so the toast
                        // is still shown, with empty text.
                        JSONObject json = JsonParseUtil.parseJsonObject(result);
                        String msg = "";
                        if (json != null) {
                            msg = json.optString("msg");
                        }
                        showToastStr(HospitalQueryCardActivity.this,msg,true);
                    }
                }
            });
        }
    }

    /**
     * 加载卡列表
     */
    private void loadCardList(String busniessType) {
        // The dialog is shown before the hospital check and is dismissed in either callback.
        showLoadingDialog(this);
        if (hospital != null) {
            dataService.queryBusinessByHospital(this, riId,
                    hospital.code, "", busniessType, new HttpHelper.HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException exception) {
                            dismissLoadingDialog();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            dismissLoadingDialog();
                            String result = response.body().string();
                            if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                                String data = JsonParseUtil.parseJsonObject(result).optString("data");
                                JSONObject object = JsonParseUtil.parseJsonObject(data);
                                JSONArray jsonArray = object.optJSONArray("cardlist");
                                // Assigns a new list built from the cardlist array; the grid picks
                                // it up only when showCardList runs on the UI thread.
                                cards = JsonParseUtil.parseMedicalCards(jsonArray);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCardList();
                                    }
                                });
                            } else {
                                if (showOfflineDialogIfNeeded(result)) {
                                    return;
                                }
                                if(showOfflineDialogIfNeeded(result)){
                                    return;
                                }

                                JSONObject json = JsonParseUtil.parseJsonObject(result);
                                String msg = "";
                                if (json != null) {
                                    msg = json.optString("msg");
                                }
                                showToastStr(HospitalQueryCardActivity.this,msg,true);
                            }
                        }
                    });
        }
    }

    /**
     * Builds a fresh adapter over the current list each time; an empty or null list hides the grid
     * instead.
     */
    private void showCardList() {
        if (cards != null && cards.size()>0) {
            cardAdapter = new CardListAdapter(this, cards);
            cardGridView.setAdapter(cardAdapter);
            cardGridView.setVisibility(View.VISIBLE);
        } else {
            cardGridView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                if(selectedCard != null){
                    String isBind = selectedCard.isBind;
                    String cardType = selectedCard.cardType;
                    // Cards with isBind 0 go to binding unless their type is 6. For example,
                    // isBind 0 with type 5 opens binding with a label, while type 6 or isBind 1 is
                    // returned directly.
                    if(isBind.equals("0") && !cardType.equals("6")){
                        String label ="";
                        if (cardType.equals("5")) {
                            label = "住院清单";
                        }
                        Intent intent = new Intent(this, BindPatientCardActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // This reads hospital without a null check, so the confirm path assumes it
                        // was found in initViews. The family id is riId, the key of the cached lookup.
                        intent.putExtra("extra_family_id", Integer.parseInt(riId));
                        intent.putExtra("extra_card_no", selectedCard.cardNo);
                        intent.putExtra("extra_hospital_key", hospital.pkregHospitalId);
                        intent.putExtra("label", label);
                        intent.putExtra("phone", "");
                        // The binding screen reports back through onActivityResult with
                        // requestCode, which reloads the list on RESULT_OK.
                        startActivityForResult(intent,requestCode);
                    }else{
                        // Stores the chosen card for this member first, then passes the card
                        // number, the type and the caller's position back.
                        PrefsHelper.saveDeposit(this,riId,selectedCard.cardNo,selectedCard.cardType);
                        Intent intent = new Intent();
                        intent.putExtra("card_no",selectedCard.cardNo);
                        intent.putExtra("cardType",selectedCard.cardType);
                        intent.putExtra("position",selectedPosition);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                }else{
                    showToastStr(this,"请选择就诊卡",true);
                }
                break;
            case R.id.layout_add_card:
                // Opens the type picker only after the type request has filled the lists and a
                // cached member exists; otherwise the tap is ignored.
                if(cardTypeNames.size() > 0 && family != null){
                    DialogHelper.showSelectDialog(this, cardTypeNames, new DialogHelper.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int position) {
                            // The two lists are filled together, so a non-empty id list means the
                            // tapped position is valid for both.
                            if (cardTypeIds.size()>0) {
                                String typeId = cardTypeIds.get(position);
                                String typeName = cardTypeNames.get(position);
                                Bundle bundle = new Bundle();
                                Intent intent =  new Intent(HospitalQueryCardActivity.this, TakeNoAddCardAcitivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The member is handed over serialized inside a bundle under the
                                // entity extra, alongside riId and the chosen type id and name.
                                bundle.putSerializable("family",family);
                                intent.putExtra("riId",riId);
                                intent.putExtra("entity",bundle);
                                intent.putExtra("cardType",typeId);
                                intent.putExtra("cardName",typeName);
                                startActivityForResult(intent,requestCode);
                            } else {
                                showToastStr(HospitalQueryCardActivity.this,"卡类型不确定",true);
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Compares with the field because both child screens were started with it; cancelled
        // results leave the list as it is.
        if(requestCode == this.requestCode && resultCode == RESULT_OK){
            // Empties the current list before the new request replaces it.
            cards.clear();
            loadCardList(businessType);
        }
    }
}
