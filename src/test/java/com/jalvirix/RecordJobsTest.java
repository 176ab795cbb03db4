package com.jalvirix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.CaptureActivity;
import com.jalvirix.ui.activity.records.ImagePagerActivity;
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

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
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
        com.jalvirix.common.log.LogManager.setConfig(true, null); org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/rt_logcat.txt"), true);
        AppHost.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** Job 5: the scan button reads a report's QR code, shows its picture and saves it to a member. */
    @Test
    public void scanningAReportQrCodeShowsItAndSavesItToAMember() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_scan).performClick();
        Intent scan = started(main, CaptureActivity.class);
        Intent code = scanned(scan, "JXRM9005A7");
        assertEquals("2", code.getStringExtra("CODE_TYPE"));
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, code);

        Intent obtaining = started(main, ObtainRecordResultActivity.class);
        ObtainRecordResultActivity result = Robolectric.buildActivity(ObtainRecordResultActivity.class, obtaining).setup().get();
        Intent pager = startedLater(result, ImagePagerActivity.class);
        assertEquals(1, pager.getIntExtra("from_type", 0));
        assertTrue(pager.getStringArrayExtra("image_urls")[0].endsWith("mraid=90051"));

        ImagePagerActivity images = Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get();
        assertEquals("示例市人民医院", text(images, R.id.title));
        assertEquals("1/1", text(images, R.id.indicator));

        images.findViewById(R.id.tv_save_report).performClick();
        Intent choose = started(images, ChoosePatientActivity.class);
        ChoosePatientActivity patients = Robolectric.buildActivity(ChoosePatientActivity.class, choose).setup().get();
        clickListItem(patients, R.id.list_friends, "李明");
        shadowOf(images).receiveResult(choose, Activity.RESULT_OK, shadowOf(patients).getResultIntent());

        Intent records = startedLater(images, MedicalActivity.class);
        assertEquals("1", records.getStringExtra("rid"));
        assertTrue(images.isFinishing());
        MedicalActivity medical = Robolectric.buildActivity(MedicalActivity.class, records).setup().get();
        boolean ok = waitFor(() -> AppHost.visibleTexts(medical.getWindow().getDecorView()).contains("放射科")
                && AppHost.visibleTexts(medical.getWindow().getDecorView()).contains("2024-06-12 09:40:00"));
        System.out.println("[MedicalActivity] " + AppHost.visibleTexts(medical.getWindow().getDecorView()));
        assertTrue(ok);
    }

    // ---- helpers

    /** Clicks the row of a list showing the text, as a finger does. */
    private static void clickListItem(Activity activity, int listId, String text) {
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(listId);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppHost.visibleTexts(list));
    }

    /** The next screen the activity started of the given class (earlier ones of other classes skipped). */
    private static Intent started(Activity activity, Class<?> cls) {
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** Waits (letting delayed work run) until the activity starts a screen of the class. */
    private static Intent startedLater(final Activity activity, final Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        assertTrue(cls.getSimpleName() + " not started", waitFor(() -> {
            Intent i = shadowOf(activity).peekNextStartedActivity();
            while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))) {
                shadowOf(activity).getNextStartedActivity();
                i = shadowOf(activity).peekNextStartedActivity();
            }
            found[0] = i;
            return i != null;
        }));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the scanner stand-in as the camera reading the code; returns what it hands back. */
    private static Intent scanned(Intent scan, String code) {
        scan.putExtra(CaptureActivity.EXTRA_RESULT, code);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        return shadowOf(capture).getResultIntent();
    }

    /** Like AppHost.waitFor, but the main looper's clock moves on too, so delayed posts run. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
