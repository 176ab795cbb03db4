/*
 * Shows one news article: it reads the article id, H5 address and counts from the launching
 * Intent, loads the matching InfoMessage row from the local database, and fills the title, source,
 * read, like and share views. The steps are chained: a successful read-count request raises the
 * stored read count, and only then is the H5 page loaded with that count appended. The collect,
 * like and share taps each call the HospitalApi client through an HttpHelper.HttpCallback and post
 * their view and database updates to mainHandler. Those updates re-read the row by zid before
 * writing the changed column. Sharing sets up the Umeng social service, shows a SharePopup, and
 * uses ShareHandler to turn share callbacks into at most one success toast per board click.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.InfoMessageDao;
import com.jalvirix.entities.InfoMessage;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.SharePopup;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯详情H5网页的UI，加载数据，点击时调用接口等
 */
@SuppressWarnings("all")
public class InfoMessageDetailActivity extends BaseActivity implements View.OnClickListener, SharePopup.ShareListener {
    /**
     * Used as the log tag for every LogManager call in this class, including those made from the
     * inner callbacks and from ShareHandler.
     */
    private static String TAG = InfoMessageDetailActivity.class.getSimpleName();

    private WebView webView;
    private TextView completeButton;
    private LinearLayout zanLayout;
    private LinearLayout shareLayout;
    private ImageView zanImage;
    private TextView zanText;
    private TextView shareText;
    private InfoMessage infoMessage;
    private Animation zanAnimation;
    private TextView titleText;
    private TextView sourceText;
    private TextView readCountText;
    private List<InfoMessage> infoMessageList;

    private String title;
    private String infoId;
    /**
     * Base page address from the "h5path" extra; loadH5Page appends "?_c=" and the read count to
     * it, so it is expected to carry no query string of its own.
     */
    private String h5Path;    //H5的url地址
    private String agreeCount;//点赞数
    private String shareCount;
    private String isAgree;
    private String isCollect;
    private String sourceName;

    /**
     * A single API client is resolved once per activity instance and shared by the read-count,
     * collect, like and share requests.
     */
    private HospitalApi apiClient = new BaseApi<HospitalApi>().resolveApi(BaseApi.ApiType.NONE);

    //获取到此对象变可以直接调用分享方法
    private UMSocialService socialService = UMServiceFactory.a("com.umeng.share");
    /**
     * Scratch counters: each update re-parses them from the freshly read database row rather than
     * keeping a running total across taps.
     */
    private int shareTotal, agreeTotal;
    /**
     * Created when the activity is constructed, so the handler is bound to that thread's Looper
     * and its messages run on the UI thread; onDestroy clears its queue.
     */
    private ShareHandler messageHandler = new ShareHandler();
    /**
     * Set by onBoardClick and cleared by showShareToast, so a share callback produces a toast only
     * after the user has picked a board in the popup.
     */
    private boolean shareInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up the widgets, and readIntentExtras must
        // run before zidClause, because the database lookup keys on infoId.
        setContentView(R.layout.activity_infodetail);
        CommonUtils.bindBackButton(this);
        initViews();
        readIntentExtras();

        // If no row matches the id, nothing below runs: the read count is not sent, the page is
        // never loaded, and the views keep their layout defaults.
        infoMessage = InfoMessageDao.findOne(this, zidClause(), null, false);
        if (infoMessage != null) {
            // countRead also loads the H5 page after a successful reply, so on a failed read-count
            // request the WebView stays empty.
            countRead(infoId);
            refreshViews();
            initShare();
            shareToPlatforms();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * 初始化界面控件
     */
    public void initViews() {
        webView = (WebView) findViewById(R.id.webview_adsinfo);
        completeButton = (TextView) findViewById(R.id.tv_complete);
        zanLayout = (LinearLayout) findViewById(R.id.zan_layout);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        zanImage = (ImageView) findViewById(R.id.zan);
        zanText = (TextView) findViewById(R.id.zan_text);
        shareText = (TextView) findViewById(R.id.share_text);
        titleText = (TextView) findViewById(R.id.bstitle);
        sourceText = (TextView) findViewById(R.id.bsSource);
        readCountText = (TextView) findViewById(R.id.bsreadcount);
        // The same animation object is replayed on zanImage each time a like succeeds in
        // toggleAgree.
        zanAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_loading);

        infoMessageList = new ArrayList<InfoMessage>();

        completeButton.setOnClickListener(this);
        zanLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
    }

