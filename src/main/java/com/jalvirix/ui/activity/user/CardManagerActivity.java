/*
 * Lists the medical cards stored on the device for one family member at one hospital, taken from
 * the "extra" family id and "hospitalCode" intent extras, and lets the user add a card. Adding
 * opens AddMedicalcardActivity; an OK result sends the returned card string to the server through
 * addPatientCard. On success the response replaces the cached family entry and every stored card
 * of that family, then a navigation dispatch calls this activity's listener methods, which rebuild
 * the shown list from the database. The listener is registered in onCreate and removed in
 * onDestroy, and the adapter keeps the same list object throughout, so reloads refill that list in
 * place.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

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
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnNavigationListener;
import com.jalvirix.ui.adapter.MyCardAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 就诊卡管理列表
 */
public class CardManagerActivity extends BaseActivity implements
        OnNavigationListener {

    private ListView cardListView;
    /**
     * Loaded from the cache in loadCards and replaced by the server's copy after a card is added;
     * its familyId is sent with the new card.
     */
    private FamilyMember family;
    private MyCardAdapter adapter;
    /**
     * The adapter holds this exact list object, so every later reload must clear and refill it
     * rather than assign a new list.
     */
    List<MedicalCard> medicalCards = new ArrayList<MedicalCard>();
    UserAccount currentUser;
    HashMap<Object, Object> extras = new HashMap<Object, Object>();
    private PatientApi familyService = (PatientApi) new BaseApi<>().resolveApi(
            BaseApi.ApiType.FAMILY);
    /**
     * Only this request code is handled in onActivityResult.
     */
    private static final int REQUEST_ADD_CARD = 6;
    private final String TAG = "CardManagerActivity";
    String hospitalName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cards);
        CommonUtils.bindBackButton(this);
        cardListView = (ListView) this.findViewById(R.id.list_friends);
        // Must be set before loadCards, whose query reads the user's uid.
        currentUser = StatefulEntityDao.findOneActive(this);
        // Assigned before the adapter is built, so the adapter receives this list.
        medicalCards = loadCards();
        LogManager.logDebug(TAG, "onCreate(medicalCardList)="
                + medicalCards.size());
        if (medicalCards.size() == 0) {
            showEmptyView();
        }
        adapter = new MyCardAdapter(this, medicalCards, mainHandler);
        cardListView.setAdapter(adapter);
        CallbackDispatcher.getInstance().addNavigationListener(this);
    }

    public List<MedicalCard> loadCards() {
        List<MedicalCard> families = new ArrayList<MedicalCard>();
        // -1 when the intent carries no family id, which then matches no subjection.
        int fid = getIntent().getIntExtra("extra", -1);
        String hospitalCode = getIntent().getStringExtra("hospitalCode");
        family = CacheEntityDao.findCacheEntity(this, "familyid=" + fid, null,
                false);
        LogManager.logDebug(TAG, "hospitalCode=" + hospitalCode);
        // Filters by family id quoted as text, the escaped user uid and the escaped hospital code,
        // with further arguments "hospitalName" and true; a null hospital code is escaped as
        // 'null'.
        List<MedicalCard> tmpFamilies = MedicalCardDbHelper
                .findList(this,
                        "subjection='" + fid + "' AND userID="
                                + DatabaseUtils.sqlEscapeString(String.valueOf(currentUser.getUid()))
                                + " AND hospitalCode="
                                + DatabaseUtils.sqlEscapeString(String.valueOf(hospitalCode)),
                        "hospitalName", true);
        LogManager.logDebug(TAG, "tmpFamilies=" + tmpFamilies);
        // A null result from the helper leaves an empty list, so callers never receive null.
        if (tmpFamilies != null)
            families.addAll(tmpFamilies);

        return families;

    }

    /**
     * Builds the same intent as the empty-view button: flag 1 marks this screen as the entry
     * point, and the hospital name moves from the "hospitalName" extra to the "hospitalname" key.
     */
    public void gotoaddfriend(View view) {
        Intent intent = new Intent(this, AddMedicalcardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", "添加就诊卡");
        intent.putExtra("CardManagerActivityFlag", 1);// 做区分，添加就诊卡时哪个界面进入
        intent.putExtra("hospitalname", getIntent().getStringExtra("hospitalName"));
        startActivityForResult(intent, REQUEST_ADD_CARD);
    }

    @Override
    public void onPrevious() {
        // Posting to mainHandler moves the reload onto the main thread, since the dispatcher may call
        // from a network thread.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // Clearing and refilling keeps the adapter's list reference, and
                // notifyDataSetChanged redraws it.
                medicalCards.clear();
                medicalCards.addAll(loadCards());
                adapter.notifyDataSetChanged();
                if (medicalCards.size() == 0) {
                    showEmptyView();
                }
            }
        });
    }

    @Override
    public void onNext() {
        // Same reload as onPrevious, posted to the main thread for the same reason.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                medicalCards.clear();
                medicalCards.addAll(loadCards());
                adapter.notifyDataSetChanged();
                if (medicalCards.size() == 0) {
                    showEmptyView();
                }
            }
        });
    }

    /**
     * Shows the add panel, sets it as the list's empty view, and attaches the add handler; each
     * call sets a new listener on the button.
     */
    private void showEmptyView() {
        View view = findViewById(R.id.ll_addSelfOrFriend);
        view.setVisibility(View.VISIBLE);
        cardListView.setEmptyView(view);
        Button addSelfOrFriend = (Button) findViewById(R.id.addSelfOrFriend);
        addSelfOrFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(CardManagerActivity.this,
                        AddMedicalcardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("extra", "添加就诊卡");
                intent.putExtra("CardManagerActivityFlag", 1);
                intent.putExtra("hospitalname", getIntent().getStringExtra("hospitalName"));
                startActivityForResult(intent, REQUEST_ADD_CARD);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pending adapter work is cancelled and the listener removed so dispatches no longer reach
        // a destroyed activity.
        adapter.cancelAll();
        CallbackDispatcher.getInstance().removeNavigationListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_CARD && resultCode == RESULT_OK) {
            // The hospital name and code come from this screen's intent; only the card string
            // comes from the child result.
            final String ss = getIntent().getStringExtra("hospitalName");
            String ss2 = data.getStringExtra("strMedicalCard");
            final String ss3 = getIntent().getStringExtra("hospitalCode");
            LogManager.logDebug(TAG, "-----ss:-" + ss + "------ss2:-" + ss2
                    + "-------ss3:-" + ss3);
            // The family id comes from the entry found in loadCards.
            familyService.addPatientCard(this,
                    String.valueOf(family.familyId), "", "1", ss2, ss3, ss, "",
                    new HttpHelper.HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed request is only logged; the list and database stay
                            // unchanged.
                            LogManager.logDebug(TAG, "增加就诊卡失败");
                        }

                        @Override
                        public void onResponse(Call call,
                                               Response response) throws IOException {
                            // onResponse runs off the main thread, so UI work inside it goes
                            // through mainHandler.
                            String content = response.body().string();
                            LogManager.logDebug(TAG, "xx新增就诊卡返回xx" + content);
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                // Status "0" means success; any other value shows the offline
                                // dialog or the server's "msg" text.
                                String status = jsonObject.getString("status");
                                if (status.equals("0")) {
                                    JSONObject jsonObject2 = jsonObject
                                            .optJSONObject("data");
                                    FamilyMember familyMember = JsonParseUtil
                                            .parseFamily(jsonObject2);
                                    // Keeping the cached row id makes updateCacheEntity overwrite
                                    // the existing row instead of adding one.
                                    familyMember.rowId = family.rowId;

                                    family = familyMember;
                                    CacheEntityDao
                                            .updateCacheEntity(
                                                    CardManagerActivity.this,
                                                    family, new String[]{});
                                    String array = jsonObject2.getString("cardlist");
                                    // Each parsed card is tied to the family id so it matches the
                                    // subjection filter used here.
                                    List<MedicalCard> medicalCardList = JsonParseUtil
                                            .parseMedicalCardList(array,
                                                    family.familyId);

                                    LogManager.logDebug(TAG, "添加就诊卡成功");
                                    // Every stored card with this subjection is removed, whatever
                                    // its hospital or user, and the server's list is saved in its
                                    // place, so the server list becomes the full local copy.
                                    List<MedicalCard> oldMedicalCardList = MedicalCardDbHelper
                                            .findList(
                                                    CardManagerActivity.this,
                                                    "subjection="
                                                            + family.familyId,
                                                    null, false);
                                    MedicalCardDbHelper.deleteList(
                                            CardManagerActivity.this,
                                            oldMedicalCardList);
                                    for (MedicalCard medicalCard : medicalCardList) {
                                        MedicalCardDbHelper.save(
                                                CardManagerActivity.this,
                                                medicalCard);
                                    }
                                    // The database work above runs on the callback thread; only
                                    // the dispatch that leads to UI changes is posted to the main
                                    // thread.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // dispatchNavigation(true) reaches this activity's
                                            // listener callbacks, which rebuild the visible list
                                            // from the refreshed database.
                                            CallbackDispatcher.getInstance()
                                                    .dispatchNavigation(true);
                                        }
                                    });
                                } else {
                                    // When showOfflineDialogIfNeeded returns true it has already
                                    // handled the response, so no toast is shown.
                                    if (!showOfflineDialogIfNeeded(content)) {
                                        String str = jsonObject
                                                .getString("msg");
                                        showToastStr(CardManagerActivity.this,
                                                str, true);
                                    }
                                }
                            } catch (Exception e) {
                                // Parse errors are only printed; the user sees no message.
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

}
