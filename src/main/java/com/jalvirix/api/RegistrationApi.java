/*
 * Builds and sends user-side requests for hospitals, appointments, reports, cards and record
 * attachments. Each method fills a string map of form parameters and hands it, with the caller's
 * callback, to HttpHelper, then returns the resulting Call. Most methods start from
 * buildCommonParams. The rest use getCardInfo's inline map or the private builders below, which
 * read the active UserAccount through StatefulEntityDao and add uid and ticket only when one
 * exists. Without an active account those builders return an empty map, and it is still handed to
 * HttpHelper. One shared instance is handed out by getInstance.
 */
package com.jalvirix.api;

import android.content.Context;

import com.jalvirix.api.HttpHelper.HttpCallback;
import okhttp3.Call;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.utils.AesCipher;
import com.jalvirix.db.StatefulEntityDao;
import com.jalvirix.entities.FamilyMember;
import com.jalvirix.entities.UserAccount;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote API calls associated with the user.
 */
public class RegistrationApi extends BaseApi {
	/**
	 * Created lazily by getInstance and then reused. Because getInstance is synchronized,
	 * concurrent first calls still create only one object.
	 */
	private static RegistrationApi instance;

	/**
	 * @return a thread-safe global {@code RegistrationApi} object
	 */
	static synchronized RegistrationApi getInstance() {
		if (instance == null) {
			instance = new RegistrationApi();
		}
		return instance;
	}

	public Call getNearbyHospitals(Context ctx, double x, double y,
			HttpCallback callback) {

		Map<String, String> params = buildCommonParams(ctx);
		// Coordinates become decimal strings through concatenation, for example 121.5 becomes
		// "121.5", and are sent under the keys x1 and y1.
		params.put("x1", x + "");
		params.put("y1", y + "");
		return HttpHelper.postAsync(ApiUrls.NEARBY_HOSPITALS, null, params, callback);
	}

	public Call queryRecords(Context ctx, HttpCallback callback,
			String mobile, String hospitalName) {

		// requirePhoneParams is true, so with an active account the map holds uid, ticket, the
		// encrypted and URL-encoded mobile, and hospitalname. With no active account it is empty.
		Map<String, String> params = buildParams(ctx, false, true, mobile,
				hospitalName, null, null, null, null);

		return HttpHelper.postAsync(ApiUrls.QUERY_RECORDS, null, params, callback);
	}

	public Call getCardInfo(Context ctx, HttpCallback callback,
			String mobile) {
		Map<String, String> params = new HashMap<String, String>();

		// Reads the active account straight from the database instead of going through
		// buildParams, so uid and ticket come from the current active row when there is one.
		UserAccount ua = StatefulEntityDao.findOneActive(ctx);
		if (ua != null) {
			String uid = ua.getUid();
			String ticket = ua.getToken();
			params.put("uid", uid);
			params.put("ticket", ticket);
		}
		// If encryption or encoding throws, the exception is only printed and the request goes out
		// without a mobile parameter.
		try {
			params.put("mobile",
					URLEncoder.encode(AesCipher.encrypt(mobile), "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return HttpHelper.postAsync(ApiUrls.CARD_INFO, null, params, callback);
	}

	public Call queryOrders(Context ctx, HttpCallback callback,
			String mobile, String hospitalName) {

		// Both flags are false, so the map holds just uid and ticket, or nothing when no account
		// is active.
		Map<String, String> params = buildParams(ctx, false, false, mobile,
				hospitalName, null, null, null, null);

		return HttpHelper.postAsync(ApiUrls.QUERY_ORDERS, null, params, callback);
	}

	public Call submitBooking(Context ctx, HttpCallback callback,
			String mobile, String hospitalName, String hospitalCode,
			FamilyMember member, String barcode, String identifyCode) {

		Map<String, String> params = buildCommonParams(ctx);

		return HttpHelper.postAsync(ApiUrls.SUBMIT_BOOKING, null, params, callback);
	}

	public Call confirmAppointment(Context ctx, HttpCallback callback,
			String mobile, String hospitalName, String hospitalCode,
			FamilyMember member, String identifyCode) {

		Map<String, String> params = buildCommonParams(ctx);

		// member must be non-null because familyId is read directly. Here mobile is sent exactly
		// as given, not encrypted as in the phone branch of buildParams.
		params.put("riid", "" + member.familyId);
		params.put("isregself", "" + member.isRegisteredBySelf);
		params.put("hospitalcode", hospitalCode);
		params.put("hospitalname", hospitalName);
		params.put("mobile", mobile);
		params.put("identifycode", identifyCode);

		return HttpHelper.postAsync(ApiUrls.CONFIRM_APPOINTMENT, null, params, callback);
	}

	public Call submitIdentifyCode(Context ctx, HttpCallback callback,
			String mobile, FamilyMember member, String identifyCode) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("riid", "" + member.familyId);
		params.put("mobile", mobile);
		params.put("identifycode", identifyCode);

		return HttpHelper.postAsync(ApiUrls.SUBMIT_IDENTIFY_CODE, null, params, callback);
	}

	public Call getReportByBarcode(Context ctx, HttpCallback callback,
			String mobile, String hospitalName, String hospitalCode,
			FamilyMember member, String barcode) {

		Map<String, String> params = buildCommonParams(ctx);
		// The same riid, isregself, hospital and barcode set is built by getReportPdf; the two
		// calls differ only in endpoint.
		params.put("riid", "" + member.familyId);
		params.put("isregself", "" + member.isRegisteredBySelf);
		params.put("hospitalcode", hospitalCode);
		params.put("hospitalname", hospitalName);
		params.put("barcode", barcode);

		return HttpHelper.postAsync(ApiUrls.REPORT_BY_BARCODE, null, params, callback);
	}

	public Call getReportPdf(Context ctx, HttpCallback callback,
			String mobile, String hospitalName, String hospitalCode,
			FamilyMember member, String barcode) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("riid", "" + member.familyId);
		params.put("isregself", "" + member.isRegisteredBySelf);
		params.put("hospitalcode", hospitalCode);
		params.put("hospitalname", hospitalName);
		params.put("barcode", barcode);

		return HttpHelper.postAsync(ApiUrls.REPORT_PDF, null, params, callback);
	}

	public Call registerNumber(Context ctx, HttpCallback callback,
			String mobile, String hospitalName, String hospitalCode, int riid) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("hospitalcode", hospitalCode);
		params.put("hospitalname", hospitalName);
		params.put("mobile", mobile);
		// The int riid is concatenated into a string, for example 42 becomes "42".
		params.put("riid", "" + riid);

		return HttpHelper.postAsync(ApiUrls.REGISTER_NUMBER, null, params, callback);
	}

