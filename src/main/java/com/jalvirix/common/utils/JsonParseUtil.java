/*
 * Turns JSON text and org.json objects from the server into the app's entity objects, plus a few
 * helpers that classify a response by its "status" field. Most parsers read fields with the opt
 * getters, so a missing key yields a default ("" for strings, 0 for ints and longs, NaN for
 * optDouble) instead of throwing. parseJsonObject and parseJsonArray swallow JSONException and
 * return null, so callers that use them must null-check. parseFamily and parseMedicalCardList also
 * read the current account's uid from the StatefulEntityDao row matching "state=0", so that row
 * must exist before they run. attachCategoryMessages fills category messages through Gson, while
 * every other parser maps keys by hand.
 */
package com.jalvirix.common.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.Area;
import com.jalvirix.entities.BoundCard;
import com.jalvirix.entities.Category;
import com.jalvirix.entities.ChargeItem;
import com.jalvirix.entities.Comment;
import com.jalvirix.entities.Department;
import com.jalvirix.entities.DoctorSchedule;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.HealthMetric;
import com.jalvirix.entities.Hospital;
import com.jalvirix.entities.HospitalMessage;
import com.jalvirix.entities.InfoMessage;
import com.jalvirix.entities.MedicalCard;
import com.jalvirix.entities.MedicalLRecord;
import com.jalvirix.entities.MedicalRecordAttach;
import com.jalvirix.entities.Message;
import com.jalvirix.entities.MyRegisterHospitalEntity;
import com.jalvirix.entities.OutpatientBill;
import com.jalvirix.entities.RankInfo;
import com.jalvirix.entities.RecMonthInfo;
import com.jalvirix.entities.UserAccount;
import com.jalvirix.ui.MyApplication;
import com.quanliucheng.jxrmyy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器JSOn数据
 */
public class JsonParseUtil {
    /**
     * Log tag used by parseFamily, parseMedicalRecordAttach and parseMedicalCardList; the two
     * status helpers pass their own literal tag instead.
     */
    private static final String TAG = "JsonParseUtil";

