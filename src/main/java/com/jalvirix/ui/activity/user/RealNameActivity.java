/*
 * Shows the signed-in user's family members who are not yet real-name verified and starts
 * verification for a tapped member. onCreate loads the active account, then shows cached
 * unverified members from the local database while fetchUnverifiedFamily replaces them with the
 * server's list. Tapping a row opens RealName2Activity with request code 1007. Its result marks
 * that member verified in the cache and removes the row from whichever list the adapter currently
 * shows.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.adapter.RealNameAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 实名认证
 */
public class RealNameActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "RealNameActivity";
    private String idCard;
    private RealNameAdapter adapter;
    /**
     * familyList holds the cached rows and is later refilled with the server list. unverifiedList
     * is built from the server response and is appended to, not cleared, in fetchUnverifiedFamily.
     */
    private List<FamilyMember> familyList, unverifiedList = new ArrayList<>();
    /**
     * The list backing the current adapter, so onActivityResult removes rows from the list
     * actually on screen.
     */
    private List<FamilyMember> shownList;
    private Intent intent;
    private TextView nameView;
    private ListView listView;
    /**
     * Resolved once per activity instance from BaseApi using the FAMILY api type.
     */
    private PatientApi familyApi = new BaseApi<PatientApi>().resolveApi(BaseApi.ApiType.FAMILY);
    private Call call;
    private UserAccount userInfo;
    private String familyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.real_name);
        CommonUtils.bindBackButton(this);
        // initViews must run before loadFamilyList, which uses listView and assigns familyList.
        initViews();
        // Must run before loadFamilyList, which reads userInfo.getUid() to build its query.
        loadUserInfo();
        loadFamilyList();
        super.onCreate(savedInstanceState);
    }

    public void initViews() {
        nameView = (TextView) (findViewById(R.id.tv_realname));
        listView = (ListView) findViewById(R.id.realname_listview);
        familyList = new ArrayList<>();
        nameView.setOnClickListener(this);
        listView.setOnItemClickListener(this);

    }

    public void loadFamilyList() {
        List<FamilyMember> list3 = new ArrayList<>();
        /**
         * 从数据库拿到本地的列表
         */
        familyList = CacheEntityDao.findCacheEntityList(this, "userID=" + userInfo.getUid() + " AND isrealname='0'", "familyid", true);
        for (int i = 0; i < familyList.size(); i++) {
            FamilyMember member = familyList.get(i);
            // Each "本人" member is inserted at index 0 and the others are appended, so the user's
            // own entry leads the list.
            if (member.relation.equals("本人")) {
                list3.add(0, member);
            } else {
                list3.add(member);
            }
        }
        LogManager.logDebug(TAG, "--------------list3---1-----------" + list3);
        // Cached rows are shown at once when present. The server request is made in both branches
        // and later swaps in its own adapter.
        if (list3.size() != 0) {
            adapter = new RealNameAdapter(RealNameActivity.this, list3);
            shownList = list3;
            listView.setAdapter(adapter);
            fetchUnverifiedFamily();
        } else {
            fetchUnverifiedFamily();
        }

    }

    /**
     * Shows a loading dialog, requests the patient list and, on an OK status, sorts it and posts a
     * new adapter to the UI thread. Any failure or non-OK response only dismisses the dialog,
     * leaving the current rows in place.
     */
    public void fetchUnverifiedFamily() {
        showLoadingDialog(RealNameActivity.this);
        familyApi.getPatientList(this, new HttpHelper.HttpCallback() {
            @Override
            public void onResponse(Call httpCall, Response response) throws IOException {
                // This callback runs off the UI thread, so only the adapter work below is posted
                // to mainHandler.
                dismissLoadingDialog();
                String body = response.body().string();
                LogManager.logVerbose(TAG, "-----请求亲友未实名认证的返回---- " + body);
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
                    ArrayList<FamilyMember> list = GsonHelper.parseEntityList(body);
                    // Orders by familyId from high to low. For example, ids 3, 9 and 5 become 9,
                    // 5, 3.
                    Collections.sort(list, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            FamilyMember homeFamily1 = (FamilyMember) (o1);
                            FamilyMember homeFamily2 = (FamilyMember) (o2);
                            return compareFamilies(homeFamily1, homeFamily2);
                        }

                        public int compareFamilies(final FamilyMember homeFamily1, final FamilyMember homeFamily2) {
                            if (homeFamily1.familyId > homeFamily2.familyId) {
                                return -1;
                            } else {
                                return 1;
                            }
                        }
                    });
                    for (int i = 0; i < list.size(); i++) {
                        FamilyMember family = list.get(i);
                        LogManager.logDebug(TAG, " family : " + family);
                        // Moves "本人" to the front after sorting. With sorted ids 9, 5, 3 where 5
                        // is "本人", unverifiedList becomes 5, 9, 3.
                        if (family.relation.equals("本人")) {
                            unverifiedList.add(0, family);
                        } else {
                            unverifiedList.add(family);
                        }
                    }
                    // familyList keeps the server order without the "本人" reordering. Only
                    // unverifiedList is shown.
                    familyList.clear();
                    familyList.addAll(list);
                    LogManager.logDebug(TAG, "--------------familyList---2-----------" + familyList);

                    RealNameActivity.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new RealNameAdapter(RealNameActivity.this, unverifiedList);
                            // Later removals in onActivityResult now act on unverifiedList.
                            shownList = unverifiedList;
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            }

            @Override
            public void onFailure(Call httpCall, IOException e) {
                dismissLoadingDialog();
            }
        });


    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_realname:
                // Opens the real-name guideline screen. FLAG_ACTIVITY_SINGLE_TOP reuses that
                // screen if it is already on top.
                intent = new Intent(RealNameActivity.this, RealnameGuildlineActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

        }

    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        LogManager.logDebug(TAG, "-------listview点击了-----" + id);
        // The row id is used as the index into the adapter's items and is also sent back as "id".
        FamilyMember family = (FamilyMember) parent.getAdapter().getItem((int) id);
        Intent intent = new Intent(RealNameActivity.this, RealName2Activity.class);
        /**
         * 要获取返回的position的值
         */
        intent.putExtra("name", family.name);
        // familyId is passed as a string under "extra".
        intent.putExtra("extra", String.valueOf(family.familyId));
        intent.putExtra("id", (int) id);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1007 is the one onActivityResult checks.
        startActivityForResult(intent, 1007);
    }

    @Override
    protected void onDestroy() {
        // 取消网络请求
        cancelCall();
        dismissLoadingDialog();
        super.onDestroy();
    }

    /**
     * call is cancelled only if it is set and its isCanceled() check is false.
     */
    private void cancelCall() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1007 && resultCode == RESULT_OK) {
            // The row index to remove from shownList. It defaults to 10000 when the extra is
            // missing.
            int fid1 = data.getIntExtra("position", 10000);
            familyId = data.getStringExtra("fid");
            idCard = data.getStringExtra("shenfenzhengid");
            // Looks up the cached member by the returned family id, then records the returned ID
            // card number and sets the verified flag.
            FamilyMember family = CacheEntityDao.findCacheEntity(this, "familyid='" + familyId + "'", null, false);
            family.cid = idCard;
            family.isRealName = 1;

            // Writes only the cid and isrealname columns back to the cache.
            CacheEntityDao.updateCacheEntity(this, family, "cid",
                    "isrealname");

            shownList.remove(fid1);
            adapter.notifyDataSetChanged();
            // Notifies the shared CallbackDispatcher instance after the row is removed.
            CallbackDispatcher.getInstance().dispatchDismiss();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 加载用户数据
     */
    private UserAccount loadUserInfo() {
        // Reads the active account from StatefulEntityDao. The value is stored in userInfo as well
        // as returned.
        userInfo = StatefulEntityDao.findOneActive(this);
        return userInfo;
    }

}
