package com.jalvirix.common.constants;

/**
 * Server addresses of the app. Every path hangs off baseHost in the form baseHost + "/api/<module>/<action>";
 * the two introduction pages are folders that the caller completes with the hospital code and "/index.html".
 * <p>
 * baseHost comes from the system property "app.baseHost" (default http://localhost:8080). The constants are built
 * when this class is first loaded, so the property must be set before the first use of ApiUrls. Write it without a
 * trailing slash, with a lower-case host and without the default port (:80 / :443): screens route replies by
 * comparing request().url().toString() with these strings, and okhttp normalises the URL it sends.
 * <p>
 * Several screens post through one name and route the reply by another; each such pair is joined below (the second
 * name is set to the first), with a comment saying where the two meet.
 */
public class ApiUrls {

    /**
     * Read once, when ApiUrls is initialised, so setting app.baseHost later has no effect.
     * getProperty is not a constant expression, so none of these strings is inlined into other
     * classes and all of them follow the property at run time.
     */
    public static final String baseHost = System.getProperty("app.baseHost", "http://localhost:8080");

    // ---- 用户账号
    public static final String loginUrl = baseHost + "/api/user/login";
    /**
     * Apart from the joined pairs, every path in this class must stay unique: a screen that routes
     * replies by string equality cannot tell apart two calls that use one URL.
     */
    public static final String logoutUrl = baseHost + "/api/user/logout";
    public static final String getLoginStatusUrl = baseHost + "/api/user/getloginstatus";
    public static final String registerUrl = baseHost + "/api/user/register";
    public static final String getRegisterCodeUrl = baseHost + "/api/user/getregistercode";
    public static final String getFindPwdCodeUrl = baseHost + "/api/user/getfindpwdcode";
    public static final String validateMobileInfoUrl = baseHost + "/api/user/validatemobileinfo";
    public static final String validateRelativeInfoUrl = baseHost + "/api/user/validaterelativeinfo";
    public static final String resetPwdUrl = baseHost + "/api/user/resetpwd";
    public static final String updateUserUrl = baseHost + "/api/user/updatenickname";
    public static final String updateUserInfoUrl = baseHost + "/api/user/updatepassword";
    public static final String getUpdateMobileCodeUrl = baseHost + "/api/user/getupdatemobilecode";
    public static final String updateUserMobileUrl = baseHost + "/api/user/updatemobile";
    public static final String thirdPartyLoginUrl = baseHost + "/api/user/thirdpartylogin";
    public static final String getBindThirdPartyCodeUrl = baseHost + "/api/user/getbindthirdpartycode";
    public static final String bindThirdPartyCheckMobileUrl = baseHost + "/api/user/bindthirdpartycheckmobile";
    public static final String thirdPartyBindRegisterUrl = baseHost + "/api/user/thirdpartybindregister";

    // ---- 应用
    public static final String getVersionInfoUrl = baseHost + "/api/app/getversioninfo";
    public static final String getAllConfigInfoUrl = baseHost + "/api/app/getallconfiginfo";
    public static final String COMMON_DICT = baseHost + "/api/app/getcommondict";
    public static final String FEEDBACK = baseHost + "/api/app/feedback";
    public static final String UPLOAD_FILE_URL = baseHost + "/api/file/upload";

    // ---- 城市 / 区域
    public static final String getAreasByNameUrl = baseHost + "/api/area/getbyname";
    public static final String AREA_DETAIL = baseHost + "/api/area/detail";
    public static final String AREA_LIST = baseHost + "/api/area/list";
    public static final String CITY_CHANNELS = baseHost + "/api/area/channels";

