/*
 * Records a new gesture for the active user with a two-draw state machine. The first draw must
 * cover at least four cells and is copied into firstPattern, then the pad is cleared for a
 * confirming draw. If the second draw matches, it is encoded through b.a.a.a_2.a and stored with
 * the reset flag cleared, an enabled flag is stored for the state=0 user, and the screen returns
 * RESULT_OK. A mismatch starts over from the first draw. step holds the current state and
 * updateStep applies its UI, so each change of step is followed by a call to updateStep.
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
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.LockPatternView;
import com.quanliucheng.jxrmyy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GestureSetUpActivity extends BaseActivity implements View.OnClickListener, LockPatternView.OnPatternListener {
    private static final String TAG = "GestureSetUpActivity";
    private LockPatternView lockPatternView;
    private Button goOnButton; // 继续登录
    private Button backButton;
    private Button modifyButton; // 修改手势
    private TextView tipText; // 文字提示框

    private static final int STEP_DRAW = 1;// 状态为绘制
    /**
     * STEP_PROMPT_AGAIN never stays in step, because updateStep moves it straight on to
     * STEP_CONFIRM. So onPatternDetected only sees STEP_DRAW or STEP_CONFIRM.
     */
    private static final int STEP_PROMPT_AGAIN = 2; // 状态为提示再次绘制
    private static final int STEP_CONFIRM = 3; // 状态为确认绘制

    private int step; // 当前状态
    /**
     * Null until a valid first draw is made. updateStep resets it in STEP_DRAW, and
     * onPatternDetected fills it only while it is null.
     */
    private List<LockPatternView.Cell> firstPattern; // 保存首次绘制的密码

    protected static final int REQUEST_CODE = 101;
    private static final int REQUEST_CODE_FINISH = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesturesetup);
        findViewById(R.id.btn_go_on).setVisibility(View.GONE); // 初始化后，隐藏修改和回退按钮
        findViewById(R.id.btn_modify_gesture).setVisibility(View.GONE);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        goOnButton = (Button) findViewById(R.id.btn_go_on);
        modifyButton = (Button) findViewById(R.id.btn_modify_gesture);
        tipText = (TextView) findViewById(R.id.tv_gesture);
        backButton = (Button) findViewById(R.id.backBtn);

        backButton.setOnClickListener(this);
        goOnButton.setOnClickListener(this);
        modifyButton.setOnClickListener(this);

        // Starts in the draw state; updateStep then disables the buttons and clears the pad.
        step = STEP_DRAW;
        updateStep();
    }

    /**
     * 更新当前绘制步骤
     */
    private void updateStep() {
        switch (step) {
            case STEP_DRAW: // 绘制步骤时，重置lockPatternView
                goOnButton.setEnabled(false);
                modifyButton.setEnabled(false);
                // Clearing firstPattern here is what makes a mismatch start over instead of
                // keeping the old first draw.
                firstPattern = null;
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
            case STEP_PROMPT_AGAIN: //提示再次绘制手势密码
                tipText.setText(R.string.lock_tile_tip_again);
                // Calling updateStep again with STEP_CONFIRM runs the clear-and-enable branch
                // below. The tip set just above stays shown while the pad is reset for the second
                // draw.
                step = STEP_CONFIRM;
                updateStep();
                break;
            case STEP_CONFIRM:
                goOnButton.setEnabled(false);
                modifyButton.setEnabled(false);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Both buttons end setup as cancelled, and no gesture is written on this path.
            case R.id.btn_go_on:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.backBtn:
                setResult(RESULT_CANCELED);
                finish();
                break;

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
        if (step == STEP_DRAW) { // 当前步骤为绘制时
            // Example: a three-cell draw shows the too-short toast and marks the pad wrong. step
            // stays at STEP_DRAW, so the next draw is again treated as a first draw.
            if (pattern.size() < 4) { // 对小于4长度的密码进行提示
                Toast mToast = Toast.makeText(GestureSetUpActivity.this, R.string.lockpattern_recording_incorrect_too_short, Toast.LENGTH_LONG);
                if (!(mToast instanceof Toast)) {
                    mToast.show();
                } else {
                    VdsAgent.showToast((Toast) mToast);
                }
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            } else { // 正常状态，记录密码，进行下一步
                if (firstPattern == null) { // 当前firstPattern为空时记录，表示只记录一次
                    // Copying gives firstPattern its own list object, separate from the list the
                    // view passed in.
                    firstPattern = new ArrayList<LockPatternView.Cell>(pattern);
                    step = STEP_PROMPT_AGAIN;
                    updateStep();
                }
            }
        } else if (step == STEP_CONFIRM) { // 当前步骤为确定时
            // List.equals compares elements one by one in order, so the same cells drawn in a
            // different order do not match.
            if (firstPattern.equals(pattern)) { // 两次密码一样
                lockPatternView.disableInput();
                // saveGesture catches its own exceptions, so the steps after it still run whatever
                // happens inside it.
                saveGesture();
                saveUserGestureFlag();
                setResult(RESULT_OK);
                finish();
            } else { // 与第一次输入不一致，需要重新输入
                Toast mToast = Toast.makeText(GestureSetUpActivity.this, R.string.lock_not_martch, Toast.LENGTH_SHORT);
                if (!(mToast instanceof Toast)) {
                    mToast.show();
                } else {
                    VdsAgent.showToast((Toast) mToast);
                }
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // Going back to STEP_DRAW makes updateStep drop firstPattern, so both draws must
                // be made again. The tip set next is kept because the draw branch does not change
                // the text.
                step = STEP_DRAW;
                tipText.setText(R.string.lock_tile_tip_resume);
                updateStep();
            }
        }
    }

    /**
     * 设置用户已经启用手势密码
     */
    private void saveUserGestureFlag() {
        // Here the user is found with the query state=0, while saveGesture uses findOneActive. If
        // no row matches, no flag is written.
        UserAccount user = StatefulEntityDao.findOne(GestureSetUpActivity.this, "state=0", null, false);
        if (user != null) {
            String uid = user.uid;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GestureSetUpActivity.this);
            pref.edit().putBoolean("gesture_lock_FLAG" + uid, true).commit();
        }
    }

    /**
     * 将draw保存到preference
     */
    private void saveGesture() {
        try {
            String uid = StatefulEntityDao.findOneActive(GestureSetUpActivity.this).getUid();
            Log.v("8888", uid);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GestureSetUpActivity.this);
            String temp = LockPatternView.patternToString(firstPattern);
            // The value stored is this transformed string, under the same "gesture_lock" + uid key
            // that GestureLockActivity reads and passes through b.a.a.a_2.b.
            String str = b.a.a.a_2.a(temp);
            // Clearing "gesture_reset_password" in the same edit means the lock screen no longer
            // opens in its reset prompt. apply saves in the background.
            pref.edit().putString("gesture_lock" + uid, str).putBoolean("gesture_reset_password" + uid, false).apply(); // 保存手势密码，并关闭重置标记

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogManager.logDebug(TAG, "onActivityResult -- data is null ? " + (data == null));
        // For REQUEST_CODE, a cancelled result finishes this screen. An OK result resets
        // AppConfig.updateChecked and deletes the file named by the "path" extra if that file
        // exists. For REQUEST_CODE_FINISH, an OK result also finishes the screen.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CANCELED) {
            finish();
        } else if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            AppConfig.updateChecked = false;
            if (data != null) {
                String path = data.getStringExtra("path");
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else if (requestCode == REQUEST_CODE_FINISH && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 监听到返回按钮点击事件
        if (keyCode == KeyEvent.KEYCODE_BACK && !isFinishing()) {
            // The !isFinishing guard stops this from replacing a result that was set before
            // finish(), such as RESULT_OK after saving.
            setResult(RESULT_CANCELED);
        }
        return super.onKeyUp(keyCode, event);
    }
}
