/*
 * Builds the personal centre screen. For a logged-in account it shows the nickname, mobile number,
 * avatar and real-name status; otherwise it shows a not-logged-in placeholder. Each button opens
 * its screen, most of them only after login. Three CallbackDispatcher listeners are added in
 * onCreate and removed in onDestroy, and dismiss, hide and family-member-added events all lead to
 * refreshRealNameStatus, which rereads the cached self-registered member. Confirm events with
 * request code 1 toggle the warning icon and settingsFlag; that flag is passed to the settings
 * screen and replaced by what that screen returns.
 */
package com.jalvirix.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.listener.OnConfirmListener;
import com.jalvirix.listener.OnDataChangeListener;
import com.jalvirix.listener.OnDismissListener;
import com.jalvirix.listener.OnHideListener;
import com.jalvirix.ui.activity.user.AboutUsActivity;
import com.jalvirix.ui.activity.user.AlterNickNameActivity;
import com.jalvirix.ui.activity.user.FamilyMemberActivity;
import com.jalvirix.ui.activity.user.MyAttentionActivity;
import com.jalvirix.ui.activity.user.MyCollectActivity;
import com.jalvirix.ui.activity.user.RealNameActivity;
import com.jalvirix.ui.activity.user.RecommendActivity;
import com.jalvirix.ui.activity.user.UserCommitActivity;
import com.jalvirix.ui.activity.user.UserInfoManagerActivity;
import com.jalvirix.ui.activity.user.UserSettingsActivity;
import com.jalvirix.ui.activity.user.registration.MyRegisterHospitalActivity;
import com.jalvirix.ui.base.BaseFragment;
import com.quanliucheng.jxrmyy.R;
import com.umeng.analytics.MobclickAgent;

