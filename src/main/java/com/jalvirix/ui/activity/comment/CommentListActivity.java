/*
 * Shows a doctor's header and a paged list of that doctor's comments, with two average scores,
 * fetched from the registration API. The header values (name, rank, department, hospital, photo
 * and comment count) come from intent extras. onCreate binds the views and requests page 1, and
 * the activity itself is the HTTP callback. onResponse advances the page counter, parses scores
 * and comments inside the callback, then posts the list and score updates to mainHandler.
 * Pull-down resets paging and pull-up asks for the next page. Each load cancels the previous Call
 * first, and onDestroy cancels the last one.
 */
package com.jalvirix.ui.activity.comment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.Comment;
import com.jalvirix.ui.adapter.CommentAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * 医生评论列表
 */
public class CommentListActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2, HttpHelper.HttpCallback {

    private static final String TAG = "CommentListActivity";
    /**
     * Resolved once when the activity is constructed; the cast relies on the REGISTRATION type
     * yielding a RegistrationApi2.
     */
    private RegistrationApi2 apiCall = (RegistrationApi2) new BaseApi<>().resolveApi(BaseApi.ApiType.REGISTRATION);

    private PullToRefreshListView refreshList = null;

    /**
     * Read from the "comment_count" extra, defaulting to 0, and used only for the count label set
     * in initViews.
     */
    private int commentCount;

    private CommentAdapter commentAdapter;

    private ListView listView;

    private RatingBar smileBar, goodBar;

    private TextView serviceValueText, treatmentValueText;

    private ImageView photoView;

    /**
     * Becomes -1 when the "doctorId" extra is missing, and that value is still sent to the API as
     * the string "-1".
     */
    private long doctorId;

    /**
     * Number of the last page loaded successfully, 0 before the first response. Requests always
     * ask for page + 1, and only a successful response increments it. For example, after two
     * successful loads page is 2, so a pull-up requests page 3.
     */
    private int page;

    /**
     * Written by parseComments in the network callback and read by updateScores inside the
     * runnable posted to mainHandler.
     */
    private int serviceScore, treatmentScore;

    /**
     * The request in flight, kept so that cancelCall can abort it before a new load or on destroy.
     */
    private Call call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        doctorId = getDoctorId();
        commentCount = getCommentCount();
        initViews();
        showLoadingDialog(this);
        // page is still 0 here, so this asks for page 1, and the loading dialog is dismissed in
        // either callback.
        loadComments(String.valueOf(doctorId), page + 1);
    }

    private long getDoctorId() {
        return getIntent().getLongExtra("doctorId", -1);
    }

    private int getCommentCount() {
        return getIntent().getIntExtra("comment_count", 0);
    }

    private String getDoctorName() {
        return getIntent().getStringExtra("doctorName");
    }

    private String getRank() {
        return getIntent().getStringExtra("rank");
    }

    private String getDepartment() {
        return getIntent().getStringExtra("department");
    }

    private String getHospital() {
        return getIntent().getStringExtra("hospital");
    }

    private String getDoctorPhoto() {
        return getIntent().getStringExtra("doctorPhoto");
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_value_count)).setText(getString(R.string.valu_count, commentCount));
        smileBar = (RatingBar) findViewById(R.id.bar_smile);
        goodBar = (RatingBar) findViewById(R.id.bar_good);
        serviceValueText = (TextView) findViewById(R.id.tv_service_value);
        treatmentValueText = (TextView) findViewById(R.id.tv_treament_value);
        TextView doctorNameText = (TextView) findViewById(R.id.tv_doctorName);
        TextView doctorRankText = (TextView) findViewById(R.id.tv_doctorRank);
        TextView departmentText = (TextView) findViewById(R.id.tv_doctor_depart);
        TextView hospitalText = (TextView) findViewById(R.id.tv_hospital);
        photoView = (ImageView) findViewById(R.id.img_icon);
        findViewById(R.id.backBtn).setOnClickListener(this);
        refreshList = (PullToRefreshListView) findViewById(R.id.list_comment);
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        listView = refreshList.getRefreshableView();
        refreshList.setOnRefreshListener(this);

        doctorNameText.setText(getDoctorName());
        doctorRankText.setText(getRank());
        departmentText.setText(getDepartment());
        hospitalText.setText(getHospital());

        ImageLoader.display(getDoctorPhoto(), photoView);
    }

    /**
     * A page of 1, or a list with no adapter yet, builds a new adapter and replaces everything
     * shown; any other page appends. For example, a pull-down sets page to 0, the response raises
     * it to 1, and the list is rebuilt rather than extended.
     */
    private void showComments(List<Comment> data, int page) {
        if (listView.getAdapter() == null || page == 1) {
            commentAdapter = new CommentAdapter(this, data);
            refreshList.setAdapter(commentAdapter);
        } else {
            commentAdapter.appendComments(data);
        }
    }

    private void loadComments(String doctorId, int page) {
        // Cancelling first keeps a slower earlier response from also arriving and appending a
        // duplicate or out-of-order page.
        cancelCall();
        // The "1", the empty string and the page size of 20 are passed through unchanged.
        call = apiCall.loadEvaluations(this, doctorId, "1", "", page, 20, this);
    }

    private void cancelCall() {
        if (call != null && !call.isCanceled()) call.cancel();
    }

    private List<Comment> parseComments(String data) {
        JSONObject obj = JsonParseUtil.parseJsonObject(data);
        // optInt yields 0 for missing scores, and the bars then show zero. obj must be non-null
        // here: a null result from parseJsonObject would throw.
        serviceScore = obj.optInt("servicevaluation");
        treatmentScore = obj.optInt("treatmentevaluation");
        // Comment entries are read from the "appraislist" field as a string and handed to
        // GsonHelper for conversion.
        return GsonHelper.parseComments(obj.optString("appraislist"));
    }

    private void updateScores() {
        smileBar.setRating(serviceScore);
        goodBar.setRating(treatmentScore);
        serviceValueText.setText(String.valueOf(serviceScore));
        treatmentValueText.setText(String.valueOf(treatmentScore));
    }

    private void stopRefreshing() {
        // onRefreshComplete touches the view, so it is posted to mainHandler instead of running on
        // the callback thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshList.onRefreshComplete();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelCall();
    }

    @Override
    public void onFailure(Call call, IOException ex) {
        LogManager.logDebug(TAG, "onFailure !!" + ex.getMessage());
        dismissLoadingDialog();
        stopRefreshing();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Both of these run before the status check, so the dialog and the pull spinner end on
        // success and on error alike.
        dismissLoadingDialog();
        stopRefreshing();
        // The body can be read only once, so this string serves both the log and the parsing
        // below.
        String rs = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + rs);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(rs)) {
            // The increment happens in the callback before the post, and the runnable reads the
            // field when it runs on the main thread.
            page ++;
            final List<Comment> comments = parseComments(rs);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showComments(comments, page);
                    updateScores();
                }
            });
        } else if (!showOfflineDialogIfNeeded(rs)) {
            JSONObject obj = JsonParseUtil.parseJsonObject(rs);
            String msg = obj != null ? obj.optString("msg") : "";
            showToastStr(this, msg, true);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resetting to 0 makes the request ask for page 1, and it makes showComments rebuild the
        // adapter instead of appending.
        page = 0;
        loadComments(String.valueOf(doctorId), page + 1);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // page is left as is; it changes only when the response arrives.
        loadComments(String.valueOf(doctorId), page + 1);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.backBtn) {
            finish();
        }
    }
}
