/*
 * Lists the evaluations a doctor has received in a pull-to-refresh list, with overall service and
 * treatment scores above it. The doctor id comes from the CommentItem in the "bundle" extra.
 * onCreate loads page 1. Pulling down reloads page 1 and pulling up asks for page pageIndex + 1.
 * Each successful response raises pageIndex, and parseComments stores the overall scores in
 * fields. On the main thread, showComments then replaces the adapter for page 1 or appends to it,
 * and updateScores copies the stored scores into the views. Tapping an entry opens
 * AlreadySeeDoctorDetailActivity with that comment, so no further request is needed.
 */
package com.jalvirix.ui.activity.user.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.RegisterViewHolder;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.Comment;
import com.jalvirix.entities.CommentItem;
import com.jalvirix.ui.adapter.CommentAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.RatingBarLinearLayout;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// 已评价列表-评价（显示）
public class CommentListActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> ,HttpHelper.HttpCallback {
    private static final String TAG = "CommentListActivity";
    private PullToRefreshListView pullListView = null;
    private ListView listView;
    /**
     * Counts pages loaded so far. It starts at 0 and rises only on a successful response, so
     * requests always ask for pageIndex + 1.
     */
    private int pageIndex;// 页码
    private long doctorId;// 医生id
    private Call call;// 接口
    private CommentAdapter adapter;// 适配器
    private TextView treatmentValueView;// 治疗效果-黑字
    private TextView serviceValueView;// 服务态度-黑字
    private RatingBarLinearLayout treatmentRating;// 治疗效果-评分
    private RatingBarLinearLayout serviceRating;//服务态度-评分
    /**
     * Resolved once when the activity is created and reused for every page request.
     */
    private RegistrationApi2 api = new BaseApi<RegistrationApi2>().resolveApi(BaseApi.ApiType.REGISTRATION);
    private CommentItem commentItem;
    private int serviceScore = 0;
    private int treatmentScore = 0;
    private String servicePercent = "0";
    private String treatmentPercent = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        initViews();
        loadComments();// 加载评价列表
    }

    // 初始化
    private void initViews() {
        TitleBarHelper.create(this, 0, getResources().getString(R.string.hospitalize_comment));
        Bundle bundle = getIntent().getBundleExtra("bundle");
        commentItem = bundle.getParcelable("item");
        this.doctorId = commentItem.doctorId;
        RegisterViewHolder.create(this, RegisterViewHolder.MODE_HIDE_PATIENT).bindComment(this.commentItem);
        serviceRating = (RatingBarLinearLayout) findViewById(R.id.bar_smile);
        treatmentRating = (RatingBarLinearLayout) findViewById(R.id.bar_good);
        serviceValueView = (TextView) findViewById(R.id.tv_service_value);
        treatmentValueView = (TextView) findViewById(R.id.tv_treament_value);
        pullListView = (PullToRefreshListView) findViewById(R.id.list_comment);
        // BOTH lets the list fire both pull-down (reload) and pull-up (next page) callbacks.
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        this.listView = pullListView.getRefreshableView();
        pullListView.setOnRefreshListener(this);
    }

    //刷新数据，请求数据
    private void loadComments() {
        // The blocking dialog is used only for the first load; the pull callbacks rely on the
        // list's own refresh indicator.
        showLoadingDialog(this);
        requestComments(String.valueOf(this.doctorId), this.pageIndex + 1);
    }

    // 请求评论
    private void requestComments(String doctorId, int pageIndex) {
        cancelRequest();
        // Any pending page request is cancelled first; pages hold 20 entries and no registration
        // id is sent.
        this.call = this.api.loadEvaluations(this,doctorId, "1","",pageIndex,20,this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        LogManager.logDebug(TAG, "onFailure !!"+e.getMessage());
        dismissLoadingDialog();
        // The refresh indicator is stopped on failure as well, or it would keep spinning.
        stopRefresh();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        stopRefresh();
        String responseInfo = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + responseInfo);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseInfo)) {//返回的数据正常
            // pageIndex rises before parsing, so an empty or unparsable page still moves the next
            // pull-up on. After page 1 loads, pageIndex is 1 and pull-up asks for page 2.
            this.pageIndex += 1;
            final List<Comment> comments = parseComments(responseInfo);
            // comments is null when the JSON cannot be parsed, and nothing is shown then.
            if (comments != null && comments.size() > 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // pageIndex is read when the Runnable runs, so a response that lands in
                        // between changes which page showComments sees.
                        showComments(comments, pageIndex);// 显示评论列表
                        updateScores();// 更新评分（服务态度、治疗效果
                    }
                });
            }
        } else {
            if (!showOfflineDialogIfNeeded(responseInfo)) {
                JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseInfo);
                String msg = "";
                if (jsonObject != null) {
                    msg = jsonObject.optString("msg");
                }
                showToastStr(this, msg, true);
            }
        }
    }

    // 解析评论
    private List<Comment> parseComments(String responseInfo) {
        List<Comment> comments = null;
        JSONObject json;
        try {
            json = JsonParseUtil.parseJsonObject(responseInfo);
            // getString throws JSONException when "data" is missing. This happens before any score
            // field is set, so the old scores stay and null is returned.
            String dataJsonStr=json.getString("data");
            JSONObject jobject=JsonParseUtil.parseJsonObject(dataJsonStr);
            // 服务态度星级
            serviceScore = jobject.optInt("servicevaluation");
            // 治疗效果星级
            treatmentScore =jobject.optInt("treatmentevaluation");
            // 服务态度黑字
            servicePercent =jobject.optInt("servicevalper") + "";// 服务态度黑字
            // 治疗效果黑字
            treatmentPercent = jobject.optInt("treatmentevalper")+ "";// 治疗效果黑字
            // The list and the overall scores come from the same "data" object, so updateScores
            // shows the scores of the latest page response.
            String responseStr= jobject.optString("appraislist");
            comments = GsonHelper.parseComments(responseStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comments;
    }

    // 显示评论添加适配器
    private void showComments(final List<Comment> comments, int page) {
        // Page 1 or a list with no adapter gets a new CommentAdapter, which drops earlier entries.
        // Later pages are appended to the current adapter.
        if (listView.getAdapter() == null || page == 1) {
            adapter = new CommentAdapter(this, comments);
            pullListView.setAdapter(adapter);
            // 点击事件
            adapter.setOnCommentClickListener(new CommentAdapter.CommentClickListener() {
                @Override
                public void onCommentClick(int position) {
                    Comment comment = comments.get(position);
                    if (commentItem != null && comment != null) {
                        Intent intent = new Intent(CommentListActivity.this, AlreadySeeDoctorDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("item", commentItem);
                        bundle.putSerializable("comment",comment);
                        intent.putExtra("bundle", bundle);
                        // tag true makes the detail activity read the CommentItem and the passed
                        // Comment, so it shows the comment without a request.
                        intent.putExtra("tag",true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
        } else {
            if (adapter != null) {
                adapter.appendComments(comments);// 分页加载-增加显示条数
            }
        }
    }

    // 更新评分
    private void updateScores() {
        // A score of 0 leaves the bar as it was instead of clearing it; the percent texts are
        // always replaced.
        if (serviceScore > 0) {
            // 服务态度
            serviceRating.setRating(Float.parseFloat(serviceScore + ""), null);
        }
        if (treatmentScore > 0) {
            treatmentRating.setRating(Float.parseFloat(treatmentScore + ""), null);
        }
        // 服务态度-黑字
        serviceValueView.setText(servicePercent);
        // 治疗效果-黑字
        treatmentValueView.setText(treatmentPercent);
    }

    // 停止刷新
    private void stopRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pullListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resetting to 0 makes the request ask for page 1, so showComments rebuilds the adapter.
        this.pageIndex = 0;
        requestComments(String.valueOf(this.doctorId), this.pageIndex + 1);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Asks for the page after the last loaded one; pageIndex rises only when that response
        // arrives.
        requestComments(String.valueOf(this.doctorId), this.pageIndex + 1);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
    }

    private void cancelRequest() {
        // Cancelled only when a call exists and is not already cancelled.
        if (this.call != null && !this.call.isCanceled()) {
            this.call.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequest();
    }
}