    /**
     * 解析JSONObject
     *
     * @param jsonStr JSONObject 字符串
     * @return JSONObject
     */
    public static JSONObject parseJsonObject(String jsonStr) {
        // Stays null when the text is not a valid JSON object, because the JSONException is caught
        // and only printed; callers such as parseMyRegisterHospital and parsePaymentOrder check
        // for that null.
        JSONObject obj = null;
        try {
            obj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * 解析JSONArray
     *
     * @param jsonStr JSONArray字符串
     * @return JSONArray
     */
    public static JSONArray parseJsonArray(String jsonStr) {
        // Same contract as parseJsonObject: malformed array text gives null, not an exception.
        JSONArray array = null;
        try {
            array = new JSONArray(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * 判断状态码是否为成功状态(0、10004、10005)
     *
     * @param jsonStr JSON数据
     * @return true-是 false-否或解析失败
     */
    public static boolean isStatusOk(String jsonStr) {
        // Starts false so that unparseable input also reports "not ok".
        boolean flag = false;
        try {
            JSONObject object = new JSONObject(jsonStr);
            LogManager.logDebug("JsonparseUtil", "status ＝" + object.optString("status"));
            // optString turns a numeric status into text, so {"status":10004} and
            // {"status":"10004"} both yield "10004"; a missing status yields "" and so fails every
            // comparison below.
            String code = object.optString("status");
            // Exactly three codes count as success; any other value, including the redirect codes
            // checked by isStatusRedirect, returns false.
            if (code.equals("0") || code.equals("10004") || code.equals("10005")) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 判断状态码是否为10003或10001
     *
     * @param jsonStr JSON数据
     * @return true-是 false-否或解析失败
     */
    public static boolean isStatusRedirect(String jsonStr) {
        // Independent of isStatusOk: a response with status "0" returns false here, and each
        // helper parses the string again, so calling both parses the text twice.
        boolean flag = false;

        try {
            JSONObject object = new JSONObject(jsonStr);
            LogManager.logDebug("JsonparseUtil", "status ＝" + object.optString("status"));
            // Only the two listed status strings return true; compared as text, so a missing
            // status ("") returns false.
            if (object.optString("status").equals("10003")
                    || object.optString("status").equals("10001")) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * 解析登陆数据
     *
     * @param object json 内容
     * @return UserAccount
     */
    public static UserAccount parseUser(JSONObject object) {
        // Copies login fields by fixed key names; any absent key leaves the field as "" rather
        // than null, and the object argument must be non-null.
        UserAccount user = new UserAccount();
        user.uid = object.optString("uid");
        user.token = object.optString("token");
        user.deviceNum = object.optString("devicenum");
        user.mobile = object.optString("mobile");
        user.nickname = object.optString("nickname");
        user.headShotUrl = object.optString("headshoturl");
        user.isRecommended = object.optString("is_recommend");
        user.recommendedCode = object.optString("recommend_number");
        user.recommendUrl = object.optString("recommend_qr_code_url");
        return user;
    }

    /**
     * 解析科室数据
     *
     * @param object Json内容
     * @return Department
     */
    public static Department parseDepartment(JSONObject object) {
        Department department = null;
        // Accepts two response shapes: one keyed by "id"/"name" and one keyed by
        // "departmentid"/"departmentname"; both sets are read and passed on.
        int deptId = object.optInt("id");
        String deptName = object.optString("name");
        int parentid = object.optInt("parentid");
        String status = object.optString("status");
        String disorder = object.optString("disorder");
        long deptId2 = object.optLong("departmentid");
        String deptName2 = object.optString("departmentname");
        String children = object.optString("children");
        // The id falls back to "departmentid" only when "id" is absent or 0; e.g.
        // {"id":0,"departmentid":12} gives 12, while {"id":5,"departmentid":12} gives 5. The long
        // is narrowed to int, so values beyond the int range wrap.
        int pirmaryDepartId = (deptId == 0 ? (int) deptId2 : deptId);
        department = new Department(pirmaryDepartId, deptName, parentid, status, disorder, deptName2, children);
        return department;
    }

    /**
     * 解析医院数据
     *
     * @param object Json内容
     * @return Hospital
     */
    public static Hospital parseHospital(JSONObject object) {
        // Key names must match the server exactly, including "Districtid" with a capital D here,
        // whereas parseHospitalList reads "districtid".
        int id = object.optInt("id");
        String code = object.optString("hospitalcode");
        String name = object.optString("hospitalname");
        String isMedicalCard = object.optString("ismedicalcard");
        int provinceId = object.optInt("provinceid");
        int cityId = object.optInt("cityid");
        int districtId = object.optInt("Districtid");
        String address = object.optString("address");
        int status = object.optInt("status");
        String createTime = object.optString("createtime");
        String isMobile = object.optString("ismobile");
        String isBarcode = object.optString("isbarcode");
        String isPrint = object.optString("isprint");
        String isPreHospitalwcf = object.optString("isprehospitalwcf");
        String isDel = object.optString("isdel");
        String prehospitalUrl = object.optString("prehospitalurl");
        String logo = object.optString("logo");
        String isIdCard = object.optString("isidcard");
        String regNeedCard = object.optString("regNeedCard");
        String payTypes = object.optString("payTypes");
        String singleRechargeMax = object.optString("singleRechargeMax");
        String isCancelReg = object.optString("isCancelReg");
        String isCancelAppReg = object.optString("isCancelAppReg");
        // The long constructor receives null for the three arguments after isMedicalCard;
        // everything else comes straight from the keys read above.
        Hospital hospital = new Hospital(id, name, code, isMedicalCard, null, null, null, provinceId, cityId,
                districtId, address, createTime, isMobile, isBarcode, isPrint,
                isPreHospitalwcf, isDel, prehospitalUrl, status, logo, isIdCard, regNeedCard, payTypes, singleRechargeMax, isCancelReg, isCancelAppReg);
        return hospital;
    }

    /**
     * 解析就诊医院概要
     *
     * @param object json 内容
     * @return Hospital
     */
    public static Hospital parseHospitalSummary(JSONObject object) {
        // Summary responses carry the id under "hospitalid" rather than "id", and keep city and
        // district as strings, unlike parseHospital, which reads numeric ids.
        int id = object.optInt("hospitalid");
        String code = object.optString("hospitalcode");
        String name = object.optString("hospitalname");
        String logo = object.optString("logo");
        String level = object.optString("hospitallevel");
        String type = object.optString("hospitaltype");
        String notice = object.optString("hospitalnotice");
        String treatmentnotice = object.optString("treatmentnotice");
        String city = object.optString("city");
        String districtId = object.optString("district");
        String districtName = object.optString("districtname");
        String cityName = object.optString("cityname");
        String regNeedCard = object.optString("regNeedCard");
        String payTypes = object.optString("payTypes");
        String singleRechargeMax = object.optString("singleRechargeMax");
        String isCancelReg = object.optString("isCancelReg");
        String isCancelAppReg = object.optString("isCancelAppReg");

        // Uses the shorter Hospital constructor overload, so fields not listed here are left at
        // whatever that constructor sets.
        Hospital hospital = new Hospital(id, name, code, logo, notice, treatmentnotice, city, districtId, level,
                type, districtName, cityName, regNeedCard, payTypes, singleRechargeMax, isCancelReg, isCancelAppReg);
        return hospital;
    }

    /**
     * 解析关注的医院信息和推荐医院
     */
    public static ArrayList<Hospital> parseHospitalList(JSONArray array) {
        // A null input returns null, not an empty list, so callers must handle null here, unlike
        // parseCommentList, which returns an empty list.
        ArrayList<Hospital> hospitallist = new ArrayList<Hospital>();
        if (array == null) {
            hospitallist = null;
        } else {
            // getJSONObject throws on a non-object element; the catch ends the loop, and hospitals
            // added before that element stay in the returned list.
            try {
                for (int i = 0; i < array.length(); i++) {
                    Hospital h = null;
                    JSONObject object = array.getJSONObject(i);
                    String nature = object.optString("nature");
                    String tel = object.optString("telephone");
                    String wer = object.optString("weft");
                    String hospitalid = object.optString("hospitalid");
                    // Built through field assignment on a default Hospital instead of a
                    // constructor, so only the fields set below carry response data.
                    h = new Hospital();
                    h.isbarcode = object.optString("isbarcode");
                    h.isprint = object.optString("isprint");
                    h.type = object.optString("type");
                    h.isregHospitalId = object.optString("isreghospitalid");
                    h.provinceId = object.optInt("provinceid");
                    h.ischeckup = object.optString("ischeckup");
                    h.isprehospitalwcf = object.optString("isprehospitalwcf");
                    h.prehospitalurl = object.optString("prehospitalurl");
                    h.districtId = object.optInt("districtid");
                    h.provinceName = object.optString("provincename");
                    h.name = object.optString("hospitalname");
                    h.logo = object.optString("logo");
                    h.pkregHospitalId = object.optString("pkregHospitalId");
                    h.id = object.optInt("id");
                    h.ismedicalcard = object.optString("ismedicalcard");
                    h.isMobile = object.optString("ismobile");
                    h.address = object.optString("address");
                    h.level = object.optString("level");
                    h.cityId = object.optInt("cityid");
                    h.code = object.optString("hospitalcode");
                    h.isidcard = object.optString("isidcard");
                    h.districtName = object.optString("districtname");
                    h.status = object.optInt("status");
                    // Longitude is read from the key "warp". The values read from
                    // "telephone", "nature" and "hospitalid" above are never stored.
                    h.latitude = wer;
                    h.longtitude = object.optString("warp");
                    h.regNeedCard = object.optString("regNeedCard");
                    h.payTypes = object.optString("payTypes");
                    h.singleRechargeMax = object.optString("singleRechargeMax");
                    h.isCancelAppReg = object.optString("isCancelAppReg");
                    h.isCancelReg = object.optString("isCancelReg");
                    hospitallist.add(h);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return hospitallist;
    }

    /**
     * 解析支付方式
     */
    public static ArrayList<String> parsePayTypes(String PayType) {
        // Expects array text such as [{"payType":"1"},{"payType":"2"}], which yields ["1","2"];
        // null or empty text yields an empty list.
        ArrayList<String> payTypeList = new ArrayList<String>();
        try {
            if (!TextUtils.isEmpty(PayType)) {
                // Malformed text, or an element that is not an object, stops parsing; entries
                // added before the failure are kept, and an element without "payType" adds "".
                JSONArray array = new JSONArray(PayType);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    payTypeList.add(object.optString("payType"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payTypeList;
    }

    /**
     * 解析区域数据
     *
     * @param object Json 数据
     * @return Area
     */
    public static Area parseArea(JSONObject object) {
        Area area = null;
        // Defaults of -1 for id and pid make an absent key distinguishable from a real 0;
        // iscustomer defaults to 0 and nodelevel to 0 when absent.
        int id = object.optInt("id", -1);
        int pid = object.optInt("pid", -1);
        String name = object.optString("name");
        int nodelevel = object.optInt("nodelevel");
        int iscustomer = object.optInt("iscustomer", 0);

        area = new Area(id, name, pid, iscustomer, nodelevel);
        return area;
    }

    /**
     * 解析家庭成员数据
     *
     * @param object Json 数据
     * @return FamilyMember
     */
    public static FamilyMember parseFamily(JSONObject object) {
        FamilyMember member = null;
        // Maps one family member; the owner uid and the completion percentage are derived here
        // rather than read from the response.
        int familyId = object.optInt("riid");
        String familyName = object.optString("realname");
        String relationStr = object.optString("relation");
        String genderStr = object.optString("gender");
        String birthDay = object.optString("birthday");
        String idCard = object.optString("cid");
        String phone = object.optString("mobile");
        int isRegister = object.optInt("isregself");
        int isauthentication = object.optInt("isauth");
        int verifyState = object.optInt("isbind");
        String insuranceid = object.optString("insuranceid");
        String medicalcardlist = object.optString("cardlist");
        // Performs a database read on every call to find the stored entity matching "state=0"; its
        // uid becomes the member's owner id passed to the constructor.
        String userId = StatefulEntityDao.findOne(MyApplication.getAppContext(), "state=0", null, false).getUid();
        // The relation text is compared with the app's R.string.family_self text; a match marks
        // the member as "0" and anything else, including "", as "1".
        String relationType = relationStr.equals(MyApplication.getAppContext().getString(R.string.family_self)) ? "0" : "1";
        String iconUrl = object.optString("headshoturl");
        LogManager.logDebug(TAG, " parseJsonObject2Family headshoturl : " + iconUrl);
        String age = object.optString("age");
        String blood_type = object.optString("blood_type");
        String height = object.optString("height");
        String weight = object.optString("weight");
        int istouristuser = object.optInt("isgobind");
        // A blank age becomes "0" and a blank phone becomes "", so later string checks never see
        // blank-but-nonempty values.
        if (CommonUtils.isBlank(age))
            age = "0";
        if (CommonUtils.isBlank(phone))
            phone = "";
        LogManager.logDebug(TAG, " parseJsonObject2Family medicalcardlist : " + medicalcardlist);
        // The argument passed in the isgoverify_state position is read from the "createtime" key.
        String isgoverify_state = object.optString("createtime");

        // A JSON null reaches optString as the text "null"; normalising it to "" makes the
        // insurance check below treat it as absent.
        if (insuranceid.equals("null")) {
            insuranceid = "";
        }

        // 资料完整度(百分比)
        int infoCompletion = 0;
        // A phone number is worth 25 points, and its absence still scores 15, so the percentage
        // never drops below 15.
        if (!TextUtils.isEmpty(phone)) {
            infoCompletion += 25;
        } else {
            infoCompletion += 15;
        }
        // Counts the headshot only when its URL does not end in "icon.png"; an empty URL also
        // passes this test.
        if (!iconUrl.endsWith("icon.png")) {
            infoCompletion += 10;
        }
        // The ID card number is the largest single item, worth 30.
        if (!CommonUtils.isBlank(idCard)) {
            infoCompletion += 30;
        }
        // Height and weight each add 5 unless the text is exactly "0.0"; a missing key yields "",
        // which also adds 5.
        if (!height.equals("0.0")) {
            infoCompletion += 5;
        }
        if (!weight.equals("0.0")) {
            infoCompletion += 5;
        }
        if (!CommonUtils.isBlank(blood_type)) {
            infoCompletion += 5;
        }
        LogManager.logDebug(TAG, "insuranceid=" + insuranceid);
        LogManager.logDebug(TAG, "判断条件=" + (insuranceid != ""));
        // Insurance adds 10; the full set of items sums to 25+10+30+5+5+5+10+10 = 100. Example:
        // phone present, default icon, ID card, height "170.0", weight "0.0", no blood type, no
        // insurance, empty card list gives 25+30+5 = 60, stored as "60%".
        if (!insuranceid.equals("")) {
            infoCompletion += 10;
        }
        // A plain substring check on the raw card-list text: any occurrence of "medicalnum" adds
        // 10, without parsing the list.
        if (medicalcardlist.contains("medicalnum")) {
            infoCompletion += 10;
        }
        LogManager.logDebug("=====", "----" + isauthentication);
        // The member stays null when no uid is found; otherwise the uid must be numeric text or
        // Integer.parseInt throws NumberFormatException to the caller.
        if (userId != null)
            member = new FamilyMember(Integer.parseInt(userId), familyId, familyName, null, phone, idCard,
                    isRegister, relationStr, relationType, insuranceid, medicalcardlist
                    , genderStr, birthDay, iconUrl, infoCompletion + "%", isgoverify_state, age,
                    blood_type, height, weight, isauthentication, verifyState);
        return member;
    }

    /**
     * 解码病历
     *
     * @param object json 内容
     * @return MedicalLRecord
     */
    public static MedicalLRecord parseMedicalRecord(JSONObject object, String id) {
        // The record's own id comes from the "id" key, while the caller-supplied id is passed
        // second to the constructor alongside it.
        MedicalLRecord medicalRecord = null;
        String medicalid = object.optString("id");
        String checkTime = object.optString("checktime");
        String hospitalName = object.optString("hospitalname");
        String departmentName = object.optString("departmentname");
        String createTime = object.optString("createtime");
        String reportType = object.optString("report_type");
        String uploadType = object.optString("upload_type");
        String report_qr_url = object.optString("report_qr_url");
        medicalRecord = new MedicalLRecord(medicalid, id, checkTime, hospitalName, departmentName, createTime, reportType, report_qr_url, uploadType);
        return medicalRecord;
    }

    /**
     * 解码病历附件
     *
     * @param object json 内容
     * @return MedicalRecordAttach
     */
    public static MedicalRecordAttach parseMedicalRecordAttach(JSONObject object, String medicalid, String riid, String riname, String uid, String md5, String cardno, String hospitalcode) {
        // Only id, size, type, thumbnail URL and creation time come from the JSON; the other seven
        // constructor values are passed through from the caller unchanged.
        MedicalRecordAttach medicalRecordAttach = null;
        LogManager.logDebug(TAG, "parseJson2MedicalRecordAttach : onjec  --  " + object);
        String id = object.optString("id");
        String size = object.optString("attachsize");
        String type = object.optString("attachtype");
        String smallimgurl = object.optString("smallimgurl");
        String createTime = object.optString("createtime");
        LogManager.logDebug(TAG, "parseJson2MedicalRecordAttach :  id : " + id + " size " + size + " smallimgurl " + smallimgurl + " createTime " + createTime);
        medicalRecordAttach = new MedicalRecordAttach(id, medicalid, riid, riname, uid, size, smallimgurl, createTime, type, md5, cardno, hospitalcode);
        return medicalRecordAttach;
    }

    /**
     * 解析就诊卡数据jsonArray
     *
     * @param jsonArrays Json 数据
     * @return List<MedicalCard>
     */
    public static List<MedicalCard> parseMedicalCardList(String jsonArrays, int isblack) {
        // The argument is array text; null or empty text returns an empty list without parsing.
        LogManager.logDebug(TAG, "parseJsonObject2MedicalList : " + jsonArrays);
        List<MedicalCard> medicalCardList = new ArrayList<MedicalCard>();

        if (!TextUtils.isEmpty(jsonArrays)) {
            try {
                JSONArray arrays = new JSONArray(jsonArrays);
                LogManager.logDebug(TAG, " arrays size : " + arrays.length());
                for (int j = 0; j < arrays.length(); j++) {
                    // Each element is read back as text and parsed again, so an element that is
                    // not an object gives a null object and the following optString call throws.
                    JSONObject object = parseJsonObject(arrays.optString(j));
                    String cardno = object.optString("cardno");
                    String hospitalname = object.optString("hospitalname");
                    String hospitalcode = object.optString("hospitalcode");
                    String pkcard = object.optString("pkcard");
                    int cardType = object.optInt("cardtype");
                    int isbind = object.optInt("isbind");
                    String areaid = object.optString("area");
                    String areaname = object.optString("areaname");
                    // The "state=0" uid lookup runs once per card, and every card receives the
                    // same isblack value from the caller.
                    String uid = StatefulEntityDao.findOne(MyApplication.getAppContext(), "state=0", null, false).getUid();
                    String logo = object.optString("logo");
                    int isgo = object.optInt("isgobind");
                    int havepatient = object.optInt("ishavephone");

                    // uid and pkcard go through Integer.parseInt, so a missing pkcard ("") throws
                    // NumberFormatException; the broad catch below then ends the loop and returns
                    // the cards parsed so far.
                    medicalCardList.add(new MedicalCard(Integer.parseInt(uid), Integer.parseInt(pkcard), hospitalcode, hospitalname, cardno, isblack, logo, cardType, isbind, areaid, areaname, isgo, havepatient));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return medicalCardList;
    }

    /**
     * 解析消息数据
     *
     * @param object Json 数据
     * @return Message
     */
    public static Message parseMessage(JSONObject object) {
        // Integer.parseInt on "id" and "uid" is not guarded, so a missing or non-numeric value
        // throws NumberFormatException to the caller.
        Message message = null;
        String id = object.optString("id");
        String uid = object.optString("uid");
        String devicenum = object.optString("devicenum");
        String msgcontent = object.optString("msgcontent");
        int state = object.optInt("state");
        long sendTime = object.optLong("sendtime");
        String sendstate = object.optString("sendstate");
        String createTime = object.optString("createtime");
        // The message type stored in the Message comes from the "mriid" key; "riid" is read
        // separately.
        int messageType = object.optInt("mriid");
        int riid = object.optInt("riid");
        message = new Message(Integer.parseInt(id), Integer.parseInt(uid),
                devicenum, msgcontent, state, sendTime, sendstate, createTime, messageType, riid);
        return message;
    }

    /**
     * 解析健康积分排名数据
     *
     * @param object json数据
     * @return RecMonthInfo
     */
    public static RecMonthInfo parseRecMonthInfo(JSONObject object) {
        RecMonthInfo recMonthInfo = null;
        // The ranking sits in a nested "data" field; it is read back as text and parsed again,
        // which works whether the server sends an object or its string form.
        JSONObject jsonObject = parseJsonObject(object.optString("data"));
        String score = jsonObject.optString("count");
        String month = jsonObject.optString("year_month");
        String rank_type = jsonObject.optString("rank");
        String direction = jsonObject.optString("phase_difference");
        // The first constructor argument is the fixed value "1"; the remaining four come from the
        // nested object.
        recMonthInfo = new RecMonthInfo("1", month, rank_type, direction, score);
        return recMonthInfo;
    }

    /**
     * 解析排行榜详细数据
     *
     * @param object json 内容
     * @return RankInfo
     */
    public static RankInfo parseRankInfo(JSONObject object) {
        RankInfo rankInfo = null;

        String id = object.optString("id");
        String rid = object.optString("rid");
        String rank_type = object.optString("rank");
        String mobile = object.optString("mobile");
        String count = object.optString("count");

        // The constructor receives the rid, rank, mobile and count strings in that order.
        rankInfo = new RankInfo(rid, rank_type, mobile, count);
        return rankInfo;
    }

    /**
     * 解析医院评论列表
     *
     * @param array json数据
     * @return List<Comment>
     */
    public static List<Comment> parseCommentList(JSONArray array) {
        List<Comment> list;

        // A null array gives an empty list, so callers can iterate the result without a null
        // check.
        if (array == null) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                Comment comment = new Comment();
                comment.userevaluation = object.optString("userevaluation");
                comment.uservicevaluation = object.optString("uservicevaluation");
                comment.utreatmentevaluation = object.optString("utreatmentevaluation");
                comment.content = object.optString("content");
                comment.realname = object.optString("realname");
                comment.isanonymous = object.optInt("isanonymous");
                // The comment's date field is filled from the "createtime" key.
                comment.date = object.optString("createtime");
                list.add(comment);
            }
        }

        return list;
    }

    /**
     * 解医生出诊时间
     *
     * @param array json数据
     */
    public static List<DoctorSchedule> parseDoctorScheduleList(JSONArray array) {
        // Null input gives an empty list, as in parseCommentList; each element must be an object.
        List<DoctorSchedule> schList;

        if (array == null) {
            schList = new ArrayList<>();
        } else {
            schList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                DoctorSchedule schedule = new DoctorSchedule();
                schedule.workDate = object.optString("workdate");
                schedule.workType = object.optInt("worktype");
                // Key names are case-sensitive and mixed: "workWeek" and "hasNo" are camelCase
                // while the other keys are lowercase.
                schedule.workWeek = object.optString("workWeek");
                schedule.hasNo = object.optInt("hasNo");
                schedule.expertFee = object.optString("expertfee");
                schedule.clinicFee = object.optString("clinicfee");
                schedule.countOfReg = object.optString("countofreg");
                schedule.registerFee = object.optString("registerfee");
                schedule.sumOfReg = object.optString("sumofreg");
                schList.add(schedule);
            }
        }

        return schList;
    }

    /**
     * 解析医生时间段
     *
     * @param array json数据
     */
    public static List<HealthMetric> parseTimeSlotList(JSONArray array) {
        // Time slots are carried in HealthMetric fields: the time text goes to typeName, worktype
        // to sortOrder, registerfee to weight, isorder to level and the schedule id to note. The
        // array must be non-null, because the loop calls array.length() directly.
        List<HealthMetric> timeSlotList = new ArrayList<HealthMetric>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            HealthMetric healthMetric = new HealthMetric();
            healthMetric.typeName = object.optString("timequantum");
            healthMetric.sortOrder = object.optInt("worktype");
            // optDouble gives NaN when "registerfee" is absent or not numeric.
            healthMetric.weight = object.optDouble("registerfee");
            healthMetric.level = object.optInt("isorder");
            healthMetric.note = object.optString("scheduleid");
            timeSlotList.add(healthMetric);
        }
        return timeSlotList;
    }


    /**
     * 根据家庭成员构造所要传入的家庭信息
     *
     * @param familyMember 家庭成员
     * @return String
     */
    public static String buildFamilyInfo(FamilyMember familyMember, String name2upload) {
        // Builds a five-part comma-separated string: headshot URL, name, family id, completion
        // text and age, e.g. "url,Alex,7,60%,30".
        String info = null;
        if (familyMember != null) {
            info = familyMember.headShotUrl + "," + familyMember.name
                    + "," + familyMember.familyId + ","
                    + familyMember.infoCompletion + "," + familyMember.age;
        } else {
            // Without a member, placeholders fill every slot except the name; name2upload "Alex"
            // gives "null,Alex,-1,-1,0".
            info = "null," + name2upload + ",-1,-1,0";
        }
        return info;
    }

    /**
     * 解析收费项目
     *
     * @param array json数据
     */
    public static ArrayList<ChargeItem> parseChargeItems(JSONArray array) {
        ArrayList<ChargeItem> chargeItems = new ArrayList<ChargeItem>();
        // A null array yields an empty list. parsePaymentOrder passes optJSONArray results here,
        // so a missing "detailslist" or "noprintlist" key arrives as null.
        if (array == null) {
            return chargeItems;
        }
        // Each element is read with optJSONObject, and all five charge fields are kept as strings
        // exactly as sent.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            ChargeItem chargeItem = new ChargeItem();
            chargeItem.itemName = object.optString("itemname");
            chargeItem.amount = object.optString("amount");
            chargeItem.quantity = object.optString("quantity");
            chargeItem.itemPrice = object.optString("itemprice");
            chargeItem.unit = object.optString("unit");
            chargeItems.add(chargeItem);
        }
        return chargeItems;
    }

    /**
     * 解析已绑定的就诊卡列表
     *
     * @param array json数据
     */
    public static ArrayList<BoundCard> parseMedicalCards(JSONArray array) {
        // The array must be non-null, because the loop calls array.length() directly; every field,
        // including cardtype and isbind, is stored as a string.
        ArrayList<BoundCard> medicalCards = new ArrayList<BoundCard>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            BoundCard boundCard = new BoundCard();
            boundCard.pkCard = object.optString("pkcard");
            boundCard.cardNo = object.optString("cardno");
            boundCard.riId = object.optString("riid");
            boundCard.cardType = object.optString("cardtype");
            boundCard.cardTypeName = object.optString("cardTypeName");
            boundCard.hospitalCode = object.optString("hospitalcode");
            boundCard.hospitalName = object.optString("hospitalname");
            boundCard.area = object.optString("area");
            boundCard.areaName = object.optString("areaname");
            boundCard.isBind = object.optString("isbind");
            medicalCards.add(boundCard);
        }
        return medicalCards;
    }

    /**
     * 解析预约挂号列表
     *
     * @param json json数据
     */
    public static ArrayList<MyRegisterHospitalEntity> parseMyRegisterHospitals(String json) {
        // Expects a wrapper object whose "data" key holds the array of registrations; unparseable
        // text or a missing "data" key makes the calls below throw.
        ArrayList<MyRegisterHospitalEntity> hospitals = new ArrayList<MyRegisterHospitalEntity>();

        JSONObject array = parseJsonObject(json);
        JSONArray dataarray = array.optJSONArray("data");
        for (int i = 0; i < dataarray.length(); i++) {
            JSONObject object = dataarray.optJSONObject(i);
            MyRegisterHospitalEntity hospital = new MyRegisterHospitalEntity();
            // reghistoryid is filled only in this list parser; parseMyRegisterHospital leaves it
            // unset.
            hospital.reghistoryid = object.optString("reghistoryid");
            hospital.doctorid = object.optString("doctorid");
            hospital.regWeek = object.optString("regweek");
            hospital.mid = object.optString("mid");
            hospital.reserveid = object.optString("reserveid");
            hospital.password = object.optString("password");
            hospital.hospitalid = object.optString("hospitalid");
            hospital.status = object.optInt("status");             //挂号状态
            hospital.hospitalname = object.optString("hospitalname");
            hospital.departmentname = object.optString("departmentname");
            hospital.doctorname = object.optString("doctorname");
            hospital.doctorphoto = object.optString("doctorphoto");
            hospital.doctorrank = object.optString("doctorrank");
            hospital.realname = object.optString("realname");
            hospital.riid = object.optInt("riid");
            hospital.regdate = object.optString("regdate");    //挂号时间
            hospital.regtime = object.optString("regtime");
            hospital.doctorspecialty = object.optString("doctorspecialty");
            hospital.isreviewed = object.optInt("isreviewed"); //是否评价
            hospital.countofcollection = object.optInt("countofcollection");
            hospital.countofreghistory = object.optInt("countofreghistory");
            hospital.countofreview = object.optInt("countofreview");
            hospital.isexpert = object.optString("isexpert");      //是否是专家号
            hospital.treatmentnotice = object.optString("treatmentnotice");//医院就诊须知
            hospital.queueno = object.optString("queueno");       //就诊的队列号
            hospital.regtype = object.optInt("regtype");
            hospital.orderno = object.optString("orderno");
            hospital.registerfee = object.optString("registerfee"); //总挂号费用
            hospital.value = object.optString("value");           //就诊时间段
            hospital.canTakeTime = object.optString("cantaketime"); // 开始就诊时间
            hospital.endTakeTime = object.optString("endTakeTime"); // 结束就诊时间
            hospital.lineNo = object.optString("lineno");           // 排队序号
            hospital.frontpeople = object.optString("frontpeople"); // 前面几个在排队序号
            hospital.bsregisterfee = object.optString("bsregisterfee"); // 挂号费用
            hospital.bsclinicfee = object.optString("bsclinicfee"); // 诊疗费用
            hospital.bsexpertfee = object.optString("bsexpertfee"); // 专家费用
            hospital.cardno = object.optString("cardno");           // 就诊卡号
            hospital.cardtype = object.optString("cardtype");       // 就诊卡类型
            hospitals.add(hospital);
        }
        return hospitals;
    }

    /**
     * 构建消息完整的主页意图 categorys 要标注的主页意图数据
     */
    public static List<Category> attachCategoryMessages(List<Category> categorys) {
        // Mutates each Category in place and returns the same list; each embedded message is
        // parsed only when its JSON text is non-empty, so the other field keeps its previous
        // value.
        for (Category category : categorys) {
            if (!TextUtils.isEmpty(category.infoMessageJson)) {
                category.infoMessage = JsonParseUtil.parseInfoMessage(category.infoMessageJson);
            }
            if (!TextUtils.isEmpty(category.remindMessageJson)) {
                category.remindMessage = JsonParseUtil.parseMessageJson(category.remindMessageJson);
            }
        }
        return categorys;
    }

    /**
     * 解析咨询类消息
     */
    public static InfoMessage parseInfoMessage(String jsonInfoMessage) {
        // Gson maps JSON keys onto the InfoMessage field names; null or empty text returns null.
        InfoMessage infoMessage = null;
        if (!TextUtils.isEmpty(jsonInfoMessage)) {
            Gson gson = new Gson();
            infoMessage = gson.fromJson(jsonInfoMessage, InfoMessage.class);
            // zid mirrors the numeric id as text, e.g. id 42 gives zid "42".
            infoMessage.zid = infoMessage.id + "";
        }
        return infoMessage;
    }

    /**
     * 解析提醒类消息
     */
    private static Message parseMessageJson(String jsonRemindMessage) {
        // Unlike parseMessage, this maps keys directly onto Message's field names through Gson, so
        // the remind JSON must use those names rather than the server keys read in parseMessage.
        Message remindMessage = null;
        if (!TextUtils.isEmpty(jsonRemindMessage)) {
            Gson gson = new Gson();
            remindMessage = gson.fromJson(jsonRemindMessage, Message.class);
        }
        return remindMessage;
    }

    /**
     * 解析医院消息对象
     */
    public static HospitalMessage parseHospitalMessage(String jsonMessage) {
        HospitalMessage hospitalMessage = null;
        // Empty or null text returns null; otherwise every key is read as a string and copied
        // through a setter.
        if (!TextUtils.isEmpty(jsonMessage)) {
            JSONObject object = JsonParseUtil.parseJsonObject(jsonMessage);
            String messageTime = object.optString("messageTime");
            String patientName = object.optString("patientName");    //就诊人姓名
            String orderNumber = object.optString("orderNumber");  //就诊人的预约单号
            String data = object.optString("data");
            String cardType = object.optString("cardType");
            String hospitalName = object.optString("hospitalName");          // 医院
            String title = object.optString("title");             //标题
            String hospitalCode = object.optString("hospitalCode");
            String content = object.optString("content");
            String peopleNo = object.optString("peopleNo");
            String uid = object.optString("uid");
            String doctorName = object.optString("doctorName");    //医生
            String lineNo = object.optString("lineNo");
            String messageType = object.optString("messageType");
            String createTime = object.optString("createTime");    // 消息创建时间
            // Keys are matched exactly as written, so "depatrment" and "deliveryPirce" must stay
            // spelled as they are here to keep reading data.
            String depatrment = object.optString("depatrment");    // 科室
            String allprice = object.optString("allprice");    // 总价
            String price = object.optString("price");
            String hint = object.optString("hint");
            String cardId = object.optString("cardId");
            String receiptNo = object.optString("receiptNo");
            String deliveryPirce = object.optString("deliveryPirce");
            String cardNumber = object.optString("cardNumber");
            hospitalMessage = new HospitalMessage();
            hospitalMessage.setMessageTime(messageTime);
            hospitalMessage.setPatientName(patientName);
            hospitalMessage.setOrderNumber(orderNumber);
            hospitalMessage.setData(data);
            hospitalMessage.setCardType(cardType);
            hospitalMessage.setHospitalName(hospitalName);
            hospitalMessage.setTitle(title);
            hospitalMessage.setHospitalCode(hospitalCode);
            hospitalMessage.setContent(content);
            hospitalMessage.setPeopleNo(peopleNo);
            hospitalMessage.setUid(uid);
            hospitalMessage.setDoctorName(doctorName);
            hospitalMessage.setLineNo(lineNo);
            hospitalMessage.setMessageType(messageType);
            hospitalMessage.setCreateTime(createTime);
            hospitalMessage.setDepartment(depatrment);
            hospitalMessage.setAllPrice(allprice);
            hospitalMessage.setPrice(price);
            hospitalMessage.setHint(hint);
            hospitalMessage.setCardId(cardId);
            hospitalMessage.setReceiptNo(receiptNo);
            hospitalMessage.setDeliveryPrice(deliveryPirce);
            hospitalMessage.setCardNumber(cardNumber);
        }

        return hospitalMessage;
    }


    /**
     * 解析预约挂号详情页数据
     *
     * @param json json数据
     */
    public static MyRegisterHospitalEntity parseMyRegisterHospital(int status, String json) {
        // Returns null when the text does not parse; the status comes from the caller instead of
        // the JSON, and reghistoryid is not filled, unlike parseMyRegisterHospitals.
        JSONObject object = JsonParseUtil.parseJsonObject(json);
        MyRegisterHospitalEntity hospital = null;
        if (object != null) {
            hospital = new MyRegisterHospitalEntity();
            hospital.doctorid = object.optString("doctorid");
            hospital.regWeek = object.optString("regweek");
            hospital.mid = object.optString("mid");
            hospital.reserveid = object.optString("reserveid");
            hospital.password = object.optString("password");
            hospital.hospitalid = object.optString("hospitalid");
            // The caller's status overrides any "status" key in the JSON, which is not read here.
            hospital.status = status;             //挂号状态
            hospital.hospitalname = object.optString("hospitalname");
            hospital.departmentname = object.optString("departmentname");
            hospital.doctorname = object.optString("doctorname");
            hospital.doctorphoto = object.optString("doctorphoto");
            hospital.doctorrank = object.optString("doctorrank");
            hospital.realname = object.optString("realname");
            hospital.riid = object.optInt("riid");
            hospital.regdate = object.optString("regdate");    //挂号时间
            hospital.regtime = object.optString("regtime");
            hospital.doctorspecialty = object.optString("doctorspecialty");
            hospital.isreviewed = object.optInt("isreviewed"); //是否评价
            hospital.countofcollection = object.optInt("countofcollection");
            hospital.countofreghistory = object.optInt("countofreghistory");
            hospital.countofreview = object.optInt("countofreview");
            hospital.isexpert = object.optString("isexpert");      //是否是专家号
            hospital.treatmentnotice = object.optString("treatmentnotice");//医院就诊须知
            hospital.queueno = object.optString("queueno");       //就诊的队列号
            hospital.regtype = object.optInt("regtype");
            hospital.orderno = object.optString("orderno");        //订单号
            hospital.registerfee = object.optString("registerfee"); //总挂号费用
            hospital.value = object.optString("value");           //就诊时间段
            hospital.canTakeTime = object.optString("cantaketime"); // 开始就诊时间
            hospital.endTakeTime = object.optString("endTakeTime"); // 结束就诊时间
            hospital.lineNo = object.optString("lineno");           // 排队序号
            hospital.frontpeople = object.optString("frontpeople"); // 前面几个在排队序号
            hospital.bsregisterfee = object.optString("bsregisterfee"); // 挂号费用
            hospital.bsclinicfee = object.optString("bsclinicfee"); // 诊疗费用
            hospital.bsexpertfee = object.optString("bsexpertfee"); // 专家费用
            hospital.cardno = object.optString("cardno");           // 就诊卡号
            hospital.cardtype = object.optString("cardtype");       // 就诊卡类型
        }

        return hospital;
    }

    /**
     * 解析订单详情
     *
     * @param json json数据
     */
    public static OutpatientBill parsePaymentOrder(String json) {
        // Returns null when the text does not parse; otherwise all fields are read with opt
        // getters.
        JSONObject object = JsonParseUtil.parseJsonObject(json);
        OutpatientBill bill = null;
        if (object != null) {
            bill = new OutpatientBill();
            bill.orderNo = object.optString("orderno");    //订单号
            bill.itemName = object.optString("itemname");  //费用种类
            // optDouble yields NaN when "amount" is missing or not numeric, so consumers of amount
            // should expect NaN.
            bill.amount = object.optDouble("amount");         // 费用
            bill.patientName = object.optString("patientname"); // 就诊人姓名
            bill.hospitalName = object.optString("hospitalname"); // 所缴费的医院
            bill.deptName = object.optString("deptname");
            bill.doctorName = object.optString("doctorname");
            bill.createTime = object.optString("createtime");
            // Both charge lists go through parseChargeItems, so a missing list key becomes an
            // empty list rather than null.
            bill.detailsList = parseChargeItems(object.optJSONArray("detailslist"));
            bill.noPrintList = parseChargeItems(object.optJSONArray("noprintlist"));
            bill.payType = object.optString("paytype");
            bill.outId = object.optString("outid");
        }
        return bill;
    }
}
