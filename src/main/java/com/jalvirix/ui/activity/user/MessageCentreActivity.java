/*
 * Shows the user's message list. On create it checks the network, then requests the new-message
 * list. A reply with status "0" is parsed entry by entry and replaces every row in the local
 * message table; only then are the list views built from that table, through the main handler.
 * Without a network, or on a failed or non-zero reply, the list is never bound.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirix.api.BaseApi;
import com.jalvirix.api.BaseApi.ApiType;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.UserApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.MessageDbHelper;
import com.jalvirix.entities.Message;
import com.jalvirix.ui.activity.message.MessageBaseActivity;
import com.jalvirix.ui.adapter.MessageAdapter;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的消息列表页
 *
 */
public class MessageCentreActivity extends MessageBaseActivity {

    private static final String TAG = "MessageCentreActivity";
    /**
     * Filled by initViews from the local table, not directly from the network reply.
     */
    List<Message> messages = new ArrayList<Message>();
    private ListView messageList;
    private MessageAdapter adapter;
    private ImageView emptyImage;
    private TextView emptyText;
    public static String currentTitle, currentSubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_messagecentre);
        CommonUtils.bindBackButton(this);
        initIntentParams();
    }

    /**
     * 获取消息列表
     *
     */
    private void initIntentParams() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showToastRes(this, R.string.check_net, Toast.LENGTH_SHORT);
            return;
        } else {
            showLoadingDialog(this);
        }
        UserApi userApi = new BaseApi<UserApi>().resolveApi(ApiType.USER);
        userApi.postRequest(this, ApiUrls.getNewMessageUrl, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure only the dialog is closed; the list is not bound, not even from
                // messages saved earlier.
                dismissLoadingDialog();
                LogManager.logDebug(TAG, "消息列表请求失败＝ request : " + call.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                String result = response.body().string();
                LogManager.logDebug(TAG, "消息列表返回实体为＝" + result);
                List<Message> list = new ArrayList<Message>();
                try {
                    // A status of "0" means success; getString throws JSONException when status is
                    // absent or the body is not JSON, and the catch below only prints it.
                    JSONObject json = new JSONObject(result);
                    if (json.getString("status").equals("0")) {
                        JSONArray array = json.optJSONArray("data");
                        // A missing or non-array data field counts as zero entries, so the table
                        // is still cleared and the empty view shows.
                        int length = array == null ? 0 : array.length();
                        for (int i = 0; i < length; i++) {
                            list.add(JsonParseUtil.parseMessage(array.optJSONObject(i)));
                        }
                        // Clearing before saving makes the table mirror the latest reply instead
                        // of growing with each visit.
                        MessageDbHelper.deleteAll(MessageCentreActivity.this);
                        MessageDbHelper.saveList(MessageCentreActivity.this, list);
                        // initViews is posted through mainHandler so the view work runs on that
                        // handler's thread rather than inside the network callback.
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                initViews();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 初始化界面
     *
     */
    private void initViews() {
        messageList = (ListView) findViewById(R.id.list_messages);
        // 本地数据库中查找
        messages = MessageDbHelper.findAll(this);
        // With no rows, the no-data text and image are made visible and the text becomes the
        // list's empty view; the adapter is still set with the empty list.
        if (messages.size() == 0) {
            emptyText = (TextView) findViewById(R.id.empty_tv);
            emptyImage = (ImageView) findViewById(R.id.empty_img);
            emptyText.setText(R.string.no_data);
            emptyText.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
            messageList.setEmptyView(emptyText);
        }
        adapter = new MessageAdapter(this, messages);
        messageList.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the result; nothing on the screen changes.
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.logDebug(TAG, "1进来了哦");
        if (resultCode == RESULT_OK) {
            LogManager.logDebug(TAG, "2进来了哦");
        }
    }
}
