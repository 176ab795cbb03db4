package com.jalvirix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.activity.intro.DoctorIntroductionWebActivity;
import com.jalvirix.ui.activity.user.AdDetailInfoActivity;
import com.jalvirix.ui.activity.user.BookingRegisterOkActivity;
import com.jalvirix.ui.activity.user.ChooseArea;
import com.jalvirix.ui.activity.user.ChooseArea2;
import com.jalvirix.ui.activity.user.ChooseDepartmentActivity;
import com.jalvirix.ui.activity.user.ChooseHospitalActivity;
import com.jalvirix.ui.activity.user.DoctorGoodSkillActivity;
import com.jalvirix.ui.activity.user.DoctorIntroductionActivity;
import com.jalvirix.ui.activity.user.HospitalDepartmentActivity;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.jalvirix.ui.activity.user.MyAttentionActivity;
import com.jalvirix.ui.activity.user.SelectiPatientToRealName2Activity;
import com.jalvirix.ui.activity.user.registration.CommentListActivity;
import com.jalvirix.ui.activity.user.registration.DoctorActivity;
import com.jalvirix.ui.activity.user.registration.DoctorDetailActivity;
import com.jalvirix.ui.activity.user.registration.MyRegisterDetailActivity;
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

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hospital jobs: choosing a city and a hospital, the home page's banner and introductions,
 * departments, doctors with their schedules and reviews, and followed doctors.
 */
@RunWith(RobolectricTestRunner.class)
public class HospitalJobsTest {

    private static final List<ActivityController<?>> opened = new java.util.ArrayList<ActivityController<?>>();

    @Before
    public void startServer() throws Exception {
        AppHost.startServer();
        // The holder is a process-wide singleton, so the hospital chosen in one test would
        // otherwise still be set when the next test starts.
        HospitalHolder.getInstance().hospital = null;
    }

    @After
    public void stopServer() {
        // Screens close as the app would, so none stays registered with CallbackDispatcher.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
        AppHost.stopServer();
        // These static coordinates also outlive a test. Zeroing them keeps one test's position
        // from reaching the next.
        LocationClient.longitude = 0;
        LocationClient.latitude = 0;
    }

    // ---- 3 choose city / area

    @Test
    public void areaPickerChoosesAProvinceThenACity() throws Exception {
        AppHost.signIn();
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.switch_hospital).performClick();
        Intent chooseIntent = next(main, ChooseHospitalActivity.class);
        ChooseHospitalActivity chooser = open(ChooseHospitalActivity.class, chooseIntent);
        ListView hospitals = (ListView) chooser.findViewById(R.id.hospital_listview);
        assertTrue(AppHost.waitFor(() -> rowTexts(hospitals).contains("示例市人民医院")));

        chooser.findViewById(R.id.hospital_location).performClick();
        Intent areaIntent = next(chooser, ChooseArea.class);
        ChooseArea provinces = open(ChooseArea.class, areaIntent);
        ListView provinceList = (ListView) provinces.findViewById(R.id.area_listview);
        clickRow(provinceList, "江西省");

        Intent cityIntent = next(provinces, ChooseArea2.class);
        assertEquals(360000, cityIntent.getIntExtra("areaid", -1));
        ChooseArea2 cities = open(ChooseArea2.class, cityIntent);
        ListView cityList = (ListView) cities.findViewById(R.id.area_listview);
        assertTrue(AppHost.waitFor(() -> rowTexts(cityList).contains("九江市")));
        assertEquals("[南昌市, 九江市, 赣州市, 上饶市]", rowTexts(cityList).toString());
        clickRow(cityList, "九江市");