    // ---- 医院
    public static final String LAST_HOSPITAL = baseHost + "/api/hospital/getlast";
    /**
     * HOSPITAL_INFO below is this same string, so editing this path also moves where
     * HospitalApi.getHospitalInfo posts.
     */
    public static final String HOSPITAL_LIST = baseHost + "/api/hospital/list";
    /**
     * ChooseHospitalActivity posts HospitalApi.getHospitalInfo (HOSPITAL_INFO) and routes the reply by HOSPITAL_LIST.
     */
    public static final String HOSPITAL_INFO = HOSPITAL_LIST;
    /**
     * NEARBY_HOSPITALS below shares this string, so a change here also moves
     * RegistrationApi.getNearbyHospitals.
     */
    public static final String ALL_HOSPITALS = baseHost + "/api/hospital/nearby";
    /**
     * ChooseHospitalActivity posts RegistrationApi.getNearbyHospitals (NEARBY_HOSPITALS) and routes the reply by ALL_HOSPITALS.
     */
    public static final String NEARBY_HOSPITALS = ALL_HOSPITALS;
    public static final String AREA_HOSPITALS = baseHost + "/api/hospital/getbyarea";
    public static final String getAllCustomerHospitalUrl = baseHost + "/api/hospital/getallcustomer";
    public static final String HOSPITAL_SCHEDULE = baseHost + "/api/hospital/schedule";
    public static final String HOSPITAL_DEPARTMENTS = baseHost + "/api/hospital/departments";
    /**
     * DEPARTMENT_INFO below is this string. MainFragment's cancel under getHomePublicityUrl
     * reaches the banner call only while the two are equal.
     */
    public static final String getHomePublicityUrl = baseHost + "/api/publicity/gethome";
    /**
     * MainFragment posts HospitalApi.getDepartmentInfo("BANNER_1") (DEPARTMENT_INFO) and cancels the earlier banner call under getHomePublicityUrl.
     */
    public static final String DEPARTMENT_INFO = getHomePublicityUrl;
    public static final String AGREE_PUBLICITY = baseHost + "/api/publicity/agree";
    public static final String deptIntroUrl = baseHost + "/html/deptintro/";
    /**
     * Completed the same way as deptIntroUrl: this string + hospital code + "/index.html".
     */
    public static final String doctorIntroUrl = baseHost + "/html/doctorintro/";

    // ---- 科室 / 医生
    public static final String getAllDepartmentUrl = baseHost + "/api/department/getall";
    public static final String getDeptByHospitalIdUrl = baseHost + "/api/department/getbyhospitalid";
    public static final String DEPT_DETAIL = baseHost + "/api/department/detail";
    public static final String DEPARTMENT_DOCTORS = baseHost + "/api/department/doctors";
    public static final String queryRegDeptAndDoctorsUrl = baseHost + "/api/department/queryregdeptanddoctors";
    public static final String queryDoctorListUrl = baseHost + "/api/doctor/querylist";
    public static final String findOneDoctorByIdUrl = baseHost + "/api/doctor/findonebyid";
    public static final String DOCTOR_DETAIL = baseHost + "/api/doctor/detail";

    // ---- 字典
    public static final String getBloodTypeUrl = baseHost + "/api/dict/getbloodtype";
    public static final String getRelationshipUrl = baseHost + "/api/dict/getrelationship";

    // ---- 挂号
    public static final String getRegDepartmentListUrl = baseHost + "/api/registration/getdepartmentlist";
    public static final String getLatestRegDepartmentUrl = baseHost + "/api/registration/getlatestdepartment";
    public static final String getLatestRegDoctorUrl = baseHost + "/api/registration/getlatestdoctor";
    public static final String getRegDoctorListByDeptIdUrl = baseHost + "/api/registration/getdoctorlistbydeptid";
    public static final String getRegDoctorListByDateUrl = baseHost + "/api/registration/getdoctorlistbydate";
    public static final String getRegDoctorInfoUrl = baseHost + "/api/registration/getdoctorinfo";
    public static final String getRegScheduleListUrl = baseHost + "/api/registration/getschedulelist";
    public static final String regCollectionUrl = baseHost + "/api/registration/collection";
    public static final String getTodayReviewUrl = baseHost + "/api/registration/gettodayreview";
    public static final String regReviewUrl = baseHost + "/api/registration/submitreview";
    public static final String regReviewListUrl = baseHost + "/api/registration/reviewlist";
    public static final String getTodayTakeNoListUrl = baseHost + "/api/registration/gettodaytakenolist";
    public static final String isPayOrderUrl = baseHost + "/api/registration/ispayorder";
    public static final String getTakeNoUrl = baseHost + "/api/registration/gettakeno";
    public static final String REG_TYPE_LIST = baseHost + "/api/registration/typelist";
    public static final String RESERVE_SCHEDULE = baseHost + "/api/registration/reserveschedule";
    public static final String SUBMIT_APPOINTMENT = baseHost + "/api/registration/submitappointment";
    public static final String ORDER_STATUS = baseHost + "/api/registration/orderstatus";
    public static final String CANCEL_ORDER = baseHost + "/api/registration/cancelorder";
    public static final String QUERY_ORDERS = baseHost + "/api/registration/queryorders";
    public static final String VISIT_DETAIL = baseHost + "/api/registration/visitdetail";

