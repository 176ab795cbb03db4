package com.jalvirix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.user.AboutUsActivity;
import com.jalvirix.ui.activity.user.AlterNickNameActivity;
import com.jalvirix.ui.activity.user.BackPassStep1Activity;
import com.jalvirix.ui.activity.user.BackPassStep2Activity;
import com.jalvirix.ui.activity.user.BackPassStep3Activity;
import com.jalvirix.ui.activity.user.LoginActivity;
import com.jalvirix.ui.activity.user.ModifyPasswordActivity;
import com.jalvirix.ui.activity.user.ModifyRegisterPhoneActivity;
import com.jalvirix.ui.activity.user.MyInfoMessageActivity;
import com.jalvirix.ui.activity.user.RegisterActivity;
import com.jalvirix.ui.activity.user.UserAgreementActivity;
import com.jalvirix.ui.activity.user.UserCommitActivity;
import com.jalvirix.ui.activity.user.UserInfoManagerActivity;
import com.jalvirix.ui.activity.user.UserSetDownlodeWifi;
import com.jalvirix.ui.activity.user.UserSettingsActivity;
import com.jalvirix.ui.activity.user.ZxingCardActivity;
import com.quanliucheng.jxrmyy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account's jobs: register, reset the password, settings, profile changes, feedback and about. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void startServer() throws Exception {
        AppHost.startServer();
    }

    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    // ---- 52 注册

    @Test
    public void registersWithTheSmsCodeAndCanSignInLater() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_notRegister).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);

        type(register, R.id.txt_phonenum, "13507910005");
        register.findViewById(R.id.btn_getPhoneCode).performClick();
        String code = waitForCode("13507910005", "register");
        type(register, R.id.txt_verificationCode, code);
        type(register, R.id.txt_setPassword, "reg2024");
        type(register, R.id.txt_RecommendCode, "R10003");
        register.findViewById(R.id.btn_confirmRegister).performClick();
        assertTrue(AppHost.waitFor(register::isFinishing));

        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        UserAccount account = StatefulEntityDao.findOneActive(register);
        assertEquals("13507910005", account.getMobile());
        assertEquals("135****0005", account.getNickname());
        // the server keeps the account: signing in again works
        signIn("13507910005", "reg2024");
        assertEquals("13507910005", StatefulEntityDao.findOneActive(register).getMobile());
    }

    @Test
    public void registrationRefusesAWrongCodeAndAKnownMobile() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.txt_phonenum, "13807910001");
        register.findViewById(R.id.btn_getPhoneCode).performClick();
        assertTrue(AppHost.waitFor(() -> "该手机号已注册，请直接登录".equals(AppHost.latestToast())));

        type(register, R.id.txt_phonenum, "13507910006");
        register.findViewById(R.id.btn_getPhoneCode).performClick();
        String code = waitForCode("13507910006", "register");
        type(register, R.id.txt_verificationCode, code.equals("000000") ? "111111" : "000000");
        type(register, R.id.txt_setPassword, "reg2024");
        register.findViewById(R.id.btn_confirmRegister).performClick();
        assertTrue(AppHost.waitFor(() -> "验证码错误，请重新输入".equals(AppHost.latestToast())));
        assertFalse(register.isFinishing());
        assertNull(StatefulEntityDao.findOneActive(register));
    }

    // ---- 54 找回密码

    @Test
    public void resetsAForgottenPasswordAfterTheRealNameCheck() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forgetPass).performClick();
        BackPassStep1Activity step1 = follow(login, BackPassStep1Activity.class);
        type(step1, R.id.txt_phonenum, "13807910001");
        step1.findViewById(R.id.btn_verification).performClick();
        type(step1, R.id.txt_verificationCode, waitForCode("13807910001", "findpwd"));
        step1.findViewById(R.id.btn_confirmRegister).performClick();
        // the account has a verified member of its own, so the real name is asked first
        BackPassStep2Activity step2 = followWhenStarted(step1, BackPassStep2Activity.class);
        type(step2, R.id.et_realName, "李明");
        step2.findViewById(R.id.btn_confirm).performClick();
        BackPassStep3Activity step3 = followWhenStarted(step2, BackPassStep3Activity.class);
        type(step3, R.id.txt_setPassword, "new789");
        step3.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(step3::isFinishing));
        assertEquals("重新设置密码成功,请重新登录", AppHost.latestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(step3).getNextStartedActivity().getComponent().getClassName());

        assertFalse(trySignIn("13807910001", "abc123"));
        signIn("13807910001", "new789");
    }

    @Test
    public void passwordResetRefusesAWrongCodeAndAWrongRealName() throws Exception {
        BackPassStep1Activity step1 = Robolectric.buildActivity(BackPassStep1Activity.class).setup().get();
        type(step1, R.id.txt_phonenum, "13507910007");
        step1.findViewById(R.id.btn_verification).performClick();
        assertTrue(AppHost.waitFor(() -> "该手机号未注册，请先注册".equals(AppHost.latestToast())));
        assertEquals(RegisterActivity.class.getName(), shadowOf(step1).getNextStartedActivity().getComponent().getClassName());

        type(step1, R.id.txt_phonenum, "13807910001");
        step1.findViewById(R.id.btn_verification).performClick();
        String code = waitForCode("13807910001", "findpwd");
        type(step1, R.id.txt_verificationCode, code.equals("000000") ? "111111" : "000000");
        step1.findViewById(R.id.btn_confirmRegister).performClick();
        assertTrue(AppHost.waitFor(() -> "验证码错误，请重新输入".equals(AppHost.latestToast())));
        assertNull(shadowOf(step1).getNextStartedActivity());

        type(step1, R.id.txt_verificationCode, code);
        step1.findViewById(R.id.btn_confirmRegister).performClick();
        BackPassStep2Activity step2 = followWhenStarted(step1, BackPassStep2Activity.class);
        type(step2, R.id.et_realName, "王芳");
        step2.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(() -> "姓名与实名信息不符".equals(AppHost.latestToast())));
        assertNull(shadowOf(step2).getNextStartedActivity());
        signIn("13807910001", "abc123");
    }

    // ---- 56 退出登录、检查更新

    @Test
    public void checksForUpdatesAndLogsOut() throws Exception {
        AppHost.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserSettingsActivity.class).putExtra("flag", 0);
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.btn_checkUpdate).performClick();
        assertTrue(AppHost.waitFor(() -> "已经是最新版本".equals(AppHost.latestToast())));

        settings.findViewById(R.id.btn_user_out).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.userout_btn_sure).performClick();
        assertTrue(AppHost.waitFor(settings::isFinishing));
        assertEquals(settings.getString(R.string.user_out_success), AppHost.latestToast());
        assertNull(StatefulEntityDao.findOneActive(settings));
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 57 修改密码 / 手机号 / 昵称

    @Test
    public void changesThePasswordFromTheProfile() throws Exception {
        AppHost.signIn();
        UserInfoManagerActivity profile = Robolectric.buildActivity(UserInfoManagerActivity.class).setup().get();
        profile.findViewById(R.id.btn_toModifypass).performClick();
        ModifyPasswordActivity modify = follow(profile, ModifyPasswordActivity.class);
        type(modify, R.id.et_oldpass, "abc123");
        type(modify, R.id.et_newpass, "abc456");
        modify.findViewById(R.id.btn_login).performClick();
        assertTrue(AppHost.waitFor(() -> StatefulEntityDao.findOneActive(modify) == null));
        assertEquals(modify.getString(R.string.modify_password_sucess_relogin), AppHost.latestToast());

        assertFalse(trySignIn("13807910001", "abc123"));
        signIn("13807910001", "abc456");
    }

    @Test
    public void passwordChangeRefusesAWrongOldPassword() throws Exception {
        AppHost.signIn();
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        type(modify, R.id.et_oldpass, "abc123");
        type(modify, R.id.et_newpass, "abc123");
        modify.findViewById(R.id.btn_login).performClick();
        assertEquals(modify.getString(R.string.original_password_isnot_oldpassword), AppHost.latestToast());

        type(modify, R.id.et_oldpass, "abc999");
        type(modify, R.id.et_newpass, "abc456");
        modify.findViewById(R.id.btn_login).performClick();
        assertTrue(AppHost.waitFor(() -> "原密码错误".equals(AppHost.latestToast())));
        assertNotNull(StatefulEntityDao.findOneActive(modify));
        signIn("13807910001", "abc123");
    }

    @Test
    public void changesTheMobileWithAnSmsCode() throws Exception {
        AppHost.signIn();
        UserInfoManagerActivity profile = Robolectric.buildActivity(UserInfoManagerActivity.class).setup().get();
        profile.findViewById(R.id.rl_userphone).performClick();
        ModifyRegisterPhoneActivity modify = follow(profile, ModifyRegisterPhoneActivity.class);
        type(modify, R.id.txt_phone_num, "13507910008");
        modify.findViewById(R.id.btn_verification).performClick();
        type(modify, R.id.txt_verificationCode, waitForCode("13507910008", "updatemobile"));
        type(modify, R.id.txt_password, "abc123");
        modify.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(() -> modify.getString(R.string.toast_modify_phone_num_success).equals(AppHost.latestToast())));
        // then it signs out and asks for a new sign-in
        assertTrue(AppHost.waitFor(() -> started(modify, LoginActivity.class)));
        assertEquals(1, StatefulEntityDao.findAll(modify).size());
        assertEquals("13507910008", StatefulEntityDao.findOneActive(modify).getMobile());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13507910008", ((EditText) login.findViewById(R.id.txt_phone_num)).getText().toString());

        assertFalse(trySignIn("13807910001", "abc123"));
        signIn("13507910008", "abc123");
    }

    @Test
    public void mobileChangeRefusesAWrongCode() throws Exception {
        AppHost.signIn();
        ModifyRegisterPhoneActivity modify = Robolectric.buildActivity(ModifyRegisterPhoneActivity.class).setup().get();
        type(modify, R.id.txt_phone_num, "13507910008");
        modify.findViewById(R.id.btn_verification).performClick();
        String code = waitForCode("13507910008", "updatemobile");
        type(modify, R.id.txt_verificationCode, code.equals("000000") ? "111111" : "000000");
        type(modify, R.id.txt_password, "abc123");
        modify.findViewById(R.id.btn_confirm).performClick();
        assertTrue(AppHost.waitFor(() -> "验证码错误，请重新输入".equals(AppHost.latestToast())));
        signIn("13807910001", "abc123");
    }

    @Test
    public void changesTheNickname() throws Exception {
        AppHost.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_person).performClick();
        TextView shown = (TextView) main.findViewById(R.id.txt_usercenter_username);
        assertTrue(AppHost.waitFor(() -> "李明".contentEquals(shown.getText())));
        main.findViewById(R.id.layout_user_login).performClick();
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        UserInfoManagerActivity profile = Robolectric.buildActivity(UserInfoManagerActivity.class, opened).setup().get();
        profile.findViewById(R.id.rl_nickName).performClick();
        Intent next = shadowOf(profile).getNextStartedActivityForResult().intent;
        AlterNickNameActivity alter = Robolectric.buildActivity(AlterNickNameActivity.class, next).setup().get();
        assertEquals("李明", ((EditText) alter.findViewById(R.id.txt_phone_num)).getText().toString());
        type(alter, R.id.txt_phone_num, "小明");
        alter.findViewById(R.id.tv_complete).performClick();
        assertTrue(AppHost.waitFor(alter::isFinishing));
        shadowOf(profile).receiveResult(next, shadowOf(alter).getResultCode(), shadowOf(alter).getResultIntent());
        assertEquals("小明", ((TextView) profile.findViewById(R.id.tv_nickName)).getText().toString());
        assertEquals("小明", StatefulEntityDao.findOneActive(alter).getNickname());
        // then a new avatar: the gallery's photo, cropped
        profile.findViewById(R.id.head_layout).performClick();
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("head_portrait", "/sdcard/a.jpg"));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", "/sdcard/a_crop.jpg"));
        profile.finish();
        shadowOf(main).receiveResult(opened, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals("小明", shown.getText().toString());
        // the server keeps it: the next sign-in brings it back
        signIn("13807910001", "abc123");
        assertEquals("小明", StatefulEntityDao.findOneActive(alter).getNickname());
    }

    @Test
    public void changesTheNicknameWithThePencil() throws Exception {
        AppHost.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_person).performClick();
        TextView shown = (TextView) main.findViewById(R.id.txt_usercenter_username);
        assertTrue(AppHost.waitFor(() -> "李明".contentEquals(shown.getText())));
        main.findViewById(R.id.ic_edit_nickname).performClick();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        AlterNickNameActivity alter = Robolectric.buildActivity(AlterNickNameActivity.class, next).setup().get();
        type(alter, R.id.txt_phone_num, "小明");
        alter.findViewById(R.id.tv_complete).performClick();
        assertTrue(AppHost.waitFor(alter::isFinishing));
        shadowOf(main).receiveResult(next, shadowOf(alter).getResultCode(), shadowOf(alter).getResultIntent());
        assertEquals("小明", shown.getText().toString());
    }

    // ---- 58 个人资料、我的二维码名片

    @Test
    public void showsTheProfileAndMyQrCard() throws Exception {
        signIn("13607910003", "qwe456");
        UserInfoManagerActivity profile = Robolectric.buildActivity(UserInfoManagerActivity.class).setup().get();
        assertEquals("13607910003", ((TextView) profile.findViewById(R.id.tv_userphone)).getText().toString());
        assertEquals("陈静", ((TextView) profile.findViewById(R.id.tv_nickName)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rl_zxing_card).getVisibility());
        profile.findViewById(R.id.rl_zxing_card).performClick();
        ZxingCardActivity card = follow(profile, ZxingCardActivity.class);
        assertEquals("陈静", ((TextView) card.findViewById(R.id.textview1)).getText().toString());
        assertEquals("R10003", ((TextView) card.findViewById(R.id.textview3)).getText().toString());
    }

    // ---- 60 消息提醒、仅 Wi-Fi 下载 PDF

    @Test
    public void storesTheNotificationAndWifiSettings() throws Exception {
        AppHost.signIn();
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        assertTrue(AppHost.visibleTexts(settings.getWindow().getDecorView()).containsAll(
                Arrays.asList("设置", "消息通知", "仅WiFi下自动下载报告", "修改密码", "退出登录", "检查更新")));
        settings.findViewById(R.id.btn_user_news).performClick();
        MyInfoMessageActivity news = follow(settings, MyInfoMessageActivity.class);
        assertTrue(AppHost.visibleTexts(news.getWindow().getDecorView()).containsAll(
                Arrays.asList("新消息通知", "免打扰", "声音", "振动")));
        // a tap slides the switch over in 16 ms frames
        news.findViewById(R.id.newmessageManagement_UISB).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs().getBoolean("auto_newmessage", true));
        assertFalse(prefs().getBoolean("auto_voice", true));
        assertFalse(prefs().getBoolean("auto_shock", true));
        assertEquals(View.GONE, news.findViewById(R.id.voice_layout).getVisibility());
        // opened again, the screen shows what was stored
        MyInfoMessageActivity again = Robolectric.buildActivity(MyInfoMessageActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.newmessageManagement_UISB)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.shock_layout).getVisibility());

        settings.findViewById(R.id.btn_user_wifi).performClick();
        UserSetDownlodeWifi wifi = follow(settings, UserSetDownlodeWifi.class);
        // opening the screen shows the setting as its readers take it (on) and changes nothing
        assertTrue(((CompoundButton) wifi.findViewById(R.id.onlywifidownloadManagement_UISB)).isChecked());
        assertTrue(prefs().getBoolean("auto_download_pdf", true));
        wifi.findViewById(R.id.onlywifidownloadManagement_UISB).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs().getBoolean("auto_download_pdf", true));
    }

    @Test
    public void aPushFollowsTheNotificationSettings() throws Exception {
        AppHost.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_person).performClick();
        main.findViewById(R.id.btn_setting).performClick();
        UserSettingsActivity settings = follow(main, UserSettingsActivity.class);
        settings.findViewById(R.id.btn_user_news).performClick();
        MyInfoMessageActivity news = follow(settings, MyInfoMessageActivity.class);
        tap(news, R.id.newmessageManagement_UISB);
        assertEquals(0, push().size());
        tap(news, R.id.newmessageManagement_UISB);
        // switched on again, the sound and vibration rows show again
        assertEquals(View.VISIBLE, news.findViewById(R.id.voice_layout).getVisibility());
        assertEquals(View.VISIBLE, news.findViewById(R.id.shock_layout).getVisibility());
        tap(news, R.id.newvoiceManagement_UISB);
        java.util.List<android.app.Notification> posted = push();
        assertEquals(2, posted.size());
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (android.app.Notification n : posted) {
            assertEquals(android.app.Notification.DEFAULT_VIBRATE, n.defaults & android.app.Notification.DEFAULT_ALL);
            texts.add(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        }
        // the app's own notification shows the push's text
        assertTrue(texts.toString(), texts.contains("报告已出"));
        tap(news, R.id.newvoiceManagement_UISB);
        tap(news, R.id.newshockManagement_UISB);
        for (android.app.Notification n : push()) {
            assertEquals(android.app.Notification.DEFAULT_SOUND, n.defaults & android.app.Notification.DEFAULT_ALL);
        }
    }

    // ---- 61 意见反馈、关于我们、用户协议

    @Test
    public void sendsFeedbackAndShowsAboutAndTheAgreement() throws Exception {
        AppHost.signIn();
        UserCommitActivity feedback = Robolectric.buildActivity(UserCommitActivity.class).setup().get();
        type(feedback, R.id.et_advices, "挂号页面希望能显示剩余号源");
        feedback.findViewById(R.id.tv_complete).performClick();
        assertTrue(AppHost.waitFor(() -> feedback.getString(R.string.feedback_success).equals(AppHost.latestToast())));
        assertTrue(AppHost.waitFor(() -> ((EditText) feedback.findViewById(R.id.et_advices)).getText().length() == 0));
        JsonObject sent = AppHost.serverData().getAsJsonArray("feedbacks").get(0).getAsJsonObject();
        assertEquals("10001", sent.get("uid").getAsString());
        assertEquals("挂号页面希望能显示剩余号源", sent.get("content").getAsString());

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.app_code)).getText().toString());
        assertTrue(AppHost.visibleTexts(about.getWindow().getDecorView()).containsAll(
                Arrays.asList("客服电话：4000000000", "《用户协议》")));
        about.findViewById(R.id.tv_agreementLabel).performClick();
        UserAgreementActivity agreement = follow(about, UserAgreementActivity.class);
        WebView page = (WebView) agreement.findViewById(R.id.wv_agreement);
        assertEquals("file:///android_asset/jiexiyiyuan.html", shadowOf(page).getLastLoadedUrl());
        // the page the URL names ships in the app's assets
        try (java.util.Scanner html = new java.util.Scanner(agreement.getAssets().open("jiexiyiyuan.html"), "UTF-8")) {
            assertTrue(html.useDelimiter("\\A").next().contains("<h3>用户协议</h3>"));
        }
    }

    // ---- helpers

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A tap slides a switch over in 16 ms frames. */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A push arriving through the XG stand-in's notification callback; what it posts. */
    private static java.util.List<android.app.Notification> push() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        manager.cancelAll();
        Field callback = com.tencent.android.tpush.XGPushManager.class.getDeclaredField("notifactionCallback");
        callback.setAccessible(true);
        ((com.tencent.android.tpush.XGPushNotifactionCallback) callback.get(null)).handleNotify(new com.tencent.android.tpush.XGNotifaction(
                app, 7, new android.app.Notification(), "检查报告", "报告已出", "{\"msgtype\":1,\"msgcode\":\"REPORT\"}"));
        return shadowOf(manager).getAllNotifications();
    }

    /** The screen the activity starts once its reply arrives, started with the same intent. */
    private static <T extends Activity> T followWhenStarted(Activity from, Class<T> screen) throws Exception {
        final Intent[] next = new Intent[1];
        assertTrue("no " + screen.getSimpleName(), AppHost.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    /** Whether the activity has started the given screen among those it started so far. */
    private static boolean started(Activity from, Class<? extends Activity> screen) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (screen.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether LoginActivity signs in with these; a refusal toasts the server's message. */

    private static boolean trySignIn(String mobile, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.txt_phone_num, mobile);
        type(login, R.id.txt_password, password);
        login.findViewById(R.id.btn_login).performClick();
        AppHost.waitFor(() -> login.isFinishing() || "手机号或密码错误".equals(AppHost.latestToast()));
        return login.isFinishing();
    }


    /** The screen the activity started last, started with the same intent. */
    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Signs in through LoginActivity, as a user does. */
    private static void signIn(String mobile, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.txt_phone_num, mobile);
        type(login, R.id.txt_password, password);
        login.findViewById(R.id.btn_login).performClick();
        assertTrue("sign-in of " + mobile, AppHost.waitFor(login::isFinishing));
    }

    /** The SMS code the server sent to a mobile for a purpose. */
    private static String waitForCode(final String mobile, final String purpose) throws Exception {
        final String[] code = new String[1];
        assertTrue("no code sent to " + mobile, AppHost.waitFor(() -> {
            for (com.google.gson.JsonElement e : AppHost.serverData().getAsJsonArray("smscodes")) {
                JsonObject sms = e.getAsJsonObject();
                if (sms.get("mobile").getAsString().equals(mobile) && sms.get("purpose").getAsString().equals(purpose)) {
                    code[0] = sms.get("code").getAsString();
                    return true;
                }
            }
            return false;
        }));
        return code[0];
    }
}
