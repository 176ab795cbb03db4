/*
 * Lets the user edit their nickname, limits the field to CJK characters, ASCII letters, digits and
 * the middle dot, and sends the result to the user API. The text watcher rolls back any insertion
 * that breaks that pattern, and the clear button shows only while the field has text. The activity
 * is its own HTTP callback. On a successful status the nickname is written to the active local
 * account, returned to the caller as "nickname" with RESULT_OK, and the screen closes; otherwise
 * the offline dialog or the server message is shown.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.BaseApi.ApiType;
import com.jalvirix.api.HttpHelper.HttpCallback;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing the user's nickname.
 */
public class AlterNickNameActivity extends BaseActivity implements
		View.OnClickListener, HttpCallback {
	EditText nickNameEdit;
	private ImageButton clearButton;
	private static final String TAG = "AlterNickNameActivity";
	private static final String NICKNAME_KEY = ApiUrls.updateUserUrl;
	private Call request;
	/**
	 * The whole text must match and hold at least one character, so a single bad character such as
	 * "!" rejects the entire value.
	 */
	private Pattern nickNamePattern = Pattern
			.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");
	/**
	 * Snapshot of the text and cursor taken before each user edit, restored when that edit breaks
	 * the pattern.
	 */
	private String lastText;
	private int cursorPosition;
	/**
	 * Set while the watcher restores lastText, so the nested change callbacks neither re-snapshot
	 * nor re-check. onTextChanged clears it again.
	 */
	private boolean ignoreTextChange;
	private UserApi userService = new BaseApi<UserApi>().resolveApi(ApiType.USER);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_alternickname);
		initViews();
	}

	private void initViews() {
		nickNameEdit = (EditText) findViewById(R.id.txt_phone_num);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_complete).setOnClickListener(this);

		clearButton = (ImageButton) findViewById(R.id.ib_clear);
		clearButton.setOnClickListener(this);
		nickNameEdit.setOnClickListener(this);
		nickNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (!ignoreTextChange) {
					cursorPosition = nickNameEdit.getSelectionEnd();
					lastText = s.toString();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!ignoreTextChange) {
					// Only insertions (count of 1 or more) are checked, so deletions pass even
					// when they empty the field, which the pattern's + would reject. Example: with
					// "ab" typed, adding "!" gives "ab!", which fails, so the field resets to "ab"
					// and the cursor goes back to the saved end 2.
					if (count >= 1) {
						if (!nickNamePattern.matcher(s.toString()).matches()) {
							ignoreTextChange = true;
							nickNameEdit.setText(lastText);
							nickNameEdit.setSelection(cursorPosition);
							nickNameEdit.invalidate();
						}
					}
				} else {
					// Reached in the nested callback caused by setText(lastText); clearing the
					// flag here re-enables checks for the next real edit.
					ignoreTextChange = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (CommonUtils.isBlank(nickNameEdit.getText())) {
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
		UserAccount account = StatefulEntityDao
				.findOneActive(this);
		// A stored literal "null" string becomes an empty nickname and is written back before the
		// field is filled.
		if (account.nickname.equals("null")) {
			account.nickname = "";
		}
		StatefulEntityDao
				.update(this, account);
		nickNameEdit.setText(account.nickname);
		// Places the cursor after the loaded nickname.
		try{
		    nickNameEdit.setSelection(nickNameEdit.getText().length());
		}catch(Exception e){
		    e.printStackTrace();
		}
	}

	/**
	 * Sends the current field text with the activity as the callback, cancelling any earlier call
	 * first.
	 */
	private void submitNickName() {
		showLoadingDialog(this);
		cancelRequest();
		String nickName = nickNameEdit.getText().toString();
		request = userService.updateNickname(this, nickName,
		        this);
	}

	private boolean isResponseSuccess(String content) throws IOException {
		return JsonParseUtil.isStatusOk(content);
	}

	private void saveNickNameLocally(String nickName) {
		UserAccount account = StatefulEntityDao
				.findOneActive(this);
		account.setNickname(nickName);
		StatefulEntityDao.update(this,
				account);
	}

	private void returnNickNameResult(String nickName) {
		Intent intent = new Intent();
		intent.putExtra("nickname", nickName);
		setResult(RESULT_OK, intent);
	}

	private JSONObject parseJson(String content) {
		return JsonParseUtil.parseJsonObject(content);
	}

	private void cancelRequest() {
		if (request != null && !request.isCanceled()) {
			request.cancel();
		}
	}

	@Instrumented
	@Override
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			break;
		case R.id.tv_complete:
			// A blank nickname is refused before any request is made.
			if (CommonUtils.isBlank(nickNameEdit.getText().toString())) {
				ToastUtils.showToastRes(this, R.string.nickname_not_null,
						Toast.LENGTH_SHORT);
				return;
			}
			checkNetwork();
			submitNickName();
			break;
		case R.id.ib_clear:
			nickNameEdit.setText("");
			break;
	}
	}

	/**
	 * Only warns when offline; it returns nothing, so onClick goes on to submit either way.
	 */
	private void checkNetwork() {
		if (!NetworkUtils.isNetworkConnected(this)) {
			ToastUtils.showToastRes(this, R.string.toast_check_network,
					Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onDestroy() {
		cancelRequest();
		super.onDestroy();
	}

	@Override
	public void onFailure(Call call, IOException e) {
		LogManager.logDebug(TAG, " onFailure : " + call.toString());
		dismissLoadingDialog();
	}

	@Override
	public void onResponse(Call call, Response response)
			throws IOException {
		LogManager.logDebug(TAG, " onResponse : " + response.toString());
		String json = response.body().string();
		LogManager.logDebug(TAG, "修改昵称返回实体为＝" + json);
		try {
			JSONObject jsonObject = new JSONObject(json);
			// The nickname stored and returned is the field text read again here, when the
			// response arrives.
			if (isResponseSuccess(json)) {
				dismissLoadingDialog();
				String nickName = nickNameEdit.getText().toString();
				saveNickNameLocally(nickName);
				returnNickNameResult(nickName);
				finish();
			} else {
                // On failure the loading dialog is dismissed before the message is shown.
                dismissLoadingDialog();
                if(!showOfflineDialogIfNeeded(json)){
                    showToastStr(this, jsonObject.getString("msg"), true);
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