	public Call getQrCodeInfo(Context ctx, HttpCallback callback,
			String qrCode) {
		Map<String, String> params = buildCommonParams(ctx);
		params.put("qrcode", qrCode);
		return HttpHelper.postAsync(ApiUrls.QR_CODE_INFO, null, params, callback);
	}

	public Call bindCard(Context ctx, HttpCallback callback, String mraid,
			String riid, String realName) {

		Map<String, String> params = buildCommonParams(ctx);
		params.put("mraid", mraid);
		params.put("riid", riid);
		params.put("realname", realName);

		return HttpHelper.postAsync(ApiUrls.BIND_CARD, null, params, callback);
	}

	public Call getCardList(Context ctx, HttpCallback callback) {
		Map<String, String> params = buildCommonParams(ctx);
		return HttpHelper.postAsync(ApiUrls.CARD_LIST, null, params, callback);
	}

	@Deprecated
	public Call getVisitDetail(Context ctx, HttpCallback callback,
			String riid) {
		// buildRiidParams adds riid only together with uid and ticket, so with no active account
		// this request carries no riid at all.
		Map<String, String> params = buildRiidParams(ctx, riid);
		return HttpHelper.postAsync(ApiUrls.VISIT_DETAIL, null, params, callback);
	}

	public Call getPatientDetail(Context ctx, HttpCallback callback,
			String riid) {
		Map<String, String> params = buildRiidParams(ctx, riid);
		return HttpHelper.postAsync(ApiUrls.PATIENT_DETAIL, null, params, callback);
	}

	public Call bindPatient(Context ctx, HttpCallback callback,
			FamilyMember member, String cid) {
		Map<String, String> params = buildCommonParams(ctx);
		params.put("riid", "" + member.familyId);
		params.put("cid", cid);

		return HttpHelper.postAsync(ApiUrls.BIND_PATIENT, null, params, callback);
	}

	public Call getRecordDetail(Context ctx, HttpCallback callback,
			String riid) {
		Map<String, String> params = buildRiidParams(ctx, riid);
		return HttpHelper.postAsync(ApiUrls.RECORD_DETAIL, null, params, callback);
	}

	public Call deleteAttachment(Context ctx, HttpCallback callback,
			String riid, String mraid) {
		// buildRiidMraidParams adds riid and mraid only when an account is active; otherwise the
		// map is empty.
		Map<String, String> params = buildRiidMraidParams(ctx, riid, mraid);
		return HttpHelper.postAsync(ApiUrls.SCHEDULE, null, params, callback);
	}

