/*
 * Lets the user correct and confirm the ID card number of a family member whose integer id comes
 * from the launching intent's "fid". initViews loads that member's cached record to show the name
 * and current number. The complete button validates the number and starts removeCid and updateCid
 * one after the other. A successful removeCid returns the id, position, number and a real-name
 * flag to the caller and finishes. A successful updateCid refreshes the cached FamilyMember,
 * broadcasts it through CallbackDispatcher, and writes the new number into the cached ID-card
 * CacheInfo entry for the active user and this member.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.IdCardValidator;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.CacheInfoDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.CacheInfo;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RealName2SfzActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private static final String TAG = "RealName2SfzActivity";

    private Call pendingCall;
    /**
     * Resolved once with ApiType.FAMILY for the verification request; updateIdCard resolves its
     * own instance.
     */
    private PatientApi familyApi = (PatientApi) new BaseApi<>().resolveApi(BaseApi.ApiType.FAMILY);

    private TextView nameView;
    private EditText cidEdit;
    private Button confirmButton;

    private ImageButton clearButton;

    private Intent intent;
    /**
     * Integer family id from "fid", or 10000 when the extra is absent; it is used in the cache
     * where clauses and turned into text for the requests.
     */
    private int familyId;
    /**
     * List position taken from "id", or 10000 when absent, and handed back in the result.
     */
    private int position;

    /**
     * Request code compared in onActivityResult before the returned "result" text is taken into
     * the field.
     */
    private int requestCode = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.real_name2sfz);
        // readIntent must run first, because initViews looks up the cached member by familyId.
        readIntent();
        initViews();

        super.onCreate(savedInstanceState);
    }

    public void initViews() {

        // The id is an int, so it goes into the clause unquoted, e.g. familyid=12. The record is
        // dereferenced just below, so a cached member for this id is required.
        FamilyMember familyitem = CacheEntityDao.findCacheEntity(this, "familyid=" + familyId, null, false);

        nameView = (TextView) findViewById(R.id.edt_name);
        nameView.setText(familyitem.name);
        cidEdit = (EditText) findViewById(R.id.edt_cid);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        clearButton = (ImageButton) findViewById(R.id.ib_clear);

        findViewById(R.id.tv_complete).setOnClickListener(this);
        clearButton.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);

        cidEdit.setText(familyitem.cid);
        // Puts the cursor after the prefilled number.
        cidEdit.setSelection(cidEdit.getText().length());

        // Added after the field is prefilled, so the initial setText does not call
        // afterTextChanged and the clear button keeps its layout visibility.
        cidEdit.addTextChangedListener(this);
        confirmButton.setOnClickListener(this);

    }

    public void readIntent() {
        Intent intent = getIntent();
        intent.getStringExtra("name");
        familyId = intent.getIntExtra("fid", 10000);
        position = intent.getIntExtra("id", 10000);

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                nameView.getText().toString();
                // The number is checked and sent exactly as typed.
                String cid = cidEdit.getText().toString();
                if (CommonUtils.isBlank((CharSequence) cid)) {
                    ToastUtils.showToastRes(this, R.string.nocid, Toast.LENGTH_SHORT);
                } else {
                    IdCardValidator idCardValidator = new IdCardValidator();
                    boolean validatorResult = idCardValidator.validate(cid);
                    if (validatorResult == false) {
                        idCardValidator.getErrorMessage();
                        ToastUtils.showToastRes(this, R.string.toast_ID_error, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.showToastRes(this, R.string.toast_ID_correct, Toast.LENGTH_SHORT);
                        LogManager.logVerbose(TAG, "-----验证亲友实名认证---- " + familyId + "----" + cid);
                        // The int id becomes its decimal text, e.g. 10000 gives "10000".
                        verifyFamilyRealName(familyId + "", cid);
                        updateIdCard(familyId + "", cid);
                    }

                }

                break;
            case R.id.ib_clear:
                cidEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * 验证亲友实名认证
     * 
     * @param cid
     */
    public void verifyFamilyRealName(final String familyId, String cid) {

        // Every callback dismisses the dialog shown here.
        showLoadingDialog(this);
        cancelRequest();
        familyApi.removeCid(this, familyId, cid, new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call request, IOException exception) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call request, Response response) throws IOException {
                dismissLoadingDialog();
                String strResponse = response.body().string();
                LogManager.logVerbose(TAG, "-----验证亲友实名认证---- " + strResponse);
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(strResponse)) {

                    ToastUtils.showToastText(RealName2SfzActivity.this, "成功实名验证", Toast.LENGTH_SHORT);

                    // 设置结果 Intent 包含自定义数据

                    Intent intent = getIntent();
                    intent.putExtra("fid", familyId);
                    intent.putExtra("position", position);
                    intent.putExtra("shenfenzhengid", cidEdit.getText().toString());
                    intent.putExtra("isrealname", true);

                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // When the base class does not show an offline dialog, the server's "msg" is
                    // toasted; if the body is not JSON, an empty text is shown.
                    boolean offlineDialog = showOfflineDialogIfNeeded(strResponse);
                    if (!offlineDialog) {
                        JSONObject object = JsonParseUtil.parseJsonObject(strResponse);
                        String msg = "";

                        if (object != null) {
                            msg = object.optString("msg");
                        }

                        ToastUtils.showToastText(RealName2SfzActivity.this, msg, Toast.LENGTH_SHORT);
                    }
                }

            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fills the field from the "result" extra only for request 1001 with RESULT_OK.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {

            cidEdit.setText(data.getStringExtra("result"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        cancelRequest();
        dismissLoadingDialog();
        super.onDestroy();
    }

    private void cancelRequest() {
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
    }

    /**
     * 修改亲友的身份证
     * 
     * @param familyId
     * @param cid
     */
    public void updateIdCard(final String familyId, final String cid) {
        PatientApi familyApi = (PatientApi) new BaseApi<>().resolveApi(BaseApi.ApiType.FAMILY);
        familyApi.updateCid(this, familyId, cid, new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(Call request, IOException exception) {
                LogManager.logDebug(TAG, "请求失败＝ request : " + request.toString());
            }

            @Override
            public void onResponse(Call request, Response response) throws IOException {

                String strResponse = response.body().string();
                LogManager.logDebug(TAG, "修改身份证返回实体为＝" + strResponse);
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);
                    // Success means status equals "0". A missing status or "msg" makes getString
                    // throw, and the exception is only printed below.
                    String result = jsonObject.getString("status");
                    if (result.equals("0")) {
                        // The id is wrapped in single quotes, e.g. "12" gives familyid='12'.
                        FamilyMember item = CacheEntityDao.findCacheEntity(RealName2SfzActivity.this, "familyid='" + familyId + "'", null, false);
                        FamilyMember familyMember = JsonParseUtil.parseFamily(jsonObject.optJSONObject("data"));
                        // If nothing is cached for this id, the cache is left as it is.
                        if (item != null) {
                            // The cache update finds the row by rowId, so the parsed member takes
                            // the cached row's id.
                            familyMember.rowId = item.rowId;

                            CacheEntityDao.updateCacheEntity(RealName2SfzActivity.this, familyMember);
                        }

                        // The change is broadcast whether or not a cached row was found.
                        CallbackDispatcher.getInstance().dispatchDataChange(true, familyMember, TAG);

                        // Selects the ID-card entry of the active user for this member. For uid 5
                        // and familyId "12", the clause is uid=5 AND subjection='<report_sfz_card
                        // text>' AND personId='12'.
                        final String QR_titleStr = "uid=" + StatefulEntityDao.findOneActive(RealName2SfzActivity.this).uid + " AND subjection='" + getString(R.string.report_sfz_card) + "' AND personId='" + familyId + "'";

                        LogManager.logDebug(TAG, "where=" + QR_titleStr);
                        CacheInfo cacheInfo = CacheInfoDao.findCacheInfo(RealName2SfzActivity.this, QR_titleStr, null, false);
                        // Only an existing entry is updated with the new number; no entry is
                        // created.
                        if (cacheInfo != null) {

                            cacheInfo.cid = cid;
                            CacheInfoDao.updateCacheInfo(RealName2SfzActivity.this, cacheInfo);

                        }

                    } else {
                        boolean offlineDialog = showOfflineDialogIfNeeded(strResponse);
                        if (!offlineDialog) {
                            showToastStr(RealName2SfzActivity.this, jsonObject.getString("msg"), true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable arg0) {
        // The clear button is visible only while the field holds non-blank text.
        if (CommonUtils.isBlank(cidEdit.getText())) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }

    }

}