    // ---- 门诊
    public static final String outpatientHintUrl = baseHost + "/api/outpatient/hint";
    public static final String pendingPayListUrl = baseHost + "/api/outpatient/pendingpaylist";
    public static final String pendingPayDetailUrl = baseHost + "/api/outpatient/pendingpaydetail";
    public static final String alreadyPayListUrl = baseHost + "/api/outpatient/alreadypaylist";
    public static final String alreadyPayResultUrl = baseHost + "/api/outpatient/alreadypayresult";
    public static final String getOutpatientListUrl = baseHost + "/api/outpatient/getlist";
    public static final String getOutpatientListRegUrl = baseHost + "/api/outpatient/getreglist";
    public static final String getBarcodeImageUrl = baseHost + "/api/outpatient/getbarcodeimage";
    public static final String outpatientMedicalCardPayUrl = baseHost + "/api/outpatient/medicalcardpay";
    public static final String outpatientPayListUrl = baseHost + "/api/outpatient/paylist";
    public static final String outpatientPayByIdUrl = baseHost + "/api/outpatient/paybyid";
    public static final String outpatientBodiesListUrl = baseHost + "/api/outpatient/bodieslist";

    // ---- 住院
    public static final String stayHospitalListUrl = baseHost + "/api/stayhospital/list";
    public static final String stayHospitalAllInfoUrl = baseHost + "/api/stayhospital/allinfo";
    public static final String stayHospitalInfoUrl = baseHost + "/api/stayhospital/info";
    public static final String stayHospitalDetailListUrl = baseHost + "/api/stayhospital/detaillist";
    public static final String depositUrl = baseHost + "/api/stayhospital/getdeposit";
    public static final String depositListUrl = baseHost + "/api/stayhospital/depositlist";

    // ---- 就诊卡
    public static final String findPayInfoUrl = baseHost + "/api/card/findpayinfo";
    /**
     * InquiringPatientPayActivity posts MedicalApi.bindCard (payInfoUrl) for the balance and routes the reply by findPayInfoUrl.
     */
    public static final String payInfoUrl = findPayInfoUrl;
    public static final String getPayRecordListUrl = baseHost + "/api/card/getpayrecordlist";
    public static final String getBindCardCodeUrl = baseHost + "/api/card/getbindcode";
    public static final String bindingCardUrl = baseHost + "/api/card/bindoutpatient";
    public static final String bindingStayHospitalCardUrl = baseHost + "/api/card/bindstayhospital";
    public static final String cardTypeUrl = baseHost + "/api/card/type";
    public static final String getCardInfoUrl = baseHost + "/api/card/getinfo";
    public static final String saveCardUrl = baseHost + "/api/card/save";
    public static final String deleteCardUrl = baseHost + "/api/card/delete";
    public static final String getRechargeListUrl = baseHost + "/api/card/getrechargelist";
    public static final String getRechargeDetailUrl = baseHost + "/api/card/getrechargedetail";
    public static final String BIND_MEDICAL_CARD = baseHost + "/api/card/bindmedical";
    public static final String PAY_BY_MEDICAL_CARD = baseHost + "/api/card/paybymedical";

