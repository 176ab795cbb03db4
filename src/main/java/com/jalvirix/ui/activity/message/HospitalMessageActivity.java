/*
 * Shows a hospital's message list in a WebView and turns taps on the page's items into native
 * screens. onCreate reads the launch extras, builds the page address from the uid and ticket in
 * the message API's common parameters plus the hospital code, and loads it. When a message JSON
 * was passed in, it then sends one request whose answer is ignored. The page calls itemOnClick
 * through the "messageMethods" bridge with a message JSON, and its message type picks the activity
 * to open and its extras. Type "9" instead fetches a report, replaces matching rows in the local
 * record database with it and opens its detail screen.
 */
package com.jalvirix.ui.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalvirix.api.ArticleApi;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.BaseApi.ApiType;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.TitleBarHelper;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.DateUtil;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.MedicalRecordDbHelper;
import com.jalvirix.entities.HospitalMessage;
import com.jalvirix.entities.InfoMessage;
import com.jalvirix.entities.MedicalLRecord;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.entities.OutpatientBill;
import com.jalvirix.ui.activity.records.MedicalDetailActivity;
import com.jalvirix.ui.activity.records.OutPatientDetailInfoActivity;
import com.jalvirix.ui.activity.user.deposit.HosRechargeHistoryActivity;
import com.jalvirix.ui.activity.user.deposit.HospitalzationDetailActivity;
import com.jalvirix.ui.activity.user.outpatient.OutpatientPayHistoryDetailActivity;
import com.jalvirix.ui.activity.user.outpatient.OutpatientPayListActivity;
import com.jalvirix.ui.activity.user.registration.HospitalizeCommentListActivity;
import com.jalvirix.ui.activity.user.registration.MyRegisterDetailActivity;
import com.jalvirix.ui.activity.user.takeno.TakeNoWaitingListActivty;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HospitalMessageActivity extends BaseActivity {

    /**
     * Filled from the int extra "categoryId", widened to long; -1 when the extra is absent.
     */
    private long categoryId;
    private String categoryCode;
    private String label;
    private WebView webView;
    private String primaryUrl = ApiUrls.baseHost + "/nywechat/index.html#" +
            "/information/messages?uid=";
    /**
     * Prefix that initWebView completes with uid, ticket and hospital code; everything after "#"
     * is a URL fragment, so these values are read by the page's script rather than sent to the
     * server in the request line.
     */
    private String backupUrl = ApiUrls.baseHost + "/nywechat/index.html#" +
            "/information/messages?uid=";

    /**
     * Parsed from the "messageJson" extra; when it is null, markMessageRead sends nothing.
     */
    private InfoMessage infoMessage;
    private ArticleApi messageApi;
    private PatientApi familyApi;
    /**
     * Appended as the "hospitalcode" query value; an absent extra is null, which string
     * concatenation writes as "null".
     */
    private String hospitalCode;


    /**
     * Order matters: initWebView needs label and hospitalCode from the extras, and it creates
     * messageApi, which markMessageRead then uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_hospital);
        loadIntentExtras();
        initWebView();
        markMessageRead();
    }

    /**
     * 获取Intent信息
     */
    private void loadIntentExtras() {
        categoryId = getIntent().getIntExtra("categoryId", -1);
        categoryCode = getIntent().getStringExtra("categoryCode");
        // The title comes from the extra key spelled "lable", not "label".
        label = getIntent().getStringExtra("lable");
        infoMessage = JsonParseUtil.parseInfoMessage(getIntent().getStringExtra("messageJson"));
        hospitalCode = getIntent().getStringExtra("hospitalCode");
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        // Both API objects are created here, so loadMedicalRecord depends on initWebView having
        // run first.
        messageApi = new BaseApi<ArticleApi>().resolveApi(ApiType.MESSAGE);
        familyApi = new BaseApi<PatientApi>().resolveApi(ApiType.FAMILY);
        TitleBarHelper.create(this, 0, label);
        // uid and ticket come from the shared request parameters; if either key is missing, get
        // returns null and the address contains "null".
        Map<String, String> params = messageApi.buildCommonParams(this);
        String uid = params.get("uid");
        String ticket = params.get("ticket");
        webView = (WebView) findViewById(R.id.webview);
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setJavaScriptEnabled(true);
        // Exposes this activity to page script as window.messageMethods; on API 17 and later only
        // methods annotated with @JavascriptInterface, here just itemOnClick, can be called.
        webView.addJavascriptInterface(this, "messageMethods");
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setDefaultTextEncodingName("UTF-8");//设置编码格式
        mWebSettings.setDomStorageEnabled(true);//设置适应Html5的一些方法
        // For example, uid 42, ticket abc and code H1 give base host +
        // "/nywechat/index.html#/information/messages?uid=42&ticket=abc&hospitalcode=H1".
        final String messageUrl = backupUrl + uid + "&ticket=" + ticket + "&hospitalcode=" + hospitalCode;
        webView.loadUrl(messageUrl);
    }

    /**
     * Sends the message's zid and the category code through the message API; both callback bodies
     * are empty, so neither the result nor an error reaches the screen.
     */
    private void markMessageRead() {
        if (infoMessage != null) {
            messageApi.getArticleComments(this, infoMessage.zid, categoryCode,
                    new HttpHelper.HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                        }
                    });
        }
    }

    /**
     * WebJs回调方法，处理消息点击
     */
    @JavascriptInterface
    public void itemOnClick(String content) {
        // Called by the WebView's JavaScript bridge on a thread of its own rather than the main
        // thread; content is one message as JSON, and nothing happens if it does not parse.
        Log.i("salon", "----获取的数据 = " + content);
        HospitalMessage info = JsonParseUtil.parseHospitalMessage(content);
        if (info == null)
            return;

        String type = info.getMessageType();

        // Each type string matches at most one of the blocks below, so one branch acts per tap; an
        // unrecognised type opens nothing.
        if (type.equals("1") ||
                type.equals("2") ||
                type.equals("3") ||
                type.equals("4")) {
            int registerType = 0;
            // Maps message type to registration type for parsing: "1"→0, "2"→5, "3"→11, "4"→12;
            // e.g. type "3" parses the content as registration type 11.
            if (type.equals("1"))
                registerType = 0;
            else if (type.equals("2"))
                registerType = 5;
            else if (type.equals("3"))
                registerType = 11;
            else if (type.equals("4"))
                registerType = 12;

            Log.i("salon", "----date  = " + info.getContent());
            MyRegisterHospitalEntity entity = JsonParseUtil.parseMyRegisterHospital(registerType, info.getContent());

            if (entity == null)
                return;
            Intent intent = new Intent(HospitalMessageActivity.this, MyRegisterDetailActivity.class);
            Bundle b = new Bundle();
            // The entity goes in twice, nested under the "bundle" extra and flattened by
            // putExtras, so the detail screen finds "entity" either way; "hide" is also set to
            // true.
            b.putSerializable("entity", entity);
            intent.putExtra("bundle", b);
            intent.putExtra("hide", true);
            intent.putExtras(b);
            startActivity(intent);
        }

        // Type "5" opens the queue waiting list, passing the message's hospital code as "extra".
        if (type.equals("5")) {

            Intent it = new Intent(this, TakeNoWaitingListActivty.class);
            it.putExtra("extra", info.getHospitalCode());
            startActivity(it);
        } else if (type.equals("6")) {//进入门诊缴费列表

            if (TextUtils.isEmpty(info.getContent())) {
                showToastStr(this, "亲友ID为空", true);
            } else {
                JSONObject j = JsonParseUtil.parseJsonObject(info.getContent());
                // optInt yields 0 when "patientID" is missing or not numeric, and that 0 is passed
                // on as the family id.
                int familyId = j.optInt("patientID");
                Intent intent = new Intent(this, OutpatientPayListActivity.class);
                intent.putExtra("extra_family_id", familyId);
                intent.putExtra("extra_card_no", info.getCardNumber());
                intent.putExtra("card_type", info.getCardType());
                startActivity(intent);
            }
        }

        if (type.equals("7") || type.equals("8")) {
            JSONObject j = JsonParseUtil.parseJsonObject(info.getContent());
            if (j != null) {
                String outId = j.optString("outId");
                int familyId = j.optInt("patientID");
                OutpatientBill bill = JsonParseUtil.parsePaymentOrder(j.optString("object"));
                // The pay type is swapped relative to the message type: message "7" sets payType
                // "8" and message "8" sets payType "7".
                if (type.equals("7"))
                    bill.payType = "8";
                else
                    bill.payType = "7";
                Bundle b = new Bundle();
                // Here the bill is stored under "bundle" inside a Bundle passed as the "entity"
                // extra, the reverse nesting of the registration branch.
                b.putSerializable("bundle", bill);
                Intent it = new Intent(this, OutpatientPayHistoryDetailActivity.class);
                it.putExtra("entity", b);
                it.putExtra("pay_id", outId);
                it.putExtra("fid", familyId);
                startActivity(it);
            } else {
                showToastStr(this, "该订单生成异常", true);
            }
        }

        //检验报告推送
        if (type.equals("9")) {
            JSONObject j = JsonParseUtil.parseJsonObject(info.getContent());
            if (j != null) {
                // optString returns an empty string for a missing key, so loadMedicalRecord may
                // receive empty ids.
                String pid = j.optString("patientID");
                String mid = j.optString("mriid");
                j.optString("isdelete");
                loadMedicalRecord(pid, mid);
            } else {
                // Content that is not a JSON object is reported as a deleted report, with no
                // request made.
                showToastStr(this, "报告已删除", true);
            }
        }

        //住院收费记录
        if (type.equals("11") || type.equals("12")) {
            JSONObject j = JsonParseUtil.parseJsonObject(info.getContent());
            if (j == null) {
                showToastStr(this, "订单异常,请与后台联系", true);
                return;
            }
            String fid = j.optString("patientID");
            JSONObject jb = JsonParseUtil.parseJsonObject(j.optString("list"));
            String departmentname = "";
            String stayhospitaldate = "";
            String leavehospitaldate = "";
            String inflag = "";
            String zhenduan = "";
            String days = "";
            String allPrice = "";
            // Total price is kept only when non-empty and free of "null", with the currency suffix
            // stripped, e.g. "1200.50元" becomes "1200.50".
            if (!TextUtils.isEmpty(j.optString("allPrice")) && !j.optString("allPrice").contains("null")) {
                allPrice = j.optString("allPrice").replace("元", "");
            }
            boolean status_flag = false;
            if (jb != null) {
                days = jb.optString("days");
                departmentname = jb.optString("departmentname");
                stayhospitaldate = jb.optString("stayhospitaldate");
                leavehospitaldate = jb.optString("leavehospitaldate");
                inflag = jb.optString("inflag");
                zhenduan = jb.optString("zhenduan");
                // status_flag is true only when inflag is exactly "否"; the next line then shows
                // "是" as the in-hospital string and anything else, empty included, as the
                // out-of-hospital string.
                status_flag = TextUtils.equals(inflag, "否");
                inflag = TextUtils.equals("是", inflag) ? getString(R.string.in_hospital) : getString(R.string.out_hospital);
            }

            Intent it = new Intent(this, HosRechargeHistoryActivity.class);
            it.putExtra("department", departmentname);
            it.putExtra("type", zhenduan);
            it.putExtra("date_time", stayhospitaldate);
            it.putExtra("status", inflag);
            it.putExtra("all_deposit", allPrice);
            it.putExtra("card_type", info.getCardType());
            it.putExtra("card_num", info.getCardNumber());
            it.putExtra("fid", fid);


            it.putExtra("start_time", stayhospitaldate);
            // Without a discharge flag (including when "list" is absent), the range ends today;
            // e.g. admitted 2 March and still in hospital, the range runs from 2 March to today,
            // otherwise to the leave date.
            if (!status_flag) {
                it.putExtra("end_time", DateUtil.getTodayDate());
            } else
                it.putExtra("end_time", leavehospitaldate);

            it.putExtra("dayCount", days);


            startActivity(it);
        }

        //住院账单
        if (type.equals("10") || type.equals("14")) {
            JSONObject j = JsonParseUtil.parseJsonObject(info.getContent());
            if (j == null) {
                showToastStr(this, "亲友ID为空", true);
                return;
            }
            // Integer.valueOf needs "patientID" as a decimal integer string; an empty or
            // non-numeric value throws NumberFormatException, which nothing here catches.
            int fid = Integer.valueOf(j.optString("patientID"));
            Intent it = new Intent(this, HospitalzationDetailActivity.class);
            it.putExtra("extra_family_id", fid);
            it.putExtra("extra_card_no", info.getCardNumber());
            it.putExtra("card_type", info.getCardType());
            it.putExtra("label", getString(R.string.clinic_person_hint));
            it.putExtra("phoneNum", "");
            startActivity(it);
        }



        //门诊清单
        if (type.equals("13")) {
            // Unlike the other branches, content that is not JSON returns without a toast.
            JSONObject j = JsonParseUtil.parseJsonObject(info.getContent());
            if (j == null)
                return;
            String data = j.optString("date");
            String patient_id = j.optString("patientID");
            if (TextUtils.isEmpty(patient_id)) {
                showToastStr(this, "亲友ID为空", true);
                return;
            }
            Calendar mCalendar = Calendar.getInstance();
            // The "date" string is parsed by CommonUtils.parseDate and sent as a Calendar, which
            // is Serializable and so fits putExtra.
            mCalendar.setTime(CommonUtils.parseDate(data));
            Intent detailIntent = new Intent(HospitalMessageActivity.this, OutPatientDetailInfoActivity.class);
            // SINGLE_TOP reuses the detail screen if it is already on top of the task instead of
            // stacking a second one.
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            detailIntent.putExtra("extra_family_id", patient_id);
            detailIntent.putExtra("extra_card_no", info.getCardNumber());
            detailIntent.putExtra("card_type", info.getCardType());
            detailIntent.putExtra("date", mCalendar);
            detailIntent.putExtra("label", "住院清单");
            detailIntent.putExtra("phoneNum", "");
            startActivity(detailIntent);

        }


        // 住院评论
        if (type.equals("15")) {
            //进入列表
            startActivity(new Intent(this, HospitalizeCommentListActivity.class));
        }
    }

    /**
     * 获取检验检测报告
     */
    private void loadMedicalRecord(String patient_id, String mriid) {
        // Both callback paths dismiss the loading dialog; on network failure nothing else is
        // shown.
        familyApi.getMedicalRecord(this, patient_id, mriid, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                // The body is read once before the status checks because a response body can be
                // consumed only once and both branches parse it.
                String value = response.body().string();
                // Success needs both an HTTP 2xx code and a JSON status that
                // JsonParseUtil.isStatusOk accepts.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(value)) {
                    JSONObject o = JsonParseUtil.parseJsonObject(value);
                    if (o == null) {
                        return;
                    } else {
                        List<MedicalLRecord> temp = parseRecords(o, patient_id + "", mriid);

                        // parseRecords returns one record, so the detail screen opens; the record
                        // is wrapped in a HashMap so it travels as one Serializable extra named
                        // "data".
                        if (temp.size() == 1) {
                            MedicalLRecord data = temp.get(0);
                            Intent it = new Intent(HospitalMessageActivity.this, MedicalDetailActivity.class);
                            HashMap<String, MedicalLRecord> map = new HashMap<String, MedicalLRecord>();
                            map.put("data", data);
                            it.putExtra("data", map);
                            startActivity(it);
                        }
                    }
                } else if (!showOfflineDialogIfNeeded(value)) {
                    JSONObject o = JsonParseUtil.parseJsonObject(value);
                    String msg = "";
                    if (o != null) {
                        msg = o.optString("msg");
                    }
                    if (TextUtils.isEmpty(msg)) {
                        showToastStr(HospitalMessageActivity.this, "该报告异常或已删除", true);
                    } else {
                        showToastStr(HospitalMessageActivity.this, msg, true);
                    }
                }
            }
        });
    }

    /**
     * Parses the "data" object for the patient, defaults uploadType to "0" and mid to the
     * requested mriid when empty, deletes matching stored rows, then saves the record, so after a
     * repeat fetch one copy remains.
     */
    private List<MedicalLRecord> parseRecords(JSONObject o, String patient_id, String mid) {
        List<MedicalLRecord> records = new ArrayList<>();
        /**
         * 解析后，存入本地数据库
         */
        MedicalLRecord data = JsonParseUtil.parseMedicalRecord(o.optJSONObject("data"), patient_id);
        if (TextUtils.isEmpty(data.uploadType)) {
            data.uploadType = "0";
        }
        if (TextUtils.isEmpty(data.mid)) {
            data.mid = mid;
        }
        removeDuplicateRecords(data);
        MedicalRecordDbHelper.save(this, data);
        records.add(data);
        return records;
    }

    /**
     * 清除本地的重复数据
     */
    public void removeDuplicateRecords(MedicalLRecord record) {

        // Matches stored rows on check time, hospital, department, rid, type, mid and uploadType;
        // values are placed inside single quotes as they are, with no escaping.
        String where = "checktime='" + record.checkTime + "' AND checkhospitalname='"
                + record.checkhospitalname + "' AND departmentname='"
                + record.departmentname + "' AND rid='"
                + record.rid + "' AND type='"
                + record.type + "' AND mid='"
                + record.mid + "' AND uploadType='" + record.uploadType + "'";

        // For type "0" the mid condition is dropped, so rows of that type match whatever their
        // mid.
        if (record.type.equals("0")) {
            where = "checktime='" + record.checkTime + "' AND checkhospitalname='"
                    + record.checkhospitalname + "' AND departmentname='"
                    + record.departmentname + "' AND rid='"
                    + record.rid + "' AND type='"
                    + record.type + "' AND uploadType='" + record.uploadType + "'";
        }
        // Looks up every matching row first, then deletes exactly that list.
        List<MedicalLRecord> list = MedicalRecordDbHelper.findList(getApplicationContext(), where, null, false);
        MedicalRecordDbHelper.deleteList(getApplicationContext(), list);
    }
}
