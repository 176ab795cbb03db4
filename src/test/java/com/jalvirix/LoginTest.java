package com.jalvirix;

import android.content.Intent;
import android.widget.EditText;

import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.quanliucheng.jxrmyy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in with mobile and password stores the account and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void startServer() throws Exception {
        // Started before every test and stopped after it, so no test reuses another's server.
        AppHost.startServer();
    }

    private LoginActivity fillIn(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_phone_num)).setText(mobile);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        // The click only sends the request. Callers wait for isFinishing or a toast to learn the
        // outcome.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void signsInAndStoresTheActiveAccount() throws Exception {
        final LoginActivity login = fillIn("13807910001", "abc123");
        // The account is read only after the screen finishes, once the sign-in reply has been
        // stored.
        assertTrue(AppHost.waitFor(() -> login.isFinishing()));

        UserAccount account = StatefulEntityDao.findOneActive(login);
        assertEquals("13807910001", account.getMobile());
        assertEquals("10001", account.getUid());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordStoresNothing() throws Exception {
        final LoginActivity login = fillIn("13807910001", "wrong1");
        // The server's refusal arrives as this toast. Waiting for it means the reply has come
        // before the checks run.
        assertTrue(AppHost.waitFor(() -> "手机号或密码错误".equals(AppHost.latestToast())));
        assertNull(StatefulEntityDao.findOneActive(login));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void malformedMobileIsRefusedBeforeAnyRequest() throws Exception {
        LoginActivity login = fillIn("12345", "abc123");
        // There is no wait here: the malformed number is refused inside the click, before any
        // request, so the toast is already shown.
        assertEquals("手机号错误，请重新输入", AppHost.latestToast());
        assertNull(StatefulEntityDao.findOneActive(login));
    }
}
