/*
 * Stores and reads small pieces of session data in private SharedPreferences files, one file per
 * topic. The topics are outpatient and deposit card details, the card-type JSON, the chosen
 * hospital and a family member id. Each save writes through commit(), which blocks until the write
 * finishes, and each getter falls back to a fixed default when nothing is stored. clearAll wipes
 * four of these files and leaves cardInfo as it is.
 */
package com.jalvirix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvirix.entities.CardInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharePreferences 相关
 */
public class PrefsHelper {

    /**
     * 保存卡号、就诊号和卡类型
     * 
     * @param riid
     *            就诊号
     * @param cardno
     *            卡号
     * @param cardtype
     *            卡类型
     */
    public static void saveOutpatient(Context cxt, String riid, String cardno, String cardtype) {
        SharedPreferences.Editor editor = cxt.getSharedPreferences("outpatient", Context.MODE_PRIVATE).edit();
        editor.putString("riId", riid);
        editor.putString("cardNumber", cardno);
        editor.putString("cardType", cardtype);
        // commit() writes on the calling thread before returning; its boolean result is not
        // checked here.
        editor.commit();
    }

    /**
     * 获取就诊号和卡号
     */
    public static HashMap<String, String> getOutpatient(Context cxt) {
        SharedPreferences prefs = cxt.getSharedPreferences("outpatient", Context.MODE_PRIVATE);
        HashMap<String, String> map = new HashMap<String, String>();
        // Missing values come back as the string "-1" rather than null, so callers must treat "-1"
        // as not set.
        map.put("riId", prefs.getString("riId", "-1"));
        map.put("cardNumber", prefs.getString("cardNumber", "-1"));
        map.put("cardType", prefs.getString("cardType", "-1"));
        return map;
    }

    /**
     * 保存卡号和就诊号
     * 
     * @param riid
     *            就诊号
     * @param cardno
     *            卡号
     * @param cardtype
     *            卡类型
     */
    public static void saveDeposit(Context cxt, String riid, String cardno, String cardtype) {
        // Uses the same keys as the outpatient file but in a separate deposit file, so the two
        // records never overwrite each other.
        SharedPreferences.Editor editor = cxt.getSharedPreferences("deposit", Context.MODE_PRIVATE).edit();
        editor.putString("riId", riid);
        editor.putString("cardNumber", cardno);
        editor.putString("cardType", cardtype);
        editor.commit();
    }

    /**
     * 获取预交金的就诊号和卡号
     */
    public static HashMap<String, String> getDeposit(Context cxt) {
        SharedPreferences prefs = cxt.getSharedPreferences("deposit", Context.MODE_PRIVATE);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("riId", prefs.getString("riId", "-1"));
        map.put("cardNumber", prefs.getString("cardNumber", "-1"));
        map.put("cardType", prefs.getString("cardType", "-1"));
        return map;
    }

    /**
     * 保存平台返回的卡信息
     */
    public static void saveCardInfoJson(Context cxt, String cardInfoJson) {
        SharedPreferences.Editor editor = cxt.getSharedPreferences("cardInfo", Context.MODE_PRIVATE).edit();
        editor.putString("card_json", cardInfoJson);
        editor.commit();
    }

    /**
     * 获取存储的卡类型列表
     */
    public static ArrayList<CardInfo> getCardInfoList(Context cxt) {
        ArrayList<CardInfo> list = new ArrayList<CardInfo>();
        JSONArray array = JsonParseUtil.parseJsonArray(cxt.getSharedPreferences("cardInfo", Context.MODE_PRIVATE).getString("card_json", ""));
        for (int i = 0; i < array.length(); i++) {
            CardInfo card = new CardInfo();
            // optJSONObject gives null for an element that is not an object, which then fails on
            // the next line. optString gives an empty string for a missing field.
            JSONObject obj = array.optJSONObject(i);
            String id = obj.optString("cardtypeid");
            String title = obj.optString("cardtype");
            card.setCardType(title);
            card.setCardTypeId(id);
            list.add(card);
        }
        return list;
    }

    /**
     * 保存医院的code
     */
    public static void saveHospital(Context cxt, String code, String name) {
        SharedPreferences.Editor editor = cxt.getSharedPreferences("hospital", Context.MODE_PRIVATE).edit();
        editor.putString("code", code);
        editor.putString("name", name);
        editor.commit();
    }

    /**
     * 获取医院code
     */
    public static String getHospitalCode(Context cxt) {
        // An empty string is returned when no hospital has been saved.
        return cxt.getSharedPreferences("hospital", Context.MODE_PRIVATE).getString("code", "");
    }

    /**
     * 获取医院name
     */
    public static String getHospitalName(Context cxt) {
        return cxt.getSharedPreferences("hospital", Context.MODE_PRIVATE).getString("name", "");
    }

    /**
     * 保存家庭信息
     * 
     * @param member_id
     */
    public static void saveFamilyId(Context cxt, String member_id) {
        SharedPreferences.Editor editor = cxt.getSharedPreferences("family", Context.MODE_PRIVATE).edit();
        editor.putString("familyId", member_id);
        editor.commit();
    }

    public static String getFamilyId(Context cxt) {
        // Defaults to "0" when no family member id is stored.
        return cxt.getSharedPreferences("family", Context.MODE_PRIVATE).getString("familyId", "0");
    }

    /**
     * 清除SharePreferences的所有数据
     */
    public static void clearAll(Context cxt) {
        SharedPreferences prefs = cxt.getSharedPreferences("outpatient", Context.MODE_PRIVATE);
        SharedPreferences deposit = cxt.getSharedPreferences("deposit", Context.MODE_PRIVATE);
        SharedPreferences hospital = cxt.getSharedPreferences("hospital", Context.MODE_PRIVATE);
        SharedPreferences family = cxt.getSharedPreferences("family", Context.MODE_PRIVATE);
        // Each file is cleared and committed on its own; commit reports failure through its return
        // value, so one failed file does not stop the rest.
        family.edit().clear().commit();
        prefs.edit().clear().commit();
        hospital.edit().clear().commit();
        deposit.edit().clear().commit();
    }

}
