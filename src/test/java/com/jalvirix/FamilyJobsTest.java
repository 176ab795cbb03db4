package com.jalvirix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.ui.activity.message.HospitalMessageActivity;
import com.jalvirix.ui.activity.message.MessageBaseActivity;
import com.jalvirix.ui.activity.user.AddPersonActivity;
import com.jalvirix.ui.activity.user.ReportDetailsActivity;
import com.jalvirix.ui.activity.user.BloodTypeActivity;
import com.jalvirix.ui.activity.user.FamilyMemberActivity;
import com.jalvirix.ui.activity.user.FriendInfoActivity;
import com.jalvirix.ui.activity.user.UpdateHeightActivity;
import com.jalvirix.ui.activity.user.UpdateSFZNumActivity;
import com.jalvirix.ui.activity.user.ChooseHospitalActivity;
import com.jalvirix.ui.activity.user.ChooseRelationActivity;
import com.jalvirix.ui.activity.user.InfoMessageDetailActivity;
import com.jalvirix.ui.activity.user.InputNameActivity;
import com.jalvirix.ui.activity.user.CheckRecommendActivity;
import com.jalvirix.ui.activity.user.InputSFZNumActivity;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.jalvirix.ui.activity.user.MessageCentreActivity;
import com.jalvirix.ui.activity.user.MyCollectActivity;
import com.jalvirix.ui.activity.user.MyCollectInfoDetail;
import com.jalvirix.ui.activity.user.RecommendActivity;
import com.jalvirix.ui.activity.user.RealName2Activity;
import com.jalvirix.ui.activity.user.RealNameActivity;
import com.jalvirix.ui.activity.user.RealnameGuildlineActivity;
import com.quanliucheng.jxrmyy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Family members, real-name checks, recommendations, messages and health articles, followed from
 * the screens that open them.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

    @Before
    public void startServer() throws Exception {
        AppHost.startServer();
    }

    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    // ---- 48 add a family member

    @Test
    public void addsAFamilyMemberFromTheFamilyPage() throws Exception {
        AppHost.signIn();
        MainActivity main = mainOnTab(R.id.tab_family, 2, "李明");
        TextView addFamily = (TextView) page(main, 2).getView().findViewById(R.id.tv_add_family);
        assertEquals("添加亲友", addFamily.getText().toString());
        addFamily.performClick();
        AddPersonActivity add = fillInPerson(follow(main, AddPersonActivity.class), "母亲", "张桂兰", "36010219600815108X");

        add.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(add::isFinishing));
        FamilyMember added = CacheEntityDao.findCacheEntity(add, "name='张桂兰'", null, false);
        assertEquals("母亲", added.relation);
        assertEquals("女", added.gender);
        assertTrue(serverFamily().contains("36010219600815108X"));
    }

    @Test
    public void refusesAnInvalidOrRepeatedIdCardNumber() throws Exception {
        AppHost.signIn();
        Intent fromFamilyPage = new Intent(RuntimeEnvironment.getApplication(), AddPersonActivity.class);
        AddPersonActivity add = Robolectric.buildActivity(AddPersonActivity.class, fromFamilyPage).setup().get();
        add.findViewById(R.id.ll_SFZNum).performClick();
        InputSFZNumActivity cid = follow(add, InputSFZNumActivity.class);
        ((EditText) cid.findViewById(R.id.edt_sfzNum)).setText("360102196008150045");
        cid.findViewById(R.id.tv_complete).performClick();
        assertEquals("身份证号码格式不正确", AppHost.latestToast());
        assertTrue(!cid.isFinishing());

        fillInPerson(add, "母亲", "张桂兰", "360102196008150044").findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(add::isFinishing));
        AddPersonActivity again = Robolectric.buildActivity(AddPersonActivity.class, fromFamilyPage).setup().get();
        fillInPerson(again, "父亲", "李建国", "360102196008150044").findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(() -> "该身份证号已添加为就诊人".equals(AppHost.latestToast())));
        assertTrue(!again.isFinishing());
        assertTrue(!serverFamily().contains("李建国"));
    }

    // ---- 49 list / delete family members

    @Test
    public void deletesARelativeButNotOneself() throws Exception {
        AppHost.signIn();
        MainActivity main = mainOnTab(R.id.tab_person, 4, "李明");
        page(main, 4).getView().findViewById(R.id.my_familymember).performClick();
        FamilyMemberActivity members = follow(main, FamilyMemberActivity.class);
        ListView list = (ListView) members.findViewById(R.id.list_friends);
        assertEquals(3, list.getAdapter().getCount());

        ShadowDialog.reset();
        longPress(list, "李明");
        assertNull(ShadowDialog.getLatestDialog());
        longPress(list, "王芳");
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2));
        assertTrue(!rowTexts(list).contains("王芳"));
        assertTrue(!serverFamily().contains("王芳"));
    }

    // ---- 50 edit a member's profile

    @Test
    public void editsARelativesHeightBloodTypeAndBirthday() throws Exception {
        FriendInfoActivity info = openFriendInfo("李浩然");
        TextView shownBirthday = (TextView) info.findViewById(R.id.tv_friendBirthday);
        assertEquals("2015-11-2", shownBirthday.getText().toString());
        info.findViewById(R.id.layout_height).performClick();
        UpdateHeightActivity height = follow(info, UpdateHeightActivity.class);
        ((EditText) height.findViewById(R.id.edt_sfzNum)).setText("135.5");
        height.findViewById(R.id.tv_complete).performClick();
        answer(info, height);
        TextView shownHeight = (TextView) info.findViewById(R.id.tv_height);
        assertTrue(AppHost.waitFor(() -> "135.5cm".contentEquals(shownHeight.getText())));

        info.findViewById(R.id.layout_bloodtype).performClick();
        BloodTypeActivity blood = follow(info, BloodTypeActivity.class);
        clickRow((ListView) blood.findViewById(R.id.list_departments), "B型", R.id.ll_childDepartment);
        answer(info, blood);
        TextView shownBlood = (TextView) info.findViewById(R.id.tv_bloodType);
        assertTrue(AppHost.waitFor(() -> "B型".contentEquals(shownBlood.getText())));
        String family = serverFamily();
        assertTrue(family.contains("\"height\":\"135.5\"") && family.contains("\"blood_type\":\"B型\""));

        pickDate(info, R.id.modify_birthdate, 2015, 10, 3);
        assertTrue(AppHost.waitFor(() -> "2015-11-03".contentEquals(shownBirthday.getText())));
        FriendInfoActivity again = Robolectric.buildActivity(FriendInfoActivity.class, info.getIntent()).setup().get();
        assertEquals("2015-11-3", ((TextView) again.findViewById(R.id.tv_friendBirthday)).getText().toString());
    }

    @Test
    public void serverRefusesAnIdCardNumberWithAWrongCheckDigit() throws Exception {
        FriendInfoActivity info = openFriendInfo("李浩然");
        info.findViewById(R.id.ll_SFZNum).performClick();
        UpdateSFZNumActivity cid = follow(info, UpdateSFZNumActivity.class);
        ((EditText) cid.findViewById(R.id.edt_sfzNum)).setText("360102201511020051");
        cid.findViewById(R.id.tv_complete).performClick();
        answer(info, cid);
        assertTrue(AppHost.waitFor(() -> "身份证号码不正确".equals(AppHost.latestToast())));
        assertEquals("", ((TextView) info.findViewById(R.id.tv_friendSFZNum)).getText().toString());
        assertTrue(!serverFamily().contains("360102201511020051"));
    }

    // ---- 51 real-name verification

    @Test
    public void verifiesARelativesRealName() throws Exception {
        AppHost.signIn();
        MainActivity main = mainOnTab(R.id.tab_person, 4, "李明");
        page(main, 4).getView().findViewById(R.id.btn_realname).performClick();
        RealNameActivity realName = follow(main, RealNameActivity.class);
        realName.findViewById(R.id.tv_realname).performClick();
        follow(realName, RealnameGuildlineActivity.class);
        ListView list = (ListView) realName.findViewById(R.id.realname_listview);
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && rowTexts(list).equals(Arrays.asList("李浩然"))));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        RealName2Activity check = follow(realName, RealName2Activity.class);
        assertEquals("李浩然", ((TextView) check.findViewById(R.id.edt_name)).getText().toString());
        ((EditText) check.findViewById(R.id.edt_cid)).setText("360102201511020056");
        check.findViewById(R.id.tv_complete).performClick();
        answer(realName, check);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(serverFamily().contains("\"cid\":\"360102201511020056\",\"mobile\":\"\",\"isregself\":0,\"isauth\":1"));
    }

    @Test
    public void verifiesARelativesRealNameFromTheProfile() throws Exception {
        FriendInfoActivity info = openFriendInfo("李浩然");
        info.findViewById(R.id.realname_layout).performClick();
        RealName2Activity check = follow(info, RealName2Activity.class);
        assertEquals("李浩然", ((TextView) check.findViewById(R.id.edt_name)).getText().toString());
        ((EditText) check.findViewById(R.id.edt_cid)).setText("36010220151102118X");
        check.findViewById(R.id.tv_complete).performClick();
        answer(info, check);
        assertTrue(serverFamily().contains("\"cid\":\"36010220151102118X\",\"mobile\":\"\",\"isregself\":0,\"isauth\":1"));
    }

    @Test
    public void realNameCheckRefusesAnInvalidIdCardNumber() throws Exception {
        AppHost.signIn();
        Intent fromList = new Intent(RuntimeEnvironment.getApplication(), RealName2Activity.class)
                .putExtra("name", "李浩然").putExtra("extra", "3").putExtra("id", 0);
        RealName2Activity check = Robolectric.buildActivity(RealName2Activity.class, fromList).setup().get();
        ((EditText) check.findViewById(R.id.edt_cid)).setText("360102201511021056");
        check.findViewById(R.id.tv_complete).performClick();
        assertEquals("身份证号码格式不正确", AppHost.latestToast());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!check.isFinishing());
        assertTrue(serverFamily().contains("\"cid\":\"\",\"mobile\":\"\",\"isregself\":0,\"isauth\":0"));
    }

    // ---- 62 my recommendations

    @Test
    public void showsAMonthsRankingAndTheRecommendedUsersOfADateRange() throws Exception {
        signIn("13607910003", "qwe456");
        MainActivity main = mainOnTab(R.id.tab_person, 4, "陈静");
        page(main, 4).getView().findViewById(R.id.btn_recommend).performClick();
        RecommendActivity recommend = follow(main, RecommendActivity.class);
        ViewPager months = (ViewPager) recommend.findViewById(R.id.pager);
        assertTrue(AppHost.waitFor(() -> months.getAdapter().getCount() > 1));
        months.setCurrentItem(0);
        View root = recommend.getWindow().getDecorView();
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(root).containsAll(Arrays.asList(
                "05月", "第2名", "距离上一名还差1人", "139****0002", "4人", "136****0003", "3人"))));

        recommend.findViewById(R.id.img_more).performClick();
        latestWindow().findViewById(R.id.btn_query).performClick();
        CheckRecommendActivity check = follow(recommend, CheckRecommendActivity.class);
        pickDate(check, R.id.btn_start, 2024, 4, 1);
        pickDate(check, R.id.btn_end, 2024, 4, 31);
        check.findViewById(R.id.btn_sure).performClick();
        TextView count = (TextView) check.findViewById(R.id.recommend_count);
        assertTrue(AppHost.waitFor(() -> "3".contentEquals(count.getText())));
        ListView rows = ((PullToRefreshListView) check.findViewById(R.id.listView2)).getRefreshableView();
        assertTrue(listTexts(rows).containsAll(Arrays.asList(
                "2024-05-20 08:45:00", "139****1206", "2024-05-03 10:12:00", "139****1201")));
        // the rows stand under their header, with no "no data" over them
        List<String> shown = AppHost.visibleTexts(check.getWindow().getDecorView());
        assertTrue(shown.containsAll(Arrays.asList("今天", "昨天", "前天", "注册时间", "手机号码")));
        assertFalse(shown.contains("暂无数据"));
    }

    @Test
    public void recommendationSearchRefusesAStartAfterTheEnd() throws Exception {
        signIn("13607910003", "qwe456");
        CheckRecommendActivity check = Robolectric.buildActivity(CheckRecommendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CheckRecommendActivity.class)).setup().get();
        pickDate(check, R.id.btn_start, 2024, 5, 2);
        pickDate(check, R.id.btn_end, 2024, 4, 31);
        assertEquals("请选择正确的日期", AppHost.latestToast());
        assertTrue(!check.findViewById(R.id.btn_sure).isClickable());
    }

    // ---- 64 messages

    @Test
    public void opensTheReportOfAReminderAndMarksItRead() throws Exception {
        AppHost.signIn();
        MainActivity main = mainOnTab(R.id.tab_message, 1, "提醒");
        MessageBaseActivity messages = openCategory(main, "提醒", MessageBaseActivity.class);
        ListView list = ((PullToRefreshListView) messages.findViewById(R.id.listView)).getRefreshableView();
        String report = "李明的检验报告有2项异常指标，点击查看报告。";
        assertTrue(AppHost.waitFor(() -> listTexts(list).contains(report)));
        assertEquals(Color.parseColor("#666666"), contentColor(list, report));

        int row = position(list, report);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        Intent opened = shadowOf(messages).getNextStartedActivity();
        assertEquals(ReportDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("9001", opened.getStringExtra("mraid"));
        assertTrue(AppHost.waitFor(() -> contentColor(list, report) == Color.parseColor("#999999")));

        MessageBaseActivity again = Robolectric.buildActivity(MessageBaseActivity.class, messages.getIntent()).setup().get();
        ListView reloaded = ((PullToRefreshListView) again.findViewById(R.id.listView)).getRefreshableView();
        assertTrue(AppHost.waitFor(() -> listTexts(reloaded).contains(report)
                && contentColor(reloaded, report) == Color.parseColor("#999999")));

        // the visit reminder opens the hospital choice
        int visit = position(reloaded, "您预约的示例市人民医院心血管内科张卫东医生号源（6月10日上午）请按时就诊。");
        reloaded.performItemClick(reloaded.getAdapter().getView(visit, null, reloaded), visit, reloaded.getAdapter().getItemId(visit));
        assertEquals(ChooseHospitalActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        assertEquals(View.VISIBLE, warn(main, "医院公告"));
        HospitalMessageActivity notices = openCategory(main, "医院公告", HospitalMessageActivity.class);
        String page = shadowOf((WebView) notices.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(ApiUrls.baseHost + "/nywechat/index.html#/information/messages?uid=10001&ticket="));
        // the notice read, its dot is gone when the message tab shows again
        assertTrue(AppHost.waitFor(() -> server(ApiUrls.ARTICLE_PAGE, "bscode", "HOSPITAL").contains("\"bsIsRead\":1")));
        assertEquals(View.INVISIBLE, warn(mainOnTab(R.id.tab_message, 1, "医院公告"), "医院公告"));

        MessageCentreActivity centre = Robolectric.buildActivity(MessageCentreActivity.class,
                new Intent(main, MessageCentreActivity.class)).setup().get();
        ListView all = (ListView) centre.findViewById(R.id.list_messages);
        assertTrue(AppHost.waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 4));
        TextView first = (TextView) all.getAdapter().getView(0, null, all).findViewById(R.id.tv_msgcontent);
        assertEquals(report, first.getText().toString());
        assertEquals(Color.parseColor("#d2d2d2"), first.getCurrentTextColor());
    }

    @Test
    public void aReminderOfADeletedReportOpensNothing() throws Exception {
        AppHost.signIn();
        MainActivity main = mainOnTab(R.id.tab_message, 1, "提醒");
        Intent fromCategory = new Intent(main, MessageBaseActivity.class).putExtra("categoryId", 1)
                .putExtra("categoryCode", "REMIND").putExtra("lable", "提醒");
        MessageBaseActivity messages = Robolectric.buildActivity(MessageBaseActivity.class, fromCategory).setup().get();
        ListView list = ((PullToRefreshListView) messages.findViewById(R.id.listView)).getRefreshableView();
        String deleted = "李明的放射科检查报告已出，点击查看报告。";
        assertTrue(AppHost.waitFor(() -> listTexts(list).contains(deleted)));
        int row = position(list, deleted);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        assertEquals("该报告已删除", AppHost.latestToast());
        assertNull(shadowOf(messages).getNextStartedActivity());
    }

    @Test
    public void aHealthArticleReadFromTheMessagesStaysRead() throws Exception {
        AppHost.signIn();
        MainActivity main = mainOnTab(R.id.tab_message, 1, "健康资讯");
        MessageBaseActivity messages = openCategory(main, "健康资讯", MessageBaseActivity.class);
        ListView list = ((PullToRefreshListView) messages.findViewById(R.id.listView)).getRefreshableView();
        String title = "夏季高温，谨防中暑";
        assertTrue(AppHost.waitFor(() -> listTexts(list).contains(title)));
        assertTrue(listTexts(list).contains(minutes(1717459200000L, "yyyy-MM-dd HH:mm")));
        assertEquals(Color.parseColor("#666666"), contentColor(list, title));

        int row = position(list, title);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        follow(messages, InfoMessageDetailActivity.class);
        MessageBaseActivity again = Robolectric.buildActivity(MessageBaseActivity.class, messages.getIntent()).setup().get();
        ListView reloaded = ((PullToRefreshListView) again.findViewById(R.id.listView)).getRefreshableView();
        assertTrue(AppHost.waitFor(() -> listTexts(reloaded).contains(title)
                && contentColor(reloaded, title) == Color.parseColor("#999999")));
    }

    @Test
    public void showsWhenEachReminderWasSent() throws Exception {
        AppHost.signIn();
        long now = System.currentTimeMillis();
        JsonObject sent = new JsonObject();
        sent.addProperty("id", 305);
        sent.addProperty("uid", 10001);
        sent.addProperty("riid", 1);
        sent.addProperty("mriid", 1);
        sent.addProperty("state", 0);
        sent.addProperty("sendtime", now);
        sent.addProperty("msgcontent", "请于今日按时就诊。");
        AppHost.serverData().getAsJsonArray("messages").add(sent);
        String today = "今天 " + minutes(now, "HH:mm");
        MainActivity main = mainOnTab(R.id.tab_message, 1, today);

        MessageBaseActivity messages = openCategory(main, "提醒", MessageBaseActivity.class);
        ListView list = ((PullToRefreshListView) messages.findViewById(R.id.listView)).getRefreshableView();
        assertTrue(AppHost.waitFor(() -> listTexts(list).containsAll(Arrays.asList(
                today, "请于今日按时就诊。", minutes(1717718400000L, "yyyy-MM-dd HH:mm")))));
    }

    // ---- 65 health news

    @Test
    public void readsRatesCollectsAndSharesAnArticle() throws Exception {
        AppHost.signIn();
        InfoMessageDetailActivity detail = openArticle("夏季高温，谨防中暑");
        TextView reads = (TextView) detail.findViewById(R.id.bsreadcount);
        assertTrue(AppHost.waitFor(() -> "1521".contentEquals(reads.getText())));
        assertEquals("夏季高温，谨防中暑", ((TextView) detail.findViewById(R.id.bstitle)).getText().toString());

        detail.findViewById(R.id.zan_layout).performClick();
        TextView agrees = (TextView) detail.findViewById(R.id.zan_text);
        assertTrue(AppHost.waitFor(() -> "37".contentEquals(agrees.getText())));
        assertEquals("点赞成功", AppHost.latestToast());
        TextView collect = (TextView) detail.findViewById(R.id.tv_complete);
        assertEquals("收藏", collect.getText().toString());
        collect.performClick();
        assertTrue(AppHost.waitFor(() -> "取消收藏".contentEquals(collect.getText())));
        detail.findViewById(R.id.share_layout).performClick();
        TextView shares = (TextView) detail.findViewById(R.id.share_text);
        assertTrue(AppHost.waitFor(() -> "13".contentEquals(shares.getText())));

        String hot = server(ApiUrls.HOT_CATALOGS, "ishot", "1", "page", "1", "rows", "8");
        assertTrue(hot.contains("\"bsCountOfAgree\":\"37\",\"bsCountOfCollection\":\"9\",\"bsCountOfShare\":\"13\","
                + "\"bsCountOfRead\":\"1521\",\"bsPublishTime\":1717459200000,\"bsIsAgreed\":\"1\",\"bsIsCollected\":\"1\""));
    }

    @Test
    public void collectingAnArticleAsksASignedOutUserToSignIn() throws Exception {
        InfoMessageDetailActivity detail = openArticle("夏季高温，谨防中暑");
        detail.findViewById(R.id.tv_complete).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server(ApiUrls.HOT_CATALOGS, "ishot", "1").contains("\"bsCountOfCollection\":\"8\""));
    }

    // ---- 66 my collected articles

    @Test
    public void removesAnArticleFromMyCollection() throws Exception {
        AppHost.signIn();
        MainActivity main = mainOnTab(R.id.tab_person, 4, "李明");
        page(main, 4).getView().findViewById(R.id.my_collect).performClick();
        MyCollectActivity collection = follow(main, MyCollectActivity.class);
        ListView list = ((PullToRefreshListView) collection.findViewById(R.id.registerhospital_listview)).getRefreshableView();
        String title = "糖尿病人的一日三餐";
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && listTexts(list).contains(title)));

        int row = position(list, title);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        MyCollectInfoDetail detail = follow(collection, MyCollectInfoDetail.class);
        TextView collect = (TextView) detail.findViewById(R.id.tv_complete);
        assertTrue(AppHost.waitFor(() -> "取消收藏".contentEquals(collect.getText())));
        collect.performClick();
        assertTrue(AppHost.waitFor(() -> "收藏".contentEquals(collect.getText())));
        assertEquals("已取消收藏", AppHost.latestToast());
        detail.findViewById(R.id.backBtn).performClick();
        answer(collection, detail);
        assertEquals(View.VISIBLE, collection.findViewById(R.id.layout_unsurpport).getVisibility());
        assertTrue(!server(ApiUrls.NEWS_PAGE).contains(title));
    }

    // ---- helpers

    /** Signs in through LoginActivity as a user does. */
    private static void signIn(String mobile, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_phone_num)).setText(mobile);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(AppHost.waitFor(login::isFinishing));
    }

    /** Opens the date picker of a button and picks the date (month from 0). */
    private static void pickDate(Activity screen, int button, int year, int month, int day) {
        screen.findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The root view of the window added last (a popup over the screen). */
    @SuppressWarnings("unchecked")
    private static View latestWindow() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        return roots.get(roots.size() - 1);
    }

    /** MainActivity on one of its tabs, once that page shows the given text. */
    private static MainActivity mainOnTab(int tab, int page, String shown) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tab).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.visibleTexts(page(main, page).getView()).contains(shown)));
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static Fragment page(MainActivity main, int page) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, page);
    }

    /** Starts the screen the given one just opened, with the intent it was opened with. */
    /** Taps a category of the message tab and follows it to the screen it opens. */
    private static <T extends Activity> T openCategory(MainActivity main, String name, Class<T> screen) {
        ListView categories = (ListView) page(main, 1).getView().findViewById(R.id.listView);
        int row = position(categories, name);
        categories.performItemClick(categories.getAdapter().getView(row, null, categories), row, row);
        return follow(main, screen);
    }

    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(screen.getSimpleName() + " not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands a finished picker's result back to the screen that started it. */
    private static void answer(Activity caller, Activity picker) throws Exception {
        assertTrue(AppHost.waitFor(picker::isFinishing));
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    /** Clicks the view (by id) in the list row that shows the text. */
    private static void clickRow(ListView list, String text, int clickable) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.visibleTexts(row).contains(text)) {
                row.findViewById(clickable).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /** Fills in AddPersonActivity through its relation, name and ID pickers. */
    private static AddPersonActivity fillInPerson(AddPersonActivity add, String relationName, String realName,
                                                  String idNumber) throws Exception {
        add.findViewById(R.id.ll_relation).performClick();
        ChooseRelationActivity relation = follow(add, ChooseRelationActivity.class);
        clickRow((ListView) relation.findViewById(R.id.list_departments), relationName, R.id.ll_childDepartment);
        answer(add, relation);
        add.findViewById(R.id.ll_name).performClick();
        InputNameActivity name = follow(add, InputNameActivity.class);
        ((EditText) name.findViewById(R.id.edit_name)).setText(realName);
        name.findViewById(R.id.tv_complete).performClick();
        answer(add, name);
        add.findViewById(R.id.ll_SFZNum).performClick();
        InputSFZNumActivity cid = follow(add, InputSFZNumActivity.class);
        ((EditText) cid.findViewById(R.id.edt_sfzNum)).setText(idNumber);
        cid.findViewById(R.id.tv_complete).performClick();
        answer(add, cid);
        return add;
    }

    /** The health-news page of MainActivity, then the detail of one of its articles. */
    private static InfoMessageDetailActivity openArticle(String title) throws Exception {
        MainActivity main = mainOnTab(R.id.tab_discover, 3, title);
        ListView list = ((PullToRefreshListView) page(main, 3).getView()
                .findViewById(R.id.registerhospital_listview)).getRefreshableView();
        int row = position(list, title);
        // the list keeps its articles a moment after showing them (800 ms)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        return follow(main, InfoMessageDetailActivity.class);
    }

    /** The family-member list of the personal centre, then the profile of one member. */
    private static FriendInfoActivity openFriendInfo(String member) throws Exception {
        AppHost.signIn();
        MainActivity main = mainOnTab(R.id.tab_person, 4, "李明");
        page(main, 4).getView().findViewById(R.id.my_familymember).performClick();
        FamilyMemberActivity members = follow(main, FamilyMemberActivity.class);
        ListView list = (ListView) members.findViewById(R.id.list_friends);
        int position = rowTexts(list).indexOf(member);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        return follow(members, FriendInfoActivity.class);
    }

    private static void longPress(ListView list, String member) {
        int position = rowTexts(list).indexOf(member);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
                position, list.getAdapter().getItemId(position));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Every text of every row of a list. */
    private static List<String> listTexts(ListView list) {
        List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(AppHost.visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** The adapter position of the list row that shows the text. */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.visibleTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /** The colour of a message row's text (unread #666666, read #999999). */
    private static int contentColor(ListView list, String text) {
        View row = list.getAdapter().getView(position(list, text), null, list);
        return ((TextView) row.findViewById(R.id.tv_content_desc)).getCurrentTextColor();
    }

    /** The visibility of the unread dot of a message category's row on the message tab. */
    private static int warn(MainActivity main, String name) {
        ListView categories = (ListView) page(main, 1).getView().findViewById(R.id.listView);
        int row = position(categories, name);
        return categories.getAdapter().getView(row, null, categories).findViewById(R.id.ic_warn).getVisibility();
    }

    /** The first text of each row of a list. */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = AppHost.visibleTexts(list.getAdapter().getView(i, null, list));
            texts.add(row.isEmpty() ? "" : row.get(0));
        }
        return texts;
    }

    /** A time (ms) in the given form of the device's time zone. */
    private static String minutes(long time, String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date(time));
    }

    /** What the server keeps as the signed-in account's family (getAllRelativeInfoUrl). */
    private static String serverFamily() throws Exception {
        return server(ApiUrls.getAllRelativeInfoUrl);
    }

    /** The server's reply to a request of the signed-in account (or of nobody) with these parameters. */
    private static String server(String url, String... params) throws Exception {
        com.jalvirix.entities.UserAccount user = StatefulEntityDao.findOneActive(RuntimeEnvironment.getApplication());
        okhttp3.FormBody.Builder form = new okhttp3.FormBody.Builder()
                .add("uid", user != null ? user.getUid() : "-1").add("ticket", user != null ? user.getToken() : "-1");
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(form.build()).build();
        return new okhttp3.OkHttpClient().newCall(request).execute().body().string();
    }
}
