/*
 * Turns server JSON responses into entity objects and lists. Most methods parse the text with
 * JsonParseUtil.parseJsonObject, take its "data" member and let Gson build an ArrayList of the
 * target type from that member's JSON text. The element type reaches Gson through a TypeToken,
 * because a plain class literal would lose it. Several list parsers then move each item's server
 * id into a type-specific field and set id to 0. The single-object parsers return null when "data"
 * is empty or absent, while parseComments reads the whole string as a bare array with no envelope.
 */
package com.jalvirix.common.dialog;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.JsonParseUtil;
import com.jalvirix.entities.ADInfo2;
import com.jalvirix.entities.Category;
import com.jalvirix.entities.Comment;
import com.jalvirix.entities.Department;
import com.jalvirix.entities.Doctor;
import com.jalvirix.entities.ExceptionIndicator;
import com.jalvirix.entities.ExceptionReport;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.InfoMessage;
import com.jalvirix.entities.InquiryOrder;
import com.jalvirix.entities.LastHospital;
import com.jalvirix.entities.MyAttentionEntity;
import com.jalvirix.entities.MyCollectEntity;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.entities.QuickToRegisterEntity;
import com.jalvirix.entities.RegistrationInfo;
import com.jalvirix.entities.ReportCategory;
import com.jalvirix.entities.TradeRecordInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GsonHelper {
	public static final String TAG = "GsonHelper";

	/**
	 * Every banner gets type "BANNER_1", which parseAdList does not set; otherwise the two methods
	 * match. Each item's numeric id becomes the string uid and id is then cleared, so an item with
	 * id 12 ends with uid "12" and id 0.
	 */
	public static ArrayList<ADInfo2> parseBannerList(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        // optJSONArray returns null when "data" is missing or not an array, and the toString calls
        // below need it present, so callers must pass a response whose "data" is an array.
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<ADInfo2> list;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		// The anonymous TypeToken subclass captures ArrayList<ADInfo2>, so Gson creates ADInfo2
		// elements rather than generic maps.
		Type listType = new TypeToken<ArrayList<ADInfo2>>() {
		}.getType();
        // Gson re-reads the array's JSON text; an empty array gives an empty list, and the loop
        // below then runs zero times.
        list = gson.fromJson(array.toString(), listType);
        for (int i = 0; i < list.size(); i++){
        	ADInfo2 adInfo2 = list.get(i);
        	adInfo2.type = "BANNER_1";
        	adInfo2.uid = adInfo2.id+"";
        	adInfo2.id = 0;
        }
        return list;
	}
	/**
	 * Same steps as parseBannerList, but type is left as Gson read it from the JSON.
	 */
	public static ArrayList<ADInfo2> parseAdList(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<ADInfo2> list;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<ADInfo2>>() {
		}.getType();
        list = gson.fromJson(array.toString(), listType);
        for (int i = 0; i < list.size(); i++){
        	ADInfo2 adInfo2 = list.get(i);
        	adInfo2.uid = adInfo2.id+"";
        	adInfo2.id = 0;
        }
        return list;
	}
	/**
	 * Departments keep the server id in did; id 5 becomes did 5 with id 0.
	 */
	public static ArrayList<Department> parseDepartments(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<Department> list;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<Department>>() {
		}.getType();
        list = gson.fromJson(array.toString(), listType);
        for (int i = 0; i < list.size(); i++){
        	Department department = list.get(i);
        	department.did = department.id;
        	department.id = 0;
        }
        return list;
	}
	/**
	 * Builds the list with JsonParseUtil.parseHospitalList instead of Gson. It then moves each id
	 * to hid and sets isOrder to 0 on every hospital, whatever the server sent.
	 */
	public static ArrayList<Hospital> parseHospitals(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
		ArrayList<Hospital> list = JsonParseUtil.parseHospitalList(dataArray.optJSONArray("data"));

		for (int i = 0; i < list.size(); i++) {
			Hospital hospital = list.get(i);
			hospital.hid = hospital.id;
			hospital.isOrder = 0;
			hospital.id = 0;
		}

		return list;
	}
	
	/**
	 * The list is returned as Gson built it, with no id rewriting. The same holds for
	 * parseQuickRegisterList, parseEntityList, parseAttentionList, parseDoctorList and
	 * parseExceptionReports.
	 */
	public static ArrayList<MyRegisterHospitalEntity> parseRegisteredHospitals(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<MyRegisterHospitalEntity> list;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<MyRegisterHospitalEntity>>() {
		}.getType();
        list = gson.fromJson(array.toString(), listType);
        return list;
	}
	
	public static ArrayList<QuickToRegisterEntity> parseQuickRegisterList(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<QuickToRegisterEntity> list;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<QuickToRegisterEntity>>() {
		}.getType();
        list = gson.fromJson(array.toString(), listType);
        return list;
	}
	
	/**
	 * Collected items get uid as the decimal text of id, and id is set to 0.
	 */
	public static ArrayList<MyCollectEntity> parseCollectList(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<MyCollectEntity> list;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<MyCollectEntity>>() {
		}.getType();
        list = gson.fromJson(array.toString(), listType);
        for (int i = 0; i < list.size(); i++){
        	MyCollectEntity myCollectEntity = list.get(i);
        	myCollectEntity.uid = myCollectEntity.id+"";
        	myCollectEntity.id = 0;
        }
        return list;
	}
	
	
	/**
	 * Parses family members from "data" with no post-processing.
	 */
	public static ArrayList<FamilyMember> parseEntityList(String string) {
		JSONObject dataObject = JsonParseUtil.parseJsonObject(string);
		JSONArray dataArray = dataObject.optJSONArray("data");
		ArrayList<FamilyMember> accountList;
		Gson gson = new Gson();
        LogManager.logVerbose(TAG, "dataArray: " + dataArray.toString());
		Type listType = new TypeToken<ArrayList<FamilyMember>>() {
		}.getType();
		accountList = gson.fromJson(dataArray.toString(), listType);
		return accountList;
	}
	/**
	 * optString yields an empty string when "data" is absent, and TextUtils.isEmpty then makes the
	 * method return null. Otherwise the member's JSON text is parsed into one LastHospital.
	 */
	public static LastHospital parseLastHospital(String string) {
		JSONObject dataObject = JsonParseUtil.parseJsonObject(string);
		LastHospital accountList;
		Gson gson = new Gson();
		String jsonStr = dataObject.optString("data");
		if(!TextUtils.isEmpty(jsonStr)){
			accountList = gson.fromJson(jsonStr, LastHospital.class);
		}else{
			accountList = null;
		}
		
		return accountList;
	}
	
	/**
	 * The only list parser here that checks for a missing "data" array; in that case it returns a
	 * new empty list instead of parsing.
	 */
	public static ArrayList<InfoMessage> parseMessageList(String string){
		JSONObject dataObject = JsonParseUtil.parseJsonObject(string);
		JSONArray dataArray = dataObject.optJSONArray("data");
        ArrayList<InfoMessage> zixunlist;
        if(dataArray == null){
        	zixunlist = new ArrayList<InfoMessage>();
        	
        }else{

    		Gson gson = new Gson();
            LogManager.logVerbose(TAG, "dataArray: " + dataArray.toString());
    		Type listType = new TypeToken<ArrayList<InfoMessage>>() {}.getType();
    		zixunlist = gson.fromJson(dataArray.toString(), listType);
    		for (int i = 0; i < zixunlist.size(); i++){
            	InfoMessage infoMessage = zixunlist.get(i);
            	// zid takes the id as a string, so id 301 gives zid "301" before id is zeroed.
            	infoMessage.zid =infoMessage.id +"";
            	infoMessage.id = 0;
            }
    		LogManager.logVerbose(TAG, "zixunlist.size(): " + zixunlist.size());
    		
        }
        return zixunlist;
	}
	
	public static ArrayList<MyAttentionEntity> parseAttentionList(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<MyAttentionEntity> list;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<MyAttentionEntity>>() {
		}.getType();
        list = gson.fromJson(array.toString(), listType);
        return list;
	}
	public static ArrayList<Doctor> parseDoctorList(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<Doctor> doctors;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<Doctor>>() {
		}.getType();
        doctors = gson.fromJson(array.toString(), listType);
        return doctors;
	}
	/**
	 * Categories keep the server id in cid.
	 */
	public static ArrayList<Category> parseCategoryList(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<Category> list;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<Category>>() {
		}.getType();
        list = gson.fromJson(array.toString(), listType);
        for (int i = 0; i < list.size(); i++){
        	Category category = list.get(i);
        	category.cid =category.id;
        	category.id = 0;
        }
        return list;
	}
	/**
	 * Report categories keep the server id in rid.
	 */
	public static ArrayList<ReportCategory> parseReportCategoryList(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<ReportCategory> reportCategories;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<ReportCategory>>() {
		}.getType();
        reportCategories = gson.fromJson(array.toString(), listType);
        for (int i = 0; i < reportCategories.size(); i++) {
        	ReportCategory reportCategory = reportCategories.get(i);
        	reportCategory.rid = reportCategory.id;
        	reportCategory.id = 0;
		}
        return reportCategories;
	}
	
	public static ArrayList<ExceptionReport> parseExceptionReports(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");
        Gson gson = new Gson();
        ArrayList<ExceptionReport> reportCategories;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<ExceptionReport>>() {
		}.getType();
        reportCategories = gson.fromJson(array.toString(), listType);
        
        return reportCategories;
	}
	/**
	 * Returns null when "data" is empty or absent, otherwise one ExceptionIndicator parsed from
	 * that member.
	 */
	public static ExceptionIndicator parseExceptionIndicator(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
		Gson gson = new Gson();
		String jsonStr = dataArray.optString("data");
		if(!TextUtils.isEmpty(jsonStr)){
			return gson.fromJson(jsonStr, ExceptionIndicator.class);
		}else{
			return null;
		}
	}
	
	/**
	 * Trade records keep the server id in tid.
	 */
	public static ArrayList<TradeRecordInfo> parseTradeRecords(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");

        Gson gson = new Gson();
        ArrayList<TradeRecordInfo> recordInfos;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<TradeRecordInfo>>() {
		}.getType();
		recordInfos = gson.fromJson(array.toString(), listType);
		for (int i = 0; i < recordInfos.size(); i++) {
			TradeRecordInfo recordInfo = recordInfos.get(i);
			// id is a boxed number here: a null id gives tid 0 instead of failing on unboxing, and
			// a present one is narrowed with intValue.
			recordInfo.tid = recordInfo.id == null ? 0 : recordInfo.id.intValue();
			recordInfo.id = 0;
		}
        return recordInfos;
	}
	
	/**
	 * Inquiry orders keep the server id in iid.
	 */
	public static ArrayList<InquiryOrder> parseInquiryOrders(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
        JSONArray array = dataArray.optJSONArray("data");

        Gson gson = new Gson();
        ArrayList<InquiryOrder> orders;
        LogManager.logVerbose(TAG, "dataArray: " + array.toString());
		Type listType = new TypeToken<ArrayList<InquiryOrder>>() {
		}.getType();
		orders = gson.fromJson(array.toString(), listType);
		for (int i = 0; i < orders.size(); i++) {
			InquiryOrder order = orders.get(i);
			order.iid = order.id;
			order.id = 0;
		}
        return orders;
	}
	
	/**
	 * Parses the "data" member into one RegistrationInfo, or returns null when the member is empty
	 * or missing.
	 */
	public static RegistrationInfo parseReportDetail(String string){
		JSONObject dataArray = JsonParseUtil.parseJsonObject(string);
		Gson gson = new Gson();
		String reportDetail = dataArray.optString("data");
		RegistrationInfo registrationInfo;
		if(!TextUtils.isEmpty(reportDetail)){
			registrationInfo = gson.fromJson(reportDetail, RegistrationInfo.class);
		}else {
			registrationInfo = null;
		}
		return registrationInfo;
	}

	/**
	 * The input must be the JSON array itself, not an object with a "data" member, and nothing is
	 * logged or rewritten.
	 */
	public static ArrayList<Comment> parseComments(String string) {
		Gson gson = new Gson();
		ArrayList<Comment> comments;

		Type listType = new TypeToken<ArrayList<Comment>>() {
		}.getType();
		comments = gson.fromJson(string, listType);
		return comments;
	}
}
