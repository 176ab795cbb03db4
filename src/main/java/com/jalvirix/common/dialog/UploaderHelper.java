/*
 * Uploads a batch of files one at a time as multipart POSTs and reports progress, success and
 * failure through CallbackDispatcher. A single instance keeps the batch in lists: the head of
 * pendingFiles is the current upload, and each file moves to uploadedFiles or failedFiles when its
 * call returns. Callers fill the queue with enqueueFiles or restoreUploadQueue and start with
 * uploadNext. After each result a MSG_FAILURE message on a private HandlerThread resets the
 * current file and starts the next. Cache-table rows written on enqueue let restoreUploadQueue
 * rebuild the queue for the same user.
 */
package com.jalvirix.common.dialog;

import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.jalvirix.api.HttpHelper;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.db.UploadCacheDao;
import com.jalvirix.entities.UploadCacheInfo;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.MyApplication;
import com.quanliucheng.jxrmyy.R;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UploaderHelper implements HttpHelper.HttpCallback {

	private static final String TAG = "UploaderHelper";
	private static final int MSG_PROGRESS = 100;
	private static final int MSG_COMPLETE = 101;
	private static final int MSG_FAILURE = 102;
	
	private static final String LIST_DATA = "ListData";
	private static final String MAP_KEY = "Key";
	private static final String MAP_VALUE = "Value";
	
	private static final String UPLOAD_URL = ApiUrls.UPLOAD_FILE_URL;
	
	/**
	 * The enum constant is created once, when getInstance first touches the enum, so the helper
	 * and its handler thread are built lazily and only once.
	 */
	private enum UploaderHolder {
		Instance;

		private UploaderHelper instance;

		private UploaderHolder() {
			instance = new UploaderHelper();
			instance.initHandler();
		}

		private UploaderHelper getUploader() {
			return instance;
		}
	}

	public static UploaderHelper getInstance() {
		return UploaderHolder.Instance.getUploader();
	}

	private HandlerThread handlerThread;
	private Handler handler;

	private int formId;
	private String checkTime;
	private String hospitalName;
	private String department;
	
	/**
	 * A file's position in allFiles is the index reported to listeners; removing a file from it
	 * shifts the indexes of later files.
	 */
	private List<String> allFiles = new ArrayList<String>();
	private List<String> pendingFiles = new ArrayList<String>();
	private List<String> uploadedFiles = new ArrayList<String>();
	private List<String> failedFiles = new ArrayList<String>();
	/**
	 * Paths removed mid-batch, kept so pruneFailedQueue can strip them from failedFiles.
	 */
	private List<String> removedFiles = new ArrayList<String>();
	private Map<String, String> fileUuids = new HashMap<String, String>();
	
	private String currentFilePath;
	private int currentIndex;
	private int progress;

	private Map<String, String> uploadParams = new HashMap<String, String>();

	/**
	 * The in-flight call; onFailure compares against it, so results of superseded calls are
	 * dropped.
	 */
	private Call currentCall;
	private String userId;
	
	private void initHandler() {
		LogManager.logDebug(TAG, "init");
		handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// removeMessages drops any other queued tick, so only one tick chain runs even if
				// uploadNext posted another.
				case MSG_PROGRESS:
					// simulated progress, held at 95 until the server answers
					removeMessages(MSG_PROGRESS);
					// Ticks start 300 ms after the upload and repeat every 200 ms, so progress 94
					// is reported at about 18.9 s; the tick that reaches 95 stops without
					// reporting.
					progress++;
					if (progress >= 95) {
						progress = 95;
					} else {
						CallbackDispatcher.getInstance().dispatchUploadProgress(currentFilePath, currentIndex, progress);
						sendEmptyMessageDelayed(MSG_PROGRESS, 200);
					}
					break;
				// onResponse posts this before MSG_FAILURE on the same looper, so 100 percent is
				// reported for the finished file before resetCurrent clears its path and index.
				case MSG_COMPLETE:
					removeMessages(MSG_COMPLETE);
					CallbackDispatcher.getInstance().dispatchUploadProgress(currentFilePath, currentIndex, 100);
					progress = 0;
					break;
				// Handles both success and failure: it resets the current file and starts the next
				// pending one, or ends the batch when none is left.
				case MSG_FAILURE:
					removeMessages(MSG_FAILURE);
					try {
						resetCurrent();
						uploadNext(null);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
	}

	/**
	 * Replaces any previous batch. With resume false every path gets a fresh random UUID, and a
	 * path listed twice keeps the later one; with resume true the existing fileUuids, such as
	 * those from setFileUuids, are kept. The cache table is then cleared and one row is written
	 * per path.
	 */
	public void enqueueFiles(List<String> filePathList, int formId, Map<String, String> uploadParams, boolean resume) {
		clearQueues();
		allFiles.addAll(filePathList);
		pendingFiles.addAll(filePathList);
		this.formId = formId;
		// Only these four values are kept; the map itself reaches the server only if it is also
		// passed to uploadNext.
		if(uploadParams != null){
			this.userId = uploadParams.get("uid");
			this.hospitalName = uploadParams.get("hospitalname");
			this.department = uploadParams.get("department");
			this.checkTime = uploadParams.get("checktime");
			
		}
		
		if (!resume) {
			fileUuids.clear();
			for (int i = 0; i < filePathList.size(); ++i) {
				UUID randomUUID = UUID.randomUUID();
				LogManager.logDebug(TAG, "addToUploadQueue" + randomUUID.toString());
				fileUuids.put(filePathList.get(i), randomUUID.toString());
			}
		}
		clearUploadCache();
		saveUploadCache(filePathList);
	}

	public List<String> getAllFiles() {
		return allFiles;
	}

	public List<String> getPendingFiles() {
		return pendingFiles;
	}

	public List<String> getUploadedFiles() {
		return uploadedFiles;
	}

	public List<String> getFailedFiles() {
		return failedFiles;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public String getCurrentFilePath() {
		return currentFilePath;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Returns true when a pending or failed file is removed. For the file being uploaded, it
	 * returns whether the live call was cancelled, and false when there is no live call even
	 * though the file has left the queues. Any other path gives false. filePath must not be null.
	 */
	public boolean removeFile(String filePath) throws IOException {

		boolean result = false;

		if (filePath.equals(currentFilePath)) {
			updateCacheEntry(filePath);
			pendingFiles.remove(filePath);
			fileUuids.remove(filePath);
			allFiles.remove(filePath);
			
			removedFiles.add(filePath);
			
			if (currentCall != null && currentCall.isCanceled() == false) {
				currentCall.cancel();
				result = currentCall.isCanceled();
				
				// Starting the next upload here keeps the queue moving, since the cancelled call's
				// onFailure is ignored once it is no longer the current call.
				currentCall = uploadNext(null);
			}
		} else if (pendingFiles.contains(filePath) || failedFiles.contains(filePath)) {
			updateCacheEntry(filePath);
			pendingFiles.remove(filePath);
			fileUuids.remove(filePath);
			allFiles.remove(filePath);
			failedFiles.remove(filePath);
			
			removedFiles.add(filePath);
			
			result = true;
		}
		return result;
	}

	public boolean hasPendingFiles() {
		return !pendingFiles.isEmpty();
	}

	public int getFormId() {
		return formId;
	}

	public String getCheckTime(){
		return checkTime;
	}
	public String getHospitalName(){
		return hospitalName;
	}
	public String getDepartment(){
		return department;
	}
	
	/**
	 * With an empty queue this ends the batch: ticks stop, state resets, a detail-item change is
	 * dispatched and null is returned. Otherwise it sends the head of pendingFiles, which stays
	 * there until its result removes it.
	 */
	public Call uploadNext(Map<String, String> data) throws IOException {
		Call result = null;
		if (pendingFiles.isEmpty()) {
			handler.removeMessages(MSG_PROGRESS);
			resetCurrent();
			CallbackDispatcher.getInstance().dispatchDetailItemChange(true, false);
			LogManager.logDebug(TAG, " upload queue no data");
		} else {
			if (data != null) {
				uploadParams = data;
			}
			try {
				currentFilePath = pendingFiles.get(0);
				String uuid = fileUuids.get(currentFilePath);
				LogManager.logDebug(TAG, "uuid : " + uuid);
				currentIndex = allFiles.indexOf(currentFilePath);
				
				File file = new File(currentFilePath);
				currentCall = HttpHelper.postMultipart(UPLOAD_URL, uploadParams, file, uuid, this);
				handler.sendEmptyMessageDelayed(MSG_PROGRESS, 300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = currentCall;
		}
		return result;
	}

	/**
	 * fileUuids and the cache table are left as they are, and removeCallbacksAndMessages(null)
	 * drops every pending tick and queue advance.
	 */
	public void cancelAll() {
		if (currentCall != null && currentCall.isCanceled() == false) {
			currentCall.cancel();
		}
		clearQueues();
		resetCurrent();
		handler.removeCallbacksAndMessages(null);
	}
	
	private void clearQueues(){
		allFiles.clear();
		pendingFiles.clear();
		uploadedFiles.clear();
		failedFiles.clear();
		removedFiles.clear();
	}
	
	private void resetCurrent(){
		currentIndex = 0;
		currentFilePath = "";
		progress = 0;
	}
	
	/**
	 * Removes every path in removedFiles from failedFiles; the log line only reports the pending
	 * count.
	 */
	private void pruneFailedQueue(){
		LogManager.logDebug(TAG, " unupload size : " + getPendingFiles().size());
		for (String string : removedFiles) {
			failedFiles.remove(string);
		}
	}
	
	/**
	 * Writes one cache row per path with the batch fields and that path's UUID; userId must be a
	 * decimal integer string, or Integer.parseInt throws.
	 */
	private void saveUploadCache(List<String> filePathList) {
		for (String string : filePathList) {
			
			UploadCacheInfo uploadCacheInfo = new UploadCacheInfo();
			uploadCacheInfo.uid = Integer.parseInt(userId);
			uploadCacheInfo.checkTime = checkTime;
			uploadCacheInfo.department = department;
			uploadCacheInfo.fid = formId;
			uploadCacheInfo.hospitalName = hospitalName;
			uploadCacheInfo.filePath = string;
			uploadCacheInfo.uuid = fileUuids.get(string);
			UploadCacheDao.insert(MyApplication.getAppContext(), uploadCacheInfo);
		
		}
	}
	/**
	 * Deletes the file's cache row: it finds the row id by path, builds a record with that id (0
	 * when nothing matches) and the batch fields, and passes it to UploadCacheDao.delete.
	 */
	private void updateCacheEntry(String filePath) {
		UploadCacheInfo uploadCacheInfo = new UploadCacheInfo();
		UploadCacheInfo uploadCacheInfoId = UploadCacheDao.findOne(MyApplication.getAppContext(), "filePath="+DatabaseUtils.sqlEscapeString(filePath), null, false);
		int id = 0;
		if(uploadCacheInfoId != null){
			 id = uploadCacheInfoId.id;
		}
		uploadCacheInfo.id = id;
		uploadCacheInfo.checkTime = checkTime;
		uploadCacheInfo.department = department;
		uploadCacheInfo.fid = formId;
		uploadCacheInfo.hospitalName = hospitalName;
		uploadCacheInfo.filePath = filePath;
		uploadCacheInfo.uuid = fileUuids.get(filePath);
		UploadCacheDao.delete(MyApplication.getAppContext(), uploadCacheInfo);
		
		
	}

	private void clearUploadCache() {
		UploadCacheDao.clear(MyApplication.getAppContext());
	}

	public void setFileUuids(Map<String, String> fileUuids) {
		this.fileUuids = fileUuids;
	}

	/**
	 * The queue is rebuilt without clearing the current lists, so paths are appended. Each row
	 * overwrites the batch fields, leaving the last row's values. The uid check compares text, so
	 * account uid "7" matches a row uid of 7.
	 */
	public void restoreUploadQueue() {
		UserAccount userAccount = StatefulEntityDao.findOneActive(MyApplication.getAppContext());
		List<UploadCacheInfo> list = UploadCacheDao.findAll(MyApplication.getAppContext());
		if(userAccount == null || list == null || (!list.isEmpty() && !userAccount.uid.equals("" + list.get(0).uid))){ 	
			//如果用户没有登录，那么不进行恢复
			//如果用户登录了，但是登陆用户不一致，也不进行恢复
			return;
		}
		
		List<String> filePathList = new ArrayList<String>();
		Map<String, String> tempUploadParams = new HashMap<String, String>();
		Map<String, String> tempFileUuids = new HashMap<String, String>();
		
		for (UploadCacheInfo uploadCacheInfo : list) {
			userId = "" + uploadCacheInfo.uid;
			formId = uploadCacheInfo.fid;
			hospitalName = uploadCacheInfo.hospitalName;
			department = uploadCacheInfo.department;
			checkTime = uploadCacheInfo.checkTime;
			filePathList.add(uploadCacheInfo.filePath);
			tempFileUuids.put(uploadCacheInfo.filePath, uploadCacheInfo.uuid);
		}

			// Form fields come from the signed-in account, with its token sent as "ticket" and the
			// form id as "riid".
			tempUploadParams.put("uid", userAccount.uid);
			tempUploadParams.put("ticket", userAccount.token);
			tempUploadParams.put("riid", formId+"");
			tempUploadParams.put("hospitalname", hospitalName);
			tempUploadParams.put("department", department);
			tempUploadParams.put("checktime", checkTime);
		
		uploadParams = tempUploadParams;					//待上传文件属性键值对组
		setFileUuids(tempFileUuids);						//待上传文件对应的uuid列表
		
		allFiles.addAll(filePathList);
		pendingFiles.addAll(filePathList);
	}

	@Override
	public void onFailure(Call call, IOException e) {
		LogManager.logDebug(TAG, "on Failure ! ");
		if (call != currentCall) {
			return;
		}
		// The file leaves pendingFiles and is listed once in failedFiles; it is not retried in
		// this batch, and MSG_FAILURE moves on to the next file.
		if (!pendingFiles.isEmpty()) {
			pendingFiles.remove(currentFilePath);
			if(!failedFiles.contains(currentFilePath)){
				failedFiles.add(currentFilePath);
			}
			pruneFailedQueue();
			CallbackDispatcher.getInstance().dispatchUploadStatus(
					currentIndex, 
					MyApplication.getAppContext().getString(R.string.toast_check_network), 
					currentFilePath);
			handler.sendEmptyMessage(MSG_FAILURE);
		}
	}

	/**
	 * The body is read once into a string. Success needs both an HTTP 2xx code and
	 * JsonParseUtil.isStatusOk; anything else goes through onFailure with a null exception.
	 */
	@Override
	public void onResponse(Call call, Response response) throws IOException {
		LogManager.logDebug(TAG, " onResponse : " + response.toString());
		String jsonString = response.body().string();
		LogManager.logDebug(TAG, " onResponse : " + jsonString);
		if(response.isSuccessful() && JsonParseUtil.isStatusOk(jsonString)){
			if (!pendingFiles.isEmpty()) {
				updateCacheEntry(currentFilePath);
				pendingFiles.remove(currentFilePath);
				fileUuids.remove(currentFilePath);
				uploadedFiles.add(currentFilePath);
				JSONObject dataObject = JsonParseUtil.parseJsonObject(jsonString);
				// optString gives an empty string when "data" is missing, and that string is
				// passed on as the medical id.
				String medicalId = dataObject.optString("data");
				LogManager.logDebug(TAG, " onRespone : medical id : " + medicalId);
				pruneFailedQueue();
				handler.sendEmptyMessage(MSG_COMPLETE);
				// A success is reported through dispatchUploadComplete together with the server's medical
				// id.
				CallbackDispatcher.getInstance().dispatchUploadComplete(currentIndex, " upload success ", medicalId, currentFilePath);
				// continue with the next queued file
				handler.sendEmptyMessage(MSG_FAILURE);
			}
			
		}else{
			onFailure(call, null);
		}
	}

	/**
	 * Callbacks for upload events, each carrying the batch index and file path; progress values
	 * run from 1 to 95 while waiting and reach 100 on completion.
	 */
	public interface UploadListener {
		public void onComplete(int index, String description, String badCaseid, String filePath);
		public void onProgress(String filePath, int index, int progress);
		public void onStatus(int msgCode, String description, String filePath);
	}
	

}
