/*
 * Shows one category of messages in a pull-to-refresh list, keeping that category's rows in a
 * local table and drawing the list from the table rather than straight from the network. onCreate
 * reads the category from the intent and requests page 1. Each successful list response replaces
 * the category's rows in the table, and refreshListView then rereads them and swaps them into
 * MessageAdapter on the main thread; a failed list request shows whatever the table already holds.
 * Paging state lives in pageNumber and loadedCount, which fetchMessages advances on each read.
 * Taps lead to detail screens by category and message type, taps made offline are flagged for
 * replay, and in-flight calls sit in pendingRequests so a newer request can cancel them.
 */
package com.jalvirix.ui.activity.message;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalvirix.MainActivity;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.BaseApi.ApiType;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.MessageApi;
import com.jalvirix.api.PatientApi;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.image.ImageLoader;
import com.jalvirix.common.log.ActivityStack;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.NetworkUtils;
import com.jalvirix.common.utils.DateUtil;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.InfoMessageDao;
import com.jalvirix.db.MedicalRecordAttachDbHelper;
import com.jalvirix.db.MedicalRecordDbHelper;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.InfoMessage;
import com.jalvirix.entities.LocationHolder;
import com.jalvirix.entities.MedicalLRecord;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.listener.OnContentChangeListener;
import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.activity.records.MedicalDetailActivity;
import com.jalvirix.ui.activity.user.ChooseHospitalActivity;
import com.jalvirix.ui.activity.user.InfoMessageDetailActivity;
import com.jalvirix.ui.activity.user.ReportDetailsActivity;
import com.jalvirix.ui.base.BaseActivity;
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
 * Acts as its own click, item-click, pull-to-refresh, content-change and HTTP callback, so list
 * and item-detail requests report back to onFailure and onResponse below, which tell them apart by
 * request URL.
 */
