/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of family members, real-name checks, recommendations, messages and articles.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalvirix.common.constants.ApiUrls;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.Routes.nextId;
import static server.Routes.account;
import static server.Routes.familyOf;
import static server.Routes.find;
import static server.Routes.loggedIn;
import static server.Routes.memberOf;
import static server.Routes.newest;
import static server.Routes.number;
import static server.Routes.out;
import static server.Routes.page;
import static server.Routes.rows;
import static server.Routes.select;
import static server.Routes.str;
import static server.Routes.text;
import static server.Routes.toArray;

final class FamilyRoutes {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private FamilyRoutes() {
    }

    static void register(final HospitalServer s) {
        // ---- 家庭成员
        // 添加就诊人：姓名 2-20 字，身份证号须合法且本账号内不重复，"本人"只能有一个；性别、生日取自身份证号
        s.route(ApiUrls.insertRelativeInfoUrl, p -> {
            JsonObject user = account(s, p);
            String uid = text(user, "uid");
            String name = str(p, "realname").trim();
            String relation = str(p, "relation");
            String cid = str(p, "cid").toUpperCase();
            if (name.length() < 2 || name.length() > 20) {
                throw new HospitalServer.ServerError("1", "真实姓名错误，请重新输入");
            }
            checkCid(cid);
            boolean self = "本人".equals(relation);
            if (relation.isEmpty()) {
                throw new HospitalServer.ServerError("1", "请选择与就诊人的关系");
            }
            for (JsonObject m : select(s.table("members"), m -> text(m, "uid").equals(uid))) {
                if (self && text(m, "isregself").equals("1")) {
                    throw new HospitalServer.ServerError("1", "已经添加过本人了");
                }
                if (text(m, "cid").equalsIgnoreCase(cid)) {
                    throw new HospitalServer.ServerError("1", "该身份证号已添加为就诊人");
                }
            }
            JsonObject member = new JsonObject();
            member.addProperty("riid", nextId(s.table("members"), "riid", 0));
            member.addProperty("uid", uid);
            member.addProperty("realname", name);
            member.addProperty("relation", relation);
            member.addProperty("cid", cid);
            fillFromCid(member, cid);
            member.addProperty("mobile", self ? text(user, "mobile") : "");
            member.addProperty("isregself", self ? 1 : 0);
            member.addProperty("isauth", 0);
            member.addProperty("isbind", 0);
            member.addProperty("insuranceid", "");
            member.addProperty("headshoturl", "/static/head/icon.png");
            member.addProperty("blood_type", "");
            member.addProperty("height", "0.0");
            member.addProperty("weight", "0.0");
            member.addProperty("isgobind", 0);
            member.addProperty("createtime", LocalDateTime.now().format(TIME));
            s.table("members").add(member);
            return view(s, member);
        });

        // 删除就诊人（本人不能删除），连同其卡；答被删除者的 riid
        s.route(ApiUrls.deleteRelativeInfoUrl, p -> {
            JsonObject member = member(s, p);
            if (text(member, "isregself").equals("1")) {
                throw new HospitalServer.ServerError("1", "本人不能删除");
            }
            s.table("members").remove(member);
            for (JsonObject card : select(s.table("cards"), c -> text(c, "riid").equals(text(member, "riid")))) {
                s.table("cards").remove(card);
            }
            return member.get("riid");
        });

        // 尚未实名认证的就诊人
        s.route(ApiUrls.getUnregRelativeListUrl, p -> {
            JsonArray list = new JsonArray();
            for (JsonElement m : familyOf(s, text(account(s, p), "uid"))) {
                if (!text(m.getAsJsonObject(), "isauth").equals("1")) {
                    list.add(m);
                }
            }
            return list;
        });

        // 实名认证：身份证号须合法，且不是本账号其他就诊人的；认证后性别、生日以身份证为准
        s.route(ApiUrls.regRelativeCidUrl, p -> {
            JsonObject member = member(s, p);
            String cid = str(p, "cid").toUpperCase();
            checkCid(cid);
            checkCidFree(s, member, cid);
            member.addProperty("cid", cid);
            fillFromCid(member, cid);
            member.addProperty("isauth", 1);
            return view(s, member);
        });

        // ---- 就诊人资料
        s.route(ApiUrls.updateRealNameUrl, p -> {
            JsonObject member = member(s, p);
            String name = str(p, "realname").trim();
            if (name.length() < 2 || name.length() > 20) {
                throw new HospitalServer.ServerError("1", "真实姓名错误，请重新输入");
            }
            if (text(member, "isauth").equals("1") && !name.equals(text(member, "realname"))) {
                throw new HospitalServer.ServerError("1", "已实名认证的就诊人不能修改姓名");
            }
            member.addProperty("realname", name);
            return view(s, member);
        });

        s.route(ApiUrls.updateIdCardUrl, p -> {
            JsonObject member = member(s, p);
            String cid = str(p, "cid").toUpperCase();
            checkCid(cid);
            if (text(member, "isauth").equals("1") && !cid.equals(text(member, "cid"))) {
                throw new HospitalServer.ServerError("1", "已实名认证的就诊人不能修改身份证号");
            }
            checkCidFree(s, member, cid);
            member.addProperty("cid", cid);
            fillFromCid(member, cid);
            return view(s, member);
        });

        s.route(ApiUrls.updateGenderUrl, p -> {
            JsonObject member = member(s, p);
            String gender = str(p, "gender");
            if (!gender.equals("男") && !gender.equals("女")) {
                throw new HospitalServer.ServerError("1", "性别不正确");
            }
            member.addProperty("gender", gender);
            return view(s, member);
        });

        s.route(ApiUrls.updateMobileNumberUrl, p -> {
            JsonObject member = member(s, p);
            String mobile = str(p, "mobile");
            if (!mobile.matches("1\\d{10}")) {
                throw new HospitalServer.ServerError("1", "手机号码格式不正确");
            }
            member.addProperty("mobile", mobile);
            return view(s, member);
        });

        s.route(ApiUrls.updateHeightUrl, p -> measure(s, p, "height", 250, "请输入真实身高"));

        s.route(ApiUrls.updateWeightUrl, p -> measure(s, p, "weight", 300, "请输入真实体重"));

        s.route(ApiUrls.updateBloodTypeUrl, p -> {
            JsonObject member = member(s, p);
            String blood = str(p, "bloodtype");
            if (!blood.isEmpty() && find(s.table("bloodtypes"), "name", blood) == null) {
                throw new HospitalServer.ServerError("1", "血型不正确");
            }
            member.addProperty("blood_type", blood);
            return view(s, member);
        });

        s.route(ApiUrls.updateBirthdayUrl, p -> {
            JsonObject member = member(s, p);
            LocalDate birthday;
            try {
                birthday = LocalDate.parse(str(p, "birthday"));
            } catch (RuntimeException e) {
                throw new HospitalServer.ServerError("1", "出生日期不正确");
            }
            if (birthday.isAfter(LocalDate.now()) || birthday.getYear() < 1900) {
                throw new HospitalServer.ServerError("1", "出生日期不正确");
            }
            member.addProperty("birthday", birthday.toString());
            return view(s, member);
        });

        // 社保卡号：空串即删除
        s.route(ApiUrls.updateInsuranceIdUrl, p -> {
            JsonObject member = member(s, p);
            String insurance = str(p, "insuranceid").trim();
            if (!insurance.isEmpty() && !insurance.matches("[0-9A-Za-z]{6,20}")) {
                throw new HospitalServer.ServerError("1", "社保卡号格式不正确");
            }
            member.addProperty("insuranceid", insurance);
            return view(s, member);
        });

        s.route(ApiUrls.updateRelationshipUrl, p -> {
            JsonObject member = member(s, p);
            String relation = str(p, "relationship");
            if (relation.isEmpty() || text(member, "isregself").equals("1") || "本人".equals(relation)) {
                throw new HospitalServer.ServerError("1", "本人的关系不能修改");
            }
            member.addProperty("relation", relation);
            return view(s, member);
        });

        // ---- 消息
        // 某分类的消息分页：提醒类为当前用户的提醒，资讯类为该分类栏目的文章
        s.route(ApiUrls.ARTICLE_PAGE, p -> {
            String code = str(p, "bscode");
            if ("REMIND".equals(code)) {
                String uid = text(account(s, p), "uid");
                return page(newest(select(s.table("messages"), m -> text(m, "uid").equals(uid)), "sendtime"), p);
            }
            JsonObject category = find(s.table("msgcategories"), "bsCode", code);
            if (category == null || !category.has("catalog")) {
                throw new HospitalServer.ServerError("1", "没有该分类的消息");
            }
            return withUserFlags(s, p, page(newest(select(s.table("articles"),
                    a -> text(a, "pkCmsCatalog").equals(text(category, "catalog"))), "bsPublishTime"), p));
        });

        // 提醒标为已读；答消息 id
        s.route(ApiUrls.updateMessageReadUrl, p -> {
            String uid = text(account(s, p), "uid");
            JsonObject message = find(s.table("messages"), "id", str(p, "miid"));
            if (message == null || !text(message, "uid").equals(uid)) {
                throw new HospitalServer.ServerError("1", "消息不存在");
            }
            message.addProperty("state", 1);
            return message.get("id");
        });

        // 资讯类消息的详情：记为当前用户已读
        s.route(ApiUrls.readHospitalMessageUrl, p -> markRead(s, p, str(p, "miid")));

        // 医院消息页打开的那条消息：记为已读
        s.route(ApiUrls.ARTICLE_COMMENTS, p -> markRead(s, p, str(p, "articleid")));

        // 当前用户的全部提醒（消息中心）
        s.route(ApiUrls.getNewMessageUrl, p -> {
            String uid = text(account(s, p), "uid");
            return out(toArray(newest(select(s.table("messages"), m -> text(m, "uid").equals(uid)), "sendtime")));
        });

        // 医院消息页 (nywechat/index.html，HospitalMessageActivity 以 #/information/messages?uid=&ticket=&hospitalcode= 打开)
        // 列出的当前用户在该医院 (hospitalcode) 的医院消息，新的在前；页面把点中的一条交给 messageMethods.itemOnClick
        s.route(ApiUrls.baseHost + "/nywechat/information/messages", p -> {
            String uid = text(account(s, p), "uid");
            List<JsonObject> mine = select(s.table("hospitalmessages"), m -> text(m, "uid").equals(uid)
                    && text(m, "hospitalCode").equals(str(p, "hospitalcode")));
            mine.sort(Comparator.comparing((JsonObject m) -> text(m, "createTime")).reversed());
            return out(toArray(mine));
        });

        // 消息所指的报告：就诊人 riid 的记录 mriid，带附件
        s.route(ApiUrls.findReportByMessageUrl, p -> {
            String riid = memberOf(s, p);
            JsonObject record = find(s.table("records"), "id", str(p, "mriid"));
            if (record == null || !text(record, "riid").equals(riid)) {
                throw new HospitalServer.ServerError("1", "该报告异常或已删除");
            }
            JsonObject report = out(record);
            report.remove("items");
            report.remove("riid");
            JsonObject hospital = find(s.table("hospitals"), "hospitalcode", text(record, "hospitalcode"));
            report.addProperty("hospitalname", hospital != null ? text(hospital, "hospitalname") : "");
            return report;
        });

        // ---- 资讯
        // 阅读：阅读数加一
        s.route(ApiUrls.ARTICLE_STATS, p -> {
            JsonObject article = HospitalRoutes.article(s, str(p, "articleid"));
            article.addProperty("bsCountOfRead", String.valueOf((int) number(text(article, "bsCountOfRead")) + 1));
            return new JsonPrimitive(text(article, "bsCountOfRead"));
        });

        // 点赞 / 取消点赞（文章或首页广告），须登录；答当前是否已赞
        s.route(ApiUrls.ARTICLE_DETAIL, p -> toggle(s, p, "agrees", "bsCountOfAgree"));

        // 收藏 / 取消收藏，须登录；答当前是否已收藏
        s.route(ApiUrls.ARTICLE_COMMENT_LIST, p -> toggle(s, p, "collections", "bsCountOfCollection"));

        // 分享：分享数加一
        s.route(ApiUrls.RATE_ARTICLE, p -> {
            JsonObject article = HospitalRoutes.article(s, str(p, "articleid"));
            article.addProperty("bsCountOfShare", String.valueOf((int) number(text(article, "bsCountOfShare")) + 1));
            return new JsonPrimitive(text(article, "bsCountOfShare"));
        });

        // 我的收藏：最近收藏的在前，分页
        s.route(ApiUrls.NEWS_PAGE, p -> {
            String uid = text(account(s, p), "uid");
            List<JsonObject> marks = newest(select(s.table("collections"), c -> text(c, "uid").equals(uid)), "time");
            List<JsonObject> articles = new ArrayList<JsonObject>();
            for (JsonObject c : marks) {
                JsonObject a = find(s.table("articles"), "id", text(c, "articleid"));
                if (a != null) {
                    articles.add(a);
                }
            }
            return withUserFlags(s, p, page(articles, p));
        });

        // ---- 推荐
        // 最早有推荐记录的月份 (yyyyMM)
        s.route(ApiUrls.getStartYearMonthUrl, p -> {
            YearMonth first = YearMonth.now();
            for (JsonObject r : rows(s.table("recommends"))) {
                YearMonth month = YearMonth.from(LocalDateTime.parse(text(r, "datetime"), TIME));
                if (month.isBefore(first)) {
                    first = month;
                }
            }
            return new JsonPrimitive(first.format(DateTimeFormatter.ofPattern("yyyyMM")));
        });

        // 我某月的推荐人数、名次（没有推荐记录为 0）、与上一名相差的人数
        s.route(ApiUrls.getMyRecommendedUrl, p -> {
            String uid = text(account(s, p), "uid");
            String month = str(p, "yearmonth");
            Map<String, Integer> counts = monthCounts(s, month);
            int mine = counts.getOrDefault(uid, 0);
            int rank = 1;
            int above = Integer.MAX_VALUE;
            for (int c : counts.values()) {
                if (c > mine) {
                    rank++;
                    above = Math.min(above, c);
                }
            }
            JsonObject info = new JsonObject();
            info.addProperty("year_month", month);
            info.addProperty("count", String.valueOf(mine));
            info.addProperty("rank", String.valueOf(mine == 0 ? 0 : rank));
            info.addProperty("phase_difference", String.valueOf(above == Integer.MAX_VALUE ? 0 : above - mine));
            return info;
        });

        // 某月排行榜，pageindex 从 0 起
        s.route(ApiUrls.getRankingListUrl, p -> {
            account(s, p);
            Map<String, Integer> counts = monthCounts(s, str(p, "yearmonth"));
            List<Map.Entry<String, Integer>> ranked = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
            ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            int size = Math.max(1, (int) number(str(p, "pagesize")));
            int from = Math.min(ranked.size(), (int) number(str(p, "pageindex")) * size);
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Integer> e : ranked.subList(from, Math.min(ranked.size(), from + size))) {
                JsonObject user = find(s.table("users"), "uid", e.getKey());
                int rank = 1;
                for (int c : counts.values()) {
                    rank += c > e.getValue() ? 1 : 0;
                }
                JsonObject row = new JsonObject();
                row.addProperty("rid", e.getKey());
                row.addProperty("rank", String.valueOf(rank));
                row.addProperty("mobile", mask(user != null ? text(user, "mobile") : ""));
                row.addProperty("count", String.valueOf(e.getValue()));
                list.add(row);
            }
            return list;
        });

