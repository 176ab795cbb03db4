/*
 * Shows an article saved in the user's collection in a WebView and lets the user collect or
 * uncollect it, like or unlike it, and share it. onCreate reads the article id and page path from
 * the launching Intent. It then loads the collection row for the active user and the info-message
 * rows with the same id from the local database. Only when the collection row exists does it
 * report a read, fill the header and prepare share content. Network callbacks post their view and
 * database work through mainHandler and write new counts or flags back to the collection row, and
 * to the info-message table when it holds rows for this article.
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
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.InfoMessageDao;
import com.jalvirix.db.MyCollectDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.InfoMessage;
import com.jalvirix.entities.MyCollectEntity;
import com.jalvirix.entities.UserAccount;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectInfoDetail extends BaseActivity implements View.OnClickListener, SharePopup.ShareListener {
	private static String TAG = "MyCollectInfoDetail";
	private WebView webView;
	/**
	 * infoId and h5Path come from the launching Intent; infoId keys every database query and
	 * server call here, and h5Path is the base of the page URL.
	 */
	private String infoId, h5Path, agreeCountText, shareCountText, title, description, picUrl, fileName;
	private TextView collectText, zanText, shareText, titleView, sourceView, readCountView;
	private LinearLayout zanLayout, shareLayout;
	private ImageView zanImage;
	/**
	 * Local collection row for this article and the active user; the toggle and share callbacks
	 * reload it from the database before changing it, so their writes start from the stored
	 * values.
	 */
	private MyCollectEntity collectEntity;
	private InfoMessage infoMessage;
	/**
	 * Rows in the info-message table whose zid equals infoId; when this list is non-empty, count
	 * and flag changes are also written to that table.
	 */
	private List<InfoMessage> infoMessages;
	private List<MyCollectEntity> entityList;
	/**
	 * Last computed like and share totals, kept at zero or above before they are shown and stored.
	 */
	private int agreeTotal, shareTotal;
	private UserAccount userInfo;
	private Animation zanAnimation;
	/**
	 * Share service handed to SharePopup; setupShareSdk and shareArticle configure it, and
	 * onDestroy makes its final calls on it.
	 */
	private UMSocialService socialService = UMServiceFactory.a("com.umeng.share");
	/**
	 * Created during activity construction on the main thread, so its messages are handled there.
	 */
	private ShareHandler shareHandler = new ShareHandler();
	/**
	 * Set by onBoardClick and cleared by ShareHandler.showShareSuccess, so a success toast appears
	 * only after a share board click.
	 */
	private boolean shareClicked;
	private HospitalApi hospitalApi = (HospitalApi) new BaseApi<>().resolveApi(BaseApi.ApiType.NONE);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.activity_mycollectinfodetail);

		initViews();
		readIntentExtras();

		// sqlEscapeString wraps infoId as a quoted SQL literal, so infoId 12 gives uid='12' AND
		// sid=<uid>; userInfo comes from initViews and must not be null here, so initViews has to
		// run first.
		collectEntity = MyCollectDao.findOne(this, "uid=" + DatabaseUtils.sqlEscapeString(infoId) + " AND sid=" + userInfo.uid, null, false);
		infoMessage = InfoMessageDao.findOne(this, "zid=" + DatabaseUtils.sqlEscapeString(infoId), null, false);
		infoMessages = InfoMessageDao.findList(this, "zid=" + DatabaseUtils.sqlEscapeString(infoId), null, false);

		// Without a collection row nothing else runs, and the WebView stays empty because
		// loadWebPage is only reached from a successful read-count response.
		if (collectEntity != null) {
			recordReadCount(infoId);
			refreshView();
			setupShareSdk();
			shareArticle();
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * Binds the views and click listeners, loads the active account into userInfo and prepares the
	 * like animation used by toggleAgree.
	 */
	public void initViews() {
		userInfo = StatefulEntityDao.findOneActive(this);
		webView = (WebView) findViewById(R.id.webview_adsinfo);
		collectText = (TextView) findViewById(R.id.tv_complete);
		zanLayout = (LinearLayout) findViewById(R.id.zan_layout);
		shareLayout = (LinearLayout) findViewById(R.id.share_layout);
		zanImage = (ImageView) findViewById(R.id.zan);
		zanText = (TextView) findViewById(R.id.zan_text);
		shareText = (TextView) findViewById(R.id.share_text);
		titleView = (TextView) findViewById(R.id.bstitle);
		sourceView = (TextView) findViewById(R.id.bsSource);
		readCountView = (TextView) findViewById(R.id.bsreadcount);
		zanAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_loading);
		entityList = new ArrayList<MyCollectEntity>();

		collectText.setOnClickListener(this);
		zanLayout.setOnClickListener(this);
		findViewById(R.id.backBtn).setOnClickListener(this);
		shareLayout.setOnClickListener(this);
	}

	public void readIntentExtras() {
		Intent intent = getIntent();
		infoId = intent.getStringExtra("infoid");
		h5Path = intent.getStringExtra("h5path");
		agreeCountText = intent.getStringExtra("agreecount");
		shareCountText = intent.getStringExtra("sharecount");
	}

	/**
	 * Builds the page URL by appending the read count as the _c query parameter, e.g. h5Path
	 * a.html and count 7 give a.html?_c=7, then loads it with zoom, wide viewport and JavaScript
	 * enabled.
	 */
	public void loadWebPage(String count) {
		String urlpath = h5Path + "?_c=" + count;

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webView.loadUrl(urlpath);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		// 点击浏览器中超链接所调用的动作
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	/**
	 * Reports a read to the server; on success it adds one to the stored read count, shows it,
	 * saves it to both tables and only then loads the page with the new count. A network failure
	 * leaves the page unloaded.
	 */
	public void recordReadCount(String articleId) {
		hospitalApi.getArticleStats(this, articleId, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body can be read only once, so it is kept in a local for logging, the status
				// check and the error message.
				String responseBody = response.body().string();
				LogManager.logVerbose(TAG, "---收藏入口详情读取阅读数返回：---" + responseBody);
				if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseBody)) {
					// The HTTP callback does not run on the UI thread, so view and database
					// updates are posted through mainHandler.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// parseInt throws on a non-integer count; a stored "12" becomes 13.
							int new_bscount = Integer.parseInt(collectEntity.bsCountOfRead) + 1;
							readCountView.setText("" + new_bscount);
							collectEntity.bsCountOfRead = "" + new_bscount;
							MyCollectDao.update(MyCollectInfoDetail.this, collectEntity, "bsCountOfRead");
							// Each info-message row gets the same new count as the collection row.
							if (!infoMessages.isEmpty()) {
								for (InfoMessage message : infoMessages) {
									message.bsCountOfRead = "" + new_bscount;
									InfoMessageDao.update(MyCollectInfoDetail.this, message, "bsCountOfRead");
								}
							}
							loadWebPage(collectEntity.bsCountOfRead);
						}
					});
				} else {
					// When showOfflineDialogIfNeeded returns true no toast is shown; otherwise the
					// server's msg field is toasted, or an empty string when the body is not a
					// JSON object.
					if (showOfflineDialogIfNeeded(responseBody)) {
						return;
					}
					JSONObject object = JsonParseUtil.parseJsonObject(responseBody);
					String message = "";
					if (object != null) {
						message = object.optString("msg");
					}
					ToastUtils.showToastText(MyCollectInfoDetail.this, message, 0);
				}
			}
		});
	}

	/** 初始化QQ和QQ空间sso */
	private void initQqAndSinaSso() {
		// Both the QQ and QZone handlers are built from the same app id and secret.
		String qqAppId = AppConfig.qqAppId;
		String qqAppSecret = AppConfig.qqAppSecret;
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, qqAppId, qqAppSecret);
		// Same target URL form as the share content, e.g. bsFileName a.html with read count 7
		// gives a.html?_c=7.
		String targetUrl = collectEntity.bsFileName + "?_c=" + collectEntity.bsCountOfRead;
		qqSsoHandler.d(targetUrl);
		qqSsoHandler.i();

		QZoneSsoHandler qzoneSsoHandler = new QZoneSsoHandler(this, qqAppId, qqAppSecret);
		qzoneSsoHandler.i();
	}

	/**
	 * Builds two handlers from the same id and secret; the second differs only by the extra
	 * d(true) call.
	 */
	private void initWeixinSso() {
		String wxId = AppConfig.wechatPayAppId;
		String wxSecret = AppConfig.wechatAppSecret;
		UMWXHandler wxHandler = new UMWXHandler(this, wxId, wxSecret);
		wxHandler.i();
		UMWXHandler wxCircleHandler = new UMWXHandler(this, wxId, wxSecret);
		wxCircleHandler.d(true);
		wxCircleHandler.i();
	}

	/**
	 * Registers a Sina handler, then the QQ, QZone and WeChat handlers, and makes the closing p()
	 * call after all of them.
	 */
	private void setupShareSdk() {
		socialService.c().a(new SinaSsoHandler());

		initQqAndSinaSso();

		initWeixinSso();

		socialService.c().p();
	}

	/** 分享资讯 **/
	private void shareArticle() {
		// Repeats the Sina and QZone setup done in setupShareSdk before building the share
		// content.
		socialService.c().a(new SinaSsoHandler());
		QZoneSsoHandler qZone = new QZoneSsoHandler(this, AppConfig.qqAppId, AppConfig.qqAppSecret);
		qZone.i();
		socialService.a("健康南阳分享功能");
		// 在后台线程中配置各平台的分享内容
		new Thread(new Runnable() {
			public void run() {
				try {
					UMImage umImage = new UMImage(MyCollectInfoDetail.this, collectEntity.bsPicUrl);
					WeiXinShareContent weixinContent = new WeiXinShareContent();
					weixinContent.d(collectEntity.bsDescription);
					weixinContent.a(collectEntity.bsTitle);
					weixinContent.b(collectEntity.bsFileName + "?_c=" + collectEntity.bsCountOfRead);
					weixinContent.a((UMediaObject) umImage);
					socialService.a(weixinContent);

					CircleShareContent circleMedia = new CircleShareContent();
					circleMedia.d(collectEntity.bsDescription);
					circleMedia.a(collectEntity.bsTitle);
					circleMedia.a(umImage);
					circleMedia.b(collectEntity.bsFileName + "?_c=" + collectEntity.bsCountOfRead);
					socialService.a(circleMedia);

					QQShareContent qqShareContent = new QQShareContent();
					qqShareContent.d(collectEntity.bsDescription);
					LogManager.logDebug(TAG, "title2=" +title);
					qqShareContent.a(collectEntity.bsTitle);
					qqShareContent.a(umImage);
					qqShareContent.b(collectEntity.bsFileName + "?_c=" + collectEntity.bsCountOfRead);
					socialService.a(qqShareContent);

					SinaShareContent sinaShareContent = new SinaShareContent(umImage);
					sinaShareContent.d(collectEntity.bsDescription);
					sinaShareContent.a(collectEntity.bsTitle);
					sinaShareContent.b(collectEntity.bsFileName + "?_c=" + collectEntity.bsCountOfRead);
					sinaShareContent.a(umImage);
					socialService.a(sinaShareContent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Copies the collection row into the header views on the main thread; flags other than "0" and
	 * "1" leave the label and selection unchanged.
	 */
	public void refreshView() {
		if (collectEntity != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					titleView.setText(collectEntity.bsTitle);
					sourceView.setText(collectEntity.bsAuthor);
					readCountView.setText(collectEntity.bsCountOfRead);

					if (collectEntity.bsIsCollected.equals("0")) {
						collectText.setText("收藏");
					} else if (collectEntity.bsIsCollected.equals("1")) {
						collectText.setText("取消收藏");
					}

					if (collectEntity.bsIsAgreed.equals("0")) {
						zanImage.setSelected(false);
					} else if (collectEntity.bsIsAgreed.equals("1")) {
						zanImage.setSelected(true);
					}
					// Counts of 10000 or more are shown in units of 10000 with one decimal and a 万
					// suffix, so 12345 gives 1.2万; parseFloat throws on a non-numeric count.
					if ((Float.parseFloat(collectEntity.bsCountOfAgree))>=10000) {
						float num1 = Float.parseFloat(collectEntity.bsCountOfAgree) / 10000;
						zanText.setText(String.format("%.1f",num1)+"万");
					} else {
						zanText.setText(collectEntity.bsCountOfAgree);
					}
					if (Float.parseFloat(collectEntity.bsCountOfShare)>=10000) {
						float num2 = Float.parseFloat(collectEntity.bsCountOfShare) / 10000;
						shareText.setText(String.format("%.1f",num2)+"万");
					} else {
						shareText.setText(collectEntity.bsCountOfShare);
					}
					
				}
			});
		}
	}

	private boolean isNetworkAvailable() {
		return NetworkUtils.isNetworkConnected(this);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Hands each click to the analytics agent before handling it.
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.tv_complete:
			// 收藏的点击事件
			// 先检测网络连接
			if (isNetworkAvailable()) {
				toggleCollect();
			} else {
				ToastUtils.showToastText(MyCollectInfoDetail.this, "网络不给力，请检查网络", Toast.LENGTH_LONG);
			}
			break;
		case R.id.zan:
		case R.id.zan_layout:
			// 点赞的点击事件
			if (isNetworkAvailable()) {
				toggleAgree();
			} else {
				ToastUtils.showToastText(MyCollectInfoDetail.this, "网络不给力，请检查网络", Toast.LENGTH_LONG);
			}
			break;
		case R.id.backBtn:
			finish();
			break;
		case R.id.share_layout:
		case R.id.share:
			// 弹出分享对话框
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0.5f;
			getWindow().setAttributes(params);
			SharePopup sharePopup = new SharePopup(this, socialService);
			sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams params = getWindow().getAttributes();
					params.alpha = 1.0f;
					getWindow().setAttributes(params);
				}
			});
			sharePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			View rootView = getWindow().getDecorView();
			// Branches on the popup's type so that a PopupWindow is shown through the agent's
			// showAtLocation wrapper.
			if (!(sharePopup instanceof PopupWindow)) {
				sharePopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
			} else {
				VdsAgent.showAtLocation((PopupWindow) sharePopup, rootView, Gravity.BOTTOM, 0, 0);
			}
			sharePopup.setShareListener(this);

			// The share count request goes out as soon as the popup opens, before any platform is
			// picked, so opening the popup counts as one share once the server answers with status
			// "0".
			hospitalApi.rateArticle(this, infoId, "1", new HttpHelper.HttpCallback() {

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String responseBody = response.body().string();
					LogManager.logVerbose(TAG, "分享回调成功返回实体为＝" + responseBody);
					try {
						JSONObject jsonObject = new JSONObject(responseBody);
						// getString throws JSONException when status or msg is missing; it is
						// caught below and only printed.
						if (jsonObject.getString("status").equals("0")) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									collectEntity = MyCollectDao.findOne(MyCollectInfoDetail.this, "uid=" + DatabaseUtils.sqlEscapeString(infoId) + " AND sid=" + userInfo.uid, null, false);
									// Adds one to the reloaded share count, so 9999 becomes 10000
									// and shows as 1.0万; negative results are set to zero.
									shareTotal = Integer.parseInt(collectEntity.bsCountOfShare) + 1;
									if (shareTotal < 0)
										shareTotal = 0;
									if (shareTotal >= 10000) {
										shareText.setText(String.format("%.1f", shareTotal / 10000.0f)+"万");
									}else{
									shareText.setText("" + shareTotal);
									}
									collectEntity.bsCountOfShare = "" + shareTotal;
									MyCollectDao.update(MyCollectInfoDetail.this, collectEntity, "bsCountOfShare");
									if (!infoMessages.isEmpty()) {
										for (InfoMessage message : infoMessages) {
											infoMessage.bsCountOfShare = "" + shareTotal;
											InfoMessageDao.update(MyCollectInfoDetail.this, infoMessage, "bsCountOfShare");
										}
									}
								}
							});
						} else {
							if (showOfflineDialogIfNeeded(responseBody)) {
								return;
							}
							showToastStr(MyCollectInfoDetail.this, jsonObject.getString("msg"), true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(Call arg0, IOException arg1) {
					LogManager.logDebug(TAG, "分享回调失败");
				}
			});
			break;
		}
	}

	@Override
	public void onPlatformShared(int shareType) {
		LogManager.logDebug(TAG, "分享成功后的回调sharetype=" + shareType);
		shareHandler.removeMessages(ShareHandler.MSG_SHARE_SUCCESS);
		LogManager.logDebug(TAG, "分享成功后的回调sharetype=" + shareType);
		Message msg = shareHandler.obtainMessage();
		msg.arg1 = shareType;
		msg.what = ShareHandler.MSG_SHARE_SUCCESS;
		shareHandler.sendEmptyMessageDelayed(ShareHandler.MSG_SHARE_SUCCESS, 200);
	}

	@Override
	public void onBoardClick() {
		shareClicked = true;
		LogManager.logDebug(TAG, " shareClickCount : ");
	}

	/**
	 * Turns delayed share success messages into a toast on the thread the handler was created on.
	 */
	class ShareHandler extends Handler {
		public static final int MSG_SHARE_SUCCESS = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHARE_SUCCESS:
				LogManager.logDebug(TAG, " handler message : " + MyCollectInfoDetail.this.toString());
				int shareType = msg.arg1;
				showShareSuccess(shareType);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		/**
		 * Shows the toast at most once per board click because the flag is cleared as soon as it
		 * is read.
		 */
		private void showShareSuccess(int shareType) {
			if (shareClicked) {
				shareClicked = false;
				ToastUtils.showToastText(MyCollectInfoDetail.this, "分享成功", Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			UMSsoHandler ssoHandler = socialService.c().a(requestCode);
			if (ssoHandler != null) {
				showLoadingDialog(MyCollectInfoDetail.this);
				ssoHandler.a(requestCode, resultCode, data);
				dismissLoadingDialog();
			}
		}
	}

	/**
	 * Sends the collect request and picks the direction from the flag held before the request: "0"
	 * becomes "1" and "1" becomes "0". The label and toast change even when the reloaded row is
	 * missing, but the stored flag changes only when it is found.
	 */
	public void toggleCollect() {
		hospitalApi.getArticleComments(this, infoId, new HttpHelper.HttpCallback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String responseBody = response.body().string();
				LogManager.logVerbose(TAG, "-----点击资讯详情中的收藏返回---- " + responseBody);
				if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseBody)) {
					// This flag is read on the callback thread, before the posted runnable
					// replaces collectEntity with the reloaded row.
					if (collectEntity.bsIsCollected.equals("0")) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtils.showToastText(MyCollectInfoDetail.this, "已收藏，你可以在我的收藏里查看", 0);
								collectText.setText("取消收藏");

								collectEntity = MyCollectDao.findOne(MyCollectInfoDetail.this, "uid=" + DatabaseUtils.sqlEscapeString(infoId) + " AND sid=" + userInfo.uid, null, false);
								if (collectEntity != null) {
									collectEntity.bsIsCollected = "1";
									MyCollectDao.update(MyCollectInfoDetail.this, collectEntity, "bsIsCollected");
									if (!infoMessages.isEmpty()) {
										for (InfoMessage message : infoMessages) {
											infoMessage.bsIsCollected = "1";
											InfoMessageDao.update(MyCollectInfoDetail.this, infoMessage, "bsIsCollected");
										}
									}
								}
							}
						});
					} else if (collectEntity.bsIsCollected.equals("1")) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtils.showToastText(MyCollectInfoDetail.this, "已取消收藏", 0);
								collectText.setText("收藏");
								collectEntity = MyCollectDao.findOne(MyCollectInfoDetail.this, "uid=" + DatabaseUtils.sqlEscapeString(infoId) + " AND sid=" + userInfo.uid, null, false);
								if (collectEntity != null) {
									collectEntity.bsIsCollected = "0";
									MyCollectDao.update(MyCollectInfoDetail.this, collectEntity, "bsIsCollected");
									if (!infoMessages.isEmpty()) {
										for (InfoMessage message : infoMessages) {
											infoMessage.bsIsCollected = "0";
											InfoMessageDao.update(MyCollectInfoDetail.this, infoMessage, "bsIsCollected");
										}
									}
								}
							}
						});
						// RESULT_OK is set only after a successful uncollect, so the launching
						// screen sees it only then.
						setResult(RESULT_OK);
					}
				} else {
					if (showOfflineDialogIfNeeded(responseBody)) {
						return;
					}
					JSONObject object = JsonParseUtil.parseJsonObject(responseBody);
					String message = "";
					if (object != null) {
						message = object.optString("msg");
					}
					// Failed collect responses show the server msg unless the offline dialog
					// handled them.
					ToastUtils.showToastText(MyCollectInfoDetail.this, message, 0);
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {

			}
		});
	}

	/**
	 * Sends the like request and picks the direction from the current flag: "0" adds one like,
	 * plays the animation and stores "1"; "1" removes one and stores "0". A response that fails
	 * the status check changes nothing and shows nothing.
	 */
	public void toggleAgree() {
		hospitalApi.getArticleDetail(this, infoId, new HttpHelper.HttpCallback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String responseBody = response.body().string();

				LogManager.logVerbose(TAG, "-----点击资讯详情中的点赞返回responseBody---- " + responseBody);
				if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseBody)) {
					final JSONObject json = JsonParseUtil.parseJsonObject(responseBody);
					json.optString("data");
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Checks the parsed status again on the main thread; only "0" leads to
							// any change.
							if (json.optString("status").equals("0")) {
								if (collectEntity.bsIsAgreed.equals("0")) {
									ToastUtils.showToastText(MyCollectInfoDetail.this, "点赞成功", 0);
									zanImage.startAnimation(zanAnimation);
									zanImage.setSelected(true);
									collectEntity = MyCollectDao.findOne(MyCollectInfoDetail.this, "uid=" + DatabaseUtils.sqlEscapeString(infoId) + " AND sid=" + userInfo.uid, null, false);

									if (collectEntity != null) {
										// Adds one to the reloaded count; 9999 becomes 10000 and
										// shows as 1.0万.
										agreeTotal = Integer.parseInt(collectEntity.bsCountOfAgree) + 1;
										if (agreeTotal < 0)
											agreeTotal = 0;
										if (agreeTotal >= 10000) {
											zanText.setText(String.format("%.1f", agreeTotal / 10000.0f)+"万");
										}else{
										zanText.setText("" + agreeTotal);
										}
										
										collectEntity.bsCountOfAgree = "" + agreeTotal;
										collectEntity.bsIsAgreed = "1";
										MyCollectDao.update(MyCollectInfoDetail.this, collectEntity, "bsCountOfAgree", "bsIsAgreed");
										if (!infoMessages.isEmpty()) {
											for (InfoMessage message : infoMessages) {
												infoMessage.bsCountOfAgree = "" + agreeTotal;
												infoMessage.bsIsAgreed = "1";
												InfoMessageDao.update(MyCollectInfoDetail.this, infoMessage, "bsCountOfAgree", "bsIsAgreed");
											}
										}
									}
								} else if (collectEntity.bsIsAgreed.equals("1")) {
									zanImage.setSelected(false);
									collectEntity = MyCollectDao.findOne(MyCollectInfoDetail.this, "uid=" + DatabaseUtils.sqlEscapeString(infoId) + " AND sid=" + userInfo.uid, null, false);
									if (collectEntity != null) {
										// Subtracts one and keeps the result at zero or above, so
										// an unlike on a stored "0" stores 0.
										agreeTotal = Integer.parseInt(collectEntity.bsCountOfAgree) - 1;
										if (agreeTotal < 0)
											agreeTotal = 0;
										if (agreeTotal >= 10000) {
											zanText.setText(String.format("%.1f", agreeTotal / 10000.0f)+"万");
										}else{
										zanText.setText("" + agreeTotal);
										}
										collectEntity.bsCountOfAgree = "" + agreeTotal;
										collectEntity.bsIsAgreed = "0";
										MyCollectDao.update(MyCollectInfoDetail.this, collectEntity, "bsCountOfAgree", "bsIsAgreed");
										if (!infoMessages.isEmpty()) {
											for (InfoMessage message : infoMessages) {
												infoMessage.bsCountOfAgree = "" + agreeTotal;
												infoMessage.bsIsAgreed = "0";
												InfoMessageDao.update(MyCollectInfoDetail.this, infoMessage, "bsCountOfAgree", "bsIsAgreed");
											}
										}
									}
								}
							}

						}
					});
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		LogManager.logDebug(TAG, " onDestroy ");
		// Removes pending share messages so no success toast runs after the activity is gone,
		// before the share service calls and super.onDestroy.
		shareHandler.removeCallbacksAndMessages(null);
		socialService.c().a();
		socialService.c().b(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA);
		super.onDestroy();
	}

}
