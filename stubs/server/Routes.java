/*
 * Stand-in for the hospital server's request handlers (which can't be had here): one route per path the
 * app calls, each answering from the data of HospitalServer (seeded from stubs/server/data.json) and the
 * request's parameters, in the shape its caller in the app parses. Paths starting with "/" in the data
 * (pictures, pages, downloads) go out prefixed with ApiUrls.baseHost.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalvirix.common.constants.ApiUrls;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Routes {

    private Routes() {
    }

    /** The key the app's AesCipher.encrypt uses on the mobiles it sends. */
    static final String MOBILE_KEY = "REPLACE_WITH_KEY";

    static void register(final HospitalServer s) {
        // ---- 应用
        // 公共字典：资讯分类树 (MainActivity reads data[0].children into ZiXunTypeDao)
        s.route(ApiUrls.COMMON_DICT, p -> out(s.table("dict")));

        // 版本信息：比较客户端版本号 currversion 与发布版本
        s.route(ApiUrls.getVersionInfoUrl, p -> {
            JsonObject version = out(s.data.getAsJsonObject("version"));
            boolean newer = compareVersions(str(p, "currversion"), text(version, "releaseversion")) < 0;
            version.addProperty("isnewversion", newer ? 1 : 0);
            if (!newer) {
                version.addProperty("isforced", 0);
            }
            return version;
        });

        // 配置信息：医院、科室及当前用户的就诊人
        s.route(ApiUrls.getAllConfigInfoUrl, p -> {
            JsonObject config = new JsonObject();
            JsonArray hospitals = new JsonArray();
            for (JsonObject h : rows(s.table("hospitals"))) {
                hospitals.add(hospitalView(s, h));
            }
            config.add("hospitalconfiglist", hospitals);
            config.add("departmentlist", out(s.table("departments")));
            JsonObject user = loggedIn(p) ? account(s, p) : null;
            config.add("relativelist", user != null ? familyOf(s, text(user, "uid")) : new JsonArray());
            return config;
        });

        // ---- 用户账号
        s.route(ApiUrls.getLoginStatusUrl, p -> {
            // 1: the account is signed in on another device than the one asking
            JsonObject user = find(s.table("users"), "mobile", str(p, "mobile"));
            String device = user != null ? text(user, "devicenum") : "";
            return new JsonPrimitive(!device.isEmpty() && !device.equals(str(p, "lastdevicenum")) ? 1 : 0);
        });

        s.route(ApiUrls.loginUrl, p -> {
            JsonObject user = find(s.table("users"), "mobile", str(p, "mobile"));
            if (user == null || !AccountRoutes.digest(user).equalsIgnoreCase(str(p, "pwd"))) {
                throw new HospitalServer.ServerError("1", "手机号或密码错误");
            }
            user.addProperty("devicenum", "D" + System.currentTimeMillis());
            JsonObject reply = out(user);
            reply.remove("password");
            reply.remove("pwd");
            return reply;
        });

        // ---- 城市
        s.route(ApiUrls.getAreasByNameUrl, p -> {
            JsonObject area = find(s.table("areas"), "name", str(p, "areaname"));
            if (area == null) {
                throw new HospitalServer.ServerError("1", "未找到该城市");
            }
            return out(area);
        });

        // ---- 医院
        // 附近医院：按与 (x1 经度, y1 纬度) 的距离由近到远
        s.route(ApiUrls.NEARBY_HOSPITALS, p -> {
            final double x = number(str(p, "x1"));
            final double y = number(str(p, "y1"));
            List<JsonObject> open = select(s.table("hospitals"), h -> h.get("status").getAsInt() == 1);
            open.sort(Comparator.comparingDouble(h -> distance(h, x, y)));
            JsonArray list = new JsonArray();
            for (JsonObject h : open) {
                JsonObject view = hospitalView(s, h);
                view.addProperty("distance", Math.round(distance(h, x, y)));
                list.add(view);
            }
            return list;
        });

        // 按医院编码取开通的功能模块；编码是地区编号时，答该地区的医院 (ChooseHospitalActivity)
        s.route(ApiUrls.HOSPITAL_INFO, p -> {
            String code = str(p, "hospitalcode");
            JsonObject hospital = find(s.table("hospitals"), "hospitalcode", code);
            JsonArray list = new JsonArray();
            if (hospital != null) {
                int order = 0;
                for (JsonObject f : rows(s.table("functions"))) {
                    String fc = text(f, "code");
                    boolean on = hospital.getAsJsonArray("functions").contains(new JsonPrimitive(fc));
                    if (on || hospital.getAsJsonArray("offline").contains(new JsonPrimitive(fc))) {
                        order++;
                        JsonObject mode = new JsonObject();
                        mode.addProperty("id", hospital.get("id").getAsInt() * 100 + order);
                        mode.addProperty("bsClientId", text(hospital, "pkregHospitalId"));
                        mode.addProperty("bsHospitalCode", code);
                        mode.addProperty("bsFunctionCode", fc);
                        mode.addProperty("bsFunctionName", text(f, "name"));
                        mode.addProperty("bsOrderNo", String.valueOf(order));
                        mode.addProperty("bsEnableState", on ? "1" : "0");
                        list.add(mode);
                    }
                }
                return list;
            }
            if (find(s.table("areas"), "id", code) == null) {
                throw new HospitalServer.ServerError("1", "未找到该医院");
            }
            for (JsonObject h : select(s.table("hospitals"),
                    h -> code.equals(text(h, "cityid")) || code.equals(text(h, "districtid")))) {
                list.add(hospitalView(s, h));
            }
            return list;
        });

        // 首页轮播广告 (bscode 为广告位)
        s.route(ApiUrls.DEPARTMENT_INFO, p -> {
            List<JsonObject> ads = select(s.table("ads"), a -> text(a, "bsCode").equals(str(p, "bscode")));
            ads.sort(Comparator.comparingInt(a -> a.get("bsOrderNo").getAsInt()));
            return HospitalRoutes.withCounts(out(toArray(ads)));
        });

        // ---- 科室 / 字典
        s.route(ApiUrls.getAllDepartmentUrl, p -> out(s.table("departments")));

        s.route(ApiUrls.getBloodTypeUrl, p -> out(s.table("bloodtypes")));

        // ---- 家庭成员
        s.route(ApiUrls.getAllRelativeInfoUrl, p -> familyOf(s, text(account(s, p), "uid")));

        // ---- 病历 / 报告
        // 报告类别
        s.route(ApiUrls.CARD_LIST, p -> out(s.table("reportcategories")));

        // 就诊人的检查检验记录
        s.route(ApiUrls.PATIENT_DETAIL, p -> {
            String riid = memberOf(s, p);
            JsonArray list = new JsonArray();
            for (JsonObject r : select(s.table("records"), r -> text(r, "riid").equals(riid))) {
                JsonObject record = out(r);
                record.remove("items");
                record.remove("riid");
                JsonObject hospital = find(s.table("hospitals"), "hospitalcode", text(r, "hospitalcode"));
                record.addProperty("hospitalname", hospital != null ? text(hospital, "hospitalname") : "");
                list.add(record);
            }
            return list;
        });

        // 就诊人的异常报告 (mraid 为报告的图片，无图片时为报告) 和异常指标
        s.route(ApiUrls.RECORD_STATUS, p -> {
            String riid = memberOf(s, p);
            JsonArray reports = new JsonArray();
            JsonArray items = new JsonArray();
            for (JsonObject r : select(s.table("records"), r -> text(r, "riid").equals(riid))) {
                List<JsonObject> abnormal = select(r.getAsJsonArray("items"), i -> i.get("abnormal").getAsInt() == 1);
                if (abnormal.isEmpty()) {
                    continue;
                }
                JsonObject hospital = find(s.table("hospitals"), "hospitalcode", text(r, "hospitalcode"));
                JsonObject report = new JsonObject();
                JsonArray pictures = r.getAsJsonArray("attachlist");
                report.addProperty("mraid", text(pictures.size() > 0 ? pictures.get(0).getAsJsonObject() : r, "id"));
                report.addProperty("date", text(r, "checktime").split(" ")[0]);
                report.addProperty("hospitalName", hospital != null ? text(hospital, "hospitalname") : "");
                report.addProperty("deptName", text(r, "departmentname"));
                reports.add(report);
                for (JsonObject i : abnormal) {
                    JsonObject item = out(i);
                    item.remove("abnormal");
                    items.add(item);
                }
            }
            JsonObject status = new JsonObject();
            status.addProperty("numOfExReports", String.valueOf(reports.size()));
            status.add("exReportList", reports);
            status.addProperty("numOfItems", String.valueOf(items.size()));
            status.add("exItemList", items);
            return status;
        });

        // ---- 消息
        // 消息分类，各带最新一条：资讯类取该栏目最新文章 (带当前用户的已读 bsIsRead)，提醒类取当前用户最新消息
        s.route(ApiUrls.CATEGORY_LIST, p -> {
            String uid = loggedIn(p) ? text(account(s, p), "uid") : null;
            JsonArray list = new JsonArray();
            for (JsonObject c : rows(s.table("msgcategories"))) {
                JsonObject category = out(c);
                category.remove("catalog");
                if (c.has("catalog")) {
                    List<JsonObject> articles = newest(select(s.table("articles"),
                            a -> text(a, "pkCmsCatalog").equals(text(c, "catalog"))), "bsPublishTime");
                    if (!articles.isEmpty()) {
                        JsonObject latest = FamilyRoutes.withUserFlags(s, p, out(toArray(articles.subList(0, 1)))).get(0).getAsJsonObject();
                        category.add("msgContent", latest);
                    }
                } else if (uid != null) {
                    List<JsonObject> messages = newest(select(s.table("messages"),
                            m -> text(m, "uid").equals(uid) && text(m, "mriid").equals(text(c, "id"))), "sendtime");
                    if (!messages.isEmpty()) {
                        category.add("remindContent", out(messages.get(0)));
                    }
                }
                list.add(category);
            }
            return list;
        });

        // ---- 资讯
        // 热门 (ishot=1) 或某栏目 (catalogid) 的文章，分页
        s.route(ApiUrls.HOT_CATALOGS, p -> {
            boolean hot = "1".equals(str(p, "ishot"));
            List<JsonObject> articles = select(s.table("articles"), a -> hot
                    ? "1".equals(text(a, "bsIsHot")) : text(a, "pkCmsCatalog").equals(str(p, "catalogid")));
            return FamilyRoutes.withUserFlags(s, p, page(newest(articles, "bsPublishTime"), p));
        });

        // 健康速递：字典中编号为 2 的栏目的文章，分页
        s.route(ApiUrls.HEALTH_NEWS, p -> {
            String catalog = "";
            for (JsonObject root : rows(s.table("dict"))) {
                for (JsonObject child : rows(root.getAsJsonArray("children"))) {
                    if (child.get("bsNumber").getAsInt() == 2) {
                        catalog = text(child, "id");
                    }
                }
            }
            final String id = catalog;
            return FamilyRoutes.withUserFlags(s, p, page(newest(select(s.table("articles"), a -> text(a, "pkCmsCatalog").equals(id)), "bsPublishTime"), p));
        });

        AccountRoutes.register(s);
        HospitalRoutes.register(s);
        BookingRoutes.register(s);
        CardRoutes.register(s);
        OutpatientRoutes.register(s);
        RecordRoutes.register(s);
        FamilyRoutes.register(s);
    }

    // ---- 账号与就诊人

    static boolean loggedIn(Map<String, String> p) {
        return !str(p, "uid").isEmpty() && !"-1".equals(str(p, "uid"));
    }

    /** The account of the request's uid, if its ticket is that account's token. */
    static JsonObject account(HospitalServer s, Map<String, String> p) throws HospitalServer.ServerError {
        if (!loggedIn(p)) {
            throw new HospitalServer.ServerError("10003", "请先登录");
        }
        JsonObject user = find(s.table("users"), "uid", str(p, "uid"));
        if (user == null || !text(user, "token").equals(str(p, "ticket"))) {
            throw new HospitalServer.ServerError("10001", "您的账号已在其他设备登录，请重新登录");
        }
        return user;
    }

    /** The request's riid, once it is known to be a member of the signed-in account. */
    static String memberOf(HospitalServer s, Map<String, String> p) throws HospitalServer.ServerError {
        String uid = text(account(s, p), "uid");
        JsonObject member = find(s.table("members"), "riid", str(p, "riid"));
        if (member == null || !text(member, "uid").equals(uid)) {
            throw new HospitalServer.ServerError("1", "就诊人不存在");
        }
        return text(member, "riid");
    }

    /** The members of an account, each with its age, its birthday as the app reads it (yyyy年M月d日) and its cards (cardlist). */
    static JsonArray familyOf(HospitalServer s, String uid) {
        JsonArray list = new JsonArray();
        for (JsonObject m : select(s.table("members"), m -> text(m, "uid").equals(uid))) {
            JsonObject member = out(m);
            member.remove("uid");
            String birthday = text(m, "birthday");
            member.addProperty("age", birthday.isEmpty() ? ""
                    : String.valueOf(Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears()));
            if (!birthday.isEmpty()) {
                member.addProperty("birthday", LocalDate.parse(birthday).format(DateTimeFormatter.ofPattern("yyyy年M月d日")));
            }
            JsonArray cards = new JsonArray();
            for (JsonObject c : select(s.table("cards"), c -> text(c, "riid").equals(text(m, "riid")))) {
                JsonObject card = out(c);
                JsonObject hospital = find(s.table("hospitals"), "hospitalcode", text(c, "hospitalcode"));
                if (hospital != null) {
                    JsonObject area = find(s.table("areas"), "id", text(hospital, "cityid"));
                    card.addProperty("hospitalname", text(hospital, "hospitalname"));
                    card.addProperty("logo", abs(text(hospital, "logo")));
                    if (!c.has("area")) {
                        card.addProperty("area", text(hospital, "cityid"));
                        card.addProperty("areaname", area != null ? text(area, "name") : "");
                    }
                }
                card.addProperty("medicalnum", text(c, "cardno"));
                cards.add(card);
            }
            member.add("cardlist", cards);
            list.add(member);
        }
        return list;
    }

    // ---- 医院

    /** One hospital under the keys of all three of the app's hospital parsers. */
    static JsonObject hospitalView(HospitalServer s, JsonObject h) {
        JsonObject view = out(h);
        view.remove("functions");
        view.remove("offline");
        JsonObject city = find(s.table("areas"), "id", text(h, "cityid"));
        view.add("hospitalid", h.get("id"));
        view.add("hospitallevel", h.get("level"));
        view.add("hospitaltype", h.get("type"));
        view.add("city", h.get("cityid"));
        view.add("cityname", new JsonPrimitive(city != null ? text(city, "name") : ""));
        view.add("district", h.get("districtid"));
        view.add("Districtid", h.get("districtid"));
        return view;
    }

    /** Great-circle distance in metres from (longitude x, latitude y) to a hospital. */
    static double distance(JsonObject h, double x, double y) {
        double lat1 = Math.toRadians(y);
        double lat2 = Math.toRadians(number(text(h, "weft")));
        double dLon = Math.toRadians(number(text(h, "warp")) - x);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---- 通用

    static String str(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null || "null".equals(value) ? "" : value;
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static List<JsonObject> rows(JsonArray table) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : table) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    static List<JsonObject> select(JsonArray table, Predicate<JsonObject> test) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject o : rows(table)) {
            if (test.test(o)) {
                list.add(o);
            }
        }
        return list;
    }

    static JsonObject find(JsonArray table, String key, String value) {
        List<JsonObject> found = select(table, o -> text(o, key).equals(value));
        return found.isEmpty() ? null : found.get(0);
    }

    /** One more than the largest number under key in the table, and more than floor. */
    static int nextId(JsonArray table, String key, int floor) {
        int max = floor;
        for (JsonObject row : rows(table)) {
            max = Math.max(max, (int) number(text(row, key)));
        }
        return max + 1;
    }

    static List<JsonObject> newest(List<JsonObject> list, String timeKey) {
        list.sort(Comparator.comparingLong((JsonObject o) -> o.get(timeKey).getAsLong()).reversed());
        return list;
    }

    static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) {
            array.add(o);
        }
        return array;
    }

    /** Page "page" (from 1) of "rows" items. */
    static JsonArray page(List<JsonObject> list, Map<String, String> p) {
        int page = Math.max(1, (int) number(str(p, "page")));
        int rows = (int) number(str(p, "rows"));
        if (rows <= 0) {
            rows = 10;
        }
        int from = Math.min(list.size(), (page - 1) * rows);
        return out(toArray(list.subList(from, Math.min(list.size(), from + rows))));
    }

    /** A copy to send: the stored data stays as it is, and its "/..." paths become full URLs. */
    @SuppressWarnings("unchecked")
    static <T extends JsonElement> T out(T element) {
        JsonElement copy = element.deepCopy();
        expandPaths(copy);
        return (T) copy;
    }

    static void expandPaths(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (isPath(array.get(i))) {
                    array.set(i, new JsonPrimitive(abs(array.get(i).getAsString())));
                } else {
                    expandPaths(array.get(i));
                }
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                if (isPath(entry.getValue())) {
                    entry.setValue(new JsonPrimitive(abs(entry.getValue().getAsString())));
                } else {
                    expandPaths(entry.getValue());
                }
            }
        }
    }

    static boolean isPath(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/");
    }

    static String abs(String path) {
        return path.startsWith("/") ? ApiUrls.baseHost + path : path;
    }

    /** Compares dotted version names part by part ("1.0" < "1.0.1" < "1.2"); a missing one counts as oldest. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            double u = i < x.length ? number(x[i]) : 0;
            double v = i < y.length ? number(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
