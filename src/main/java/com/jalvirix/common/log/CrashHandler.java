/*
 * Installs a singleton as the default uncaught-exception handler and points LogManager at a log
 * directory on external storage. init must run first, because it stores the context used later by
 * the toast and the upload code, and it keeps the previous handler. On a crash, handleException
 * shows a toast from its own Looper thread, saves a crash report and exits the process. The upload
 * helpers check for a fixed trace file and build a request map from the active account.
 */
package com.jalvirix.common.log;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.jalvirix.common.constants.StorageConstants;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.MyApplication;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * UncaughtException处理类
 */
public class CrashHandler implements UncaughtExceptionHandler{

	public static final String TAG ="CrashHandler";

	//系统默认的UncaughtException处理类 
	private UncaughtExceptionHandler defaultHandler;
	//CrashHandler实例
	private static CrashHandler instance = new CrashHandler();
	//程序的Context对象 
	private Context context;

	/** 获取CrashHandler实例 */
	public static CrashHandler getInstance() {
        return instance;
    }

	/**
	 * 初始化
	 */
	public void init(Context context) {
		this.context = context;
		// Captured before replacing it so the previous handler can still be delegated to.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);

		LogManager.setConfig(true, getLogDirectory());
	}

	private String getLogDirectory() {
		// Fixed folder under the external storage root; the mkdirs result is ignored, so the path
		// is returned even if creation failed.
		String logPath = Environment.getExternalStorageDirectory().getPath() + "/YiBanEr";
		File file = new File(logPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return logPath;
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable; for any other it exits the
		// process before returning, so the default handler sees only the null case.
		if (!handleException(ex) && defaultHandler != null) {
			//如果用户没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000); //让程序继续运行3秒再退出
			} catch (InterruptedException e) {
			}
			//退出程序
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * 自定义错误处理,收集错误信息.
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}

		// A Toast needs a Looper on its thread, so a new thread prepares one and then blocks in
		// loop() to process the toast's messages.
		new Thread() {
			public void run() {
				Looper.prepare();
                Toast toast = Toast.makeText(context, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_LONG);
                VdsAgent.showToast(toast);
				Looper.loop();
            }
        }.start();

		LogManager.saveCrashReport(MyApplication.getAppContext(), ex);

		// System.exit halts the VM, so the calls after it do not normally run.
		System.exit(1);
		android.os.Process.killProcess(android.os.Process.myPid());

		return true;
	}

	/**
	 * Runs the crash-type upload (type 0, isCrash true) off the calling thread.
	 */
	private class LogUploadThread extends Thread {

		@Override
		public void run() {
			uploadErrorLog(0, true);
		}
	}

	/**
	 * 存储本地unCaughtException产生的log后退出程序
	 */
	class CrashReportThread extends Thread {

		private Throwable error;

		public CrashReportThread(Throwable error) {
			this.error = error;
		}

		/**
		 * Saves the stored error first, then terminates; the order keeps the report from being
		 * lost.
		 */
		public void run() {
			LogManager.saveCrashReport(MyApplication.getAppContext(), error);
			System.exit(1);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Starts the upload thread only when the trace file already exists.
	 */
	private void uploadErrorLogIfExists(){
		//存在以前的unCaughtException产生的log时处理
		String ls = Environment.getExternalStorageDirectory().getPath() + "/YiBanEr/yiban_serious_err_info_trace.log";
		File f = new File(ls);
		if (f.exists()) {
			new LogUploadThread().start();
		}
	}
	
	/**	
	 * 组装错误日志上传参数
	 * @param logType 日志类型
	 * @param isCrash 是否crash引起的上传
	 */
	public void uploadErrorLog(final int logType, boolean isCrash) {
		String logFileName = isCrash ? StorageConstants.debugLogPath : StorageConstants.seriousErrorLogPath;
		// The checked file is always this fixed trace path under the external storage root.
		String logFilePath = Environment.getExternalStorageDirectory().getPath() + "/YiBanEr/" + "yiban_serious_err_info_trace.log";
		File logFile = new File(logFilePath);
		if (logFile != null && logFile.isFile() && logFile.exists()) {
			//拼接 upLoadLog 参数
			System.out.println("==================================================");
			UserAccount account = StatefulEntityDao.findOneActive(context);
			try {
				String json = "";
				if (null != account) {
					// org.json accepts unquoted keys, so e.g. logType 0 and uid "12" gives
					// {LogType:0,UserFlag:12,MobileType:1}.
					json = "{" + "LogType:" + logType + "," + "UserFlag:" + account.getUid() + "," + "MobileType:" + "1" + "}";
				} else {
					// With no active account a fixed UserFlag of 23 is used.
					json = "{" + "LogType:" + logType + "," + "UserFlag:" + "23" + "," + "MobileType:" + "1" + "}";
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("code", "16001");
				map.put("json", new JSONObject(json));
			} catch (Exception e) {
				LogManager.logErrorWithContext(context, "CrashManager", "uploadErrLog上传log异常", e);
			}
		}
	}
}
