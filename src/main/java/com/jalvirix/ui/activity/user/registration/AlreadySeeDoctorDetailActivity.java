/*
 * Shows one finished evaluation of a doctor visit as read-only views: symptom, comment text, and
 * service and treatment star ratings. The caller's intent picks the source. With the boolean "tag"
 * extra true, the bundle holds a CommentItem and possibly a Comment. Otherwise it holds a
 * MyRegisterHospitalEntity. A Comment in the bundle is shown at once. Without one, requestDetail
 * calls loadEvaluations, and onResponse parses the first entry of "appraislist" and shows it
 * through showComment on mainHandler. The pending Call is kept in request and cancelled before
 * each new request and in onDestroy.
 */
package com.jalvirix.ui.activity.user.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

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
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.RatingBarLinearLayout;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class AlreadySeeDoctorDetailActivity extends BaseActivity implements HttpHelper.HttpCallback {
    private static final String TAG = "CommentDetailActivity";
    private RatingBarLinearLayout treatmentRating;// 治疗效果-评分
    private TextView symptomView;// 症状
    private TextView contentView;// 评价内容
    private RatingBarLinearLayout serviceRating;//服务态度-评分
    private String doctorId;
    private CommentItem commentItem;
    private Comment comment;
    private Call request;
    /**
     * Starts empty, so the request sends an empty registration id when the activity came from the
     * evaluated list and registerEntity stays null.
     */
    private String reghistoryId="";
    private MyRegisterHospitalEntity registerEntity;//已经就诊列表中点击的时候设置值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_already_seedoctor);
        initData();
    }

    private void initData() {
        TitleBarHelper.create(this, 0, getResources().getString(R.string.hospitalize_comment));
        //已评列表点击之前的Item
        if (getIntent().getBooleanExtra("tag",false)){
            // This branch needs a "bundle" extra holding an "item" Parcelable; the numeric
            // doctorId is turned into the String the request needs.
            Bundle bundle = getIntent().getBundleExtra("bundle");
            commentItem = bundle.getParcelable("item");
            doctorId = String.valueOf(commentItem.doctorId);
            RegisterViewHolder.create(this, RegisterViewHolder.MODE_HIDE_PATIENT).bindComment(commentItem);
            // The "comment" entry may be absent, which leaves comment null and makes initData fall
            // through to requestDetail.
            comment= (Comment) getIntent().getBundleExtra("bundle").getSerializable("comment");
        }else {//已经就诊列表中点击的
            Bundle bundle = getIntent().getBundleExtra("bundle");
            // registerEntity is set only in this branch, and requestDetail reads its reghistoryid.
            registerEntity = (MyRegisterHospitalEntity) bundle.getSerializable("entity");
            doctorId= registerEntity.doctorid;
            RegisterViewHolder.create(this, RegisterViewHolder.MODE_HIDE_PATIENT).bindRegister(registerEntity);
        }
        serviceRating = (RatingBarLinearLayout) findViewById(R.id.ratingBar_1);
        treatmentRating = (RatingBarLinearLayout) findViewById(R.id.ratingBar_2);
        symptomView = (TextView) findViewById(R.id.edt_simptom);
        contentView = (TextView) findViewById(R.id.tv_content);
        // A comment handed over by the caller skips the network request. An empty rating string
        // is shown as 0, as in showComment.
        if (comment != null) {
           symptomView.setText(comment.symptom+"");//病症
            // Float.parseFloat throws NumberFormatException on any non-empty text that is not a
            // number; "4" becomes 4.0f.
            serviceRating.setRating(TextUtils.isEmpty(comment.uservicevaluation) ? 0f : Float.parseFloat(comment.uservicevaluation), null);
            treatmentRating.setRating(TextUtils.isEmpty(comment.utreatmentevaluation) ? 0f : Float.parseFloat(comment.utreatmentevaluation), null);
            contentView.setText(comment.content+"");//医生评语
        } else {// 发送请求
            requestDetail();
        }
    }

    // 请求评价详情
    private void requestDetail() {
        // The dialog is dismissed in onFailure or onResponse, whichever the request ends in.
        showLoadingDialog(this);
        cancelRequest();
        if (registerEntity!=null){
           reghistoryId= registerEntity.reghistoryid;
        }
        // The fifth argument is the page number, as in CommentListActivity, and the last is 1
        // where that list passes 20. One evaluation is expected, and parseComment takes index 0.
        request = new BaseApi<RegistrationApi2>()
                .resolveApi(BaseApi.ApiType.REGISTRATION)
                .loadEvaluations(this,doctorId,"2",reghistoryId,1, 1,this);
    }

    // 取消请求
    private void cancelRequest() {
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequest();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        dismissLoadingDialog();
        LogManager.logDebug(TAG, "error : " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();
        // The body can be read only once, so the text is kept in responseInfo for the status
        // check, parsing and the error message.
        String responseInfo = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + responseInfo);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseInfo)) {//返回的数据正常
            String data = JsonParseUtil.parseJsonObject(responseInfo).optString("data");
            // An empty "data" field ends here with no toast and no view update.
            if (!TextUtils.isEmpty(data)) {
                Comment commnet= parseComment(data);
                if (commnet!=null){
                    showComment(commnet);
                }else {
                    showToastStr(this,"数据空的",true);
                }
            }
        } else {
            // showOfflineDialogIfNeeded handles the response itself when it returns true; only
            // otherwise is the server "msg" shown, or an empty toast if the body is not JSON.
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

    // 解析评价
    private Comment parseComment(String responseInfo) {
        // Receives the "data" string, not the whole response. An empty "appraislist" gives a new
        // Comment with default fields instead of null.
        JSONObject json = JsonParseUtil.parseJsonObject(responseInfo);
        String responseStr = json.optString("appraislist");
        List<Comment> comments = GsonHelper.parseComments(responseStr);
        Comment comment;
        if (comments.isEmpty()) {
            comment = new Comment();
        } else {
            comment = comments.get(0);
        }
        return comment;
    }

    // 显示评价
    private void showComment(final Comment comment) {
        // The callback may run off the UI thread, so the view updates are posted to mainHandler.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                symptomView.setText(comment.symptom);
                contentView.setText(comment.content);
                String serviceStr = comment.uservicevaluation;// 服务态度
                String treatmentStr = comment.utreatmentevaluation;// 治疗效果
                // Empty ratings become "0" so Float.parseFloat gets a number and the bar shows no
                // stars.
                if (serviceStr.equals("")) {
                    serviceStr = "0";
                }
                if (treatmentStr.equals("")) {
                    treatmentStr = "0";
                }
                // 设置评分
                serviceRating.setRating(Float.parseFloat(serviceStr), null);
                treatmentRating.setRating(Float.parseFloat(treatmentStr), null);
            }
        });
    }

}