public class PersonCentreFragment extends BaseFragment implements View.OnClickListener, OnDataChangeListener,
        OnConfirmListener, OnHideListener, OnDismissListener {

    private static final String TAG = "PersonCentreFragment";

    /**
     * Request codes checked in onActivityResult. The profile screen and the nickname editor share
     * NICKNAME_REQUEST, so closing either one refreshes the name and avatar the same way.
     */
    private static final int CROP_REQUEST = 102;
    private static final int NICKNAME_REQUEST = 103;
    private static final int EXIT_REQUEST = 104;
    private static final int SETTINGS_REQUEST = 105;

    private ImageView userIcon;
    private ImageView editNicknameIcon;
    private Button recommendButton;
    private ImageView recommendImage;
    private LinearLayout loginLayout;
    private Button realNameButton;
    private Button registerHospitalButton;
    private Button attentionButton;
    private Button collectButton;
    private Button familyMemberButton;

    private ImageView authenticationLogo;
    private TextView authenticationText;


    //未登录提示
    private TextView noLoginText;


    // 用户信息
    private UserAccount userInfo;

    private TextView usernameText;
    private ImageView warnIcon;
    /**
     * Warning state sent to the settings screen as the "flag" extra. It is 0 until a confirm event
     * arrives, 1 after a successful code-1 confirm and 2 after a failed one, and it is replaced by
     * the "flag2" result when the settings screen returns OK.
     */
    private int settingsFlag = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LogManager.logDebug(TAG, "onCreate");

        // Registered before super.onCreate and kept for the fragment's whole life, across view
        // recreation, until onDestroy removes them.
        CallbackDispatcher.getInstance().addDismissListener(this);
        CallbackDispatcher.getInstance().addHideListener(this);
        CallbackDispatcher.getInstance().addConfirmListener(this);

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogManager.logDebug(TAG, "on create view");
        // Inflated against container without attaching; the returned view is attached by the
        // fragment manager.
        View v = inflater.inflate(R.layout.fragment_user_personcentre, container, false);

        userIcon = (ImageView) v.findViewById(R.id.btn_usercenter_usericon);
        RelativeLayout settings = (RelativeLayout) v.findViewById(R.id.btn_setting);

        Button feedback = (Button) v.findViewById(R.id.btn_feedback);
        Button aboutUs = (Button) v.findViewById(R.id.btn_aboutUs);
        editNicknameIcon = (ImageView) v.findViewById(R.id.ic_edit_nickname);
        loginLayout = (LinearLayout) v.findViewById(R.id.layout_user_login);
        registerHospitalButton = (Button) v.findViewById(R.id.my_registerhospital);
        attentionButton = (Button) v.findViewById(R.id.my_attention);
        collectButton = (Button) v.findViewById(R.id.my_collect);
        familyMemberButton = (Button) v.findViewById(R.id.my_familymember);

        //实名认证
        authenticationLogo = (ImageView) v.findViewById(R.id.id_authentication_logo);
        authenticationText = (TextView) v.findViewById(R.id.id_authentication);
        noLoginText = (TextView) v.findViewById(R.id.id_nologindesc);
        realNameButton = (Button) v.findViewById(R.id.btn_realname);
        warnIcon = (ImageView) v.findViewById(R.id.my_ic_warn_bottom);

        warnIcon.setOnClickListener(this);
        realNameButton.setOnClickListener(this);
        registerHospitalButton.setOnClickListener(this);
        attentionButton.setOnClickListener(this);
        collectButton.setOnClickListener(this);
        familyMemberButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        editNicknameIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        settings.setOnClickListener(this);
        feedback.setOnClickListener(this);
        aboutUs.setOnClickListener(this);
        recommendButton = (Button) v.findViewById(R.id.btn_recommend);
        recommendImage = (ImageView) v.findViewById(R.id.twoimage);
        recommendButton.setOnClickListener(this);

        // 是否显示我要推荐按钮
        updateRecommendVisibility();

        usernameText = (TextView) v.findViewById(R.id.txt_usercenter_username);
        TextView mobile = (TextView) v.findViewById(R.id.txt_mobile);

        // The logged-in branch shows the real-name views and fills the name, mobile number and
        // avatar from the active account. The other branch hides those views and shows the default
        // icon with "未登录" (not logged in).
        if (isLoggedIn()) {
            authenticationLogo.setVisibility(View.VISIBLE);
            authenticationText.setVisibility(View.VISIBLE);
            noLoginText.setVisibility(View.GONE);

            userInfo = StatefulEntityDao.findOneActive(getActivity());

            String nickname = userInfo.getNickname();
            // A blank nickname shows "未设置" (not set) instead.
            if (!CommonUtils.isBlank(nickname)) {
                usernameText.setText(nickname);
            } else {
                usernameText.setText("未设置");
            }

            mobile.setText(userInfo.getMobile());

            CommonUtils.displayImage(userInfo.headShotUrl, userIcon);

            // The real-name icon and text are filled later through handler, so until then they
            // show the layout's defaults.
            refreshRealNameStatus();
        } else {
            authenticationLogo.setVisibility(View.GONE);
            authenticationText.setVisibility(View.GONE);
            noLoginText.setVisibility(View.VISIBLE);
            userIcon.setImageResource(R.drawable.ic_personage);
            usernameText.setText("未登录");
        }
        return v;
    }

    /**
     * Looks up the account stored with state=0. A recommended flag of "1" shows the button and
     * image, and any other non-null value hides them. A null flag or a missing account leaves
     * their visibility as the layout set it.
     */
    private void updateRecommendVisibility() {
        UserAccount account = StatefulEntityDao.findOne(getActivity(), "state=0", null, false);
        if (account != null) {
            if(account.getIsRecommended()!= null){
                if (account.getIsRecommended().equals("1")) {
                    recommendButton.setVisibility(View.VISIBLE);
                    recommendImage.setVisibility(View.VISIBLE);
                } else {
                    recommendButton.setVisibility(View.GONE);
                    recommendImage.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Runs the lookup inside a handler post. It finds the state=0 account, then the cached family
     * member with that user's id and isregbyself='1'. An isRealName of 1 shows the selected icon
     * with "已实名认证" (verified), and 0 shows the plain icon with "未实名认证" (not verified). Any other
     * value, or a missing record, leaves the views unchanged.
     */
    private void refreshRealNameStatus() {
        LogManager.logDebug(TAG, "-------isrealname()：--1---");
        handler.post(new Runnable() {
            @Override
            public void run() {
                final UserAccount loginUser = StatefulEntityDao.findOne(getActivity(),"state=0",null,false);
                if (loginUser != null) {
                    FamilyMember person = CacheEntityDao.findCacheEntity(getActivity(),
                            "userID='" + loginUser.getUid() + "' AND isregbyself='1'", null, false);
                    LogManager.logDebug(TAG, "-------isrealname()：--2---" + person);
                    if (person != null) {
                        LogManager.logDebug(TAG, "-------isrealname()：--3---");
                        if (person.isRealName == 1) {
                            authenticationLogo.setImageResource(R.drawable.ic_prove_sel);
                            authenticationText.setText("已实名认证");
                        } else if (person.isRealName == 0) {
                            authenticationLogo.setImageResource(R.drawable.ic_prove_nor);
                            authenticationText.setText("未实名认证");
                        }
                    }
                }
            }
        });
    }

    // 获取当前登录用户
    private UserAccount getCurrentUser() {
        // Never returns null: with no active account it returns an empty UserAccount, so callers
        // read its fields without a null check.
        UserAccount user = StatefulEntityDao.findOneActive(getActivity());
        if (user == null) {
            user = new UserAccount();
        }
        return user;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            // The avatar and the login area share one action: the profile screen for a logged-in
            // user, and login otherwise.
            case R.id.btn_usercenter_usericon:
            case R.id.layout_user_login:
                if (isLoggedIn()) {
                    Intent intent_userinfomanager = new Intent(getActivity(), UserInfoManagerActivity.class);
                    intent_userinfomanager.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent_userinfomanager, NICKNAME_REQUEST);
                } else {
                    goToLogin();
                }
                break;
            case R.id.ic_edit_nickname:
                if (isLoggedIn()) {
                    startActivityForResult(new Intent(getActivity(), AlterNickNameActivity.class), NICKNAME_REQUEST);
                } else {
                    goToLogin();
                }
                break;
            case R.id.my_registerhospital:
                if (isLoggedIn()) {
                    openActivity(MyRegisterHospitalActivity.class);
                } else {
                    goToLogin();
                }
                break;
            case R.id.my_attention:
                if (isLoggedIn()) {
                    openActivity(MyAttentionActivity.class);
                } else {
                    goToLogin();
                }
                break;
            case R.id.my_collect:
                if (isLoggedIn()) {
                    openActivity(MyCollectActivity.class);
                } else {
                    goToLogin();
                }
                break;
            case R.id.my_familymember:
                if (isLoggedIn()) {
                    openActivity(FamilyMemberActivity.class);
                } else {
                    goToLogin();
                }
                break;
            case R.id.btn_realname:
                if (isLoggedIn()) {
                    openActivity(RealNameActivity.class);
                } else {
                    goToLogin();
                }
                break;
            case R.id.btn_feedback:
                if (isLoggedIn()) {
                    openActivity(UserCommitActivity.class);
                } else {
                    goToLogin();
                }
                break;
            // About us is the only entry here that opens a screen without login.
            case R.id.btn_aboutUs:
                openActivity(AboutUsActivity.class);
                break;
            case R.id.btn_setting:
                if (isLoggedIn()) {
                    // Opening settings hides the warning icon and passes the current settingsFlag;
                    // SINGLE_TOP is the only flag on the intent.
                    warnIcon.setVisibility(View.GONE);
                    Intent intent_Settings = new Intent(getActivity(), UserSettingsActivity.class);
                    intent_Settings.putExtra("flag", settingsFlag);
                    intent_Settings.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent_Settings, SETTINGS_REQUEST);
                } else {
                    goToLogin();
                }
                break;
            case R.id.btn_recommend:
                if (isLoggedIn()) {
                    openActivity(RecommendActivity.class);
                } else {
                    goToLogin();
                }
                break;
            // Clicks from views with no case here, such as the warning icon, do nothing.
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch needs both its request code and RESULT_OK; every other result is ignored.
        if (requestCode == CROP_REQUEST && resultCode == Activity.RESULT_OK) {
            LogManager.logDebug(TAG, " cropper");
            if (data != null) {
                String path = data.getStringExtra("data");
                CommonUtils.displayImage(path, userIcon);
            }
        } else if (requestCode == NICKNAME_REQUEST && resultCode == Activity.RESULT_OK) {
            LogManager.logDebug(TAG, " nickname");
            if (data != null) {
                // The nickname is reread from storage rather than taken from data. A non-null data
                // only gates this update, and an empty stored nickname leaves the shown name
                // unchanged.
                String userName = getCurrentUser().getNickname();
                LogManager.logDebug(TAG, " nickname " + userName);
                if (!TextUtils.isEmpty(userName)) {
                    usernameText.setText(userName);
                }
            }
            // The avatar is refreshed even when data is null, from the reread account, or from an
            // empty one when no account is active.
            userInfo = getCurrentUser();
            CommonUtils.displayImage(userInfo.headShotUrl, userIcon);
        } else if (requestCode == EXIT_REQUEST && resultCode == Activity.RESULT_OK) {
            LogManager.logDebug(TAG, " 退出App");
        } else if (requestCode == SETTINGS_REQUEST && resultCode == Activity.RESULT_OK) {
            // A missing "flag2" extra resets the flag to 0.
            settingsFlag = data.getIntExtra("flag2", 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and page end use the same "个人中心" (personal centre) label so the analytics
        // calls pair up.
        MobclickAgent.onPageStart("个人中心");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("个人中心");
    }

    @Override
    public void onDismiss() {
        LogManager.logDebug(TAG, "onUpdateFamilies");
        // Posts a runnable that calls refreshRealNameStatus, which posts its own runnable, so the
        // lookup is queued twice through handler before it runs.
        handler.post(new Runnable() {

            @Override
            public void run() {
                refreshRealNameStatus();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes the three listeners that onCreate added.
        CallbackDispatcher.getInstance().removeDismissListener(this);
        CallbackDispatcher.getInstance().removeHideListener(this);
        CallbackDispatcher.getInstance().removeConfirmListener(this);
        super.onDestroy();
    }

    // ### OnDataChangeListener ###

    @Override
    public void onAdd(FamilyMember familyMember, String identityNo) {
        // Adding a family member refreshes the real-name status the same way a dismiss event does;
        // removing one refreshes nothing.
        onDismiss();
    }

    @Override
    public void onRemove(FamilyMember familyMember, String identityNo) {

    }
    // ### OnDataChangeListener ###

    // ### OnHideListener ###
    @Override
    public void onHide() {
        // A hide event triggers the same real-name refresh as a dismiss event.
        LogManager.logDebug(TAG, "onUpdateFamilies");
        handler.post(new Runnable() {

            @Override
            public void run() {
                refreshRealNameStatus();
            }
        });
    }
    // ### OnHideListener ###

    @Override
    public void onConfirm(boolean success, int requestCode, String data) {
        // Only request code 1 is handled, and other codes, such as the code 2 that the message
        // list dispatches, are ignored. Success hides the warning icon and sets settingsFlag to 1,
        // and failure shows the icon and sets it to 2; both changes are applied inside handler
        // posts.
        if (requestCode == 1) {
            LogManager.logDebug(TAG, "******persioncenter****");
            if (success) {
                handler.post(new Runnable() {
                    public void run() {
                        LogManager.logDebug(TAG, "***2222***persioncenter****");
                        warnIcon.setVisibility(View.GONE);
                        settingsFlag = 1;
                    }
                });
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        LogManager.logDebug(TAG, "***333***persioncenter****");
                        warnIcon.setVisibility(View.VISIBLE);
                        settingsFlag = 2;
                    }
                });
            }
        }
    }
}
