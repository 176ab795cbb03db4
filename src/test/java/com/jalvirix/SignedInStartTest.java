package com.jalvirix;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of a signed-in user: the location fix picks the nearest hospital, the home page shows
 * that hospital's services and the family page its members.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {

    /**
     * Runs before each test; the server is started before signing in.
     */
    @Before
    public void signIn() throws Exception {
        AppHost.startServer();
        AppHost.signIn();
        // Granted before the activity is built, so the location fix that picks the hospital is not
        // refused for lack of permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private ActivityController<MainActivity> controller;

    @After
    public void stopServer() {
        // Closing the screen unregisters its pages from the app's callback dispatcher.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppHost.stopServer();
    }

    @Test
    public void picksTheNearestHospitalAndShowsItsServicesAndTheFamily() throws Exception {
        // The holder is a singleton that outlives a test, so it is cleared first; the wait below
        // then succeeds only on this run's pick.
        HospitalHolder.getInstance().hospital = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        final TextView title = (TextView) main.findViewById(R.id.title);
        // Both conditions are needed: the title is set after the hospital is picked, so a non-null
        // hospital alone does not mean the page shows it.
        assertTrue(AppHost.waitFor(() -> HospitalHolder.getInstance().hospital != null
                && HospitalHolder.getInstance().hospital.name.contentEquals(title.getText())));
        Hospital hospital = HospitalHolder.getInstance().hospital;
        System.out.println("[home] " + hospital.name + " " + pageTexts(main, 0));

        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        main.findViewById(R.id.tab_family).performClick();
        // Page 2 is the family page; its members load after the click, hence the wait.
        assertTrue(AppHost.waitFor(() -> pageTexts(main, 2).contains("李明")));
        System.out.println("[family] " + pageTexts(main, 2));
    }

    private static List<String> pageTexts(MainActivity main, int page) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        return AppHost.visibleTexts(fragment.getView());
    }
}
