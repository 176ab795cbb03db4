/*
 * Unlocks the app for the active user with a gesture. It reads that user's stored pattern from the
 * default SharedPreferences, passes it through b.a.a.a_2.b, and compares each drawn pattern with
 * it. If no pattern is stored, it hands over to GestureSetUpActivity and finishes, and the setup
 * result goes on to this screen's caller. After MAX_ATTEMPTS wrong patterns it disables the pad
 * and stores a per-user reset flag, so later launches open straight into the reset prompt. The
 * continue and modify buttons start other screens for a result, and any result from them that is
 * not cancelled ends this screen with RESULT_OK.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.LockPatternView;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

/**
 * 手势密码登陆
 */
public class GestureLockActivity extends BaseActivity implements View.OnClickListener, LockPatternView.OnPatternListener {
    private static final String TAG = "GestureLockActivity";

    private LockPatternView lockPatternView;
    /**
     * Holds the decoded stored pattern and is set only when a gesture exists. Each drawn pattern
     * is compared with it using List.equals, so the order of the cells matters.
     */
    private List<LockPatternView.Cell> savedPattern;

    protected static final int REQUEST_CODE = 101;
    private static final int REQUEST_CODE_SETUP = 101;
    private static final int REQUEST_CODE_EXIT = 1002;

    private TextView tipText;

    private Button backButton; // 返回按钮
    private Button goOnButton; // 继续登录
    private Button modifyButton; // 修改手势

    private static final int MAX_ATTEMPTS = 5; // 允许输入错误的次数
    /**
     * Counts wrong patterns for this instance only and starts at zero on each launch. The reset
     * flag in preferences is what keeps the lockout across launches.
     */
    private int failedAttempts = 0; // 当前错误次数


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesturesetup);
        goOnButton = (Button) findViewById(R.id.btn_go_on);
        modifyButton = (Button) findViewById(R.id.btn_modify_gesture);
        backButton = (Button) findViewById(R.id.backBtn);

        backButton.setOnClickListener(this);
        goOnButton.setOnClickListener(this);
        modifyButton.setOnClickListener(this);

        tipText = (TextView) findViewById(R.id.tv_gesture);

        String temp = loadSavedGesture(); // 获取保存的手势密码，为空则需要设置密码
        Log.v(">>>-------->>>", "111123");
        // startGestureSetUp finishes this screen. lockPatternView is looked up, and the listener
        // attached, only in the else branch.
        if (temp == null) {
            startGestureSetUp();
        } else {
            goOnButton.setVisibility(View.VISIBLE);
            modifyButton.setVisibility(View.VISIBLE);
            savedPattern = LockPatternView.patternFromString(decryptGesture(temp)); // 保存手势

            lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
            lockPatternView.setOnPatternListener(this);
            // The flag is keyed by uid and was stored by an earlier run that reached MAX_ATTEMPTS.
            // In that case the pad opens disabled, leaving only the continue and modify buttons.
            if (isResetFlagSet()) { // 如果重设标志已经打开
                showResetPrompt();
            }
        }

    }

    /**
     * 获取保存的手势
     *
     * @return
     */
    public String loadSavedGesture() {
        // The key is "gesture_lock" plus the active user's uid, the same key GestureSetUpActivity
        // writes, so each account has its own pattern. A null result means no gesture is saved.
        String uid = StatefulEntityDao.findOneActive(this).getUid();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String temp = pref.getString("gesture_lock" + uid, null);

        Log.v(">>>-------->>>", "77777");
        return temp;
    }

    /**
     * 手势解密
     *
     * @param gesture
     * @return
     */
    public String decryptGesture(String gesture) {
        String g = "";
        try {
            // If this call throws, the exception is only printed and the empty string set above is
            // returned.
            g = b.a.a.a_2.b(gesture);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return g;
    }


    /**
     * 设置手势密码
     */
    private void startGestureSetUp() {
        Intent intent = new Intent(this, GestureSetUpActivity.class);
        // finish() runs right after, so the setup result is forwarded to this screen's caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    /**
     * 显示重新输入提示
     */
    private void showResetPrompt() {
        // Runs both on launch when the flag is already set and after the last allowed failure. It
        // only changes the UI, and setResetFlag is what stores the state.
        tipText.setText(R.string.lock_tilte_tip_click); // 显示文本提示框
        lockPatternView.disableInput(); // 禁止手势密码操作
        goOnButton.setVisibility(View.VISIBLE);
        modifyButton.setVisibility(View.VISIBLE);
    }

    /**
     * 设定重设标号
     *
     * @param resetFlag
     */
    private void setResetFlag(boolean resetFlag) {
        String uid = StatefulEntityDao.findOneActive(this).getUid();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously. GestureSetUpActivity sets this same key back to false when
        // a new gesture is saved.
        pref.edit().putBoolean("gesture_reset_password" + uid, resetFlag).commit();
    }

    /**
     * 获取当前用户的重设标志状态
     *
     * @return
     */
    private boolean isResetFlagSet() {
        String uid = StatefulEntityDao.findOneActive(this).getUid();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getBoolean("gesture_reset_password" + uid, false);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Continue and modify both use REQUEST_CODE, so onActivityResult handles their outcomes
        // the same way.
        if (v.getId() == R.id.btn_go_on) { // 点击继续
            Intent intent = new Intent(this, VerdityPassword.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, REQUEST_CODE);
        } else if (v.getId() == R.id.backBtn) {
            // Back ends the screen as cancelled, so the caller can tell it apart from a successful
            // unlock.
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.btn_modify_gesture) {
            Intent intent = new Intent(this, ModifyUserGestureActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        if (pattern.equals(savedPattern)) { // 密码正确
            // On a match the pad is disabled and RESULT_OK is returned. The failure counter no
            // longer matters because the screen finishes.
            lockPatternView.disableInput();
            setResult(RESULT_OK);
            finish();
        } else { // 密码错误
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            failedAttempts++;
            // With MAX_ATTEMPTS at 5, the fifth wrong pattern takes this branch. The prompt is
            // shown first and then the flag is stored.
            if (failedAttempts >= MAX_ATTEMPTS) { // 当错误次数达到提示时，显示提示
                showResetPrompt();
                setResetFlag(true);
            } else {
                // The tip shows how many tries remain: after the second wrong pattern it formats 5
                // - 2 = 3.
                tipText.setText(String.format(getString(R.string.lock_tile_tip_desc), MAX_ATTEMPTS - failedAttempts));
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only records the cancelled result; the superclass call still handles the key itself.
            setResult(RESULT_CANCELED);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Any result other than RESULT_CANCELED, including custom codes, counts as success. So
            // finishing either the password check or the gesture change ends this screen with
            // RESULT_OK.
            if (resultCode == RESULT_CANCELED) { // 返回
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK);
            }
            finish();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
