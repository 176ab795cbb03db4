/*
 * Submits a new evaluation for one registration: service and treatment star ratings, a symptom of
 * at most 15 characters and a comment of at most 200. The registration id comes from a CommentItem
 * when the "tag" extra is true and from a MyRegisterHospitalEntity otherwise. The rating listeners
 * keep serviceScore and treatmentScore and recolour the submit button. onClick submits only when
 * both scores are above 0. submitComment cancels any pending call and calls submitEvaluation. On
 * success the activity returns RESULT_OK and finishes.
 */
package com.jalvirix.ui.activity.user.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi2;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.RegisterViewHolder;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.CommentItem;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.RatingBarLinearLayout;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

/*评价医生*/
public class CommentActivity2 extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "CommentActivity2";
    private CommentItem commentItem;
    private MyRegisterHospitalEntity registerEntity;
    private Call call;
    private RatingBarLinearLayout treatmentRating;// 治疗效果-评分
    private RatingBarLinearLayout serviceRating;//服务态度-评分
    private EditText symptomEdit;// 症状
    private EditText commentEdit;// 评后感
    private TextView countView;// 计数
    private Button submitButton;// 提交按钮
    /**
     * 0 means not rated yet; both scores must be above 0 before a submit is sent.
     */
    private int serviceScore = 0;
    private int treatmentScore = 0;
    private String reghistoryId;// 预约id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_2);
        initViews();
    }

    // 获取位置
    private int getPosition() {
        Intent intent = getIntent();
        // Returns -1 when the caller put no "position" extra in the intent.
        return intent.getIntExtra("position", -1);
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, getResources().getString(R.string.hospitalize_comment));
        //已评列表点击之前的Item
        if (getIntent().getBooleanExtra("tag", false)) {
            Bundle bundle = getIntent().getBundleExtra("bundle");
            commentItem = bundle.getParcelable("item");
            // In both branches reghistoryId is the registration id later sent by submitComment.
            reghistoryId = commentItem.regHistoryId;
            RegisterViewHolder.create(this, RegisterViewHolder.MODE_HIDE_PATIENT).bindComment(commentItem);
        } else {
            Bundle bundle = getIntent().getBundleExtra("bundle");
            registerEntity = (MyRegisterHospitalEntity) bundle.getSerializable("entity");
            reghistoryId = registerEntity.reghistoryid;

            RegisterViewHolder.create(this, RegisterViewHolder.MODE_HIDE_PATIENT).bindRegister(registerEntity);
        }
        symptomEdit = (EditText) findViewById(R.id.edt_simptom);
        commentEdit = (EditText) findViewById(R.id.edt_comment);
        submitButton = (Button) findViewById(R.id.btn_commit);
        countView = (TextView) findViewById(R.id.tv_text_count);
        serviceRating = (RatingBarLinearLayout) findViewById(R.id.ratingBar_1);
        treatmentRating = (RatingBarLinearLayout) findViewById(R.id.ratingBar_2);
        submitButton.setOnClickListener(this);
        // Starts in the hint colour because neither rating is set yet.
        submitButton.setBackgroundColor(getResources().getColor(R.color.main_hint_color));
        initRatingListeners();
        //评后感输入框内容监听器
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.length();
                // The counter shows the length before any trimming, e.g. "57/200"; a paste to 230
                // shows "230/200" until the trimmed text fires this watcher again.
                countView.setText(length + "/200"); //显示已输入字数

                // A paste that makes the text 230 long with the cursor at 230 is cut to 200 and
                // the cursor goes to 200. A cursor at 50 stays at 50.
                if (length > 200) {//当输入字符个数超过限制的大小,将光标定位在所输入的前面(200)个字上面，再去掉多出的部分

                    int selectEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    //截取新字符串
                    String newStr = str.substring(0, 200);
                    // setText fires this watcher again. That pass sees at most 200 characters, so
                    // it only updates the counter.
                    commentEdit.setText(newStr);
                    // After setText the widget holds a new Editable, so the selection is set on
                    // that one and not on the old argument.
                    editable = commentEdit.getText();

                    //新字符串的长度
                    int newLen = editable.length();
                    //旧光标位置超过字符串长度
                    if (selectEndIndex > newLen) {
                        selectEndIndex = editable.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(editable, selectEndIndex);

                }
            }
        });
        //症状输入框的内容监听器
        symptomEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same trimming as the comment field, with a 15-character limit and no counter.
                if (editable.length() > 15) { //当输入字符个数超过限制的大小,将光标定位在所输入的前面(此处为15个字)上面，再去掉多出的部分

                    int selectEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    //截取新字符串
                    String newStr = str.substring(0, 15);
                    symptomEdit.setText(newStr);
                    editable = symptomEdit.getText();

                    //新字符串的长度
                    int newLen = editable.length();
                    //旧光标位置超过字符串长度
                    if (selectEndIndex > newLen) {
                        selectEndIndex = editable.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(editable, selectEndIndex);
                }
            }
        });
    }

    //初始化星星评分
    private void initRatingListeners() {
        //服务态度
        serviceRating.setOnRatingChangeListener(new RatingBarLinearLayout.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(float ratingCount, View v) {
                // The float rating is truncated, so a 2.5 star value stores 2.
                serviceScore = (int) ratingCount;
                // The colour is only a cue; the button stays clickable and onClick checks both
                // scores again.
                if (serviceScore > 0 && treatmentScore > 0) {
                    submitButton.setBackgroundResource(R.drawable.user_greenbtn_selector);
                } else {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.main_hint_color));
                }
            }
        });
        //治疗效果
        treatmentRating.setOnRatingChangeListener(new RatingBarLinearLayout.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(float ratingCount, View v) {
                treatmentScore = (int) ratingCount;
                if (serviceScore > 0 && treatmentScore > 0) {
                    submitButton.setBackgroundResource(R.drawable.user_greenbtn_selector);
                } else {
                    submitButton.setBackgroundColor(getResources().getColor(R.color.main_hint_color));
                }
            }
        });
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.btn_commit) {
            if (serviceScore > 0 && treatmentScore > 0) {
                String content = commentEdit.getText().toString();
                String symptom = symptomEdit.getText().toString();
                // Scores go to the API as decimal strings, e.g. 4 becomes "4"; empty symptom or
                // comment text is sent as is.
                submitComment(reghistoryId, "1", String.valueOf(serviceScore), String.valueOf(treatmentScore), content, symptom);
            } else {
                showToastStr(this, "请选择服务态度和治疗效果", true);
            }
        }
    }

    private void submitComment(String registId, String type, String serviceScore, String treatScore, String content, String symptom) {
        showLoadingDialog(this);
        // Only one submission is in flight; a second tap cancels the earlier call before the new
        // one is stored in call.
        cancelRequest();
        RegistrationApi2 api = new BaseApi<RegistrationApi2>().resolveApi(BaseApi.ApiType.REGISTRATION);
        call = api.submitEvaluation(this, registId, type, serviceScore, treatScore, content, symptom, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                showToastStr(CommentActivity2.this, "获取数据出错！请重试!", true);
                LogManager.logDebug(TAG, "error : " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                if (CommentActivity2.this != null) {
                    String responseInfo = response.body().string();
                    LogManager.logDebug(TAG, " onResponse : " + responseInfo);
                    if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseInfo)) {//返回的数据正常
                        showToastRes(CommentActivity2.this, R.string.comment_successfully, false);
                        Intent intent = getIntent();
                        // The caller's own intent is reused, so its extras go back with "position"
                        // set to the received value or -1.
                        intent.putExtra("position", getPosition());
                        // The original intent is returned with "position" added.
                        setResult(RESULT_OK, intent);
                        // finish is posted to mainHandler because this callback may run off the UI
                        // thread.
                        mainHandler.post(new Runnable() {// 返回上一页
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else {
                        if (!showOfflineDialogIfNeeded(responseInfo)) {
                            JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseInfo);
                            String msg = "";
                            if (jsonObject != null) {
                                msg = jsonObject.optString("msg");
                            }
                            showToastStr(CommentActivity2.this, msg, true);
                        }
                    }
                }
            }
        });
    }

    // 取消请求
    private void cancelRequest() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

}
