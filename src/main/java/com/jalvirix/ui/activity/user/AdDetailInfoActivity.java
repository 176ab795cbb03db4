/*
 * Shows an article page in a WebView and lets the user like and share it, keeping the like and
 * share counts in a local row read through AdInfoDao. onCreate reads the page URL and article id
 * from the intent, loads the page, loads the row, shows its counts and sets up the share
 * platforms; share contents are built from the row on a background thread. Like and share taps
 * call the HTTP API. On a success status the row is read again, its count is changed, shown and
 * written back, and all view work is posted to mainHandler. ShareHandler delays the success toast
 * so that close platform callbacks show it at most once per board click.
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
import com.jalvirix.db.AdInfoDao;
import com.jalvirix.entities.ADInfo2;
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

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 文章详情界面
 */
public class AdDetailInfoActivity extends BaseActivity implements View.OnClickListener, SharePopup.ShareListener {
    /**
     * Page address taken from the "H5" intent extra and passed to loadWebView.
     */
    private String h5Url;
    private WebView webView;
    /**
     * Article id from the "pid" extra; used both as the uid in local queries and as the id sent to
     * the API.
     */
    private String articleId;
    /**
     * Static, so it is shared by all instances; it is passed as the type of every like request.
     */
    static int agreeType = 1;
    private ImageView zanImage, shareImage;
    /**
     * Holds only the latest like request so cancelRequest can drop it before a new one is sent;
     * the share request is not kept here.
     */
    private Call httpCall;
    private Animation zanAnimation;
    private TextView zanText, shareText;
    /**
     * Working values for the shown counts; each is reloaded from the row before it is changed.
     */
    private int agreeCount = 0;
    private int shareCount = 0;
    /**
     * Local copy of the article row; null when no row matches articleId, and replaced by a fresh
     * read after each successful like or share.
     */
    private ADInfo2 adInfo;
    private String title;
    private UMSocialService shareService = UMServiceFactory
            .a("com.umeng.share");
    private String tag = AdDetailInfoActivity.class.getSimpleName();
    private HospitalApi adService = new BaseApi<HospitalApi>().resolveApi(BaseApi.ApiType.NONE);
    /**
     * Created with the field initializers, so it uses the looper of the thread that builds the
     * activity.
     */
    private ShareHandler shareHandler = new ShareHandler();
    /**
     * Set by onBoardClick and cleared when the success toast is shown, so a share callback without
     * a board click shows no toast.
     */
    private boolean shareClicked;

    /**
     * 初始化分享平台
     */
    private void initShareSdk() {
        // 配置需要分享的相关平台
        shareService.c().a(new SinaSsoHandler());
        // The QQ and WeChat handlers are built after onCreate has loaded adInfo, so the QQ handler
        // can get the article's file name.
        initQqShare();
        initWeixinShare();
        shareService.c().p();
    }

