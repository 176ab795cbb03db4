/*
 * Shows the selected hospital's profile and its department list. onCreate leaves at once when no
 * hospital is selected. Otherwise it finds the local Hospital row by the held hospital's code and
 * requests details using that row's pkregHospitalId. The response callback parses the JSON on
 * mainHandler, fills the name, level, telephone, address, photo and intro fields and the
 * department adapter, then calls showHospital to render them. Tapping the telephone row opens a
 * confirm dialog whose button stores a dial Intent and asks for CALL_PHONE, and
 * onPermissionGranted then starts that Intent.
 */
package com.jalvirix.ui.activity.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.dialog.DialogHelper;
import com.jalvirix.common.image2.ImageLoader;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalHolder;
import com.jalvirix.ui.adapter.HospitalDepartmentAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医院科室
 */
public class HospitalDepartmentActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "HospitalDepartmentActivity";

    private ImageView logoImage;
    private TextView nameView;
    private TextView levelView;
    /*医院电话*/
    private TextView professionView;
    private TextView addressView;
    private ExpandableTextView introView;

    private LinearLayout telLayout;
    private ListView departmentList;
    /*医院图片*/
    private String photoUrl;
    /*医院名*/
    private String hospitalName;
    /*医院等级*/
    private String level;
    /*医院电话*/
    private String telephone;

    private String intro;

    private String address;

    private HospitalApi hospitalApi = new BaseApi<HospitalApi>().resolveApi(BaseApi.ApiType.NONE);
    // 拨号 Intent
    private Intent dialIntent;
    // 拨号框
    private Dialog dialog;
    // 医院primaryKey
    private String hospitalId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no hospital is chosen, the layout is never set, so no view is looked up on that
        // path.
        if (!checkHospitalSelected()) {
            // 没有选择医院则退出
            finish();
        } else {
            setContentView(R.layout.activity_hospitaldepartment);
            initViews();
            // The where clause matches the code column against the code of HospitalHolder's
            // current hospital. If no row matches, no request is made and the views stay empty.
            Hospital hospital = HospitalDao
                    .findHospital(this, "code='" + HospitalHolder.getInstance().hospital.code + "'", null, false);
            if (hospital != null) {
                hospitalId = hospital.pkregHospitalId;
                loadHospitalDetail(hospitalId);
            }

        }
    }

    private void initViews() {
        TitleBarHelper.create(this, 0, getIntent().getStringExtra("title"));
        logoImage = (ImageView) findViewById(R.id.btn_usercenter_usericon);
        nameView = (TextView) findViewById(R.id.yuyuehospitalname);
        levelView = (TextView) findViewById(R.id.hospital_level);
        professionView = (TextView) findViewById(R.id.profession_sp);
        telLayout = (LinearLayout) findViewById(R.id.tel_layout);

        addressView = (TextView) findViewById(R.id.hospital_address);

        introView = (ExpandableTextView) findViewById(R.id.expand_text_view);
        departmentList = (ListView) findViewById(R.id.list_department);

        telLayout.setOnClickListener(this);
    }

    private void loadHospitalDetail(String hospitalId) {
        // The loading dialog is dismissed in both callbacks. On failure only a log line is written
        // and the views stay empty.
        showLoadingDialog(this);
        hospitalApi.getHospitalSchedule(this, hospitalId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
                LogManager.logDebug(TAG, "请求医院科室信息失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                final String body = response.body().string();
                LogManager.logDebug(TAG, "请求医院科室信息成功" + body);
                // Both the HTTP status and JsonParseUtil.isStatusOk must pass; if either fails,
                // nothing is shown.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
                    // UI updates must run on the main thread, so the work is posted through
                    // mainHandler.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // The status is checked again, as the string "0". If it differs,
                                // parsing is skipped but showHospital still runs with whatever the
                                // fields already held, which is null on the first load.
                                if (jsonObject.optString("status").equals("0")) {
                                    JSONObject data = jsonObject.optJSONObject("data");
                                    data.optString("id");
                                    data.optString("bsWebsite");
                                    data.optString("bsHospitalId");
                                    hospitalName = data.optString("bsHospitalName");
                                    address = data.optString("bsAddress");
                                    level = data.optString("bsLevel");
                                    data.optString("bsDoctorNotice");
                                    data.optString("bsHospitalNotice");
                                    telephone = data.optString("bsTelephone");
                                    photoUrl = data.optString("bsPhoto");
                                    intro = data.optString("bsHospitalIntro");
                                    data.optString("pkRegSyncCfg");
                                    data.optString("bsNature");
                                    // A missing bsCatalogList gives null here, and the length call
                                    // then throws into the catch below. showHospital still runs
                                    // with the fields read so far.
                                    JSONArray catalogs = data.optJSONArray("bsCatalogList");
                                    List<Map<String, String>> departments = new ArrayList<Map<String, String>>();
                                    for (int i = 0; i < catalogs.length(); i++) {
                                        // Each department becomes a one-entry map keyed
                                        // bsDepartName, the form HospitalDepartmentAdapter
                                        // receives along with item_department and text1.
                                        Map<String, String> department = new HashMap<String, String>();
                                        department.put("bsDepartName", catalogs.optJSONObject(i).optString("bsDepartName"));
                                        departments.add(department);
                                    }
                                    departmentList.setAdapter(new HospitalDepartmentAdapter(HospitalDepartmentActivity.this,
                                            departments, R.layout.item_department, android.R.id.text1));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // This call sits outside the try, so the header is rendered even if
                            // parsing failed part way through.
                            showHospital(photoUrl, hospitalName, level, telephone, address);
                        }
                    });
                }
            }
        });
    }


    /**
     * 显示医院科室信息
     */

    public void showHospital(String url, String name, String level, String telephone, String address) {
        ImageLoader.loadImageNoPlaceholder(url, logoImage, HospitalDepartmentActivity.this);
        nameView.setText(name);
        levelView.setText(level);
        professionView.setText(telephone);
        addressView.setText(address);
        String introText = intro != null ? intro : "";
        // The two-argument Html.fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24 (N).
        // Older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The intro field is used directly, not passed in; a null intro is shown as empty
            // text.
            introView.setText(Html.fromHtml(introText, Html.FROM_HTML_MODE_COMPACT));
        } else {
            introView.setText(Html.fromHtml(introText));
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tel_layout:
                // The number comes from the text shown in professionView, which showHospital
                // filled with the telephone. An empty or whitespace-only value opens no dialog.
                String ts = professionView.getText().toString().trim();
                if (!TextUtils.isEmpty(ts)) {
                    showCallDialog(ts);
                }
                break;
        }
    }


    @Override
    protected void onPermissionGranted(String requestPermission) {
        // Starts the dial Intent only if the dialog has built one; otherwise a grant does nothing
        // here.
        if (dialIntent != null) {
            startActivity(dialIntent);
        }
    }


    private void showCallDialog(final String phone) {
        dialog = DialogHelper.showDialNumberDialog(this, "是否拨打医院电话咨询?", "电话: " + phone, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                // The Intent is stored in the field before the permission request, because
                // onPermissionGranted starts whatever Intent is stored once CALL_PHONE is granted.
                dialIntent = new Intent(Intent.ACTION_DIAL);
                // For a phone value of 12345 this becomes tel:12345.
                Uri data = Uri.parse("tel:" + phone);
                dialIntent.setData(data);
                requestPermissionIfNeeded(Manifest.permission.CALL_PHONE);
            }
        });

    }
}
