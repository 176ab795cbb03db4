/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of reports, medical records, uploads and printing.
 *
 * A report ("records" row) belongs to a family member once its riid is set; the hospital's reports not yet claimed carry
 * the patient's name and what finds them: barcode, qrcode, mobile, cardno or cid. A query by one of these hands the
 * report to the member asking (when the names agree). Codes sent by SMS are kept in "sms" (mobile, code, purpose,
 * sendtime); the newest one for a mobile and purpose is the one a query must quote. Report reminders go to
 * "reportreminds". Uploaded photos join the user's own record (upload_type "1") for that member, hospital, department
 * and date.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.utils.AesCipher;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import static server.Routes.nextId;
import static server.Routes.account;
import static server.Routes.find;
import static server.Routes.memberOf;
import static server.Routes.newest;
import static server.Routes.out;
import static server.Routes.page;
import static server.Routes.rows;
import static server.Routes.select;
import static server.Routes.str;
import static server.Routes.text;

final class RecordRoutes {


    private static final Random RANDOM = new Random();

    private RecordRoutes() {
    }

    static void register(final HospitalServer s) {
        // ---- 报告查询
        // 查询报告的医院支持的科室：该医院报告所属的科室
        s.route(ApiUrls.getDeptByHospitalIdUrl, p -> {
            JsonObject hospital = find(s.table("hospitals"), "id", str(p, "hospitalid"));
            if (hospital == null) {
                throw new HospitalServer.ServerError("1", "未找到该医院");
            }
            JsonArray list = new JsonArray();
            for (JsonObject d : rows(s.table("departments"))) {
                if (!select(s.table("records"), r -> text(r, "hospitalcode").equals(text(hospital, "hospitalcode"))
                        && text(r, "departmentname").equals(text(d, "name"))).isEmpty()) {
                    list.add(out(d));
                }
            }
            return list;
        });

        // 二维码查报告：答报告及其图片，由用户随后保存给就诊人 (BIND_CARD)
        s.route(ApiUrls.QR_CODE_INFO, p -> {
            JsonObject user = account(s, p);
            JsonObject record = find(s.table("records"), "qrcode", str(p, "qrcode"));
            if (record == null || str(p, "qrcode").isEmpty()) {
                throw new HospitalServer.ServerError("1", "未查询到该二维码对应的报告");
            }
            ownedByOthers(s, record, text(user, "uid"));
            JsonArray list = new JsonArray();
            list.add(recordView(s, record));
            return list;
        });

        // 条码查报告
        s.routeEnvelope(ApiUrls.REPORT_BY_BARCODE, p -> {
            JsonObject member = member(s, p);
            String barcode = str(p, "barcode");
            List<JsonObject> found = select(s.table("records"), r -> !barcode.isEmpty()
                    && text(r, "barcode").equals(barcode) && text(r, "hospitalcode").equals(str(p, "hospitalcode")));
            if (found.isEmpty()) {
                throw new HospitalServer.ServerError("1", "未查询到条码号为" + barcode + "的报告");
            }
            return claim(s, member, found);
        });

        // 手机号查报告：须带上发到该手机的验证码
        s.route(ApiUrls.QUERY_RECORDS, p -> {
            account(s, p);
            return sendCode(s, decrypt(str(p, "mobile")), "report");
        });

        s.routeEnvelope(ApiUrls.CONFIRM_APPOINTMENT, p -> {
            JsonObject member = member(s, p);
            String mobile = str(p, "mobile");
            checkCode(s, mobile, "report", str(p, "identifycode"));
            return claim(s, member, select(s.table("records"), r -> text(r, "mobile").equals(mobile)
                    && text(r, "hospitalcode").equals(str(p, "hospitalcode"))));
        });

        // 就诊卡查报告 (参数 barcode 为卡号)：未认领的该卡报告，及卡主人在该医院的报告
        s.routeEnvelope(ApiUrls.REPORT_PDF, p -> {
            JsonObject member = member(s, p);
            String cardno = str(p, "barcode");
            String hospitalcode = str(p, "hospitalcode");
            JsonObject card = null;
            for (JsonObject c : select(s.table("cards"), c -> text(c, "cardno").equals(cardno))) {
                if (text(c, "hospitalcode").equals(hospitalcode)) {
                    card = c;
                }
            }
            String owner = card != null ? text(card, "riid") : null;
            List<JsonObject> found = select(s.table("records"), r -> text(r, "hospitalcode").equals(hospitalcode)
                    && (text(r, "cardno").equals(cardno) || owner != null && text(r, "riid").equals(owner)));
            if (card == null && found.isEmpty()) {
                throw new HospitalServer.ServerError("1", "未查询到就诊卡" + cardno + "的报告");
            }
            return claim(s, member, found);
        });

        // 身份证查报告
        s.routeEnvelope(ApiUrls.BIND_PATIENT, p -> {
            JsonObject member = member(s, p);
            String cid = str(p, "cid");
            if (cid.isEmpty() || !text(member, "cid").isEmpty() && !text(member, "cid").equalsIgnoreCase(cid)) {
                throw new HospitalServer.ServerError("1", "身份证号与就诊人不符");
            }
            return claim(s, member, select(s.table("records"), r -> text(r, "cid").equalsIgnoreCase(cid)));
        });

        // 报告提醒：报告出来后发短信到该手机，每个就诊人在每家医院一条
        s.routeEnvelope(ApiUrls.REGISTER_NUMBER, p -> {
            JsonObject member = member(s, p);
            String mobile = str(p, "mobile");
            if (!mobile.matches("1[3-9]\\d{9}")) {
                throw new HospitalServer.ServerError("1", "请输入正确的手机号");
            }
            JsonObject hospital = find(s.table("hospitals"), "hospitalcode", str(p, "hospitalcode"));
            if (hospital == null || !hospital.getAsJsonArray("functions").contains(new JsonPrimitive("BGTX"))) {
                throw new HospitalServer.ServerError("1", "该医院暂未开通报告提醒");
            }
            JsonObject remind = null;
            for (JsonObject r : select(table(s, "reportreminds"), r -> text(r, "riid").equals(text(member, "riid")))) {
                if (text(r, "hospitalcode").equals(text(hospital, "hospitalcode"))) {
                    remind = r;
                }
            }
            if (remind == null) {
                remind = new JsonObject();
                table(s, "reportreminds").add(remind);
            }
            remind.addProperty("uid", text(member, "uid"));
            remind.addProperty("riid", text(member, "riid"));
            remind.addProperty("hospitalcode", text(hospital, "hospitalcode"));
            remind.addProperty("mobile", mobile);
            remind.addProperty("createtime", now());
            JsonObject reply = new JsonObject();
            reply.addProperty("msg", "设置成功，" + text(member, "realname") + "的报告出具后将短信通知" + mobile);
            return reply;
        });

        // ---- 报告详情、指标
        // 报告的异常与正常指标 (mraid 为报告或其图片的编号)
        s.route(ApiUrls.REPORT_STATUS, p -> {
            JsonObject record = ownRecord(s, p, str(p, "mraid"));
            JsonArray abnormal = new JsonArray();
            JsonArray normal = new JsonArray();
            for (JsonObject i : rows(record.getAsJsonArray("items"))) {
                (i.get("abnormal").getAsInt() == 1 ? abnormal : normal).add(itemView(s, record, i));
            }
            JsonObject status = new JsonObject();
            status.addProperty("numOfExItems", String.valueOf(abnormal.size()));
            status.add("exItemList", abnormal);
            status.addProperty("numOfItems", String.valueOf(normal.size()));
            status.add("itemList", normal);
            status.addProperty("smallImageUrl", smallImage(record));
            return status;
        });

        // 指标解读
        s.route(ApiUrls.RECORD_ITEM, p -> {
            String uid = text(account(s, p), "uid");
            for (JsonObject r : rows(s.table("records"))) {
                for (JsonObject i : rows(r.getAsJsonArray("items"))) {
                    if (text(i, "itemId").equals(str(p, "itemid")) && ownerUid(s, r).equals(uid)) {
                        JsonObject indicator = find(s.table("indicators"), "projectId", text(i, "projectId"));
                        JsonObject view = indicator != null ? out(indicator) : new JsonObject();
                        view.addProperty("projectName", text(i, "projectName"));
                        return view;
                    }
                }
            }
            throw new HospitalServer.ServerError("1", "未找到该指标");
        });

        // 就诊人的异常报告，分页
        s.route(ApiUrls.RECORD_PAGE, p -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject r : memberRecords(s, p)) {
                int abnormal = select(r.getAsJsonArray("items"), i -> i.get("abnormal").getAsInt() == 1).size();
                if (abnormal > 0) {
                    JsonObject report = new JsonObject();
                    report.addProperty("mraid", text(r, "id"));
                    report.addProperty("smallImageUrl", smallImage(r));
                    report.addProperty("numOfExItems", String.valueOf(abnormal));
                    report.addProperty("numOfItems", String.valueOf(r.getAsJsonArray("items").size() - abnormal));
                    list.add(report);
                }
            }
            return page(list, p);
        });

        // 就诊人的异常指标，分页
        s.route(ApiUrls.RECORD_DETAIL_PAGE, p -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject r : memberRecords(s, p)) {
                for (JsonObject i : select(r.getAsJsonArray("items"), i -> i.get("abnormal").getAsInt() == 1)) {
                    list.add(itemView(s, r, i));
                }
            }
            return page(list, p);
        });

        // ---- 病历：修改、删除图片、解读、上传
        // 删除报告的一张图片；用户自己上传的病历删空后一并删除
        s.route(ApiUrls.removeAttachmentUrl, p -> {
            String riid = memberOf(s, p);
            JsonObject[] found = attachment(s, str(p, "mraid"));
            if (found == null || !text(found[0], "riid").equals(riid)) {
                throw new HospitalServer.ServerError("10004", "该图片不存在或已删除");
            }
            JsonArray attachments = found[0].getAsJsonArray("attachlist");
            attachments.remove(found[1]);
            if (attachments.size() == 0 && "1".equals(text(found[0], "upload_type"))) {
                s.table("records").remove(found[0]);
            }
            return JsonNull.INSTANCE;
        });

        // 修改病历信息 (就诊人、医院、科室、日期、类型)：只有用户自己上传的病历可改
        s.route(ApiUrls.SUBMIT_REPORT, p -> {
            String riid = memberOf(s, p);
            String uid = str(p, "uid");
            JsonObject hospital = hospitalNamed(s, str(p, "hospitalcode"), str(p, "hospitalname"));
            if (find(s.table("reportcategories"), "id", str(p, "reporttype")) == null) {
                throw new HospitalServer.ServerError("1", "请选择报告类型");
            }
            List<JsonObject> records = new ArrayList<JsonObject>();
            for (String mraid : str(p, "mraid").split("&mraid=")) {
                JsonObject[] found = attachment(s, mraid);
                if (found == null || !ownerUid(s, found[0]).equals(uid)) {
                    throw new HospitalServer.ServerError("1", "病历不存在");
                }
                if (!"1".equals(text(found[0], "upload_type"))) {
                    throw new HospitalServer.ServerError("1", "医院出具的报告不能修改");
                }
                if (!records.contains(found[0])) {
                    records.add(found[0]);
                }
            }
            for (JsonObject r : records) {
                r.addProperty("riid", Integer.parseInt(riid));
                r.addProperty("hospitalcode", text(hospital, "hospitalcode"));
                r.addProperty("departmentname", str(p, "departmentname"));
                r.addProperty("checktime", str(p, "checktime"));
                r.addProperty("report_type", str(p, "reporttype"));
            }
            return JsonNull.INSTANCE;
        });

        // 报告解读：医院报告按指标解读；用户上传的图片排队等待人工解读
        s.route(ApiUrls.UPLOAD_MRAID_LIST, p -> {
            String uid = text(account(s, p), "uid");
            JsonArray list = new JsonArray();
            for (String mraid : str(p, "mraid").split("&mraid=")) {
                JsonObject[] found = attachment(s, mraid);
                JsonObject item = new JsonObject();
                item.addProperty("mraid", (int) Routes.number(mraid));
                if (found == null || !ownerUid(s, found[0]).equals(uid)) {
                    item.addProperty("status", 3);
                    item.addProperty("message", "未找到该报告图片");
                } else {
                    JsonArray items = found[0].getAsJsonArray("items");
                    int abnormal = select(items, i -> i.get("abnormal").getAsInt() == 1).size();
                    item.addProperty("smallImageUrl", Routes.abs(text(found[1], "smallimgurl")));
                    if (items.size() == 0) {
                        found[1].addProperty("analysis", "queued");
                        item.addProperty("status", 2);
                        item.addProperty("message", "报告已提交解读，请稍后查看");
                    } else {
                        item.addProperty("status", 0);
                        item.addProperty("numOfExItems", abnormal);
                        item.addProperty("numOfItems", items.size() - abnormal);
                        item.addProperty("message", "共" + items.size() + "项指标，其中" + abnormal + "项异常");
                    }
                }
                list.add(item);
            }
            return list;
        });

        // 上传病历图片 (multipart，文件字段名为 image)：加入该就诊人当天该医院科室的自传病历；同一 uuid 只收一次
        s.route(ApiUrls.UPLOAD_FILE_URL, p -> {
            String riid = memberOf(s, p);
            String file = str(p, "image");
            if (file.isEmpty() || Routes.number(str(p, "image.size")) <= 0) {
                throw new HospitalServer.ServerError("1", "请选择要上传的图片");
            }
            JsonObject hospital = hospitalNamed(s, "", str(p, "hospitalname"));
            String uuid = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
            for (JsonObject r : rows(s.table("records"))) {
                JsonObject done = find(r.getAsJsonArray("attachlist"), "uuid", uuid);
                if (done != null) {
                    return new JsonPrimitive(text(done, "id"));
                }
            }
            String type = str(p, "type").isEmpty() ? "4" : str(p, "type");
            JsonObject record = null;
            for (JsonObject r : select(s.table("records"), r -> text(r, "riid").equals(riid)
                    && "1".equals(text(r, "upload_type")) && text(r, "report_type").equals(type)
                    && text(r, "hospitalcode").equals(text(hospital, "hospitalcode")))) {
                if (text(r, "departmentname").equals(str(p, "department")) && text(r, "checktime").equals(str(p, "checktime"))) {
                    record = r;
                }
            }
            if (record == null) {
                record = new JsonObject();
                record.addProperty("id", nextId(s.table("records"), "id", 9000));
                record.addProperty("riid", Integer.parseInt(riid));
                record.addProperty("hospitalcode", text(hospital, "hospitalcode"));
                record.addProperty("departmentname", str(p, "department"));
                record.addProperty("checktime", str(p, "checktime"));
                record.addProperty("createtime", now());
                record.addProperty("report_type", type);
                record.addProperty("upload_type", "1");
                record.addProperty("report_qr_url", "");
                record.add("attachlist", new JsonArray());
                record.add("items", new JsonArray());
                s.table("records").add(record);
            }
            int id = 0;
            for (JsonObject r : rows(s.table("records"))) {
                id = Math.max(id, nextId(r.getAsJsonArray("attachlist"), "id", 0));
            }
            JsonObject attach = new JsonObject();
            attach.addProperty("id", id);
            attach.addProperty("attachsize", str(p, "image.size"));
            attach.addProperty("attachtype", "1");
            attach.addProperty("smallimgurl", "/upload/" + id + (file.contains(".") ? file.substring(file.lastIndexOf('.')) : ".jpg"));
            attach.addProperty("createtime", now());
            attach.addProperty("uuid", uuid);
            record.getAsJsonArray("attachlist").add(attach);
            return new JsonPrimitive(attach.get("id").getAsString());
        });

        // ---- 扫码报告的保存、分享与自助打印
        // 把扫码得到的报告 (mraid 为其图片) 保存给就诊人
        s.route(ApiUrls.BIND_CARD, p -> {
            JsonObject member = member(s, p);
            JsonObject[] found = attachment(s, str(p, "mraid"));
            if (found == null) {
                throw new HospitalServer.ServerError("1", "报告不存在");
            }
            if (!text(found[0], "riid").isEmpty() && !text(found[0], "riid").equals(text(member, "riid"))) {
                throw new HospitalServer.ServerError("1", "该报告已保存给其他就诊人");
            }
            checkName(found[0], member);
            found[0].addProperty("riid", member.get("riid").getAsInt());
            return JsonNull.INSTANCE;
        });

        // 报告分享的标题、描述和链接
        s.route(ApiUrls.MRAID_DETAIL, p -> {
            JsonObject record = ownRecord(s, p, str(p, "mraid"));
            JsonObject hospital = find(s.table("hospitals"), "hospitalcode", text(record, "hospitalcode"));
            JsonObject share = new JsonObject();
            share.addProperty("bsTitle", (hospital != null ? text(hospital, "hospitalname") : "") + text(record, "departmentname") + "报告");
            share.addProperty("bsDescription", "检查时间：" + text(record, "checktime").split(" ")[0]);
            share.addProperty("bsLinkUrl", ApiUrls.baseHost + "/share/report/" + text(record, "id") + ".html");
            return share;
        });

        // 自助打印机可扫的条形码 (type 0) 和二维码 (type 1)
        s.route(ApiUrls.MRAID_STATUS, p -> {
            JsonObject record = ownRecord(s, p, str(p, "mraid"));
            JsonObject hospital = find(s.table("hospitals"), "hospitalcode", text(record, "hospitalcode"));
            if (hospital == null || !"1".equals(text(hospital, "isprint"))) {
                throw new HospitalServer.ServerError("1", "该医院暂不支持自助打印报告");
            }
            JsonArray codes = new JsonArray();
            if (!text(record, "barcode").isEmpty()) {
                JsonObject barcode = new JsonObject();
                barcode.addProperty("type", "0");
                barcode.addProperty("imagepath", ApiUrls.baseHost + "/static/print/barcode/" + text(record, "barcode") + ".png");
                codes.add(barcode);
            }
            if (!text(record, "report_qr_url").isEmpty()) {
                JsonObject qr = new JsonObject();
                qr.addProperty("type", "1");
                qr.addProperty("imagepath", Routes.abs(text(record, "report_qr_url")));
                codes.add(qr);
            }
            if (codes.size() == 0) {
                throw new HospitalServer.ServerError("1", "该报告暂不能自助打印");
            }
            return codes;
        });
    }

    // ---- 报告与就诊人

    /** The request's member (riid) of the signed-in account. */
    private static JsonObject member(HospitalServer s, Map<String, String> p) throws HospitalServer.ServerError {
        return find(s.table("members"), "riid", memberOf(s, p));
    }

    /** The uid of the account a report's member belongs to, or "" when no member has claimed it. */
    private static String ownerUid(HospitalServer s, JsonObject record) {
        JsonObject m = find(s.table("members"), "riid", text(record, "riid"));
        return m != null ? text(m, "uid") : "";
    }

    private static void ownedByOthers(HospitalServer s, JsonObject record, String uid) throws HospitalServer.ServerError {
        if (!ownerUid(s, record).isEmpty() && !ownerUid(s, record).equals(uid)) {
            throw new HospitalServer.ServerError("1", "该报告已被其他用户保存");
        }
    }

    private static void checkName(JsonObject record, JsonObject member) throws HospitalServer.ServerError {
        if (!text(record, "patientname").isEmpty() && !text(record, "patientname").equals(text(member, "realname"))) {
            throw new HospitalServer.ServerError("1", "报告姓名与就诊人" + text(member, "realname") + "不符");
        }
    }

    /** Hands the found reports to the member (refused when one is another's or of another name); answers them with count. */
    private static JsonObject claim(HospitalServer s, JsonObject member, List<JsonObject> found) throws HospitalServer.ServerError {
        for (JsonObject r : found) {
            if (!text(r, "riid").isEmpty() && !text(r, "riid").equals(text(member, "riid"))) {
                throw new HospitalServer.ServerError("1", "该报告已保存给其他就诊人");
            }
            checkName(r, member);
        }
        JsonArray list = new JsonArray();
        found.sort(Comparator.comparing((JsonObject r) -> text(r, "checktime")).reversed());
        for (JsonObject r : found) {
            r.addProperty("riid", member.get("riid").getAsInt());
            list.add(recordView(s, r));
        }
        JsonObject reply = new JsonObject();
        reply.add("data", list);
        reply.addProperty("count", list.size());
        return reply;
    }

    /** The report of a report number or of one of its pictures, when it is one of the account's. */
    private static JsonObject ownRecord(HospitalServer s, Map<String, String> p, String mraid) throws HospitalServer.ServerError {
        String uid = text(account(s, p), "uid");
        JsonObject record = find(s.table("records"), "id", mraid);
        if (record == null) {
            JsonObject[] found = attachment(s, mraid);
            record = found != null ? found[0] : null;
        }
        if (record == null || !ownerUid(s, record).equals(uid)) {
            throw new HospitalServer.ServerError("1", "报告不存在");
        }
        return record;
    }

    /** The member's reports, newest first. */
    private static List<JsonObject> memberRecords(HospitalServer s, Map<String, String> p) throws HospitalServer.ServerError {
        String riid = memberOf(s, p);
        List<JsonObject> list = select(s.table("records"), r -> text(r, "riid").equals(riid));
        list.sort(Comparator.comparing((JsonObject r) -> text(r, "checktime")).reversed());
        return list;
    }

    /** [record, attachment] of an attachment id, or null. */
    private static JsonObject[] attachment(HospitalServer s, String id) {
        for (JsonObject r : rows(s.table("records"))) {
            JsonObject a = find(r.getAsJsonArray("attachlist"), "id", id);
            if (a != null) {
                return new JsonObject[]{r, a};
            }
        }
        return null;
    }

    /** A report as FamilyFragment's list reads it (the PATIENT_DETAIL shape), without what finds it. */
    private static JsonObject recordView(HospitalServer s, JsonObject r) {
        JsonObject record = out(r);
        for (String key : new String[]{"items", "riid", "patientname", "barcode", "qrcode", "mobile", "cardno", "cid"}) {
            record.remove(key);
        }
        for (JsonElement a : record.getAsJsonArray("attachlist")) {
            a.getAsJsonObject().remove("uuid");
            a.getAsJsonObject().remove("analysis");
        }
        JsonObject hospital = find(s.table("hospitals"), "hospitalcode", text(r, "hospitalcode"));
        record.addProperty("hospitalname", hospital != null ? text(hospital, "hospitalname") : "");
        return record;
    }

    private static JsonObject itemView(HospitalServer s, JsonObject record, JsonObject i) {
        JsonObject item = out(i);
        item.remove("abnormal");
        item.addProperty("mraid", text(record, "id"));
        JsonObject indicator = find(s.table("indicators"), "projectId", text(i, "projectId"));
        item.addProperty("compValue", indicator != null ? text(indicator, "compValue") : "");
        return item;
    }

    private static String smallImage(JsonObject record) {
        JsonArray attachments = record.getAsJsonArray("attachlist");
        return attachments.size() > 0 ? Routes.abs(text(attachments.get(0).getAsJsonObject(), "smallimgurl")) : "";
    }

    /** The hospital of a code, or else of a name. */
    private static JsonObject hospitalNamed(HospitalServer s, String code, String name) throws HospitalServer.ServerError {
        JsonObject hospital = find(s.table("hospitals"), "hospitalcode", code);
        if (hospital == null) {
            hospital = find(s.table("hospitals"), "hospitalname", name);
        }
        if (hospital == null) {
            throw new HospitalServer.ServerError("1", "请选择医院");
        }
        return hospital;
    }

    // ---- 短信验证码

    private static String decrypt(String mobile) throws HospitalServer.ServerError {
        try {
            return AesCipher.decrypt(mobile, Routes.MOBILE_KEY);
        } catch (Exception e) {
            throw new HospitalServer.ServerError("1", "手机号格式不正确");
        }
    }

    private static JsonElement sendCode(HospitalServer s, String mobile, String purpose) throws HospitalServer.ServerError {
        if (!mobile.matches("1[3-9]\\d{9}")) {
            throw new HospitalServer.ServerError("1", "手机号格式不正确");
        }
        JsonObject sms = new JsonObject();
        sms.addProperty("mobile", mobile);
        sms.addProperty("code", String.format("%06d", RANDOM.nextInt(1000000)));
        sms.addProperty("purpose", purpose);
        sms.addProperty("sendtime", System.currentTimeMillis());
        table(s, "sms").add(sms);
        return JsonNull.INSTANCE;
    }

    private static void checkCode(HospitalServer s, String mobile, String purpose, String code) throws HospitalServer.ServerError {
        Predicate<JsonObject> sent = m -> text(m, "mobile").equals(mobile) && text(m, "purpose").equals(purpose);
        List<JsonObject> codes = newest(select(table(s, "sms"), sent), "sendtime");
        if (codes.isEmpty() || !text(codes.get(0), "code").equals(code)) {
            throw new HospitalServer.ServerError("1", "验证码错误");
        }
        table(s, "sms").remove(codes.get(0));
    }

    // ---- 通用

    /** A table of the data, made empty on first use. */
    private static JsonArray table(HospitalServer s, String name) {
        if (!s.data.has(name)) {
            s.data.add(name, new JsonArray());
        }
        return s.table(name);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