    /**
     * 分享准备
     */
    private void prepareShareContents() {
        shareService.c().a(new SinaSsoHandler());
        new QZoneSsoHandler(this, AppConfig.qqAppId, AppConfig.qqAppSecret).i();
        shareService.a("示例应用分享功能");

        // Builds one content object per platform off the UI thread, all from the row's
        // description, title and file name. If adInfo is null, the first field read throws and the
        // catch only prints the stack trace, so no content is set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // One UMImage, made from the row's picture URL, is used by all four contents.
                    final UMImage urlImage = new UMImage(AdDetailInfoActivity.this, adInfo.bsPicUrl);
                    WeiXinShareContent weixinContent = new WeiXinShareContent();
                    weixinContent.d(adInfo.bsDescription);
                    weixinContent.a(adInfo.bsTitle);
                    weixinContent.b(adInfo.bsFileName);
                    weixinContent.a((UMediaObject) urlImage);
                    shareService.a(weixinContent);

                    CircleShareContent circleMedia = new CircleShareContent();
                    circleMedia.d(adInfo.bsDescription);
                    circleMedia.a(adInfo.bsTitle);
                    circleMedia.a(urlImage);
                    circleMedia.b(adInfo.bsFileName);
                    shareService.a(circleMedia);

                    QQShareContent qqShareContent = new QQShareContent();
                    qqShareContent.d(adInfo.bsDescription);
                    LogManager.logDebug(tag, "title2=" + title);
                    qqShareContent.a(adInfo.bsTitle);
                    qqShareContent.a(urlImage);
                    qqShareContent.b(adInfo.bsFileName);
                    shareService.a(qqShareContent);

                    SinaShareContent sinaShareContent = new SinaShareContent(urlImage);
                    sinaShareContent.d(adInfo.bsDescription);
                    sinaShareContent.a(adInfo.bsTitle);
                    sinaShareContent.b(adInfo.bsFileName);
                    sinaShareContent.a(urlImage);
                    shareService.a(sinaShareContent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 分享平台配置
     */
    private void configureShareChannels() {
        // 添加微信平台
        initWeixinShare();
        // 添加腾讯平台
        initQqShare();

        shareService.c().a(SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA);
    }

    /**
     * 初始化微信分享平台
     */
    private void initWeixinShare() {
        // 设置微信AppId、appSecret
        String appId = AppConfig.wechatPayAppId;
        String appSecret = AppConfig.wechatAppSecret;
        // 添加微信平台
        new UMWXHandler(this, appId, appSecret)
                .i();
        // 添加微信平台
        UMWXHandler wxCircleHandler = new UMWXHandler(this,
                appId, appSecret);
        // Both handlers are built from the same appId and appSecret; only the second gets d(true)
        // before its i() call.
        wxCircleHandler.d(true);
        wxCircleHandler.i();
    }

    /**
     * 初始化QQ分享平台
     */
    private void initQqShare() {
        // QQ
        String qqAppId = AppConfig.qqAppId;
        String qqAppSecret = AppConfig.qqAppSecret;
        UMQQSsoHandler qqShare = new UMQQSsoHandler(this,
                qqAppId, qqAppSecret);
        // The QQ handler gets the article's file name only when the row is already loaded.
        if (adInfo != null) {
            qqShare.d(adInfo.bsFileName);
        }
        qqShare.i();
        new QZoneSsoHandler(this, qqAppId, qqAppSecret).i();
    }

    /**
     * 分享成功后的回调
     *
     * @param sharetype 分享平台
     */
    @Override
    public void onPlatformShared(int sharetype) {
        LogManager.logDebug(tag, "分享成功后的回调sharetype=" + sharetype);
        // Dropping any pending message first means that callbacks arriving within 200 ms of each
        // other lead to a single handler run, 200 ms after the last one.
        shareHandler.removeMessages(1);
        LogManager.logDebug(tag, "分享成功后的回调sharetype=" + sharetype);
        Message msg = shareHandler.obtainMessage();
        msg.arg1 = sharetype;
        msg.what = 1;
        shareHandler.sendEmptyMessageDelayed(1, 200);
    }

    @Override
    public void onBoardClick() {
        // Arms the one-time success toast in ShareHandler.
        shareClicked = true;
        LogManager.logDebug(tag, " shareClickCount : ");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is passed on only when it is RESULT_OK and the share service returns a handler
        // for this request code; the loading dialog is shown just around that call.
        if (resultCode == RESULT_OK) {
            UMSsoHandler ssoHandler = shareService.c().a(requestCode);
            if (ssoHandler != null) {
                AdDetailInfoActivity.this.showLoadingDialog(this);
                ssoHandler.a(requestCode, resultCode, data);
                dismissLoadingDialog();
            }
        }
    }

    /**
     * 初始化对象
     */
    private void initViews() {
        zanImage = (ImageView) findViewById(R.id.zan);
        shareImage = (ImageView) findViewById(R.id.share);
        // Both the layouts and the icons inside them take taps; onClick treats each pair of ids as
        // one action.
        findViewById(R.id.zan_layout).setOnClickListener(this);
        findViewById(R.id.share_layout).setOnClickListener(this);
        zanText = (TextView) findViewById(R.id.zan_text);
        shareText = (TextView) findViewById(R.id.share_text);

        zanImage.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        // Played on the like icon when a like succeeds.
        zanAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_loading);

    }

    /**
     * 初始化数据
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adinfowebview);
        CommonUtils.bindBackButton(this);
        initViews();
        // readIntent has to run before loadWebView and before the row lookup, since it sets h5Url
        // and articleId.
        readIntent();
        loadWebView(h5Url);
        // The row has to be loaded before refreshCounts, initShareSdk and prepareShareContents,
        // because all three read adInfo.
        adInfo = AdInfoDao.findAdInfo(this, uidSelection(articleId), null, false);
        // The result is not kept here; onClick checks the network again before each like.
        isNetworkAvailable();
        refreshCounts();
        initShareSdk();//分享平台设置
        prepareShareContents();//分享前准备
    }

    /**
     * 判断网络是否可用
     */
    private boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkConnected(this);
    }