    /**
     * 页面初始化的时候，从上个界面传递过来的数据
     */
    public void readIntentExtras() {
        Intent intent = getIntent();
        // Any missing extra comes back as null; zidClause turns a null id into the text "null", so
        // the lookup then finds no row.
        infoId = intent.getStringExtra("infoid");
        h5Path = intent.getStringExtra("h5path");
        LogManager.logDebug(TAG, "-----h5path-----:" + h5Path);
        agreeCount = intent.getStringExtra("agreecount");
        shareCount = intent.getStringExtra("sharecount");
    }

    /**
     * 加载H5页面
     *
     * @param countOfRead 传入浏览量，补在url后面
     */
    public void loadH5Page(final String countOfRead) {
        // The loading dialog is dismissed by onPageFinished, so it stays up until the WebView
        // reports that the page has finished loading.
        showLoadingDialog(this);
        // The read count is passed as the "_c" query value, e.g. h5Path ".../a.html" with count
        // "42" becomes ".../a.html?_c=42"; the share links built elsewhere use the same "?_c="
        // form.
        String h5path2 = h5Path + "?_c=" + countOfRead;
        LogManager.logDebug(TAG, "------h5path2----" + h5path2);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webView.loadUrl(h5path2);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(false);
        // The client is replaced on every call, so the latest client both keeps link navigation
        // inside this WebView and closes the loading dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the url ourselves keeps every clicked link inside
                // this WebView instead of handing it to an external browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissLoadingDialog();
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * 计算浏览量
     */
    public void countRead(String infoId) {
        showLoadingDialog(this);
        // The dialog shown above is dismissed on every path: on failure, before posting the
        // success work, and before showing the error toast or offline dialog.
        apiClient.getArticleStats(this, infoId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call httpCall, final Response httpResponse) throws IOException {
                // The body can be read only once, so it is kept in a final local for both the
                // success check and the error branch.
                final String responseBody = httpResponse.body().string();
                LogManager.logVerbose(TAG, "---读取阅读数返回：---" + responseBody);
                if (httpResponse.isSuccessful() && JsonParseUtil.isStatusOk(responseBody)) {
                    dismissLoadingDialog();
                    // View and database changes are posted through mainHandler rather than being made
                    // inside the HTTP callback.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Runs on the UI thread because the runnable is posted to mainHandler;
                            // e.g. a stored count of "41" becomes 42 on screen, is written back as
                            // "42", and the page is then loaded with "?_c=42".
                            int readWebsiteCount = Integer.parseInt(infoMessage.bsCountOfRead);
                            readWebsiteCount += 1;
                            readCountText.setText("" + readWebsiteCount);

                            infoMessage.bsCountOfRead = readWebsiteCount + "";
                            InfoMessageDao.update(InfoMessageDetailActivity.this, infoMessage, "bsCountOfRead");
                            // Loading the page from here means it always uses the count that was
                            // just incremented and stored.
                            loadH5Page(infoMessage.bsCountOfRead);
                        }
                    });
                } else {
                    dismissLoadingDialog();
                    // showOfflineDialogIfNeeded returns true when it has dealt with the response
                    // itself; otherwise the server's "msg" is toasted, or an empty text if the
                    // body did not parse as JSON.
                    boolean needShow = showOfflineDialogIfNeeded(responseBody);
                    if (!needShow) {
                        JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseBody);
                        String message = "";
                        if (jsonObject != null) {
                            message = jsonObject.optString("msg");
                        }
                        ToastUtils.showToastText(InfoMessageDetailActivity.this, message, Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    /**
     * Called from onCreate only after infoMessage is found, because setupQqShare builds its link
     * from infoMessage fields.
     */
    private void initShare() {
        socialService.c().a(new SinaSsoHandler());

        setupQqShare();
        setupWeixinShare();

        socialService.c().p();
    }

    /**
     * 初始化腾讯QQ
     */
    private void setupQqShare() {
        // qq appId appSecret
        String qqAppId = AppConfig.qqAppId;
        String qqAppSecret = AppConfig.qqAppSecret;

        UMQQSsoHandler qqHandler = new UMQQSsoHandler(this, qqAppId, qqAppSecret);
        // The QQ handler gets the same article link as the share contents, the file name plus
        // "?_c=" and the current read count.
        qqHandler.d(infoMessage.bsFileName + "?_c=" + infoMessage.bsCountOfRead);
        qqHandler.i();

        QZoneSsoHandler qZoneHandler = new QZoneSsoHandler(this, qqAppId, qqAppSecret);
        qZoneHandler.i();
    }

    /**
     * 初始化微信分享
     */
    private void setupWeixinShare() {
        // 微信 appId appSecret
        String wxAppId = AppConfig.wechatAppId;
        String wxAppSecret = AppConfig.wechatAppSecret;

        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(this, wxAppId, wxAppSecret);
        wxHandler.i();

        // 添加微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(this, wxAppId,
                wxAppSecret);
        // The second UMWXHandler is built from the same app id and secret as the first and differs
        // only by this extra call made before it is registered.
        wxCircleHandler.d(true);
        wxCircleHandler.i();
    }

    @Override
    public void onPlatformShared(int shareType) {
        LogManager.logDebug(TAG, "分享成功后的回调sharetype=" + shareType);

        // Dropping any pending success message and posting a new one 200 ms later means several
        // callbacks arriving within that window produce one handled message.
        messageHandler.removeMessages(ShareHandler.SHARE_SUCCESS_WHAT);

        LogManager.logDebug(TAG, "分享成功后的回调sharetype=" + shareType);
        Message msg = messageHandler.obtainMessage();
        msg.arg1 = shareType;
        msg.what = ShareHandler.SHARE_SUCCESS_WHAT;
        // Only the what code travels with the delayed message, so ShareHandler dispatches on
        // SHARE_SUCCESS_WHAT.
        messageHandler.sendEmptyMessageDelayed(ShareHandler.SHARE_SUCCESS_WHAT, 200);
    }

    @Override
    public void onBoardClick() {
        // Arms the one-shot flag that showShareToast consumes, so the success toast can follow
        // only a board chosen in the popup.
        shareInProgress = true;
        LogManager.logDebug(TAG, " shareClickCount : ");
    }

    /**
     * Non-static inner handler: it reads the activity's shareInProgress flag and uses the activity
     * as the toast context.
     */
    class ShareHandler extends Handler {
        public static final int SHARE_SUCCESS_WHAT = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHARE_SUCCESS_WHAT:
                    LogManager.logDebug(TAG, " handler message : " + InfoMessageDetailActivity.this.toString());
                    showShareToast(msg.arg1);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

        private void showShareToast(int shareType) {
            // Test-and-clear keeps the toast to once per board click, even if more success
            // messages arrive later.
            if (shareInProgress) {
                shareInProgress = false;
                ToastUtils.showToastText(InfoMessageDetailActivity.this, "分享成功", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to the Umeng lookup only for RESULT_OK; a cancelled result is left to
        // the superclass alone.
        if (resultCode == RESULT_OK) {
            UMSsoHandler uMediaObject = socialService.c().a(requestCode);
            if (uMediaObject != null) {
                showLoadingDialog(this);
                uMediaObject.a(requestCode, resultCode, data);
                dismissLoadingDialog();
            }
        }
    }

    /**
     * 刷新界面
     */
    public void refreshViews() {
        // All view writes are posted to mainHandler, so the method can be called from any thread
        // once infoMessage is set.
        if (infoMessage != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(infoMessage.bsTitle);
                    sourceText.setText(infoMessage.bsAuthor);
                    readCountText.setText(infoMessage.bsCountOfRead);
                    if (infoMessage.bsIsCollected.equals("0")) {
                        completeButton.setText("收藏");
                    } else if (infoMessage.bsIsCollected.equals("1")) {
                        completeButton.setText("取消收藏");
                    }

                    if (infoMessage.bsIsAgreed.equals("0")) {
                        zanImage.setSelected(false);
                    } else if (infoMessage.bsIsAgreed.equals("1")) {
                        zanImage.setSelected(true);
                    }

                    // Counts of ten thousand or more are shown in units of 万 with one decimal,
                    // e.g. "12345" becomes 1.2345 and is shown as "1.2万"; smaller counts are shown
                    // as stored.
                    if (Float.parseFloat(infoMessage.bsCountOfAgree) >= 10000) {
                        float agreeCount = Float.parseFloat(infoMessage.bsCountOfAgree) / 10000;
                        zanText.setText(String.format("%.1f", agreeCount) + "万");
                    } else {
                        zanText.setText(infoMessage.bsCountOfAgree);
                    }

                    if (Float.parseFloat(infoMessage.bsCountOfShare) >= 10000) {
                        float shareCount = Float.parseFloat(infoMessage.bsCountOfShare) / 10000;
                        shareText.setText(String.format("%.1f", shareCount) + "万");
                    } else {
                        shareText.setText(infoMessage.bsCountOfShare);
                    }
                }
            });
        }
    }

    private boolean hasNetwork() {
        return NetworkUtils.isNetworkConnected(this);
    }

    private String zidClause() {
        // sqlEscapeString wraps the id in single quotes and doubles any inner quote, e.g. id "12"
        // gives zid='12' and a'b gives zid='a''b', so the id is always compared as a literal.
        return "zid=" + DatabaseUtils.sqlEscapeString(String.valueOf(infoId));
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The click is passed to VdsAgent before this activity's own handling of the view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_complete:
                // Collecting needs both a connection and a logged-in user; without a login the
                // user is sent to openLogin and no request is made.
                if (hasNetwork()) {
                    if (isLoggedIn()) {
                        toggleCollect();
                    } else {
                        openLogin();
                    }
                } else {
                    ToastUtils.showToastText(this, "网络不给力，请检查网络", Toast.LENGTH_LONG);
                }
                break;
            case R.id.zan_layout:
            case R.id.zan:
                if (hasNetwork()) {
                    toggleAgree();
                } else {
                    ToastUtils.showToastText(this, "网络不给力，请检查网络", Toast.LENGTH_LONG);
                }
                break;
            //点击分享的监听
            case R.id.share_layout:
            case R.id.share:
                //点击分享后背景变成半透明
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // The window is dimmed to half opacity while the popup is showing, and the dismiss
                // listener below sets it back to 1.
                lp.alpha = 0.5f;
                getWindow().setAttributes(lp);
                //设置分享框
                SharePopup sharePopup = new SharePopup(this, socialService);
                //关闭后恢复原样
                sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                });
                sharePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                View root = getWindow().getDecorView(); //获取根布局
                // The popup is anchored to the decor view at the bottom, so it appears over the
                // whole window and not over any single child view.
                VdsAgent.showAtLocation(sharePopup, root, Gravity.BOTTOM, 0, 0);
                sharePopup.setShareListener(this);

