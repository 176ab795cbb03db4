/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of outpatient bills and payments, in-patient stays and deposits.
 */
package server;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvirix.common.constants.ApiUrls;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static server.Routes.abs;
import static server.Routes.account;
import static server.Routes.find;
import static server.Routes.memberOf;
import static server.Routes.number;
import static server.Routes.out;
import static server.Routes.rows;
import static server.Routes.select;
import static server.Routes.str;
import static server.Routes.text;

final class OutpatientRoutes {

    /** Largest single in-patient deposit the hospital takes. */
    static final double DEPOSIT_LIMIT = 20000;

    private OutpatientRoutes() {
    }

    static void register(final HospitalServer s) {
        // ---- 业务可用的卡类型与就诊人的卡 (hospitals listed in busicardtypes)
        shared(s, ApiUrls.cardTypeUrl, p -> {
            JsonObject busi = business(s, str(p, "hospitalcode"), str(p, "busi"));
            return busi == null ? null : out(busi.getAsJsonArray("cardtypes"));
        });

        shared(s, ApiUrls.getCardInfoUrl, p -> {
            JsonObject busi = business(s, str(p, "hospitalcode"), str(p, "busi"));
            if (busi == null) {
                return null;
            }
            String riid = memberOf(s, p);
            List<String> types = new ArrayList<String>();
            for (JsonObject t : rows(busi.getAsJsonArray("cardtypes"))) {
                types.add(text(t, "cardtypecode"));
            }
            JsonArray cards = new JsonArray();
            for (JsonObject c : select(s.table("cards"), c -> text(c, "riid").equals(riid)
                    && text(c, "hospitalcode").equals(str(p, "hospitalcode")) && types.contains(text(c, "cardtype")))) {
                JsonObject card = out(c);
                JsonObject hospital = hospital(s, text(c, "hospitalcode"));
                card.addProperty("hospitalname", text(hospital, "hospitalname"));
                card.addProperty("area", text(hospital, "cityid"));
                cards.add(card);
            }
            JsonObject reply = new JsonObject();
            reply.add("cardlist", cards);
            return reply;
        });

        // ---- 门诊缴费 (InquiringPatient*): 待缴订单、卡余额支付、缴费详情与明细
        s.route(ApiUrls.getOutpatientListUrl, p -> {
            String riid = memberOf(s, p);
            JsonObject found = find(s.table("hospitals"), "pkregHospitalId", str(p, "pkreghospital"));
            JsonObject hospital = found == null ? new JsonObject() : found;
            JsonArray list = new JsonArray();
            for (JsonObject b : bills(s, riid, text(hospital, "hospitalcode"), str(p, "cardno"), "unpaid")) {
                JsonObject order = new JsonObject();
                order.add("id", b.get("id"));
                order.addProperty("bsProjectName", text(b, "itemname"));
                order.addProperty("bsPatientName", patientName(s, b));
                order.addProperty("bsDeptName", text(b, "deptname"));
                order.addProperty("bsDoctorName", text(b, "doctorname"));
                order.addProperty("riid", text(b, "riid"));
                order.addProperty("bsCardNo", text(b, "cardno"));
                order.addProperty("bsAmount", money(amount(b)));
                order.addProperty("pkRegHospital", text(hospital, "pkregHospitalId"));
                order.addProperty("bsVisitDate", text(b, "createtime"));
                order.addProperty("bsVisitNo", text(b, "visitno"));
                order.add("outPatientBodies", bodies(s, b));
                list.add(order);
            }
            return list;
        });

        // 全额用就诊卡余额支付一张门诊单
        s.route(ApiUrls.outpatientMedicalCardPayUrl, p -> {
            JsonObject bill = payableBill(s, p, find(s.table("outpatientbills"), "id", str(p, "outpatientid")));
            checkFee(bill, str(p, "hosptotalfee"));
            debit(s, p, str(p, "medicalnum"), text(bill, "hospitalcode"), amount(bill));
            JsonObject order = newOrder(s, p, "outpatient", 4, bill, 0, amount(bill));
            settle(s, order);
            JsonObject reply = new JsonObject();
            reply.addProperty("result", true);
            reply.add("outpatientId", bill.get("id"));
            reply.addProperty("orderNo", text(order, "orderno"));
            return reply;
        });

        // 余额不足的差额由支付宝(2)或微信(3)支付：先下单，付款确认后才缴费
        s.route(ApiUrls.generateOutpatientPayUrl, p -> {
            JsonObject bill = payableBill(s, p, find(s.table("outpatientbills"), "id", str(p, "outpatientid")));
            checkFee(bill, str(p, "hosptotalfee"));
            double third = number(str(p, "thridpayfee"));
            if (third <= 0 || third > amount(bill)) {
                throw new HospitalServer.ServerError("1", "支付金额有误");
            }
            JsonObject order = newOrder(s, p, "outpatient", (int) number(str(p, "paytype")), bill, third, amount(bill) - third);
            return signed(order);
        });

        // 支付宝付款结果校验：支付结果所指的该账户订单，支付宝的付款通知已把它缴费时答复
        s.route(ApiUrls.syncValidateOutpatientUrl, p -> {
            JsonObject order = alipayOrder(s, p, str(p, "aliinfo"));
            if (order == null) {
                throw new HospitalServer.ServerError("1", "未找到该订单");
            }
            if (!paid(order)) {
                throw new HospitalServer.ServerError("1", "支付未完成");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("orderNo", text(order, "orderno"));
            reply.addProperty("outpatientId", text(firstBill(s, order), "id"));
            return reply;
        });

        // 缴费记录：按门诊单号或订单号
        s.route(ApiUrls.outpatientPayByIdUrl, p -> {
            JsonObject bill = str(p, "outpatientid").isEmpty()
                    ? find(s.table("outpatientbills"), "orderno", str(p, "bsorderno"))
                    : find(s.table("outpatientbills"), "id", str(p, "outpatientid"));
            bill = ownBill(s, p, bill);
            boolean paid = paid(bill);
            JsonObject acc = cardAccount(s, text(bill, "cardno"), text(bill, "hospitalcode"));
            JsonObject record = new JsonObject();
            record.addProperty("outpatientId", text(bill, "id"));
            record.addProperty("bsOrderNo", text(bill, "orderno"));
            record.addProperty("bsCardNo", text(bill, "cardno"));
            record.addProperty("bsTotalAmount", money(amount(bill)));
            record.addProperty("bsState", paid ? "已缴费" : "待缴费");
            record.addProperty("bsDeptName", text(bill, "deptname"));
            record.addProperty("bsHospitalName", text(hospital(s, text(bill, "hospitalcode")), "hospitalname"));
            record.addProperty("bsPatientName", patientName(s, bill));
            record.addProperty("bsPayType", paid ? payName((int) number(text(bill, "paymethod"))) : "");
            record.addProperty("bsVisitNo", text(bill, "visitno"));
            record.addProperty("bsCardBalance", acc == null ? "" : money(acc.get("balance").getAsDouble()));
            record.addProperty("bsCompleteTime", text(bill, "paytime"));
            record.addProperty("bsRcptNo", text(bill, "receipt"));
            return record;
        });

        // 门诊单费用明细，分页 (curpage 从 1 起, pagesize 条)
        s.route(ApiUrls.outpatientBodiesListUrl, p -> {
            JsonObject bill = ownBill(s, p, find(s.table("outpatientbills"), "id", str(p, "outpatientid")));
            JsonArray all = bodies(s, bill);
            int size = Math.max(1, (int) number(str(p, "pagesize")));
            int from = (Math.max(1, (int) number(str(p, "curpage"))) - 1) * size;
            JsonArray page = new JsonArray();
            for (int i = from; i < Math.min(all.size(), from + size); i++) {
                page.add(all.get(i));
            }
            return page;
        });

        // ---- 门诊待缴费 / 已缴费 (OutpatientPayList, UnPayDetail, CombinePay)
        s.route(ApiUrls.outpatientHintUrl, p -> {
            JsonObject tips = find(s.table("outpatienttips"), "hospitalcode", str(p, "hospitalcode"));
            JsonObject reply = new JsonObject();
            reply.addProperty("pendingpay", tips == null ? "" : text(tips, "pendingpay"));
            reply.addProperty("alreadypay", tips == null ? "" : text(tips, "alreadypay"));
            return reply;
        });

        s.route(ApiUrls.pendingPayListUrl, p -> {
            JsonArray list = new JsonArray();
            for (JsonObject b : bills(s, memberOf(s, p), str(p, "hospitalcode"), str(p, "cardno"), "unpaid")) {
                list.add(billRecord(b));
            }
            return list;
        });

        s.route(ApiUrls.alreadyPayListUrl, p -> {
            List<JsonObject> paid = bills(s, memberOf(s, p), str(p, "hospitalcode"), str(p, "cardno"), "paid");
            paid.sort(Comparator.comparing((JsonObject b) -> text(b, "paytime")).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject b : paid) {
                list.add(billDetail(s, b));
            }
            return list;
        });

        // 一张或几张门诊单的详情 (outids 以逗号分隔)
        s.route(ApiUrls.pendingPayDetailUrl, p -> {
            JsonArray list = new JsonArray();
            for (String outid : str(p, "outids").split(",")) {
                JsonObject bill = find(s.table("outpatientbills"), "outid", outid);
                if (bill != null && text(bill, "riid").equals(memberOf(s, p))) {
                    list.add(billDetail(s, bill));
                }
            }
            return list;
        });

        // 已缴门诊单的取药/检查指引 (paytype 8: 已缴费)
        s.route(ApiUrls.alreadyPayResultUrl, p -> {
            JsonObject bill = find(s.table("outpatientbills"), "outid", str(p, "outid"));
            if (bill == null || !text(bill, "riid").equals(memberOf(s, p))) {
                throw new HospitalServer.ServerError("1", "未找到该缴费单");
            }
            JsonObject result = guide(bill);
            result.addProperty("paytype", paid(bill) ? "8" : "1");
            return result;
        });

        // 合并缴费下单：就诊卡(4)当即扣款缴费；支付宝(2)/微信(3)下单待付款
        s.route(ApiUrls.mergeOrderSignUrl, p -> {
            String riid = memberOf(s, p);
            List<JsonObject> chosen = new ArrayList<JsonObject>();
            double total = 0;
            for (String outid : str(p, "outids").split(",")) {
                JsonObject bill = payableBill(s, p, find(s.table("outpatientbills"), "outid", outid));
                if (!text(bill, "riid").equals(riid) || !text(bill, "hospitalcode").equals(str(p, "hospitalcode"))) {
                    throw new HospitalServer.ServerError("1", "缴费单与就诊人不符");
                }
                chosen.add(bill);
                total += amount(bill);
            }
            JsonObject reply = new JsonObject();
            if (Math.abs(total - number(str(p, "hosptotalfee"))) > 0.005) {
                // 费用已变更 (signresult 1)
                reply.addProperty("signresult", "1");
                reply.addProperty("orderNo", "");
                return reply;
            }
            int payType = (int) number(str(p, "paytype"));
            if (payType == 4) {
                debit(s, p, str(p, "cardno"), str(p, "hospitalcode"), total);
            }
            JsonObject order = newOrder(s, p, "merge", payType, null, payType == 4 ? 0 : total, payType == 4 ? total : 0);
            JsonArray outids = new JsonArray();
            for (JsonObject b : chosen) {
                outids.add(text(b, "outid"));
            }
            order.add("outids", outids);
            if (payType != 4) {
                return signed(order);
            }
            settle(s, order);
            reply.addProperty("signresult", "0");
            reply.addProperty("orderNo", text(order, "orderno"));
            reply.addProperty("payresult", "0");
            JsonArray content = new JsonArray();
            for (JsonObject b : chosen) {
                JsonObject item = new JsonObject();
                item.addProperty("payresult", "0");
                item.addProperty("outid", text(b, "outid"));
                content.add(item);
            }
            reply.add("content", content);
            return reply;
        });

        // 支付宝付款校验 (paytype 2)：付款结果所指的该账户合并缴费或预交金订单，支付宝的付款通知已把它缴费时答已付 (0)；
        // 微信 (paytype 3) 回传订单号，答该订单已付 (0) 或待查 (1)
        shared(s, ApiUrls.syncValidateMergeUrl, p -> {
            boolean alipay = "2".equals(str(p, "paytype"));
            JsonObject order = alipay ? alipayOrder(s, p, str(p, "payinfo"))
                    : first(s, "outpatientorders", "orderno", str(p, "payinfo"), "uid", text(account(s, p), "uid"));
            if (order == null) {
                return null;
            }
            boolean ok = paid(order);
            JsonObject reply = new JsonObject();
            reply.addProperty("checkresult", ok ? "0" : alipay ? "2" : "1");
            reply.addProperty("orderNo", text(order, "orderno"));
            return reply;
        });

        // 微信支付结果查询 (InquiringPatientPayActivity)：按订单号答该账号订单的状态，result_code SUCCESS 为已付
        shared(s, ApiUrls.wechatQueryUrl, p -> {
            JsonObject order = first(s, "outpatientorders", "orderno", str(p, "outtradeno"), "uid", text(account(s, p), "uid"));
            if (order == null) {
                return null;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("out_trade_no", text(order, "orderno"));
            reply.addProperty("result_code", paid(order) ? "SUCCESS" : "FAIL");
            return reply;
        });

        // 微信支付的付款通知 (用户付款后由微信支付发来)：按预支付单号确认门诊缴费、合并缴费或预交金订单
        noticeRoute(s, ApiUrls.baseHost + WXAPIFactory.NOTIFY_PATH, "prepayid", "prepayid");
        // 支付宝的付款通知 (用户付款后由支付宝发来)：按商户订单号确认门诊缴费、合并缴费或预交金订单
        noticeRoute(s, ApiUrls.baseHost + PayTask.NOTIFY_PATH, "orderno", "out_trade_no");

        // 合并缴费结果：订单内每张门诊单的缴费结果
        s.route(ApiUrls.mergePayOrderResultUrl, p -> {
            JsonObject order = ownOrder(s, p);
            boolean paid = "paid".equals(text(order, "state"));
            JsonArray content = new JsonArray();
            for (JsonObject b : orderBills(s, order)) {
                JsonObject item = guide(b);
                item.addProperty("payresult", paid ? "0" : "1");
                item.addProperty("orderno", text(order, "orderno"));
                item.addProperty("amount", money(amount(b)));
                item.addProperty("patientname", patientName(s, b));
                item.addProperty("itemname", text(b, "itemname"));
                item.addProperty("outid", text(b, "outid"));
                content.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("content", content);
            return reply;
        });

        // ---- 门诊清单：就诊卡每天的门诊费用
        s.route(ApiUrls.getOutpatientListRegUrl, p -> {
            JsonObject card = ownCard(s, p, str(p, "cardno"), str(p, "hospitalcode"));
            List<JsonObject> list = bills(s, text(card, "riid"), str(p, "hospitalcode"), str(p, "cardno"), null);
            List<JsonObject> days = new ArrayList<JsonObject>();
            for (JsonObject b : list) {
                String date = text(b, "createtime").split(" ")[0];
                JsonObject day = null;
                for (JsonObject d : days) {
                    if (text(d, "date").equals(date)) {
                        day = d;
                    }
                }
                if (day == null) {
                    day = new JsonObject();
                    day.addProperty("date", date);
                    day.add("items", new JsonArray());
                    days.add(day);
                }
                for (JsonObject i : rows(b.getAsJsonArray("items"))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("rcptno", paid(b) ? text(b, "receipt") : text(b, "outid"));
                    item.addProperty("itemname", text(i, "itemname"));
                    item.addProperty("unit", text(i, "unit"));
                    item.addProperty("price", text(i, "itemprice"));
                    item.addProperty("numcount", text(i, "quantity"));
                    item.addProperty("saleprice", "0.00");
                    item.addProperty("itemmoney", text(i, "amount"));
                    day.getAsJsonArray("items").add(item);
                }
            }
            return dayList(s, str(p, "hospitalcode"), "visitwords", days, p);
        });

        // ---- 住院
        // 就诊人在该院的住院记录：ishis 为 1 时全部 (新的在前)，否则只答最近一次
        s.route(ApiUrls.stayHospitalAllInfoUrl, p -> {
            List<JsonObject> list = stays(s, memberOf(s, p), str(p, "hospitalcode"));
            JsonArray reply = new JsonArray();
            for (JsonObject stay : list) {
                reply.add(stayView(s, stay));
                if (!"1".equals(str(p, "ishis"))) {
                    break;
                }
            }
            return reply;
        });

        // 住院每日费用清单 (stayhospitalnum 为就诊卡号)
        s.route(ApiUrls.stayHospitalListUrl, p -> {
            JsonObject card = ownCard(s, p, str(p, "stayhospitalnum"), str(p, "hospitalcode"));
            List<JsonObject> days = new ArrayList<JsonObject>();
            for (JsonObject stay : stays(s, text(card, "riid"), str(p, "hospitalcode"))) {
                for (JsonObject f : rows(stay.getAsJsonArray("fees"))) {
                    JsonObject day = new JsonObject();
                    day.addProperty("date", text(f, "date"));
                    JsonArray items = new JsonArray();
                    for (JsonObject i : rows(f.getAsJsonArray("items"))) {
                        JsonObject item = out(i);
                        item.addProperty("date", text(f, "date"));
                        items.add(item);
                    }
                    day.add("items", items);
                    days.add(day);
                }
            }
            return dayList(s, str(p, "hospitalcode"), "staywords", days, p);
        });

        // 一次住院的预交金总额与余额 (serialnum 为空时取就诊卡的当前住院)
        s.route(ApiUrls.depositUrl, p -> {
            JsonObject stay = stayOf(s, p);
            JsonObject reply = new JsonObject();
            reply.addProperty("amount", money(deposited(s, stay)));
            reply.addProperty("amountbalance", money(deposited(s, stay) - spent(stay)));
            return reply;
        });

        // 预交金记录 (就诊卡在该院各次住院，按缴费日期)
        s.route(ApiUrls.depositListUrl, p -> {
            JsonObject card = ownCard(s, p, str(p, "stayhospitalnum"), str(p, "hospitalcode"));
            List<String> serials = new ArrayList<String>();
            for (JsonObject stay : stays(s, text(card, "riid"), str(p, "hospitalcode"))) {
                serials.add(text(stay, "serialnum"));
            }
            List<JsonObject> list = select(s.table("staydeposits"), d -> serials.contains(text(d, "serialnum"))
                    && inRange(text(d, "paytime").split(" ")[0], p));
            list.sort(Comparator.comparing((JsonObject d) -> text(d, "paytime")).reversed());
            JsonArray reply = new JsonArray();
            for (JsonObject d : list) {
                JsonObject record = out(d);
                record.remove("serialnum");
                record.remove("orderno");
                reply.add(record);
            }
            return reply;
        });

        // 缴纳预交金：住院中才可缴，单笔不超过 20000 元；就诊卡(4)当即扣款入账，支付宝/微信下单待付款
        s.route(ApiUrls.stayHosOrderSignUrl, p -> {
            String riid = memberOf(s, p);
            JsonObject stay = find(s.table("stays"), "serialnum", str(p, "serialnum"));
            if (stay == null || !text(stay, "riid").equals(riid)) {
                throw new HospitalServer.ServerError("1", "未找到住院记录");
            }
            if (!"是".equals(text(stay, "inflag"))) {
                throw new HospitalServer.ServerError("1", "已出院，不能缴纳预交金");
            }
            double fee = number(str(p, "hosptotalfee"));
            if (fee <= 0 || fee > DEPOSIT_LIMIT) {
                throw new HospitalServer.ServerError("1", "单笔预交金须大于0且不超过" + money(DEPOSIT_LIMIT) + "元");
            }
            int payType = (int) number(str(p, "paytype"));
            if (payType == 4) {
                debit(s, p, str(p, "cardno"), text(stay, "hospitalcode"), fee);
            }
            JsonObject order = newOrder(s, p, "stay", payType, null, payType == 4 ? 0 : fee, payType == 4 ? fee : 0);
            order.addProperty("serialnum", text(stay, "serialnum"));
            order.addProperty("amount", money(fee));
            if (payType != 4) {
                return signed(order);
            }
            settle(s, order);
            JsonObject reply = new JsonObject();
            reply.addProperty("signresult", "0");
            reply.addProperty("orderNo", text(order, "orderno"));
            reply.addProperty("payresult", "0");
            JsonObject item = new JsonObject();
            item.addProperty("payresult", "0");
            item.addProperty("outid", text(stay, "serialnum"));
            JsonArray content = new JsonArray();
            content.add(item);
            reply.add("content", content);
            return reply;
        });

        // 预交金缴纳结果
        s.route(ApiUrls.stayHosPayResultUrl, p -> {
            JsonObject order = ownOrder(s, p);
            JsonObject stay = find(s.table("stays"), "serialnum", text(order, "serialnum"));
            if (stay == null) {
                throw new HospitalServer.ServerError("1", "未找到该订单");
            }
            JsonObject item = new JsonObject();
            item.addProperty("payresult", "paid".equals(text(order, "state")) ? "0" : "1");
            item.addProperty("orderNo", text(order, "orderno"));
            item.addProperty("thridpayfee", text(order, "amount"));
            item.addProperty("amount", money(deposited(s, stay)));
            item.addProperty("amountbalance", money(deposited(s, stay) - spent(stay)));
            JsonArray content = new JsonArray();
            content.add(item);
            JsonObject reply = new JsonObject();
            reply.add("content", content);
            return reply;
        });
    }

    // ---- 路由

    /** A payment service's notice: the order whose column holds the notice's parameter is settled. */
    private static void noticeRoute(HospitalServer s, String url, String column, String param) {
        shared(s, url, p -> {
            JsonObject order = find(s.table("outpatientorders"), column, str(p, param));
            if (order == null) {
                return null;
            }
            settle(s, order);
            return new JsonObject();
        });
    }

    /**
     * A path other areas answer too: this area answers what its own data holds (a non-null answer),
     * the route registered before it everything else.
     */
    private static void shared(HospitalServer s, String url, HospitalServer.Route mine) {
        final HospitalServer.Route before = s.routeOf(url);
        s.route(url, p -> {
            JsonElement answer = mine.answer(p);
            if (answer != null) {
                return answer;
            }
            if (before == null) {
                throw new HospitalServer.ServerError("1", "未找到相关信息");
            }
            return before.answer(p);
        });
    }

    // ---- 就诊卡

    static JsonObject hospital(HospitalServer s, String code) {
        JsonObject hospital = find(s.table("hospitals"), "hospitalcode", code);
        return hospital == null ? new JsonObject() : hospital;
    }

    static JsonObject business(HospitalServer s, String hospitalCode, String busi) {
        return first(s, "busicardtypes", "hospitalcode", hospitalCode, "busi", busi);
    }

    static JsonObject cardAccount(HospitalServer s, String cardNo, String hospitalCode) {
        return first(s, "balances", "cardno", cardNo, "hospitalcode", hospitalCode);
    }

    /** The first row of a table with both values, or null. */
    static JsonObject first(HospitalServer s, String table, String key1, String value1, String key2, String value2) {
        List<JsonObject> found = select(s.table(table), r -> text(r, key1).equals(value1) && text(r, key2).equals(value2));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The card at that hospital, once it is known to be a member's of the signed-in account. */
    static JsonObject ownCard(HospitalServer s, Map<String, String> p, String cardNo, String hospitalCode)
            throws HospitalServer.ServerError {
        String uid = text(account(s, p), "uid");
        JsonObject card = first(s, "cards", "cardno", cardNo, "hospitalcode", hospitalCode);
        JsonObject member = card == null ? null : find(s.table("members"), "riid", text(card, "riid"));
        if (member == null || !text(member, "uid").equals(uid)) {
            throw new HospitalServer.ServerError("1", "未找到该就诊卡");
        }
        return card;
    }

    /** Takes the amount from the card's balance; a balance short of it refuses the payment. */
    static void debit(HospitalServer s, Map<String, String> p, String cardNo, String hospitalCode, double amount)
            throws HospitalServer.ServerError {
        ownCard(s, p, cardNo, hospitalCode);
        JsonObject acc = cardAccount(s, cardNo, hospitalCode);
        double balance = acc == null ? 0 : acc.get("balance").getAsDouble();
        if (balance + 0.005 < amount) {
            throw new HospitalServer.ServerError("1", "就诊卡余额不足，请先充值");
        }
        acc.addProperty("balance", money(balance - amount));
    }

    // ---- 门诊单

    /** The bills of a member at a hospital (paid by that card), in the given state (null: all). */
    static List<JsonObject> bills(HospitalServer s, String riid, String hospitalCode, String cardNo, String state) {
        return select(s.table("outpatientbills"), b -> text(b, "riid").equals(riid)
                && text(b, "hospitalcode").equals(hospitalCode) && text(b, "cardno").equals(cardNo)
                && (state == null || text(b, "state").equals(state)));
    }

    static JsonObject ownBill(HospitalServer s, Map<String, String> p, JsonObject bill) throws HospitalServer.ServerError {
        String uid = text(account(s, p), "uid");
        JsonObject member = bill == null ? null : find(s.table("members"), "riid", text(bill, "riid"));
        if (member == null || !text(member, "uid").equals(uid)) {
            throw new HospitalServer.ServerError("1", "未找到该缴费单");
        }
        return bill;
    }

    static JsonObject payableBill(HospitalServer s, Map<String, String> p, JsonObject bill) throws HospitalServer.ServerError {
        if (paid(ownBill(s, p, bill))) {
            throw new HospitalServer.ServerError("1", "该费用已缴，请勿重复缴费");
        }
        return bill;
    }

    static void checkFee(JsonObject bill, String fee) throws HospitalServer.ServerError {
        if (Math.abs(amount(bill) - number(fee)) > 0.005) {
            throw new HospitalServer.ServerError("1", "缴费金额与门诊单不符，请刷新后重试");
        }
    }

    static boolean paid(JsonObject bill) {
        return "paid".equals(text(bill, "state"));
    }

    static double amount(JsonObject bill) {
        return bill.get("amount").getAsDouble();
    }

    static String patientName(HospitalServer s, JsonObject row) {
        JsonObject member = find(s.table("members"), "riid", text(row, "riid"));
        return member == null ? "" : text(member, "realname");
    }

    /** A bill in the app's PaymentRecord shape (paytype 1: 待缴费, 8: 已缴费). */
    static JsonObject billRecord(JsonObject b) {
        JsonObject record = new JsonObject();
        record.addProperty("outid", text(b, "outid"));
        record.addProperty("amount", amount(b));
        record.addProperty("paytype", paid(b) ? 8 : 1);
        record.addProperty("itemname", text(b, "itemname"));
        record.addProperty("orderno", paid(b) ? text(b, "orderno") : text(b, "outid"));
        record.addProperty("deptname", text(b, "deptname"));
        record.addProperty("doctorname", text(b, "doctorname"));
        record.addProperty("createtime", text(b, "createtime"));
        return record;
    }

    /** A bill with its patient, hospital and charge lines (OutpatientBill). */
    static JsonObject billDetail(HospitalServer s, JsonObject b) {
        JsonObject detail = billRecord(b);
        detail.addProperty("paytype", paid(b) ? "8" : "1");
        detail.addProperty("patientname", patientName(s, b));
        detail.addProperty("hospitalname", text(hospital(s, text(b, "hospitalcode")), "hospitalname"));
        detail.add("detailslist", chargeLines(b.getAsJsonArray("items")));
        detail.add("noprintlist", chargeLines(b.getAsJsonArray("notes")));
        return detail;
    }

    static JsonArray chargeLines(JsonArray lines) {
        JsonArray list = new JsonArray();
        for (JsonObject l : rows(lines)) {
            JsonObject line = new JsonObject();
            for (String key : Arrays.asList("itemname", "amount", "quantity", "itemprice", "unit")) {
                line.addProperty(key, text(l, key));
            }
            list.add(line);
        }
        return list;
    }

    /** Where a paid bill's patient goes next: receipt, barcode, department, room and queue number. */
    static JsonObject guide(JsonObject b) {
        JsonObject guide = new JsonObject();
        boolean paid = paid(b);
        guide.addProperty("receipt", paid ? text(b, "receipt") : "");
        guide.addProperty("barcode", paid ? abs("/static/barcode/" + text(b, "receipt") + ".png") : "");
        guide.addProperty("msdepart", paid ? text(b, "msdepart") : "");
        guide.addProperty("msdetail", paid ? text(b, "msdetail") : "");
        guide.addProperty("msqueueno", paid ? text(b, "msqueueno") : "");
        return guide;
    }

    /** The charge lines of a bill in the InquiryOrderItem shape. */
    static JsonArray bodies(HospitalServer s, JsonObject b) {
        JsonArray list = new JsonArray();
        int n = 0;
        for (JsonObject i : rows(b.getAsJsonArray("items"))) {
            JsonObject body = new JsonObject();
            body.addProperty("id", b.get("id").getAsInt() * 100 + (++n));
            body.addProperty("pkOutPatient", text(b, "id"));
            body.addProperty("bsItemName", text(i, "itemname"));
            body.addProperty("bsItemSpec", text(i, "spec"));
            body.addProperty("bsUnit", text(i, "unit"));
            body.addProperty("bsItemPrice", text(i, "itemprice"));
            body.addProperty("bsQuantity", text(i, "quantity"));
            body.addProperty("bsRepetition", "1");
            body.addProperty("bsAmount", text(i, "amount"));
            body.addProperty("bsPerformedName", text(i, "performed"));
            list.add(body);
        }
        return list;
    }

    // ---- 订单

    /** A new payment order of the signed-in account; thirdFee is paid by Alipay/WeChat, cardFee by the card. */
    static JsonObject newOrder(HospitalServer s, Map<String, String> p, String kind, int payType, JsonObject bill,
                               double thirdFee, double cardFee) throws HospitalServer.ServerError {
        JsonArray orders = s.table("outpatientorders");
        JsonObject order = new JsonObject();
        order.addProperty("orderno", ("stay".equals(kind) ? "ZJ" : "OP")
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%03d", orders.size() + 1));
        order.addProperty("kind", kind);
        order.addProperty("uid", text(account(s, p), "uid"));
        order.addProperty("paytype", payType);
        order.addProperty("cardno", str(p, bill != null ? "medicalnum" : "cardno"));
        order.addProperty("thirdfee", round(thirdFee));
        order.addProperty("cardfee", round(cardFee));
        order.addProperty("state", "unpaid");
        order.addProperty("createtime", now());
        if (bill != null) {
            JsonArray outids = new JsonArray();
            outids.add(text(bill, "outid"));
            order.add("outids", outids);
        }
        orders.add(order);
        return order;
    }

    /** The sign reply of a third-party order: the order string the pay SDK is started with. */
    static JsonObject signed(JsonObject order) {
        String no = text(order, "orderno");
        String fee = money(order.get("thirdfee").getAsDouble());
        JsonObject reply = new JsonObject();
        reply.addProperty("signresult", "0");
        reply.addProperty("orderNo", no);
        if (order.get("paytype").getAsInt() == 3) {
            JsonObject req = new JsonObject();
            order.addProperty("prepayid", "wx" + no);
            req.addProperty("prepayid", text(order, "prepayid"));
            req.addProperty("package", "Sign=WXPay");
            req.addProperty("sign", Routes.md5(no + fee).toUpperCase());
            reply.addProperty("payString", req.toString());
        } else {
            reply.addProperty("payString", "out_trade_no=" + no + "&total_amount=" + fee + "&subject=" + text(order, "kind")
                    + "&sign=" + Routes.md5(no + fee));
        }
        return reply;
    }

    /** Marks an order paid and does what it pays for: its bills move to the paid list, or the deposit is booked. */
    static void settle(HospitalServer s, JsonObject order) throws HospitalServer.ServerError {
        if ("paid".equals(text(order, "state"))) {
            return;
        }
        int payType = order.get("paytype").getAsInt();
        String time = now();
        if ("stay".equals(text(order, "kind"))) {
            JsonObject deposit = new JsonObject();
            deposit.addProperty("serialnum", text(order, "serialnum"));
            deposit.addProperty("orderno", text(order, "orderno"));
            deposit.addProperty("paytime", time);
            deposit.addProperty("amount", text(order, "amount"));
            deposit.addProperty("paytype", payName(payType));
            deposit.addProperty("payres", "1");
            s.table("staydeposits").add(deposit);
        } else {
            List<JsonObject> bills = orderBills(s, order);
            if (order.get("cardfee").getAsDouble() > 0 && payType != 4 && !bills.isEmpty()) {
                JsonObject acc = cardAccount(s, text(order, "cardno"), text(bills.get(0), "hospitalcode"));
                if (acc == null || acc.get("balance").getAsDouble() + 0.005 < order.get("cardfee").getAsDouble()) {
                    throw new HospitalServer.ServerError("1", "就诊卡余额不足，请先充值");
                }
                acc.addProperty("balance", money(acc.get("balance").getAsDouble() - order.get("cardfee").getAsDouble()));
            }
            for (JsonObject b : bills) {
                int queue = select(s.table("outpatientbills"), x -> paid(x)
                        && text(x, "msdepart").equals(text(b, "msdepart"))).size() + 1;
                b.addProperty("state", "paid");
                b.addProperty("orderno", text(order, "orderno"));
                b.addProperty("paymethod", payType);
                b.addProperty("paytime", time);
                b.addProperty("receipt", "R" + text(order, "orderno").substring(4, 10) + b.get("id").getAsInt());
                b.addProperty("msqueueno", String.valueOf(queue));
            }
        }
        order.addProperty("state", "paid");
        order.addProperty("paytime", time);
    }

    static List<JsonObject> orderBills(HospitalServer s, JsonObject order) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (order.has("outids")) {
            for (JsonElement outid : order.getAsJsonArray("outids")) {
                JsonObject bill = find(s.table("outpatientbills"), "outid", outid.getAsString());
                if (bill != null) {
                    list.add(bill);
                }
            }
        }
        return list;
    }

    static JsonObject firstBill(HospitalServer s, JsonObject order) {
        List<JsonObject> bills = orderBills(s, order);
        return bills.isEmpty() ? new JsonObject() : bills.get(0);
    }

    /** The order of the request's orderno, once it is known to be the signed-in account's. */
    static JsonObject ownOrder(HospitalServer s, Map<String, String> p) throws HospitalServer.ServerError {
        String uid = text(account(s, p), "uid");
        JsonObject order = find(s.table("outpatientorders"), "orderno", str(p, "orderno"));
        if (order == null || !text(order, "uid").equals(uid)) {
            throw new HospitalServer.ServerError("1", "未找到该订单");
        }
        return order;
    }

    /** The account's order that the Alipay result sent back (URL-encoded JSON) names, or null. */
    static JsonObject alipayOrder(HospitalServer s, Map<String, String> p, String info) throws HospitalServer.ServerError {
        return first(s, "outpatientorders", "orderno", alipayOrderNo(info), "uid", text(account(s, p), "uid"));
    }

    /** The number (out_trade_no) of the order the Alipay result sent back (URL-encoded JSON) names, or "". */
    static String alipayOrderNo(String info) {
        try {
            String json = info;
            for (int i = 0; i < 2 && !json.startsWith("{"); i++) {
                json = URLDecoder.decode(json, "UTF-8");
            }
            JsonObject result = JsonParser.parseString(text(JsonParser.parseString(json).getAsJsonObject(), "result")).getAsJsonObject();
            return text(result.getAsJsonObject("alipay_trade_app_pay_response"), "out_trade_no");
        } catch (UnsupportedEncodingException | RuntimeException e) {
            return "";
        }
    }

    static String payName(int payType) {
        return payType == 2 ? "支付宝" : payType == 3 ? "微信" : "就诊卡";
    }

    // ---- 住院

    /** A member's stays at a hospital, newest first. */
    static List<JsonObject> stays(HospitalServer s, String riid, String hospitalCode) {
        List<JsonObject> list = select(s.table("stays"),
                st -> text(st, "riid").equals(riid) && text(st, "hospitalcode").equals(hospitalCode));
        list.sort(Comparator.comparing((JsonObject st) -> text(st, "stayhospitaldate")).reversed());
        return list;
    }

    /** The stay of the request's serialnum, or the current one of its card (stayhospitalnum). */
    static JsonObject stayOf(HospitalServer s, Map<String, String> p) throws HospitalServer.ServerError {
        JsonObject card = ownCard(s, p, str(p, "stayhospitalnum"), str(p, "hospitalcode"));
        for (JsonObject stay : stays(s, text(card, "riid"), str(p, "hospitalcode"))) {
            if (str(p, "serialnum").isEmpty() || text(stay, "serialnum").equals(str(p, "serialnum"))) {
                return stay;
            }
        }
        throw new HospitalServer.ServerError("1", "未找到住院记录");
    }

    static double deposited(HospitalServer s, JsonObject stay) {
        double sum = 0;
        for (JsonObject d : select(s.table("staydeposits"),
                d -> text(d, "serialnum").equals(text(stay, "serialnum")) && "1".equals(text(d, "payres")))) {
            sum += number(text(d, "amount"));
        }
        return sum;
    }

    static double spent(JsonObject stay) {
        double sum = 0;
        for (JsonObject f : rows(stay.getAsJsonArray("fees"))) {
            for (JsonObject i : rows(f.getAsJsonArray("items"))) {
                sum += number(text(i, "itemmoney"));
            }
        }
        return sum;
    }

    /** A stay in the app's HospitalStay shape. */
    static JsonObject stayView(HospitalServer s, JsonObject stay) {
        JsonObject member = find(s.table("members"), "riid", text(stay, "riid"));
        JsonObject view = new JsonObject();
        for (String key : Arrays.asList("serialnum", "stayhospitalnum", "stayhospitaldate", "leavehospitaldate",
                "departmentname", "bingqu", "zhenduan", "bednum", "inflag", "cardtype")) {
            view.addProperty(key, text(stay, key));
        }
        view.addProperty("patientname", text(member, "realname"));
        view.addProperty("phonenum", text(member, "mobile"));
        view.addProperty("patientsex", text(member, "gender"));
        view.addProperty("birthday", text(member, "birthday"));
        view.addProperty("sumfee", money(spent(stay)));
        view.addProperty("feebalance", money(deposited(s, stay) - spent(stay)));
        LocalDate in = LocalDate.parse(text(stay, "stayhospitaldate").split(" ")[0]);
        String leave = text(stay, "leavehospitaldate");
        LocalDate end = leave.isEmpty() ? LocalDate.now() : LocalDate.parse(leave.split(" ")[0]);
        view.addProperty("days", String.valueOf(Math.max(1, ChronoUnit.DAYS.between(in, end))));
        return view;
    }

    /** Days (date, items) between starttime and endtime, oldest first, with each day's total. */
    static JsonObject dayList(HospitalServer s, String hospitalCode, String words, List<JsonObject> days, Map<String, String> p) {
        days.sort(Comparator.comparing((JsonObject d) -> text(d, "date")));
        JsonArray all = new JsonArray();
        for (JsonObject d : days) {
            if (!inRange(text(d, "date"), p)) {
                continue;
            }
            double total = 0;
            for (JsonObject i : rows(d.getAsJsonArray("items"))) {
                total += number(text(i, "itemmoney"));
            }
            JsonObject day = new JsonObject();
            day.addProperty("date", text(d, "date"));
            day.addProperty("todaymoney", round(total));
            day.add("itemlist", d.getAsJsonArray("items"));
            all.add(day);
        }
        JsonObject tips = find(s.table("outpatienttips"), "hospitalcode", hospitalCode);
        JsonObject reply = new JsonObject();
        reply.addProperty("hospitalwords", tips == null ? "" : text(tips, words));
        reply.add("alldata", all);
        return reply;
    }

    /** Whether a yyyy-MM-dd date lies within the request's starttime and endtime (either may be empty). */
    static boolean inRange(String date, Map<String, String> p) {
        String from = str(p, "starttime").split(" ")[0];
        String to = str(p, "endtime").split(" ")[0];
        return (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0);
    }

    // ---- 通用

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static String money(double value) {
        return String.format("%.2f", round(value));
    }
}
