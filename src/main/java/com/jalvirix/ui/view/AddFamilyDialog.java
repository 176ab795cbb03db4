/*
 * Collects a family member's name and identity number, checks them and the chosen relation against
 * locally cached members, and starts a registration request through the family API. A text watcher
 * filters the name field as the user types and reverts any insertion that breaks the allowed
 * character pattern. A spinner listener keeps the relation from staying on self when a
 * self-registered entry already exists for the logged-in user. The confirm click validates the
 * input, builds a FamilyMember, issues the request with the caller's callback and hands the member
 * to the listener. Dismissing detaches the watcher, clears both fields and cancels a pending
 * request.
 */
package com.jalvirix.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import okhttp3.Call;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.constants.FeatureFlags;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.UserAccount;
import com.quanliucheng.jxrmyy.R;

import java.util.regex.Pattern;

public class AddFamilyDialog extends Dialog implements TextWatcher, View.OnClickListener {
    private static final String TAG = "FamilyAddDialog";
    /**
     * Static, so it is shared by every instance: the last dialog to run initViews owns it, and
     * setSpinnerState needs it set before being called with 0 or 1.
     */
    private static ImageView addImage;
    private HttpHelper.HttpCallback callback;
    private Button confirmButton;
    /**
     * Cursor position and text captured before each user edit, so the name field can be rolled
     * back to them.
     */
    private int cursorPos;
    private PatientApi familyRepository;
    /**
     * True while the dialog's own rollback setText is running, so the nested watcher callbacks
     * neither capture new state nor check the pattern again.
     */
    private boolean ignoreChange;
    private ImageButton imageButton;
    private String lastText;
    private OnFamilyAddListener listener;
    private EditText nameEdit;
    private EditText idEdit;
    private Pattern namePattern;
    /**
     * Lets the first automatic jump away from the self entry happen without a toast.
     */
    private boolean firstSelect;
    /**
     * The last registration call, kept so dismiss can cancel it.
     */
    private Call request;
    private Spinner relativeSpinner;

    public interface OnFamilyAddListener {
        void onResult(boolean added, FamilyMember familyMember);
    }

    public AddFamilyDialog(Context context, int theme, HttpHelper.HttpCallback callback, OnFamilyAddListener listener) {
        super(context, theme);
        // Matches one or more characters, each a CJK ideograph in U+4E00 to U+9FA5, a Latin
        // letter, a digit or the middle dot; the empty string does not match.
        this.namePattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");
        this.firstSelect = true;
        this.familyRepository = (PatientApi) new BaseApi<>().resolveApi(BaseApi.ApiType.FAMILY);
        // The content must be set before initViews, which looks the views up by id.
        setContentView(View.inflate(context, R.layout.activity_add_family, null));
        // initViews runs before callback and listener are assigned, and the spinner handler it
        // installs reads neither.
        initViews();
        this.callback = callback;
        this.listener = listener;
    }

    /**
     * Action 0 locks the spinner on the first item and action 1 on the second, and both hide the
     * shared add image; any other value only makes the spinner clickable and leaves the selection
     * and image as they were.
     */
    public static void setSpinnerState(Spinner sp, int action) {
        switch (action) {
            case 0:
                sp.setSelection(0);
                sp.setClickable(false);
                addImage.setVisibility(View.GONE);
                return;
            case 1:
                sp.setSelection(1);
                sp.setClickable(false);
                addImage.setVisibility(View.GONE);
                return;
            default:
                sp.setClickable(true);
                return;
        }
    }

