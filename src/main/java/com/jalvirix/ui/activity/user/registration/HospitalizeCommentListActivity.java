/*
 * Loads the rating list for the hospital held in HospitalHolder and shows it in a pull-to-refresh
 * list whose pull gestures are turned off. onCreate wires the views, then loadComments sends one
 * request through RegistrationApi2 with this activity as its callback. onResponse parses the JSON
 * "data" array into CommentItem objects on the callback thread and posts the view changes to
 * mainHandler, switching between the list and the empty tip. The comments field keeps a copy of
 * what the adapter shows, so onActivityResult can drop an entry by the position a finished screen
 * returns. The button opens MyRegisterHospitalActivity.
 */
package com.jalvirix.ui.activity.user.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.CommentItem;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.adapter.HospitalCommentAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *   评价列表页
 *
 */
public class HospitalizeCommentListActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2, HttpHelper.HttpCallback {
    private static final String TAG = "yiban";
    /**
     * Only results that carry this request code together with RESULT_OK remove an entry in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_COMMENT = 101;

    private PullToRefreshListView commentListView = null;
    private ListView listView;
    private RelativeLayout emptyTipLayout;
    private Button registerButton;

    private RegistrationApi2 apiService;
    private Call pendingCall;

    private HospitalCommentAdapter adapter;
    /**
     * Holds the last successful result and stays in step with the adapter; onActivityResult looks
     * items up in it by index.
     */
    private List<CommentItem> comments = new ArrayList<>();

    /**
     * Read once in initViews; when it is null, loadComments sends nothing and the screen keeps its
     * layout defaults.
     */
    private Hospital hospital;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activivty_hos_comment_list);
        initViews();
        loadComments();
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, getResources().getString(R.string.hospitalize_comment));
        commentListView = (PullToRefreshListView) findViewById(R.id.list_comment);
        emptyTipLayout = (RelativeLayout) findViewById(R.id.layout_nothing_tip);
        registerButton = (Button) findViewById(R.id.btn_guahao);

        // Pull gestures are off, so the empty refresh callbacks below have no work to do and the
        // list loads once per onCreate.
        commentListView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView = commentListView.getRefreshableView();
        commentListView.setOnRefreshListener(this);
        registerButton.setOnClickListener(this);

        hospital = HospitalHolder.getInstance().hospital;
    }

    /**
     * The loading dialog is shown here and closed in whichever callback, onFailure or onResponse,
     * ends the call.
     */
    private void loadComments() {
        if (hospital != null) {
            showLoadingDialog(this);
            BaseApi baseApi = new BaseApi();
            apiService = (RegistrationApi2) baseApi.resolveApi(BaseApi.ApiType.REGISTRATION);
            // Any earlier call still running is cancelled first, so pendingCall only ever refers
            // to the latest request.
            cancelRequest();
            // The hospital id is sent as a string together with the constant 2; results come back
            // through this activity's HttpCallback methods.
            pendingCall = apiService.loadRegHospitals(this, 2, "" + hospital.pkregHospitalId, this);
        }
    }

    /**
     * Skips the cancel when no call exists or the call was already cancelled.
     */
    private void cancelRequest() {
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btn_guahao:
                Intent myRegister = new Intent(this, MyRegisterHospitalActivity.class);
                startActivity(myRegister);
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {}

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {}

    /**
     * On a network failure the list stays visible with whatever items it already had, and the
     * empty tip is hidden.
     */
    @Override
    public void onFailure(Call call, IOException error) {
        dismissLoadingDialog();
        LogManager.logError(TAG, "error" + error.getMessage());
        if (this != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    commentListView.setVisibility(View.VISIBLE);
                    emptyTipLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // An OkHttp body can be read only once, so the string is kept and reused for both the
        // status check and the parsing.
        String content = response.body().string();
        LogManager.logDebug(TAG, " onResponse : "+content);
        // A result counts as usable only when the HTTP status is successful and JsonParseUtil
        // reports an ok status in the body.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(content)) {

            // Parsing runs on the callback thread, and only the finished list is handed to the UI
            // thread.
            final List<CommentItem> parsed = parseComments(content);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A non-empty result replaces both comments and the adapter contents; an empty
                    // one hides the list and shows the tip.
                    if (!parsed.isEmpty() && parsed.size() > 0) {
                        commentListView.setVisibility(View.VISIBLE);
                        emptyTipLayout.setVisibility(View.GONE);
                        comments.clear();
                        comments.addAll(parsed);
                        refreshAdapter(parsed);
                    } else {
                        commentListView.setVisibility(View.GONE);
                        emptyTipLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            // When the helper does not treat the body as an offline case, the server "msg" is
            // shown, or an empty string if the body is not JSON.
            if (!showOfflineDialogIfNeeded(content)) {
                JSONObject json = JsonParseUtil.parseJsonObject(content);
                final String msg = json != null ? json.optString("msg") : "";
                showToastStr(this, msg, true);
            }
        }
    }

    /**
     * The first call creates the adapter with the given list, and later calls hand the new items
     * to replaceItems.
     */
    private void refreshAdapter(List<CommentItem> comments) {
        if (listView.getAdapter() == null) {
            adapter = new HospitalCommentAdapter(this, comments);
            commentListView.setAdapter(adapter);
        } else {
            adapter.replaceItems(comments);
        }
    }

    /**
     * Example: with three comments and position 1, the middle item is removed, a two-item copy
     * goes to the adapter and the list stays visible; removing the last item shows the empty tip.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 评价成功后该条评价消失
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_COMMENT) {

            if (this != null && comments.size() > 0) {

                // The finished screen must put an index that is valid in comments under
                // "position".
                int position = data.getIntExtra("position", -1);
                CommentItem item = comments.get(position);
                List<CommentItem> resetList = null;
                if (item != null) {
                    comments.remove(item);
                    // The adapter gets a fresh copy, so it never shares the comments list object.
                    resetList = new ArrayList<>();
                    resetList.addAll(comments);
                    refreshAdapter(resetList);
                }

                if (resetList.size() > 0) {
                    commentListView.setVisibility(View.VISIBLE);
                    emptyTipLayout.setVisibility(View.GONE);
                } else {
                    commentListView.setVisibility(View.GONE);
                    emptyTipLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reads "data" as a string, parses it as an array and maps each element field by field into a
     * new CommentItem.
     */
    private List<CommentItem> parseComments(String content) {
        List<CommentItem> result = new ArrayList<>();
        JSONObject json = JsonParseUtil.parseJsonObject(content);
        JSONArray data = JsonParseUtil.parseJsonArray(json.optString("data"));
        for (int i = 0; i < data.length(); i++) {
            JSONObject map = data.optJSONObject(i);
            CommentItem item = new CommentItem();
            map.optInt("status");
            map.optInt("isreviewed");
            item.regHistoryId = map.optString("reghistoryid"); //挂号历史Id
            item.reserveId = map.optString("reserveid"); //医生预约时间段ID
            // optInt gives 0 when "doctorid" is absent or not numeric, and optString gives an
            // empty string for a missing key.
            item.doctorId = map.optInt("doctorid");  //医生id

            item.hospitalName = map.optString("hospitalname");
            item.departmentName = map.optString("departmentname");
            item.doctorName = map.optString("doctorname");
            item.doctorPhoto = map.optString("doctorphoto");

            item.doctorRank = map.optString("doctorrank");
            item.realName = map.optString("realname"); //患者名字
            // Date and time are joined with no separator; "D" and "T" become "DT".
            item.regTime = map.optString("regdate") + map.optString("regtime");
            item.registerFee = map.optString("bsregisterfee");
            result.add(item);
        }
        return result;
    }
}