    // ---- 支付
    public static final String rechargeSignUrl = baseHost + "/api/pay/rechargesign";
    /**
     * PayRegistrationFeeActivty posts PayRequestHelper.requestThirdPartyPay (rechargeSignUrl) and takes the WeChat order number when the
     * reply URL contains URL_ORDER_WECHAT (wechatPaySignUrl).
     */
    public static final String wechatPaySignUrl = rechargeSignUrl;
    /**
     * PayRequestHelper's reply check is a contains test on the rechargeSignUrl string, so no other
     * payment path may start with /api/pay/rechargesign.
     */
    public static final String alipaySignUrl = baseHost + "/api/pay/alipaysign";
    public static final String validateClientUrl = baseHost + "/api/pay/validateclient";
    public static final String wechatQueryUrl = baseHost + "/api/pay/wechatquery";
    public static final String generateOutpatientPayUrl = baseHost + "/api/pay/generateoutpatient";
    public static final String syncValidateOutpatientUrl = baseHost + "/api/pay/syncvalidateoutpatient";
    public static final String mergeOrderSignUrl = baseHost + "/api/pay/mergeordersign";
    public static final String syncValidateMergeUrl = baseHost + "/api/pay/syncvalidatemerge";
    public static final String mergePayOrderResultUrl = baseHost + "/api/pay/mergepayorderresult";
    public static final String registerSignUrl = baseHost + "/api/pay/registersign";
    public static final String takeNoSignUrl = baseHost + "/api/pay/takenosign";
    public static final String unifiedOrderUrl = baseHost + "/api/pay/unifiedorder";
    public static final String rechargePayResultUrl = baseHost + "/api/pay/rechargepayresult";
    public static final String stayHosOrderSignUrl = baseHost + "/api/pay/stayhosordersign";
    public static final String stayHosPayResultUrl = baseHost + "/api/pay/stayhospayresult";

    // ---- 家庭成员
    public static final String getAllRelativeInfoUrl = baseHost + "/api/relative/getall";
    public static final String insertRelativeInfoUrl = baseHost + "/api/relative/insertinfo";
    public static final String deleteRelativeInfoUrl = baseHost + "/api/relative/deleteinfo";
    public static final String getUnregRelativeListUrl = baseHost + "/api/relative/getunreglist";
    public static final String regRelativeCidUrl = baseHost + "/api/relative/regcid";
    public static final String updateRealNameUrl = baseHost + "/api/relative/updaterealname";
    public static final String updateIdCardUrl = baseHost + "/api/relative/updateidcard";
    public static final String updateGenderUrl = baseHost + "/api/relative/updategender";
    public static final String updateMobileNumberUrl = baseHost + "/api/relative/updatemobilenumber";
    public static final String updateInsuranceIdUrl = baseHost + "/api/relative/updateinsuranceid";
    public static final String updateHeightUrl = baseHost + "/api/relative/updateheight";
    public static final String updateWeightUrl = baseHost + "/api/relative/updateweight";
    public static final String updateBloodTypeUrl = baseHost + "/api/relative/updatebloodtype";
    public static final String updateBirthdayUrl = baseHost + "/api/relative/updatebirthday";
    public static final String updateRelationshipUrl = baseHost + "/api/relative/updaterelationship";
    public static final String insertMedicalCardUrl = baseHost + "/api/relative/insertmedicalcard";
    public static final String updateMedicalCardUrl = baseHost + "/api/relative/updatemedicalcard";
    public static final String deleteMedicalCardUrl = baseHost + "/api/relative/deletemedicalcard";
    /**
     * QUERY_RECORDS below is this string, so RegistrationApi.queryRecords posts to this
     * relative-module path, and a change here moves both.
     */
    public static final String getRelativeMobileCodeUrl = baseHost + "/api/relative/getmobilecode";
    /**
     * ObtainRecordsFragment and ObtainRecordFragment post RegistrationApi.queryRecords (QUERY_RECORDS) and route the reply by
     * getRelativeMobileCodeUrl.
     */
    public static final String QUERY_RECORDS = getRelativeMobileCodeUrl;