public class MessageBaseActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, OnContentChangeListener,
        HttpHelper.HttpCallback {

    private static final String LOG_TAG = "MessageBaseActivity";

    /**
     * Category code that switches the sort column in fetchMessages, the request key in
     * requestMessageList, the click handling in onItemClick and the replay call in
     * resendSuspendedMessages.
     */
    private static final String REMIND_CATEGORY = "REMIND";

    /**
     * Each request key is an endpoint URL constant: it indexes pendingRequests and is compared
     * with the full request URL string in onFailure and onResponse, so a branch there is taken
     * only on an exact string match.
     */
    private static final String NOTICE_REQUEST_KEY = ApiUrls.getMessagesUrl;

    private static final String REMIND_REQUEST_KEY = ApiUrls.getNewMessageUrl;

    /**
     * Key for item-detail requests from requestInfoMessage, including those replayed for suspended
     * messages.
     */
    private static final String SUSPEND_REQUEST_KEY = ApiUrls.readHospitalMessageUrl;

    /**
     * Key for the medical record request in loadMedicalRecord, whose answer goes to that method's
     * own callback.
     */
    private static final String DETAIL_REQUEST_KEY = ApiUrls.findReportByMessageUrl;

    /**
     * Holds at most one call per key. cancelPendingRequest drops the earlier call before a new one is
     * stored, so a repeated request replaces rather than stacks.
     */
    private Map<String, Call> pendingRequests = new HashMap<String, Call>();

    private PullToRefreshListView listView;

    private MessageAdapter listAdapter;

    private long categoryId;

    /**
     * Never null after initIntentParams. It also decides the adapter layout and is written into
     * the category field of each saved message.
     */
    private String categoryCode;

    private PatientApi apiService;

    /**
     * Grows by pageSize on each fetchMessages read and is not reset in onNewIntent; onResponse
     * appends the adapter's current rows only once it is nonzero.
     */
    private int loadedCount;

    /**
     * Page to request or read next, starting at 1; fetchMessages advances it after each read, so
     * onRefresh asks the server for the page after those already read.
     */
    private int pageNumber = 1;

    /**
     * Rows per page; onNewIntent sets it back to 8.
     */
    private int pageSize = 8;

    /**
     * True between onStop and onResume; exposed through isStopped.
     */
    private boolean stopped;

    /**
     * Messages whose suspend flag was 1 when the screen was created, which onItemClick sets for
     * offline taps; resendSuspendedMessages walks this list after each list response.
     */
    private List<InfoMessage> suspendedMessages;

    /**
     * Reads the cached first page from the table before starting the network call, then subscribes
     * to content-change events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_base);

        initIntentParams();

        initViews();

        showLoadingDialog(this);
        // Captured before loadSuspendedMessages bumps pageNumber through fetchMessages, so the
        // server is asked for page 1. Example with pageSize 8: the cached read passes 8 and leaves
        // pageNumber at 2, then the refresh after the response passes 16 to findPage and leaves
        // pageNumber at 3.
        int firstPage = pageNumber;
        suspendedMessages = loadSuspendedMessages();

        requestMessageList(categoryCode, pageSize, firstPage);

        // onDestroy removes this listener again, so the two calls stay paired.
        registerEventBus();
    }

    @Override
    protected void onResume() {
        stopped = false;

        MyApplication.cancelAllNotifications();

        super.onResume();
    }

    @Override
    protected void onStop() {
        stopped = true;

        super.onStop();
    }

    /**
     * Reuses this instance for a new category. setIntent must come first so initIntentParams reads
     * the new extras, and nulling listAdapter makes the next refreshListView build a fresh adapter
     * whose layout type matches the new category.
     */
    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);

        setIntent(intent);

        pageNumber = 1;
        pageSize = 8;
        listAdapter = null;

        initIntentParams();

        showLoadingDialog(this);
        requestMessageList(categoryCode, pageSize, pageNumber);
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    protected void onDestroy() {
        cancelAllPendingRequests();

        unregisterEventBus();

        super.onDestroy();
    }

    /**
     * When ActivityStack holds no MainActivity, one is started in a new task before this screen
     * closes, so leaving the list lands on the main screen instead of closing the app.
     */
    @Override
    public void finish() {
        if (ActivityStack.findActivity(MainActivity.class.getSimpleName()) == null) {
            openMainActivity();
        }

        super.finish();
    }

    private void initIntentParams() {
        categoryId = getIntent().getLongExtra("categoryId", -1L);
        categoryCode = getIntent().getStringExtra("categoryCode");

        // A missing categoryCode falls back to NEWS, one of the three multi-field categories in
        // refreshListView, so the later equals calls never see null.
        if (categoryCode == null) {
            categoryCode = "NEWS";
        }
    }

    /**
     * Wires the back button, the title (from the extra spelled lable) and the list callbacks, and
     * resolves apiService once for the record and read-state requests.
     */
    private void initViews() {
        // Set up the backward button
        findViewById(R.id.btn_back).setOnClickListener(this);

        // Set up the title
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("lable"));

        // Set up the ListView
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        listView.setOnRefreshListener(this);
        listView.getRefreshableView().setOnItemClickListener(this);

        apiService = new BaseApi<PatientApi>().resolveApi(ApiType.FAMILY);
    }

    // 在主线程中更新列表
    private void notifyAdapterChanged() {
        // Needs listAdapter to exist when the runnable runs; its only caller is
        // loadMedicalRecord's response, which follows a tap on an already filled list.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posts markItemRead to the main thread with the id that the read-state endpoint returned, so
     * the row recolours without rereading the table.
     */
    private void updateItemState(final int zid) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                listAdapter.markItemRead(zid);
            }
        });
    }

    /**
     * Reads the table first, which advances the paging fields, and then posts the swap of that
     * freshly read list into the UI.
     */
    private void refreshListView() {
        final List<InfoMessage> newItems = fetchMessages(loadedCount, pageNumber);

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                ListView refreshableView = listView.getRefreshableView();

                // The first fill picks the layout: ACTIVITY, BROADCAST and NEWS use the
                // picture-and-title layout (type 0), while every other code, REMIND included, uses
                // the single-text layout. Selecting getCount() jumps to the end of the list.
                if (listAdapter == null) {
                    boolean isSingle = !(categoryCode.equals("ACTIVITY") || categoryCode.equals("BROADCAST") || categoryCode
                            .equals("NEWS"));

                    listAdapter = new MessageAdapter(MessageBaseActivity.this, newItems, isSingle
                            ? MessageAdapter.TYPE_SINGLE
                            : 0);
                    refreshableView.setAdapter(listAdapter);
                    refreshableView.setSelection(listAdapter.getCount());
                } else {
                    // Later fills keep the place: offset is the number of rows added. Example:
                    // with 8 rows shown and 16 read, offset is 8, so position 8 (the first row
                    // past the old count) is selected.
                    int offset = newItems.size() - listAdapter.getCount();

                    listAdapter.replaceMessages(newItems);
                    refreshableView.setSelection(offset);
                }
                
                // Ends the pull-to-refresh spinner; finishRefresh posts again, so the spinner
                // stops after this runnable finishes.
                finishRefresh();
            }
        });
    }

    /**
     * 从数据库中获取消息
     */
	private List<InfoMessage> fetchMessages(int loadedCount2, int pageNumber2) {
        // Each read starts at row 0 with a count of pageSize × pageNumber2, so it covers every
        // page so far; for example, pageSize 8 and page 3 give 24.
        int limit = pageSize;
        int skip = 0;
        int number = limit * (pageNumber2);
        String selection = "category=" + quoteValue(categoryCode);
        List<InfoMessage> newItems = null;

        // Reminders sort by sendtime and other categories by bsPublishTime, matching the time
        // field each adapter layout shows.
        if (categoryCode.equals(REMIND_CATEGORY)) {
            newItems = InfoMessageDao.findPage(getApplicationContext(), selection, "sendtime", false, number, skip);
        } else {
            newItems = InfoMessageDao.findPage(getApplicationContext(), selection, "bsPublishTime", false, number, skip);
        }

        // A returned list, even an empty one, advances loadedCount and pageNumber; a null becomes
        // an empty list and leaves them unchanged.
        if (newItems != null) {
            loadedCount += limit;
            pageNumber += 1;
        } else {
            newItems = new ArrayList<InfoMessage>();
        }

        return newItems;
    }

    /**
     * 将消息保存到数据库
     */
    private void saveMessages(List<InfoMessage> messages) {
        // Replaces rather than merges: all rows of this category are deleted before the given list
        // is inserted, so the table holds exactly what the caller passed.
        String selection = "category=" + quoteValue(categoryCode);

        InfoMessageDao.deleteWhere(getApplicationContext(), selection);
        InfoMessageDao.insertAll(getApplicationContext(), messages);
    }

    /**
     * Keeps at most one list call in flight per key. Reminders and other categories use different
     * keys, so a reminder request never cancels a notice request. The parameters hide the pageSize
     * and pageNumber fields.
     */
    private void requestMessageList(String type, int pageSize, int pageNumber) {
        // This local MessageApi hides the PatientApi field of the same name.
        MessageApi apiService = new BaseApi<MessageApi>().resolveApi(ApiType.MESSAGE);

        if (type.equals(REMIND_CATEGORY)) {
            cancelPendingRequest(REMIND_REQUEST_KEY);

            Call call = apiService.getArticlePage(this, type, String.valueOf(pageNumber),
                    String.valueOf(pageSize), this);
            pendingRequests.put(REMIND_REQUEST_KEY, call);
        } else {
            cancelPendingRequest(NOTICE_REQUEST_KEY);

            Call call = apiService.getArticlePage(this, type, String.valueOf(pageNumber),
                    String.valueOf(pageSize), this);
            pendingRequests.put(NOTICE_REQUEST_KEY, call);
        }
    }

    //完成下拉刷新
    private void finishRefresh() {
        // Posting lets callers on any thread end the refresh.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Fetches one medical record for a reminder. On any HTTP response it first dismisses the
     * dialog and marks the message read, both on the server and in the table, so even an error
     * reply leaves the row read. On success it stores the record and its attachments and opens
     * MedicalDetailActivity; a transport failure only dismisses the dialog.
     */
    private void loadMedicalRecord(final InfoMessage infoMessage) {
        showLoadingDialog(this);

        // 开始接收病历详情
        cancelPendingRequest(DETAIL_REQUEST_KEY);
        
        // Stored under DETAIL_REQUEST_KEY, so a second tap cancels the first request; riid and
        // mriid are sent as strings.
        Call call = apiService.getMedicalRecord(this, String.valueOf(infoMessage.riid),
                String.valueOf(infoMessage.mriid), new HttpHelper.HttpCallback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        dismissLoadingDialog();

                        markMessageRead(infoMessage);

                        // 标记已读
                        infoMessage.state = 1;
                        InfoMessageDao.update(MessageBaseActivity.this, infoMessage, "state");
                        notifyAdapterChanged();

                        // A response body can be read only once, so the text is kept and used for
                        // both the status check and the parsing.
                        String responseStr = response.body().string();
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseStr)) {
                            JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseStr);

                            if (jsonObject != null) {
                                List<MedicalLRecord> medicalRecords = parseMedicalRecords(jsonObject,
                                        infoMessage.riid + "", infoMessage.mriid + "");
                                LogManager.logDebug(LOG_TAG, " medicalLRecord size : " + medicalRecords.size());
                                // parseMedicalRecords always returns exactly one record, so this
                                // branch runs whenever the body parses to an object.
                                if (medicalRecords.size() == 1) {
                                    MedicalLRecord medicalLRecord = medicalRecords.get(0);
                                    List<MedicalRecordAttach> recordAttachs = parseAttachments(jsonObject,
                                            medicalLRecord);

                                    // An empty attachment list sends an empty mraId; otherwise the
                                    // first attachment's mid is sent.
                                    openMedicalDetail(recordAttachs.isEmpty() ? "" : recordAttachs.get(0).mid,
                                            medicalLRecord);
                                }
                            }
                        } else {
                            // showOfflineDialogIfNeeded gets the response first. Only when it
                            // returns false is the server's msg shown, or the generic error string
                            // when msg is empty or parsing yields null.
                            if (!showOfflineDialogIfNeeded(responseStr)) {
                                JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseStr);
                                String msg = jsonObject != null ? jsonObject.optString("msg") : "";

                                if (TextUtils.isEmpty(msg)) {
                                    showToastRes(MessageBaseActivity.this, R.string.toast_obtain_info_message_error,
                                            true);
                                } else {
                                    showToastStr(MessageBaseActivity.this, msg, true);
                                }
                            }
                        }
                    }
                });
        pendingRequests.put(DETAIL_REQUEST_KEY, call);
    }

    /**
     * Reports the message as read to the server. On a status-ok reply, the int in data is taken as
     * the message id and passed to updateItemState, so the row changes only after the server
     * answers. Failures are ignored, and the call is not kept in pendingRequests.
     */
    private void markMessageRead(final InfoMessage infoMessage) {
        // 标记已读
        apiService.queryMedicalInfo(this, infoMessage.zid + "", categoryCode, new HttpHelper.HttpCallback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();

                LogManager.logDebug(LOG_TAG, " onResponse : " + responseStr);
                if (response.isSuccessful() && isResponseSuccess(responseStr)) {
                    JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseStr);
                    // optInt returns 0 when data is missing or not a number, and then only a row
                    // whose zid parses to 0 would be marked.
                    updateItemState(jsonObject.optInt("data"));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }
        });
    }

    /**
     * 获取咨询详情数据
     */
    private void requestInfoMessage(InfoMessage message) {
        // Asks for an item's detail by zid and category. The answer comes back through this
        // activity's onResponse and onFailure, and each new request cancels the previous one under
        // SUSPEND_REQUEST_KEY.
        MessageApi apiService = new BaseApi<MessageApi>().resolveApi(ApiType.MESSAGE);
        cancelPendingRequest(SUSPEND_REQUEST_KEY);

        Call call = apiService.getItemDetail(this, message.zid, categoryCode, this);
        pendingRequests.put(SUSPEND_REQUEST_KEY, call);
    }

    /**
     * Removes the call so the key is free for the next put, and cancels it only if it is not
     * already cancelled; an unknown key does nothing.
     */
    private void cancelPendingRequest(String key) {
        if (pendingRequests.containsKey(key)) {
            Call removedCall = pendingRequests.remove(key);
            if (removedCall != null && !removedCall.isCanceled()) {
                removedCall.cancel();
            }
        }
    }

    /**
     * Cancels without removing entries; called only from onDestroy.
     */
    private void cancelAllPendingRequests() {
        for (Call call : pendingRequests.values()) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * SINGLE_TOP reuses an InfoMessageDetailActivity already on top instead of stacking another;
     * the id, page path, agree count and share count travel as extras.
     */
    private void openMessageDetail(InfoMessage message) {
        Intent intent = new Intent(this, InfoMessageDetailActivity.class);
        intent.putExtra("infoid", message.zid);
        intent.putExtra("h5path", message.bsFileName);
        intent.putExtra("agreecount", message.bsCountOfAgree);
        intent.putExtra("sharecount", message.bsCountOfShare);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Passes a label and one string under the keys label and extra; onItemClick uses it to open
     * ChooseHospitalActivity with the area uid.
     */
    protected void startActivityWithExtras(Class<?> cls, String label, String extra) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", extra);
        startActivity(intent);
    }

    /**
     * hospId goes under the key personId; onItemClick supplies the message's riid here.
     */
    private void openReportDetail(String mraId, String hospId) {
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("mraid", mraId);
        intent.putExtra("personId", hospId);
        startActivity(intent);
    }

    private boolean isResponseSuccess(String responseStr) {
        return JsonParseUtil.isStatusOk(responseStr);
    }

    /**
     * Turns any value into a quoted SQL literal through String.valueOf and sqlEscapeString, which
     * wraps it in single quotes and doubles inner quotes, so it's becomes 'it''s'. A null becomes
     * the literal 'null'.
     */
    private static String quoteValue(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private List<InfoMessage> parseInfoMessages(String responseStr) {
        return GsonHelper.parseMessageList(responseStr);
    }

    /**
     * Builds the record from data, fills defaults (uploadType 0, and mid from the message's
     * mriid), removes matching stored copies and saves it, so the table ends with one row for this
     * record; the returned list holds that one record.
     */
    private List<MedicalLRecord> parseMedicalRecords(JSONObject jsonObject, String riid, String mid) {
        List<MedicalLRecord> recordList = new ArrayList<MedicalLRecord>();

        MedicalLRecord record = JsonParseUtil.parseMedicalRecord(jsonObject.optJSONObject("data"), riid);
        if (TextUtils.isEmpty(record.uploadType)) {
            record.uploadType = "0";
        }

        if (TextUtils.isEmpty(record.mid)) {
            record.mid = mid;
        }

        // Must run before save; in the other order, the matching query would also find and delete
        // the row just saved.
        deleteOldRecords(record);
        MedicalRecordDbHelper.save(MessageBaseActivity.this, record);

        recordList.add(record);

        return recordList;
    }

    /**
     * Deletes the stored attachments whose reportId equals the record's mid, then parses, saves
     * and returns each entry of data.attachlist. Each entry gets the record's check time,
     * hospital, department, rid, mid, type and uploadType.
     */
    private List<MedicalRecordAttach> parseAttachments(JSONObject report, MedicalLRecord record) {
        List<MedicalRecordAttach> attachs = new ArrayList<MedicalRecordAttach>();
        JSONObject jsonObject = report.optJSONObject("data");
        JSONArray jsonArray = jsonObject.optJSONArray("attachlist");

        LogManager.logDebug(LOG_TAG, record.toString());

        String selection = "reportId=" + quoteValue(record.mid);
        MedicalRecordAttachDbHelper.deleteWhere(getApplicationContext(), selection);

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject attachObj = jsonArray.optJSONObject(i);
            MedicalRecordAttach attachEntity = JsonParseUtil.parseMedicalRecordAttach(attachObj, record.checkTime,
                    record.checkhospitalname, record.departmentname, record.rid + "", record.mid, record.type,
                    record.uploadType);

            MedicalRecordAttachDbHelper.save(getApplicationContext(), attachEntity);

            attachs.add(attachEntity);
            LogManager.logDebug(LOG_TAG, attachEntity.toString());
        }

        return attachs;
    }

    /**
     * Deletes the stored records that equal this one on check time, hospital, department, rid,
     * type, uploadType and mid; every value goes through quoteValue.
     */
    public void deleteOldRecords(MedicalLRecord record) {
        String selection = "checktime=" + quoteValue(record.checkTime) + " AND " + "checkhospitalname="
                + quoteValue(record.checkhospitalname) + " AND " + "departmentname=" + quoteValue(record.departmentname)
                + " AND " + "rid=" + quoteValue(record.rid) + " AND " + "type=" + quoteValue(record.type) + " AND "
                + "mid=" + quoteValue(record.mid) + " AND " + "uploadType=" + quoteValue(record.uploadType);

        // For type 0 the mid condition is dropped, so any record matching the other six fields is
        // removed whatever its mid.
        if (record.type.equals("0")) {
            selection = "checktime=" + quoteValue(record.checkTime) + " AND " + "checkhospitalname="
                    + quoteValue(record.checkhospitalname) + " AND " + "departmentname="
                    + quoteValue(record.departmentname) + " AND " + "rid=" + quoteValue(record.rid) + " AND "
                    + "type=" + quoteValue(record.type) + " AND " + "uploadType=" + quoteValue(record.uploadType);
        }

        List<MedicalLRecord> oldRecordList = MedicalRecordDbHelper.findList(getApplicationContext(), selection, null,
                false);

        LogManager.logDebug(LOG_TAG, " deleteMedicaRecord size : " + oldRecordList.size());

        MedicalRecordDbHelper.deleteList(getApplicationContext(), oldRecordList);
    }

	/**
	 * Posted to the main thread because it is called from the HTTP callback; the record travels
	 * inside a HashMap under the extra data.
	 */
	private void openMedicalDetail(final String mraId, final MedicalLRecord record) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // 接收数据成功
                Intent intent = new Intent(MessageBaseActivity.this, MedicalDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                HashMap<String, Object> extra = new HashMap<String, Object>();
                extra.put("data", record);
                intent.putExtra("data", extra);
                startActivity(intent);
            }
        });
    }

    /**
     * Adds this screen to CallbackDispatcher's content-change listeners, so onText, onWarning,
     * onHint and onError reach it until unregisterEventBus runs in onDestroy.
     */
    private void registerEventBus() {
        CallbackDispatcher.getInstance().addContentChangeListener(this);
    }

    private void unregisterEventBus() {
        CallbackDispatcher.getInstance().removeContentChangeListener(this);
    }

    /**
     * Reads the cached first page through fetchMessages, which also advances pageNumber and
     * loadedCount, and keeps the messages whose suspend is 1; rows beyond that read are not
     * checked.
     */
    private List<InfoMessage> loadSuspendedMessages() {
        List<InfoMessage> items = fetchMessages(loadedCount, pageNumber);
        List<InfoMessage> unloadedMessages = new ArrayList<InfoMessage>();

        for (InfoMessage message : items) {
            if (message.suspend == 1) {
                unloadedMessages.add(message);
            }
        }

        return unloadedMessages;
    }

    /**
     * Replays taps made offline: reminders resend the read mark, other categories the detail
     * request. When online, the row's suspend column is first written from msg (still 1) and then
     * set to 0 by zid, so 0 is what stays stored; when offline, the row stays suspended.
     */
    private void resendSuspendedMessages() {
        for (InfoMessage msg : suspendedMessages) {
            if (msg.suspend == 1) {
                if (categoryCode.equals(REMIND_CATEGORY)) {
                    markMessageRead(msg);
                } else {
                    requestInfoMessage(msg);
                }

                if (NetworkUtils.isNetworkConnected(this)) {
                    String selection = "zid=" + quoteValue(msg.zid);

                    InfoMessageDao.update(this, msg, "suspend");
                    InfoMessageDao.updateField(this, selection, "suspend", String.valueOf(0));
                }
            }
        }
    }

    /**
     * True when a cached family member has this familyId; an empty cache gives false, so the
     * report does not open.
     */
    private boolean hasRelation(int familyId) {
        List<FamilyMember> caches = CacheEntityDao.findAllCacheEntities(this);

        for (FamilyMember member : caches) {
            if (member.familyId == familyId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pulling asks the server for pageNumber, the page after those already read from the table.
     */
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        requestMessageList(categoryCode, pageSize, pageNumber);
    }

    /**
     * A failed list request still rereads the table, so cached messages show and the spinner
     * stops; for any URL the loading dialog is dismissed.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        LogManager.logDebug(LOG_TAG, " get message category error !");
        dismissLoadingDialog();

        if (call.request().url().toString().equals(NOTICE_REQUEST_KEY)
                || call.request().url().toString().equals(REMIND_REQUEST_KEY)) {
            refreshListView();
        } else if (call.request().url().toString().equals(DETAIL_REQUEST_KEY)) {
            dismissLoadingDialog();
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        dismissLoadingDialog();

        String responseStr = response.body().string();
        LogManager.logDebug(LOG_TAG, " onResponse : " + responseStr);
        if (response.isSuccessful() && isResponseSuccess(responseStr)) {
            if (response.request().url().toString().equals(NOTICE_REQUEST_KEY)
                    || response.request().url().toString().equals(REMIND_REQUEST_KEY)) {
                List<InfoMessage> messages = parseInfoMessages(responseStr);
                for (InfoMessage message : messages) {
                    message.category = categoryCode;
                }

                // Without this, saveMessages would delete the earlier pages and the table would
                // hold only the newest page.
                if (pageSize != 0 && loadedCount != 0 && listAdapter != null) {
                    messages.addAll(listAdapter.getMessages());
                }

                saveMessages(messages);
                refreshListView();

                // Runs after a successful list response, a point at which the server has just
                // answered.
                resendSuspendedMessages();
            } else if (response.request().url().toString().equals(DETAIL_REQUEST_KEY)) {
                dismissLoadingDialog();
            } else if (response.request().url().toString().equals(SUSPEND_REQUEST_KEY)) {

            }
        } else {
            if(!showOfflineDialogIfNeeded(responseStr)){
                JSONObject jsonObject = JsonParseUtil.parseJsonObject(responseStr);
                String msg = jsonObject != null ? jsonObject.optString("msg") : "";

                if (TextUtils.isEmpty(msg)) {
                    showToastRes(this, R.string.toast_obtain_info_message_error, true);
                } else {
                    showToastStr(this, msg, true);
                }
            }
        }
    }

    /**
     * Gets the item through parent.getAdapter(), which accounts for any header views wrapped
     * around listAdapter. For reminders, mtype 0 opens a medical record, 1 opens a report if the
     * person is in the family cache and 2 opens the hospital chooser; other mtypes do nothing.
     * Other categories request the detail and open the detail page.
     */
    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        InfoMessage message = (InfoMessage) parent.getAdapter().getItem(position);

        if (categoryCode.equals(REMIND_CATEGORY)) {
            if (message.isDelete == 1) {//如果已删除，那么toast提示
                showToastRes(this, R.string.toast_report_deleted, true);
                return;
            }
            
            if (message.mtype == 0) {
                loadMedicalRecord(message);
            } else if (message.mtype == 1) {
                if (hasRelation(message.riid)) {
                    markMessageRead(message);

                    openReportDetail(String.valueOf(message.mraid), String.valueOf(message.riid));
                } else {
                    showToastRes(MessageBaseActivity.this, R.string.toast_not_exsist_relation, true);
                }
            } else if (message.mtype == 2) {
                markMessageRead(message);
                // Without a known area the chooser gets -1 as the area uid.
                String areaUid = LocationHolder.getInstance().area == null ? "-1" : String
                        .valueOf(LocationHolder.getInstance().area.uid);
                startActivityWithExtras(ChooseHospitalActivity.class, getString(R.string.report_scan), areaUid);
            }
        } else {
            requestInfoMessage(message);
            openMessageDetail(message);
        }

        // An offline tap is flagged suspend 1 and stored, and loadSuspendedMessages picks it up
        // the next time the screen is created. A deleted reminder returns earlier and is not
        // flagged.
        if (!NetworkUtils.isNetworkConnected(this)) {
            message.suspend = 1;
            InfoMessageDao.update(this, message, "suspend");
        }
    }

    /**
     * The four content-change callbacks only log the text they receive.
     */
    @Override
    public void onText(String message) {
        LogManager.logDebug(LOG_TAG, "onRemaindMessage : " + message);
    }

    @Override
    public void onWarning(String message) {
        LogManager.logDebug(LOG_TAG, "onActivityMessage : " + message);
        // 活动消息
    }

    @Override
    public void onHint(String message) {
        LogManager.logDebug(LOG_TAG, "onNoticeMessage : " + message);
        // 通知信息
    }

    @Override
    public void onError(String message) {
        LogManager.logDebug(LOG_TAG, "onNewsInfoMessage : " + message);
        // 新闻信息
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The back button goes through finish, which may open MainActivity first.
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

	/**
	 * Binds InfoMessage rows in one of two layouts fixed at construction: TYPE_SINGLE shows send
	 * time and message text, while any other value shows publish time, title, description and a
	 * picture. It keeps the list it is given, so replaceMessages and markItemRead change that same
	 * list in place.
	 */
	static class MessageAdapter extends BaseAdapter {

        private static final int TYPE_SINGLE = 1;

        LayoutInflater inflater;

        List<InfoMessage> messages;

        Context context;

        int viewType;
        com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

        public MessageAdapter(Context context, List<InfoMessage> messages, int viewType) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.messages = messages;
            this.viewType = viewType;

            imageOptions = buildImageOptions();
        }

        /**
         * Refills the held list in place instead of switching references. The argument must not be
         * that same list, since clearing it first would leave it empty.
         */
        public void replaceMessages(List<InfoMessage> messages) {
            List<InfoMessage> oldMessages = new ArrayList<InfoMessage>();
            this.messages.clear();
            this.messages.addAll(messages);
            notifyDataSetChanged();
        }

        /**
         * Finds the first row whose zid parses to the given id and marks it read: bsIsRead for the
         * multi-field layout, state for the single layout, the two fields getView checks. A
         * non-numeric zid throws NumberFormatException.
         */
        public void markItemRead(int zid) {
            List<InfoMessage> newMessageList = new ArrayList<InfoMessage>();
            newMessageList.addAll(messages);

            for (InfoMessage message : newMessageList) {
                if (Integer.parseInt(message.zid) == zid) {
                    if (viewType != TYPE_SINGLE) {
                        message.bsIsRead = 1;
                    } else {
                        message.state = 1;
                    }

                    break;
                }
            }

            messages.clear();
            messages.addAll(newMessageList);
            notifyDataSetChanged();
        }

        public List<InfoMessage> getMessages() {
            return messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the numeric zid; a non-numeric zid throws NumberFormatException.
            return Long.parseLong(messages.get(position).zid);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates without a parent and caches the four views in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_message, null, false);
                holder = new ViewHolder();

                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_content_desc);
                holder.iconView = (ImageView) convertView.findViewById(R.id.ic_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            InfoMessage msg = messages.get(position);

            if (viewType != TYPE_SINGLE) {
                holder.timeView.setText(formatTime(msg.bsPublishTime));
                holder.titleView.setText(msg.bsTitle);
                holder.contentView.setText(msg.bsDescription);
                // The placeholder is set before loading, so a recycled row does not show the
                // previous row's picture while the new one loads.
                holder.iconView.setImageResource(R.drawable.ic_msg_bg);
                convertView.findViewById(R.id.layout_content).setVisibility(View.VISIBLE);

                ImageLoader.display(msg.bsPicUrl, holder.iconView, imageOptions);
            } else {
                holder.timeView.setText(formatTime(msg.sendtime));
                // The single layout hides the title and the content block; viewType never changes,
                // so recycled rows never need them shown again.
                holder.titleView.setVisibility(View.GONE);
                holder.contentView.setText(msg.msgcontent);
                convertView.findViewById(R.id.layout_content).setVisibility(View.GONE);
            }

            // Read rows use the lighter #999999 and unread rows the darker #666666; either flag
            // set to 1 counts as read.
            if (msg.state == 1 || msg.bsIsRead == 1) {
                holder.contentView.setTextColor(Color.parseColor("#999999"));
            } else {
                holder.contentView.setTextColor(Color.parseColor("#666666"));
            }

            return convertView;
        }

        private boolean isTypeOne(int viewType) {
            return viewType == TYPE_SINGLE;
        }

        /**
         * Takes milliseconds and passes seconds to DateUtil, so 90,000,000 ms becomes 90,000 s. A
         * date equal to today's or yesterday's string gets the today or yesterday text with the
         * time. Otherwise the leading dash-separated field is compared with today's to choose
         * between formatBlank and formatBlankPattern.
         */
        private String formatTime(long millis) {
            String today = DateUtil.getTodayDate();
            String yesterday = DateUtil.getYesterdayDate();
            String dateString = DateUtil.formatDate(millis / 1000);

            if (dateString.equals(today)) {
                String timePeriod = DateUtil.formatMinuteChar(millis / 1000);
                return context.getString(R.string.today, timePeriod);
            } else if (dateString.equals(yesterday)) {
                String timePeriod = DateUtil.formatMinuteChar(millis / 1000);
                return context.getString(R.string.yesterday, timePeriod);
            } else {
                String dateValues[] = dateString.split("-");
                String todayValues[] = today.split("-");

                if (dateValues[0].equals(todayValues[0])) {
                    return DateUtil.formatBlank(millis / 1000);
                } else {
                    return DateUtil.formatBlankPattern(millis / 1000);
                }
            }
        }

        /**
         * Shows ic_msg_bg for empty and failed URIs, caches in memory and on disk, honours EXIF
         * orientation, fades in over 300 ms and decodes as RGB_565, which uses 2 bytes per pixel
         * instead of 4 and has no alpha.
         */
        private com.nostra13.universalimageloader.core.DisplayImageOptions buildImageOptions() {
            return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_msg_bg)
                    .showImageOnFail(R.drawable.ic_msg_bg).cacheInMemory(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
                    .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).cacheOnDisk(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        /**
         * Per-row view cache stored as the row view's tag.
         */
        class ViewHolder {
            TextView timeView;
            TextView titleView;
            TextView contentView;
            ImageView iconView;
        }
    }
}
