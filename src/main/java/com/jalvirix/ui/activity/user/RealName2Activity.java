/*
 * Lets the user enter and confirm the ID card number of a family member whose name and id come
 * from the launching intent. readIntent shows the name and fills in any number cached for that
 * family id. The complete button uppercases and validates the number, then starts two requests one
 * after the other. removeCid, on success, returns fid, position, the number and a real-name flag
 * to the caller and finishes. updateCid, on success, refreshes the cached FamilyMember and
 * broadcasts the change through CallbackDispatcher. The clear button empties the field and is
 * shown only while the field has text.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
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
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RealName2Activity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private static final String TAG = "RealName2Activity";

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
     * Family id taken as a string from the "extra" field of the launching intent.
     */
    private String familyId;
    /**
     * List position of the member taken from "id", or 10000 when absent; it is handed back
     * unchanged in the result.
     */
    private int position;

    /**
     * Request code compared in onActivityResult before the returned "result" text is taken into
     * the field.
     */
    private int requestCode = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.real_name2);
        // initViews must run before readIntent, because readIntent writes the name and cached
        // number into these views.
        initViews();
        readIntent();

        super.onCreate(savedInstanceState);
    }

    public void initViews() {
        nameView = (TextView) findViewById(R.id.edt_name);
        cidEdit = (EditText) findViewById(R.id.edt_cid);
        confirmButton = (Button) findViewById(R.id.btn_confirm);

        clearButton = (ImageButton) findViewById(R.id.ib_clear);

        findViewById(R.id.tv_complete).setOnClickListener(this);
        clearButton.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);

        // Registered before readIntent fills the field, so the cached number triggers
        // afterTextChanged and the clear button becomes visible.
        cidEdit.addTextChangedListener(this);
        confirmButton.setOnClickListener(this);

    }

    public void readIntent() {
        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        position = intent.getIntExtra("id", 10000);
        familyId = intent.getStringExtra("extra");

        // The where clause comes from familyIdWhere, so the id is quoted and escaped before the
        // query.
        FamilyMember familyitem = CacheEntityDao.findCacheEntity(this, familyIdWhere(familyId), null, false);
        if (familyitem != null) {

            cidEdit.setText(familyitem.cid);
        }
        nameView.setText(name);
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
                // The number is uppercased before it is checked and sent, so a typed lowercase x
                // goes out as X.
                String cid = cidEdit.getText().toString().toUpperCase(); // 大写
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
                        // Appending "" turns a null familyId into the text "null".
                        verifyFamilyRealName(familyId + "", cid);
                        // Both requests start together, so updateIdCard runs whether or not
                        // verification later succeeds.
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

                    ToastUtils.showToastText(RealName2Activity.this, "成功实名验证", Toast.LENGTH_SHORT);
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

                        ToastUtils.showToastText(RealName2Activity.this, msg, Toast.LENGTH_SHORT);
                    }
                }

            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // Fills the field from the "result" extra only for request 1001 with RESULT_OK.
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
     * A null id gives "familyid=null". Otherwise the id is quoted with its quotes doubled, so "12"
     * gives familyid='12' and a'b gives familyid='a''b'.
     */
    private static String familyIdWhere(String id) {
        return "familyid=" + (id == null ? "null" : DatabaseUtils.sqlEscapeString(id));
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
                    // Success here means the status field equals "0". A missing status makes
                    // getString throw, and the exception is only printed below.
                    String result = jsonObject.getString("status");
                    if (result.equals("0")) {
                        FamilyMember item = CacheEntityDao.findCacheEntity(RealName2Activity.this, familyIdWhere(familyId), null, false);

                        FamilyMember familyMember = JsonParseUtil.parseFamily(jsonObject.optJSONObject("data"));
                        // rowId is kept from the cached record because the copy parsed from the
                        // response is given it from there; if nothing is cached, the cache is left
                        // as it is.
                        if (item != null) {
                            // The cache update finds the row by rowId, so the parsed member takes
                            // the cached row's id.
                            familyMember.rowId = item.rowId;

                            CacheEntityDao.updateCacheEntity(RealName2Activity.this, familyMember);
                        }

                        // The change is broadcast whether or not a cached row was found.
                        CallbackDispatcher.getInstance().dispatchDataChange(true, familyMember, TAG);

                    } else {
                        boolean offlineDialog = showOfflineDialogIfNeeded(strResponse);
                        if (!offlineDialog) {
                            // A missing "msg" makes getString throw, and the exception is caught
                            // below.
                            showToastStr(RealName2Activity.this, jsonObject.getString("msg"), true);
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