        assertTrue(cities.isFinishing());
        Intent picked = shadowOf(cities).getResultIntent();
        assertEquals(360400, picked.getIntExtra("areaid", -1));
        // Robolectric does not carry a finished screen's result back to its caller, so the test
        // hands each result up one level itself: cities to provinces here, then provinces to the
        // chooser. The provinces screen only finishes once it has the city result.
        shadowOf(provinces).receiveResult(cityIntent, shadowOf(cities).getResultCode(), picked);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(provinces.isFinishing());
        shadowOf(chooser).receiveResult(areaIntent, shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("九江市", ((TextView) chooser.findViewById(R.id.hospital_location)).getText().toString());
        // only the chosen city's hospitals
        assertTrue(AppHost.waitFor(() -> rowTexts(hospitals).contains("九江市示例医院")
                && !rowTexts(hospitals).contains("示例市人民医院")));

        // a city without hospitals shows 暂未开通; choosing a city with hospitals lists them again
        shadowOf(chooser).receiveResult(areaIntent, Activity.RESULT_OK,
                new Intent().putExtra("areaid", 360700).putExtra("choosecity", "赣州市"));
        assertTrue(AppHost.waitFor(() -> chooser.findViewById(R.id.layout_unsurpport).isShown()));
        // Reuses the result the provinces screen returned earlier to switch back to 九江市.
        shadowOf(chooser).receiveResult(areaIntent, Activity.RESULT_OK, shadowOf(provinces).getResultIntent());
        assertTrue(AppHost.waitFor(() -> hospitals.isShown() && rowTexts(hospitals).contains("九江市示例医院")));
    }

    // ---- 4 switch / choose hospital

    @Test
    public void switchingHospitalShowsTheChosenHospitalsServicesAtHome() throws Exception {
        AppHost.signIn();
        MainActivity main = open(MainActivity.class, null);
        switchTo(main, "示例市儿童医院");
        // The tile turning enabled is the sign that the chosen hospital's services have loaded.
        assertTrue(AppHost.waitFor(() -> tile(main, "预约挂号") != null && tile(main, "预约挂号").isEnabled()));
        assertEquals("H3601003", HospitalHolder.getInstance().hospital.code);
        assertEquals("示例市儿童医院", ((TextView) main.findViewById(R.id.title)).getText().toString());
        // Only the services this hospital offers; 取号候诊 is offered but not open yet, and says so.
        assertEquals("[医院科室, 医院简介, 当日挂号, 预约挂号, 取号候诊, 暂未开通, 报告查询, 门诊交费]", homePage(main).toString());
        assertFalse(tile(main, "取号候诊").isEnabled());
    }

