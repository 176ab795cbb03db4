/*
 * Loads the error-code table from an asset JSON file into a static list, then looks up entries by
 * the "ReqResult" value of a response. loadErrorCodes must run before getError can find anything,
 * and isReady reports whether the list is filled and the response is non-null. The asset read
 * helpers return an empty string on failure, which then fails JSON parsing and is logged.
 */
package com.jalvirix.common.log;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalvirix.ui.MyApplication;
import com.jalvirix.ui.view.CustomDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 错误信息查询管理工具
 */
public class ErrorCodeManager {

    private static ErrorCodeManager instance;
    private static CustomDialog errorDialog;
    /**
     * Static and shared by all callers; each loadErrorCodes call appends, so a second load
     * duplicates entries and the first copy wins in lookups.
     */
    private static final List<ErrorCode> errorCodes = new ArrayList<ErrorCode>();
    private static final String ERROR_ASSETS_FILE_NAME = "errorCode.json";
    private Context context;

    /**
     * 加载错误码列表(将assets目录下的文件加载到内存)
     * @param context
     */
    public static void loadErrorCodes(Context context){
        // If the read failed this is "", and new JSONObject("") throws JSONException, so the list
        // stays unchanged.
        String string = readAssetFile(context, ERROR_ASSETS_FILE_NAME);
        try {
            JSONObject responseResultJsonObject = new JSONObject(string);
            JSONArray errCode = responseResultJsonObject.getJSONArray("errCode");

            for (int i = 0; i < errCode.length(); ++i) {
                // Elements must be objects with all four string keys; a missing key throws
                // JSONException, which ends the loop while keeping the entries already added.
                JSONObject errCodeObj = (JSONObject) errCode.opt(i);
                errorCodes.add(new ErrorCode(errCodeObj.getString("errcode"),
                        errCodeObj.getString("errmsg"), errCodeObj.getString("zh_CNMsg"),
                        errCodeObj.getString("style")));
            }
        } catch (JSONException e) {
            LogManager.logErrorWithContext(context, "ErrorCodeManager",
                    "init错误码初始化出错...", e);
        }
    }

    /**
     * 此方法可保证线程安全
     * @return
     */
    public static synchronized ErrorCodeManager getInstance(){
        // Lazily created on first call; synchronized so concurrent first calls share one instance.
        if (instance == null){
            instance = new ErrorCodeManager();
        }
        return instance;
    }

    /**
     * 读取assert中的文件
     * @param context
     * @param fileName
     * @return
     */
    private static String readAssetFile(Context context, String fileName) {
        AssetManager assertManager = context.getAssets();
        String returnString = "";
        InputStream inputStream = null;
        try {
            // The stream is closed by readStream when it closes the wrapping reader.
            inputStream = assertManager.open(fileName);
            returnString = readStream(inputStream);
        } catch (IOException e) {
            LogManager.logErrorWithContext(context, "ErrorCodeManager",
                    "readAssertResource读取assert文件内容出错...", e);
        }
        return returnString;
    }

    /**
     * Convert InputStream to a string.
     * @param stream
     * @return
     */
    private static String readStream(InputStream stream) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            // Decodes with the platform default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(stream));
            String line;
            // readLine drops line breaks, so lines are joined with nothing between them; this is
            // harmless for JSON, where newlines are only whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            LogManager.logErrorWithContext(MyApplication.getAppContext(), "ErrorCodeManager",
                    "getStringFromInput Stream数据流转string出错...", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LogManager.logErrorWithContext(MyApplication.getAppContext(), "ErrorCodeManager",
                            "getStringFromInput BufferedReader关闭出错...", e);
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 保存上下文并检查错误码列表是否可用
     * @param context  上下文
     * @return 错误码对象列表初始化情况
     */
    public synchronized boolean isReady(Context context, JSONObject json) {
        this.context = context;
        boolean ready = true;
        // errorCodes is final and initialised, so in practice this checks the list size, json and
        // context.
        if ((errorCodes == null) || (errorCodes.size() == 0) || (json == null) || (this.context == null)) {
            ready = false;
        }
        return ready;
    }

    /**
     * 获取错误码封装对象
     * @param json 整个返回实体的jsn对象
     * @return 错误码对象
     */
    public ErrorCode getError(JSONObject json) {
        // This blank error is returned when json is null or reading ReqResult throws.
        ErrorCode error = new ErrorCode("", "", "", "");
        if (null != json) { //保证json不为空
            try {
                // If ReqResult is missing, getString throws and the blank default is kept; if the
                // code is absent from the table, findErrorCode gives null, e.g. "9999" returns
                // null.
                error = findErrorCode(json.getString("ReqResult"));
            } catch (JSONException e) {
                LogManager.logErrorWithContext(MyApplication.getAppContext(), "ErrorCodeManager", "getError获取错误码对象出错...", e);
            }
        }
        return error;
    }

    /**
     * 读取以列表存储的错误码的对象
     * @param errorCode 错误码
     * @return if error code in error list,return errorCode object else return null
     */
    private ErrorCode findErrorCode(String errorCode){
        for(ErrorCode error : errorCodes){
            // Exact, case-sensitive string match; the first matching entry in load order is
            // returned.
            if(error.code.equals(errorCode)){
                return error;
            }
        }
        return null;
    }

    /**
     * Immutable holder for one table row: code, message, Chinese message and style.
     */
    public static final class ErrorCode{
        public final String code;
        public final String message;
        public final String zhMessage;
        public final String style;

        public ErrorCode(String errorCode, String message, String zhMessage, String style){
            this.code = errorCode;
            this.message = message;
            this.zhMessage = zhMessage;
            this.style =style;
        }
    }
}
