/*
 * Base fragment for screens that look up medical reports and keep a user's family data, issuing
 * API calls through RegistrationApi and handling every reply in one callback. Each request method
 * cancels any earlier call filed under the same URL key, then stores the new Call in
 * pendingRequests. onResponse and onFailure pick a branch by comparing the finished request's URL
 * string with the URL constants. Configuration, family and hospital replies are written to the
 * local database, while report-lookup replies become numeric status codes that notifyResult hands
 * to CallbackDispatcher after a delay. Subclasses fill the shared fields before calling a request
 * method, since those values are read when the call is built, and receive a closing
 * onRequestFinished call.
 */
package com.jalvirix.ui.activity.records;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.dialog.GsonHelper;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.api.BaseApi;
import com.jalvirix.api.HttpHelper;
import com.jalvirix.api.RegistrationApi;
import com.jalvirix.api.ToastUtil;
import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.db.DepartmentDao;
import com.jalvirix.db.HospitalDao;
import com.jalvirix.db.MedicalCardDbHelper;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.activity.user.FriendInfoActivity;
import com.jalvirix.ui.base.BaseFragment;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses implement onRequestFinished, which onResponse calls once for every successful reply
 * and once for every failed reply that handleErrorResponse does not take over, passing the request
 * URL as the tag.
 */
public abstract class ObtainRecordFragment extends BaseFragment implements HttpHelper.HttpCallback {
    protected static final String TAG = "ObtainRecordFragment";
    protected static final int CODE_NO_HISTORY = 100;
    protected static final int CODE_HAS_HISTORY = 101;
    protected static final int CODE_CHECK_FAILED = 102;
    protected static final int CODE_NETWORK_ERROR = 103;

    /**
     * Each URL has two roles: it is the key under which the matching request method files its Call
     * in pendingRequests, and it is the string that onResponse and onFailure compare with the
     * finished request's URL to choose a branch.
     */
    protected static final String URL_GET_CONFIGURATION = ApiUrls.getAllConfigInfoUrl;                                // 获取系统配置信息
    protected static final String URL_GET_FAMILY = ApiUrls.insertRelativeInfoUrl;
    protected static final String URL_GET_FAMILIES = ApiUrls.getAllRelativeInfoUrl;          // 获取家庭成员列表
    protected static final String URL_GET_HOSPITALS = ApiUrls.getAllCustomerHospitalUrl;
    protected static final String URL_GET_VERIFICATION_CODE = ApiUrls.getRelativeMobileCodeUrl;
    protected static final String URL_CHECK_HISTORY = ApiUrls.submitMedicalRecordUrl;
    protected static final String URL_REMIND = ApiUrls.reportRemindUrl;
    protected static final String URL_CHECK_EXIST = ApiUrls.getReportByBarcodeUrl;
    protected static final String URL_CHECK_RECORD = ApiUrls.getReportByMedicalCardUrl;
    protected static final String URL_CHECK_NUMBER = ApiUrls.getReportByMobileUrl;
    protected static final String URL_CHECK_HISTORY_EXISTS = ApiUrls.checkupByMobileUrl;
    protected static final String URL_GET_VERIFICATION_CHECKUP = ApiUrls.getCheckupMobileCodeUrl;
    // The names QueryRecordFragment gives these requests in onRequestFinished.
    protected static final String queryRecordUrl = URL_CHECK_HISTORY;
    protected static final String sendVerifyCodeUrl = URL_GET_VERIFICATION_CODE;
    protected static final String checkupVerifyCodeUrl = URL_GET_VERIFICATION_CHECKUP;
    /**
     * This is the same value requestCardBind uses as its pendingRequests key, and the callbacks
     * handle replies from that URL together with the report-lookup URLs.
     */
    protected static final String idCardUrl = ApiUrls.getAllReportUrl;

    /**
     * The Handler is created when the fragment is constructed, so posted work runs on that
     * thread's looper; notifyResult and the family-list branch of onResponse both post through it.
     */
    protected Handler handler = new Handler();


    /**
     * Most request calls send this member. requestRemind and openFriendInfo read its familyId, so
     * it must be non-null before either is called.
     */
    protected FamilyMember family;

    /**
     * userId, patientId and cardNo are passed by value when a call is built, so reassigning them
     * afterwards does not change a request that is already in flight.
     */
    protected String userId;

    protected String patientId;