    @Test
    public void switchingHospitalWhenSignedOutAsksToSignInFirst() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.switch_hospital).performClick();
        Intent started;
        // Screens started before the login screen are skipped, but none may be the hospital
        // chooser. A null means login never started, because nothing here waits.
        do {
            started = shadowOf(main).getNextStartedActivity();
            assertNotNull(started);
            assertFalse(ChooseHospitalActivity.class.getName().equals(started.getComponent().getClassName()));
        } while (!LoginActivity.class.getName().equals(started.getComponent().getClassName()));
    }

    // ---- 7 open a banner ad and share it

    @Test
    public void bannerOpensItsArticleWhoseShareIsCounted() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        ViewPager banner = (ViewPager) main.findViewById(R.id.pager_banner);
        // Banner pages are tagged with their position. Page 0 exists only once the banner data has
        // loaded.
        assertTrue(AppHost.waitFor(() -> banner.findViewWithTag(0) != null));
        banner.findViewWithTag(0).performClick();

        Intent adIntent = next(main, AdDetailInfoActivity.class);
        assertEquals("201", adIntent.getStringExtra("pid"));
        AdDetailInfoActivity ad = open(AdDetailInfoActivity.class, adIntent);
        assertTrue(shadowOf((WebView) ad.findViewById(R.id.webview_adsinfo)).getLastLoadedUrl().endsWith("/html/banner/201.html"));
        TextView shares = (TextView) ad.findViewById(R.id.share_text);
        assertTrue(AppHost.waitFor(() -> "0".contentEquals(shares.getText())));

        ad.findViewById(R.id.share_layout).performClick();
        assertTrue(AppHost.waitFor(() -> "1".contentEquals(shares.getText())));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.wechat).performClick();
        // The share sheet is a chooser intent with no component, so any started screen is
        // accepted.
        Intent sheet = next(ad, null);
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        assertTrue(((Intent) sheet.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("201.html"));
        // Advances the main looper's clock by 300 ms, so work posted with a delay up to then runs
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("分享成功", AppHost.latestToast());

        // The count stays on the server: the banner, fetched again, carries it.
        MainActivity again = open(MainActivity.class, null);
        ViewPager banner2 = (ViewPager) again.findViewById(R.id.pager_banner);
        assertTrue(AppHost.waitFor(() -> banner2.findViewWithTag(0) != null));
        // The same intent opens the article again, and the count shown is fetched from the server
        // anew.
        AdDetailInfoActivity ad2 = open(AdDetailInfoActivity.class, adIntent);
        TextView shares2 = (TextView) ad2.findViewById(R.id.share_text);
        assertTrue(AppHost.waitFor(() -> "1".contentEquals(shares2.getText())));
    }

    // ---- 8 department / expert introduction pages

    @Test
    public void introductionTilesOpenTheHospitalsIntroductionPages() throws Exception {
        MainActivity main = home();
        tile(main, "科室介绍").performClick();
        Intent dept = next(main, DoctorIntroductionWebActivity.class);
        DoctorIntroductionWebActivity page = open(DoctorIntroductionWebActivity.class, dept);
        assertTrue(texts(page).contains("科室介绍"));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl()
                .endsWith("/html/deptintro/H3601001/index.html"));

        tile(main, "专家介绍").performClick();
        Intent experts = next(main, DoctorIntroductionWebActivity.class);
        DoctorIntroductionWebActivity page2 = open(DoctorIntroductionWebActivity.class, experts);
        assertTrue(texts(page2).contains("专家介绍"));
        assertTrue(shadowOf((WebView) page2.findViewById(R.id.webView)).getLastLoadedUrl()
                .endsWith("/html/doctorintro/H3601001/index.html"));
    }

    // ---- 9 hospital introduction; navigate

    @Test
    public void hospitalIntroductionShowsTheHospitalAndNavigationOpensAMap() throws Exception {
        MainActivity main = home();
        tile(main, "医院简介").performClick();
        HospitalDepartmentActivity intro = open(HospitalDepartmentActivity.class,
                next(main, HospitalDepartmentActivity.class));
        assertTrue(AppHost.waitFor(() -> texts(intro).contains("示例市人民医院")));
        List<String> shown = texts(intro);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("医院简介", "三级甲等", "0791-86895114",
                "南昌市东湖区爱国路152号")));
        assertTrue(shown.toString(), String.join("", shown).contains("始建于1952年"));

        // the phone row dials once the call is allowed
        intro.findViewById(R.id.tel_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // Robolectric only records the permission request. The test grants the permission and
        // delivers the answer itself, reusing the recorded requestCode so the screen recognises it
        // as its own request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = next(intro, null);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0791-86895114", dial.getDataString());

        tile(main, "医院科室").performClick();
        HospitalDepartmentActivity departments = open(HospitalDepartmentActivity.class,
                next(main, HospitalDepartmentActivity.class));
        ListView list = (ListView) departments.findViewById(R.id.list_department);
        assertTrue(AppHost.waitFor(() -> rowTexts(list).size() == 4));
        assertEquals("[内科, 外科, 儿科, 五官科]", rowTexts(list).toString());
        assertTrue(texts(departments).contains("医院科室"));

        tile(main, "医院导航").performClick();
        Intent map = next(main, null);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:28.6896,115.9130", map.getDataString());
    }

    @Test
    public void navigationWithoutAMapAppSaysSo() throws Exception {
        MainActivity main = home();
        // With checkActivities on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException. That is what sends the geo intent to the not-found toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tile(main, "医院导航").performClick();
        assertEquals(main.getString(R.string.navigated_app_not_found), AppHost.latestToast());
    }

    // ---- 10 pick a department for booking

    @Test
    public void bookingListsTheHospitalsDepartmentsAndTheChosenOnesDoctors() throws Exception {
        MainActivity main = home();
        DoctorActivity doctors = doctorList(main, "预约挂号");
        ListView list = (ListView) doctors.findViewById(R.id.list_doctors);
        assertTrue(AppHost.waitFor(() -> rowTexts(list).contains("张卫东")));
        assertEquals("心血管内科", ((TextView) doctors.findViewById(R.id.title)).getText().toString());

        // The server remembers the department: the next visit offers it as the last one.
        tile(main, "预约挂号").performClick();
        ChooseDepartmentActivity departments = open(ChooseDepartmentActivity.class,
                next(main, ChooseDepartmentActivity.class));
        assertTrue(AppHost.waitFor(() -> departments.findViewById(R.id.layout_last).getVisibility() == View.VISIBLE));
        assertEquals("心血管内科", ((TextView) departments.findViewById(R.id.tv_last_hos)).getText().toString());

        // A top department without sub-departments opens its doctors; one with them lists them.
        ListView tops = (ListView) departments.findViewById(R.id.department_listview_1);
        ListView subs = (ListView) departments.findViewById(R.id.department_listview_2);
        clickRow(tops, "儿科");
        assertEquals(4, next(departments, DoctorActivity.class).getLongExtra("department_id", -1));
        clickRow(tops, "五官科");
        assertEquals(View.VISIBLE, subs.getVisibility());
        assertEquals("[眼科]", rowTexts(subs).toString());
        // The 儿科 intent was already taken by next(), so anything still queued here would come from
        // tapping 五官科, which should only open its sub-list.
        assertNull(shadowOf(departments).getNextStartedActivity());
    }

    @Test
    public void sameDayRegistrationListsOnlyDoctorsWorkingToday() throws Exception {
        MainActivity main = home();
        DoctorActivity doctors = doctorList(main, "当日挂号");
        ListView list = (ListView) doctors.findViewById(R.id.list_doctors);
        // The result depends on the machine's date. Per the schedule below, 张卫东 works only Monday
        // and Wednesday, so on other days the empty view is expected instead.
        DayOfWeek today = LocalDate.now().getDayOfWeek();
        if (today == DayOfWeek.MONDAY || today == DayOfWeek.WEDNESDAY) {
            assertTrue(AppHost.waitFor(() -> rowTexts(list).contains("张卫东")));
        } else {
            TextView empty = (TextView) doctors.findViewById(R.id.tv_empty);
            assertTrue(AppHost.waitFor(() -> empty.getVisibility() == View.VISIBLE));
            assertTrue(rowTexts(list).isEmpty());
        }
    }

    // ---- 11 doctor detail, schedule, time slots, specialty, introduction, reviews; 12 booking an afternoon slot

    @Test
    public void doctorDetailShowsScheduleSlotsAndReviews() throws Exception {
        MainActivity main = home();
        DoctorDetailActivity detail = doctorDetail(main, "张卫东");
        assertTrue(AppHost.waitFor(() -> texts(detail).contains("张卫东")));
        List<String> shown = texts(detail);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("主任医师", "示例市人民医院,心血管内科",
                "冠心病、高血压及心律失常的诊治", "关注 1", "评价（2）", "预约 1286")));
        // Monday morning and Wednesday afternoon, each once in the coming week.
        ListView schedules = (ListView) detail.findViewById(R.id.list_schedule);
        assertEquals(2, schedules.getAdapter().getCount());
        assertTrue(rowTexts(schedules).containsAll(java.util.Arrays.asList("上午", "下午", "预约")));

        // The order of the two schedule rows is not fixed, so the afternoon row is found by its
        // text.
        int afternoon = AppHost.visibleTexts(rowView(schedules, 0)).contains("下午") ? 0 : 1;
        rowView(schedules, afternoon).findViewById(R.id.tv_schedule_order).performClick();
        ListView slots = (ListView) detail.findViewById(R.id.list_drawer);
        // The slot drawer is filled only after the schedule row is tapped, and it loads
        // asynchronously.
        assertTrue(AppHost.waitFor(() -> slots.getVisibility() == View.VISIBLE && slots.getAdapter() != null));
        String firstSlot = rowTexts(slots).get(0);
        clickRow(slots, firstSlot);
        Intent booking = next(detail, BookingRegisterOkActivity.class);
        String[] params = booking.getStringArrayExtra("params");
        assertEquals("1001", params[2]);
        assertEquals("张卫东", params[11]);
        assertTrue(booking.getStringExtra("scheduleId").startsWith("D1001-"));

        detail.findViewById(R.id.tv_specialty_desc).performClick();
        DoctorGoodSkillActivity skill = open(DoctorGoodSkillActivity.class,
                next(detail, DoctorGoodSkillActivity.class));
        assertTrue(texts(skill).contains("冠心病、高血压及心律失常的诊治"));
        detail.findViewById(R.id.tv_intro_more).performClick();
        DoctorIntroductionActivity intro = open(DoctorIntroductionActivity.class,
                next(detail, DoctorIntroductionActivity.class));
        assertTrue(String.join("", texts(intro)).contains("冠心病介入诊疗"));

        detail.findViewById(R.id.tv_value_more).performClick();
        CommentListActivity reviews = open(CommentListActivity.class,
                next(detail, CommentListActivity.class));
        ListView reviewList = (ListView) reviews.findViewById(android.R.id.list);
        assertTrue(AppHost.waitFor(() -> rowTexts(reviewList).contains("张主任看得很仔细，调整用药后血压稳定多了。")));
        // The anonymous reviewer's name is masked; 服务态度 4 and 5 stars are both good, 治疗效果 3 is not.
        assertTrue(rowTexts(reviewList).toString(), rowTexts(reviewList).containsAll(java.util.Arrays.asList("赵敏", "王**")));
        assertEquals("100", ((TextView) reviews.findViewById(R.id.tv_service_value)).getText().toString());
        assertEquals("50", ((TextView) reviews.findViewById(R.id.tv_treament_value)).getText().toString());

        // the afternoon slot the schedule offered books for 李明
        BookingRegisterOkActivity confirm = open(BookingRegisterOkActivity.class, booking);
        confirm.findViewById(R.id.layout_name).performClick();
        Intent pick = next(confirm, SelectiPatientToRealName2Activity.class);
        SelectiPatientToRealName2Activity patients = open(SelectiPatientToRealName2Activity.class, pick);
        clickRow((ListView) patients.findViewById(R.id.list_friends), "李明");
        // The picked patient reaches the confirm screen only through this hand-delivered result,
        // which must arrive before confirming.
        shadowOf(confirm).receiveResult(pick, Activity.RESULT_OK, shadowOf(patients).getResultIntent());
        confirm.findViewById(R.id.btn_confirm).performClick();
        MyRegisterDetailActivity booked = open(MyRegisterDetailActivity.class, next(confirm, MyRegisterDetailActivity.class));
        // The booked time is params[6] followed by the afternoon slot's period and hours.
        assertEquals(params[6] + " 下午14:00-15:00", ((TextView) booked.findViewById(R.id.tv_time)).getText().toString());
    }

    // ---- 63 followed doctors

    @Test
    public void followedDoctorIsListedUntilUnfollowed() throws Exception {
        MainActivity main = home();
        DoctorDetailActivity detail = doctorDetail(main, "张卫东");
        assertTrue(AppHost.waitFor(() -> texts(detail).contains("关注 1")));
        detail.findViewById(R.id.tv_attention).performClick();
        assertTrue(AppHost.waitFor(() -> texts(detail).contains("关注 2")));
        assertEquals("关注成功", AppHost.latestToast());

        main.findViewById(R.id.tab_person).performClick();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The test takes position 4 as the page that tab_person shows, and position 0 as the home
        // page.
        Fragment person = (Fragment) pager.getAdapter().instantiateItem(pager, 4);
        assertTrue(AppHost.waitFor(() -> person.getView() != null));
        person.getView().findViewById(R.id.my_attention).performClick();
        MyAttentionActivity attention = open(MyAttentionActivity.class,
                next(main, MyAttentionActivity.class));
        ListView followed = (ListView) attention.findViewById(R.id.registerhospital_listview)
                .findViewById(android.R.id.list);
        assertTrue(AppHost.waitFor(() -> rowTexts(followed).contains("张卫东")));
        assertTrue(rowTexts(followed).containsAll(java.util.Arrays.asList("示例市人民医院", "心血管内科")));

        clickRow(followed, "张卫东");
        DoctorDetailActivity again = open(DoctorDetailActivity.class,
                next(attention, DoctorDetailActivity.class));
        // Opened from the followed list, the page shows 已关注. Tapping it again unfollows, and the
        // count drops back from 2 to 1.
        assertTrue(AppHost.waitFor(() -> texts(again).contains("已关注")));
        again.findViewById(R.id.tv_attention).performClick();
        assertTrue(AppHost.waitFor(() -> texts(again).contains("关注 1")));
        // The attention list refreshes while it stays open, and an empty list shows
        // layout_unsurpport.
        assertTrue(AppHost.waitFor(() -> !rowTexts(followed).contains("张卫东")));
        assertEquals(View.VISIBLE, attention.findViewById(R.id.layout_unsurpport).getVisibility());
    }

    // ---- helpers

    /** Signed in, with 示例市人民医院 chosen through the switch, whose home page has loaded its services. */
    private static MainActivity home() throws Exception {
        AppHost.signIn();
        MainActivity main = open(MainActivity.class, null);
        switchTo(main, "示例市人民医院");
        // switchTo returns before home reloads, so this waits for both the new hospital code and
        // an enabled service tile.
        assertTrue(AppHost.waitFor(() -> HospitalHolder.getInstance().hospital != null
                && "H3601001".equals(HospitalHolder.getInstance().hospital.code)
                && tile(main, "科室介绍") != null && tile(main, "科室介绍").isEnabled()));
        // Drains everything started so far. Otherwise a later next() could return an older intent
        // for the same screen class instead of the one the test's own click started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first-start guide and what the start opened
        }
        return main;
    }

    /** Home's switch_hospital, then that hospital in the chooser, whose result goes back home. */
    private static void switchTo(MainActivity main, String hospitalName) throws Exception {
        main.findViewById(R.id.switch_hospital).performClick();
        Intent chooseIntent = next(main, ChooseHospitalActivity.class);
        // The chooser receives the switch_hospital label when opened from home.
        assertEquals(main.getString(R.string.switch_hospital), chooseIntent.getStringExtra("label"));
        ChooseHospitalActivity chooser = open(ChooseHospitalActivity.class, chooseIntent);
        clickRow((ListView) chooser.findViewById(R.id.hospital_listview), hospitalName);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(main).receiveResult(chooseIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The doctor's detail page, opened from the 预约挂号 doctor list. */
    private static DoctorDetailActivity doctorDetail(MainActivity main, String doctor) throws Exception {
        DoctorActivity doctors = doctorList(main, "预约挂号");
        ListView list = (ListView) doctors.findViewById(R.id.list_doctors);
        assertTrue(AppHost.waitFor(() -> rowTexts(list).contains(doctor)));
        clickRow(list, doctor);
        return open(DoctorDetailActivity.class, next(doctors, DoctorDetailActivity.class));
    }

    /** From the home tile (预约挂号 or 当日挂号) through the departments to 心血管内科's doctors. */
    private static DoctorActivity doctorList(MainActivity main, String tileName) throws Exception {
        tile(main, tileName).performClick();
        Intent intent = next(main, ChooseDepartmentActivity.class);
        // The department chooser carries the tile name as its label, so the same path serves 预约挂号
        // and 当日挂号.
        assertEquals(tileName, intent.getStringExtra("label"));
        ChooseDepartmentActivity departments = open(ChooseDepartmentActivity.class, intent);
        ListView tops = (ListView) departments.findViewById(R.id.department_listview_1);
        ListView subs = (ListView) departments.findViewById(R.id.department_listview_2);
        // Both lists load asynchronously. The sub-list already shows 内科's children before anything
        // is tapped.
        assertTrue(AppHost.waitFor(() -> rowTexts(tops).size() == 4 && rowTexts(subs).contains("心血管内科")));
        assertEquals("[内科, 外科, 儿科, 五官科]", rowTexts(tops).toString());
        assertEquals("[心血管内科, 消化内科]", rowTexts(subs).toString());
        clickRow(subs, "心血管内科");
        Intent doctors = next(departments, DoctorActivity.class);
        assertEquals(11, doctors.getLongExtra("department_id", -1));
        return open(DoctorActivity.class, doctors);
    }

    /** Starts the screen as Android does, with the intent its caller passed. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The next screen the activity started, skipping others; any screen when cls is null. */
    private static Intent next(Activity activity, Class<?> cls) throws Exception {
        // A lambda can only capture effectively final locals, so the match is passed out through a
        // one-element array. It is non-null whenever the assertion passed.
        final Intent[] found = new Intent[1];
        assertTrue("no " + cls, AppHost.waitFor(() -> {
            Intent intent;
            // Each poll drains the started-activity queue, and intents for other screens are
            // dropped for good. A later next() call can therefore never return an intent that an
            // earlier call skipped over.
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                // && binds tighter than ||, so a null cls matches every intent, including ones
                // with no component such as ACTION_CHOOSER or ACTION_DIAL, while a given cls
                // matches only intents that name that class.
                if (cls == null || intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    private static List<String> texts(Activity activity) {
        return AppHost.visibleTexts(activity.getWindow().getDecorView());
    }

    private static List<String> homePage(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        return AppHost.visibleTexts(fragment.getView().findViewById(R.id.main_gridView));
    }

    /** The home page's service tile of that name. */
    private static View tile(MainActivity main, String name) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        // The home fragment may not have a view yet. Returning null lets callers keep polling,
        // which is why they test for null before isEnabled().
        if (fragment.getView() == null) {
            return null;
        }
        ViewGroup grid = (ViewGroup) fragment.getView().findViewById(R.id.main_gridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            TextView label = (TextView) tile.findViewById(R.id.tv_hospitalName);
            // getText() returns a CharSequence that may be spanned, so String.equals against it
            // could fail where contentEquals compares the characters.
            if (label != null && name.contentEquals(label.getText())) {
                return tile.findViewById(R.id.hospital_ll);
            }
        }
        return null;
    }

    private static View rowView(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row each time. The row read here is a
        // copy and not the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of all the list's rows, headers included, as its adapter draws them. */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = new java.util.ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet yields an empty list, which keeps waitFor conditions false
        // until data arrives.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows come from the adapter, so every position is read, including those the ListView
            // has not laid out.
            View row = adapter.getView(i, null, list);
            if (row != null) {
                texts.addAll(AppHost.visibleTexts(row));
            }
        }
        return texts;
    }

    /** Taps the first row showing that text. */
    private static void clickRow(ListView list, String text) throws Exception {
        // Waiting first also guarantees the adapter is non-null by the time the loop below reads
        // it.
        assertTrue(text, AppHost.waitFor(() -> rowTexts(list).contains(text)));
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row != null && AppHost.visibleTexts(row).contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                // Runs work the click posted to the main looper, so callers can check isFinishing,
                // the result or started intents straight away.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }
}