        // 按日期段查我推荐的用户：data 为这一页，count 为总数
        s.route(ApiUrls.searchRecommendedUrl, p -> {
            String uid = text(account(s, p), "uid");
            LocalDate start;
            LocalDate end;
            try {
                start = LocalDate.parse(str(p, "starttime").trim());
                end = LocalDate.parse(str(p, "endtime").trim());
            } catch (RuntimeException e) {
                throw new HospitalServer.ServerError("1", "日期格式不正确");
            }
            if (start.isAfter(end)) {
                throw new HospitalServer.ServerError("1", "请选择正确的日期");
            }
            List<JsonObject> found = select(s.table("recommends"), r -> {
                LocalDate day = LocalDateTime.parse(text(r, "datetime"), TIME).toLocalDate();
                return text(r, "uid").equals(uid) && !day.isBefore(start) && !day.isAfter(end);
            });
            found.sort(Comparator.comparing((JsonObject r) -> text(r, "datetime")).reversed());
            int size = Math.max(1, (int) number(str(p, "pagesize")));
            int from = Math.min(found.size(), (int) number(str(p, "pageindex")) * size);
            JsonArray list = new JsonArray();
            for (JsonObject r : found.subList(from, Math.min(found.size(), from + size))) {
                JsonObject row = new JsonObject();
                row.addProperty("datetime", text(r, "datetime"));
                row.addProperty("mobile", mask(text(r, "mobile")));
                list.add(row);
            }
            JsonObject envelope = new JsonObject();
            envelope.add("data", list);
            envelope.addProperty("count", found.size());
            JsonObject reply = new JsonObject();
            reply.add(HospitalServer.ENVELOPE, envelope);
            return reply;
        });

