/*
 * Fetches and shows the barcode and QR code images used to print a report at a self-service
 * printer. onCreate sets up the views and calls loadBarcode, which shows a loading dialog and
 * sends the "params" intent extra through the medical RegistrationApi. A successful reply carries
 * a "data" array whose entries are shown in barcodeImage (type "0") or barcodeImage2 (type "1"),
 * with the title text chosen by how many entries arrived. Other replies show the server's "msg" as
 * a toast unless the offline dialog takes them, and network failures show a fixed toast.
 */
package com.jalvirix.ui.activity.records;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.image.loader.ImageHelper;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.ui.activity.user.InstructionsActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 自助报告打印机条形码/二维码
 */
public class AutoPrintActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "AutoPrintActivity";
	private static final String BARCODE_URL = ApiUrls.baseHost + "/api/report/getbarcodeimage";
	private ImageView barcodeImage;

	private ImageView barcodeImage2;
	private TextView usageText;
	private TextView titleText;

	/**
	 * Resolved once per activity for the MEDICAL API type and cast to RegistrationApi, whose
	 * getMraidStatus call loads the codes.
	 */
	private RegistrationApi api = (RegistrationApi) new BaseApi<>().resolveApi(BaseApi.ApiType.MEDICAL);

	@Override
	protected void onCreate(Bundle arg0) {
		setContentView(R.layout.activity_auto_prin);
		initViews();
		loadBarcode();
		super.onCreate(arg0);
	}
	
	private void initViews(){
		findViewById(R.id.btn_back).setOnClickListener(this);
		barcodeImage = (ImageView) findViewById(R.id.image_barcode);
		
		barcodeImage2 = (ImageView) findViewById(R.id.image_barcode2);
		usageText = (TextView) findViewById(R.id.tv_usedescripter);
		titleText = (TextView) findViewById(R.id.tv_titlebroad);
		
		usageText.setOnClickListener(this);
	}

	private String getRequestParams() {
		return getIntent().getStringExtra("params");
	}
	
	// 获取二维码、条形码
	private void loadBarcode() {
		showLoadingDialog(this);
		api.getMraidStatus(this, getRequestParams(), new HttpHelper.HttpCallback() {

			@Override
			public void onFailure(Call call, IOException arg1) {
				LogManager.logDebug(TAG, "获取自助报告打印条形码/二维码地址----失败");
				dismissLoadingDialog();
				showToastStr(AutoPrintActivity.this, "获取条形码/二维码失败，请检查网络", true);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The dialog is dismissed here on a response, and in onFailure after a network
				// failure.
				dismissLoadingDialog();
				// The body is read once into a string and used for both the success check and the
				// error message.
				String content = response.body().string();
				LogManager.logVerbose(TAG, "获取自助报告打印条形码/二维码地址----成功" + "response: " + content);
				try {
					if (response.isSuccessful() && JsonParseUtil.isStatusOk(content)) {
						JSONObject jObj = new JSONObject(content);
						// If the reply has no "data" key this throws, and the catch below swallows
						// it, leaving both images hidden.
						jObj.getString("data");

						final JSONArray dataArray = jObj.getJSONArray("data");
						// The JSON is parsed in the callback, but the views are changed only
						// inside this Runnable posted to mainHandler.
						mainHandler.post(new Runnable() {

							public void run() {
								// Only arrays of length 1 or 2 change the screen; an empty array,
								// or one with three entries, leaves both images hidden and the
								// title unchanged. Entries whose type is neither "0" nor "1" are
								// ignored.
								if (dataArray.length() == 2) {
									for (int i = 0; i < dataArray.length(); i++) {
										JSONObject jsobj = (JSONObject) dataArray.opt(i);
										if (jsobj.optString("type").equals("0")) {
											barcodeImage.setVisibility(View.VISIBLE);
											ImageHelper.display(jsobj.optString("imagepath"), barcodeImage, defaultOptions());
										} else if (jsobj.optString("type").equals("1")) {
											barcodeImage2.setVisibility(View.VISIBLE);
											ImageHelper.display(jsobj.optString("imagepath"), barcodeImage2, defaultOptions());
										}
									}
									// With two entries this title is set whatever their types are,
									// even if both use the same image view.
									titleText.setText("扫描条形码或者二维码即可打印报告");
								} else if (dataArray.length() == 1) {
									JSONObject jsobj = (JSONObject) dataArray.opt(0);
									if (jsobj.optString("type").equals("0")) {
										barcodeImage.setVisibility(View.VISIBLE);
										ImageHelper.display(jsobj.optString("imagepath"), barcodeImage, defaultOptions());
										titleText.setText("扫描条形码即可打印报告");
									} else if (jsobj.optString("type").equals("1")) {
										barcodeImage2.setVisibility(View.VISIBLE);
										ImageHelper.display(jsobj.optString("imagepath"), barcodeImage2, defaultOptions());
										titleText.setText("扫描二维码即可打印报告");
									}
								}
							}

						});

					} else if (!showOfflineDialogIfNeeded(content)) {
						JSONObject jObj = JsonParseUtil.parseJsonObject(content);
						String msg = null;
						if (jObj != null) {
							msg = jObj.optString("msg");
						} else {
							msg = "";
						}
						showToastStr(AutoPrintActivity.this, msg, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setUnsupportedVisible(boolean visible) {
		if (visible) {
			findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds new options on each call: memory and disk caching, in-sample scaling, EXIF handling,
	 * ARGB_8888 bitmaps, a 300 ms fade-in, and the empty_photo drawable when the image path is
	 * empty.
	 */
	private com.nostra13.universalimageloader.core.DisplayImageOptions defaultOptions() {
		return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_photo).cacheInMemory(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT).displayer(new FadeInBitmapDisplayer((300))).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	private boolean isStatusOk(String jsonStr) {
		return JsonParseUtil.isStatusOk(jsonStr);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// The two checks are independent, so a view matching one id runs only its own branch.
		if (v.getId() == R.id.btn_back) {
			finish();
		}
		if (v.getId() == R.id.tv_usedescripter) {
			Intent intent = new Intent(this, InstructionsActivity.class);
			// The single-top flag reuses InstructionsActivity when it is already at the top of the
			// task instead of stacking a second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}
}