                // The share count is reported as soon as the popup opens, before the user picks a
                // platform, so closing the popup without sharing still counts one share.
                apiClient.rateArticle(InfoMessageDetailActivity.this, infoId, "1", new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call httpCall, IOException e) {
                        LogManager.logDebug(TAG, "分享回调失败");
                    }

                    @Override
                    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                        String responseBody = httpResponse.body().string();
                        LogManager.logVerbose(TAG, "分享回调成功返回实体为＝" + responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            // A body that is not JSON, or that has no "status" or "msg", raises
                            // JSONException, which is only printed; no toast or count change
                            // follows.
                            if (jsonObject.getString("status").equals("0")) {

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The row is re-read by zid so the increment starts from
                                        // the stored count, not from the earlier in-memory copy.
                                        infoMessage = InfoMessageDao.findOne(InfoMessageDetailActivity.this,
                                                zidClause(), null, false);
                                        if (infoMessage != null) {
                                            //点击分享成后，在逻辑层先将分享数+1
                                            shareTotal = Integer.parseInt(infoMessage.bsCountOfShare);
                                            shareTotal += 1;
                                            // A stored count that went negative is raised to 0
                                            // before display, e.g. "-5" plus one is -4 and is
                                            // shown as 0; 9999 plus one gives 10000 and is shown
                                            // as "1.0万".
                                            if (shareTotal < 0) {
                                                shareTotal = 0;
                                            }
                                            //如果分享数达到万，就要在万前的数字保留一位小数
                                            if (shareTotal >= 10000) {
                                                shareText.setText(String.format("%.1f", shareTotal / 10000f) + "万");
                                            } else {
                                                shareText.setText("" + shareTotal);
                                            }

                                            //数据库中的对应资讯的分享数也要+1
                                            infoMessage.bsCountOfShare = shareTotal + "";
                                            InfoMessageDao.update(InfoMessageDetailActivity.this, infoMessage,
                                                    "bsCountOfShare");
                                        }
                                    }
                                });

                            } else {
                                // A non-zero status ends in the offline dialog or a toast of the
                                // server's "msg", and the share count is left unchanged.
                                boolean needShow = showOfflineDialogIfNeeded(responseBody);
                                if (!needShow) {
                                    showToastStr(InfoMessageDetailActivity.this, jsonObject.getString("msg"), true);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * 点击收藏
     */
    public void toggleCollect() {
        // The collect state is taken from the in-memory row when the reply arrives, so a reply
        // flips "0" to "1" or "1" to "0"; any other value changes nothing.
        showLoadingDialog(this);
        apiClient.getArticleComments(InfoMessageDetailActivity.this, infoId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call httpCall, final Response httpResponse) throws IOException {
                final String responseBody = httpResponse.body().string();
                LogManager.logVerbose(TAG, "-----点击资讯详情中的收藏返回---- " + responseBody);
                if (httpResponse.isSuccessful() && JsonParseUtil.isStatusOk(responseBody)) {
                    dismissLoadingDialog();
                    // The parsed JSON is captured as final so the posted runnable can check its
                    // "status" again on the UI thread.
                    final JSONObject json = JsonParseUtil.parseJsonObject(responseBody);
                    String data = json.optString("data");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optString("status").equals("0")) {
                                if (infoMessage != null) {
                                    //判断是否收藏
                                    if (infoMessage.bsIsCollected.equals("0")) {
                                        ToastUtils.showToastText(InfoMessageDetailActivity.this, "已收藏，你可以在我的收藏里查看",
                                                Toast.LENGTH_SHORT);
                                        completeButton.setText("取消收藏");
                                        // The button text is changed before the re-read, so if the
                                        // row is no longer in the database the screen shows the
                                        // new state but nothing is stored.
                                        infoMessage = InfoMessageDao.findOne(InfoMessageDetailActivity.this,
                                                zidClause(), null, false);
                                        if (infoMessage != null) {
                                            infoMessage.bsIsCollected = "1";
                                            InfoMessageDao.update(InfoMessageDetailActivity.this, infoMessage,
                                                    "bsIsCollected");
                                        }
                                    } else if (infoMessage.bsIsCollected.equals("1")) {
                                        ToastUtils.showToastText(InfoMessageDetailActivity.this, "已取消收藏",
                                                Toast.LENGTH_SHORT);
                                        completeButton.setText("收藏");
                                        infoMessage = InfoMessageDao.findOne(InfoMessageDetailActivity.this,
                                                zidClause(), null, false);
                                        if (infoMessage != null) {
                                            infoMessage.bsIsCollected = "0";
                                            InfoMessageDao.update(InfoMessageDetailActivity.this, infoMessage,
                                                    "bsIsCollected");
                                        }
                                    }
                                }
                            }

                        }
                    });

                } else {
                    dismissLoadingDialog();
                    boolean needShow = showOfflineDialogIfNeeded(responseBody);
                    if (!needShow) {
                        JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseBody);
                        String message = "";
                        if (jsonObject != null) {
                            message = jsonObject.optString("msg");
                        }
                        ToastUtils.showToastText(InfoMessageDetailActivity.this, message, Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    /**
     * 点击点赞
     */
    public void toggleAgree() {
        // Liking and unliking use the same request; the direction comes only from the stored
        // bsIsAgreed when the reply arrives.
        showLoadingDialog(this);
        apiClient.getArticleDetail(InfoMessageDetailActivity.this, infoId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                final String responseBody = httpResponse.body().string();
                LogManager.logVerbose(TAG, "-----点击资讯详情中的点赞返回responseBody---- " + responseBody);
                if (httpResponse.isSuccessful() && JsonParseUtil.isStatusOk(responseBody)) {
                    dismissLoadingDialog();
                    final JSONObject json = JsonParseUtil.parseJsonObject(responseBody);
                    String data = json.optString("data");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //若请求状态码为“0”
                            if (json.optString("status").equals("0")) {
                                if (infoMessage != null) {
                                    //判断是否点赞
                                    if (infoMessage.bsIsAgreed.equals("0")) {
                                        ToastUtils.showToastText(InfoMessageDetailActivity.this, "点赞成功",
                                                Toast.LENGTH_SHORT);
                                        // The animation and the selected state are set before the
                                        // database re-read, so they change even if the row is no
                                        // longer found.
                                        zanImage.startAnimation(zanAnimation);
                                        zanImage.setSelected(true);
                                        infoMessage = InfoMessageDao.findOne(InfoMessageDetailActivity.this,
                                                zidClause(), null, false);

                                        if (infoMessage != null) {
                                            //点赞成功后，在逻辑层先将赞数+1
                                            agreeTotal = Integer.parseInt(infoMessage.bsCountOfAgree);
                                            // For example, a stored count of "9999" becomes 10000
                                            // and is shown as "1.0万", and the new count is written
                                            // back together with bsIsAgreed set to "1".
                                            agreeTotal += 1;
                                            if (agreeTotal < 0) {
                                                agreeTotal = 0;
                                            }
                                            //如果赞数达到万，就要在万前的数字保留一位小数
                                            if (agreeTotal >= 10000) {
                                                zanText.setText(String.format("%.1f", agreeTotal / 10000f) + "万");
                                            } else {
                                                zanText.setText("" + agreeTotal);
                                            }

                                            //数据库中的对应资讯的赞数也要+1
                                            infoMessage.bsCountOfAgree = agreeTotal + "";
                                            infoMessage.bsIsAgreed = "1";
                                            InfoMessageDao.update(InfoMessageDetailActivity.this, infoMessage,
                                                    "bsCountOfAgree", "bsIsAgreed");
                                        }
                                    } else if (infoMessage.bsIsAgreed.equals("1")) {
                                        ToastUtils.showToastText(InfoMessageDetailActivity.this, "取消点赞",
                                                Toast.LENGTH_SHORT);
                                        zanImage.setSelected(false);
                                        infoMessage = InfoMessageDao.findOne(InfoMessageDetailActivity.this,
                                                zidClause(), null, false);
                                        if (infoMessage != null) {
                                            //取消点赞后，在逻辑层先将赞数-1
                                            agreeTotal = Integer.parseInt(infoMessage.bsCountOfAgree);
                                            // Clamping keeps the count at zero or above, e.g.
                                            // unliking at "0" gives -1, which is stored and shown
                                            // as 0.
                                            agreeTotal -= 1;
                                            if (agreeTotal < 0) {
                                                agreeTotal = 0;
                                            }

                                            //如果赞数达到万，就要在万前的数字保留一位小数
                                            if (agreeTotal >= 10000) {
                                                zanText.setText(String.format("%.1f", agreeTotal / 10000f) + "万");
                                            } else {
                                                zanText.setText("" + agreeTotal);
                                            }

                                            //并将数据库中的对应的资讯赞数也-1
                                            infoMessage.bsCountOfAgree = agreeTotal + "";
                                            infoMessage.bsIsAgreed = "0";
                                            InfoMessageDao.update(InfoMessageDetailActivity.this, infoMessage,
                                                    "bsCountOfAgree", "bsIsAgreed");
                                        }
                                    }
                                }
                            }
                        }
                    });

                } else {
                    dismissLoadingDialog();
                    boolean needShow = showOfflineDialogIfNeeded(responseBody);
                    if (!needShow) {
                        JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseBody);
                        String message = "";
                        if (jsonObject != null) {
                            message = jsonObject.optString("msg");
                        }
                        ToastUtils.showToastText(InfoMessageDetailActivity.this, message, Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        LogManager.logDebug(TAG, " onDestroy ");
        // Removing all queued messages stops a delayed share toast from running after the activity
        // has been destroyed.
        messageHandler.removeCallbacksAndMessages(null);
        socialService.c().a();
        socialService.c().b(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA);
        super.onDestroy();
    }

    /**
     * 分享到各个平台的设置
     */
    private void shareToPlatforms() {
        // Sets the share text and per-platform contents; it runs after initShare in onCreate and
        // reads the same loaded infoMessage.
        socialService.c().a(new SinaSsoHandler());
        QZoneSsoHandler qZoneHandler = new QZoneSsoHandler(this, AppConfig.qqAppId,
                AppConfig.qqAppSecret);
        qZoneHandler.i();
        // 设置分享内容
        socialService.a("示例应用分享功能");

        // The share contents are built on a new thread rather than in onCreate itself, and this
        // method does not wait for that thread to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UMImage bitmap;
                try {
                    // Each of the four contents gets the description, title, this image and the
                    // link built from the file name and "?_c=" plus the current read count.
                    bitmap = new UMImage(InfoMessageDetailActivity.this, infoMessage.bsPicUrl);
                    // 微信朋友模式
                    WeiXinShareContent weixinContent = new WeiXinShareContent();
                    weixinContent.d(infoMessage.bsDescription);
                    weixinContent.a(infoMessage.bsTitle);
                    weixinContent.b(infoMessage.bsFileName + "?_c=" + infoMessage.bsCountOfRead);
                    weixinContent.a((UMediaObject) bitmap);
                    socialService.a(weixinContent);

                    // 微信朋友圈模式
                    CircleShareContent circleMedia = new CircleShareContent();
                    circleMedia.d(infoMessage.bsDescription);
                    circleMedia.a(infoMessage.bsTitle);
                    circleMedia.a(bitmap);
                    circleMedia.b(infoMessage.bsFileName + "?_c=" + infoMessage.bsCountOfRead);
                    socialService.a(circleMedia);

                    // QQ模式
                    QQShareContent qqShareContent = new QQShareContent();
                    qqShareContent.d(infoMessage.bsDescription);
                    LogManager.logDebug(TAG, "title2=" + title);
                    qqShareContent.a(infoMessage.bsTitle);
                    qqShareContent.a(bitmap);
                    qqShareContent.b(infoMessage.bsFileName + "?_c=" + infoMessage.bsCountOfRead);
                    socialService.a(qqShareContent);

                    // 微博模式
                    SinaShareContent sinaContent = new SinaShareContent(bitmap);
                    sinaContent.d(infoMessage.bsDescription);
                    sinaContent.a(infoMessage.bsTitle);
                    sinaContent.b(infoMessage.bsFileName + "?_c=" + infoMessage.bsCountOfRead);
                    sinaContent.a(bitmap);
                    socialService.a(sinaContent);
                } catch (Exception e) {
                    // Any exception is caught and printed, so the contents set before the failing
                    // step stay registered and the ones after it are skipped.
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
