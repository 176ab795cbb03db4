/*
 * Lists hospital-stay records for the hospital held in HospitalHolder, fetched once in onCreate
 * through RegistrationApi2.loadRegHospitals. The screen switches between the list and an
 * empty-state layout, whose button opens MyRegisterHospitalActivity. onResponse parses the "data"
 * array into CommentItem objects inside the callback and posts the view update to mainHandler.
 * That update replaces the contents of the comments field and refreshes the adapter.
 * onActivityResult removes the item at the returned position and redraws. Pull-to-refresh is
 * disabled and its two handlers are empty.
 */
package com.jalvirix.ui.activity.comment;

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
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.CommentItem;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.adapter.HospitalCommentAdapter;
import com.jalvirix.ui.activity.user.registration.MyRegisterHospitalActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 住院界面
 */
public class HospitalCommentListActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2, HttpHelper.HttpCallback {

    private static final String TAG = "yiban";
    /**
     * onActivityResult acts only when the request code equals this value (0x65, 101) and the
     * result is RESULT_OK.
     */
    private static final int REQUEST_CODE_COMMENT = 0x65;
    private PullToRefreshListView refreshList = null;

    private HospitalCommentAdapter adapter;

    private ListView listView;

    private Call call;

    private RelativeLayout emptyTipLayout;

    private RegistrationApi2 apiCall;

    private Button registerButton;

    private Hospital hospital;

    /**
     * Mirrors the rows on screen so that onActivityResult can look up an item by position. The
     * adapter receives its own lists, so a change here appears only after showComments is called.
     */
    private List<CommentItem> comments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activivty_hos_comment_list);
        initViews();
        loadComments();
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, this.getResources().getString(R.string.hospitalize_comment));
        refreshList = (PullToRefreshListView) findViewById(R.id.list_comment);
        emptyTipLayout = (RelativeLayout) findViewById(R.id.layout_nothing_tip);
        registerButton = (Button) findViewById(R.id.btn_guahao);

        // With the mode set to DISABLED, the refresh callbacks below do not fire.
        refreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        listView = refreshList.getRefreshableView();
        refreshList.setOnRefreshListener(this);
        registerButton.setOnClickListener(this);
        // Read once; when it is null, loadComments returns before showing a dialog or sending a
        // request.
        hospital = HospitalHolder.getInstance().hospital;
    }

    private void loadComments() {
        if (hospital == null) return;
        showLoadingDialog(this);
        apiCall = (RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION);
        cancelCall();
        // The 2 and the hospital's pkregHospitalId, converted to a string, are passed through
        // unchanged.
        call = apiCall.loadRegHospitals(this, 2, hospital.pkregHospitalId + "", this);
    }

    private void cancelCall() {
        if (call != null && !call.isCanceled()) call.cancel();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.btn_guahao) {
            startActivity(new Intent(this, MyRegisterHospitalActivity.class));
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onFailure(Call call, IOException ex) {
        dismissLoadingDialog();
        LogManager.logError(TAG, "error" + ex.getMessage());
        if (this == null) return;
        // On failure the list is made visible and the empty tip hidden, so any rows already loaded
        // stay on screen.
        refreshList.setVisibility(View.VISIBLE);
        emptyTipLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        String rs = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + rs);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(rs)) {
            final List<CommentItem> list = parseComments(rs);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty result shows the empty-state layout and leaves comments and the
                    // adapter as they were.
                    if (list.isEmpty() || list.size() <= 0) {
                        refreshList.setVisibility(View.GONE);
                        emptyTipLayout.setVisibility(View.VISIBLE);
                    } else {
                        refreshList.setVisibility(View.VISIBLE);
                        emptyTipLayout.setVisibility(View.GONE);
                        // clear plus addAll keeps the same list object, so references to comments
                        // stay valid.
                        comments.clear();
                        comments.addAll(list);
                        showComments(list);
                    }
                }
            });
        } else if (!showOfflineDialogIfNeeded(rs)) {
            JSONObject obj = JsonParseUtil.parseJsonObject(rs);
            String msg = obj != null ? obj.optString("msg") : "";
            showToastStr(this, msg, true);
        }
    }


    private void showComments(List<CommentItem> comments) {
        // The first non-empty result creates the adapter, and later results go through
        // replaceItems.
        if (listView.getAdapter() == null) {
            adapter = new HospitalCommentAdapter(this, comments);
            refreshList.setAdapter(adapter);
        } else {
            adapter.replaceItems(comments);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_COMMENT) {
            if (this == null || comments.size() <= 0) return;
            // The position comes from HospitalCommentActivity's result and must be a valid index;
            // the -1 default would throw in get. For example, returning 2 from five rows removes
            // the third row and shows the remaining four.
            int position = data.getIntExtra("position", -1);
            CommentItem item = comments.get(position);
            List<CommentItem> list = null;
            if (item != null) {
                comments.remove(item);
                list = new ArrayList<>();
                list.addAll(comments);
                showComments(list);
            }
            // Reaching zero rows switches the screen to the empty-state layout.
            if (list.size() > 0) {
                refreshList.setVisibility(View.VISIBLE);
                emptyTipLayout.setVisibility(View.GONE);
            } else {
                refreshList.setVisibility(View.GONE);
                emptyTipLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private List<CommentItem> parseComments(String data) {
        List<CommentItem> items = new ArrayList<>();
        JSONObject obj = JsonParseUtil.parseJsonObject(data);
        // The response must parse to a JSON object whose "data" field holds an array; a null obj
        // throws here.
        JSONArray array = JsonParseUtil.parseJsonArray(obj.optString("data"));
        for (int i=0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            CommentItem item = new CommentItem();
            int status = o.optInt("status");
            int isReviewed = o.optInt("isreviewed");
            item.reserveId = o.optString("reserveid");
            item.regHistoryId = o.optString("reghistoryid");
            // optInt gives 0 when "doctorid" is missing or not numeric.
            item.doctorId = o.optInt("doctorid");
            item.hospitalName = o.optString("hospitalname");
            item.departmentName = o.optString("departmentname");
            item.doctorName = o.optString("doctorname");
            item.doctorPhoto = o.optString("doctorphoto");
            item.doctorRank = o.optString("doctorrank");
            item.realName = o.optString("realname");
            // regdate and regtime are combined into one display string by
            // CommonUtils.wrapWithWeekday.
            item.regTime = CommonUtils.wrapWithWeekday(o.optString("regdate"), o.optString("regtime"));
            // The fee is read from the "bsregisterfee" field as a string.
            item.registerFee = o.optString("bsregisterfee");
            items.add(item);
        }
        return items;
    }
}
