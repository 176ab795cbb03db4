/*
 * Shows the current account's phone number, nickname and head portrait, and opens the screens that
 * change them. A new portrait takes two results in a row through onActivityResult. The gallery
 * result gives an image path, which goes to CropImageActivity; the crop result makes the screen
 * reload the account and redisplay headShotUrl. The nickname result updates the label directly.
 * The crop and nickname results are passed on with setResult so the caller can refresh. The QR
 * card row and its two divider views are shown or hidden by the stored account's isRecommended
 * flag.
 */
package com.jalvirix.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.gallery.activity.GalleryActivity;
import com.quanliucheng.jxrmyy.R;

/**
 * 查看/修改个人资料
 */
public class UserInfoManagerActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UserInfoManagerActivity";
    private ImageView portraitView;
    private TextView nickNameView;
    private TextView phoneView;
    private RelativeLayout zxingCardLayout;
    private View twoCodeTopView;
    private View twoCodeBottomView;
    private UserAccount userInfo;
    /**
     * Request codes: PICK is 101, CROP is 102 and NICKNAME is 103.
     */
    private static final int REQUEST_CODE_PICK = 101;
    private static final int REQUEST_CODE_CROP = REQUEST_CODE_PICK + 1;
    private static final int REQUEST_CODE_NICKNAME = REQUEST_CODE_PICK + 2;
    private static final int REQUEST_CODE_104 = REQUEST_CODE_PICK + 3;
    private static final int REQUEST_CODE_105 = REQUEST_CODE_PICK + 4;
    /**
     * Sent to the gallery as a boolean extra; the gallery's result returns the picked image path
     * under the same key.
     */
    private static final String HEAD_PORTRAIT_KEY = "head_portrait";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_personal_details);
        CommonUtils.bindBackButton(this);
        initViews();
        // Must run after initViews, because it changes the visibility of views that initViews
        // looks up.
        updateTwoCodeVisibility();
    }


    private void initViews() {
        // Fields are read from this account right away, so an active account must exist when the
        // screen opens.
        userInfo = loadUserInfo();
        RelativeLayout userphone = (RelativeLayout) findViewById(R.id.rl_userphone);
        RelativeLayout nickName = (RelativeLayout) findViewById(R.id.rl_nickName);
        zxingCardLayout = (RelativeLayout) findViewById(R.id.rl_zxing_card);
        phoneView = (TextView) findViewById(R.id.tv_userphone);
        phoneView.setText(userInfo.getMobile());
        nickNameView = (TextView) findViewById(R.id.tv_nickName);

        twoCodeTopView = findViewById(R.id.twocode_topview);
        twoCodeBottomView = findViewById(R.id.twocode_bomview);
        findViewById(R.id.head_layout).setOnClickListener(this);

        String nickname = userInfo.getNickname();
        // A blank nickname leaves the label with its layout text.
        if (!CommonUtils.isBlank(nickname)) {
            nickNameView.setText(nickname);
        }
        Button tomoidfypsdBn = (Button) findViewById(R.id.btn_toModifypass);

        portraitView = (ImageView) findViewById(R.id.btn_usercenter_usericon);
        portraitView.setOnClickListener(this);
        CommonUtils.displayImage(userInfo.headShotUrl, portraitView);
        TextView userphoneTv = (TextView) findViewById(R.id.tv_userphone);
        userphoneTv.setText(userInfo.getMobile());
        userphone.setOnClickListener(this);
        nickName.setOnClickListener(this);
        zxingCardLayout.setOnClickListener(this);
        tomoidfypsdBn.setOnClickListener(this);

    }


    public void updateTwoCodeVisibility() {
        // Looks up the account with the "state=0" condition. If none is found, the three views
        // keep their layout visibility.
        UserAccount userInfo = StatefulEntityDao.findOne(this, "state=0", null, false);
        if (userInfo != null) {
            // Only the string "1" shows the QR card row and its dividers; any other value hides
            // all three.
            if (userInfo.getIsRecommended().equals("1")) {
                zxingCardLayout.setVisibility(View.VISIBLE);
                twoCodeTopView.setVisibility(View.VISIBLE);
                twoCodeBottomView.setVisibility(View.VISIBLE);
            } else {
                zxingCardLayout.setVisibility(View.GONE);
                twoCodeTopView.setVisibility(View.GONE);
                twoCodeBottomView.setVisibility(View.GONE);
            }
        }
    } //end of method updateTwoCodeVisibility/0


    private void openGallery() {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra(HEAD_PORTRAIT_KEY, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CODE_PICK);
    }

    private void cropImage(String path) {
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.putExtra("data", path);
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    private void onClickPlaceholder(View v) {


    }


    /**
     * 加载当前用户信息
     */
    private UserAccount loadUserInfo() {
        return StatefulEntityDao.findOneActive(this);
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // The portrait image and the header row both start the same pick flow.
            case R.id.btn_usercenter_usericon:
            case R.id.head_layout:
                openGallery();
                break;
            case R.id.rl_nickName:
                Intent intent = new Intent(this, AlterNickNameActivity.class);
                // Only the nickname screen is started for a result. Changes to phone or password
                // are not shown here, because the views are filled only in onCreate.
                startActivityForResult(intent, REQUEST_CODE_NICKNAME);
                break;
            case R.id.rl_userphone:
                startActivity(new Intent(this, ModifyRegisterPhoneActivity.class));
                break;
            case R.id.rl_zxing_card:
                startActivity(new Intent(this, ZxingCardActivity.class));
                break;
            case R.id.btn_toModifypass:
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked path goes straight on to cropping; an empty path is logged and the flow
        // stops.
        if (requestCode == REQUEST_CODE_PICK && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra(HEAD_PORTRAIT_KEY);
                if (!TextUtils.isEmpty(path)) {
                    LogManager.logDebug(TAG, " path : " + path);
                    cropImage(path);
                } else {
                    LogManager.logError(TAG, " the path is not valid. ");
                }
            }
        } else if (requestCode == REQUEST_CODE_CROP && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The crop result's extras are not read; the new portrait URL comes from reloading
                // the active account.
                userInfo = loadUserInfo();
                CommonUtils.displayImage(userInfo.headShotUrl, portraitView);
                setResult(Activity.RESULT_OK, data);
            }
        } else if (requestCode == REQUEST_CODE_NICKNAME && resultCode == RESULT_OK) {
            LogManager.logDebug(TAG, " nickname ");
            if (data != null) {
                // An empty nickname leaves the label as it was, but the result is still passed on
                // to the caller.
                String nickname = data.getStringExtra("nickname");
                LogManager.logDebug(TAG, " nickname " + nickname);
                if (!TextUtils.isEmpty(nickname)) {
                    nickNameView.setText(nickname);
                }
                setResult(Activity.RESULT_OK, data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
