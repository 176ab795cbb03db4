package com.jalvirix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.google.gson.JsonObject;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.LocationHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.ui.activity.card.BindPatientCardActivity;
import com.jalvirix.ui.activity.card.InquiringPatientOrderDetailActivity;
import com.jalvirix.ui.activity.card.PatientCardBalanceActivity;
import com.jalvirix.ui.activity.card.PatientCardExtremelyActivity;
import com.jalvirix.ui.activity.card.PatientCardRechargeActivity;
import com.jalvirix.ui.activity.card.TradeRecordsActivity;
import com.jalvirix.ui.activity.records.AutoPickActivity;
import com.jalvirix.ui.activity.recharge.RechargeRecordActivity;
import com.jalvirix.ui.activity.recharge.RecharkInfoActivity;
import com.jalvirix.ui.activity.user.Add2InsuranceCardActivity;
import com.jalvirix.ui.activity.user.AddInPatientCardActivity;
import com.jalvirix.ui.activity.user.AddInsurancecardActivity;
import com.jalvirix.ui.activity.user.AddMedicalcardActivity;
import com.jalvirix.ui.activity.user.AddPersonActivity;
import com.jalvirix.ui.activity.user.CardManagerActivity;
import com.jalvirix.ui.activity.user.ChooseArea;
import com.jalvirix.ui.activity.user.ChooseArea2;
import com.jalvirix.ui.activity.user.FriendInfoActivity;
import com.jalvirix.ui.activity.user.MedicalCardNumActivity;
import com.jalvirix.ui.activity.user.MyCardActivity;
import com.jalvirix.ui.activity.user.RealName2Activity;
import com.jalvirix.ui.activity.user.deposit.ChoosePatientActivity;
import com.quanliucheng.jxrmyy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Patient cards: choosing the patient for a service, binding a card with an SMS code, a member's
 * cards (add, delete), the card picker for reports, balance, recharge and trade records.
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    private MainActivity main;
    /** The screens this test started, closed again after it. */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void signIn() throws Exception {
        AppHost.startServer();
        AppHost.signIn();
        HospitalHolder.getInstance().hospital = null;
        // the user stands by 示例市人民医院, where the seeded cards are
        com.baidu.location.LocationClient.latitude = 28.6896;
        com.baidu.location.LocationClient.longitude = 115.9130;
        main = start(MainActivity.class, new Intent());
        assertTrue(AppHost.waitFor(() -> homePage() != null
                && !MedicalCardDbHelper.findList(main, "subjection='1'", null, false).isEmpty()));
        // the user allows the location asked for at start; the nearest hospital becomes the home page's
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.waitFor(() -> serviceOpen("余额查询")));
        // a moment later the start screen has looked up the city by its name
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppHost.waitFor(() -> LocationHolder.getInstance().area != null));
    }

    @After
    public void closeScreens() throws Exception {
        PayTask.setPaidForTests(false);
        com.baidu.location.LocationClient.latitude = 0;
        com.baidu.location.LocationClient.longitude = 0;
        // replies still on their way (a page refreshing after the test's last step) land while
        // the screens are open, as they would on a device
        long settled = System.currentTimeMillis() + 1000;
        AppHost.waitFor(() -> System.currentTimeMillis() >= settled);
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        AppHost.stopServer();
    }

    // ---- 21 choose the patient for a hospital service

    @Test
    public void choosingThePatientForARechargeLeadsThroughTheCardToTheRechargeScreen() throws Exception {
        ChoosePatientActivity choose = start(ChoosePatientActivity.class, openFromHome("门诊充值"));
        assertTrue(texts(choose).containsAll(List.of("就诊卡充值", "李明", "王芳", "李浩然")));

        // a member not yet verified by real name goes to verification first
        assertEquals(RealName2Activity.class.getName(), pick(choose, "李浩然").getComponent().getClassName());

        Intent cardPage = pick(choose, "李明");
        assertEquals("就诊卡充值", cardPage.getStringExtra("second_label"));
        MyCardActivity cards = start(MyCardActivity.class, cardPage);
        Intent recharge = returnedTo(choose, cardPage, pickCard(cards, "0010023581"));
        assertEquals(PatientCardRechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals(1, recharge.getIntExtra("family_id", -1));
        assertEquals("0010023581", recharge.getStringExtra("card_no"));
        assertEquals(1, recharge.getIntExtra("card_type", -1));
    }

    // ---- 22 bind a patient card with an SMS code

    @Test
    public void bindsTheCardWithTheCodeSentToTheMobile() throws Exception {
        ChoosePatientActivity choose = start(ChoosePatientActivity.class, openFromHome("余额查询"));
        Intent cardPage = pick(choose, "王芳");
        MyCardActivity cards = start(MyCardActivity.class, cardPage);
        Intent bindPage = clickCard(cards, "0010045127");
        BindPatientCardActivity bind = start(BindPatientCardActivity.class, bindPage);
        assertTrue(texts(bind).containsAll(List.of("王芳", "0010045127", "13807910003")));

        bind.findViewById(R.id.tv_verification).performClick();
        assertTrue(AppHost.waitFor(() -> smsCode("13807910003") != null));
        ((EditText) bind.findViewById(R.id.tv_verification_code)).setText(smsCode("13807910003"));
        bind.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(bind::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        assertEquals(1, shadowOf(bind).getResultIntent().getIntExtra("isbinded", 0));
        assertEquals(1, localCard("0010045127").isBinded);
        assertEquals(1, serverCard("0010045127").get("isbind").getAsInt());

        // back on the card page the bound card now goes on to the balance
        shadowOf(cards).receiveResult(bindPage, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        Intent balance = returnedTo(choose, cardPage, pickCard(cards, "0010045127"));
        assertEquals(PatientCardBalanceActivity.class.getName(), balance.getComponent().getClassName());
    }

    @Test
    public void aWrongSmsCodeLeavesTheCardUnbound() throws Exception {
        ChoosePatientActivity choose = start(ChoosePatientActivity.class, openFromHome("余额查询"));
        MyCardActivity cards = start(MyCardActivity.class, pick(choose, "王芳"));
        BindPatientCardActivity bind = start(BindPatientCardActivity.class, clickCard(cards, "0010045127"));
        EditText code = (EditText) bind.findViewById(R.id.tv_verification_code);

        code.setText("12");
        bind.findViewById(R.id.btn_confirm).performClick();
        assertEquals("验证码错误", AppHost.latestToast());

        bind.findViewById(R.id.tv_verification).performClick();
        assertTrue(AppHost.waitFor(() -> smsCode("13807910003") != null));
        String sent = smsCode("13807910003");
        code.setText(sent.equals("123456") ? "654321" : "123456");
        bind.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(() -> "验证码不正确".equals(AppHost.latestToast())));
        assertFalse(bind.isFinishing());
        assertEquals(0, localCard("0010045127").isBinded);
        assertEquals(0, serverCard("0010045127").get("isbind").getAsInt());
    }

    // ---- 23 manage a member's cards

    @Test
    public void deletesACardFromTheMembersCardPage() throws Exception {
        MyCardActivity cards = membersCards();
        ListView list = (ListView) cards.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());

        int row = rowOf(list, "ZY20240117");
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, row), row, row);
        latestDialog().findViewById(R.id.userout_btn_sure).performClick();
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals("删除卡成功", AppHost.latestToast());
        assertNull(localCard("ZY20240117"));
        assertNull(serverCard("ZY20240117"));
    }

    // ---- 24 add a medical card

    @Test
    public void addsAMedicalCardAtAHospitalPickedFromTheList() throws Exception {
        MyCardActivity cards = membersCards();
        Intent addPage = addCardOfType(cards, "就诊卡");
        AddMedicalcardActivity add = start(AddMedicalcardActivity.class, addPage);

        pickHospital(add, "示例医科大学附属医院");

        typeCardNumber(add, R.id.layout_keshi, "0020088341");
        add.findViewById(R.id.btn_sure).performClick();
        shadowOf(cards).receiveResult(addPage, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        ListView list = (ListView) cards.findViewById(R.id.listview);
        assertTrue(AppHost.waitFor(() -> rowOf(list, "0020088341") >= 0));
        assertEquals("示例医科大学附属医院", localCard("0020088341").hospitalName);
        JsonObject stored = serverCard("0020088341");
        assertEquals("H3601002", stored.get("hospitalcode").getAsString());
        assertEquals(0, stored.get("isbind").getAsInt());
    }

    @Test
    public void aShortNumberAndACardAlreadyAddedAreRefused() throws Exception {
        FriendInfoActivity friend = start(FriendInfoActivity.class, new Intent().putExtra("id", 1));
        friend.findViewById(R.id.btn_medicalCard).performClick();
        Intent addPage = shadowOf(friend).getNextStartedActivity();
        AddMedicalcardActivity add = start(AddMedicalcardActivity.class, addPage);

        add.findViewById(R.id.layout_keshi).performClick();
        MedicalCardNumActivity number = start(MedicalCardNumActivity.class, shadowOf(add).getNextStartedActivity());
        ((EditText) number.findViewById(R.id.edt_sfzNum)).setText("0010");
        number.findViewById(R.id.tv_complete).performClick();
        assertEquals("就诊卡号输入错误，请重新输入", AppHost.latestToast());
        assertFalse(number.isFinishing());

        typeCardNumber(add, R.id.layout_keshi, "0010023581");
        tapRow((AbsListView) add.findViewById(R.id.grid_petient), "李明");
        add.findViewById(R.id.btn_sure).performClick();
        shadowOf(friend).receiveResult(addPage, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertTrue(AppHost.waitFor(() -> "该卡已添加".equals(AppHost.latestToast())));
        assertEquals(1, select("cards", "cardno", "0010023581").size());
    }

    @Test
    public void theMemberGridEndsInAnAddPersonCellAfterTheLastMember() throws Exception {
        FriendInfoActivity friend = start(FriendInfoActivity.class, new Intent().putExtra("id", 2));
        friend.findViewById(R.id.btn_medicalCard).performClick();
        Intent addPage = shadowOf(friend).getNextStartedActivity();
        AddMedicalcardActivity add = start(AddMedicalcardActivity.class, addPage);
        AbsListView grid = (AbsListView) add.findViewById(R.id.grid_petient);
        tapRow(grid, "添加");
        assertEquals(AddPersonActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        typeCardNumber(add, R.id.layout_keshi, "0010066218");
        while (shadowOf(add).getNextStartedActivity() != null) {
            // screens started before this tap
        }
        tapRow(grid, "王芳");
        assertNull(shadowOf(add).getNextStartedActivity());
        add.findViewById(R.id.btn_sure).performClick();
        shadowOf(friend).receiveResult(addPage, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertTrue(AppHost.waitFor(() -> serverCard("0010066218") != null));
        assertEquals("2", serverCard("0010066218").get("riid").getAsString());
    }

    // ---- 25 add an in-patient card; add an insurance card

    @Test
    public void addsAnInPatientCardForTheMember() throws Exception {
        MyCardActivity cards = membersCards();
        Intent addPage = addCardOfType(cards, "住院卡");
        AddInPatientCardActivity add = start(AddInPatientCardActivity.class, addPage);

        // the stay is at another hospital than the one chosen on the home page
        pickHospital(add, "示例医科大学附属医院");
        typeCardNumber(add, R.id.layout_keshi, "ZY20240601");
        add.findViewById(R.id.btn_sure).performClick();
        assertTrue(AppHost.waitFor(add::isFinishing));
        shadowOf(cards).receiveResult(addPage, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        ListView list = (ListView) cards.findViewById(R.id.listview);
        assertTrue(AppHost.waitFor(() -> rowOf(list, "ZY20240601") >= 0));
        assertTrue(texts(row(list, rowOf(list, "ZY20240601"))).contains("住院号"));
        assertEquals(5, serverCard("ZY20240601").get("cardtype").getAsInt());
        assertEquals("H3601002", serverCard("ZY20240601").get("hospitalcode").getAsString());
    }

    @Test
    public void addsAnInsuranceCardOfTheCityChosen() throws Exception {
        MyCardActivity cards = membersCards();
        Intent addPage = addCardOfType(cards, "社保卡");
        Add2InsuranceCardActivity add = start(Add2InsuranceCardActivity.class, addPage);

        add.findViewById(R.id.layout_area).performClick();
        Intent areaPage = shadowOf(add).getNextStartedActivity();
        ChooseArea provinces = start(ChooseArea.class, areaPage);
        ListView provinceList = (ListView) provinces.findViewById(R.id.area_listview);
        assertTrue(AppHost.waitFor(() -> rowOf(provinceList, "江西省") >= 0));
        tapRow(provinceList, "江西省");
        Intent cityPage = shadowOf(provinces).getNextStartedActivity();
        ChooseArea2 cities = start(ChooseArea2.class, cityPage);
        ListView cityList = (ListView) cities.findViewById(R.id.area_listview);
        assertTrue(AppHost.waitFor(() -> rowOf(cityList, "九江市") >= 0));
        tapRow(cityList, "九江市");
        shadowOf(provinces).receiveResult(cityPage, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        shadowOf(add).receiveResult(areaPage, shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());

        add.findViewById(R.id.layout_cardnum).performClick();
        Intent numberPage = shadowOf(add).getNextStartedActivity();
        AddInsurancecardActivity number = start(AddInsurancecardActivity.class, numberPage);
        ((EditText) number.findViewById(R.id.edt_sfzNum)).setText("36040085031201");
        number.findViewById(R.id.tv_complete).performClick();
        shadowOf(add).receiveResult(numberPage, shadowOf(number).getResultCode(), shadowOf(number).getResultIntent());
        add.findViewById(R.id.btn_sure).performClick();
        shadowOf(cards).receiveResult(addPage, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        ListView list = (ListView) cards.findViewById(R.id.listview);
        assertTrue(AppHost.waitFor(() -> rowOf(list, "36040085031201") >= 0));
        assertTrue(texts(row(list, rowOf(list, "36040085031201"))).contains("九江市"));
    }

    @Test
    public void addsAnInsuranceCardNumberToTheProfile() throws Exception {
        FriendInfoActivity friend = start(FriendInfoActivity.class, new Intent().putExtra("id", 2));
        friend.findViewById(R.id.btn_insuranceCard).performClick();
        Intent addPage = shadowOf(friend).getNextStartedActivity();
        AddInsurancecardActivity add = start(AddInsurancecardActivity.class, addPage);
        ((EditText) add.findViewById(R.id.edt_sfzNum)).setText("36010087072501");
        add.findViewById(R.id.tv_complete).performClick();
        shadowOf(friend).receiveResult(addPage, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        assertTrue(AppHost.waitFor(() -> texts(friend).contains("36010087072501")));
        assertEquals("36010087072501", select("members", "riid", "2").get(0).get("insuranceid").getAsString());
    }

    // ---- 26 delete a medical card from the profile's card list

    @Test
    public void deletesAMedicalCardFromTheProfileList() throws Exception {
        FriendInfoActivity friend = start(FriendInfoActivity.class, new Intent().putExtra("id", 1));
        ListView list = (ListView) friend.findViewById(R.id.list_medicalCards);
        row(list, rowOf(list, "0010023581")).findViewById(R.id.iv_medicalCardDel).performClick();
        latestDialog().findViewById(R.id.userout_btn_sure).performClick();

        assertTrue(AppHost.waitFor(() -> rowOf(list, "0010023581") < 0));
        assertEquals(1, list.getAdapter().getCount());
        assertNull(localCard("0010023581"));
        assertNull(serverCard("0010023581"));
    }

    // ---- 27 pick a card for report queries

    @Test
    public void cardPickerAddsTheMembersFirstCardThenReturnsIt() throws Exception {
        // as the report query page opens it for 李浩然 at 示例市人民医院, where he has no card yet
        CardManagerActivity manager = start(CardManagerActivity.class, new Intent()
                .putExtra("extra", 3).putExtra("hospitalCode", "H3601001").putExtra("hospitalName", "示例市人民医院"));
        View empty = manager.findViewById(R.id.ll_addSelfOrFriend);
        assertEquals(View.VISIBLE, empty.getVisibility());
        manager.findViewById(R.id.addSelfOrFriend).performClick();
        Intent addPage = shadowOf(manager).getNextStartedActivity();
        AddMedicalcardActivity add = start(AddMedicalcardActivity.class, addPage);
        assertTrue(texts(add).contains("示例市人民医院"));

        typeCardNumber(add, R.id.layout_keshi, "0010077310");
        tapRow((AbsListView) add.findViewById(R.id.grid_petient), "李浩然");
        add.findViewById(R.id.btn_sure).performClick();
        shadowOf(manager).receiveResult(addPage, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        ListView list = (ListView) manager.findViewById(R.id.list_friends);
        assertTrue(AppHost.waitFor(() -> rowOf(list, "0010077310") >= 0));
        assertEquals("3", serverCard("0010077310").get("riid").getAsString());

        row(list, rowOf(list, "0010077310")).performClick();
        assertTrue(AppHost.waitFor(manager::isFinishing));
        MedicalCard picked = (MedicalCard) shadowOf(manager).getResultIntent().getSerializableExtra("medicalCard");
        assertEquals("0010077310", picked.cardNum);
    }

    @Test
    public void theAttendanceBindingScreenOpensAndGoesBack() throws Exception {
        com.jalvirix.ui.activity.user.BindAttendanceActivity bind = start(com.jalvirix.ui.activity.user.BindAttendanceActivity.class, new Intent());
        bind.findViewById(R.id.backBtn).performClick();
        assertTrue(AppHost.waitFor(bind::isFinishing));
    }

    // ---- 28 card balance

    @Test
    public void showsTheChosenCardsBalanceAndOpensItsTradeRecords() throws Exception {
        ChoosePatientActivity choose = start(ChoosePatientActivity.class, openFromHome("余额查询"));
        Intent cardPage = pick(choose, "李明");
        Intent balancePage = returnedTo(choose, cardPage, pickCard(start(MyCardActivity.class, cardPage), "0010023581"));
        PatientCardBalanceActivity balance = start(PatientCardBalanceActivity.class, balancePage);
        assertTrue(AppHost.waitFor(() -> texts(balance).contains("126.50")));
        assertTrue(texts(balance).containsAll(List.of("示例市人民医院", "0010023581", "李明")));

        // 充值 opens this card's recharge; the balance follows a paid recharge
        balance.findViewById(R.id.btn_recharge).performClick();
        Intent rechargePage = shadowOf(balance).getNextStartedActivity();
        assertEquals(List.of(1, "0010023581", 1), List.of(rechargePage.getIntExtra("family_id", -1),
                rechargePage.getStringExtra("card_no"), rechargePage.getIntExtra("card_type", -1)));
        PatientCardRechargeActivity recharge = start(PatientCardRechargeActivity.class, rechargePage);
        PayTask.setPaidForTests(true);
        ((EditText) recharge.findViewById(R.id.edt_amount)).setText("50");
        recharge.findViewById(R.id.btn_recharge).performClick();
        assertTrue(AppHost.waitFor(recharge::isFinishing));
        shadowOf(balance).receiveResult(rechargePage, shadowOf(recharge).getResultCode(), null);
        assertTrue(AppHost.waitFor(() -> texts(balance).contains("176.50")));

        balance.findViewById(R.id.tv_trade_record).performClick();
        Intent records = shadowOf(balance).getNextStartedActivity();
        assertEquals(TradeRecordsActivity.class.getName(), records.getComponent().getClassName());
        assertEquals("0010023581", records.getStringExtra("extra_card_no"));
    }

    // ---- 29 recharge a patient card; recharge history and detail

    @Test
    public void aPaidRechargeRaisesTheBalanceAndShowsInTheHistory() throws Exception {
        PatientCardRechargeActivity recharge = start(PatientCardRechargeActivity.class, rechargePage());
        PayTask.setPaidForTests(true);
        ((EditText) recharge.findViewById(R.id.edt_amount)).setText("50");
        recharge.findViewById(R.id.btn_recharge).performClick();

        assertTrue(AppHost.waitFor(recharge::isFinishing));
        Intent result = shadowOf(recharge).getNextStartedActivity();
        assertEquals(RecharkInfoActivity.class.getName(), result.getComponent().getClassName());
        RecharkInfoActivity info = start(RecharkInfoActivity.class, result);
        assertTrue(AppHost.waitFor(() -> texts(info).contains("¥ 50.00")));
        assertTrue(texts(info).containsAll(List.of("成功", "支付宝", "李明", "0010023581", result.getStringExtra("bsOrderNo"))));
        assertEquals("176.50", select("balances", "cardno", "0010023581").get(0).get("balance").getAsString());
        assertEquals("就诊卡充值", select("trades", "orderNo", result.getStringExtra("bsOrderNo")).get(0).get("name").getAsString());

        PatientCardRechargeActivity again = start(PatientCardRechargeActivity.class, rechargePage());
        again.findViewById(R.id.tv_pay_record).performClick();
        RechargeRecordActivity history = start(RechargeRecordActivity.class, shadowOf(again).getNextStartedActivity());
        ListView list = ((PullToRefreshListView) history.findViewById(R.id.list)).getRefreshableView();
        assertTrue(AppHost.waitFor(() -> rowOf(list, "¥50.00") >= 0 && rowOf(list, "¥200.00") >= 0));
    }

    @Test
    public void anUnpaidRechargeEndsAbnormalAndLeavesTheBalance() throws Exception {
        PatientCardRechargeActivity recharge = start(PatientCardRechargeActivity.class, rechargePage());
        EditText amount = (EditText) recharge.findViewById(R.id.edt_amount);
        amount.setText("6000");
        recharge.findViewById(R.id.btn_recharge).performClick();
        assertEquals("一次最大金额只能充值5000元", AppHost.latestToast());
        assertEquals("5000", amount.getText().toString());

        amount.setText("80");
        recharge.findViewById(R.id.btn_recharge).performClick();
        assertTrue(AppHost.waitFor(() -> shadowOf(recharge).peekNextStartedActivity() != null));
        Intent result = shadowOf(recharge).getNextStartedActivity();
        assertEquals(PatientCardExtremelyActivity.class.getName(), result.getComponent().getClassName());
        PatientCardExtremelyActivity abnormal = start(PatientCardExtremelyActivity.class, result);
        assertTrue(texts(abnormal).containsAll(List.of("充值异常", "¥ 80", "0010023581")));
        assertEquals("126.50", select("balances", "cardno", "0010023581").get(0).get("balance").getAsString());

        // the history shows the order as failed; its detail too
        recharge.findViewById(R.id.tv_pay_record).performClick();
        RechargeRecordActivity history = start(RechargeRecordActivity.class, shadowOf(recharge).getNextStartedActivity());
        ListView list = ((PullToRefreshListView) history.findViewById(R.id.list)).getRefreshableView();
        assertTrue(AppHost.waitFor(() -> rowOf(list, "¥80.00") >= 0));
        assertTrue(texts(row(list, rowOf(list, "¥80.00"))).contains("充值失败"));
        tapRow(list, "¥80.00");
        RecharkInfoActivity info = start(RecharkInfoActivity.class, shadowOf(history).getNextStartedActivity());
        assertTrue(AppHost.waitFor(() -> texts(info).contains("失败")));
    }

    // ---- 30 trade records

    @Test
    public void tradeRecordsListWhatWasPaidByMonth() throws Exception {
        TradeRecordsActivity records = start(TradeRecordsActivity.class, openFromHome("交易记录"));
        assertTrue(AppHost.waitFor(() -> texts(records).contains("就诊卡充值")));
        assertTrue(texts(records).containsAll(List.of("交易记录", "2024年05月", "门诊缴费 内分泌科", "73.5",
                "2024年03月", "就诊卡充值", "200.0", "交费成功")));

        // a recharge opens its recharge detail
        tapRow(((PullToRefreshListView) records.findViewById(R.id.list)).getRefreshableView(), "就诊卡充值");
        RecharkInfoActivity info = start(RecharkInfoActivity.class, shadowOf(records).getNextStartedActivity());
        assertEquals("CZ20240312093015001", info.getIntent().getStringExtra("bsOrderNo"));
        assertTrue(AppHost.waitFor(() -> texts(info).contains("¥ 200.00")));

        // the outpatient trade opens the bill it paid
        tapRow(((PullToRefreshListView) records.findViewById(R.id.list)).getRefreshableView(), "门诊缴费 内分泌科");
        InquiringPatientOrderDetailActivity bill = start(InquiringPatientOrderDetailActivity.class,
                shadowOf(records).getNextStartedActivity());
        assertTrue(AppHost.waitFor(() -> texts(bill).containsAll(List.of("73.50", "已缴费", "内分泌科", "MZ20240520101200", "126.50"))));
    }

    // ---- helpers

    private Intent rechargePage() throws Exception {
        ChoosePatientActivity choose = start(ChoosePatientActivity.class, openFromHome("门诊充值"));
        Intent cardPage = pick(choose, "李明");
        return returnedTo(choose, cardPage, pickCard(start(MyCardActivity.class, cardPage), "0010023581"));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Taps the member's row on the patient chooser; returns the screen it starts. */
    private static Intent pick(ChoosePatientActivity choose, String name) {
        ListView list = (ListView) choose.findViewById(R.id.list_friends);
        tapRow(list, name);
        return shadowOf(choose).getNextStartedActivity();
    }

    /** Member 1's profile, then the card page it opens. */
    private MyCardActivity membersCards() {
        FriendInfoActivity friend = start(FriendInfoActivity.class, new Intent().putExtra("id", 1));
        friend.findViewById(R.id.mycard_layout).performClick();
        return start(MyCardActivity.class, shadowOf(friend).getNextStartedActivity());
    }

    /** Picks the hospital from the list the form's hospital row opens, filtered by its name. */
    private void pickHospital(Activity form, String name) throws Exception {
        form.findViewById(R.id.layout_hospital).performClick();
        Intent pickPage = shadowOf(form).getNextStartedActivity();
        AutoPickActivity pick = start(AutoPickActivity.class, pickPage);
        ListView hospitals = (ListView) pick.findViewById(R.id.list);
        assertTrue(AppHost.waitFor(() -> rowOf(hospitals, name) >= 0));
        ((EditText) pick.findViewById(R.id.tv_auto)).setText(name);
        assertTrue(AppHost.waitFor(() -> hospitals.getAdapter().getCount() == 1 && rowOf(hospitals, name) == 0));
        tapRow(hospitals, name);
        shadowOf(form).receiveResult(pickPage, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    /** Taps a card on a card page that hands the card back to its caller. */
    private MyCardActivity pickCard(MyCardActivity cards, String cardNo) throws Exception {
        clickCard(cards, cardNo);
        assertTrue(AppHost.waitFor(cards::isFinishing));
        return cards;
    }

    private static Intent clickCard(MyCardActivity cards, String cardNo) {
        ListView list = (ListView) cards.findViewById(R.id.listview);
        tapRow(list, cardNo);
        return shadowOf(cards).getNextStartedActivity();
    }

    /** The finished screen's result goes back to its caller; returns the screen the caller starts next. */
    private static Intent returnedTo(Activity caller, Intent started, Activity finished) {
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return shadowOf(caller).getNextStartedActivity();
    }

    /** Taps 添加 on a card page and chooses the card type the hospital takes. */
    private static Intent addCardOfType(MyCardActivity cards, String type) throws Exception {
        assertTrue(AppHost.waitFor(() -> ((TextView) cards.findViewById(R.id.bottom_tip)).getText().toString().contains(type)));
        cards.findViewById(R.id.addcard_layout).performClick();
        ListView types = (ListView) latestDialog().findViewById(R.id.list);
        tapRow(types, type);
        return shadowOf(cards).getNextStartedActivity();
    }

    /** Opens the card-number page from the given row and types the number. */
    private void typeCardNumber(Activity form, int row, String number) throws Exception {
        form.findViewById(row).performClick();
        Intent page = shadowOf(form).getNextStartedActivity();
        MedicalCardNumActivity input = start(MedicalCardNumActivity.class, page);
        ((EditText) input.findViewById(R.id.edt_sfzNum)).setText(number);
        input.findViewById(R.id.tv_complete).performClick();
        assertTrue(AppHost.waitFor(input::isFinishing));
        shadowOf(form).receiveResult(page, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    private static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    private MedicalCard localCard(String cardNo) {
        return MedicalCardDbHelper.find(main, "cardNum='" + cardNo + "'", null, false);
    }

    // ---- the home page

    private View homePage() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        return fragment.getView();
    }

    /** The hospital's own modules replaced the default grid, where every service shows closed. */
    private boolean serviceOpen(String service) {
        View cell = AppHost.find(homePage(), service);
        return cell != null && ((View) cell.getParent()).findViewById(R.id.tv_notOpen).getVisibility() != View.VISIBLE;
    }

    /** Taps the home grid's service of that name; returns the screen it starts. */
    private Intent openFromHome(String service) {
        View cell = AppHost.find(homePage(), service);
        assertNotNull(service, cell);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens started before this tap
        }
        ((View) cell.getParent()).findViewById(R.id.hospital_ll).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(service, next);
        return next;
    }

    // ---- what a screen shows

    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static List<String> texts(View view) {
        return AppHost.visibleTexts(view);
    }

    /** The position of the list row showing that text, or -1. */
    private static int rowOf(AbsListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.find(row(list, i), text) != null) {
                return i;
            }
        }
        return -1;
    }

    /** The list's row at that position, as its adapter makes it now. */
    private static View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the list's row showing that text. */
    private static void tapRow(AbsListView list, String text) {
        int position = rowOf(list, text);
        assertTrue(text, position >= 0);
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    // ---- what the server stand-in holds

    /** The last code the server texted to the mobile, as the user reads it from the SMS. */
    private static String smsCode(String mobile) throws Exception {
        List<JsonObject> sent = select("smscodes", "mobile", mobile);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).get("code").getAsString();
    }

    private static JsonObject serverCard(String cardNo) throws Exception {
        List<JsonObject> cards = select("cards", "cardno", cardNo);
        return cards.isEmpty() ? null : cards.get(0);
    }

    private static List<JsonObject> select(String table, String key, String value) throws Exception {
        JsonObject data = AppHost.serverData();
        List<JsonObject> rows = new ArrayList<JsonObject>();
        synchronized (data) {
            for (JsonElement row : data.getAsJsonArray(table)) {
                if (row.getAsJsonObject().get(key).getAsString().equals(value)) {
                    rows.add(row.getAsJsonObject().deepCopy());
                }
            }
        }
        return rows;
    }
}