	public Call uploadMraidList(Context ctx, HttpCallback callback,
			String riid, String[] mraidList) {
		Map<String, String> params = buildRiidParams(ctx, riid);
		// joins the ids so that each one after the first is sent as its own "mraid=" parameter
		StringBuffer buffer = new StringBuffer();
		// For {"a","b","c"} the loop builds "a&mraid=b&mraid=c". A single id yields just that id,
		// and an empty array yields "". A null array throws before any request is made.
		for (int i = 0; i < mraidList.length; i++) {
			buffer.append(mraidList[i]);
			if (i != (mraidList.length - 1)) {
				buffer.append("&");
				buffer.append("mraid=");
			}
		}
		params.put("mraid", buffer.toString());
		return HttpHelper.postAsync(ApiUrls.UPLOAD_MRAID_LIST, null, params, callback);
	}

	private Map<String, String> buildParams(Context ctx,
			boolean requireRegistrationParams, boolean requirePhoneParams,
			String mobile, String hospitalName, String hospitalCode,
			FamilyMember member, String barcode, String registerId) {
		Map<String, String> params = new HashMap<String, String>();
		UserAccount ua = StatefulEntityDao.findOneActive(ctx);

		// With no active account the method returns an empty map and ignores both flags and every
		// other argument.
		if (ua == null) {
			params = new HashMap<String, String>();
		} else {
			String uid = ua.getUid();
			String ticket = ua.getToken();
			params.put("uid", uid);
			params.put("ticket", ticket);

			// The mobile is AES-encrypted and then URL-encoded as UTF-8. If either step throws,
			// mobile is left out, but hospitalname is still added.
			if (requirePhoneParams) {
				try {
					params.put("mobile",
							URLEncoder.encode(AesCipher.encrypt(mobile),
									"UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				params.put("hospitalname", hospitalName);
			}
			// This block runs after the phone block. When both flags are true, its plain mobile
			// and hospitalname replace the encrypted mobile put above. member must be non-null
			// here because familyId is read directly.
			if (requireRegistrationParams) {
				params.put("riid", "" + member.familyId);
				params.put("isregself", "" + member.isRegisteredBySelf);
				params.put("hospitalcode", hospitalCode);
				params.put("hospitalname", hospitalName);
				params.put("barcode", barcode);
				params.put("mobile", mobile);
				params.put("identifycode", registerId);
			}
		}
		return params;
	}

	/**
	 * 构建riid参数
	 * 
	 * @param ctx
	 * @param riid
	 * @return
	 */
	private Map<String, String> buildRiidParams(Context ctx, String riid) {
		Map<String, String> params = new HashMap<String, String>();
		UserAccount ua = StatefulEntityDao.findOneActive(ctx);
		if (ua != null) {
			String uid = ua.getUid();
			String ticket = ua.getToken();
			params.put("uid", uid);
			params.put("ticket", ticket);
			// riid is put inside the account check, so it is dropped along with uid and ticket
			// when no account is active.
			params.put("riid", riid);
		}

		return params;
	}

	private Map<String, String> buildRiidMraidParams(Context ctx, String riid,
			String mraid) {
		Map<String, String> params = new HashMap<String, String>();
		UserAccount ua = StatefulEntityDao.findOneActive(ctx);
		if (ua != null) {
			String uid = ua.getUid();
			String ticket = ua.getToken();
			params.put("uid", uid);
			params.put("ticket", ticket);
			params.put("riid", riid);
			// mraid follows the same rule as riid: it is only sent when an active account supplied
			// uid and ticket.
			params.put("mraid", mraid);

		}

		return params;

	}

	/**
	 * 获取mraid详细信息
	 * 
	 * @param ctx
	 * @param mraid
	 * @param callback
	 * @return
	 */
	public Call getMraidDetail(Context ctx, String mraid,
			HttpCallback callback) {
		// getMraidDetail and getMraidStatus send identical parameters, the common set plus mraid,
		// and differ only in the endpoint they post to.
		Map<String, String> params = buildCommonParams(ctx);
		params.put("mraid", mraid);

		return HttpHelper.postAsync(ApiUrls.MRAID_DETAIL, null, params, callback);
	}

	/**
	 * 获取mraid的状态
	 * 
	 * @param ctx
	 * @param mraid
	 * @param callback
	 * @return
	 */
	public Call getMraidStatus(Context ctx, String mraid,
			HttpCallback callback) {
		// Unlike buildRiidMraidParams, mraid is always added here, whatever buildCommonParams
		// returned.
		Map<String, String> params = buildCommonParams(ctx);
		params.put("mraid", mraid);

		return HttpHelper.postAsync(ApiUrls.MRAID_STATUS, null, params, callback);
	}
}
