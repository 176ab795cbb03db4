/*
 * Lists outpatient payments for one family member's card in two tabs, unpaid and payment records,
 * each backed by its own OutpatientPayListFragment. The header shows the cached member's name and
 * card label. Each tab's tip text comes from payStats, which a single hospital-config response
 * fills for both tabs. Switching tabs, or returning from the patient chooser (1004) or the card
 * page (1005), reloads a fragment with the current familyId, cardNo and cardType.
 * updateUnCardVisibility toggles between the no-card prompt and the tip.
 */
package com.jalvirix.ui.activity.user.outpatient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.activity.user.deposit.ChoosePatientActivity;
import com.jalvirix.ui.activity.user.takeno.TakeNoLookCardActivity;
import com.jalvirix.ui.adapter.FragmentTabAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OutpatientPayListActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;
    /**
     * Index 0 holds the unpaid tip and index 1 the paid tip, matching the tab positions. Each
     * entry stays null until loadPayStats succeeds.
     */
    private String payStats[] = new String[2];
    private FragmentTabAdapter adapter;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private OutpatientPayListFragment unpaidFragment;
    private OutpatientPayListFragment paidFragment;
    private TextView tipText;
    private TextView nameText;
    private TextView cardNumText;
    private String cardNo;
    private int familyId;
    private int cardType;
    private FamilyMember familyMember;
    private LinearLayout unCardLayout;
    private Button changePeopleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outpatient_list);
        readIntentExtras();
        initHeader();
        initTabs();
        loadPayStats(1);
    }

    private void readIntentExtras() {
        // Defaults are -1 for the family id and 1 for the card type when the extras are missing.
        familyId = getIntent().getIntExtra("extra_family_id", -1);
        cardType= getIntent().getIntExtra("card_type",1);
        cardNo = getIntent().getStringExtra("extra_card_no");
    }

    private void initHeader() {
        TitleBarHelper.create(this, 0, getResources().getString(R.string.outpatient_clinic));
        tipText = (TextView) findViewById(R.id.tv_tip);
        findViewById(R.id.layout_name).setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.tv_name);
        cardNumText = (TextView) findViewById(R.id.tv_card_num);
        unCardLayout= (LinearLayout) findViewById(R.id.unCard_ll);
        changePeopleButton= (Button) findViewById(R.id.change_people_btn);
        unCardLayout.setOnClickListener(this);
        changePeopleButton.setOnClickListener(this);
        // The cached member is found with the selection familyid='<id>'. The name and card header
        // are filled only when a record exists.
        familyMember = CacheEntityDao.findCacheEntity(this, "familyid='" + familyId + "'", null, false);
        if (familyMember != null) {
            showCard(cardType, familyMember.name, cardNo);
        }
    }

    private void initTabs() {
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setVisibility(View.VISIBLE);
        viewPager = (ViewPager) findViewById(R.id.vp_list);
        // Both fragments start with the same family and card. Only the unpaid one gets setActivity
        // with true up front; the paid one is configured on its first selection.
        unpaidFragment = OutpatientPayListFragment.newInstance(familyId, cardType,cardNo);
        paidFragment = OutpatientPayListFragment.newInstance(familyId, cardType,cardNo);
        unpaidFragment.setActivity(this, true);
        fragments.add(unpaidFragment);
        fragments.add(paidFragment);
        titles.add(getString(R.string.unpaid));
        titles.add(getString(R.string.pay_record));
        adapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        tabs.setDividerColor(Color.TRANSPARENT);
        tabs.setIndicatorHeight(6);
        tabs.setIndicatorColorResource(R.color.main_theme_color);
        tabs.setTextColorResource(R.color.app_tab_color);
        tabs.setTextSize(14);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(this);
        ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0)).setTextColor(getResources().getColor(R.color.main_theme_color));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // All tab texts are reset to the normal colour first, so only the selected tab is
        // highlighted.
        tabs.setTextColorResource(R.color.app_tab_color);
        ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(position)).setTextColor(getResources().getColor(R.color.main_theme_color));
        if (!TextUtils.isEmpty(payStats[position])) {
            tipText.setText(payStats[position]);
        }
        // Position 0 requests status 1 and position 1 requests status 2. One successful response
        // fills both entries, so later tab switches send no request.
        loadPayStats(position + 1);
        OutpatientPayListFragment listFragment = (OutpatientPayListFragment) adapter.getItem(position);
        if (listFragment != null) {
            // The boolean passed to setActivity and reload marks the unpaid tab. The matching
            // payStats entry goes along as its tip.
            if (position == 0) {
                listFragment.setActivity(this, true);
                listFragment.reload(true, payStats[0],familyId, cardNo,cardType);
            } else {
                listFragment.setActivity(this, false);
                listFragment.reload(false, payStats[1],familyId, cardNo,cardType);
            }
        }
    }

    private void loadPayStats(final int status) {
        // Status must be 1 or 2, because it indexes payStats with status - 1. A request is sent
        // only while that entry is empty.
        if (TextUtils.isEmpty(payStats[status - 1])) {
            BaseApi baseApi = new BaseApi();
            RegistrationApi2 api = (RegistrationApi2) baseApi.resolveApi(BaseApi.ApiType.REGISTRATION);
            Hospital hospital = HospitalHolder.getInstance().hospital;
            if (hospital != null) {
                String hospitalCode = hospital.code;
                api.loadHospitalConfig(this, status, hospitalCode, new HttpHelper.HttpCallback() {
                    // Failures are ignored, so the tip keeps its current text and a later tab
                    // switch retries.
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseStr = response.body().string();
                        if (response.isSuccessful()) {
                            if (JsonParseUtil.isStatusOk(responseStr)) {
                                JSONObject objJson = JsonParseUtil.parseJsonObject(responseStr);
                                JSONObject dataObj = objJson.optJSONObject("data");
                                payStats[0] = dataObj.optString("pendingpay");
                                payStats[1] = dataObj.optString("alreadypay");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The tip is taken for whichever tab is current when the
                                        // response arrives, not for the status that was requested.
                                        tipText.setText(payStats[viewPager.getCurrentItem()]);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Tapping the name row opens the patient chooser and asks it to return a card. The result
        // arrives under request 1004.
        if (v.getId() == R.id.layout_name) {
            Intent intent = new Intent(this, ChoosePatientActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("extra_label", getString(R.string.outpatient_clinic));
            intent.putExtra("extra_from", -2);
            intent.putExtra("extra_pledge_quick", false);
            intent.putExtra("return_card", true);
            startActivityForResult(intent, 1004);
        } else if (v.getId() ==R.id.unCard_ll || v.getId() == R.id.change_people_btn){
            if(familyMember != null){
                Intent intent = new Intent(this, TakeNoLookCardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("title",getString(R.string.outpatient_clinic));
                intent.putExtra("position",-1);
                intent.putExtra("busi","MZJF");
                intent.putExtra("riId",String.valueOf(familyMember.familyId));
                startActivityForResult(intent,1005);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            // The ids and card change here. The cached member is looked up again for the new id,
            // and the list on the current tab is reloaded.
            familyId = data.getIntExtra("extra_family_id", -1);
            cardNo = data.getStringExtra("extra_card_no");
            cardType = data.getIntExtra("card_type", 1);
            familyMember = CacheEntityDao.findCacheEntity(this, "familyid='" + familyId + "'", null, false);
            if (familyMember != null) {
                showCard(cardType, familyMember.name, cardNo);
            }
            // Only the visible tab is reloaded. Position 0 passes the unpaid flag and the unpaid
            // tip.
            int position = viewPager.getCurrentItem();
            OutpatientPayListFragment listFragment = (OutpatientPayListFragment) adapter.getItem(position);
            if (listFragment != null) {
                listFragment.setActivity(this, position == 0);
                listFragment.reload(position == 0, payStats[position], familyId, cardNo, cardType);
            }
        }
        // cardNo is taken from the result before any check. The id, card type and member change
        // only when riId and cardType are present and the new member is cached. Integer.valueOf
        // throws on a non-numeric riId or cardType. This path always reloads the unpaid fragment,
        // whatever tab is showing.
        if(requestCode ==1005 && resultCode == Activity.RESULT_OK ){
            String riId = data.getStringExtra("riId");
            String cardTypeStr = data.getStringExtra("cardType");
            cardNo = data.getStringExtra("cardNum");
            FamilyMember currentFamilyMember = CacheEntityDao.findCacheEntity(this, "familyid='" + riId + "'", null, false);
            if(riId != null && cardTypeStr != null){
                if(unpaidFragment != null && currentFamilyMember != null){
                    familyId = Integer.valueOf(riId);
                    cardType= Integer.valueOf(cardTypeStr);
                    familyMember = currentFamilyMember;
                    unpaidFragment.setActivity(this,true);
                    unpaidFragment.reload(true, payStats[0],familyId, cardNo,cardType);
                    showCard(cardType, familyMember.name, cardNo);
                }
            }
        }
    }

    /**
     * The card line is the label from CommonUtils.categoryLabel, a space, then the number; a label
     * "X" and number "123" give "X 123". A null name shows as "null".
     */
    private void showCard(int cardType, String name, String no) {
        nameText.setText(name + "");
        cardNumText.setText(CommonUtils.categoryLabel(cardType) + " " + no);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing once the activity is finishing. With flag true, a count of 0 or less shows the
     * no-card prompt and hides the tip, and a positive count does the reverse. With flag false,
     * the prompt is always hidden and the tip shown.
     */
    public void updateUnCardVisibility(int count,boolean flag){
        if(!isFinishing()){
            if(flag){
                if(count <= 0){
                    unCardLayout.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.GONE);
                }else{
                    unCardLayout.setVisibility(View.GONE);
                    tipText.setVisibility(View.VISIBLE);
                }
            }else{
                unCardLayout.setVisibility(View.GONE);
                tipText.setVisibility(View.VISIBLE);
            }
        }
    }
}