    // ---- 病历 / 报告
    public static final String getReportTypeListUrl = baseHost + "/api/report/gettypelist";
    /**
     * FamilyFragment and MedicalActivity post RegistrationApi.getCardList (CARD_LIST) and route the reply by getReportTypeListUrl.
     */
    public static final String CARD_LIST = getReportTypeListUrl;
    /**
     * PATIENT_DETAIL and getMedicalRecordUpdateListUrl below both hold this string. Three screens
     * match replies only while all three names point here.
     */
    public static final String findReportUrl = baseHost + "/api/report/findbyrelative";
    /**
     * FamilyFragment and MedicalActivity post RegistrationApi.getPatientDetail (PATIENT_DETAIL) and route the reply by findReportUrl.
     */
    public static final String PATIENT_DETAIL = findReportUrl;
    /**
     * ObtainRecordResultActivity posts the same RegistrationApi.getPatientDetail (PATIENT_DETAIL) and routes the reply by
     * getMedicalRecordUpdateListUrl, so all three names hold one URL.
     */
    public static final String getMedicalRecordUpdateListUrl = findReportUrl;
    /**
     * QR_CODE_INFO below is this string, so RegistrationApi.getQrCodeInfo follows any change here.
     */
    public static final String getReportByQrCodeUrl = baseHost + "/api/report/getbyqrcode";
    /**
     * ObtainRecordResultActivity posts RegistrationApi.getQrCodeInfo (QR_CODE_INFO) and routes the reply by getReportByQrCodeUrl.
     */
    public static final String QR_CODE_INFO = getReportByQrCodeUrl;
    /**
     * SUBMIT_BOOKING below is this string, so RegistrationApi.submitBooking posts wherever this
     * path points.
     */
    public static final String submitMedicalRecordUrl = baseHost + "/api/report/submitmedicalrecord";
    /**
     * ObtainRecordsFragment and ObtainRecordFragment post RegistrationApi.submitBooking (SUBMIT_BOOKING) and route the reply by
     * submitMedicalRecordUrl.
     */
    public static final String SUBMIT_BOOKING = submitMedicalRecordUrl;
    /**
     * CARD_INFO below is this string, so a change here also moves RegistrationApi.getCardInfo.
     */
    public static final String getCheckupMobileCodeUrl = baseHost + "/api/report/getcheckupmobilecode";
    /**
     * ObtainRecordFragment posts RegistrationApi.getCardInfo (CARD_INFO) and routes the reply by getCheckupMobileCodeUrl.
     */
    public static final String CARD_INFO = getCheckupMobileCodeUrl;
    /**
     * CONFIRM_APPOINTMENT below is this string, so RegistrationApi.confirmAppointment posts here
     * too.
     */
    public static final String getReportByMobileUrl = baseHost + "/api/report/getbymobile";
    /**
     * ObtainRecordFragment posts RegistrationApi.confirmAppointment (CONFIRM_APPOINTMENT) and routes the reply by getReportByMobileUrl.
     */
    public static final String CONFIRM_APPOINTMENT = getReportByMobileUrl;
    /**
     * SUBMIT_IDENTIFY_CODE below is this string, so RegistrationApi.submitIdentifyCode follows
     * this path.
     */
    public static final String checkupByMobileUrl = baseHost + "/api/report/checkupbymobile";
    /**
     * ObtainRecordFragment posts RegistrationApi.submitIdentifyCode (SUBMIT_IDENTIFY_CODE) and routes the reply by checkupByMobileUrl.
     */
    public static final String SUBMIT_IDENTIFY_CODE = checkupByMobileUrl;
    /**
     * REPORT_BY_BARCODE below is this same string, so both names move together.
     */
    public static final String getReportByBarcodeUrl = baseHost + "/api/report/getbybarcode";
    /**
     * ObtainRecordFragment posts RegistrationApi.getReportByBarcode (REPORT_BY_BARCODE) and routes the reply by getReportByBarcodeUrl.
     */
    public static final String REPORT_BY_BARCODE = getReportByBarcodeUrl;
    /**
     * REPORT_PDF below is this string, so RegistrationApi.getReportPdf posts to this path.
     */
    public static final String getReportByMedicalCardUrl = baseHost + "/api/report/getbymedicalcard";
    /**
     * ObtainRecordFragment posts RegistrationApi.getReportPdf (REPORT_PDF) and routes the reply by getReportByMedicalCardUrl.
     */
    public static final String REPORT_PDF = getReportByMedicalCardUrl;
    /**
     * BIND_PATIENT below is this string, so RegistrationApi.bindPatient follows any change here.
     */
    public static final String getAllReportUrl = baseHost + "/api/report/getall";
    /**
     * ObtainRecordFragment posts RegistrationApi.bindPatient (BIND_PATIENT) and routes the reply by getAllReportUrl.
     */
    public static final String BIND_PATIENT = getAllReportUrl;
    /**
     * REGISTER_NUMBER below is this string, so RegistrationApi.registerNumber posts here.
     */
    public static final String reportRemindUrl = baseHost + "/api/report/remind";
    /**
     * ObtainRecordFragment posts RegistrationApi.registerNumber (REGISTER_NUMBER) and routes the reply by reportRemindUrl.
     */
    public static final String REGISTER_NUMBER = reportRemindUrl;
    /**
     * BIND_CARD below is this string, so ImagePagerActivity's bindCard reply matches only while
     * both names are equal.
     */
    public static final String saveQrReportUrl = baseHost + "/api/report/saveqr";
    /**
     * ImagePagerActivity posts RegistrationApi.bindCard (BIND_CARD) and routes the reply by saveQrReportUrl.
     */
    public static final String BIND_CARD = saveQrReportUrl;
    /**
     * SCHEDULE below is this string, so RegistrationApi.deleteAttachment posts to this path.
     */
    public static final String removeAttachmentUrl = baseHost + "/api/report/removeattachment";
    /**
     * ImagePagerActivity and MedicalDetailActivity post RegistrationApi.deleteAttachment (SCHEDULE) and ImagePagerActivity routes the
     * reply by removeAttachmentUrl.
     */
    public static final String SCHEDULE = removeAttachmentUrl;
    public static final String downloadAttachmentUrl = baseHost + "/api/report/downloadattachment";
    public static final String findReportByMessageUrl = baseHost + "/api/report/findbymessage";
    public static final String RECORD_DETAIL = baseHost + "/api/report/recorddetail";
    public static final String RECORD_STATUS = baseHost + "/api/report/recordstatus";
    public static final String RECORD_ITEM = baseHost + "/api/report/recorditem";
    public static final String RECORD_PAGE = baseHost + "/api/report/recordpage";
    public static final String RECORD_DETAIL_PAGE = baseHost + "/api/report/detailpage";
    public static final String REPORT_STATUS = baseHost + "/api/report/status";
    public static final String SUBMIT_REPORT = baseHost + "/api/report/updateinfo";
    public static final String UPLOAD_MRAID_LIST = baseHost + "/api/report/uploadmraidlist";
    public static final String MRAID_DETAIL = baseHost + "/api/report/mraiddetail";
    public static final String MRAID_STATUS = baseHost + "/api/report/mraidstatus";