    protected String cardNo;

    /**
     * The record-submission, detail and existing-record requests send this value; checkupType goes
     * only to requestCheckRecord, and remindType goes only to requestRecordExist.
     */
    protected String recordType;

    protected String checkupType;

    protected Hospital hospital;

    protected CharSequence from;

    /**
     * The "extra" argument: a scanned code, or the family id the page was opened for.
     */
    protected CharSequence fromLabel;

    protected String remindType;

    /**
     * The service is resolved once per fragment instance, and every request method goes through
     * it.
     */
    protected RegistrationApi apiService = (RegistrationApi) new BaseApi<>().resolveApi(BaseApi.ApiType.MEDICAL);

    /**
     * Whatever is passed in, this always builds a QueryRecordFragment, storing the values under
     * the keys label, extra, from and hid for that fragment to read.
     */
    public static Fragment newInstance(CharSequence label, CharSequence extra, CharSequence from, int hid) {
        Fragment fragment = new QueryRecordFragment();
        Bundle args = new Bundle();
        args.putCharSequence("label", label);
        args.putCharSequence("extra", extra);
        args.putCharSequence("from", from);
        args.putInt("hid", hid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The map holds at most one tracked Call per key, so a new request under an existing key
     * replaces and cancels the older one.
     */
    private Map<String, Call> pendingRequests = new HashMap<String, Call>();

    /**
     * Calls are cancelled but stay in the map; onDestroy relies on this to stop whatever is still
     * outstanding. The isCanceled check skips calls that were cancelled earlier.
     */
    protected void cancelAllRequests() {
        for (Call httpCall : pendingRequests.values()) {
            if (!httpCall.isCanceled()) {
                httpCall.cancel();
            }
        }
    }

    /**
     * The entry is removed before it is cancelled, so calling this for an absent key, or twice for
     * the same key, does nothing.
     */
    protected void cancelRequest(String requestTag) {
        if (pendingRequests.containsKey(requestTag)) {
            Call httpCall = pendingRequests.remove(requestTag);
            if (!httpCall.isCanceled()) {
                httpCall.cancel();
            }
        }
    }

    /**
     * 获取系统配置信息
     */
    protected void requestConfiguration() {
        cancelRequest(URL_GET_CONFIGURATION);
        // The reply reaches onResponse, where saveConfiguration rewrites the hospital, department
        // and family tables.
        Call httpCall = apiService.postRequest(getActivity(), URL_GET_CONFIGURATION, this);
        pendingRequests.put(URL_GET_CONFIGURATION, httpCall);
    }

    /**
     * 获取验证码
     */
    protected void requestVerificationCode() {
        LogManager.logDebug(TAG, "postGetVerification !");
        cancelRequest(URL_GET_VERIFICATION_CODE);
        try {
            // The key here only controls cancellation; onResponse branches on the real request URL
            // instead. If building the call throws, the catch logs the error and nothing is filed,
            // and the previous call has already been cancelled.
            Call request = apiService.queryRecords(getActivity(), this, userId, patientId);
            pendingRequests.put(URL_GET_VERIFICATION_CODE, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取验证码
     */
    protected void requestCheckupVerification() {
        LogManager.logDebug(TAG, "postGetVerificationnCheckup !");
        cancelRequest(URL_GET_VERIFICATION_CHECKUP);
        try {
            Call request = apiService.getCardInfo(getActivity(), this, userId);
            pendingRequests.put(URL_GET_VERIFICATION_CHECKUP, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameters shadow the fields with the same names, so the caller's values are sent rather
     * than the fields. The family value still comes from the field.
     */
    protected void requestRecords(String userId, String patientId, String recordType, String cardNo, String authCode) {
        LogManager.logDebug(TAG, "post get record !");
        cancelRequest(URL_CHECK_HISTORY);
        try {
            Call request = apiService.submitBooking(getActivity(), this, userId, recordType, patientId, family, cardNo, authCode);
            pendingRequests.put(URL_CHECK_HISTORY, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestFamilies() {
        cancelRequest(URL_GET_FAMILIES);
        try {
            Call request = apiService.postRequest(getActivity(), URL_GET_FAMILIES, this);
            pendingRequests.put(URL_GET_FAMILIES, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestRecordDetail() {
        cancelRequest(URL_CHECK_NUMBER);
        try {
            // A reply from URL_CHECK_NUMBER is treated like the other report lookups: a count
            // above 0 gives status 1, otherwise status 0.
            Call request = apiService.confirmAppointment(getActivity(), this, userId, patientId, cardNo, family, recordType);
            pendingRequests.put(URL_CHECK_NUMBER, request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void requestExistingRecord() {
        cancelRequest(URL_CHECK_HISTORY_EXISTS);
        try {
            // onResponse handles this reply on its own path, forwarding the server's integer data
            // field as the status code.
            Call request = apiService.submitIdentifyCode(getActivity(), this, userId, family, recordType);
            pendingRequests.put(URL_CHECK_HISTORY_EXISTS, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestRecordExist() {
        cancelRequest(URL_CHECK_EXIST);
        try {
            Call request = apiService.getReportByBarcode(getActivity(), this, userId, patientId, cardNo, family, remindType);
            pendingRequests.put(URL_CHECK_EXIST, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestCheckRecord() {
        cancelRequest(URL_CHECK_RECORD);

        // Unlike the earlier request methods, this one catches no exception while building the
        // call, and neither do requestCardBind and requestRemind; such an exception reaches the
        // caller.
        Call request = apiService.getReportPdf(getActivity(), this, userId, patientId, cardNo, family, checkupType);
        pendingRequests.put(URL_CHECK_RECORD, request);
    }

    protected void requestCardBind(String cardNo) {
        cancelRequest(ApiUrls.getAllReportUrl);

        // The cardNo parameter is sent, not the field, and the call is filed under
        // getAllReportUrl, which has the same value as idCardUrl.
        Call request = apiService.bindPatient(getActivity(), this, family, cardNo);
        pendingRequests.put(ApiUrls.getAllReportUrl, request);
    }

    protected void requestRemind() {
        cancelRequest(URL_REMIND);
        // This reads family.familyId, so family must be non-null. In onResponse the reply only
        // leads to a ToastUtil message.
        Call request = apiService.registerNumber(getActivity(), this, userId, patientId, cardNo, family.familyId);
        pendingRequests.put(URL_REMIND, request);
    }

    /**
     * A code request is about to go out; the loading dialog shows until its reply, when
     * onResponse or onFailure closes it.
     */
    protected void prepareVerifyCode() {
        showLoadingDialog();
    }

    /**
     * Together with response.isSuccessful(), this decides whether onResponse takes its success
     * branch. Subclasses can override it to change what counts as an OK body.
     */
    protected boolean checkResponse(String response) throws IOException {
        return JsonParseUtil.isStatusOk(response);
    }

    protected JSONObject parseJson(String response) {
        return JsonParseUtil.parseJsonObject(response);
    }

    /**
     * The status codes sent from this class are: 0 when no reports match, 1 when reports are
     * found, 3 after an error reply, 4 after a transport failure, or the server's own code for
     * URL_CHECK_HISTORY_EXISTS. Delivery waits 800 ms, and message carries either the raw body or
     * null.
     */
    protected void notifyResult(final int code, final String message) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CallbackDispatcher.getInstance().dispatchStatusChanged(code, message);
            }
        }, 800);
    }

    @Override
    public void onDestroy() {
        // Every tracked call is cancelled before the fragment is torn down, so requests stop once
        // the fragment goes away.
        cancelAllRequests();
        super.onDestroy();
    }

    /**
     * 请求失败时候回调
     */
    @Override
    public void onFailure(Call call, IOException e) {

        // Only the report-lookup URLs turn a transport failure into status 4, sent with no
        // message. Any other failed request just closes the dialog.
        String requestTag = call.request().url().toString();
        if (requestTag.equals(URL_CHECK_HISTORY) || requestTag.equals(URL_CHECK_EXIST)
                || requestTag.equals(URL_CHECK_NUMBER) || requestTag.equals(URL_CHECK_HISTORY_EXISTS)
                || requestTag.equals(URL_CHECK_RECORD) || requestTag.equals(ApiUrls.getAllReportUrl)) {
            notifyResult(4, null);

        }
        // This runs for every failure, matched or not, so the loading dialog never stays open
        // after an I/O error.
        dismissLoadingDialog();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        LogManager.logDebug(TAG, " onResponse : " + response.toString());
        // The dialog is closed before the body is read, so every reply, good or bad, ends the
        // loading state.
        dismissLoadingDialog();
        // An OkHttp body can be read only once, so it is kept in responseBody and every branch
        // below reuses it.
        String responseBody = response.body().string();
        LogManager.logDebug(TAG, " onResponse : " + responseBody);
        String requestTag = response.request().url().toString();

        // Both the HTTP status and the body check must pass. A 200 response whose body fails
        // checkResponse goes to the error branch.
        if (response.isSuccessful() && checkResponse(responseBody)) {
            // 请求成功

            if (requestTag.equals(URL_GET_CONFIGURATION)) {
                // 保存所有的系统配置信息
                saveConfiguration(responseBody);

                // This dismiss is dispatched directly on the callback's thread, whereas the
                // family-list branch posts the same dismiss through handler.
                CallbackDispatcher.getInstance().dispatchDismiss();

            } else if (requestTag.equals(URL_GET_FAMILIES)) {

                // This branch is skipped once the fragment is detached, because saveFamilies needs
                // the activity as its database context; in that case the dismiss is not sent
                // either.
                if (getActivity() != null) {
                    saveFamilies(responseBody);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogManager.logDebug(TAG, "onResponse  URL_GET_FAMILIES");
                            CallbackDispatcher.getInstance().dispatchDismiss();
                        }
                    });
                }

            } else if (requestTag.equals(URL_GET_FAMILY)) {

                // A data object is expected here. The parsed member is cached, then announced
                // through dispatchDataChange with TAG as its source.
                JSONObject jsonObj = JsonParseUtil.parseJsonObject(responseBody).optJSONObject("data");
                FamilyMember family = JsonParseUtil.parseFamily(jsonObj);
                CacheEntityDao.saveCacheEntity(getActivity(), family);
                CallbackDispatcher.getInstance().dispatchDataChange(true, family, TAG);

            } else if (requestTag.equals(URL_GET_HOSPITALS)) {

                if (getActivity() != null) {

                    // Stored hospitals are replaced with the parsed list, but only while the
                    // fragment is attached, since the DAOs take the activity as their context.
                    List<Hospital> list = GsonHelper.parseHospitals(responseBody);
                    LogManager.logDebug(TAG, " hospitals size : " + list.size());
                    HospitalDao.deleteHospitalWhereOrder(getActivity(), 0, null);
                    HospitalDao.saveHospitalList(getActivity(), list);
                }

            } else if (requestTag.equals(URL_GET_VERIFICATION_CODE)) {

                // The body is only parsed here; the subclass learns of the success through the
                // onRequestFinished call below.
                parseJson(responseBody);

            } else if (requestTag.equals(ApiUrls.getCheckupMobileCodeUrl)) {
                // This compares against the same value as URL_GET_VERIFICATION_CHECKUP and, like
                // the branch above, only parses the body.
                parseJson(responseBody);

            } else if (requestTag.equals(URL_CHECK_HISTORY) || requestTag.equals(URL_CHECK_EXIST)
                    || requestTag.equals(URL_CHECK_NUMBER) || requestTag.equals(URL_CHECK_RECORD)
                    || requestTag.equals(ApiUrls.getAllReportUrl)) {
                JSONObject jsonObject = parseJson(responseBody);
                // For example, a body with count 2 sends status 1, while count 0 or no count field
                // (optInt gives 0) sends status 0. In both cases the full body goes along for the
                // listener to read.
                boolean exist = jsonObject.optInt("count") > 0;
                if (exist) {
                    notifyResult(1, responseBody);
                } else {
                    notifyResult(0, responseBody);
                }
                LogManager.logDebug(TAG, " exsit history : " + exist);

            } else if (requestTag.equals(URL_CHECK_HISTORY_EXISTS)) {

                JSONObject message = parseJson(responseBody);
                // optInt yields 0 when data is absent or not numeric, so such a reply is sent as
                // status 0.
                int code = message.optInt("data");
                LogManager.logDebug(TAG, " exsit history : " + code);
                notifyResult(code, null);

            } else if (requestTag.equals(URL_REMIND)) {
                ToastUtil.showServerMessage(responseBody, R.string.toast_record_remaind_error);
            }
            // This is reached for every successful reply, including URLs that none of the branches
            // above match.
            onRequestFinished(true, requestTag, "success");

        } else {// 请求失败

            JSONObject jsonObject = parseJson(responseBody);
            // message stays empty when the body does not parse to JSON, so the branches that test
            // TextUtils.isEmpty fall back to a string resource.
            String message = "";
            if (jsonObject != null) {
                message = jsonObject.optString("msg");
            }
            // If handleErrorResponse takes the body, nothing below runs, not even
            // onRequestFinished, so the subclass gets no callback for that reply.
            if (!handleErrorResponse(responseBody)) {

                if (requestTag.equals(URL_GET_CONFIGURATION) || requestTag.equals(URL_GET_FAMILIES)) {

                    if (TextUtils.isEmpty(message)) {
                        LogManager.logDebug(TAG, " get the configuration error. ");
                    } else {
                        LogManager.logDebug(TAG, message);
                    }

                } else if (requestTag.equals(URL_GET_FAMILY)) {

                    ToastUtil.showServerMessage(responseBody, R.string.toast_add_family_failure);

                } else if (requestTag.equals(URL_GET_VERIFICATION_CODE)) {
                    if (TextUtils.isEmpty(message)) {
                        ToastUtils.showToastRes(getActivity(), R.string.toast_get_verication_code_error, Toast.LENGTH_SHORT);
                    } else {
                        showToastStr(getActivity(), message, true);
                    }

                } else if (requestTag.equals(ApiUrls.getCheckupMobileCodeUrl)) {
                    if (TextUtils.isEmpty(message)) {
                        ToastUtils.showToastRes(getActivity(), R.string.toast_get_verication_code_error, Toast.LENGTH_SHORT);
                    } else {
                        showToastStr(getActivity(), message, true);
                    }

                } else if (requestTag.equals(URL_CHECK_HISTORY) || requestTag.equals(URL_CHECK_EXIST)
                        || requestTag.equals(URL_CHECK_NUMBER) || requestTag.equals(URL_CHECK_RECORD)
                        || requestTag.equals(ApiUrls.getAllReportUrl)) {
                    // message may be empty here; status 3 is still sent with the raw body
                    // regardless.
                    showToastStr(getActivity(), message, true);
                    notifyResult(3, responseBody);

                } else if (requestTag.equals(URL_CHECK_HISTORY_EXISTS)) {

                    if (!message.contains("身份证")) {
                    }
                    notifyResult(3, responseBody);
                    ToastUtils.showToastText(getActivity(), message, Toast.LENGTH_SHORT);

                } else if (requestTag.equals(URL_REMIND)) {
                    ToastUtil.showServerMessage(responseBody, R.string.toast_record_remaind_error);
                }
                // The server's msg, which may be empty, is passed as the reason for the failure.
                onRequestFinished(false, requestTag, message);
            }

        }
    }

    protected abstract void onRequestFinished(boolean success, String requestTag, String message);

    /**
     * This returns the stored account matching state=0. saveConfiguration and saveFamilies call
     * getUid() on the result, so such an account must exist when they run.
     */
    protected UserAccount getCurrentUser() {
        UserAccount user = StatefulEntityDao.findOne(getActivity(), "state=0", null, false);
        return user;

    }

    /**
     * Local reference data is rebuilt from a single configuration reply. Card rows are replaced
     * per family member inside the loop. The bulk deletes of all hospitals, all departments and
     * the user's cached members happen only after all three arrays are parsed, so an exception in
     * the loops leaves those tables unchanged.
     */
    protected void saveConfiguration(String responseBody) {
        List<Hospital> hospitals = new ArrayList<>();
        List departments = new ArrayList<>();
        List<FamilyMember> families = new ArrayList<>();

        // The data object must contain the arrays hospitalconfiglist, departmentlist and
        // relativelist. optJSONArray returns null for a missing key, and the length() call on that
        // null then throws.
        JSONObject data = parseJson(responseBody).optJSONObject("data");

        //医院列表
        JSONArray hospitalArr = data.optJSONArray("hospitalconfiglist");
        for (int i = 0; i < hospitalArr.length(); i++) {
            JSONObject tempHosObj = hospitalArr.optJSONObject(i);
            Hospital hospital = JsonParseUtil.parseHospital(tempHosObj);
            hospitals.add(hospital);
        }

        //科室列表
        JSONArray departArr = data.optJSONArray("departmentlist");
        for (int i = 0; i < departArr.length(); i++) {
            JSONObject tempObj = departArr.optJSONObject(i);
            departments.add(JsonParseUtil.parseDepartment(tempObj));
        }

        //家庭成员列表
        JSONArray familyArr = data.optJSONArray("relativelist");
        for (int i = 0; i < familyArr.length(); i++) {
            JSONObject tempObj = familyArr.optJSONObject(i);
            FamilyMember family = JsonParseUtil.parseFamily(tempObj);
            families.add(family);
            //  家庭成员的就诊卡信息
            List<MedicalCard> medicalCardLists = MedicalCardDbHelper.findList(getActivity(), "subjection=" + family.familyId, null, false);
            MedicalCardDbHelper.deleteList(getActivity(), medicalCardLists);
            List<MedicalCard> cardLists = JsonParseUtil.parseMedicalCardList(family.medicalCardList, family.familyId);
            MedicalCardDbHelper.saveList(getActivity(), cardLists);

        }
        LogManager.logDebug(TAG, " hospitalName size : " + hospitals.size() + " departments : " + departments.size()
                + " families size : " + families.size());

        HospitalDao.deleteAllHospitals(getActivity());
        DepartmentDao.deleteAllDepartments(getActivity());
        UserAccount user = getCurrentUser();
        // Only the current user's cached members, matched by userID, are cleared before the new
        // list is saved.
        List<FamilyMember> cacheEntityList = CacheEntityDao.findCacheEntityList(getActivity(), "userID=" + user.getUid(), null, false);
        CacheEntityDao.deleteCacheEntityList(getActivity(), cacheEntityList);

        HospitalDao.saveHospitalList(getActivity(), hospitals);
        DepartmentDao.saveDepartmentList(getActivity(), departments);
        CacheEntityDao.saveCacheEntityList(getActivity(), families);
    }

    /**
     * This does the same per-member card replacement as saveConfiguration but reads only a data
     * array. Cards belonging to members missing from the reply are left as they are, and the
     * user's cached member list is then swapped for the new one.
     */
    protected void saveFamilies(String responseBody) {
        List<FamilyMember> families = new ArrayList<>();
        JSONArray familyArr = parseJson(responseBody).optJSONArray("data");
        for (int i = 0; i < familyArr.length(); i++) {
            JSONObject tempObj = familyArr.optJSONObject(i);
            FamilyMember family = JsonParseUtil.parseFamily(tempObj);
            families.add(family);

            // 家庭成员的就诊卡信息
            List<MedicalCard> cards = MedicalCardDbHelper.findList(getActivity(), "subjection=" + family.familyId, null, false);
            MedicalCardDbHelper.deleteList(getActivity(), cards);
            List<MedicalCard> cardLists = JsonParseUtil.parseMedicalCardList(family.medicalCardList, family.familyId);
            MedicalCardDbHelper.saveList(getActivity(), cardLists);

        }
        LogManager.logDebug(TAG, " families size : " + families.size());
        UserAccount user = getCurrentUser();
        List<FamilyMember> cacheEntityList = CacheEntityDao.findCacheEntityList(getActivity(), "userID=" + user.getUid(), null, false);
        CacheEntityDao.deleteCacheEntityList(getActivity(), cacheEntityList);
        CacheEntityDao.saveCacheEntityList(getActivity(), families);
    }

    protected void saveHospitals(String responseBody) {

        List<Hospital> hospitalList = new ArrayList<>();
        JSONArray hospitalArr = parseJson(responseBody).optJSONArray("data");
        for (int i = 0; i < hospitalArr.length(); i++) {
            JSONObject tempHosObj = hospitalArr.optJSONObject(i);
            Hospital hospital = JsonParseUtil.parseHospital(tempHosObj);
            hospitalList.add(hospital);

            // The delete-and-save runs inside the loop, so each pass rewrites the whole list
            // gathered so far. With 3 entries the table is saved with 1, then 2, then 3 hospitals,
            // and an empty data array leaves the stored hospitals untouched.
            HospitalDao.deleteAllHospitals(getActivity());
            HospitalDao.saveHospitalList(getActivity(), hospitalList);
        }
    }

    /**
     * family must be set before this is called. FLAG_ACTIVITY_SINGLE_TOP reuses FriendInfoActivity
     * when it is already on top of the task instead of stacking another instance, and the member
     * is passed as the id extra.
     */
    protected void openFriendInfo() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), FriendInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("id", family.familyId);
        LogManager.logDebug(TAG, " start2FriendInfoActivity : " + family.familyId);
        startActivity(intent);
    }
}
