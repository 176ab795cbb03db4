package com.jalvirix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.activity.user.WelcomeActivity;
import com.quanliucheng.jxrmyy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as a device runs it: MyApplication, then the launcher activity, which is MainActivity
 * with its five bottom tabs, each showing its page. Prints what each page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void startServer() throws Exception {
        AppHost.startServer();
    }

    /**
     * Kept in a field so the After method can close the screen even when the test fails partway.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void stopServer() {
        // Closing the screen unregisters its pages from the app's callback dispatcher.
        if (controller != null) {
            // The steps follow the lifecycle order. Destroying the screen unregisters its pages
            // before the next test starts.
            controller.pause().stop().destroy();
        }
        AppHost.stopServer();
    }

    @Test
    public void startsOnMainActivityWithItsFivePages() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(MyApplication.getAppContext());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The package must declare exactly one launcher activity, and that activity must be
        // MainActivity.
        assertEquals(1, launchers.size());
        assertEquals(MainActivity.class.getName(), launchers.get(0).activityInfo.name);

        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        final MainActivity main = controller.get();

        // On the first start MainActivity opens the guide over itself; its last page leads back.
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), guide.getComponent().getClassName());
        // Only a guide started with this flag leads back to MainActivity from its last page.
        assertTrue(guide.getBooleanExtra("isFirstStart", false));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, guide).setup().get();
        System.out.println("[WelcomeActivity] " + AppHost.visibleTexts(welcome.getWindow().getDecorView()));
        // The argument is the clicked View; none is needed here.
        welcome.gotoMainView(null);
        assertTrue(welcome.isFinishing());

        System.out.println("[MainActivity] " + AppHost.visibleTexts(main.getWindow().getDecorView()));

        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // The tab order matches the pager positions and the order of PAGES.
        int[] tabs = {R.id.tab_obtain, R.id.tab_message, R.id.tab_family, R.id.tab_discover, R.id.tab_person};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            final int page = i;
            // Pages are created and resumed through posted work, so the test polls until the
            // current item's fragment has a view and is resumed.
            assertTrue(AppHost.waitFor(() -> pager.getCurrentItem() == page && shownPage(main, pager) != null));
            Fragment fragment = shownPage(main, pager);
            assertEquals(PAGES[i], fragment.getClass().getSimpleName());
            System.out.println("[page " + i + ": " + PAGES[i] + "] title="
                    + ((android.widget.TextView) main.findViewById(R.id.title)).getText() + " "
                    + AppHost.visibleTexts(fragment.getView()));
        }
        // Filled from stubs/server/data.json through the app's own parsing: the message categories
        // (CATEGORY_LIST) and the health-news tabs with their articles (COMMON_DICT, HOT_CATALOGS).
        assertTrue(pageTexts(main, pager, 1).contains("医院公告"));
        // Page 3 is read without switching back to it. pageTexts works only on a page whose view
        // still exists.
        assertTrue(pageTexts(main, pager, 3).contains("健康速递"));
        assertTrue(pageTexts(main, pager, 3).contains("夏季高温，谨防中暑"));
    }

    /**
     * Entry i is the simple class name expected at pager position i.
     */
    private static final String[] PAGES = {"MainFragment", "MessageFragment", "FamilyFragment", "DiscoverFragment", "PersonCentreFragment"};

    private static List<String> pageTexts(Activity activity, ViewPager pager, int page) {
        // instantiateItem is used to reach the page's fragment. If that page has no view yet,
        // visibleTexts is given null and throws.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        return AppHost.visibleTexts(fragment.getView());
    }

    private static Fragment shownPage(Activity activity, ViewPager pager) {
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // Null until the page has a view and is resumed, so waitFor keeps polling.
        return fragment.getView() != null && fragment.isResumed() ? fragment : null;
    }
}