    // ---- 消息
    public static final String getMessagesUrl = baseHost + "/api/message/getlist";
    /**
     * MessageBaseActivity posts MessageApi.getArticlePage (ARTICLE_PAGE) and routes the reply by getMessagesUrl.
     */
    public static final String ARTICLE_PAGE = getMessagesUrl;
    public static final String getNewMessageUrl = baseHost + "/api/message/getnew";
    /**
     * MessageApi.getItemDetail posts here, not to ITEM_DETAIL.
     */
    public static final String readHospitalMessageUrl = baseHost + "/api/message/readhospital";
    public static final String updateMessageReadUrl = baseHost + "/api/message/updateread";
    public static final String CATEGORY_LIST = baseHost + "/api/message/categorylist";
    public static final String ITEM_DETAIL = baseHost + "/api/message/itemdetail";
    public static final String ARTICLE_COMMENTS = baseHost + "/api/message/articlecomments";
    public static final String HOME_LIST = baseHost + "/api/message/homelist";

    // ---- 资讯
    public static final String HOT_CATALOGS = baseHost + "/api/article/hotcatalogs";
    public static final String HEALTH_NEWS = baseHost + "/api/article/healthnews";
    public static final String HEALTH_VIDEOS = baseHost + "/api/article/healthvideos";
    public static final String HEALTH_TOPICS = baseHost + "/api/article/healthtopics";
    public static final String NEWS_PAGE = baseHost + "/api/article/newspage";
    public static final String SUB_CATEGORIES = baseHost + "/api/article/subcategories";
    public static final String ARTICLE_DETAIL = baseHost + "/api/article/detail";
    public static final String ARTICLE_STATS = baseHost + "/api/article/stats";
    public static final String RATE_ARTICLE = baseHost + "/api/article/rate";
    public static final String SHARE_ARTICLE = baseHost + "/api/article/share";
    public static final String ARTICLE_COMMENT_LIST = baseHost + "/api/article/commentlist";

    // ---- 推荐
    public static final String getStartYearMonthUrl = baseHost + "/api/recommend/getstartyearmonth";
    public static final String getMyRecommendedUrl = baseHost + "/api/recommend/getmyrecommended";
    public static final String getRankingListUrl = baseHost + "/api/recommend/getrankinglist";
    public static final String searchRecommendedUrl = baseHost + "/api/recommend/search";
    public static final String getNoticeUrl = baseHost + "/api/recommend/getnotice";
}