        // 推荐须知页面的地址
        s.route(ApiUrls.getNoticeUrl, p -> new JsonPrimitive(Routes.abs("/html/recommend/notice.html")));
    }

    /** The article list items with the signed-in user's flags: bsIsAgreed, bsIsCollected ("0"/"1"), bsIsRead. */
    static JsonArray withUserFlags(HospitalServer s, Map<String, String> p, JsonArray list)
            throws HospitalServer.ServerError {
        String uid = loggedIn(p) ? text(account(s, p), "uid") : "";
        for (JsonElement e : list) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("bsIsAgreed", marked(s, "agrees", uid, text(a, "id")) ? "1" : "0");
            a.addProperty("bsIsCollected", marked(s, "collections", uid, text(a, "id")) ? "1" : "0");
            a.addProperty("bsIsRead", marked(s, "reads", uid, text(a, "id")) ? 1 : 0);
        }
        return list;
    }

    // ---- 就诊人

    /** The stored row of the request's riid, a member of the signed-in account. */
    private static JsonObject member(HospitalServer s, Map<String, String> p) throws HospitalServer.ServerError {
        return find(s.table("members"), "riid", memberOf(s, p));
    }

    /** A member as getAllRelativeInfoUrl sends it (age, cards). */
    private static JsonObject view(HospitalServer s, JsonObject member) {
        for (JsonElement m : familyOf(s, text(member, "uid"))) {
            if (text(m.getAsJsonObject(), "riid").equals(text(member, "riid"))) {
                return m.getAsJsonObject();
            }
        }
        return out(member);
    }

    private static JsonElement measure(HospitalServer s, Map<String, String> p, String key, double max, String refusal)
            throws HospitalServer.ServerError {
        JsonObject member = member(s, p);
        String value = str(p, key);
        double v;
        try {
            v = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new HospitalServer.ServerError("1", refusal);
        }
        if (v < 0 || v > max) {
            throw new HospitalServer.ServerError("1", refusal);
        }
        member.addProperty(key, value);
        return view(s, member);
    }

    /** An 18-digit resident ID number: a real date of birth and the GB 11643 check character. */
    private static void checkCid(String cid) throws HospitalServer.ServerError {
        boolean valid = cid.matches("\\d{17}[0-9X]");
        if (valid) {
            int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (cid.charAt(i) - '0') * weights[i];
            }
            valid = "10X98765432".charAt(sum % 11) == cid.charAt(17);
        }
        if (valid) {
            try {
                LocalDate birthday = LocalDate.parse(cid.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
                valid = !birthday.isAfter(LocalDate.now()) && birthday.getYear() >= 1900;
            } catch (RuntimeException e) {
                valid = false;
            }
        }
        if (!valid) {
            throw new HospitalServer.ServerError("1", "身份证号码不正确");
        }
    }

    private static void checkCidFree(HospitalServer s, JsonObject member, String cid) throws HospitalServer.ServerError {
        for (JsonObject m : select(s.table("members"), m -> text(m, "uid").equals(text(member, "uid")))) {
            if (m != member && text(m, "cid").equalsIgnoreCase(cid)) {
                throw new HospitalServer.ServerError("1", "该身份证号已是其他就诊人的");
            }
        }
    }

    private static void fillFromCid(JsonObject member, String cid) {
        LocalDate birthday = LocalDate.parse(cid.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        member.addProperty("birthday", birthday.toString());
        member.addProperty("gender", (cid.charAt(16) - '0') % 2 == 1 ? "男" : "女");
    }

    // ---- 资讯

    private static boolean marked(HospitalServer s, String table, String uid, String articleId) {
        return !uid.isEmpty() && !select(s.table(table),
                m -> text(m, "uid").equals(uid) && text(m, "articleid").equals(articleId)).isEmpty();
    }

    /** Adds or removes the user's mark in the table and moves the article's count with it. */
    private static JsonElement toggle(HospitalServer s, Map<String, String> p, String table, String countKey)
            throws HospitalServer.ServerError {
        String uid = text(account(s, p), "uid");
        JsonObject article = HospitalRoutes.article(s, str(p, "articleid"));
        String id = text(article, "id");
        List<JsonObject> marks = select(s.table(table), m -> text(m, "uid").equals(uid) && text(m, "articleid").equals(id));
        int count = (int) number(text(article, countKey));
        if (marks.isEmpty()) {
            JsonObject mark = new JsonObject();
            mark.addProperty("uid", uid);
            mark.add("articleid", article.get("id"));
            mark.addProperty("time", System.currentTimeMillis());
            s.table(table).add(mark);
            count++;
        } else {
            s.table(table).remove(marks.get(0));
            count = Math.max(0, count - 1);
        }
        article.addProperty(countKey, String.valueOf(count));
        return new JsonPrimitive(marks.isEmpty() ? "1" : "0");
    }

    private static JsonElement markRead(HospitalServer s, Map<String, String> p, String id)
            throws HospitalServer.ServerError {
        JsonObject article = HospitalRoutes.article(s, id);
        if (loggedIn(p)) {
            String uid = text(account(s, p), "uid");
            if (!marked(s, "reads", uid, text(article, "id"))) {
                JsonObject mark = new JsonObject();
                mark.addProperty("uid", uid);
                mark.add("articleid", article.get("id"));
                s.table("reads").add(mark);
            }
        }
        return article.get("id");
    }

    // ---- 推荐

    /** Recommendations per recommender (uid) in a month (yyyyMM). */
    private static Map<String, Integer> monthCounts(HospitalServer s, String month) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (JsonObject r : rows(s.table("recommends"))) {
            if (text(r, "datetime").replace("-", "").startsWith(month)) {
                counts.merge(text(r, "uid"), 1, Integer::sum);
            }
        }
        return counts;
    }

    private static String mask(String mobile) {
        return mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
    }
}
