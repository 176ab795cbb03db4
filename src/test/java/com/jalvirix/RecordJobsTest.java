package com.jalvirix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.CaptureActivity;
import com.baidu.location.LocationClient;
import com.jalvirix.db.HealthyDocExceptionReportDao;
import com.jalvirix.entities.HealthyDocExceptionReport;
import com.jalvirix.ui.activity.records.ImagePagerActivity;
import com.jalvirix.ui.activity.records.MedicalDetailActivity;
import com.jalvirix.ui.activity.records.ObtainRecordActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.ui.activity.records.AnalyzeReportActivity;
import com.jalvirix.ui.activity.records.AutoPickActivity;
import com.jalvirix.ui.activity.records.AutoPrintActivity;
import com.jalvirix.ui.activity.user.InstructionsActivity;
import com.jalvirix.ui.activity.records.UpLoadMedicaRecordActivity;
import com.jalvirix.ui.activity.records.UploadProgressActivity;
import com.jalvirix.ui.gallery.activity.GalleryActivity;
import com.jalvirix.ui.activity.records.PrintReportActivity;
import com.jalvirix.ui.activity.user.ChooseHospitalActivity;
import com.jalvirix.ui.activity.user.ChooseReportTypeActivity;
import com.jalvirix.ui.activity.user.MedicalInfoActivity;
import com.jalvirix.ui.activity.user.ExceptionIndexActivity;
import com.jalvirix.ui.activity.user.ExceptionIndicatorActivity;
import com.jalvirix.ui.activity.user.ExceptionReportActivity;
import com.jalvirix.ui.activity.user.FullScreenPictureActivity;
import com.jalvirix.ui.activity.user.ReportDetailsActivity;
import com.jalvirix.ui.activity.user.QueryTypeActivity;
import com.jalvirix.ui.activity.records.MedicalActivity;
import com.jalvirix.ui.activity.user.deposit.ChoosePatientActivity;
import com.jalvirix.ui.activity.records.ObtainRecordResultActivity;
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
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reports and medical records: scanning a report code, querying reports, report details and
 * indicators, a member's records, editing, uploading, viewing and printing them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    @Before
    public void signIn() throws Exception {
        AppHost.startServer();
        AppHost.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        // Closes this test's screens, so their listeners leave the app's dispatcher.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("closing " + opened.get(i).get() + ": " + e);
            }
        }
        LocationClient.latitude = 0;
        LocationClient.longitude = 0;
        AppHost.stopServer();
    }

    /** Job 5, refused: a user who denies the camera gets no scanner. */
    @Test
    public void theScanButtonOpensNoScannerWhenTheCameraIsDenied() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.btn_scan).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            assertFalse(i.getComponent() != null && CaptureActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    /** Job 5: the scan button reads a report's QR code, shows its picture and saves it to a member. */
    @Test
    public void scanningAReportQrCodeShowsItAndSavesItToAMember() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.btn_scan).performClick();
        Intent scan = started(main, CaptureActivity.class);
        Intent code = scanned(scan, "JXRM9005A7");
        assertEquals("2", code.getStringExtra("CODE_TYPE"));
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, code);

        Intent obtaining = started(main, ObtainRecordResultActivity.class);
        ObtainRecordResultActivity result = open(ObtainRecordResultActivity.class, obtaining);
        Intent pager = startedLater(result, ImagePagerActivity.class);
        assertEquals(1, pager.getIntExtra("from_type", 0));
        assertTrue(pager.getStringArrayExtra("image_urls")[0].endsWith("mraid=90051"));

        ImagePagerActivity images = open(ImagePagerActivity.class, pager);
        assertEquals("示例市人民医院", text(images, R.id.title));
        assertEquals("1/1", text(images, R.id.indicator));

        images.findViewById(R.id.tv_save_report).performClick();
        Intent choose = started(images, ChoosePatientActivity.class);
        ChoosePatientActivity patients = open(ChoosePatientActivity.class, choose);
        clickListItem(patients, R.id.list_friends, "李明");
        shadowOf(images).receiveResult(choose, Activity.RESULT_OK, shadowOf(patients).getResultIntent());

        Intent records = startedLater(images, MedicalActivity.class);
        assertEquals("1", records.getStringExtra("rid"));
        assertTrue(images.isFinishing());
        MedicalActivity medical = open(MedicalActivity.class, records);
        boolean ok = waitFor(() -> AppHost.visibleTexts(medical.getWindow().getDecorView()).contains("放射科")
                && AppHost.visibleTexts(medical.getWindow().getDecorView()).contains("2024-06-12 09:40:00"));
        System.out.println("[MedicalActivity] " + AppHost.visibleTexts(medical.getWindow().getDecorView()));
        assertTrue(ok);
    }

    /** Job 40: a report found by the mobile the hospital holds, with the code sent to it by SMS. */
    @Test
    public void queryingReportsByMobileNeedsTheSmsCodeAndOpensTheReport() throws Exception {
        MainActivity main = home();
        clickGrid(main, "报告查询");
        Intent query = started(main, QueryTypeActivity.class);
        QueryTypeActivity types = open(QueryTypeActivity.class, query);
        assertTrue(waitFor(() -> AppHost.visibleTexts(types.findViewById(R.id.container)).contains("检验科")));
        types.findViewById(R.id.layout_search).performClick();

        Intent byMobile = started(types, ObtainRecordActivity.class);
        assertEquals("手机号查报告", byMobile.getStringExtra("label"));
        ObtainRecordActivity form = open(ObtainRecordActivity.class, byMobile);
        form.findViewById(R.id.layout_name).performClick();
        clickListItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), "王芳");
        assertEquals("13807910003", text(form, R.id.edt_phone));
        form.findViewById(R.id.tv_erification).performClick();
        assertTrue(waitFor(() -> smsCode("13807910003") != null));
        ((EditText) form.findViewById(R.id.edt_erification)).setText(smsCode("13807910003"));
        assertTrue(form.findViewById(R.id.btn_confirm).isEnabled());
        form.findViewById(R.id.btn_confirm).performClick();

        Intent obtaining = started(form, ObtainRecordResultActivity.class);
        assertEquals(2, obtaining.getIntExtra("familyId", -1));
        ObtainRecordResultActivity result = open(ObtainRecordResultActivity.class, obtaining);
        Intent detail = startedLater(result, MedicalDetailActivity.class);
        MedicalDetailActivity report = open(MedicalDetailActivity.class, detail);
        List<String> shown = AppHost.visibleTexts(report.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("06-05 07:55:00") && shown.contains("检验科") && shown.contains("示例市人民医院"));
    }

    /** Job 40: a report reminder for a member at the home page's hospital, kept by the server. */
    @Test
    public void settingAReportReminderKeepsItForTheMember() throws Exception {
        MainActivity main = home();
        clickGrid(main, "报告提醒");
        Intent remind = started(main, ObtainRecordActivity.class);
        ObtainRecordActivity form = open(ObtainRecordActivity.class, remind);
        assertEquals("报告提醒", text(form, R.id.title));
        assertEquals("13807910001", text(form, R.id.edt_phone));
        form.findViewById(R.id.layout_name).performClick();
        clickListItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), "李浩然");
        form.findViewById(R.id.btn_confirm).performClick();

        assertTrue(waitFor(() -> "设置成功，李浩然的报告出具后将短信通知13807910001".equals(AppHost.latestToast())));
        JsonObject kept = serverTable("reportreminds").get(0).getAsJsonObject();
        assertEquals("3", kept.get("riid").getAsString());
        assertEquals("H3601001", kept.get("hospitalcode").getAsString());
    }

    /** Job 40 and 5: a wrong SMS code and a barcode no report has are refused, the screen says why. */
    @Test
    public void reportQueriesRefuseAWrongSmsCodeAndAnUnknownBarcode() throws Exception {
        MainActivity main = home();
        clickGrid(main, "报告查询");
        QueryTypeActivity types = open(QueryTypeActivity.class, started(main, QueryTypeActivity.class));
        types.findViewById(R.id.layout_search).performClick();
        Intent byMobile = started(types, ObtainRecordActivity.class);
        ObtainRecordActivity form = open(ObtainRecordActivity.class, byMobile);
        form.findViewById(R.id.layout_name).performClick();
        clickListItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), "王芳");
        form.findViewById(R.id.tv_erification).performClick();
        assertTrue(waitFor(() -> smsCode("13807910003") != null));
        String wrong = smsCode("13807910003").equals("000000") ? "111111" : "000000";
        ((EditText) form.findViewById(R.id.edt_erification)).setText(wrong);
        form.findViewById(R.id.btn_confirm).performClick();
        ObtainRecordResultActivity refused = open(ObtainRecordResultActivity.class,
                started(form, ObtainRecordResultActivity.class));
        assertTrue(waitFor(() -> refused.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE));
        assertEquals("验证码错误", AppHost.latestToast());

        main.findViewById(R.id.btn_scan).performClick();
        Intent scan = started(main, CaptureActivity.class);
        scan.putExtra(CaptureActivity.EXTRA_CODE_TYPE, "1");
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, scanned(scan, "2406119999"));
        Intent byBarcode = started(main, ObtainRecordActivity.class);
        ObtainRecordActivity scanForm = open(ObtainRecordActivity.class, byBarcode);
        assertEquals("2406119999", text(scanForm, R.id.edt_barcode));
        scanForm.findViewById(R.id.layout_hospital).performClick();
        Intent pick = started(scanForm, ChooseHospitalActivity.class);
        shadowOf(scanForm).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("hid", 1));
        assertEquals("示例市人民医院", text(scanForm, R.id.edt_hospital));
        scanForm.findViewById(R.id.layout_name).performClick();
        clickListItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), "王芳");
        scanForm.findViewById(R.id.btn_confirm).performClick();
        ObtainRecordResultActivity unknown = open(ObtainRecordResultActivity.class,
                started(scanForm, ObtainRecordResultActivity.class));
        assertTrue(waitFor(() -> unknown.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE));
        assertEquals("未查询到条码号为2406119999的报告", AppHost.latestToast());
        List<String> shown = AppHost.visibleTexts(unknown.getWindow().getDecorView());
        assertTrue(shown.contains("获取病历失败，请核对信息后重试"));
        assertFalse(shown.contains("获取成功，暂无新的病历"));
    }

    /** Job 43: the family page's abnormal lists lead to a report's indicators and one indicator's explanation. */
    @Test
    public void abnormalListsOpenAReportAndExplainItsIndicators() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.tab_family).performClick();
        View family = page(main, 2);
        assertTrue(waitFor(() -> AppHost.visibleTexts(family).contains("甘油三酯")));

        family.findViewById(R.id.tv_exceptionIndex_more).performClick();
        ExceptionIndexActivity indexes = open(ExceptionIndexActivity.class, started(main, ExceptionIndexActivity.class));
        assertTrue(waitFor(() -> AppHost.visibleTexts(indexes.getWindow().getDecorView()).containsAll(
                Arrays.asList("空腹血糖", "7.2 mmol/L ↑", "3.9-6.1 mmol/L", "甘油三酯", "0.56-1.70 mmol/L"))));

        family.findViewById(R.id.tv_exceptionreport_more).performClick();
        Intent reportList = started(main, ExceptionReportActivity.class);
        assertEquals("1", reportList.getStringExtra("faimyId"));
        ExceptionReportActivity reports = open(ExceptionReportActivity.class, reportList);
        ListView rows = ((PullToRefreshListView) reports.findViewById(R.id.registerhospital_listview)).getRefreshableView();
        assertTrue(waitFor(() -> AppHost.visibleTexts(rows).contains("有2项异常指标")));
        clickListItem(rows, "有2项异常指标");

        ReportDetailsActivity detail = open(ReportDetailsActivity.class, started(reports, ReportDetailsActivity.class));
        assertTrue(waitFor(() -> AppHost.visibleTexts(detail.getWindow().getDecorView()).containsAll(
                Arrays.asList("2项异常指标", "空腹血糖", "甘油三酯", "1项正常指标", "总胆固醇"))));
        detail.findViewById(R.id.iv_smallImageUrl).performClick();
        assertTrue(started(detail, FullScreenPictureActivity.class).getStringExtra("url").endsWith("mraid=9001"));
        clickListItem(detail, R.id.listView_abnormal, "空腹血糖");

        Intent explain = started(detail, ExceptionIndicatorActivity.class);
        assertEquals("900101", explain.getStringExtra("itemid"));
        ExceptionIndicatorActivity indicator = open(ExceptionIndicatorActivity.class, explain);
        assertTrue(waitFor(() -> "3.9-6.1 mmol/L".equals(text(indicator, R.id.reference_ranges))));
        assertEquals("空腹血糖", text(indicator, R.id.textView2));
        indicator.findViewById(R.id.tab_expert_suggestion).performClick();
        assertEquals("建议内分泌科就诊，复查空腹血糖及糖化血红蛋白。", text(indicator, R.id.reference_contents));
    }

    /** Job 44: a member's records from the family page, one category a tab. */
    @Test
    public void aMembersRecordsAreListedByCategory() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        View family = familyPage(main, "王芳");
        family.findViewById(R.id.layout_medicalReport).performClick();
        Intent list = started(main, MedicalActivity.class);
        assertEquals("2", list.getStringExtra("rid"));
        MedicalActivity records = open(MedicalActivity.class, list);
        assertEquals("王芳", text(records, R.id.title));
        assertTrue(waitFor(() -> shownPage(records).containsAll(Arrays.asList("2024-06-03 08:30:00", "示例市人民医院", "检验科"))));
        assertTrue(!shownPage(records).contains("内分泌科"));

        clickable(tab(records, "病历")).performClick();
        assertTrue(waitFor(() -> shownPage(records).containsAll(Arrays.asList("2024-05-30 10:00:00", "示例医科大学附属医院", "内分泌科"))));
        assertTrue(!shownPage(records).contains("检验科"));
    }

    /**
     * Job 45: a hospital report's detail prints and analyses it; the member's own record loses a
     * picture and gets its report type edited, the server keeping both.
     */
    @Test
    public void aRecordsDetailPrintsAnalysesRemovesAPictureAndEditsItsInfo() throws Exception {
        MedicalActivity records = recordsOfWangFang();
        openRow(records, "检验科");
        MedicalDetailActivity report = open(MedicalDetailActivity.class, started(records, MedicalDetailActivity.class));
        report.findViewById(R.id.tv_print).performClick();
        assertTrue(started(report, PrintReportActivity.class).getStringExtra("qr_url").endsWith("/static/qr/9011.png"));

        report.findViewById(R.id.btn_more).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(View.GONE, menu.getContentView().findViewById(R.id.btn_modify).getVisibility());
        menu.getContentView().findViewById(R.id.btn_unscramble).performClick();
        AnalyzeReportActivity analysis = open(AnalyzeReportActivity.class, started(report, AnalyzeReportActivity.class));
        ListView results = (ListView) analysis.findViewById(R.id.listView);
        assertTrue(waitFor(() -> AppHost.visibleTexts(results).containsAll(Arrays.asList("解读成功", "共2项指标，其中1项异常"))));
        clickListItem(results, "解读成功");
        ReportDetailsActivity detail = open(ReportDetailsActivity.class, started(analysis, ReportDetailsActivity.class));
        assertTrue(waitFor(() -> AppHost.visibleTexts(detail.getWindow().getDecorView()).containsAll(
                Arrays.asList("1项异常指标", "总胆固醇", "6.1 mmol/L ↑", "2.8-5.2 mmol/L"))));

        clickable(tab(records, "病历")).performClick();
        assertTrue(waitFor(() -> shownPage(records).contains("内分泌科")));
        openRow(records, "内分泌科");
        MedicalDetailActivity own = open(MedicalDetailActivity.class, started(records, MedicalDetailActivity.class));
        GridView pictures = (GridView) own.findViewById(R.id.grid);
        assertTrue(waitFor(() -> pictures.getAdapter() != null && pictures.getAdapter().getCount() == 2));
        shadowOf(pictures).populateItems();
        pictures.getOnItemLongClickListener().onItemLongClick(pictures, pictures.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        assertTrue(waitFor(() -> "删除成功".equals(AppHost.latestToast())));
        assertEquals(1, record(9010).getAsJsonArray("attachlist").size());

        own.findViewById(R.id.btn_more).performClick();
        View modify = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_modify);
        assertEquals(View.VISIBLE, modify.getVisibility());
        modify.performClick();
        Intent edit = started(own, MedicalInfoActivity.class);
        MedicalInfoActivity info = open(MedicalInfoActivity.class, edit);
        assertEquals("病历", text(info, R.id.reportType_tv));
        info.findViewById(R.id.layout_reportType).performClick();
        Intent types = started(info, ChooseReportTypeActivity.class);
        ChooseReportTypeActivity chooser = open(ChooseReportTypeActivity.class, types);
        clickListItem(chooser, R.id.reportType_listview, "检查");
        shadowOf(info).receiveResult(types, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("检查", text(info, R.id.reportType_tv));
        info.findViewById(R.id.tv_complete).performClick();
        assertTrue(waitFor(info::isFinishing));
        assertEquals("修改病历信息成功", AppHost.latestToast());
        assertEquals("2", record(9010).get("report_type").getAsString());

        // the hospital report's picture goes too, and with it the abnormal report kept of it
        GridView reportPictures = (GridView) report.findViewById(R.id.grid);
        shadowOf(reportPictures).populateItems();
        reportPictures.getOnItemLongClickListener().onItemLongClick(reportPictures, reportPictures.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        assertTrue(beforeAnyReload(() -> abnormalReports("90111") == 0));
        assertTrue(waitFor(() -> "删除成功".equals(AppHost.latestToast())));
    }

    /** Job 45: a record opened while another's detail is on top shows its own pictures. */
    @Test
    public void aRecordOpenedOverTheDetailShowsItsOwnPictures() throws Exception {
        MedicalActivity records = recordsOfWangFang();
        openRow(records, "检验科");
        ActivityController<MedicalDetailActivity> detail = Robolectric.buildActivity(MedicalDetailActivity.class,
                started(records, MedicalDetailActivity.class)).setup();
        opened.add(detail);
        GridView pictures = (GridView) detail.get().findViewById(R.id.grid);
        assertTrue(waitFor(() -> pictures.getAdapter() != null && pictures.getAdapter().getCount() == 1));
        clickable(tab(records, "病历")).performClick();
        assertTrue(waitFor(() -> shownPage(records).contains("内分泌科")));
        openRow(records, "内分泌科");
        detail.newIntent(started(records, MedicalDetailActivity.class));
        assertTrue(waitFor(() -> pictures.getAdapter().getCount() == 2));
    }

    /** Job 43: the full picture is still asked for when its thumbnail can't be had. */
    @Test
    public void theFullPictureIsAskedForWhenItsThumbnailFails() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<String>();
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        images.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        images.start();
        try {
            String base = "http://localhost:" + images.getAddress().getPort();
            open(FullScreenPictureActivity.class, new Intent(RuntimeEnvironment.getApplication(), FullScreenPictureActivity.class)
                    .putExtra("url", base + "/full.jpg").putExtra("thumbnail", base + "/thumb.jpg"));
            assertTrue(waitFor(() -> asked.contains("/full.jpg")));
        } finally {
            images.stop(0);
        }
    }

    /** Job 46: a photo taken from the gallery goes up as the member's own record, with its progress shown. */
    @Test
    public void aPhotoFromTheGalleryUploadsAsTheMembersRecord() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        familyPage(main, "王芳").findViewById(R.id.layout_medicalReport).performClick();
        MedicalActivity records = open(MedicalActivity.class, started(main, MedicalActivity.class));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage card
        records.findViewById(R.id.tv_upload_report).performClick();
        Intent pick = started(records, GalleryActivity.class);
        GalleryActivity gallery = open(GalleryActivity.class, pick);
        GridView grid = (GridView) gallery.findViewById(R.id.id_gridView);
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
        shadowOf(grid).populateItems();
        grid.getChildAt(0).findViewById(R.id.layout_def).performClick();
        Intent camera = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        takePhoto(photo);
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, new Intent());
        gallery.findViewById(R.id.tv_selected).performClick();
        assertEquals(Arrays.asList(photo.getPath()), shadowOf(gallery).getResultIntent().getStringArrayListExtra("datas"));
        shadowOf(records).receiveResult(pick, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());

        Intent upload = started(records, UpLoadMedicaRecordActivity.class);
        UpLoadMedicaRecordActivity form = open(UpLoadMedicaRecordActivity.class, upload);
        assertEquals("王芳", text(form, R.id.upload_edit_person));
        form.findViewById(R.id.layout_hospital2).performClick();
        shadowOf(form).receiveResult(started(form, AutoPickActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("result", "示例医科大学附属医院").putExtra("hospitalcode", "H3601002"));
        form.findViewById(R.id.layout_keshi2).performClick();
        shadowOf(form).receiveResult(started(form, AutoPickActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("result", "内分泌科"));
        form.findViewById(R.id.layout_reportType).performClick();
        Intent types = started(form, ChooseReportTypeActivity.class);
        ChooseReportTypeActivity chooser = open(ChooseReportTypeActivity.class, types);
        clickListItem(chooser, R.id.reportType_listview, "病历");
        shadowOf(form).receiveResult(types, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        form.findViewById(R.id.tv_complete).performClick();

        open(UploadProgressActivity.class, started(form, UploadProgressActivity.class));
        shadowOf(records).receiveResult(upload, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        assertTrue(waitFor(() -> shownPage(records).containsAll(Arrays.asList(today.substring(5), "示例医科大学附属医院", "内分泌科"))));

        JsonObject uploaded = null;
        for (JsonElement r : serverTable("records")) {
            if (r.getAsJsonObject().get("checktime").getAsString().equals(today)) {
                uploaded = r.getAsJsonObject();
            }
        }
        assertNotNull(uploaded);
        assertEquals("2", uploaded.get("riid").getAsString());
        assertEquals("H3601002", uploaded.get("hospitalcode").getAsString());
        assertEquals("内分泌科", uploaded.get("departmentname").getAsString());
        assertEquals("4", uploaded.get("report_type").getAsString());
        JsonObject picture = uploaded.getAsJsonArray("attachlist").get(0).getAsJsonObject();
        assertEquals(String.valueOf(photo.length()), picture.get("attachsize").getAsString());
    }

    /** Job 47: a record's picture opens full screen, and its self-service print codes come with the instructions. */
    @Test
    public void aRecordsPictureOpensFullScreenAndGivesItsPrintCodes() throws Exception {
        MedicalActivity records = recordsOfWangFang();
        openRow(records, "检验科");
        MedicalDetailActivity report = open(MedicalDetailActivity.class, started(records, MedicalDetailActivity.class));
        GridView pictures = (GridView) report.findViewById(R.id.grid);
        assertTrue(waitFor(() -> pictures.getAdapter() != null && pictures.getAdapter().getCount() == 1));
        shadowOf(pictures).populateItems();
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        Dialog traffic = ShadowDialog.getLatestDialog();
        if (traffic != null && traffic.isShowing() && traffic.findViewById(R.id.btn_confirm) != null) {
            // on a mobile network the app first asks whether to download the picture
            traffic.findViewById(R.id.btn_confirm).performClick();
        }
        Intent view = started(report, ImagePagerActivity.class);
        assertTrue(view.getStringArrayExtra("image_urls")[0].endsWith("mraid=90111"));
        ImagePagerActivity pager = open(ImagePagerActivity.class, view);
        assertEquals("示例市人民医院", text(pager, R.id.title));
        assertEquals("1/1", text(pager, R.id.indicator));

        pager.findViewById(R.id.btn_print).performClick();
        Intent print = started(pager, AutoPrintActivity.class);
        assertEquals("90111", print.getStringExtra("params"));
        AutoPrintActivity codes = open(AutoPrintActivity.class, print);
        assertTrue(waitFor(() -> "扫描条形码或者二维码即可打印报告".equals(text(codes, R.id.tv_titlebroad))));
        assertEquals(View.VISIBLE, codes.findViewById(R.id.image_barcode).getVisibility());
        assertEquals(View.VISIBLE, codes.findViewById(R.id.image_barcode2).getVisibility());
        codes.findViewById(R.id.tv_usedescripter).performClick();
        open(InstructionsActivity.class, started(codes, InstructionsActivity.class));

        // removing the picture from its full-screen view drops the abnormal report kept of it
        pager.findViewById(R.id.btn_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        assertTrue(beforeAnyReload(() -> abnormalReports("90111") == 0));
        assertTrue(waitFor(() -> "删除成功".equals(AppHost.latestToast())));
    }

    // ---- helpers

    /** What the camera does: writes a small JPEG picture to the file asked for. */
    private static void takePhoto(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF90CAF9);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** A report ("records" row) of the server's data. */
    private static JsonObject record(int id) throws Exception {
        for (JsonElement r : serverTable("records")) {
            if (r.getAsJsonObject().get("id").getAsInt() == id) {
                return r.getAsJsonObject();
            }
        }
        return null;
    }

    /** How many abnormal reports of a picture the app keeps (as the family page stores them). */
    private static int abnormalReports(String mraid) {
        List<HealthyDocExceptionReport> kept = HealthyDocExceptionReportDao.findHealthyDocReportList(
                RuntimeEnvironment.getApplication(), "mraid=" + DatabaseUtils.sqlEscapeString(mraid), null, false);
        return kept == null ? 0 : kept.size();
    }

    /** Taps the row of MedicalActivity's current tab showing the text. */
    private static void openRow(MedicalActivity records, String text) {
        ViewPager pager = (ViewPager) records.findViewById(R.id.vp_list);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                ListView list = ((PullToRefreshListView) page).getRefreshableView();
                for (int j = 0; j < list.getChildCount(); j++) {
                    if (AppHost.visibleTexts(list.getChildAt(j)).contains(text)) {
                        list.getChildAt(j).findViewById(R.id.rl_infos).performClick();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + shownPage(records));
    }

    /** The family page with the member chosen through its switch-person list. */
    private static View familyPage(MainActivity main, String member) throws Exception {
        main.findViewById(R.id.tab_family).performClick();
        View family = page(main, 2);
        assertTrue(waitFor(() -> AppHost.visibleTexts(family).contains("李明")));
        family.findViewById(R.id.switch_person).performClick();
        clickListItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), member);
        assertTrue(waitFor(() -> AppHost.visibleTexts(family).contains(member)));
        return family;
    }

    /** What the current tab of MedicalActivity lists. */
    private static List<String> shownPage(MedicalActivity records) {
        ViewPager pager = (ViewPager) records.findViewById(R.id.vp_list);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return AppHost.visibleTexts(page);
            }
        }
        return new ArrayList<String>();
    }

    /** A tab of MedicalActivity's tab strip. */
    private static View tab(MedicalActivity records, String name) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) records.findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (AppHost.visibleTexts(tabs.getChildAt(i)).contains(name)) {
                return tabs.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + name);
    }

    /** The view of a page of MainActivity's pager. */
    private static View page(MainActivity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

    /** Starts a screen with the intent its caller passed, as the system does. */
    /** 王芳's records, opened from the family page, once they show her 检验科 report and its stored abnormal entry. */
    private MedicalActivity recordsOfWangFang() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        familyPage(main, "王芳").findViewById(R.id.layout_medicalReport).performClick();
        assertTrue(waitFor(() -> abnormalReports("90111") == 1));   // kept by the family page
        MedicalActivity records = open(MedicalActivity.class, started(main, MedicalActivity.class));
        assertTrue(waitFor(() -> shownPage(records).contains("检验科")));
        return records;
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** A table of the server's data, as it stands. */
    private static JsonArray serverTable(String name) throws Exception {
        JsonObject tables = AppHost.serverData();
        synchronized (tables) {
            return tables.has(name) ? tables.getAsJsonArray(name).deepCopy() : new JsonArray();
        }
    }

    /**
     * The home page of the signed-in user near 示例市人民医院, who also picks it with the switch-hospital
     * button (the location's choice can reach the home page before it is there).
     */
    private MainActivity home() throws Exception {
        LocationClient.latitude = 28.6896;
        LocationClient.longitude = 115.9130;
        final MainActivity main = open(MainActivity.class, null);
        assertTrue(waitFor(() -> "示例市人民医院".contentEquals(((TextView) main.findViewById(R.id.title)).getText())));
        main.findViewById(R.id.switch_hospital).performClick();
        Intent choose = started(main, ChooseHospitalActivity.class);
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK,
                new Intent().putExtra("hospitalname", "示例市人民医院").putExtra("hospitalid", 1));
        assertTrue(waitFor(() -> AppHost.visibleTexts(main.findViewById(R.id.main_gridView)).contains("报告提醒")));
        return main;
    }

    /** Taps a service of the home page's grid. */
    private static void clickGrid(MainActivity main, String name) {
        GridView grid = (GridView) main.findViewById(R.id.main_gridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppHost.visibleTexts(grid.getChildAt(i)).contains(name)) {
                assertTrue(clickable(grid.getChildAt(i)).performClick());
                return;
            }
        }
        throw new AssertionError("no " + name + " in " + AppHost.visibleTexts(grid));
    }

    /** The view of the subtree that takes taps. */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The newest code the server texted to the mobile (its "sms" table), or null. */
    private static String smsCode(String mobile) throws Exception {
        String code = null;
        for (JsonElement sms : serverTable("sms")) {
            if (sms.getAsJsonObject().get("mobile").getAsString().equals(mobile)) {
                code = sms.getAsJsonObject().get("code").getAsString();
            }
        }
        return code;
    }

    /** Clicks the row of a list showing the text, as a finger does. */
    private static void clickListItem(Activity activity, int listId, String text) {
        clickListItem((ListView) activity.findViewById(listId), text);
    }

    private static void clickListItem(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppHost.visibleTexts(list));
    }

    /** The next screen started of the given class (earlier ones of other classes skipped). */
    private static Intent started(Activity activity, Class<?> cls) {
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started; toast " + AppHost.latestToast());
    }

    /** Waits (letting delayed work run) until a screen of the class is started (earlier ones of other classes skipped). */
    private static Intent startedLater(final Activity activity, final Class<?> cls) throws Exception {
        assertTrue(cls.getSimpleName() + " not started", waitFor(() -> {
            Intent i = shadowOf(activity).peekNextStartedActivity();
            while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))) {
                shadowOf(activity).getNextStartedActivity();
                i = shadowOf(activity).peekNextStartedActivity();
            }
            return i != null;
        }));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the scanner stand-in as the camera reading the code; returns what it hands back. */
    private Intent scanned(Intent scan, String code) {
        scan.putExtra(CaptureActivity.EXTRA_RESULT, code);
        CaptureActivity capture = open(CaptureActivity.class, scan);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        return shadowOf(capture).getResultIntent();
    }

    /** Like AppHost.waitFor (20 s at most), but the main looper's clock moves on too, so delayed posts run. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Waits (5 s at most) while the main looper stands still, so the server's replies are handled
     * but no screen reloads anything from the server meanwhile (the family page does on each change).
     */
    private static boolean beforeAnyReload(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
