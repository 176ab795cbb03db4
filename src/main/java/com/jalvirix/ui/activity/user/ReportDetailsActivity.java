/*
 * Shows one lab report's abnormal and normal indicator lists for the active account, patient and
 * report number given in the launching intent. onCreate builds the image options, reads the extras
 * and binds the views, then fills each list from the local database and sends a server request for
 * a fresh copy. On success, each reply deletes the cached rows for the same uid, personId and
 * mraid, parses the item array and saves the new rows. It then posts a runnable to the handler
 * that rebuilds that list's adapter, title and height. Tapping an indicator opens its detail
 * screen, and tapping the thumbnail opens a full-screen viewer with a download URL built from the
 * account's uid and token.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HospitalApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.common.utils.ListViewUtils;
import com.jalvirix.db.AbnormalExceptionIndexDao;
import com.jalvirix.db.NormalExceptionIndexDao;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.ExceptionIndexAbnormal;
import com.jalvirix.entities.ExceptionIndexNormal;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.adapter.AbnormalIndexAdapter;
import com.jalvirix.ui.adapter.NormalIndexAdapter;
import com.jalvirix.ui.base.BaseActivity;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报告详情
 */
public class ReportDetailsActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "ReportDetailsActivity";

    /**
     * Cancelled in onDestroy unless it is null or already cancelled.
     */
    private Call httpCall;

    private ListView        abnormalListView; // 异常项列表视图
    /**
     * Replaced as a whole, first by the cached query in loadAbnormalIndexes and then by the parsed
     * server list. It is assigned inside the response callback before the UI runnable is posted,
     * and that runnable reads it.
     */
    private List<ExceptionIndexAbnormal> abnormalIndexes = new ArrayList<ExceptionIndexAbnormal>();
    private AbnormalIndexAdapter abnormalAdapter;
    

    private ListView        normalListView; // 正常项列表视图
    private List<ExceptionIndexNormal> normalIndexes = new ArrayList<ExceptionIndexNormal>();
    private NormalIndexAdapter normalAdapter;

    private LinearLayout    abnormalLayout; // 异常项布局
    private LinearLayout    normalLayout; // 正常项布局
    
    private TextView        abnormalTitle; // 异常项标题
    private TextView        normalTitle;   // 正常项标题

    /**
     * API client resolved once per activity with the NONE type; both fetch methods send the same
     * getReportStatus request through it.
     */
    private HospitalApi     requestManager = new BaseApi<HospitalApi>()
            .resolveApi(BaseApi.ApiType.NONE);

    /**
     * Both start empty and are replaced from the intent extras before any query. Both are passed
     * through sqlEscapeString when they are put into a WHERE clause.
     */
    private String          mraid = "";            // 检验单号
    private String          personId = "";         // 就诊人ID

    /**
     * Set from the abnormal-items reply; until that reply arrives it stays empty, and onClick
     * passes whatever it holds as the thumbnail extra.
     */
    private String          smallImageUrl = "";    // 报告缩略图
    ImageView               smallImageView;        // 报告缩略图
    DisplayImageOptions           imageOptions;          // 报告缩略图选项
    /**
     * Passed to buildDisplayOptions in onCreate; IN_SAMPLE_POWER_OF_2 lets the image loader
     * subsample by powers of two while decoding.
     */
    private ImageScaleType               imageScaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reportdetails);
        CommonUtils.bindBackButton(ReportDetailsActivity.this);
        // Built first because the response callback passes imageOptions to ImageLoader.display.
        buildDisplayOptions(true, imageScaleType);
        // Extras must be read before the loaders run, since their WHERE clauses and requests use
        // mraid and personId.
        readIntentExtras();
        // Views are bound before loading because both loaders set adapters on the list views
        // straight away.
        bindViews();
        // Each loader shows cached rows at once and then starts its own request; the two requests
        // are independent and may finish in either order.
        loadAbnormalIndexes();
        loadNormalIndexes();

		CallbackDispatcher.getInstance().dispatchRefresh();

    }
    
    public void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; getExtras returns null when it has none, and the
        // read on extras would then throw.
        mraid = extras.getString("mraid");
        personId = extras.getString("personId");
    }

    public void bindViews() {
        smallImageView = (ImageView)findViewById(R.id.iv_smallImageUrl);
        smallImageView.setOnClickListener(this);
        
        abnormalListView = (ListView) findViewById(R.id.listView_abnormal);
        // Both list views share this activity as item listener; onItemClick tells them apart by
        // the parent view id.
        abnormalListView.setOnItemClickListener(this);
        abnormalLayout = (LinearLayout) findViewById(R.id.layout_abnormal);
        abnormalTitle = (TextView)findViewById(R.id.tv_abnormal);

        normalListView = (ListView) findViewById(R.id.listView_normal);
        normalListView.setOnItemClickListener(this);
        normalLayout = (LinearLayout) findViewById(R.id.layout_normal);
        normalTitle = (TextView)findViewById(R.id.tv_normal);
    }
    
    public void loadAbnormalIndexes() {
        // Filters the cache by the active account, patient and report, e.g. uid=12 AND
        // personId='p1' AND mraid='r9' once sqlEscapeString has quoted the two strings.
        String sqlWhere = "uid=" + getUid() + " AND personId=" + DatabaseUtils.sqlEscapeString(personId) + " AND mraid=" + DatabaseUtils.sqlEscapeString(mraid) + " ";
        abnormalIndexes = AbnormalExceptionIndexDao.findAbnormalIndexList(this, sqlWhere, null, false);
        abnormalAdapter = new AbnormalIndexAdapter(this, abnormalIndexes);
        abnormalListView.setAdapter(abnormalAdapter);
        fixListViewHeight(abnormalListView, abnormalAdapter, abnormalIndexes.size());
        
        // Started after the cached list is on screen, so the server list replaces it when the
        // reply arrives.
        fetchAbnormalItems(mraid);
    }
    
    public void loadNormalIndexes() {
        String sqlWhere = "uid=" + getUid() + " AND personId=" + DatabaseUtils.sqlEscapeString(personId) + " AND mraid=" + DatabaseUtils.sqlEscapeString(mraid) + " ";
        normalIndexes = NormalExceptionIndexDao.findNormalIndexList(this, sqlWhere, null, false);
        normalAdapter = new NormalIndexAdapter(this, normalIndexes);
        normalListView.setAdapter(normalAdapter);
        fixListViewHeight(normalListView, normalAdapter, normalIndexes.size());
        
        fetchNormalItems(mraid);
        
        // Only the cached count decides visibility here; the normal-items reply sets it again from
        // the server list.
        if (normalIndexes.size() == 0) {
        	normalLayout.setVisibility(View.GONE);
        } else {
        	normalLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 异常指标
     */
    public void fetchAbnormalItems(final String mraid) {
        // Same request as fetchNormalItems, but this reply is read for exItemList, numOfExItems
        // and smallImageUrl.
        requestManager.getReportStatus(this, mraid, new HttpHelper.HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string because the status check and the JSON parse
                // both need it, and an OkHttp body can be consumed only once.
                String responseBody = response.body().string();   
                // Both the HTTP status and the status inside the JSON must pass; any other reply
                // goes to the offline or message handling below.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseBody))
                {                    
                    // Old rows for the same uid, personId and mraid are found and deleted first,
                    // so the save below replaces them instead of adding duplicates.
                    String whereClause = "uid=" + ReportDetailsActivity.this.getUid() + " AND personId=" + DatabaseUtils.sqlEscapeString(personId) + " AND mraid=" + DatabaseUtils.sqlEscapeString(mraid) + " ";
                    List<ExceptionIndexAbnormal> prevList = AbnormalExceptionIndexDao.findAbnormalIndexList(ReportDetailsActivity.this, whereClause, null, false);
                    AbnormalExceptionIndexDao.deleteAbnormalIndexList(ReportDetailsActivity.this, prevList);

                    
                    final JSONObject jsonObj = JsonParseUtil.parseJsonObject(responseBody);
                    // A response without a data object skips the refresh, and the deleted cache is
                    // not restored.
                    final JSONObject dataJson = jsonObj.optJSONObject("data");
                    if (dataJson == null) {
                        return;
                    }
                    // A missing exItemList gives null, which the loop condition treats as zero
                    // items, so an empty list is saved and shown.
                    JSONArray itemsJsonArray = dataJson.optJSONArray("exItemList");
                    // The title count is the server's string, not the array length; optString
                    // returns an empty string when the key is missing.
                    final String numOfExItems = dataJson.optString("numOfExItems");
                    final String imageUrl = dataJson.optString("smallImageUrl");
                    LogManager.logDebug(TAG, "smallImageUrl=" + imageUrl);
                    // Kept in the field so a later thumbnail tap can hand it to the full-screen
                    // viewer.
                    smallImageUrl = imageUrl;
                    List<ExceptionIndexAbnormal> allIndexAbnormals = new ArrayList<ExceptionIndexAbnormal>();
                    if (dataJson != null && dataJson.length() > 0) {
        				for(int i=0; itemsJsonArray != null && i<itemsJsonArray.length(); i++) {
        					ExceptionIndexAbnormal exceptionIndexAbnormal = new ExceptionIndexAbnormal();
        					JSONObject exceptionItemJson = itemsJsonArray.optJSONObject(i);
        					exceptionIndexAbnormal.itemId = exceptionItemJson.optString("itemId");
        					exceptionIndexAbnormal.projectId = exceptionItemJson.optString("projectId");
        					exceptionIndexAbnormal.mraid = exceptionItemJson.optString("mraid");
        					exceptionIndexAbnormal.projectName = exceptionItemJson.optString("projectName");
        					exceptionIndexAbnormal.checkResult = exceptionItemJson.optString("checkResult");
        					exceptionIndexAbnormal.compValue = exceptionItemJson.optString("compValue");
        					// Each row is stamped with the current uid and personId so the same
        					// WHERE clause finds it on the next visit.
        					exceptionIndexAbnormal.uid = getUid();
        					exceptionIndexAbnormal.personId = personId;
        					allIndexAbnormals.add(exceptionIndexAbnormal);
        				}
                    
                        // 刷新异常指标视图
                        abnormalIndexes = allIndexAbnormals;
                        // The database write happens in the callback itself; only the view updates
                        // are posted to the handler that BaseActivity supplies.
                        AbnormalExceptionIndexDao.saveAbnormalIndexList(ReportDetailsActivity.this, abnormalIndexes);
                        handler.post(new Runnable() {
                            public void run() {
                                abnormalTitle.setText(numOfExItems + "项异常指标");
                                // With an empty URL the loader shows ic_loading_img, as set by
                                // showImageForEmptyUri.
                                ImageLoader.display(imageUrl, smallImageView, imageOptions);

                                // A new adapter is built because abnormalIndexes now refers to a
                                // different list than the one the old adapter holds.
                                abnormalAdapter = new AbnormalIndexAdapter(ReportDetailsActivity.this, abnormalIndexes);
                                abnormalListView.setAdapter(abnormalAdapter);
                                abnormalAdapter.notifyDataSetChanged();

                                fixListViewHeight(abnormalListView, abnormalAdapter, abnormalIndexes.size());
                            }
                        });
        			}
                }
                else
                {
                    // showOfflineDialogIfNeeded gets the reply first; the server's msg is shown as
                    // a toast only when it returns false.
                    if(!showOfflineDialogIfNeeded(responseBody))
                    {
                        showToastStr(ReportDetailsActivity.this, JsonParseUtil.parseJsonObject(responseBody).optString("msg"), true);
                    }
                }
            }
            
            // On a network failure the cached list stays on screen and no message is shown.
            @Override
            public void onFailure(Call call, IOException e)
            {
                
            }
        });
    }
    
    /**
     * 正常指标
     */
    public void fetchNormalItems(final String mraid) {
        // Mirrors fetchAbnormalItems, but reads itemList and numOfItems and leaves the thumbnail
        // alone.
        requestManager.getReportStatus(this, mraid, new HttpHelper.HttpCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();   
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseBody))
                {                    
                    String whereClause = "uid=" + ReportDetailsActivity.this.getUid() + " AND personId=" + DatabaseUtils.sqlEscapeString(personId) + " AND mraid=" + DatabaseUtils.sqlEscapeString(mraid) + " ";
                    List<ExceptionIndexNormal> prevList = NormalExceptionIndexDao.findNormalIndexList(ReportDetailsActivity.this, whereClause, null, false);
                    NormalExceptionIndexDao.deleteNormalIndexList(ReportDetailsActivity.this, prevList);

                    
                    final JSONObject jsonObj = JsonParseUtil.parseJsonObject(responseBody);
                    final JSONObject dataJson = jsonObj.optJSONObject("data");
                    if (dataJson == null) {
                        return;
                    }
                    JSONArray itemsJsonArray = dataJson.optJSONArray("itemList");
                    final String numOfItems = dataJson.optString("numOfItems");
                    List<ExceptionIndexNormal> allIndexNormals = new ArrayList<ExceptionIndexNormal>();
                    // A missing data object has already returned above, so only the length is
                    // checked here.
                    if (dataJson.length() > 0) {
        				for(int i=0; itemsJsonArray != null && i<itemsJsonArray.length(); i++) {
        					ExceptionIndexNormal exceptionIndexNormal = new ExceptionIndexNormal();
        					JSONObject exceptionItemJson = itemsJsonArray.optJSONObject(i);
        					exceptionIndexNormal.itemId = exceptionItemJson.optString("itemId");
        					exceptionIndexNormal.projectId = exceptionItemJson.optString("projectId");
        					exceptionIndexNormal.mraid = exceptionItemJson.optString("mraid");
        					exceptionIndexNormal.projectName = exceptionItemJson.optString("projectName");
        					exceptionIndexNormal.checkResult = exceptionItemJson.optString("checkResult");
        					exceptionIndexNormal.compValue = exceptionItemJson.optString("compValue");
        					exceptionIndexNormal.uid = getUid();
        					exceptionIndexNormal.personId = personId;
        					allIndexNormals.add(exceptionIndexNormal);
        				}
                    
                        // 刷新正常指标视图
                        normalIndexes = allIndexNormals;
                        NormalExceptionIndexDao.saveNormalIndexList(ReportDetailsActivity.this, normalIndexes);
                        handler.post(new Runnable() {
                            public void run() {
                                normalTitle.setText(numOfItems + "项正常指标");
                                // Visibility is set again here because the server list can be
                                // empty when the cache was not, or the reverse.
                                if (normalIndexes.size() == 0) {
                                	normalLayout.setVisibility(View.GONE);
                                } else {
                                	normalLayout.setVisibility(View.VISIBLE);
                                }

                                normalAdapter = new NormalIndexAdapter(ReportDetailsActivity.this, normalIndexes);
                                normalListView.setAdapter(normalAdapter);
                                normalAdapter.notifyDataSetChanged();

                                fixListViewHeight(normalListView, normalAdapter, normalIndexes.size());
                            }
                        });
        			}
                }
                else
                {
                    if(!showOfflineDialogIfNeeded(responseBody))
                    {
                        showToastStr(ReportDetailsActivity.this, JsonParseUtil.parseJsonObject(responseBody).optString("msg"), true);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e)
            {

            }
        });
    }

    /**
     * Called after every adapter change; the sizing is left to ListViewUtils.setListViewHeight
     * with both extra arguments zero.
     */
    private void fixListViewHeight(ListView listView, AbnormalIndexAdapter adapter, int effectLength) {
        ListViewUtils.setListViewHeight(listView, 0, 0);
    }
    
    private void fixListViewHeight(ListView listView, NormalIndexAdapter adapter, int effectLength) {
        ListViewUtils.setListViewHeight(listView, 0, 0);
    }

    @Override
    protected void onDestroy() {
        // The pending request is cancelled before the base class tears the activity down.
        cancelRequest();
        super.onDestroy();
    }

    private void cancelRequest()
    {
        if(httpCall != null && !httpCall.isCanceled())
        {
            httpCall.cancel();
        }
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The click is reported to the GrowingIO agent before it is handled.
        VdsAgent.onItemClick(this, parent, view, position, id);
        LogManager.logDebug(TAG, "点击了指标的item ----position:" + position
                + "----id----" + id);
        
        // The parent's id picks the adapter, and only the item's itemId is passed on.
        if(parent.getId() == R.id.listView_abnormal) {
            ExceptionIndexAbnormal indicator = (ExceptionIndexAbnormal) abnormalAdapter.getItem(position);
            openIndicatorDetail(indicator.itemId);
        }
        if(parent.getId() == R.id.listView_normal) {
            ExceptionIndexNormal indicator = (ExceptionIndexNormal) normalAdapter.getItem(position);
            openIndicatorDetail(indicator.itemId);
        }
    }

    private void openIndicatorDetail(String itemId) {
        Intent intent = new Intent(ReportDetailsActivity.this, ExceptionIndicatorActivity.class);
        // SINGLE_TOP reuses an ExceptionIndicatorActivity already at the top of the stack; the
        // extra key is the lowercase itemid.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("itemid", itemId);
        
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取当前活动账号的UID
     */
    private String getUid() {
        // The active account is the row with state=0; when there is none, an empty uid is returned
        // and used in the queries as it is.
        UserAccount userAccount = StatefulEntityDao.findOne(this, "state=0", null, false);
        return userAccount != null ? userAccount.getUid() : "";
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the thumbnail has this listener; the viewer gets the built download URL as url and
        // the server thumbnail as thumbnail.
        switch(v.getId()) {
        case R.id.iv_smallImageUrl:
            LogManager.logDebug(TAG, "点击了图片");
            Intent imageViewerIntent = new Intent(ReportDetailsActivity.this, FullScreenPictureActivity.class);
            imageViewerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            LogManager.logDebug(TAG, "图片地址=" + smallImageUrl);
            imageViewerIntent.putExtra("url", buildSmallImageUrl());
            imageViewerIntent.putExtra("thumbnail", smallImageUrl);
            startActivity(imageViewerIntent);
            break;
        }
    }
    
    private DisplayImageOptions buildDisplayOptions(boolean loadCacheInProcess, ImageScaleType scaleType) {
        // Also stores the options in imageOptions, which the response callback reads. Empty or
        // failing images show ic_loading_img, downloads are cached on disk, EXIF orientation is
        // applied and images fade in over 300 ms.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_loading_img)
                .showImageOnFail(R.drawable.ic_loading_img)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(scaleType)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .bitmapConfig(loadCacheInProcess ? Bitmap.Config.RGB_565: Bitmap.Config.RGB_565)
                .build();
        return imageOptions;
    }
    
    private String buildReportUrl(String mraid) {
        // Builds only a query string, e.g. uid 12, token t and mraid r9 give
        // ?uid=12&ticket=t&mraid=r9; the active account comes from findOneActive here, not the
        // state=0 query used by getUid.
        UserAccount currentUser = StatefulEntityDao.findOneActive(this);
        String url = "?uid=" + currentUser.getUid() + "&ticket=" + currentUser.getToken() + "&mraid=" + mraid;
        return url;
    }
    
    private String buildSmallImageUrl() {
        // Prefixes the download endpoint from ApiUrls to the query string built from the current
        // mraid.
        return ApiUrls.downloadAttachmentUrl + buildReportUrl(mraid);
    }
    
}