    private void initViews() {
        this.confirmButton = (Button) findViewById(R.id.confirm);
        this.imageButton = (ImageButton) findViewById(R.id.imagebtn);
        addImage = (ImageView) findViewById(R.id.add_img);
        this.confirmButton.setOnClickListener(this);
        this.imageButton.setOnClickListener(this);
        this.nameEdit = (EditText) findViewById(R.id.edit_name);
        this.nameEdit.addTextChangedListener(this);
        this.idEdit = (EditText) findViewById(R.id.edt_id);
        this.relativeSpinner = (Spinner) findViewById(R.id.sp_relative);
        LogManager.logTrace(TAG, "FamilyFragment.flag=" + FeatureFlags.logLevel);
        // The starting state follows FeatureFlags.logLevel as read here; for example a value of 1
        // selects the second relation and locks the spinner.
        setSpinnerState(this.relativeSpinner, FeatureFlags.logLevel);
        this.relativeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            @Instrumented
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemSelected(this, parent, view, position, id);
                LogManager.logDebug(TAG, " onItemSelected ! ");
                if (position == 0) {
                    // The user may only register themselves once
                    String selection = "userID=" + AddFamilyDialog.this.getUserId() + " AND isregbyself=1";
                    if (CacheEntityDao.findCacheEntity(AddFamilyDialog.this.getContext(), selection, null, false) != null) {
                        // The first time this fires with a self entry cached, such as on the
                        // spinner's initial selection callback, it moves to the second item
                        // silently; later picks of the first item show a toast before moving.
                        if (AddFamilyDialog.this.firstSelect) {
                            AddFamilyDialog.this.firstSelect = false;
                            AddFamilyDialog.this.relativeSpinner.setSelection(1);
                        } else {
                            Toast toast = Toast.makeText(AddFamilyDialog.this.getContext(), R.string.toast_exsist_myself, Toast.LENGTH_SHORT);
                            if (!(toast instanceof Toast)) {
                                toast.show();
                            } else {
                                VdsAgent.showToast(toast);
                            }
                            AddFamilyDialog.this.relativeSpinner.setSelection(1);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Looks up the account stored with state=0 and returns its uid, or "" when there is none.
     */
    private String getUserId() {
        UserAccount user = StatefulEntityDao.findOne(getContext(), "state=0", null, false);
        if (user != null) {
            return user.getUid();
        }
        return "";
    }

    private void cancelRequest() {
        // Cancels only a request that exists and is not already cancelled, so calling this twice
        // or before any request is harmless.
        if (this.request != null && !this.request.isCanceled()) {
            this.request.cancel();
        }
    }

    public void clearInputs() {
        this.nameEdit.setText("");
        this.idEdit.setText("");
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        InputMethodManager imm;
        if (v == this.confirmButton) {
            String userName = this.nameEdit.getText().toString();
            String cid = this.idEdit.getText().toString();
            Toast toast;
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(cid)) {
                toast = Toast.makeText(getContext(), R.string.toast_input_correct_info, Toast.LENGTH_SHORT);
                if (!(toast instanceof Toast)) {
                    toast.show();
                    return;
                } else {
                    VdsAgent.showToast(toast);
                    return;
                }
            } else if (userName.length() < 2 || userName.length() > 20) {
                toast = Toast.makeText(getContext(), R.string.toast_family_name_error, Toast.LENGTH_SHORT);
                if (!(toast instanceof Toast)) {
                    toast.show();
                    return;
                } else {
                    VdsAgent.showToast(toast);
                    return;
                }
            } else {
                String relative = this.relativeSpinner.getSelectedItem().toString();
                // Doubling single quotes keeps each value inside its SQL string literal; for
                // example O'Neil is matched as 'O''Neil'.
                FamilyMember fm = CacheEntityDao.findCacheEntity(getContext(), "name='" + userName.replace("'", "''") + "' AND " + "cid" + "='" + cid.replace("'", "''") + "'", null, false);
                LogManager.logDebug(TAG, " It is exsist " + fm);
                if (fm == null) {
                    // The flag becomes the member's relationFlag: "0" when the relation is self and
                    // "1" otherwise, as the records form reads it.
                    boolean isSelf = relative.equals(getContext().getString(R.string.family_self));
                    String isregbyself = "1";
                    if (isSelf) {
                        isregbyself = "0";
                    }
                    // getUserId returns "" when no user is logged in, and nothing is registered
                    // then.
                    String userId = getUserId();
                    if (TextUtils.isEmpty(userId)) {
                        return;
                    }
                    // Integer.parseInt throws NumberFormatException if the stored uid is not a
                    // decimal integer.
                    FamilyMember member = new FamilyMember(Integer.parseInt(userId), userName, relative, isregbyself, cid);
                    this.request = this.familyRepository.registerPatient(getContext(), userName, relative, cid, "", "0", this.callback);
                    // The listener gets the member as soon as the request is issued, before the
                    // callback learns the server's result.
                    if (this.listener != null) {
                        this.listener.onResult(true, member);
                    }
                    imm = (InputMethodManager) v.getContext().getSystemService("input_method");
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        return;
                    }
                    return;
                }
                // A member with the same name and number is already cached, so nothing is sent and
                // the relation moves off the first item.
                toast = Toast.makeText(getContext(), R.string.toast_family_exsist, Toast.LENGTH_SHORT);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast(toast);
                }
                this.relativeSpinner.setSelection(1);
                return;
            }
        } else if (v == this.imageButton) {
            // The close button hides the keyboard before dismissing.
            imm = (InputMethodManager) v.getContext().getSystemService("input_method");
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
            dismiss();
        } else if (this.listener != null) {
            this.listener.onResult(false, null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // State is captured only for user edits; during a rollback the saved text and cursor keep
        // their pre-edit values.
        if (!this.ignoreChange) {
            this.cursorPos = this.nameEdit.getSelectionEnd();
            this.lastText = s.toString();
        }
        LogManager.logDebug(TAG, "beforeTextChanged :  s : " + s + " start : " + start + " before :  count : " + count + " cur pos : " + this.cursorPos);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogManager.logDebug(TAG, "onTextChanged :  s : " + s + " start : " + start + " before : " + before + " count : " + count);
        if (!this.ignoreChange) {
            // Restore the previous text when the new input contains disallowed characters
            if (count >= 1 && !this.namePattern.matcher(s.toString()).matches()) {
                this.ignoreChange = true;
                this.nameEdit.setText(this.lastText);
                this.nameEdit.setSelection(this.cursorPos);
                this.nameEdit.invalidate();
                return;
            }
            return;
        }
        // Reached on the nested callback caused by the rollback setText; clearing the flag lets
        // the next user edit be checked again.
        this.ignoreChange = false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        LogManager.logDebug(TAG, "afterTextChanged :  s length : " + s.length() + "  to string ");
    }

    @Override
    public void dismiss() {
        // The watcher is removed first so clearing the fields fires no watcher callbacks.
        this.nameEdit.removeTextChangedListener(this);
        clearInputs();
        cancelRequest();
        super.dismiss();
    }
}
