/*
 * Lists the family members cached for the active user and lets them be opened, added or deleted.
 * onCreate loads rows from CacheEntityDao, shows an add prompt when there are none, and registers
 * with CallbackDispatcher so that onAdd and onRemove reload the whole list on the main thread. A
 * long click on a member not registered by self opens a confirm dialog. Confirming sends a request
 * through familyApi with this activity as its callback, tracked per member id in pendingCalls. On
 * status "0" the named row is deleted from the cache and a data change is dispatched; otherwise
 * the server message is toasted, and a redirect status sends the user to login.
 */
package com.jalvirix.ui.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.listener.OnDataChangeListener;
import com.jalvirix.ui.adapter.FamilyMemberAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        OnDataChangeListener, HttpHelper.HttpCallback {

    private final String TAG = "FamilyMemberActivity";

    private ListView listView;

    private FamilyMemberAdapter adapter;

    // 就诊人列表
    List<FamilyMember> members = new ArrayList<>();

    /**
     * Resolved from BaseApi with ApiType.FAMILY and cast to PatientApi. It is used for the delete
     * request.
     */
    private PatientApi familyApi = (PatientApi) new BaseApi()
            .resolveApi(BaseApi.ApiType.FAMILY);
    /**
     * Maps a member id to its latest request, so a second delete of the same id cancels the first.
     * onDestroy cancels every call still held here.
     */
    private Map<Integer, Call> pendingCalls = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_friends);

        // 就诊人列表
        listView = (ListView) findViewById(R.id.list_friends);
        // tv_cancel is handled in onClick, which finishes the activity.
        findViewById(R.id.tv_cancel).setOnClickListener(this);

        // 加载就诊人列表
        members = loadMembers();

        // The empty prompt is shown before the adapter is set. showEmptyView also registers the
        // prompt as the ListView's empty view.
        if (members.size() == 0) {
            showEmptyView();
        }

        // 初始化就诊人列表
        adapter = new FamilyMemberAdapter(this, members, mainHandler);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Registered here and removed in onDestroy, so onAdd and onRemove reach this screen only
        // while it exists.
        CallbackDispatcher.getInstance().addDataChangeListener(this);
    }

    public List<FamilyMember> loadMembers() {
        // 获取已添加就诊人列表
        List<FamilyMember> familyMembers = new ArrayList<>();
        // findOneActive is used without a null check, so an active user must exist. The order
        // clause "isregbyself,familyid" is passed to the DAO.
        String where = "userID=" + StatefulEntityDao.findOneActive(this).getUid();
        List<FamilyMember> familyHashMaps = CacheEntityDao
                .findCacheEntityList(this, where, "isregbyself,familyid", true);

        // A null result from the DAO becomes an empty list, so callers never get null.
        if (familyHashMaps != null) {
            // 批量赋值
            familyMembers.addAll(familyHashMaps);
        }
        return familyMembers;
    }

    // 添加好友
    public void gotoaddfriend(View view) {
        Intent intent = new Intent(this, AddPersonActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onAdd(FamilyMember familyMember, String s) {
        // 修改成员
        mainHandler.post(new Runnable() {
            // Posting keeps the list and adapter changes on the main thread, whatever thread the
            // listener is called from.
            @Override
            public void run() {
                // 清除就诊人列表
                members.clear();

                // 重新获取数据
                List<FamilyMember> loadMembers = loadMembers();
                // members is refilled in place because the adapter was built from it. The same
                // fresh list is also passed to updateMembers.
                members.addAll(loadMembers);
                // 更新适配器
                adapter.updateMembers(loadMembers);

                // 没有数据时显示空view
                if (members.size() == 0) {
                    // Only the empty case is handled here. When rows come back, the ListView's
                    // empty-view handling hides the prompt again.
                    showEmptyView();
                }
            }
        });
    }

    @Override
    public void onRemove(FamilyMember familyMember, String s) {
        // 修改成员
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 清除就诊人列表
                members.clear();

                // 重新获取数据
                List<FamilyMember> loadMembers = loadMembers();
                members.addAll(loadMembers);

                // 更新适配器
                adapter.updateMembers(loadMembers);

                // 没有数据时显示空view
                if (members.size() == 0) {
                    showEmptyView();
                }
            }
        });
    }

    // empty view
    private void showEmptyView() {
        final View empty = findViewById(R.id.ll_addSelfOrFriend);
        empty.setVisibility(View.VISIBLE);

        // 添加就诊人
        listView.setEmptyView(empty);
        Button addSelfOrFriend = (Button) findViewById(R.id.addSelfOrFriend);
        // A new click listener is attached each time the prompt is shown. It opens
        // AddPersonActivity in the same way as gotoaddfriend.
        addSelfOrFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                Intent intent = new Intent(FamilyMemberActivity.this,
                        AddPersonActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * 删除成员
     *
     * @param id - 成员id
     */
    private void deleteMember(int id) {
        showLoadingDialog(this);
        // Any earlier request for the same id is cancelled before the new one is stored under that
        // id.
        cancelPendingCall(id);
        // Passing this activity as the callback means the outcome arrives in onResponse or
        // onFailure below.
        Call familyCall = familyApi.getPatientDetail(this, id + "", this);
        // 更新到HTTP请求集合
        pendingCalls.put(id, familyCall);
    }


    /**
     * 删除好友对话框
     */
    private Dialog dialog;

    /**
     * Only one delete dialog is kept at a time, so an open one is dismissed before a new one is
     * shown. The position parameter receives the row id passed in by onItemLongClick.
     */
    private void showDeleteDialog(final int position) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogHelper.showDeleteFriendDialog(
                this, new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        dismissDialog();
                        // The clicked view's tag carries the user's choice. Only a Boolean true
                        // tag deletes; a null or false tag just closes the dialog.
                        if (view.getTag() != null && ((Boolean) view.getTag())) {
                            deleteMember(position);
                        }
                    }
                }
        );
    }

    /**
     * 取消对话框
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * 取消HTTP请求
     *
     * @param familyId - 成员id
     */
    private void cancelPendingCall(int familyId) {
        Call call = pendingCalls.get(familyId);
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * 取消所有HTTP请求
     */
    private void cancelAllCalls() {
        // Every stored call that is not already cancelled is cancelled.
        Collection<Call> calls = pendingCalls.values();
        for (Call call : calls) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }


    @Override
    protected void onDestroy() {
        cancelAllCalls();

        CallbackDispatcher.getInstance().removeDataChangeListener(this);
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_cancel: {
                finish();
            }
            break;
        }
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        LogManager.logDebug(TAG, " id : " + id);
        Intent intent = new Intent(this, FriendInfoActivity.class);
        // The row id is narrowed to int and passed to FriendInfoActivity as the "id" extra.
        intent.putExtra("id", (int) id);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FamilyMember familyMember = (FamilyMember) parent.getAdapter().getItem(
                position);
        // 本人不能删除
        if (familyMember.isRegisteredBySelf != 1) {
            showDeleteDialog((int) id);
        }
        // Returning true consumes the long click even for the user's own entry, so no normal click
        // follows it.
        return true;
    }


    @Override
    public void onFailure(Call call, IOException e) {
        // Only logs the URL and closes the loading dialog. The list is unchanged and no message is
        // shown.
        LogManager.logDebug(TAG, "delete error :  request : "
                + call.request().url().toString());
        dismissLoadingDialog();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // The body can be read only once, so it is kept for both parsing and the error toast.
        final String json = response.body().string();
        LogManager.logDebug(TAG, "返回实体为＝" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString throws JSONException when "status" is missing, and the catch below handles
            // it.
            String status = jsonObject.getString("status");
            // Status "0" means success, with "data" holding the deleted member's familyid; the
            // cached row is removed and listeners are notified via dispatchDataChange on the UI
            // thread.
            if (status.equals("0")) {
                // data is parsed as an int and quoted into the where clause, so "12" becomes
                // familyid='12'.
                String familyId = jsonObject.getString("data");
                final FamilyMember familyMember = CacheEntityDao.findCacheEntity(this, "familyid='" + Integer.parseInt(familyId) + "'", null, false);
                // The cache row is deleted before listeners are notified, so any listener that
                // reloads from the cache no longer sees it.
                CacheEntityDao.deleteCacheEntity(this, familyMember);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CallbackDispatcher.getInstance().dispatchDataChange(false, familyMember, TAG);
                    }
                });
            } else {
                // 服务器返回错误
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToastText(FamilyMemberActivity.this, JsonParseUtil.parseJsonObject(json).optString("msg"), Toast.LENGTH_SHORT);
                        // 需要重新登录
                        if (JsonParseUtil.isStatusRedirect(json)) {
                            setUserState(1);
                            restartToLogin(FamilyMemberActivity.this);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // Malformed JSON is only printed. The loading dialog has already been dismissed above.
            e.printStackTrace();
        }
    }
}
