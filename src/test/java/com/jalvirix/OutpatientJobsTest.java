package com.jalvirix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.utils.PrefsHelper;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.BoundCard;
import com.jalvirix.entities.PaymentRecord;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.activity.card.InquiringPatientOrderActivity;
import com.jalvirix.ui.activity.card.InquiringPatientOrderDetailActivity;
import com.jalvirix.ui.activity.card.InquiringPatientPayActivity;
import com.jalvirix.ui.activity.card.InquiryPatientDetailActivity;
import com.jalvirix.ui.activity.card.PatientCardRechargeActivity;
import com.jalvirix.ui.activity.message.HospitalMessageActivity;
import com.jalvirix.ui.activity.records.InPatientDetailInfoActivity;
import com.jalvirix.ui.activity.records.OutPatientDetailInfoActivity;
import com.jalvirix.ui.activity.user.ChooseHospitalActivity;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.jalvirix.ui.activity.user.deposit.ChoosePatientActivity;
import com.jalvirix.ui.activity.user.deposit.HosRechargeHistoryActivity;
import com.jalvirix.ui.activity.user.deposit.HospitalDepositActivity;
import com.jalvirix.ui.activity.user.deposit.HospitalQueryCardActivity;
import com.jalvirix.ui.activity.user.deposit.HospitalzationDetailActivity;
import com.jalvirix.ui.activity.user.deposit.HospitalzationHisActivty;
import com.jalvirix.ui.activity.user.deposit.HospitalzationPayDepositActivity;
import com.jalvirix.ui.activity.user.deposit.RechargeResultHosActivity;
import com.jalvirix.ui.activity.user.outpatient.OutpatientCombinePayActivity;
import com.jalvirix.ui.activity.user.outpatient.OutpatientCombinePayResultActivity;
import com.jalvirix.ui.activity.user.outpatient.OutpatientPayHistoryDetailActivity;
import com.jalvirix.ui.activity.user.outpatient.OutpatientPayListActivity;
import com.jalvirix.ui.activity.user.outpatient.OutpatientPaySucessRsultActivity;
import com.jalvirix.ui.activity.user.outpatient.OutpatientUnPayDetailActivity;
import com.jalvirix.ui.activity.user.takeno.TakeNoLookCardActivity;
import com.quanliucheng.jxrmyy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Outpatient bills and payments, in-patient stays and deposits, followed through the app's own
 * screens for 赵敏 (uid 10002, member 4) and her patient card 0040015236 (balance 150.00) at
 * 示例市第二医院 (H3601004, which takes card payment). The screen is tall enough for the lists to lay
 * out all their rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class OutpatientJobsTest {

    private static final String HOSPITAL = "H3601004";
    private static final String CARD = "0040015236";
    /**
     * This is 赵敏's family id. The intents carry it as extra_family_id, and the recharge intent
     * carries it as family_id.
     */
    private static final int MEMBER = 4;

    /**
     * Every screen opened through start is kept here so tearDown can destroy it. Screens that
     * already finished throw there and are skipped.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // Sign-in comes first because chooseHospital waits for this account's member to be cached
        // by the main screen.
        signIn("13907910002", "xyz789");
        chooseHospital(HOSPITAL, "示例市第二医院", MEMBER);
    }

    @After
    public void tearDown() {
        // Reset after every test, so a true set by one test cannot complete the Alipay requests of
        // the next.
        PayTask.setPaidForTests(false);
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        AppHost.stopServer();
    }

    // ---- job 31: outpatient bills (门诊交费): list, pay from the card, receipt and its lines

    @Test
    public void job31_paysBillFromCardAndShowsReceipt() throws Exception {
        final InquiringPatientOrderActivity orders = start(InquiringPatientOrderActivity.class, clinicPayIntent());
        assertTrue(AppHost.waitFor(() -> texts(orders).contains("西药费")));
        // Each bill row carries its own pay button. row finds the list row that shows the item.
        row(orders, "西药费").findViewById(R.id.btn_pay).performClick();

        final InquiringPatientPayActivity pay = start(InquiringPatientPayActivity.class, next(orders));
        // The 150.00 balance covers the 36.50 bill, so the screen offers no other way to pay.
        assertTrue(AppHost.waitFor(() -> "150.00".equals(text(pay, R.id.tv_balance_available))));
        assertEquals(View.GONE, pay.findViewById(R.id.layout_pay_way).getVisibility());
        pay.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(pay::isFinishing));
        // the list the pay screen came from reloads without the paid bill
        assertTrue(AppHost.waitFor(() -> !texts(orders).contains("西药费") && texts(orders).contains("检验费")));

        final InquiringPatientOrderDetailActivity receipt = start(InquiringPatientOrderDetailActivity.class, next(pay));
        assertTrue(AppHost.waitFor(() -> "36.50".equals(text(receipt, R.id.tv_amount))));
        assertEquals("已缴费", text(receipt, R.id.tv_status));
        // 150.00 minus 36.50 is 113.50.
        assertEquals("113.50", text(receipt, R.id.tv_balance_available));
        receipt.findViewById(R.id.tv_detail).performClick();

        final InquiryPatientDetailActivity lines = start(InquiryPatientDetailActivity.class, next(receipt));
        assertTrue(AppHost.waitFor(() -> texts(lines).contains("奥美拉唑肠溶胶囊")));
    }

    @Test
    public void job31_thirdPartyPayOfTheShortfallLeavesTheBillUnpaid() throws Exception {
        // a deposit paid from the card first leaves 99.98 on it
        final HospitalzationPayDepositActivity deposit = openDepositPayment();
        deposit.findViewById(R.id.layout_card).performClick();
        ((EditText) deposit.findViewById(R.id.tv_pay_count)).setText("50.02");
        deposit.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(deposit::isFinishing));
        // Consumes the result screen's intent without opening it.
        next(deposit);   // its result screen

        final InquiringPatientOrderActivity orders = start(InquiringPatientOrderActivity.class, clinicPayIntent());
        assertTrue(AppHost.waitFor(() -> texts(orders).contains("放射检查费")));
        row(orders, "放射检查费").findViewById(R.id.btn_pay).performClick();

        final InquiringPatientPayActivity pay = start(InquiringPatientPayActivity.class, next(orders));
        // The pay-way choice appears once the balance has loaded and is short.
        assertTrue(AppHost.waitFor(() -> pay.findViewById(R.id.layout_pay_way).getVisibility() == View.VISIBLE));
        assertEquals("99.98", text(pay, R.id.tv_balance_available));
        // The shortfall: 320.00 minus 99.98 is 220.02.
        assertEquals("220.02", text(pay, R.id.tv_need_to_pay_count));
        pay.findViewById(R.id.btn_confirm).performClick();   // Alipay, preselected
        // PayTask.setPaidForTests is not set true in this test, so the Alipay payment does not
        // complete.
        assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));   // the pay request came back

        assertFalse(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity());
        // A fresh list still holds the bill, so neither the card nor Alipay settled it.
        final InquiringPatientOrderActivity again = start(InquiringPatientOrderActivity.class, clinicPayIntent());
        assertTrue(AppHost.waitFor(() -> texts(again).contains("放射检查费")));
    }

    // ---- job 32: pending and paid outpatient bills, reached from the hospital's 门诊缴费 message; a paid bill's detail

    @Test
    public void job32_listsPendingAndPaidBillsAndShowsPaidDetail() throws Exception {
        final OutpatientPayListActivity list = start(OutpatientPayListActivity.class, payListFromHospitalMessage());
        assertTrue(AppHost.waitFor(() -> texts(list).containsAll(Arrays.asList("西药费", "检验费", "放射检查费"))));
        // 诊查费 is already paid, so the pending page does not list it.
        assertFalse(texts(list).contains("诊查费"));
        assertTrue(AppHost.waitFor(() -> "请在就诊当日完成缴费，缴费后凭电子票据到相应科室检查或取药。".equals(text(list, R.id.tv_tip))));

        // Tab 1 opens the paid bills.
        tab(list, 1).performClick();
        // Read from that page's own fragment, so bills on the other page do not count.
        assertTrue(AppHost.waitFor(() -> page(list, 1).contains("诊查费") && !page(list, 1).contains("西药费")));
        assertTrue(texts(list).contains("已缴费用如需退费，请持就诊卡到门诊一楼收费窗口办理。"));
        row(list, "诊查费").performClick();

        final OutpatientPayHistoryDetailActivity detail = start(OutpatientPayHistoryDetailActivity.class, next(list));
        assertEquals("OP20240601085512", text(detail, R.id.tv_order_no));
        assertEquals("¥25.0", text(detail, R.id.tv_fee));
        assertTrue(texts(detail).contains("副主任医师诊查费"));
        // Only the invoice number is waited for; it arrives after the rest of the detail has been
        // asserted.
        assertTrue(AppHost.waitFor(() -> "R2406010318".equals(text(detail, R.id.invoice))));
        assertEquals("12号", text(detail, R.id.tv_queue_num));
        assertEquals("[消化内科] - [门诊三楼8诊室]", text(detail, R.id.tv_go));
    }

    @Test
    public void job32_thePatientAndCardChosenForOutpatientPayOpenTheirBills() throws Exception {
        Intent intent = new Intent(app, ChoosePatientActivity.class);   // as MainFragment's 门诊缴费 passes them
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_label", "门诊缴费");
        intent.putExtra("extra_from", -2);
        final ChoosePatientActivity choose = start(ChoosePatientActivity.class, intent);
        ((ListView) choose.findViewById(R.id.list_friends)).performItemClick(row(choose, "赵敏"), 0, 0);

        // Kept to hand the card screen's result back to choose below.
        Intent toCards = next(choose);
        final TakeNoLookCardActivity cards = start(TakeNoLookCardActivity.class, toCards);
        GridView grid = (GridView) cards.findViewById(R.id.listview);
        // The cards come from a request, so the adapter is only set or filled once the reply
        // arrives.
        assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        assertEquals(CARD, ((BoundCard) grid.getAdapter().getItem(0)).cardNo);
        // getView builds the cell for position 0, and the click passes that cell as the tapped
        // view.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        cards.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(cards::isFinishing));

        // The screens were built separately, so the card screen's result reaches choose only
        // through this call, matched by the intent that started the card screen.
        shadowOf(choose).receiveResult(toCards, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        Intent toBills = next(choose);
        // Once a card is chosen, choose goes on to the bill list.
        assertEquals(OutpatientPayListActivity.class.getName(), toBills.getComponent().getClassName());
        final OutpatientPayListActivity list = start(OutpatientPayListActivity.class, toBills);
        assertTrue(AppHost.waitFor(() -> texts(list).contains("西药费")));
    }

    // ---- job 33: pay one bill from the card

    @Test
    public void job33_paysOneBillFromCard() throws Exception {
        final OutpatientUnPayDetailActivity detail = openPendingBill("西药费");
        detail.findViewById(R.id.layout_card).performClick();
        detail.findViewById(R.id.btn_pay).performClick();
        assertTrue(AppHost.waitFor(detail::isFinishing));

        final OutpatientPaySucessRsultActivity result = start(OutpatientPaySucessRsultActivity.class, next(detail));
        assertTrue(AppHost.waitFor(() -> "¥36.50".equals(text(result, R.id.tv_amount))));
        assertEquals("西药费", text(result, R.id.tv_item_name));
        assertTrue(text(result, R.id.invoice).startsWith("R"));
        assertEquals("[门诊西药房] - [门诊一楼3号窗口]", text(result, R.id.tv_go));
        // Three bills were pending, and paying one leaves 2.
        assertTrue(AppHost.waitFor(() -> "该就诊人还有 2 笔待支付费用".equals(text(result, R.id.tv_still))));
        // 150.00 minus 36.50.
        assertEquals("¥113.50", balanceSeenByANewBill("检验费"));
    }

    @Test
    public void job33_shortBalanceOffersRechargeAndOnlyThePaidRechargeIsSettled() throws Exception {
        final OutpatientUnPayDetailActivity costly = openPendingBill("放射检查费");
        costly.findViewById(R.id.layout_card).performClick();
        costly.findViewById(R.id.btn_pay).performClick();
        // The card's 150.00 is short of the 320.00 bill, so a dialog offers a recharge instead of
        // paying.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.userout_btn_sure).performClick();
        // Kept and started further down, once PayTask is set paid.
        Intent recharge = next(costly);
        assertEquals(PatientCardRechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals(CARD, recharge.getStringExtra("card_no"));
        assertEquals(MEMBER, recharge.getIntExtra("family_id", -1));
        // The bill screen closes after opening the recharge screen.
        assertTrue(AppHost.waitFor(costly::isFinishing));

        final OutpatientUnPayDetailActivity drugs = openPendingBill("西药费");
        drugs.findViewById(R.id.layout_alipay).performClick();
        drugs.findViewById(R.id.btn_pay).performClick();
        // PayTask is not set paid yet, so this Alipay payment does not complete and the bill stays
        // open.
        assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));   // the pay request came back
        assertFalse(drugs.isFinishing());
        // The unfinished Alipay request took nothing from the card.
        assertEquals("¥150.00", balanceSeenByANewBill("西药费"));

        // a paid Alipay recharge settles itself only: the card's balance grows, the bill stays unpaid
        PayTask.setPaidForTests(true);
        final PatientCardRechargeActivity paid = start(PatientCardRechargeActivity.class, recharge);
        ((EditText) paid.findViewById(R.id.edt_amount)).setText("200");
        paid.findViewById(R.id.btn_recharge).performClick();
        assertTrue(AppHost.waitFor(paid::isFinishing));
        final OutpatientUnPayDetailActivity again = openPendingBill("放射检查费");
        assertEquals("¥350.00", text(again, R.id.card_price));
        again.findViewById(R.id.layout_card).performClick();
        again.findViewById(R.id.btn_pay).performClick();
        assertTrue(AppHost.waitFor(again::isFinishing));
        // 350.00 minus the 320.00 of 放射检查费 leaves 30.00.
        assertEquals("¥30.00", balanceSeenByANewBill("西药费"));
    }

    @Test
    public void job33_alipayPaymentConfirmedByTheServerPaysTheBill() throws Exception {
        // Set before the pay click so the Alipay request completes.
        PayTask.setPaidForTests(true);
        final OutpatientUnPayDetailActivity detail = openPendingBill("检验费");
        detail.findViewById(R.id.layout_alipay).performClick();
        detail.findViewById(R.id.btn_pay).performClick();
        assertTrue(AppHost.waitFor(detail::isFinishing));

        final OutpatientPaySucessRsultActivity result = start(OutpatientPaySucessRsultActivity.class, next(detail));
        assertTrue(AppHost.waitFor(() -> "¥85.00".equals(text(result, R.id.tv_amount))));
        assertEquals("[检验科] - [门诊二楼采血室]", text(result, R.id.tv_go));
        // A bill paid by Alipay leaves the card at 150.00.
        assertEquals("¥150.00", balanceSeenByANewBill("西药费"));
    }

    // ---- job 34: pay several bills together

    @Test
    public void job34_paysTwoBillsTogetherFromCard() throws Exception {
        final OutpatientPayListActivity list = start(OutpatientPayListActivity.class, payListIntent());
        assertTrue(AppHost.waitFor(() -> texts(list).contains("检验费")));
        row(list, "西药费").findViewById(R.id.ic_check).performClick();
        row(list, "检验费").findViewById(R.id.ic_check).performClick();
        // 36.50 plus 85.00, shown as 121.5.
        assertTrue(texts(list).contains("¥ 121.5"));
        ListView bills = (ListView) row(list, "检验费").getParent();
        // Collected before the pay click, because the fragment clears its selection right after
        // starting the next screen.
        ArrayList<PaymentRecord> chosen = new ArrayList<PaymentRecord>();
        for (int i = 0; i < bills.getAdapter().getCount(); i++) {
            Object item = bills.getAdapter().getItem(i);
            if (item instanceof PaymentRecord && ((PaymentRecord) item).selected) {
                chosen.add((PaymentRecord) item);
            }
        }
        list.findViewById(R.id.btn_pay).performClick();

        // The system parcels the intent when it is started; Robolectric hands it over as it is, so
        // the selection list the fragment clears right after startActivity would arrive empty.
        Intent toCombine = next(list);
        // Puts the selection back under the keys the combine screen reads.
        toCombine.getBundleExtra("bundle").putSerializable("entity", chosen);
        final OutpatientCombinePayActivity combine = start(OutpatientCombinePayActivity.class, toCombine);
        assertTrue(AppHost.waitFor(() -> "¥150.00".equals(text(combine, R.id.card_price))));
        combine.findViewById(R.id.layout_card).performClick();
        combine.findViewById(R.id.btn_pay).performClick();
        assertTrue(AppHost.waitFor(combine::isFinishing));

        final OutpatientCombinePayResultActivity result = start(OutpatientCombinePayResultActivity.class, next(combine));
        // One 交费成功 line appears for each paid bill.
        assertTrue(AppHost.waitFor(() -> Collections.frequency(texts(result), "交费成功") == 2));
        assertTrue(texts(result).containsAll(Arrays.asList("西药费", "检验费")));
        // Three pending bills minus the two paid leaves 1.
        assertTrue(AppHost.waitFor(() -> "该就诊人还有 1 笔待支付费用".equals(text(result, R.id.tv_still))));
        // 150.00 minus 121.50 is 28.50.
        assertEquals("¥28.50", balanceSeenByANewBill("放射检查费"));
    }

    // ---- job 36: in-patient daily list (住院清单) and the stay's information

    @Test
    public void job36_showsDailyListAndStayInformation() throws Exception {
        // The month is given counting from 1; cardDetailIntent converts it for Calendar.
        Intent intent = cardDetailIntent(OutPatientDetailInfoActivity.class, "住院清单", 2024, 5, 29);
        final OutPatientDetailInfoActivity days = start(OutPatientDetailInfoActivity.class, intent);
        assertTrue(AppHost.waitFor(() -> texts(days).containsAll(Arrays.asList("腹部彩超", "180.00"))));
        assertEquals("住院费用每日更新，如有疑问请咨询所在病区护士站。", text(days, R.id.tv_tip));
        days.findViewById(R.id.tv_inpatient_info).performClick();

        final InPatientDetailInfoActivity stay = start(InPatientDetailInfoActivity.class, next(days));
        assertTrue(AppHost.waitFor(() -> texts(stay).containsAll(Arrays.asList("2405280016", "消化内科", "612", "是"))));
        // The amount is checked as money_rmb formats it, not as a bare number.
        assertTrue(texts(stay).contains(stay.getString(R.string.money_rmb, "2613.80")));
    }

    @Test
    public void job36_outpatientListShowsTheCardsChargesOfTheDay() throws Exception {
        Intent intent = cardDetailIntent(OutPatientDetailInfoActivity.class, "门诊清单", 2024, 6, 5);
        final OutPatientDetailInfoActivity days = start(OutPatientDetailInfoActivity.class, intent);
        assertTrue(AppHost.waitFor(() -> texts(days).containsAll(Arrays.asList("441.5", "上腹部CT平扫", "320.00"))));
        // Only the in-patient list links to the stay's information.
        assertEquals(View.GONE, days.findViewById(R.id.tv_inpatient_info).getVisibility());
    }

    // ---- job 37: in-patient deposit: choose the patient and the card

    @Test
    public void job37_aMemberWithOneSupportedCardGoesStraightToTheStay() throws Exception {
        Intent intent = new Intent(app, HospitalDepositActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);   // as MainFragment's 住院预交金 passes them
        intent.putExtra("extra_label", "住院预交金");
        intent.putExtra("extra_from", -2);
        final HospitalDepositActivity deposit = start(HospitalDepositActivity.class, intent);
        ListView members = (ListView) deposit.findViewById(R.id.list_friends);
        members.performItemClick(row(deposit, "赵敏"), 0, 0);

        Intent toStay = next(deposit);
        assertEquals(HospitalzationDetailActivity.class.getName(), toStay.getComponent().getClassName());
        // 赵敏 has one card that supports the deposit, so no card chooser opens and the stay starts
        // at once.
        assertEquals(MEMBER, toStay.getIntExtra("extra_family_id", -1));
        assertEquals(CARD, toStay.getStringExtra("extra_card_no"));
        assertEquals(1, toStay.getIntExtra("card_type", -1));
        // The chosen card is also saved for the deposit screens.
        assertEquals(CARD, PrefsHelper.getDeposit(app).get("cardNumber"));
        // The stay was the only screen started.
        assertNull(shadowOf(deposit).getNextStartedActivity());
    }

    @Test
    public void job37_choosesPatientAndCardForTheDeposit() throws Exception {
        AppHost.signIn();   // 李明, whose 住院卡 at 示例市人民医院 is its only ZYYJJ card type
        // Member 1 belongs to 李明. It must be cached before the deposit screen lists members.
        chooseHospital("H3601001", "示例市人民医院", 1);
        Intent intent = new Intent(app, HospitalDepositActivity.class);
        intent.putExtra("extra_label", "住院预交金");
        intent.putExtra("extra_from", -2);
        final HospitalDepositActivity deposit = start(HospitalDepositActivity.class, intent);
        ((ListView) deposit.findViewById(R.id.list_friends)).performItemClick(row(deposit, "李明"), 0, 0);
        Intent toCards = next(deposit);
        assertEquals("ZYYJJ", toCards.getStringExtra("busi"));
        final HospitalQueryCardActivity cards = start(HospitalQueryCardActivity.class, toCards);
        assertTrue(AppHost.waitFor(() -> texts(cards).contains("ZY20240117")));
        assertEquals("李明 所用的住院卡", text(cards, R.id.tv_tip));
        GridView grid = (GridView) cards.findViewById(R.id.listview);
        View inpatientCard = AppHost.find(grid, "ZY20240117");
        // Climb to the grid's direct child, which is the view getPositionForView and
        // performItemClick expect.
        while (inpatientCard.getParent() != grid) {
            inpatientCard = (View) inpatientCard.getParent();
        }
        grid.performItemClick(inpatientCard, grid.getPositionForView(inpatientCard), 0);
        cards.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(cards::isFinishing));
        // The card is saved as soon as it is confirmed, before its result reaches deposit.
        assertEquals("ZY20240117", PrefsHelper.getDeposit(app).get("cardNumber"));

        // The result is delivered by hand, as the screens were built separately.
        shadowOf(deposit).receiveResult(toCards, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        Intent toStay = next(deposit);
        assertEquals(HospitalzationDetailActivity.class.getName(), toStay.getComponent().getClassName());
        assertEquals("ZY20240117", toStay.getStringExtra("extra_card_no"));
        // The 住院卡 travels as card_type 5, where the patient card travels as 1.
        assertEquals(5, toStay.getIntExtra("card_type", -1));
    }

    // ---- job 38: the stay, its deposit records and the stay history

    @Test
    public void job38_showsStayDepositRecordsAndHistory() throws Exception {
        final HospitalzationDetailActivity stay = start(HospitalzationDetailActivity.class, stayIntent());
        // Both values come from the reply. The balance is grouped with commas.
        assertTrue(AppHost.waitFor(() -> "2405280016".equals(text(stay, R.id.tv_reserveid))
                && text(stay, R.id.tv_remain_count).contains("2,613.80")));
        assertTrue(text(stay, R.id.tv_all_count).contains("3,000.00"));
        assertEquals(stay.getString(R.string.in_hospital), text(stay, R.id.tv_status));
        assertTrue(AppHost.waitFor(() -> texts(stay).containsAll(Arrays.asList("2024-05-28", "2024-05-29", "2024-05-30"))));
        // 3,000.00 minus 2,613.80 is 386.20.
        assertEquals(stay.getString(R.string.money_rmb, "386.20"), text(stay, R.id.tv_fee_count));

        stay.findViewById(R.id.tv_recharge_his).performClick();
        final HosRechargeHistoryActivity records = start(HosRechargeHistoryActivity.class, next(stay));
        assertTrue(AppHost.waitFor(() -> texts(records).containsAll(Arrays.asList("支付宝", "就诊卡"))));
        assertEquals(records.getString(R.string.in_hospital), text(records, R.id.tv_status));

        stay.findViewById(R.id.tv_his).performClick();
        // Kept so the history's result can be delivered back to the stay.
        Intent toHistory = next(stay);
        final HospitalzationHisActivty history = start(HospitalzationHisActivty.class, toHistory);
        assertTrue(AppHost.waitFor(() -> texts(history).contains("呼吸内科")));
        assertTrue(texts(history).contains("消化内科"));

        // the discharged stay, picked from the history, names the cards its deposits took
        ListView stays = (ListView) row(history, "呼吸内科").getParent();
        // The position comes from getPositionForView, so the click selects the row that was
        // tapped.
        stays.performItemClick(row(history, "呼吸内科"), stays.getPositionForView(row(history, "呼吸内科")), 0);
        // After this result, the stay screen shows the discharged stay chosen from the history.
        shadowOf(stay).receiveResult(toHistory, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        assertEquals(stay.getString(R.string.out_hospital), text(stay, R.id.tv_status));
        stay.findViewById(R.id.layout_card_tip).performClick();
        final HospitalQueryCardActivity cards = start(HospitalQueryCardActivity.class, next(stay));
        assertTrue(AppHost.waitFor(() -> "赵敏 所用的就诊卡/社会保障卡".equals(text(cards, R.id.tv_tip))));
        assertEquals("如果没有 就诊卡/社会保障卡 请去医院窗口或自助机办理 就诊卡/社会保障卡", text(cards, R.id.bottom_tip));
    }

    @Test
    public void job38_aMemberWithoutStayIsToldThereIsNone() throws Exception {
        AppHost.signIn();   // 李明, whose 住院卡 at 示例市人民医院 has no stay
        chooseHospital("H3601001", "示例市人民医院", 1);
        Intent intent = stayIntent();
        intent.putExtra("extra_family_id", 1);
        intent.putExtra("extra_card_no", "ZY20240117");
        intent.putExtra("card_type", 5);
        final HospitalzationDetailActivity stay = start(HospitalzationDetailActivity.class, intent);
        // The loading dialog closing marks the reply. With no stay, no_data is left on screen.
        assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(texts(stay).contains(stay.getString(R.string.no_data)));
    }

    // ---- job 39: pay an in-patient deposit

    @Test
    public void job39_paysDepositFromCard() throws Exception {
        final HospitalzationPayDepositActivity pay = openDepositPayment();
        pay.findViewById(R.id.layout_card).performClick();
        ((EditText) pay.findViewById(R.id.tv_pay_count)).setText("100.45");
        pay.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(pay::isFinishing));

        final RechargeResultHosActivity result = start(RechargeResultHosActivity.class, next(pay));
        assertTrue(AppHost.waitFor(() -> result.getString(R.string.hos_rechage_success).equals(text(result, R.id.tv_result))));
        assertEquals("¥ 100.45", text(result, R.id.tv_pay_amount));
        // 3000.00 plus 100.45.
        assertEquals("¥ 3100.45", text(result, R.id.tv_remain_count));
        // 2613.80 plus 100.45 is 2714.25.
        assertEquals("¥ 2714.25", text(result, R.id.tv_all_count));
        // The card's 150.00 minus the 100.45 just paid leaves 49.55.
        assertEquals("¥49.55", openDepositPayment().<TextView>findViewById(R.id.card_price).getText().toString());
    }

    @Test
    public void job39_refusesOverLimitAndOffersRechargeWhenCardIsShort() throws Exception {
        final HospitalzationPayDepositActivity pay = openDepositPayment();
        ((EditText) pay.findViewById(R.id.tv_pay_count)).setText("20001");
        pay.findViewById(R.id.btn_confirm).performClick();   // Alipay
        assertEquals("不能超过最大限额", AppHost.latestToast());
        assertNull(shadowOf(pay).getNextStartedActivity());

        pay.findViewById(R.id.layout_card).performClick();
        ((EditText) pay.findViewById(R.id.tv_pay_count)).setText("200");
        pay.findViewById(R.id.btn_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        Intent recharge = next(pay);
        assertEquals(PatientCardRechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals(CARD, recharge.getStringExtra("card_no"));
    }

    // ---- helpers

    private Intent payListIntent() {
        // as ChoosePatientActivity.openPayList passes them
        Intent intent = new Intent(app, OutpatientPayListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_family_id", MEMBER);
        intent.putExtra("extra_card_no", CARD);
        intent.putExtra("card_type", 1);
        return intent;
    }

    /**
     * MainActivity, switched to 示例市人民医院 and back to 示例市第二医院 with no restart; each time the 消息 tab's
     * 医院公告 page is of the hospital chosen, and its 门诊缴费 message (type 6), listed only at H3601004, is
     * handed to messageMethods.itemOnClick.
     */
    private Intent payListFromHospitalMessage() throws Exception {
        final MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        switchTo(main, "示例市人民医院");
        // No type 6 message is listed at H3601001, so tapping starts nothing.
        assertNull(shadowOf(tapBillMessages(main, "H3601001")).getNextStartedActivity());
        switchTo(main, "示例市第二医院");
        return next(tapBillMessages(main, HOSPITAL));
    }

    /** Home's switch_hospital, then that hospital in the chooser, whose result goes back home. */
    private void switchTo(MainActivity main, String name) throws Exception {
        main.findViewById(R.id.tab_obtain).performClick();
        main.findViewById(R.id.switch_hospital).performClick();
        Intent choose;
        // The switch may start other screens first. They are passed over until the chooser's
        // intent comes up, and next fails if the chooser never started.
        while (!ChooseHospitalActivity.class.getName().equals((choose = next(main)).getComponent().getClassName())) {
            // what the start opened
        }
        final ChooseHospitalActivity chooser = start(ChooseHospitalActivity.class, choose);
        assertTrue(AppHost.waitFor(() -> AppHost.find(chooser.getWindow().getDecorView(), name) != null));
        clickRow(chooser, name);
        // The screens were built separately, so the chooser's result code and intent are delivered
        // to home by hand.
        shadowOf(main).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Runs what the result posted to the main looper before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The 消息 tab's 医院公告 page, of the hospital of this code, with each of its type 6 messages tapped. */
    private HospitalMessageActivity tapBillMessages(final MainActivity main, String code) throws Exception {
        main.findViewById(R.id.tab_message).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.find(main.getWindow().getDecorView(), "医院公告") != null));
        clickRow(main, "医院公告");
        HospitalMessageActivity notices = start(HospitalMessageActivity.class, next(main));
        String page = shadowOf((WebView) notices.findViewById(R.id.webview)).getLastLoadedUrl();
        // Confirms the page belongs to the hospital just chosen.
        assertTrue(page, page.endsWith("&hospitalcode=" + code));
        // The page's query string is reused against the messages endpoint to get that hospital's
        // messages.
        String messages = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(ApiUrls.baseHost + "/nywechat/information/messages" + page.substring(page.indexOf('?'))).build())
                .execute().body().string();
        for (JsonElement message : JsonParser.parseString(messages).getAsJsonObject().getAsJsonArray("data")) {
            if ("6".equals(message.getAsJsonObject().get("messageType").getAsString())) {
                // Handed each type 6 message's JSON text.
                notices.itemOnClick(message.toString());
            }
        }
        return notices;
    }

    /** The pending bill's detail, opened from the pending list; waits for its amount and the card balance. */
    private OutpatientUnPayDetailActivity openPendingBill(String item) throws Exception {
        final OutpatientPayListActivity list = start(OutpatientPayListActivity.class, payListIntent());
        assertTrue(AppHost.waitFor(() -> texts(list).contains(item)));
        clickRow(list, item);
        final OutpatientUnPayDetailActivity detail = start(OutpatientUnPayDetailActivity.class, next(list));
        // Both values must be loaded. The balance starts with ¥ only once its reply has come.
        assertTrue(AppHost.waitFor(() -> item.equals(text(detail, R.id.tv_item))
                && text(detail, R.id.card_price).startsWith("¥")));
        return detail;
    }

    private String balanceSeenByANewBill(String item) throws Exception {
        // A new pending bill's detail shows the current card balance, reflecting earlier payments.
        return text(openPendingBill(item), R.id.card_price);
    }

    /** As MyCardActivity.startCardDetailPage passes them, with the day picked in its date picker. */
    private Intent cardDetailIntent(Class<?> type, String label, int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        // Calendar months are 0-based, so month 6 becomes 5 (June). The time of day stays at now.
        date.set(year, month - 1, day);
        Intent intent = new Intent(app, type);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_family_id", MEMBER);
        intent.putExtra("extra_card_no", CARD);
        intent.putExtra("extra_hospital_key", "36010014");
        intent.putExtra("card_type", 1);
        intent.putExtra("date", date);
        intent.putExtra("label", label);
        intent.putExtra("phoneNum", "");
        return intent;
    }

    /** As HospitalDepositActivity.openHospitalizationDetail passes them. */
    private Intent stayIntent() {
        Intent intent = new Intent(app, HospitalzationDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("extra_family_id", MEMBER);
        intent.putExtra("extra_card_no", CARD);
        intent.putExtra("card_type", 1);
        intent.putExtra("label", app.getString(R.string.clinic_person_hint));
        intent.putExtra("phoneNum", "");
        return intent;
    }

    /** The deposit payment screen, opened from the stay's 缴纳 button once the balance is known. */
    private HospitalzationPayDepositActivity openDepositPayment() throws Exception {
        final HospitalzationDetailActivity stay = start(HospitalzationDetailActivity.class, stayIntent());
        // The balance shows "2," once loaded, for example 2,613.80. After a 100.45 deposit it
        // reads 2,714.25, which still matches.
        assertTrue(AppHost.waitFor(() -> text(stay, R.id.tv_remain_count).contains("2,")));
        stay.findViewById(R.id.tv_recharge).performClick();
        final HospitalzationPayDepositActivity pay = start(HospitalzationPayDepositActivity.class, next(stay));
        assertTrue(AppHost.waitFor(() -> text(pay, R.id.card_price).startsWith("¥")));
        return pay;
    }

    /** The texts of a page of the pay list's pager. */
    private static List<String> page(OutpatientPayListActivity list, int position) {
        ViewPager pager = (ViewPager) list.findViewById(R.id.vp_list);
        Fragment fragment = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position);
        return AppHost.visibleTexts(fragment.getView());
    }

    /** The tab view of PagerSlidingTabStrip at a position. */
    private static View tab(Activity activity, int position) {
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.tabs);
        // The strip's first child holds the tab views in order.
        return ((ViewGroup) strip.getChildAt(0)).getChildAt(position);
    }

    private Intent clinicPayIntent() {
        // as ChoosePatientActivity.openInquiryOrders passes them
        Intent intent = new Intent(app, InquiringPatientOrderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_family_id", MEMBER);
        intent.putExtra("extra_card_no", CARD);
        return intent;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume, and makes the activity visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        return intent;
    }

    private static List<String> texts(Activity activity) {
        return AppHost.visibleTexts(activity.getWindow().getDecorView());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list row (a ListView child) that shows the text. */
    private static View row(Activity activity, String text) {
        View found = AppHost.find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no row shows " + text);
        }
        // The row is the ancestor whose parent is the ListView. Clicks and getPositionForView need
        // that view.
        while (!(found.getParent() instanceof ListView)) {
            found = (View) found.getParent();
        }
        return found;
    }

    /** Taps the list row that shows the text, as its ListView does. */
    private static void clickRow(Activity activity, String text) {
        View row = row(activity, text);
        ((ListView) row.getParent()).performItemClick(row, ((ListView) row.getParent()).getPositionForView(row), 0);
    }

    /** Signs in through LoginActivity, as AppHost.signIn does for the other account. */
    private void signIn(String mobile, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_phone_num)).setText(mobile);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue("sign-in", AppHost.waitFor(login::isFinishing));
    }

    /**
     * The hospital the user chose before (saved as MainActivity saves it), which the main screen
     * picks from the nearby list at start; the main screen also caches the account's members.
     */
    private void chooseHospital(String code, String name, int member) throws Exception {
        // Cleared first, so the wait below only passes once the new main screen has set the
        // hospital.
        HospitalHolder.getInstance().hospital = null;
        // Saved the way MainActivity saves a chosen hospital.
        PrefsHelper.saveHospital(app, code, name);
        // Location is granted so the main screen can load the nearby list it picks the saved
        // hospital from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Also waits until the main screen has cached this member.
        assertTrue("hospital", AppHost.waitFor(() -> HospitalHolder.getInstance().hospital != null
                && code.equals(HospitalHolder.getInstance().hospital.code)
                && CacheEntityDao.findCacheEntity(app, "familyid='" + member + "'", null, false) != null));
        // This controller is not kept in started, so it is destroyed here.
        main.pause().stop().destroy();
        // Drains what the main screen started, so next in the tests sees only what the tests
        // start.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the main screen's own (the first-start guide); the tests follow what they start
        }
    }
}
