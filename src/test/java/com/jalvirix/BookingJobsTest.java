package com.jalvirix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.baidu.location.LocationClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.BoundCard;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.activity.card.PatientCardExtremelyActivity;
import com.jalvirix.ui.activity.card.PatientCardRechargeActivity;
import com.jalvirix.ui.activity.recharge.PayRegistrationFeeFailActivity;
import com.jalvirix.ui.activity.user.BookingRegisterOkActivity;
import com.jalvirix.ui.activity.user.MyCardActivity;
import com.jalvirix.ui.activity.user.RealName2Activity;
import com.jalvirix.ui.activity.user.TodayOrderDetailActivity;
import com.jalvirix.ui.activity.user.TodayRegistrationActivity;
import com.jalvirix.ui.activity.user.TreatmentNoticeActivity;
import com.jalvirix.ui.activity.user.SelectiPatientToRealName2Activity;
import com.jalvirix.ui.activity.user.registration.AlreadySeeDoctorDetailActivity;
import com.jalvirix.ui.activity.user.registration.CommentActivity2;
import com.jalvirix.ui.activity.user.registration.HospitalizeCommentListActivity;
import com.jalvirix.ui.activity.user.registration.MyRegisterDetailActivity;
import com.jalvirix.ui.activity.user.registration.MyRegisterHospitalActivity;
import com.jalvirix.ui.activity.user.registration.PayRegisterActivity;
import com.jalvirix.ui.activity.user.takeno.TakeNoAddCardAcitivity;
import com.jalvirix.ui.activity.user.takeno.TakeNoLookCardActivity;
import com.jalvirix.ui.activity.user.takeno.TakeNoWaitingListActivty;
import com.jalvirix.ui.activity.user.takeno.TokeNoPayActivty;
import com.jalvirix.ui.view.RatingBarLinearLayout;
import com.quanliucheng.jxrmyy.R;
import com.quanliucheng.jxrmyy.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Appointments, same-day registration and its payment, registration orders and lists, reviews, taking a number.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    private ActivityController<MainActivity> homeController;
    private MainActivity home;

    @Before
    public void startServer() throws Exception {
        AppHost.startServer();
    }

    @After
    public void stopServer() {
        PayTask.setPaidForTests(false);
        WXAPIFactory.setPaidForTests(false);
        if (homeController != null) {
            homeController.pause().stop().destroy();
        }
        AppHost.stopServer();
    }

    /** Job 12: an advance appointment with 张卫东 for 王芳, picked as the patient; the detail shows the server's reservation. */
    @Test
    public void booksAnAdvanceAppointmentForAFamilyMember() throws Exception {
        openHome();
        LocalDate day = LocalDate.now().plusDays(1);
        while (day.getDayOfWeek() != DayOfWeek.MONDAY) {
            day = day.plusDays(1);
        }
        BookingRegisterOkActivity booking = Robolectric.buildActivity(BookingRegisterOkActivity.class,
                bookingIntent("预约挂号", 1001, 11, "20.00", "10.00", "30.00", day, "109:00-10:00", true, "张卫东", "主任医师", "心血管内科", 0))
                .setup().get();
        pickPatient(booking, "李明");
        pickCard(booking, "0010023581");
        pickPatient(booking, "王芳");   // a new patient drops the card of the one before
        assertEquals("王芳", text(booking, R.id.edt_name));

        booking.findViewById(R.id.btn_confirm).performClick();
        Intent detail = nextStarted(booking, MyRegisterDetailActivity.class);
        MyRegisterDetailActivity page = Robolectric.buildActivity(MyRegisterDetailActivity.class, detail).setup().get();
        assertEquals("880007", text(page, R.id.tv_reserveid));
        assertEquals("已预约", text(page, R.id.quhao));
        assertEquals("张卫东", text(page, R.id.tv_doctorName));
        assertEquals(day + " 上午09:00-10:00", text(page, R.id.tv_time));
    }

    /** Job 12, refused: a full period, a patient not yet verified, a same-day booking without a card. */
    @Test
    public void refusesAFullPeriodAnUnverifiedPatientAndASameDayBookingWithoutCard() throws Exception {
        openHome();
        BookingRegisterOkActivity full = Robolectric.buildActivity(BookingRegisterOkActivity.class,
                bookingIntent("预约挂号", 1006, 21, "10.00", "5.00", "0.00", LocalDate.now().plusDays(2), "214:00-15:00", false,
                        "杨春梅", "主治医师", "普通外科", 0)).setup().get();
        pickPatient(full, "王芳");
        full.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(() -> "该时段号源已约满，请选择其他时段".equals(AppHost.latestToast())));
        assertFalse(started(full, MyRegisterDetailActivity.class));

        BookingRegisterOkActivity child = Robolectric.buildActivity(BookingRegisterOkActivity.class,
                bookingIntent("预约挂号", 1006, 21, "10.00", "5.00", "0.00", LocalDate.now().plusDays(2), "215:00-16:00", false,
                        "杨春梅", "主治医师", "普通外科", 0)).setup().get();
        pickPatient(child, "李浩然");
        child.findViewById(R.id.btn_confirm).performClick();
        assertEquals("预约挂号需要进行实名认证。", AppHost.latestToast());
        assertEquals("李浩然", nextStarted(child, RealName2Activity.class).getStringExtra("name"));

        BookingRegisterOkActivity today = Robolectric.buildActivity(BookingRegisterOkActivity.class,
                bookingIntent("当日挂号", 1006, 21, "10.00", "5.00", "0.00", LocalDate.now(), "111:00-12:00", false,
                        "杨春梅", "主治医师", "普通外科", 1)).setup().get();
        pickPatient(today, "王芳");
        today.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请先选择就诊卡", AppHost.latestToast());
        assertFalse(started(today, TodayRegistrationActivity.class));
    }

    /** Job 13: a same-day registration for 李明 paid from his card's balance; the order detail and its notice follow. */
    @Test
    public void paysASameDayRegistrationFromTheCardBalance() throws Exception {
        openHome();
        BookingRegisterOkActivity booking = Robolectric.buildActivity(BookingRegisterOkActivity.class,
                bookingIntent("当日挂号", 1006, 21, "10.00", "5.00", "0.00", LocalDate.now(), "108:00-09:00", false, "杨春梅", "主治医师", "普通外科", 1))
                .setup().get();
        pickPatient(booking, "李明");
        pickCard(booking, "0010023581");
        booking.findViewById(R.id.btn_confirm).performClick();

        Intent payIntent = nextStarted(booking, TodayRegistrationActivity.class);
        TodayRegistrationActivity pay = Robolectric.buildActivity(TodayRegistrationActivity.class, payIntent).setup().get();
        assertTrue(AppHost.waitFor(() -> "¥126.50".equals(text(pay, R.id.card_price))));
        assertEquals("¥10.00", text(pay, R.id.tv_fee));
        assertTrue(pay.findViewById(R.id.layout_card).isShown());
        pay.findViewById(R.id.layout_card).performClick();
        pay.findViewById(R.id.btn_confirm).performClick();

        TodayOrderDetailActivity order = Robolectric.buildActivity(TodayOrderDetailActivity.class,
                nextStarted(pay, TodayOrderDetailActivity.class)).setup().get();
        assertTrue(AppHost.waitFor(() -> "GH0000007007".equals(text(order, R.id.orderid))));
        assertEquals("李明", text(order, R.id.persion));
        assertEquals("示例市人民医院  普通外科", text(order, R.id.yuyuehospital));
        assertEquals(LocalDate.now().toString(), text(order, R.id.yuyuedate));

        order.findViewById(R.id.tv_bookingRegisterNotice).performClick();
        TreatmentNoticeActivity notice = Robolectric.buildActivity(TreatmentNoticeActivity.class,
                nextStarted(order, TreatmentNoticeActivity.class)).setup().get();
        assertTrue(text(notice, R.id.treatment_txt).startsWith("请携带本人身份证及就诊卡就诊"));

        TodayRegistrationActivity next = Robolectric.buildActivity(TodayRegistrationActivity.class,
                todayIntent(1, "0010023581", 9)).setup().get();
        assertTrue(AppHost.waitFor(() -> "¥116.50".equals(text(next, R.id.card_price))));
    }

    /**
     * Job 13: a balance below the fee diverts to recharging that card; an unpaid Alipay order goes no further, a paid one
     * is confirmed by the server and booked under the pay order's number, leaving an unpaid Alipay recharge unpaid.
     */
    @Test
    public void divertsALowBalanceToRechargeAndConfirmsOnlyAPaidAlipayOrder() throws Exception {
        openHome();
        TodayRegistrationActivity pay = Robolectric.buildActivity(TodayRegistrationActivity.class,
                todayIntent(2, "0010031942", 8)).setup().get();
        assertTrue(AppHost.waitFor(() -> "¥3.00".equals(text(pay, R.id.card_price))));
        pay.findViewById(R.id.layout_card).performClick();
        pay.findViewById(R.id.btn_confirm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("余额不足", dialogTitle());
        dialog.findViewById(R.id.userout_btn_sure).performClick();
        Intent recharge = nextStarted(pay, PatientCardRechargeActivity.class);
        assertEquals(2, recharge.getIntExtra("family_id", -1));
        assertEquals("0010031942", recharge.getStringExtra("card_no"));
        assertEquals(1, recharge.getIntExtra("card_type", -1));
        assertTrue(pay.isFinishing());
        PatientCardRechargeActivity unpaid = Robolectric.buildActivity(PatientCardRechargeActivity.class, recharge).setup().get();
        ((EditText) unpaid.findViewById(R.id.edt_amount)).setText("50");
        unpaid.findViewById(R.id.btn_recharge).performClick();
        nextStarted(unpaid, PatientCardExtremelyActivity.class);

        TodayRegistrationActivity alipay = Robolectric.buildActivity(TodayRegistrationActivity.class,
                todayIntent(1, "0010023581", 8)).setup().get();
        assertTrue(alipay.findViewById(R.id.layout_alipay).isShown());
        alipay.findViewById(R.id.layout_alipay).performClick();
        alipay.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(() -> "无法在线确认挂号结果,请到挂号收费窗口咨询确认或办理退款.".equals(AppHost.latestToast())));
        assertFalse(started(alipay, TodayOrderDetailActivity.class));

        PayTask.setPaidForTests(true);
        alipay.findViewById(R.id.btn_confirm).performClick();
        assertPaidRegistration(alipay, "000002", "支付宝");
        TodayRegistrationActivity card = Robolectric.buildActivity(TodayRegistrationActivity.class,
                todayIntent(2, "0010031942", 9)).setup().get();
        assertTrue(AppHost.waitFor(() -> "¥3.00".equals(text(card, R.id.card_price))));
    }

    /** Job 13 by WeChat: after the payment WeChat starts the app's result screen, which brings the registration, confirmed. */
    @Test
    public void paysASameDayRegistrationByWeChat() throws Exception {
        openHome();
        WXAPIFactory.setPaidForTests(true);
        TodayRegistrationActivity pay = Robolectric.buildActivity(TodayRegistrationActivity.class,
                todayIntent(1, "0010023581", 8)).setup().get();
        pay.findViewById(R.id.layout_wxpay).performClick();
        pay.findViewById(R.id.btn_confirm).performClick();
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class,
                nextStarted(pay, WXPayEntryActivity.class)).setup().get();
        assertTrue(result.isFinishing());
        assertPaidRegistration(pay, "000001", "微信支付");
    }

    /** Job 14: the payment status of a registration order, looked up by its number; an unknown number is refused. */
    @Test
    public void showsARegistrationOrdersPaymentStatus() throws Exception {
        AppHost.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayRegisterActivity.class);
        intent.putExtra("orderNo", "GH0000007004");
        PayRegisterActivity order = Robolectric.buildActivity(PayRegisterActivity.class, intent).setup().get();
        assertTrue(AppHost.waitFor(() -> "880004".equals(text(order, R.id.register_ordernum))));
        assertEquals("已付款", text(order, R.id.pay_status));
        assertEquals("已挂号", text(order, R.id.edt_status));
        assertEquals("病人卡支付", text(order, R.id.tv_pay_way));
        assertEquals("李明", text(order, R.id.edt_name));
        assertEquals("杨春梅", text(order, R.id.tv_doctorName));
        assertEquals("普通门诊", text(order, R.id.tv_isExpert));
        assertEquals("¥10.00", text(order, R.id.sum_free));

        intent.putExtra("orderNo", "GH0000009999");
        Robolectric.buildActivity(PayRegisterActivity.class, intent).setup();
        assertTrue(AppHost.waitFor(() -> "订单不存在".equals(AppHost.latestToast())));
    }

    /** Job 15: my registrations, booked ones on the first page and same-day ones on the second, newest first. */
    @Test
    public void listsMyBookedAndSameDayRegistrations() throws Exception {
        openHome();
        MyRegisterHospitalActivity mine = Robolectric.buildActivity(MyRegisterHospitalActivity.class).setup().get();
        ListView booked = registrationList(mine, 0);
        ListView today = registrationList(mine, 1);
        assertTrue(AppHost.waitFor(() -> size(booked) == 4 && size(today) == 1));
        assertEquals("李浩然 已预约", row(booked, 0));
        assertEquals("王芳 已预约", row(booked, 1));
        assertEquals("李明 已就诊", row(booked, 2));
        assertEquals("李明 已就诊", row(booked, 3));
        assertEquals("李明 已挂号", row(today, 0));

        // the tabs name their pages and the highlight follows the page shown
        TextView bookedTab = (TextView) mine.findViewById(R.id.order_register);
        TextView todayTab = (TextView) mine.findViewById(R.id.today_register);
        assertEquals("预约挂号", bookedTab.getText().toString());
        assertEquals("当日挂号", todayTab.getText().toString());
        assertTrue(bookedTab.getWidth() > 0 && todayTab.getWidth() > 0);
        assertEquals(Color.parseColor("#4b6baf"), bookedTab.getCurrentTextColor());
        todayTab.performClick();
        assertEquals(1, ((ViewPager) mine.findViewById(R.id.id_page_vp)).getCurrentItem());
        assertEquals(Color.parseColor("#4b6baf"), todayTab.getCurrentTextColor());
        assertEquals(Color.BLACK, bookedTab.getCurrentTextColor());
    }

    /** Job 16: a booking's detail cancels it; a reviewed visit's detail opens the review given. */
    @Test
    public void cancelsABookingAndShowsAReviewedVisit() throws Exception {
        openHome();
        MyRegisterHospitalActivity mine = Robolectric.buildActivity(MyRegisterHospitalActivity.class).setup().get();
        ListView booked = registrationList(mine, 0);
        assertTrue(AppHost.waitFor(() -> size(booked) == 4));

        MyRegisterDetailActivity detail = openRow(mine, booked, 0);
        assertEquals("880005", text(detail, R.id.tv_reserveid));
        assertTrue(detail.findViewById(R.id.btn_cancel).isShown());
        detail.findViewById(R.id.btn_cancel).performClick();
        assertTrue(AppHost.waitFor(() -> "已退号".equals(text(detail, R.id.quhao))));
        assertFalse(detail.findViewById(R.id.btn_cancel).isShown());
        // back on the list the row shows the cancel, once
        detail.findViewById(R.id.backBtn).performClick();
        shadowOf(mine).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(4, size(booked));
        assertEquals("李浩然 已退号", row(booked, 0));

        MyRegisterDetailActivity visit = openRow(mine, booked, 3);
        assertEquals("刘丽萍", text(visit, R.id.tv_doctorName));
        visit.findViewById(R.id.tv_comment_layout).performClick();
        AlreadySeeDoctorDetailActivity review = Robolectric.buildActivity(AlreadySeeDoctorDetailActivity.class,
                nextStarted(visit, AlreadySeeDoctorDetailActivity.class)).setup().get();
        assertTrue(AppHost.waitFor(() -> "慢性胃炎".equals(text(review, R.id.edt_simptom))));
        assertEquals("刘医生很耐心，开的药吃了一周明显好转。", text(review, R.id.tv_content));
        assertEquals(5, ((RatingBarLinearLayout) review.findViewById(R.id.ratingBar_1)).getRating(), 0);
        assertEquals(4, ((RatingBarLinearLayout) review.findViewById(R.id.ratingBar_2)).getRating(), 0);
    }

    /** Job 16, refused: a booking for today can't be cancelled online. */
    @Test
    public void refusesToCancelOnTheDayOfTheVisit() throws Exception {
        openHome();
        MyRegisterHospitalActivity mine = Robolectric.buildActivity(MyRegisterHospitalActivity.class).setup().get();
        ListView booked = registrationList(mine, 0);
        assertTrue(AppHost.waitFor(() -> size(booked) == 4));
        MyRegisterDetailActivity detail = openRow(mine, booked, 1);
        detail.findViewById(R.id.btn_cancel).performClick();
        assertTrue(AppHost.waitFor(() -> "取消失败".equals(AppHost.latestToast())));
        assertEquals("已预约", text(detail, R.id.quhao));
    }

    /** Jobs 15 to 17 hide the review entry on the day of a visit: the same day of another year is not that day. */
    @Test
    public void onlyTodaysDateCountsAsTheDayOfTheVisit() {
        assertTrue(CommonUtils.isToday(LocalDate.now().toString()));
        assertFalse(CommonUtils.isToday(LocalDate.now().minusYears(1).toString()));
    }

    /** Job 17: the visit waiting for a review is rated and commented; it then leaves the list, also on the server. */
    @Test
    public void reviewsAVisit() throws Exception {
        openHome();
        HospitalizeCommentListActivity visits = Robolectric.buildActivity(HospitalizeCommentListActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) visits.findViewById(R.id.list_comment)).getRefreshableView();
        assertTrue(AppHost.waitFor(() -> size(list) == 1));
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("张卫东", ((TextView) row.findViewById(R.id.tv_doctorName)).getText().toString());
        row.findViewById(R.id.tv_comment).performClick();

        Intent commentIntent = nextStarted(visits, CommentActivity2.class);
        CommentActivity2 comment = Robolectric.buildActivity(CommentActivity2.class, commentIntent).setup().get();
        rate(comment, 5, 4, "高血压复诊", "张主任讲解很细致，调整用药后血压平稳。");
        comment.findViewById(R.id.btn_commit).performClick();
        assertTrue(AppHost.waitFor(comment::isFinishing));
        assertEquals("评价成功", AppHost.latestToast());
        shadowOf(visits).receiveResult(commentIntent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        assertTrue(visits.findViewById(R.id.layout_nothing_tip).isShown());

        HospitalizeCommentListActivity again = Robolectric.buildActivity(HospitalizeCommentListActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> again.findViewById(R.id.layout_nothing_tip).isShown()));
    }

    /** Job 17 from my registrations: the reviewed visit's row stays once, without its 点评. */
    @Test
    public void reviewsAVisitFromMyRegistrations() throws Exception {
        openHome();
        MyRegisterHospitalActivity mine = Robolectric.buildActivity(MyRegisterHospitalActivity.class).setup().get();
        ListView booked = registrationList(mine, 0);
        assertTrue(AppHost.waitFor(() -> size(booked) == 4));
        rowView(booked, 2).findViewById(R.id.tv_comment).performClick();
        Intent commentIntent = nextStarted(mine, CommentActivity2.class);
        CommentActivity2 comment = Robolectric.buildActivity(CommentActivity2.class, commentIntent).setup().get();
        rate(comment, 4, 4, "", "");
        comment.findViewById(R.id.btn_commit).performClick();
        assertTrue(AppHost.waitFor(comment::isFinishing));
        shadowOf(mine).receiveResult(commentIntent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        assertEquals(4, size(booked));
        assertEquals(View.GONE, rowView(booked, 2).findViewById(R.id.tv_comment).getVisibility());
    }

    /** Job 17, refused: both scores are needed, and a visit is reviewed only once. */
    @Test
    public void refusesAReviewWithoutScoresOrASecondOne() throws Exception {
        openHome();
        HospitalizeCommentListActivity visits = Robolectric.buildActivity(HospitalizeCommentListActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) visits.findViewById(R.id.list_comment)).getRefreshableView();
        assertTrue(AppHost.waitFor(() -> size(list) == 1));
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tv_comment).performClick();
        Intent commentIntent = nextStarted(visits, CommentActivity2.class);

        CommentActivity2 first = Robolectric.buildActivity(CommentActivity2.class, commentIntent).setup().get();
        rate(first, 5, 0, "", "");
        first.findViewById(R.id.btn_commit).performClick();
        assertEquals("请选择服务态度和治疗效果", AppHost.latestToast());
        rate(first, 5, 5, "", "");
        first.findViewById(R.id.btn_commit).performClick();
        assertTrue(AppHost.waitFor(first::isFinishing));

        CommentActivity2 second = Robolectric.buildActivity(CommentActivity2.class, commentIntent).setup().get();
        rate(second, 3, 3, "", "再评一次");
        second.findViewById(R.id.btn_commit).performClick();
        assertTrue(AppHost.waitFor(() -> "该次就诊已评价".equals(AppHost.latestToast())));
        assertFalse(second.isFinishing());
    }

    /** Job 18: 李明's paid registration of today takes a number with his medical card and joins the queue. */
    @Test
    public void takesANumberForAPaidRegistration() throws Exception {
        openHome();
        TakeNoWaitingListActivty waiting = Robolectric.buildActivity(TakeNoWaitingListActivty.class, waitingIntent()).setup().get();
        ListView list = waitingList(waiting);
        Intent look = tapTakeNumber(waiting, list, "李明");
        TakeNoLookCardActivity cards = Robolectric.buildActivity(TakeNoLookCardActivity.class, look).setup().get();
        chooseCard(cards, "0010023581");
        shadowOf(waiting).receiveResult(look, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        assertTrue(AppHost.waitFor(() -> "1".equals(takeRowText(list, "李明", R.id.tv_num))));
        assertTrue(takeRow(list, "李明").findViewById(R.id.layout_line).getVisibility() == View.VISIBLE);
    }

    /** Job 18: a refresh while the card is picked drops 王芳's registration, and 李明's number is still taken. */
    @Test
    public void takesANumberAfterARefreshShortensTheList() throws Exception {
        openHome();
        TakeNoWaitingListActivty waiting = Robolectric.buildActivity(TakeNoWaitingListActivty.class, waitingIntent()).setup().get();
        ListView list = waitingList(waiting);
        Intent look = tapTakeNumber(waiting, list, "李明");
        TakeNoLookCardActivity cards = Robolectric.buildActivity(TakeNoLookCardActivity.class, look).setup().get();
        chooseCard(cards, "0010023581");
        cancelAtTheWindow("7003");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(AppHost.waitFor(() -> size(list) == 1));
        shadowOf(waiting).receiveResult(look, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        assertTrue(AppHost.waitFor(() -> "1".equals(takeRowText(list, "李明", R.id.tv_num))));
    }

    /** Job 18, refused: an in-patient card can't take an outpatient number. */
    @Test
    public void refusesToTakeANumberWithAnInPatientCard() throws Exception {
        openHome();
        TakeNoWaitingListActivty waiting = Robolectric.buildActivity(TakeNoWaitingListActivty.class, waitingIntent()).setup().get();
        ListView list = waitingList(waiting);
        Intent look = tapTakeNumber(waiting, list, "李明");
        TakeNoLookCardActivity cards = Robolectric.buildActivity(TakeNoLookCardActivity.class, look).setup().get();
        chooseCard(cards, "ZY20240117");
        shadowOf(waiting).receiveResult(look, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        assertTrue(AppHost.waitFor(() -> "取号失败".equals(dialogTitle())));
        assertEquals("", takeRowText(list, "李明", R.id.tv_num));
    }

    /** Job 19: 李明 adds his identity card for taking a number, picks it, and the number is taken with it. */
    @Test
    public void addsAndPicksTheCardForTakingANumber() throws Exception {
        openHome();
        TakeNoWaitingListActivty waiting = Robolectric.buildActivity(TakeNoWaitingListActivty.class, waitingIntent()).setup().get();
        ListView list = waitingList(waiting);
        Intent look = tapTakeNumber(waiting, list, "李明");
        TakeNoLookCardActivity cards = Robolectric.buildActivity(TakeNoLookCardActivity.class, look).setup().get();
        GridView grid = (GridView) cards.findViewById(R.id.listview);
        assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2
                && text(cards, R.id.tv_tip).length() > 0));
        cards.findViewById(R.id.layout_add_card).performClick();
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals("身份证", types.getAdapter().getItem(1));
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);

        Intent addIntent = nextStarted(cards, TakeNoAddCardAcitivity.class);
        TakeNoAddCardAcitivity add = Robolectric.buildActivity(TakeNoAddCardAcitivity.class, addIntent).setup().get();
        assertEquals("李明", text(add, R.id.tv_cardName));
        ((EditText) add.findViewById(R.id.edt_cardNum)).setText("360102198503120031");
        add.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(add::isFinishing));
        assertEquals("添加身份证成功", AppHost.latestToast());
        shadowOf(cards).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        chooseCard(cards, "360102198503120031");
        assertEquals("6", shadowOf(cards).getResultIntent().getStringExtra("cardType"));
        shadowOf(waiting).receiveResult(look, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        assertTrue(AppHost.waitFor(() -> "1".equals(takeRowText(list, "李明", R.id.tv_num))));
    }

    /** Job 19, refused: a card needs its number, and an identity card must be the patient's own. */
    @Test
    public void refusesACardWithoutNumberOrAnotherPersonsIdentityCard() throws Exception {
        openHome();
        Bundle family = new Bundle();
        family.putSerializable("family", CacheEntityDao.findCacheEntity(home, "familyid='2'", null, false));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakeNoAddCardAcitivity.class);
        intent.putExtra("riId", "2");
        intent.putExtra("entity", family);
        intent.putExtra("cardType", "6");
        intent.putExtra("cardName", "身份证");
        TakeNoAddCardAcitivity add = Robolectric.buildActivity(TakeNoAddCardAcitivity.class, intent).setup().get();
        add.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请填写卡号", AppHost.latestToast());
        ((EditText) add.findViewById(R.id.edt_cardNum)).setText("360102198503120031");
        add.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(() -> "身份证号与就诊人不符".equals(AppHost.latestToast())));
        assertFalse(add.isFinishing());
    }

    /** Job 20: 王芳's unpaid registration must be paid before taking a number; unpaid Alipay fails, paid Alipay lets her take one. */
    @Test
    public void paysTheFeeBeforeTakingANumber() throws Exception {
        openHome();
        TakeNoWaitingListActivty waiting = Robolectric.buildActivity(TakeNoWaitingListActivty.class, waitingIntent()).setup().get();
        ListView list = waitingList(waiting);
        Intent look = tapTakeNumber(waiting, list, "王芳");
        TakeNoLookCardActivity cards = Robolectric.buildActivity(TakeNoLookCardActivity.class, look).setup().get();
        chooseCard(cards, "0010031942");
        shadowOf(waiting).receiveResult(look, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        assertTrue(AppHost.waitFor(() -> "交费提醒".equals(dialogTitle())));
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        Intent payIntent = nextStarted(waiting, TokeNoPayActivty.class);

        TokeNoPayActivty unpaid = Robolectric.buildActivity(TokeNoPayActivty.class, payIntent).setup().get();
        assertEquals("¥10.00", text(unpaid, R.id.tv_fee));
        unpaid.findViewById(R.id.layout_alipay).performClick();
        unpaid.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(unpaid::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unpaid).getResultCode());
        PayRegistrationFeeFailActivity fail = Robolectric.buildActivity(PayRegistrationFeeFailActivity.class,
                nextStarted(unpaid, PayRegistrationFeeFailActivity.class)).setup().get();
        assertEquals("880003", text(fail, R.id.tv_trade_no));
        fail.findViewById(R.id.layout_detail).performClick();
        PayRegisterActivity order = Robolectric.buildActivity(PayRegisterActivity.class,
                nextStarted(fail, PayRegisterActivity.class)).setup().get();
        assertTrue(AppHost.waitFor(() -> "待付款".equals(text(order, R.id.pay_status))));

        PayTask.setPaidForTests(true);
        TokeNoPayActivty paid = Robolectric.buildActivity(TokeNoPayActivty.class, payIntent).setup().get();
        paid.findViewById(R.id.layout_alipay).performClick();
        paid.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(paid::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        shadowOf(waiting).receiveResult(payIntent, Activity.RESULT_OK, shadowOf(paid).getResultIntent());
        assertTrue(AppHost.waitFor(() -> "1".equals(takeRowText(list, "王芳", R.id.tv_num))));
    }

    // ---- helpers

    /** The order detail the pay screen opens shows today's pay order with that serial; its status shows it paid that way. */
    private static void assertPaidRegistration(TodayRegistrationActivity pay, String serial, String payWay) throws Exception {
        String orderNo = "GH" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + serial;
        TodayOrderDetailActivity order = Robolectric.buildActivity(TodayOrderDetailActivity.class,
                nextStarted(pay, TodayOrderDetailActivity.class)).setup().get();
        assertTrue(AppHost.waitFor(() -> orderNo.equals(text(order, R.id.orderid))));
        assertEquals("李明", text(order, R.id.persion));
        order.findViewById(R.id.dingdanNum).performClick();
        PayRegisterActivity status = Robolectric.buildActivity(PayRegisterActivity.class,
                nextStarted(order, PayRegisterActivity.class)).setup().get();
        assertTrue(AppHost.waitFor(() -> "已付款".equals(text(status, R.id.pay_status))));
        assertEquals(payWay, text(status, R.id.tv_pay_way));
    }

    /** Signs in and starts the app at 示例市人民医院 (the location fix is next to it); the family is cached. */
    private void openHome() throws Exception {
        AppHost.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationClient.latitude = 28.6896;
        LocationClient.longitude = 115.9130;
        HospitalHolder.getInstance().hospital = null;
        homeController = Robolectric.buildActivity(MainActivity.class).setup();
        home = homeController.get();
        assertTrue(AppHost.waitFor(() -> HospitalHolder.getInstance().hospital != null
                && "H3601001".equals(HospitalHolder.getInstance().hospital.code)
                && CacheEntityDao.findCacheEntity(home, "familyid=2", null, false) != null));
    }

    /** The intent DoctorDetailActivity starts BookingRegisterOkActivity with, for a slot of a seeded doctor. */
    private static Intent bookingIntent(String label, long doctorId, long departmentId, String registerFee, String clinicFee,
                                        String expertFee, LocalDate day, String slot, boolean expert, String doctorName,
                                        String doctorRank, String departmentName, int regPayType) {
        String[] params = new String[17];
        params[0] = "1";
        params[1] = departmentId + "";
        params[2] = doctorId + "";
        params[3] = registerFee;
        params[4] = clinicFee;
        params[5] = expertFee;
        params[6] = day.toString().replace('-', '/');
        params[7] = slot;
        params[8] = expert + "";
        params[9] = "预约成功后请于就诊当日提前30分钟到门诊一楼自助机取号。";
        params[10] = "请携带本人身份证及就诊卡就诊；如需取消预约，请于就诊前一日18:00前操作。";
        params[11] = doctorName;
        params[12] = doctorRank;
        params[13] = "示例市人民医院";
        params[14] = departmentName;
        params[15] = "";
        params[16] = "";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingRegisterOkActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("params", params);
        intent.putExtra("label", label);
        intent.putExtra("regPayType", regPayType);
        intent.putExtra("scheduleId", "S" + doctorId + day.toString().replace("-", "") + slot.charAt(0));
        return intent;
    }

    /** The intent BookingRegisterOkActivity starts TodayRegistrationActivity with: 杨春梅 today at 8 o'clock, by card. */
    private static Intent todayIntent(int familyId, String cardNo, int hour) {
        Intent booking = bookingIntent("当日挂号", 1006, 21, "10.00", "5.00", "0.00", LocalDate.now(),
                String.format("1%02d:00-%02d:00", hour, hour + 1), false, "杨春梅", "主治医师", "普通外科", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TodayRegistrationActivity.class);
        intent.putExtra("params", booking.getStringArrayExtra("params"));
        intent.putExtra("attendancecard", cardNo);
        intent.putExtra("fid", familyId);
        intent.putExtra("pay_sum", 10.0);
        intent.putExtra("isTodayPay", true);
        intent.putExtra("cardType", "1");
        intent.putExtra("scheduleId", booking.getStringExtra("scheduleId"));
        return intent;
    }

    /** Picks a family member through the patient picker the booking screen opens. */
    private static void pickPatient(BookingRegisterOkActivity booking, String name) throws Exception {
        booking.findViewById(R.id.layout_name).performClick();
        Intent pick = nextStarted(booking, SelectiPatientToRealName2Activity.class);
        SelectiPatientToRealName2Activity picker = Robolectric.buildActivity(SelectiPatientToRealName2Activity.class, pick)
                .setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list_friends);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FamilyMember) list.getAdapter().getItem(i)).name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(booking).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks a card of the chosen patient through the card list the booking screen opens. */
    private static void pickCard(BookingRegisterOkActivity booking, String cardNo) throws Exception {
        booking.findViewById(R.id.choosecard).performClick();
        Intent pick = nextStarted(booking, MyCardActivity.class);
        MyCardActivity cards = Robolectric.buildActivity(MyCardActivity.class, pick).setup().get();
        ListView list = (ListView) cards.findViewById(R.id.listview);
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (cardNo.equals(((MedicalCard) list.getAdapter().getItem(i)).cardNum)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(booking).receiveResult(pick, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(cardNo, text(booking, R.id.edt_chooseAttendanceCard));
    }

    /** The registration list of a page of MyRegisterHospitalActivity (0 booked, 1 same-day). */
    private static ListView registrationList(MyRegisterHospitalActivity mine, int page) {
        ViewPager pager = (ViewPager) mine.findViewById(R.id.id_page_vp);
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.registerhospital_listview))
                .getRefreshableView();
        return list;
    }

    /** The rows of a list, without its header and footer views. */
    private static int size(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A row's patient and status as the list shows them. */
    private static String row(ListView list, int i) {
        View view = rowView(list, i);
        return ((TextView) view.findViewById(R.id.tv_name)).getText() + " " + ((TextView) view.findViewById(R.id.quhao)).getText();
    }

    /** A row of a registration list, as the list draws it now. */
    private static View rowView(ListView list, int i) {
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    /** Taps a registration row and opens the detail screen it starts. */
    private static MyRegisterDetailActivity openRow(MyRegisterHospitalActivity mine, ListView list, int i) throws Exception {
        int position = i + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return Robolectric.buildActivity(MyRegisterDetailActivity.class, nextStarted(mine, MyRegisterDetailActivity.class))
                .setup().get();
    }

    /** Taps the stars of both scores (0 leaves a score unset) and types the symptom and the comment. */
    private static void rate(CommentActivity2 comment, int service, int treatment, String symptom, String text) {
        if (service > 0) {
            ((RatingBarLinearLayout) comment.findViewById(R.id.ratingBar_1)).getChildAt(service - 1).performClick();
        }
        if (treatment > 0) {
            ((RatingBarLinearLayout) comment.findViewById(R.id.ratingBar_2)).getChildAt(treatment - 1).performClick();
        }
        ((EditText) comment.findViewById(R.id.edt_simptom)).setText(symptom);
        ((EditText) comment.findViewById(R.id.edt_comment)).setText(text);
    }

    /** The hospital cancels a registration of the server's data at its window. */
    private static void cancelAtTheWindow(String reghistoryid) throws Exception {
        JsonObject tables = AppHost.serverData();
        synchronized (tables) {
            for (JsonElement r : tables.getAsJsonArray("registrations")) {
                if (r.getAsJsonObject().get("reghistoryid").getAsString().equals(reghistoryid)) {
                    r.getAsJsonObject().addProperty("status", 1);
                }
            }
        }
    }

    /** The intent the home page's 取号候诊 entry starts TakeNoWaitingListActivty with. */
    private static Intent waitingIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakeNoWaitingListActivty.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", "取号候诊");
        intent.putExtra("extra", "H3601001");
        return intent;
    }

    /** The waiting list, once today's two registrations show. */
    private static ListView waitingList(TakeNoWaitingListActivty waiting) throws Exception {
        ListView list = ((PullToRefreshListView) waiting.findViewById(R.id.list_take_no)).getRefreshableView();
        assertTrue(AppHost.waitFor(() -> size(list) == 2));
        return list;
    }

    /** The row of a patient in the waiting list, as the list draws it now. */
    private static View takeRow(ListView list, String name) {
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            if (name.equals(((MyRegisterHospitalEntity) list.getAdapter().getItem(i)).realname)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    private static String takeRowText(ListView list, String name, int id) {
        return ((TextView) takeRow(list, name).findViewById(id)).getText().toString();
    }

    /** Taps 取号 on a patient's row, confirms, and returns the card picker's intent. */
    private static Intent tapTakeNumber(TakeNoWaitingListActivty waiting, ListView list, String name) throws Exception {
        takeRow(list, name).findViewById(R.id.tv_take).performClick();
        assertEquals("确认取号", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        return nextStarted(waiting, TakeNoLookCardActivity.class);
    }

    /** Picks a card in the take-number card picker and confirms it. */
    private static void chooseCard(TakeNoLookCardActivity cards, String cardNo) throws Exception {
        GridView grid = (GridView) cards.findViewById(R.id.listview);
        assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null && cardIndex(grid, cardNo) >= 0));
        int i = cardIndex(grid, cardNo);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        cards.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(cards::isFinishing));
    }

    private static int cardIndex(GridView grid, String cardNo) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (cardNo.equals(((BoundCard) grid.getAdapter().getItem(i)).cardNo)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the app's latest two-button dialog, if the latest dialog is one. */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.tv_content);
        return title == null ? null : title.getText().toString();
    }

    /** Waits for the screen to start the given screen and returns the intent. */
    private static Intent nextStarted(Activity activity, Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        assertTrue("expected " + screen.getSimpleName(), AppHost.waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** Whether the given screen is among the screens started so far (and not yet followed). */
    private static boolean started(Activity activity, Class<?> screen) {
        boolean found = false;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            found |= next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
        }
        return found;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
