/*
 * Changes the user's unlock pattern in three steps: draw the stored pattern, draw a new one, then
 * draw it again. The stored pattern is read from default SharedPreferences under "gesture_lock"
 * plus the active uid and decoded through a GestureLockActivity instance. If none is stored, the
 * setup screen opens and this one closes. onPatternDetected advances the step field, and
 * refreshForStep resets the view for the new step. A confirmed pattern is written back under the
 * same key, the gesture flag is set, RESULT_OK is returned, and Back reports RESULT_CANCELED.
 */
package com.jalvirix.ui.activity.user;

import android.app.Activity;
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
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.view.LockPatternView;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改手势密码界面
 */
public class ModifyUserGestureActivity extends Activity implements View.OnClickListener,
        LockPatternView.OnPatternListener{

    /**
     * Request code for the setup screen; onActivityResult matches it.
     */
    protected static final int gestureRequestCode = 101;

    private static final String TAG = "ModifyUserGestureActivity";
    private static final int STEP_OLD = 1;
    private static final int STEP_NEW = 2;
    private static final int STEP_CONFIRM = 3;
    /**
     * The decoded stored pattern, which the first drawing is compared with.
     */
    private List<LockPatternView.Cell> savedPattern;
    /**
     * The pattern waiting for confirmation; it is cleared on entering STEP_NEW so that the next
     * valid drawing is captured.
     */
    private List<LockPatternView.Cell> newPattern;
    private int step;
    private Button goOnButton, modifyButton, backButton;
    private LockPatternView lockPatternView;
    private TextView tipText;
    public GestureLockActivity gestureLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modifygesture);

        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern1);
        lockPatternView.setOnPatternListener(this);
        goOnButton = (Button) findViewById(R.id.btn_go_on1);
        modifyButton=(Button)findViewById(R.id.btn_modify_gesture);
        tipText = (TextView) findViewById(R.id.tv_gesture1);

        // Created with new only to reach decryptGesture; it is never started as an activity.
        gestureLock=new GestureLockActivity();
        backButton=(Button)findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);
        goOnButton.setOnClickListener(this);
        modifyButton.setOnClickListener(this);
        step = STEP_OLD;
        refreshForStep();
    }


    /**
     * Returns the stored encoded pattern, or null when this user has none. It expects an active
     * account to exist.
     */
    public String getSavedGesture() {

        String uid = StatefulEntityDao.findOneActive(this).getUid();
        String savedGesture = PreferenceManager.getDefaultSharedPreferences(this).
                getString("gesture_lock"+uid, null);
        Log.v(">>>-------->>>", "77777");
        return savedGesture;

    }

    public void startSetUpGesture() {
        Intent intent = new Intent();
        intent.setClass(this, GestureSetUpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Launched for result with gestureRequestCode so that a cancelled setup can be passed on.
        startActivityForResult(intent, gestureRequestCode);
    }


    private void refreshForStep() {

        switch (step) {
            case STEP_OLD:
                goOnButton.setEnabled(true);
                modifyButton.setEnabled(true);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                Log.v("-------->>>", "33333");
                String savedGestureStr = getSavedGesture();
                // With no stored pattern there is nothing to verify, so setup is launched and this
                // screen finishes; savedPattern stays null.
                if (savedGestureStr == null){
                    startSetUpGesture();
                    finish();
                }
                else {
                    savedPattern = LockPatternView.stringToPattern(gestureLock.decryptGesture(savedGestureStr));
                }

                break;

            case STEP_NEW:
                // Clearing newPattern is what lets the null check in STEP_NEW accept the next
                // drawing.
                newPattern = null;
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;

            case STEP_CONFIRM:
                goOnButton.setEnabled(true);
                modifyButton.setEnabled(true);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;

            default:
                break;
        }
    }

    @Override
    @Instrumented
    public void onClick(View arg0) {
        VdsAgent.onClick(this, arg0);
        switch (arg0.getId()) {
            case R.id.backBtn:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.btn_go_on1:
                Intent intent = new Intent(this, VerdityPassword.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;

            default:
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

    /**
     * Every step rejects a drawing shorter than 4 cells and leaves the step unchanged. List.equals
     * compares cells in order, so the same cells drawn in another order don't match. In STEP_OLD,
     * a match moves to STEP_NEW and a mismatch shows a retry hint. In STEP_NEW, the first valid
     * drawing becomes newPattern. In STEP_CONFIRM, a different drawing sends the user back to
     * redrawing the old pattern.
     */
    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {

        if (step == STEP_OLD) {
            if (pattern.size() < 4) {
                Toast toast = Toast.makeText(this, R.string.lockpattern_recording_incorrect_too_short, Toast.LENGTH_LONG);
                VdsAgent.showToast(toast);
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            }
            else if (pattern.equals(savedPattern)) {
                tipText.setText(R.string.lock_new_gesture);
                newPattern = null;
                // Replaced right away, because refreshForStep sets newPattern to null when
                // entering STEP_NEW.
                newPattern = new ArrayList<LockPatternView.Cell>(pattern);
                step = STEP_NEW;
                refreshForStep();
            }
            else {
                step = STEP_OLD;
                tipText.setText(R.string.lock_old_gesture_sure);
            }
        }
        else if (step == STEP_NEW) {
            if (pattern.size() < 4) {
                Toast toast = Toast.makeText(this, R.string.lockpattern_recording_incorrect_too_short, Toast.LENGTH_LONG);
                VdsAgent.showToast(toast);
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            }
            else if(null == newPattern ) {
                newPattern = new ArrayList<LockPatternView.Cell>(pattern);
                step = STEP_CONFIRM;
                refreshForStep();
                // Set after refreshForStep so this tip is the one shown.
                tipText.setText(R.string.lock_new_gesture_sure);
            }
        }
        else if (step == STEP_CONFIRM) {
            Log.v("+++-------->>>", " " + newPattern.size());
            if (pattern.size() < 4) {
                Toast toast = Toast.makeText(this, R.string.lockpattern_recording_incorrect_too_short, Toast.LENGTH_LONG);
                VdsAgent.showToast(toast);
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            }
            else if (newPattern.equals(pattern)) {
                lockPatternView.disableInput();
                saveGesture();
                setGestureFlag();
                setResult(RESULT_OK);
                finish();
            }
            else {
                Toast toast = Toast.makeText(this, R.string.lock_not_martch, Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                step = STEP_OLD;
                tipText.setText(R.string.lock_old_gesture_again);
                refreshForStep();
            }
        }
    }

    //显示手势开关
    private void setGestureFlag() {
        // Finds the account by state=0 rather than with findOneActive and sets gesture_lock_FLAG
        // plus its uid to true. Nothing is written if no row matches.
        UserAccount account = StatefulEntityDao.findOne(this, "state=0", null, false);
        if (account != null) {
            String uid = account.uid ;
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("gesture_lock_FLAG"+uid, true).commit();
        }
    }

    /**
     * Turns newPattern into a string with patternToString, passes it through b.a.a.a_2.a, and
     * stores the result under gesture_lock plus the uid. The same synchronous commit sets
     * gesture_reset_password for that user to false. An exception is printed and swallowed, and
     * the caller still returns RESULT_OK.
     */
    private void saveGesture() {
        try {
            String uid = StatefulEntityDao.findOneActive(this).getUid();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String result = b.a.a.a_2.a(LockPatternView.patternToString(newPattern));
            sp.edit().putString("gesture_lock"+uid, result)
                    .putBoolean("gesture_reset_password"+uid, false).commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }


    //获取返回的数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled setup is passed on as this screen's result; other results are ignored.
        if ((requestCode == gestureRequestCode) && (resultCode == RESULT_CANCELED)) {
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Marks the result as cancelled when Back is released, unless the activity is already
        // finishing, then hands the key to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (! isFinishing())) {
            setResult(RESULT_CANCELED);
        }

        return super.onKeyUp(keyCode, event);
    }
}