    /**
     * 按文章Id构造查询条件
     */
    private static String uidSelection(String id) {
        // A null id gives "uid=null". Otherwise sqlEscapeString wraps the id in single quotes and
        // doubles any inner quote, so "a'b" becomes "uid='a''b'".
        return "uid=" + (id == null ? "null" : DatabaseUtils.sqlEscapeString(id));
    }

    /**
     * 更新点赞、分享数量
     */
    public void refreshCounts() {
        // Nothing is shown when the article is not in the local table. The UI update is posted
        // through mainHandler so it runs on that handler's thread.
        if (adInfo != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Only "0" and "1" change the like state; any other value leaves the icon as
                    // it is, and a null value throws.
                    if (adInfo.bsIsAgreed.equals("0")) {
                        zanImage.setSelected(false);
                    } else if (adInfo.bsIsAgreed.equals("1")) {
                        zanImage.setSelected(true);
                    }

                    // Counts of 10000 or more are shown in units of ten thousand with one decimal:
                    // 12345 gives 1.2345, shown as "1.2万". A count string that is not a number
                    // makes parseFloat throw NumberFormatException.
                    if (Float.parseFloat(adInfo.bsCountOfAgree) >= 10000) {
                        float zan = Float.parseFloat(adInfo.bsCountOfAgree);
                        zan = zan / 10000;
                        zanText.setText(String.format("%.1f", zan) + "万");
                    } else {
                        zanText.setText(adInfo.bsCountOfAgree);
                    }

                    if (Float.parseFloat(adInfo.bsCountOfShare) >= 10000) {
                        float share = Float.parseFloat(adInfo.bsCountOfShare);
                        share = share / 10000;
                        shareText.setText(String.format("%.1f", share) + "万");
                    } else {
                        shareText.setText(adInfo.bsCountOfShare);
                    }
                }
            });
        }
    }

    /**
     * 读取文章页面信息
     */
    private void readIntent() {
        Intent intent = getIntent();
        // An extra the caller did not put is null; a null articleId turns into "uid=null" in the
        // local query.
        h5Url = intent.getStringExtra("H5");
        articleId = intent.getStringExtra("pid");
        LogManager.logVerbose(tag, "文章Id：" + articleId);
    }

    /**
     * 加载网页
     */
    public void loadWebView(String urlString) {
        webView = (WebView) findViewById(R.id.webview_adsinfo);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webView.loadUrl(urlString);
        webSettings.setUseWideViewPort(true);//调整到适合webview的大小

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        // Every load goes to the network instead of the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);// 根据传入的参数再去加载新的网页
                return true; // 表示当前WebView可以处理打开新网页的请求，不用借助系统浏览器
            }

        });
    }

    /**
     * 通过广告id点赞或取消点赞
     */
    private void requestAgree(final String id, int type) {
        // Cancels an unfinished earlier like call so that only the latest one stays in flight.
        cancelRequest();
        httpCall = adService.getArticleDetail(this, id, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so the string is kept for logging and for both
                // parsing branches.
                String str = response.body().string();
                LogManager.logVerbose(tag, "----通过广告id点赞：--- " + str);
                // On an HTTP error or a non-OK status, showOfflineDialogIfNeeded gets the body
                // first. If it does not handle it, the server's msg is toasted, or empty text when
                // the body is not a JSON object.
                if (!(response.isSuccessful() && JsonParseUtil.isStatusOk(str))) {
                    if (showOfflineDialogIfNeeded(str)) return;
                    JSONObject jsonObject = JsonParseUtil.parseJsonObject(str);
                    String msg = "";
                    if (jsonObject != null) {
                        msg = jsonObject.optString("msg");
                    }
                    ToastUtils.showToastText(AdDetailInfoActivity.this, msg, Toast.LENGTH_SHORT);
                    return;
                }
                final JSONObject jsonObject = JsonParseUtil.parseJsonObject(str);
                jsonObject.optString("data");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The direction of the toggle comes from the stored bsIsAgreed and not
                        // from the response: "0" means this call was a like, "1" an unlike.
                        if (adInfo != null && jsonObject.optString("status").equals("0")) {//返回成功，刷新数据库
                            if (adInfo.bsIsAgreed.equals("0")) {
                                ToastUtils.showToastText(AdDetailInfoActivity.this, "点赞成功", Toast.LENGTH_SHORT);
                                zanImage.startAnimation(zanAnimation);
                                zanImage.setSelected(true);
                                // The row is read again before counting, so the new count is the
                                // stored count plus one. If the row is gone, adInfo becomes null
                                // and later responses skip this whole block.
                                adInfo = AdInfoDao.findAdInfo(AdDetailInfoActivity.this, uidSelection(id), null, false);
                                if (adInfo != null) {
                                    agreeCount = Integer.parseInt(adInfo.bsCountOfAgree);
                                    agreeCount++;
                                    if (agreeCount < 0) {
                                        agreeCount = 0;
                                    }
                                    // A stored 9999 plus one gives 10000, shown as "1.0万"; below
                                    // 10000 the plain integer is shown.
                                    if (agreeCount >= 10000) {
                                        float agree = agreeCount / 10000f;
                                        String agreeNum = String.format("%.1f", agree);
                                        zanText.setText(agreeNum + "万");
                                    } else {
                                        zanText.setText(agreeCount + "");
                                    }

                                    // The new count and state are written back, so the next screen
                                    // load and the next toggle start from them.
                                    adInfo.bsCountOfAgree = agreeCount + "";
                                    adInfo.bsIsAgreed = "1";
                                    AdInfoDao.updateAdInfo(AdDetailInfoActivity.this, adInfo);
                                }

                            } else if (adInfo.bsIsAgreed.equals("1")) {

                                ToastUtils.showToastText(AdDetailInfoActivity.this, "取消点赞", Toast.LENGTH_SHORT);
                                zanImage.setSelected(false);
                                adInfo = AdInfoDao.findAdInfo(AdDetailInfoActivity.this, uidSelection(id), null, false);
                                if (adInfo != null) {
                                    agreeCount = Integer.parseInt(adInfo.bsCountOfAgree);
                                    // Unliking a row whose count is 0 gives -1, which is set back
                                    // to 0 just below.
                                    agreeCount--;
                                    if (agreeCount < 0) {
                                        agreeCount = 0;
                                    }
                                    if (agreeCount >= 10000) {
                                        float agree = agreeCount / 10000f;
                                        String agreeNum = String.format("%.1f", agree);
                                        zanText.setText(agreeNum + "万");
                                    } else {
                                        zanText.setText(agreeCount + "");
                                    }
                                    adInfo.bsCountOfAgree = agreeCount + "";
                                    adInfo.bsIsAgreed = "0";
                                    AdInfoDao.updateAdInfo(AdDetailInfoActivity.this, adInfo);
                                }
                            }

                        }
                    }
                });


            }
        });

    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.zan_layout:
            case R.id.zan:
                // A like is requested only when a network connection is reported; otherwise a long
                // toast is shown.
                if (isNetworkAvailable()) {
                    requestAgree(articleId, agreeType);
                } else {
                    ToastUtils.showToastText(this, "网络不给力，请检查网络", Toast.LENGTH_LONG);
                }
                break;
            case R.id.share_layout:
            case R.id.share:
                // The window is dimmed to half alpha while the popup is open and set back to full
                // alpha in onDismiss.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.5f;
                getWindow().setAttributes(lp);
                final SharePopup popup = new SharePopup(this, shareService);
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow()
                                .getAttributes();
                        lp.alpha = 1.0f;
                        getWindow().setAttributes(lp);
                    }
                });
                popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                View mParentView = getWindow().getDecorView();
                if (!(popup instanceof PopupWindow)) {
                    popup.showAtLocation(mParentView,
                            Gravity.BOTTOM, 0, 0);
                } else {
                    VdsAgent.showAtLocation((PopupWindow) popup, mParentView,
                            Gravity.BOTTOM, 0, 0);
                }
                popup.setShareListener(AdDetailInfoActivity.this);

                // The share-count request is sent as soon as the popup opens, with "1" as its
                // argument. It is not stored in httpCall, so cancelRequest does not touch it.
                adService.shareArticle(this, articleId, "1", new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogManager.logDebug(tag, "分享回调失败");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String s = response.body().string();
                        LogManager.logVerbose(tag, "分享回调成功返回实体为＝" + s);
                        try {
                            JSONObject js = new JSONObject(s);
                            // getString throws JSONException when status is missing; that case and
                            // a body that is not JSON both end in the catch below, which only
                            // prints the trace.
                            if (js.getString("status").equals("0")) {//返回成功，刷新数据库
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Reads the row again on the handler thread. A missing row
                                        // is skipped; a non-numeric count throws here.
                                        adInfo = AdInfoDao.findAdInfo(AdDetailInfoActivity.this, uidSelection(articleId), null, false);
                                        if (adInfo == null) {
                                            return;
                                        }
                                        // A stored "42" becomes 43, which is shown and saved as
                                        // "43"; a stored 9999 becomes 10000 and shows "1.0万".
                                        shareCount = Integer.parseInt(adInfo.bsCountOfShare);
                                        shareCount++;
                                        if (shareCount < 0) {
                                            shareCount = 0;
                                        }
                                        if (shareCount >= 10000) {
                                            float share = shareCount / 10000f;
                                            String shareNum = String.format("%.1f", share);
                                            shareText.setText(shareNum + "万");
                                        } else {
                                            shareText.setText(shareCount + "");
                                        }
                                        adInfo.bsCountOfShare = shareCount + "";
                                        AdInfoDao.updateAdInfo(AdDetailInfoActivity.this, adInfo);
                                    }
                                });
                            } else {
                                // A non-OK status goes to showOfflineDialogIfNeeded first; if that
                                // does not handle it, the server's msg is shown.
                                if (showOfflineDialogIfNeeded(s)) return;
                                showToastStr(AdDetailInfoActivity.this, js.getString("msg"), true);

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
     * 取消http请求
     */
    private void cancelRequest() {
        // httpCall is null until the first like request, and a call that is already cancelled is
        // left alone.
        if (httpCall != null && !httpCall.isCanceled()) {
            httpCall.cancel();
        }
    }

    /**
     * 页面销毁
     */
    @Override
    protected void onDestroy() {
        LogManager.logDebug(tag, " onDestroy ");
        // Pending share messages are removed first, so no success toast is posted after the
        // activity is gone.
        shareHandler.removeCallbacksAndMessages(null);
        // The share service cleanup calls run before super.onDestroy, while the activity is still
        // alive.
        shareService.c().a();
        shareService.c().b(SHARE_MEDIA.QQ,
                SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA);
        super.onDestroy();
    }

    /**
     * Non-static inner handler, so it reads the activity's shareClicked flag and shows toasts on
     * the activity directly.
     */
    class ShareHandler extends Handler {
        public static final int SHARE_MESSAGE_WHAT = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHARE_MESSAGE_WHAT:
                    LogManager.logDebug(tag, " handler message : " + AdDetailInfoActivity.this.toString());
                    showShareToast(msg.arg1);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

        /**
         * Shows the toast only when a board click has armed shareClicked, then clears the flag so
         * that one board click gives at most one toast.
         */
        private void showShareToast(int sharetype) {
            if (shareClicked) {
                shareClicked = false;
                ToastUtils.showToastText(AdDetailInfoActivity.this, "分享成功", Toast.LENGTH_SHORT);
            }

        }
    }

}
