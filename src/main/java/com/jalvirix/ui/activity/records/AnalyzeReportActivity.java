/*
 * Shows analysis results for the medical report attachments of one family member. On create, it
 * sends attachment ids to the medical API; the ids come from the intent, or from the local
 * database when the intent has none. onResponse parses the "data" array into ReportItem rows,
 * pairs each row with its local attachment by mraid, and hands the rows to ReportAdapter on
 * mainHandler. The intent extras familyId, reportId and attachIds drive both the request and the
 * local query. A row opens ReportDetailsActivity only when its status is 0 and a local attachment
 * was matched, and a response with any status-0 row triggers one refresh through
 * CallbackDispatcher.
 */
package com.jalvirix.ui.activity.records;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.MedicalRecordAttachDbHelper;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.ui.activity.user.ReportDetailsActivity;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyzeReportActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, HttpHelper.HttpCallback {
    private ListView listView;

    private ReportAdapter adapter;

    /**
     * The single API call kept for cancelling: requestAnalysis cancels the previous one before
     * replacing it, and onDestroy cancels it on teardown.
     */
    private Call request;

    private static final String TAG = "AnalyzeReportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyze_report);
        initViews();
        // familyId is read from the intent; attachIds may be absent, in which case requestAnalysis
        // builds the ids from the local database.
        requestAnalysis(getFamilyId(), getAttachIds());
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    /**
     * Server rows carry only analysis data, so the local attachment is copied onto each row whose
     * mraid equals the attachment's mid parsed as an integer; for example, a row with mraid 42
     * picks the attachment whose mid is "42". Rows with no match keep attach null and cannot be
     * opened. When items is null, the local attachments alone are listed.
     */
    private void showReports(final List<ReportItem> items) {
        List<ReportItem> attachmentItems = loadLocalAttachments();
        //合并跟本地附件的状态
        if (items != null) {
            for (ReportItem i : items) {
                for (ReportItem k : attachmentItems) {
                    if (i.mraid == Integer.parseInt(k.attach.mid)) {
                        i.attach = k.attach;
                        break;
                    }
                }
            }
        }
        // The adapter is swapped on mainHandler. This method runs from onResponse, so the ListView
        // must not be touched directly on the calling thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (items != null) {
                    adapter = new ReportAdapter(AnalyzeReportActivity.this, items);
                } else {
                    adapter = new ReportAdapter(AnalyzeReportActivity.this, attachmentItems);
                }
                listView.setAdapter(adapter);
            }
        });
    }

    /**
     * When the intent gives no attachIds, the ids are the mid of every attachment
     * loadLocalAttachments returns, in query order. The loading dialog shown here is dismissed in
     * onFailure or onResponse.
     */
    private void requestAnalysis(String familyId, String[] attachIds) {
        if (attachIds == null) {
            List<ReportItem> attachs = loadLocalAttachments();
            attachIds = new String[attachs.size()];
            for (int i = 0; i < attachs.size(); i++) {
                attachIds[i] = attachs.get(i).attach.mid;
            }
        }
        showLoadingDialog(this);
        // Cancelling first leaves at most one live call referenced by request.
        cancelRequest();
        request = ((RegistrationApi) new BaseApi<>().resolveApi(BaseApi.ApiType.MEDICAL)).uploadMraidList(this, this, familyId, attachIds);
    }

    /**
     * Builds the where clause from intent extras and escapes each value with sqlEscapeString. With
     * reportId, it selects this family's rows for that reportId; otherwise, with attachIds, it
     * selects the family's row whose mid equals the first id only. With neither extra, the clause
     * stays empty. Each attachment is wrapped in a ReportItem whose server fields keep their -1
     * defaults.
     */
    private List<ReportItem> loadLocalAttachments() {
        List<ReportItem> items = new ArrayList<>();
        String where = "";
        String reportId = getReportId();
        if (reportId != null) {
            where = "raid=" + DatabaseUtils.sqlEscapeString(String.valueOf(getFamilyId()))
                    + " AND reportId=" + DatabaseUtils.sqlEscapeString(reportId);
        } else {
            String[] ids = getAttachIds();
            if (ids != null) {
                where = "raid=" + DatabaseUtils.sqlEscapeString(String.valueOf(getFamilyId()))
                        + " AND mid=" + DatabaseUtils.sqlEscapeString(String.valueOf(ids[0]));
            }
        }
        List<MedicalRecordAttach> recordAttaches = MedicalRecordAttachDbHelper.findList(this, where, null, true);
        ReportItem item2;
        for (MedicalRecordAttach a : recordAttaches) {
            item2 = new ReportItem();
            item2.attach = a;
            items.add(item2);
        }
        return items;
    }

    private String getReportId() {
        return getIntent().getStringExtra("reportId");
    }

    private String getFamilyId() {
        return getIntent().getStringExtra("familyId");
    }

    private String[] getAttachIds() {
        return getIntent().getStringArrayExtra("attachIds");
    }

    private void cancelRequest() {
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
    }

    private boolean isValidResponse(String content) {
        return JsonParseUtil.isStatusOk(content);
    }

    /**
     * Reads the "data" array of the body. A missing array yields an empty list.
     */
    private List<ReportItem> parseReports(String content) {
        JSONObject object = JsonParseUtil.parseJsonObject(content);
        JSONArray array = object.optJSONArray("data");
        if (array == null) {
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
        // The anonymous TypeToken subclass keeps the generic type ArrayList<ReportItem>, which a
        // class literal would lose to erasure, so Gson builds ReportItem objects.
        Type type_listReport = new TypeToken<ArrayList<ReportItem>>() {
        }.getType();
        return gson.fromJson(array.toString(), type_listReport);
    }

    /**
     * onItemClick supplies the attachment's mid as mraid and its raid as personId. SINGLE_TOP
     * reuses a ReportDetailsActivity already at the top of the stack instead of stacking a second
     * one.
     */
    private void openReportDetail(String mraid, String personId) {
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("mraid", mraid);
        intent.putExtra("personId", personId);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        cancelRequest();
        super.onDestroy();
    }

    /**
     * Example: statuses [2, 0, 0] dispatch one refresh at the second row and then return, so
     * listeners are refreshed at most once per response.
     */
    private void notifyResultReady(List<ReportItem> items) {
        for (ReportItem r : items) {
            //只要有一项解读成功,就发出通知
            if (r.status == 0) {
                CallbackDispatcher.getInstance().dispatchRefresh();
                LogManager.logDebug(TAG, "解读成功后的通知");
                return;
            }
        }
    }

    /**
     * 网络请求失败
     *
     * @param request 参数
     * @param e       异常信息
     */
    @Override
    public void onFailure(Call request, IOException e) {
        LogManager.logDebug(TAG, " request  error !");
        // The dialog from requestAnalysis is also closed on a network error; the list is left as
        // it was.
        dismissLoadingDialog();
    }

    /**
     * 网络请求成功回调
     *
     * @param request  参数
     * @param response 回调内容
     * @throws IOException 异常
     */
    @Override
    public void onResponse(Call request, Response response) throws IOException {
        // The body is read once here. response.body().string() consumes it, so later code reuses
        // content rather than reading again.
        dismissLoadingDialog();
        String content = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + content);
        // Both checks are needed: response.isSuccessful() for the transport result, and
        // isValidResponse for the status inside the JSON.
        if (response.isSuccessful() && isValidResponse(content)) {
            List<ReportItem> reports = parseReports(content);
            showReports(reports);
            notifyResultReady(reports);

        } else {
            // showOfflineDialogIfNeeded gets the first chance at the body. Only when it returns
            // false is the body's msg shown, with a generic error string when msg is empty or no
            // JSON object is parsed.
            boolean handled = showOfflineDialogIfNeeded(content);
            if (!handled) {
                JSONObject object = JsonParseUtil.parseJsonObject(content);
                String message = "";
                if (object != null) {
                    message = object.optString("msg");
                }
                if (TextUtils.isEmpty(message)) {
                    showToastRes(AnalyzeReportActivity.this, R.string.toast_obtain_info_message_error, true);
                } else {
                    showToastStr(AnalyzeReportActivity.this, message, true);
                }
            }
        }
    }

    /**
     * 控件点击事件
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.backBtn) {
            finish();
        }
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // position indexes the list last set by showReports.
        ReportItem item = adapter.getItems().get(position);
        /*
         * 只有解读成功才能跳转
         */
        if (item.status == 0 && item.attach != null) {
            // The detail screen is opened with the attachment's own ids, so a status-0 row with no
            // matched attach is ignored.
            openReportDetail(String.valueOf(item.attach.mid), String.valueOf(item.attach.raid));
        }
    }


    /**
     * One result row: Gson fills the serialized fields from the server's data array, and attach is
     * only ever set locally. Every int starts at -1, so a field missing from the JSON reads as -1.
     * getStatusText shows that as still analyzing, and getDescColor maps it to color 0.
     */
    static class ReportItem {
        @SerializedName(value = "mraid")
        public int mraid = -1;
        @SerializedName(value = "numOfExItems")
        public int exItemCount = -1;
        @SerializedName(value = "numOfItems")
        public int itemCount = -1;
        @SerializedName(value = "status")
        public int status = -1;
        @SerializedName(value = "smallImageUrl")
        public String smallImageUrl;
        @SerializedName(value = "message")
        public String message;

        public MedicalRecordAttach attach;
    }

    /**
     * Binds ReportItem rows to item_analyze_report views and reuses rows through ViewHolder tags.
     * getView derives the title, description color, icon source and goto arrow from each item's
     * fields.
     */
    static class ReportAdapter extends BaseAdapter {
        private static final int STATUS_WITH_DETAILS = 1;

        List<ReportItem> items;

        Context context;

        LayoutInflater inflater;

        com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

        public ReportAdapter(Context context, List<ReportItem> items) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
            this.displayOptions = buildImageOptions();
        }

        /**
         * Refills the existing list in place, so getItems keeps returning the same list object; a
         * null argument leaves the rows unchanged.
         */
        public void replaceItems(List<ReportItem> newItems) {
            if (newItems != null) {
                this.items.clear();
                this.items.addAll(newItems);
                notifyDataSetChanged();
            }
        }

        public List<ReportItem> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows built only from local attachments have mraid -1 here.
            return items.get(position).mraid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_analyze_report, null, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.gotoView = (ImageView) convertView.findViewById(R.id.ic_goto);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ReportItem item = items.get(position);
            LogManager.logDebug(TAG, "       get view    " + item.message);
            holder.titleView.setText(getStatusText(item.status));
            if (item.message != null) {
                holder.descView.setText(item.message);
            }
            // The placeholder is set before loading, so a recycled row does not show the previous
            // row's image while the new one loads.
            holder.iconView.setImageResource(R.color.light_backgroud);
            // Source order is the server's smallImageUrl, then the matched attachment's
            // smallimgurl, then null, which displayOptions renders as the empty-uri placeholder.
            ImageLoader.display(item.smallImageUrl == null ? (item.attach == null ? null : item.attach.smallimgurl) : item.smallImageUrl, holder.iconView, displayOptions);
            holder.descView.setTextColor(getDescColor(item.exItemCount, item.itemCount));
            // The arrow is shown for status 1 only, as decided by isStatusWithDetails.
            if (isStatusWithDetails(item.status)) {
                holder.gotoView.setVisibility(View.VISIBLE);
            } else {
                holder.gotoView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Status 0 maps to analyzed_successfully, 1 to analyzed_failuer and 3 to analyze_error.
         * Any other value, including 2 and the -1 default, shows analyzing.
         */
        private String getStatusText(int status) {
            return status == 0 ? context.getString(R.string.analyzed_successfully)
                    : (status == 1 ? context.getString(R.string.analyzed_failuer)
                    : (status == 3 ? context.getString(R.string.analyze_error) :
                    context.getString(R.string.analyzing)));
        }

        /**
         * Example: counts 0 and 0 give edt_background; exItemCount 2 with itemCount 0 or 5 gives
         * red_ff7a7a; exItemCount 0 with itemCount 5 gives main_theme_color. Negative counts, such
         * as the -1 defaults, match no branch and return 0.
         */
        private int getDescColor(int exItemCount, int itemCount) {
            int color = 0;
            if (exItemCount == 0 && itemCount == 0) {
                color = context.getResources().getColor(R.color.edt_background);
            } else if (exItemCount > 0 && itemCount == 0 || (exItemCount > 0 && itemCount > 0)) {
                color = context.getResources().getColor(R.color.red_ff7a7a);
            } else if (exItemCount == 0 && itemCount > 0) {
                color = context.getResources().getColor(R.color.main_theme_color);
            }
            return color;
        }

        private boolean isStatusWithDetails(int status) {
            return status == STATUS_WITH_DETAILS;
        }

        private com.nostra13.universalimageloader.core.DisplayImageOptions buildImageOptions() {
            // Empty and failed URIs both show the light_backgroud color. Images are cached in
            // memory and on disk, subsampled by an integer factor, faded in over 300 ms and
            // decoded as RGB_565.
            return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageForEmptyUri(R.color.light_backgroud)
                    .showImageOnFail(R.color.light_backgroud)
                    .cacheInMemory(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                    .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        class ViewHolder {
            TextView titleView;

            TextView descView;

            ImageView iconView;

            ImageView gotoView;
        }
    }
}
