/*
 * Shows the chosen family member's medical cards at the current hospital and hands the picked card
 * back to the caller. onCreate reads the intent extras into fields through initViews and then
 * sends two requests: one loads the card types into cardTypeIds and cardTypeNames and fills both
 * tip texts, the other loads the cards and builds the grid. Tapping a grid item sets selectedCard.
 * Confirming either opens the bind screen for an unbound card or returns card number, type,
 * position and riId with RESULT_OK. Results from the bind or add-card screens with RESULT_OK clear
 * and reload the card list.
 */
package com.jalvirix.ui.activity.user.takeno;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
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
import com.jalvirix.ui.activity.card.BindPatientCardActivity;
import com.jalvirix.ui.adapter.CardListAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.CustomGridView;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选卡tab
 */
public class TakeNoLookCardActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout addCardLayout;
    private CustomGridView cardGrid;
    /**
     * Created only in showCards, and only when cards were returned, so it is null until a
     * non-empty list has arrived.
     */
    private CardListAdapter cardAdapter;
    private Button confirmButton;
    /**
     * Looked up from the local cache by familyId; the tip update returns early when it is null.
     */
    private FamilyMember family;
    private PatientApi cardApi;
    private String familyId;
    private TextView tipView;
    private TextView bottomTipView;
    /**
     * Captured once in initViews from the global holder; loadCards reads the holder again into a
     * local variable instead of using this field.
     */
    private Hospital hospital;
    /**
     * Null until a grid item is tapped; the confirm button only acts when it is set.
     */
    private BoundCard selectedCard;
    /**
     * Shared by the bind screen and the add-card screen, so onActivityResult handles both results
     * the same way.
     */
    private int requestCode = 50000;
    /**
     * Replaced by a new list on each successful card response, not appended to.
     */
    private List<BoundCard> cardList = new ArrayList<BoundCard>();
    /**
     * Not used here beyond being echoed back unchanged in the result intent, so the caller can
     * tell which of its rows the card belongs to.
     */
    private int cardPosition = -1;
    /**
     * Overwritten in initViews by the "busi" extra before either request is sent, so the empty
     * default is never what gets sent.
     */
    private String busiType = "";
    private String title;
    /**
     * Parallel to cardTypeNames: index i in one list and index i in the other come from the same
     * config entry, and the add-card dialog relies on this.
     */
    private List<String> cardTypeIds = new ArrayList<String>();
    private List<String> cardTypeNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run before the two loads, because they use busiType, hospital, familyId
        // and cardApi, which it sets.
        setContentView(R.layout.activity_takeno_lookcard);
        initViews();

        loadCardTypes(busiType);
        loadCards(busiType);
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, "");

        familyId = getIntent().getStringExtra("riId");
        cardPosition = getIntent().getIntExtra("position", -1);//card的位置
        // The cache query selects the member whose familyid column equals the riId extra.
        family = CacheEntityDao.findCacheEntity(this, "familyid='" + familyId + "'", null, false);
        busiType = getIntent().getStringExtra("busi");
        hospital = HospitalHolder.getInstance().hospital;
        title = getIntent().getStringExtra("title");
        cardApi = (PatientApi) new BaseApi().resolveApi(BaseApi.ApiType.FAMILY);
        tipView = findViewById(R.id.tv_tip);
        cardGrid = findViewById(R.id.listview);
        addCardLayout = findViewById(R.id.layout_add_card);
        bottomTipView = findViewById(R.id.bottom_tip);
        confirmButton = findViewById(R.id.btn_confirm);
        addCardLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // The grey background marks "nothing selected"; the item click switches it to the green
        // selector.
        confirmButton.setBackgroundColor(getResources().getColor(R.color.main_hint_color));

        cardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Guards against indexing an empty list, for example right after onActivityResult
                // cleared it and before the reload returns.
                if (cardList.size() > 0) {
                    selectedCard = cardList.get(position);
                    cardAdapter.setSelectedPosition(position);
                }
                // Runs even when the list is empty, so the button can look enabled without a
                // selection; confirm still checks selectedCard.
                confirmButton.setBackgroundResource(R.drawable.user_greenbtn_selector);
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.btn_confirm:
                if (selectedCard != null) {
                    // Per the existing note, "0" means not yet bound; any other value goes
                    // straight to the return branch.
                    String bind = selectedCard.isBind;   //是否已经绑卡 0:未绑定
                    String cardType = selectedCard.cardType;
                    // A card of type "6" is returned as-is even when unbound; every other unbound
                    // card must be bound first.
                    if (bind.equals("0") && !cardType.equals("6")) {//未绑定
                        String labelHint;
                        if (cardType.equals("5"))
                            labelHint = "";
                        else
                            labelHint = "";
                        // The bind screen gets the family id, card number and hospital key, and
                        // its result comes back under requestCode and triggers a reload.
                        Intent bindIntent = new Intent(this, BindPatientCardActivity.class);
                        bindIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        bindIntent.putExtra("extra_family_id", family.familyId);
                        bindIntent.putExtra("extra_card_no", selectedCard.cardNo);
                        bindIntent.putExtra("extra_hospital_key", hospital.pkregHospitalId);
                        bindIntent.putExtra("label", labelHint);
                        bindIntent.putExtra("phone", "");
                        startActivityForResult(bindIntent, requestCode);
                    } else {
                        // Only when the caller passed the outpatient title is the chosen card
                        // stored as the outpatient default in preferences.
                        if (TextUtils.equals(title, getString(R.string.outpatient_clinic))) {
                            PrefsHelper.saveOutpatient(this, selectedCard.riId, selectedCard.cardNo, selectedCard.cardType);
                        }

                        // Callers read the keys "cardNum", "cardType", "position" and "riId";
                        // cardType is passed as the card's string value.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("cardNum", selectedCard.cardNo);
                        returnIntent.putExtra("cardType", selectedCard.cardType);
                        returnIntent.putExtra("position", cardPosition);
                        returnIntent.putExtra("riId", selectedCard.riId);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }

                } else {
                    showToastStr(this, "请选择就诊卡", true);
                }
                break;
            case R.id.layout_add_card:
                // Without loaded card types this tap does nothing: no dialog and no message.
                if (cardTypeNames.size() > 0) {
                    DialogHelper.showSelectDialog(this, cardTypeNames, new DialogHelper.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int position) {
                            if (cardTypeIds.size() > 0) {//卡类型
                                // The tapped position indexes both parallel lists, giving a
                                // matching id and name.
                                String cardTypeId = cardTypeIds.get(position);
                                String cardName = cardTypeNames.get(position);

                                Bundle bundle = new Bundle();

                                // The add-card screen gets the cached family inside a Bundle under
                                // "entity", plus the riId, the type id and the type name.
                                Intent intent = new Intent(TakeNoLookCardActivity.this, TakeNoAddCardAcitivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                bundle.putSerializable("family", family);
                                intent.putExtra("riId", familyId);
                                intent.putExtra("entity", bundle);
                                intent.putExtra("cardType", cardTypeId);
                                intent.putExtra("cardName", cardName);
                                startActivityForResult(intent, requestCode);
                            } else {
                                showToastStr(TakeNoLookCardActivity.this, "卡类型不确定", true);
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
        // Both child screens share requestCode, so any RESULT_OK from either one refreshes the
        // list; cancelled results leave it untouched.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            cardList.clear();
            loadCards(busiType);
        }
    }

    /**
     * Skipped entirely when no hospital is set, so the tips and the card-type lists stay empty.
     */
    private void loadCardTypes(String type) {
        if (hospital != null) {
            cardApi.getBusinessConfig(this, hospital.code, type, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call httpCall, IOException e) {
                    dismissLoadingDialog();
                }

                @Override
                public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                    dismissLoadingDialog();
                    // The body is read once into str and reused for both the success and the error
                    // paths.
                    String str = httpResponse.body().string();
                    if (httpResponse.isSuccessful() && JsonParseUtil.isStatusOk(str)) {
                        String data = JsonParseUtil.parseJsonObject(str).optString("data");
                        StringBuilder stringBud = new StringBuilder();
                        JSONArray array = JsonParseUtil.parseJsonArray(data);
                        // Builds the tip text by joining names with slashes, only between entries:
                        // names A, B, C give "A/B/C", and a single name gives just "A".
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            //        cardtypeid   cardtype
                            String id = object.optString("cardtypeid");
                            String name = object.optString("cardtype");
                            cardTypeIds.add(id);
                            cardTypeNames.add(name);
                            if (i < array.length() - 1) {
                                stringBud.append(name + "/");
                            } else {
                                stringBud.append("" + name);
                            }
                        }
                        // View updates are posted with runOnUiThread, while the list additions
                        // above happen in the callback itself.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (family == null) {
                                    return;
                                }
                                // The first part of the span is the member's name, the second the
                                // joined card-type names.
                                tipView.setText(CommonUtils.buildTwoPartSpan("" + family.name, stringBud.toString()));
                                bottomTipView.setText("" + stringBud.toString() + ",请去医院窗口或自助机办理 " + stringBud.toString());
                            }
                        });
                    } else {
                        // If the response is handled by the offline dialog, nothing more happens;
                        // otherwise the server "msg" is shown, or an empty toast when the body is
                        // not a JSON object.
                        if (showOfflineDialogIfNeeded(str)) {
                            return;
                        }
                        if (showOfflineDialogIfNeeded(str)) {
                            return;
                        }
                        JSONObject obj = JsonParseUtil.parseJsonObject(str);
                        String message = obj != null ? obj.optString("msg") : "";
                        showToastStr(TakeNoLookCardActivity.this, message, true);
                    }
                }
            });
        }
    }

    private void loadCards(String type) {
        // The loading dialog is shown before the hospital check; the callbacks dismiss it on both
        // failure and response.
        showLoadingDialog(this);
        Hospital hospital = HospitalHolder.getInstance().hospital;
        if (hospital != null) {
            // Arguments are the family id, the hospital code, an empty string and the business
            // type.
            cardApi.queryBusinessByHospital(this, familyId, hospital.code, "", type, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call httpCall, IOException e) {
                    dismissLoadingDialog();
                }

                @Override
                public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                    dismissLoadingDialog();
                    String str = httpResponse.body().string();
                    if (httpResponse.isSuccessful() && JsonParseUtil.isStatusOk(str)) {
                        JSONObject obj = JsonParseUtil.parseJsonObject(str);
                        // The "data" field is itself parsed again as a JSON object, whose
                        // "cardlist" array is mapped into BoundCard objects.
                        JSONObject objData = JsonParseUtil.parseJsonObject(obj.optString("data"));
                        JSONArray array = objData.optJSONArray("cardlist");
                        cardList = JsonParseUtil.parseMedicalCards(array);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCards();
                            }
                        });
                    } else {
                        if (showOfflineDialogIfNeeded(str)) {
                            return;
                        }
                        if (showOfflineDialogIfNeeded(str)) {
                            return;
                        }
                        JSONObject obj = JsonParseUtil.parseJsonObject(str);
                        String message = obj != null ? obj.optString("msg") : "";
                        showToastStr(TakeNoLookCardActivity.this, message, true);
                    }
                }
            });
        }
    }

    /**
     * Builds a fresh adapter on every load, so any previous grid selection is dropped; a null or
     * empty list hides the grid.
     */
    private void showCards() {
        if (cardList != null && cardList.size() > 0) {
            cardAdapter = new CardListAdapter(TakeNoLookCardActivity.this, cardList);
            cardGrid.setAdapter(cardAdapter);
            cardGrid.setVisibility(View.VISIBLE);
        } else {
            cardGrid.setVisibility(View.GONE);
        }
    }
}
