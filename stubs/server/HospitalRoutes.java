/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of areas, hospitals, departments, doctors, banners and introductions.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvirix.common.constants.ApiUrls;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static server.Routes.account;
import static server.Routes.find;
import static server.Routes.loggedIn;
import static server.Routes.number;
import static server.Routes.out;
import static server.Routes.page;
import static server.Routes.rows;
import static server.Routes.select;
import static server.Routes.str;
import static server.Routes.text;
import static server.Routes.toArray;

final class HospitalRoutes {

    private static final String[] WEEKDAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    private HospitalRoutes() {
    }

    static void register(final HospitalServer s) {
        // ---- 地区：省 (Areaid 0) 及其下级
        s.route(ApiUrls.AREA_DETAIL, p -> subAreas(s, str(p, "Areaid")));
        s.route(ApiUrls.AREA_LIST, p -> subAreas(s, str(p, "Areaid")));

        // ---- 医院
        // 最近使用的医院：挂号取最近一次查看挂号医生的医院，报告查询/提醒取家人最新一份报告的医院
        s.route(ApiUrls.LAST_HOSPITAL, p -> {
            String uid = text(account(s, p), "uid");
            JsonObject last = new JsonObject();
            List<JsonObject> visits = select(s.table("regvisits"), v -> text(v, "uid").equals(uid));
            visits.sort(Comparator.comparingLong((JsonObject v) -> v.get("time").getAsLong()).reversed());
            lastOf(s, last, "r", visits.isEmpty() ? "" : text(visits.get(0), "hospitalcode"));
            List<JsonObject> records = select(s.table("records"), r -> {
                JsonObject m = find(s.table("members"), "riid", text(r, "riid"));
                return m != null && text(m, "uid").equals(uid);
            });
            records.sort(Comparator.comparing((JsonObject r) -> text(r, "checktime")).reversed());
            String reported = records.isEmpty() ? "" : text(records.get(0), "hospitalcode");
            lastOf(s, last, "q", reported);
            lastOf(s, last, "remind", reported);
            List<JsonObject> checkups = select(toArray(records), r -> "3".equals(text(r, "report_type")));
            lastOf(s, last, "c", checkups.isEmpty() ? "" : text(checkups.get(0), "hospitalcode"));
            return last;
        });

        // 医院简介 (pkreghospital 为挂号系统的医院编号)，附开设的科室
        s.route(ApiUrls.HOSPITAL_SCHEDULE, p -> {
            JsonObject h = hospitalOf(s, str(p, "pkreghospital"));
            JsonObject intro = find(s.table("hospitalintros"), "hospitalcode", text(h, "hospitalcode"));
            JsonObject info = new JsonObject();
            info.add("id", h.get("id"));
            info.addProperty("bsHospitalId", text(h, "pkregHospitalId"));
            info.addProperty("bsHospitalName", text(h, "hospitalname"));
            info.addProperty("bsAddress", text(h, "address"));
            info.addProperty("bsLevel", text(h, "level"));
            info.addProperty("bsNature", text(h, "nature"));
            info.addProperty("bsTelephone", text(h, "telephone"));
            info.addProperty("bsHospitalNotice", text(h, "hospitalnotice"));
            info.addProperty("bsDoctorNotice", text(h, "treatmentnotice"));
            info.addProperty("bsWebsite", intro != null ? text(intro, "website") : "");
            info.addProperty("bsPhoto", Routes.abs(intro != null ? text(intro, "photo") : text(h, "logo")));
            info.addProperty("bsHospitalIntro", intro != null ? text(intro, "intro") : "");
            info.addProperty("pkRegSyncCfg", "");
            info.add("bsCatalogList", registrationDepartments(s, h));
            return info;
        });

        // ---- 资讯 / 广告
        // 分享数 +1
        s.route(ApiUrls.SHARE_ARTICLE, p -> {
            JsonObject article = article(s, str(p, "articleid"));
            int shares = (int) number(text(article, "bsCountOfShare")) + 1;
            article.addProperty("bsCountOfShare", String.valueOf(shares));
            JsonObject reply = new JsonObject();
            reply.addProperty("bsCountOfShare", String.valueOf(shares));
            return reply;
        });

        // ---- 挂号：科室
        // 医院 (hospitalid 为挂号系统的医院编号) 可挂号的科室：有出诊医生的科室，按上级科室分组
        s.route(ApiUrls.getRegDepartmentListUrl, p -> registrationDepartments(s, hospitalOf(s, str(p, "hospitalid"))));

        // 当前用户在该医院最近挂号查看的科室
        s.route(ApiUrls.getLatestRegDepartmentUrl, p -> {
            String uid = text(account(s, p), "uid");
            JsonObject h = hospitalOf(s, str(p, "hospitalid"));
            List<JsonObject> visits = select(s.table("regvisits"),
                    v -> text(v, "uid").equals(uid) && text(v, "hospitalcode").equals(text(h, "hospitalcode")));
            visits.sort(Comparator.comparingLong((JsonObject v) -> v.get("time").getAsLong()).reversed());
            JsonObject last = new JsonObject();
            if (!visits.isEmpty()) {
                JsonObject d = find(s.table("departments"), "id", text(visits.get(0), "departmentid"));
                last.add("departmentid", visits.get(0).get("departmentid"));
                last.addProperty("departmentname", d != null ? text(d, "name") : "");
            }
            return last;
        });

        // ---- 挂号：医生
        // 科室 (含下级科室) 的出诊医生：当日挂号 (regtype 1) 只列今天出诊的；查看者的科室记为最近挂号科室
        s.route(ApiUrls.getRegDoctorListByDeptIdUrl, p -> {
            JsonObject h = hospitalOf(s, str(p, "hospitalid"));
            String dept = str(p, "departmentid");
            boolean today = "1".equals(str(p, "regtype"));
            JsonArray list = new JsonArray();
            for (JsonObject d : select(s.table("doctors"), x -> text(x, "hospitalcode").equals(text(h, "hospitalcode"))
                    && (text(x, "departmentid").equals(dept) || dept.equals(parentOf(s, text(x, "departmentid")))))) {
                if (!sessions(d, today).isEmpty()) {
                    list.add(doctorView(s, d, p));
                }
            }
            if (loggedIn(p) && find(s.table("departments"), "id", dept) != null) {
                JsonObject visit = new JsonObject();
                visit.addProperty("uid", text(account(s, p), "uid"));
                visit.addProperty("hospitalcode", text(h, "hospitalcode"));
                visit.addProperty("departmentid", (int) number(dept));
                visit.addProperty("time", System.currentTimeMillis());
                s.table("regvisits").add(visit);
            }
            return list;
        });

        // 医生详情与排班：当日挂号 (regtype 1) 为今天的出诊，预约挂号为明天起 7 天内的出诊
        s.route(ApiUrls.getRegDoctorInfoUrl, p -> {
            JsonObject d = doctor(s, str(p, "doctorid"));
            boolean today = "1".equals(str(p, "regtype"));
            JsonObject detail = doctorView(s, d, p);
            JsonObject h = find(s.table("hospitals"), "hospitalcode", text(d, "hospitalcode"));
            JsonObject intro = find(s.table("doctorintros"), "doctorid", text(d, "doctorid"));
            detail.addProperty("doctorintro", intro != null ? text(intro, "doctorintro") : "");
            detail.addProperty("hospitalid", text(h, "id"));
            detail.addProperty("hospitalname", text(h, "hospitalname"));
            detail.addProperty("hospitalnotice", text(h, "hospitalnotice"));
            detail.addProperty("treatmentnotice", text(h, "treatmentnotice"));
            detail.addProperty("departmentid", text(d, "departmentid"));
            detail.addProperty("departmentname", departmentName(s, text(d, "departmentid")));
            detail.addProperty("isexpert", (int) number(text(d, "isexpert")));
            detail.addProperty("registerfee", text(d, "registerfee"));
            detail.addProperty("clinicfee", text(d, "clinicfee"));
            detail.addProperty("expertfee", text(d, "expertfee"));
            detail.addProperty("value", rating(s, d));
            detail.addProperty("regPayType", today ? 1 : 0);
            JsonArray schedules = new JsonArray();
            for (Object[] session : sessions(d, today)) {
                LocalDate date = (LocalDate) session[0];
                JsonObject sch = (JsonObject) session[1];
                JsonObject row = new JsonObject();
                row.addProperty("workdate", date.toString());
                row.addProperty("workWeek", WEEKDAYS[date.getDayOfWeek().getValue() - 1]);
                row.add("worktype", sch.get("worktype"));
                row.addProperty("sumofreg", text(sch, "sumofreg"));
                row.addProperty("countofreg", "0");
                row.addProperty("hasNo", number(text(sch, "sumofreg")) > 0 ? 1 : 0);
                row.addProperty("registerfee", text(d, "registerfee"));
                row.addProperty("clinicfee", text(d, "clinicfee"));
                row.addProperty("expertfee", text(d, "expertfee"));
                schedules.add(row);
            }
            detail.add("schedulelist", schedules);
            return detail;
        });

        // 一次出诊的各时段 (worktype 1 上午，2 下午)，号源平分到各时段
        s.route(ApiUrls.getRegScheduleListUrl, p -> {
            JsonObject d = doctor(s, str(p, "doctorid"));
            LocalDate date;
            try {
                date = LocalDate.parse(str(p, "workdate"));
            } catch (RuntimeException e) {
                throw new HospitalServer.ServerError("1", "出诊日期有误");
            }
            if (date.isBefore(LocalDate.now())) {
                throw new HospitalServer.ServerError("1", "该出诊已结束");
            }
            String worktype = str(p, "worktype");
            JsonObject session = null;
            for (JsonObject sch : rows(d.getAsJsonArray("schedules"))) {
                if (sch.get("week").getAsInt() == date.getDayOfWeek().getValue() && text(sch, "worktype").equals(worktype)) {
                    session = sch;
                }
            }
            if (session == null) {
                throw new HospitalServer.ServerError("1", "该医生当日无此出诊");
            }
            JsonArray quanta = find(s.table("timeslots"), "worktype", worktype).getAsJsonArray("periods");
            int each = (int) Math.ceil(number(text(session, "sumofreg")) / quanta.size());
            JsonArray slots = new JsonArray();
            for (int i = 0; i < quanta.size(); i++) {
                JsonObject slot = new JsonObject();
                slot.addProperty("timequantum", quanta.get(i).getAsString());
                slot.addProperty("worktype", (int) number(worktype));
                slot.addProperty("registerfee", text(d, "registerfee"));
                slot.addProperty("isorder", each > 0 ? 1 : 0);
                slot.addProperty("scheduleid", text(d, "doctorid") + "-" + date.format(DateTimeFormatter.BASIC_ISO_DATE)
                        + "-" + worktype + "-" + (i + 1));
                slots.add(slot);
            }
            return slots;
        });

        // 关注 / 取消关注医生 (再次提交即取消)
        s.route(ApiUrls.regCollectionUrl, p -> {
            String uid = text(account(s, p), "uid");
            JsonObject d = doctor(s, str(p, "doctorid"));
            JsonArray follows = s.table("follows");
            JsonObject mine = null;
            for (JsonObject f : rows(follows)) {
                if (text(f, "uid").equals(uid) && text(f, "doctorid").equals(text(d, "doctorid"))) {
                    mine = f;
                }
            }
            if (mine != null) {
                follows.remove(mine);
            } else {
                JsonObject f = new JsonObject();
                f.addProperty("uid", uid);
                f.addProperty("doctorid", text(d, "doctorid"));
                f.addProperty("time", System.currentTimeMillis());
                follows.add(f);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("iscollected", mine == null ? 1 : 0);
            reply.addProperty("countofcollection", followers(s, d));
            return reply;
        });

        // 我关注的医生，最近关注的在前，分页
        s.route(ApiUrls.HEALTH_TOPICS, p -> {
            String uid = text(account(s, p), "uid");
            List<JsonObject> mine = select(s.table("follows"), f -> text(f, "uid").equals(uid));
            mine.sort(Comparator.comparingLong((JsonObject f) -> f.get("time").getAsLong()).reversed());
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject f : mine) {
                JsonObject d = find(s.table("doctors"), "doctorid", text(f, "doctorid"));
                JsonObject h = find(s.table("hospitals"), "hospitalcode", text(d, "hospitalcode"));
                JsonObject row = new JsonObject();
                row.addProperty("doctorid", String.valueOf(doctorNo(d)));
                row.addProperty("doctorname", text(d, "doctorname"));
                row.addProperty("doctorrank", text(d, "doctorrank"));
                row.addProperty("doctorphoto", photo(s, d));
                row.addProperty("hospitalname", text(h, "hospitalname"));
                row.addProperty("departmentid", text(d, "departmentid"));
                row.addProperty("departmentname", departmentName(s, text(d, "departmentid")));
                list.add(row);
            }
            return page(list, p);
        });

        // 医生的评价：总体星级、好评率 (4 星及以上) 与评价列表；带 reghistoryid 时只取该次就诊的评价
        s.route(ApiUrls.regReviewListUrl, p -> {
            JsonObject d = doctor(s, str(p, "doctorid"));
            String visit = str(p, "reghistoryid");
            List<JsonObject> reviews = select(s.table("doctorreviews"), r -> text(r, "doctorid").equals(text(d, "doctorid"))
                    && (visit.isEmpty() || text(r, "reghistoryid").equals(visit)));
            reviews.sort(Comparator.comparing((JsonObject r) -> text(r, "createtime")).reversed());
            JsonObject reply = new JsonObject();
            reply.addProperty("servicevaluation", (int) Math.round(average(reviews, "servicevaluation")));
            reply.addProperty("treatmentevaluation", (int) Math.round(average(reviews, "treatmentevaluation")));
            reply.addProperty("servicevalper", goodShare(reviews, "servicevaluation"));
            reply.addProperty("treatmentevalper", goodShare(reviews, "treatmentevaluation"));
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject r : reviews) {
                JsonObject member = find(s.table("members"), "riid", text(r, "riid"));
                String name = member != null ? text(member, "realname") : "";
                boolean anonymous = "1".equals(text(r, "isanonymous"));
                JsonObject row = new JsonObject();
                row.addProperty("realname", anonymous && !name.isEmpty() ? name.charAt(0) + "**" : name);
                row.addProperty("headshoturl", Routes.abs(member != null && !anonymous ? text(member, "headshoturl") : "/static/head/icon.png"));
                row.addProperty("disease", text(r, "disease"));
                row.addProperty("content", text(r, "content"));
                row.addProperty("isanonymous", (int) number(text(r, "isanonymous")));
                row.addProperty("uservicevaluation", text(r, "servicevaluation"));
                row.addProperty("utreatmentevaluation", text(r, "treatmentevaluation"));
                row.addProperty("userevaluation", String.valueOf(
                        (number(text(r, "servicevaluation")) + number(text(r, "treatmentevaluation"))) / 2));
                row.addProperty("createtime", text(r, "createtime"));
                list.add(row);
            }
            reply.addProperty("appraislist", page(list, p).toString());
            return reply;
        });
    }

    // ---- 广告 / 文章

    /** Fills the counts a banner or article lacks with "0", as the app parses them as numbers. */
    static JsonElement withCounts(JsonElement element) {
        for (JsonElement e : element.isJsonArray() ? element.getAsJsonArray() : arrayOf(element)) {
            JsonObject o = e.getAsJsonObject();
            for (String key : new String[]{"bsCountOfAgree", "bsCountOfCollection", "bsCountOfShare", "bsCountOfRead",
                    "bsIsAgreed", "bsIsCollected"}) {
                if (!o.has(key)) {
                    o.addProperty(key, "0");
                }
            }
        }
        return element;
    }

    private static JsonArray arrayOf(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    /** An article, or a home-page ad (their ids do not overlap). */
    static JsonObject article(HospitalServer s, String id) throws HospitalServer.ServerError {
        JsonObject found = find(s.table("articles"), "id", id);
        if (found == null) {
            found = find(s.table("ads"), "id", id);
        }
        if (found == null) {
            throw new HospitalServer.ServerError("1", "文章不存在");
        }
        return found;
    }

    // ---- 地区 / 医院

    private static JsonArray subAreas(HospitalServer s, String parent) throws HospitalServer.ServerError {
        if (!"0".equals(parent) && find(s.table("areas"), "id", parent) == null) {
            throw new HospitalServer.ServerError("1", "未找到该地区");
        }
        return out(toArray(select(s.table("areas"), a -> text(a, "pid").equals(parent))));
    }

    /** A hospital by its registration-system number, its code or its id. */
    private static JsonObject hospitalOf(HospitalServer s, String key) throws HospitalServer.ServerError {
        for (String column : new String[]{"pkregHospitalId", "hospitalcode", "id"}) {
            JsonObject h = find(s.table("hospitals"), column, key);
            if (h != null) {
                return h;
            }
        }
        throw new HospitalServer.ServerError("1", "未找到该医院");
    }

    private static void lastOf(HospitalServer s, JsonObject last, String prefix, String code) {
        JsonObject h = code.isEmpty() ? null : find(s.table("hospitals"), "hospitalcode", code);
        last.addProperty(prefix + "hospitalid", h != null ? text(h, "id") : "");
        last.addProperty(prefix + "hospitalname", h != null ? text(h, "hospitalname") : "");
    }

    // ---- 科室

    private static String parentOf(HospitalServer s, String departmentId) {
        JsonObject d = find(s.table("departments"), "id", departmentId);
        return d != null ? text(d, "parentid") : "";
    }

    private static String departmentName(HospitalServer s, String departmentId) {
        JsonObject d = find(s.table("departments"), "id", departmentId);
        return d != null ? text(d, "name") : "";
    }

    /** The hospital's departments that have doctors, each top department with its children. */
    private static JsonArray registrationDepartments(HospitalServer s, JsonObject h) {
        List<String> used = new ArrayList<String>();
        for (JsonObject d : select(s.table("doctors"), x -> text(x, "hospitalcode").equals(text(h, "hospitalcode")))) {
            used.add(text(d, "departmentid"));
        }
        List<JsonObject> tops = select(s.table("departments"), t -> "0".equals(text(t, "parentid"))
                && (used.contains(text(t, "id")) || used.stream().anyMatch(u -> text(t, "id").equals(parentOf(s, u)))));
        tops.sort(Comparator.comparingDouble(t -> number(text(t, "disorder"))));
        JsonArray list = new JsonArray();
        for (JsonObject t : tops) {
            JsonObject top = departmentView(t);
            List<JsonObject> children = select(s.table("departments"),
                    c -> text(c, "parentid").equals(text(t, "id")) && used.contains(text(c, "id")));
            children.sort(Comparator.comparingDouble(c -> number(text(c, "disorder"))));
            JsonArray subs = new JsonArray();
            for (JsonObject c : children) {
                subs.add(departmentView(c));
            }
            top.add("children", subs);
            list.add(top);
        }
        return list;
    }

    private static JsonObject departmentView(JsonObject d) {
        JsonObject view = out(d);
        view.add("departmentid", d.get("id"));
        view.add("departmentname", d.get("name"));
        view.add("bsDepartName", d.get("name"));   // as 医院简介's bsCatalogList names it
        return view;
    }

    // ---- 医生

    /** The number the app knows a doctor by: the digits of its id ("D1001" is 1001). */
    static long doctorNo(JsonObject d) {
        return Long.parseLong(text(d, "doctorid").replaceAll("\\D", ""));
    }

    private static JsonObject doctor(HospitalServer s, String no) throws HospitalServer.ServerError {
        for (JsonObject d : rows(s.table("doctors"))) {
            if (String.valueOf(doctorNo(d)).equals(no)) {
                return d;
            }
        }
        throw new HospitalServer.ServerError("1", "未找到该医生");
    }

    private static String photo(HospitalServer s, JsonObject d) {
        JsonObject intro = find(s.table("doctorintros"), "doctorid", text(d, "doctorid"));
        return Routes.abs(intro != null ? text(intro, "doctorphoto") : "");
    }

    private static int followers(HospitalServer s, JsonObject d) {
        return select(s.table("follows"), f -> text(f, "doctorid").equals(text(d, "doctorid"))).size();
    }

    /** A doctor as the doctor lists parse it, with whether the asking user follows the doctor. */
    private static JsonObject doctorView(HospitalServer s, JsonObject d, Map<String, String> p) throws HospitalServer.ServerError {
        JsonObject intro = find(s.table("doctorintros"), "doctorid", text(d, "doctorid"));
        String uid = loggedIn(p) ? text(account(s, p), "uid") : "";
        JsonObject view = new JsonObject();
        view.addProperty("doctorid", doctorNo(d));
        view.addProperty("doctorname", text(d, "doctorname"));
        view.addProperty("doctorrank", text(d, "doctorrank"));
        view.addProperty("doctorspecialty", text(d, "doctorspecialty"));
        view.addProperty("doctorphoto", photo(s, d));
        view.addProperty("countofreview", select(s.table("doctorreviews"), r -> text(r, "doctorid").equals(text(d, "doctorid"))).size());
        view.addProperty("countofcollection", followers(s, d));
        view.addProperty("countofreghistory", intro != null ? (int) number(text(intro, "reghistory")) : 0);
        view.addProperty("iscollected", select(s.table("follows"), f -> text(f, "uid").equals(uid)
                && text(f, "doctorid").equals(text(d, "doctorid"))).isEmpty() ? 0 : 1);
        return view;
    }

    /** The doctor's sessions: today's for same-day registration, otherwise those of the next 7 days. */
    private static List<Object[]> sessions(JsonObject d, boolean today) {
        List<Object[]> list = new ArrayList<Object[]>();
        LocalDate now = LocalDate.now();
        for (int i = today ? 0 : 1; i <= (today ? 0 : 7); i++) {
            LocalDate date = now.plusDays(i);
            List<JsonObject> day = select(d.getAsJsonArray("schedules"), sch -> sch.get("week").getAsInt() == date.getDayOfWeek().getValue());
            day.sort(Comparator.comparingInt(sch -> sch.get("worktype").getAsInt()));
            for (JsonObject sch : day) {
                list.add(new Object[]{date, sch});
            }
        }
        return list;
    }

    private static String rating(HospitalServer s, JsonObject d) {
        List<JsonObject> reviews = select(s.table("doctorreviews"), r -> text(r, "doctorid").equals(text(d, "doctorid")));
        return reviews.isEmpty() ? "" : String.format("%.1f",
                (average(reviews, "servicevaluation") + average(reviews, "treatmentevaluation")) / 2);
    }

    private static double average(List<JsonObject> reviews, String key) {
        return reviews.stream().mapToDouble(r -> number(text(r, key))).average().orElse(0);
    }

    /** Percent of reviews giving 4 or 5 stars. */
    private static int goodShare(List<JsonObject> reviews, String key) {
        return reviews.isEmpty() ? 0 : (int) Math.round(100.0 * reviews.stream().filter(r -> number(text(r, key)) >= 4).count() / reviews.size());
    }
}
