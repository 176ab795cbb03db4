/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of patients, patient cards, balances, recharges and trade records.
 *
 * Tables: cards (a member's cards), cardtypes (the cards a hospital takes for each business code), smscodes (codes
 * sent to bind a card), balances (a card's money at its hospital), payorders (orders waiting for or done by a third-party
 * payment; biz JZKCZ = card recharge), trades (what was paid: bizType 1 registration, 2 outpatient, 3 recharge).
 */
package server;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.utils.AesCipher;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static server.Routes.nextId;
import static server.Routes.account;
import static server.Routes.familyOf;
import static server.Routes.find;
import static server.Routes.memberOf;
import static server.Routes.number;
import static server.Routes.page;
import static server.Routes.rows;
import static server.Routes.select;
import static server.Routes.str;
import static server.Routes.text;

final class CardRoutes {

    private static final String[] TYPE_NAMES = {"", "就诊卡", "社保卡", "健康卡", "市民卡", "住院卡", "身份证"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Random RANDOM = new Random();

    private CardRoutes() {
    }

    static void register(final HospitalServer s) {
        // ---- 卡
        // 医院在某业务 (busi) 下受理的卡类型
        s.route(ApiUrls.cardTypeUrl, p -> {
            String busi = str(p, "busi").trim();
            JsonArray list = new JsonArray();
            // no business given (taking a number): every card type of the hospital
            for (JsonObject t : select(s.table("cardtypes"), t -> text(t, "hospitalcode").equals(str(p, "hospitalcode"))
                    && (busi.isEmpty() || t.getAsJsonArray("busi").contains(new JsonPrimitive(busi))))) {
                JsonObject type = new JsonObject();
                type.add("cardtypeid", t.get("cardtypeid"));
                type.add("cardtype", t.get("cardtype"));
                list.add(type);
            }
            return list;
        });

        // 添加 (无 pkcard) 或修改 (有 pkcard) 就诊人的卡；答该就诊人及其全部卡
        s.route(ApiUrls.saveCardUrl, p -> {
            String riid = memberOf(s, p);
            int type = (int) number(str(p, "cardtype"));
            String cardno = str(p, "cardno").trim();
            if (type < 1 || type >= TYPE_NAMES.length) {
                throw new HospitalServer.ServerError("1", "不支持的卡类型");
            }
            if (cardno.length() < 5) {
                throw new HospitalServer.ServerError("1", "卡号错误，请重新输入");
            }
            if (type == 6 && !cardno.equalsIgnoreCase(text(find(s.table("members"), "riid", riid), "cid"))) {
                throw new HospitalServer.ServerError("1", "身份证号与就诊人不符");
            }
            String hospitalcode = str(p, "hospitalcode");
            if ((type == 1 || type == 5) && find(s.table("hospitals"), "hospitalcode", hospitalcode) == null) {
                throw new HospitalServer.ServerError("1", "请选择医院");
            }
            JsonObject card = str(p, "pkcard").isEmpty() ? null : cardOf(s, riid, str(p, "pkcard"));
            for (JsonObject c : cardsOf(s, riid)) {
                if (c != card && text(c, "cardno").equals(cardno) && c.get("cardtype").getAsInt() == type
                        && text(c, "hospitalcode").equals(hospitalcode)) {
                    throw new HospitalServer.ServerError("1", "该卡已添加");
                }
            }
            if (card == null) {
                if (!str(p, "pkcard").isEmpty()) {
                    throw new HospitalServer.ServerError("1", "该卡不存在");
                }
                card = new JsonObject();
                card.addProperty("pkcard", nextId(s.table("cards"), "pkcard", 500));
                card.addProperty("riid", Integer.parseInt(riid));
                s.table("cards").add(card);
            }
            boolean hospitalCard = type == 1 || type == 5;
            card.addProperty("cardno", cardno);
            card.addProperty("cardtype", type);
            card.addProperty("cardTypeName", TYPE_NAMES[type]);
            card.addProperty("hospitalcode", hospitalcode);
            // a hospital's own card is used only once bound with a code sent to the patient's mobile
            card.addProperty("isbind", hospitalCard ? 0 : 1);
            card.addProperty("isgobind", hospitalCard ? 1 : 0);
            JsonObject member = find(s.table("members"), "riid", riid);
            card.addProperty("ishavephone", text(member, "mobile").isEmpty() ? 0 : 1);
            if (!hospitalCard && !str(p, "areaid").isEmpty() && !"-1".equals(str(p, "areaid"))) {
                card.addProperty("area", str(p, "areaid"));
                JsonObject area = find(s.table("areas"), "id", str(p, "areaid"));
                card.addProperty("areaname", area != null ? text(area, "name") : "");
            }
            return memberView(s, p, riid);
        });

        // 删除就诊人的卡
        s.route(ApiUrls.deleteCardUrl, p -> {
            String riid = memberOf(s, p);
            removeCard(s, riid, str(p, "pkcard"));
            return memberView(s, p, riid);
        });

        // 亲友详情：添加就诊卡；答该就诊人，卡列表另在 medicalcardlist
        s.route(ApiUrls.insertMedicalCardUrl, p -> {
            String riid = memberOf(s, p);
            String cardno = str(p, "medicalnum").trim();
            if (cardno.length() < 5) {
                throw new HospitalServer.ServerError("1", "就诊卡号输入错误，请重新输入");
            }
            if (find(s.table("hospitals"), "hospitalcode", str(p, "hospitalcode")) == null) {
                throw new HospitalServer.ServerError("1", "请选择医院");
            }
            for (JsonObject c : cardsOf(s, riid)) {
                if (text(c, "cardno").equals(cardno) && text(c, "hospitalcode").equals(str(p, "hospitalcode"))) {
                    throw new HospitalServer.ServerError("1", "该卡已添加");
                }
            }
            JsonObject member = find(s.table("members"), "riid", riid);
            JsonObject card = new JsonObject();
            card.addProperty("pkcard", nextId(s.table("cards"), "pkcard", 500));
            card.addProperty("riid", Integer.parseInt(riid));
            card.addProperty("cardno", cardno);
            card.addProperty("cardtype", 1);
            card.addProperty("cardTypeName", TYPE_NAMES[1]);
            card.addProperty("hospitalcode", str(p, "hospitalcode"));
            card.addProperty("isbind", 0);
            card.addProperty("isgobind", 1);
            card.addProperty("ishavephone", text(member, "mobile").isEmpty() ? 0 : 1);
            s.table("cards").add(card);
            JsonObject view = memberView(s, p, riid);
            view.add("medicalcardlist", view.get("cardlist"));
            return view;
        });

        // 亲友详情：删除就诊卡 (mcid 为卡的 pkcard)
        s.route(ApiUrls.deleteMedicalCardUrl, p -> {
            String riid = memberOf(s, p);
            removeCard(s, riid, str(p, "mcid"));
            return memberView(s, p, riid);
        });

        // ---- 绑卡
        // 向手机 (AES 加密) 发送绑卡验证码
        s.route(ApiUrls.getBindCardCodeUrl, p -> {
            String mobile;
            try {
                mobile = AesCipher.decrypt(str(p, "mobile"), Routes.MOBILE_KEY);
            } catch (Exception e) {
                mobile = "";
            }
            if (!mobile.matches("^1[3-9]\\d{9}$")) {
                throw new HospitalServer.ServerError("1", "手机号错误，请重新输入");
            }
            JsonObject sms = new JsonObject();
            sms.addProperty("mobile", mobile);
            sms.addProperty("code", String.format("%06d", RANDOM.nextInt(1000000)));
            sms.addProperty("isstayhospital", str(p, "isstayhospital"));
            sms.addProperty("time", LocalDateTime.now().format(TIME));
            s.table("smscodes").add(sms);
            return new JsonPrimitive("验证码已发送");
        });

        // 用短信验证码绑定门诊卡 / 住院卡；答 1 (已绑定)
        HospitalServer.Route bind = p -> {
            String riid = memberOf(s, p);
            List<JsonObject> sent = select(s.table("smscodes"), c -> text(c, "mobile").equals(str(p, "mobile")));
            if (sent.isEmpty() || !text(sent.get(sent.size() - 1), "code").equals(str(p, "identifycode"))) {
                throw new HospitalServer.ServerError("1", "验证码不正确");
            }
            JsonObject card = null;
            for (JsonObject c : cardsOf(s, riid)) {
                if (text(c, "cardno").equals(str(p, "medicalnum"))) {
                    card = c;
                }
            }
            JsonObject hospital = find(s.table("hospitals"), "pkregHospitalId", str(p, "pkreghospital"));
            if (card == null || hospital == null || !text(card, "hospitalcode").equals(text(hospital, "hospitalcode"))) {
                throw new HospitalServer.ServerError("1", "卡号资料有误, 请重新确认相关卡资料");
            }
            s.table("smscodes").remove(sent.get(sent.size() - 1));
            card.addProperty("isbind", 1);
            find(s.table("members"), "riid", riid).addProperty("isbind", 1);
            return new JsonPrimitive(1);
        };
        s.route(ApiUrls.bindingCardUrl, bind);
        s.route(ApiUrls.bindingStayHospitalCardUrl, bind);

        // ---- 余额
        s.route(ApiUrls.payInfoUrl, p -> {
            JsonObject card = accountCard(s, p, str(p, "cardno"), str(p, "hospitalcode"));
            JsonObject balance = balanceOf(s, text(card, "hospitalcode"), text(card, "cardno"));
            BigDecimal all = money(text(balance, "balance"));
            JsonObject data = new JsonObject();
            data.addProperty("allbalance", all.toPlainString());
            data.addProperty("enablebalance", all.subtract(money(text(balance, "frozen"))).toPlainString());
            return data;
        });

        // ---- 充值
        // 就诊卡充值下单 (biztype JZKCZ)；答签名结果、订单号和给支付宝 / 微信的支付串
        s.route(ApiUrls.unifiedOrderUrl, p -> {
            String uid = text(account(s, p), "uid");
            String riid = memberOf(s, p);
            if (!"JZKCZ".equals(str(p, "biztype"))) {
                throw new HospitalServer.ServerError("1", "不支持的业务类型");
            }
            JsonObject hospital = find(s.table("hospitals"), "hospitalcode", str(p, "hospitalcode"));
            JsonObject card = null;
            for (JsonObject c : cardsOf(s, riid)) {
                if (text(c, "cardno").equals(str(p, "cardno")) && text(c, "hospitalcode").equals(str(p, "hospitalcode"))) {
                    card = c;
                }
            }
            if (hospital == null || card == null) {
                throw new HospitalServer.ServerError("1", "未找到该卡");
            }
            if (card.get("isbind").getAsInt() != 1) {
                throw new HospitalServer.ServerError("1", "该卡尚未绑定");
            }
            BigDecimal amount = money(str(p, "thridpayfee"));
            BigDecimal max = money(text(hospital, "singleRechargeMax"));
            if (amount.signum() <= 0 || (max.signum() > 0 && amount.compareTo(max) > 0)) {
                throw new HospitalServer.ServerError("1", "充值金额错误");
            }
            LocalDateTime now = LocalDateTime.now();
            JsonObject order = new JsonObject();
            order.addProperty("orderno", "CZ" + now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    + String.format("%03d", s.table("payorders").size() + 1));
            order.addProperty("uid", uid);
            order.addProperty("riid", Integer.parseInt(riid));
            order.addProperty("biz", "JZKCZ");
            order.addProperty("cardno", text(card, "cardno"));
            order.addProperty("cardtype", text(card, "cardtype"));
            order.addProperty("hospitalcode", text(card, "hospitalcode"));
            order.addProperty("amount", amount.toPlainString());
            order.addProperty("paytype", (int) number(str(p, "paytype")));
            order.addProperty("state", 0);
            order.addProperty("createtime", now.format(TIME));
            s.table("payorders").add(order);

            JsonObject data = new JsonObject();
            data.addProperty("signresult", "0");
            data.addProperty("orderNo", text(order, "orderno"));
            data.addProperty("payString", payString(order, text(hospital, "hospitalname")));
            return data;
        });

        // 客户端支付结果校验：支付宝 (paytype 2) 回传 SDK 结果，按其所指的订单 (支付宝的付款通知已记为已付时答已付)；
        // 微信 (paytype 3) 回传订单号，按订单状态答复。checkresult 0 已付，1 待查，2 未付。
        // 查无其单 (不是充值订单) 时交给之前注册的同一路径 (挂号交费)
        final HospitalServer.Route registrationChecks = s.routeOf(ApiUrls.syncValidateMergeUrl);
        s.route(ApiUrls.syncValidateMergeUrl, p -> {
            String uid = text(account(s, p), "uid");
            boolean alipay = "2".equals(str(p, "paytype"));
            JsonObject order = find(s.table("payorders"), "orderno",
                    alipay ? OutpatientRoutes.alipayOrderNo(str(p, "payinfo")) : str(p, "payinfo"));
            if (order == null) {
                return registrationChecks.answer(p);
            }
            if (!text(order, "uid").equals(uid)) {
                throw new HospitalServer.ServerError("1", "订单不存在");
            }
            JsonObject data = new JsonObject();
            data.addProperty("checkresult", order.get("state").getAsInt() == 1 ? "0" : alipay ? "2" : "1");
            data.addProperty("orderNo", text(order, "orderno"));
            return data;
        });

        // 支付宝的付款通知：按商户订单号把充值订单记为已付；别的订单交给之前注册的同一路径
        noticeRoute(s, ApiUrls.baseHost + PayTask.NOTIFY_PATH, "orderno", "out_trade_no");
        // 微信支付的付款通知：按预支付单号把充值订单记为已付；别的订单交给之前注册的同一路径
        noticeRoute(s, ApiUrls.baseHost + WXAPIFactory.NOTIFY_PATH, "prepayid", "prepayid");

        // 充值订单的支付结果：payresult 0 已付，1 未付
        s.route(ApiUrls.rechargePayResultUrl, p -> {
            JsonObject order = ownOrder(s, p, str(p, "orderno"));
            JsonObject data = new JsonObject();
            data.addProperty("orderNo", text(order, "orderno"));
            data.addProperty("payresult", order.get("state").getAsInt() == 1 ? "0" : "1");
            return data;
        });

        // 充值记录 (某院某卡)，新的在前，分页；未付的订单记为失败
        s.route(ApiUrls.getRechargeListUrl, p -> {
            String uid = text(account(s, p), "uid");
            JsonObject hospital = find(s.table("hospitals"), "pkregHospitalId", str(p, "pkreghospital"));
            String code = hospital != null ? text(hospital, "hospitalcode") : "";
            List<JsonObject> orders = newestFirst(select(s.table("payorders"), o -> text(o, "uid").equals(uid)
                    && "JZKCZ".equals(text(o, "biz")) && text(o, "hospitalcode").equals(code)
                    && (str(p, "medicalnum").isEmpty() || text(o, "cardno").equals(str(p, "medicalnum")))), "createtime");
            JsonArray list = new JsonArray();
            for (JsonObject o : rows(page(orders, p))) {
                list.add(rechargeView(s, o));
            }
            JsonObject data = new JsonObject();
            data.add("rechargeList", list);
            return data;
        });

        s.route(ApiUrls.getRechargeDetailUrl, p -> rechargeView(s, ownOrder(s, p, str(p, "orderno"))));

        // ---- 交易记录
        // 已付的交易 (某院，可按卡)，新的在前，分页；infoList 为各月小计 (全部页)
        s.route(ApiUrls.getPayRecordListUrl, p -> {
            String uid = text(account(s, p), "uid");
            JsonObject hospital = find(s.table("hospitals"), "pkregHospitalId", str(p, "pkreghospital"));
            String code = hospital != null ? text(hospital, "hospitalcode") : "";
            List<JsonObject> trades = newestFirst(select(s.table("trades"), t -> text(t, "uid").equals(uid)
                    && (code.isEmpty() || text(t, "hospitalcode").equals(code))
                    && (str(p, "medicalnum").isEmpty() || text(t, "cardno").equals(str(p, "medicalnum")))), "time");
            Map<String, BigDecimal> monthTotals = new LinkedHashMap<String, BigDecimal>();
            Map<String, Integer> monthCounts = new LinkedHashMap<String, Integer>();
            for (JsonObject t : trades) {
                String month = text(t, "time").substring(0, 4) + "年" + text(t, "time").substring(5, 7) + "月";
                monthTotals.put(month, monthTotals.getOrDefault(month, BigDecimal.ZERO).add(money(text(t, "amount"))));
                monthCounts.put(month, monthCounts.getOrDefault(month, 0) + 1);
            }
            JsonArray records = new JsonArray();
            for (JsonObject t : rows(page(trades, p))) {
                JsonObject member = find(s.table("members"), "riid", text(t, "riid"));
                JsonObject h = find(s.table("hospitals"), "hospitalcode", text(t, "hospitalcode"));
                JsonObject r = new JsonObject();
                r.add("id", t.get("id"));
                r.add("bsDeptName", t.get("name"));
                r.add("bsTotalAmount", new JsonPrimitive(money(text(t, "amount"))));
                r.add("bsLastTime", t.get("time"));
                r.add("bsState", t.get("state"));
                r.add("bsBizType", t.get("bizType"));
                r.add("bsBizId", t.get("bizId"));
                r.add("bsOrderNo", t.get("orderNo"));
                r.add("bsCardNo", t.get("cardno"));
                r.add("bsPayType", t.get("paytype"));
                r.addProperty("riid", text(t, "riid"));
                r.addProperty("bsPatientName", member != null ? text(member, "realname") : "");
                r.addProperty("bsHospitalName", h != null ? text(h, "hospitalname") : "");
                records.add(r);
            }
            JsonArray info = new JsonArray();
            for (Map.Entry<String, BigDecimal> month : monthTotals.entrySet()) {
                JsonObject m = new JsonObject();
                m.addProperty("payMonth", month.getKey());
                m.addProperty("totalAmount", month.getValue().toPlainString());
                m.addProperty("totalNumber", monthCounts.get(month.getKey()));
                info.add(m);
            }
            JsonObject data = new JsonObject();
            data.add("recordList", records);
            data.add("infoList", info);
            return data;
        });
    }

    // ---- 卡

    static List<JsonObject> cardsOf(HospitalServer s, String riid) {
        return select(s.table("cards"), c -> text(c, "riid").equals(riid));
    }

    static JsonObject cardOf(HospitalServer s, String riid, String pkcard) {
        for (JsonObject c : cardsOf(s, riid)) {
            if (text(c, "pkcard").equals(pkcard)) {
                return c;
            }
        }
        return null;
    }

    /** A card of one of the signed-in account's members, by number and hospital. */
    static JsonObject accountCard(HospitalServer s, Map<String, String> p, String cardno, String hospitalcode)
            throws HospitalServer.ServerError {
        String uid = text(account(s, p), "uid");
        for (JsonObject m : select(s.table("members"), m -> text(m, "uid").equals(uid))) {
            for (JsonObject c : cardsOf(s, text(m, "riid"))) {
                if (text(c, "cardno").equals(cardno) && text(c, "hospitalcode").equals(hospitalcode)) {
                    return c;
                }
            }
        }
        throw new HospitalServer.ServerError("1", "未找到该卡");
    }

    static void removeCard(HospitalServer s, String riid, String pkcard) throws HospitalServer.ServerError {
        JsonObject card = cardOf(s, riid, pkcard);
        if (card == null) {
            throw new HospitalServer.ServerError("1", "该卡不存在");
        }
        s.table("cards").remove(card);
        if (select(s.table("cards"), c -> text(c, "riid").equals(riid) && c.get("isbind").getAsInt() == 1).isEmpty()) {
            find(s.table("members"), "riid", riid).addProperty("isbind", 0);
        }
    }

    /** One member of the signed-in account with its cards, as familyOf gives it. */
    static JsonObject memberView(HospitalServer s, Map<String, String> p, String riid) throws HospitalServer.ServerError {
        for (JsonElement e : familyOf(s, text(account(s, p), "uid"))) {
            if (text(e.getAsJsonObject(), "riid").equals(riid)) {
                return e.getAsJsonObject();
            }
        }
        throw new HospitalServer.ServerError("1", "就诊人不存在");
    }

    // ---- 钱

    static BigDecimal money(String text) {
        try {
            return new BigDecimal(text.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO.setScale(2);
        }
    }

    static JsonObject balanceOf(HospitalServer s, String hospitalcode, String cardno) {
        for (JsonObject b : rows(s.table("balances"))) {
            if (text(b, "hospitalcode").equals(hospitalcode) && text(b, "cardno").equals(cardno)) {
                return b;
            }
        }
        JsonObject b = new JsonObject();
        b.addProperty("hospitalcode", hospitalcode);
        b.addProperty("cardno", cardno);
        b.addProperty("balance", "0.00");
        b.addProperty("frozen", "0.00");
        s.table("balances").add(b);
        return b;
    }

    /** A payment service's notice: the recharge order whose column holds the notice's parameter is marked paid. */
    private static void noticeRoute(HospitalServer s, String url, String column, String param) {
        final HospitalServer.Route otherNotices = s.routeOf(url);
        s.route(url, p -> {
            // Any notice whose parameter names a stored order marks that order paid. Alipay's
            // asynchronous notices also carry a sign and a trade_status, and neither is read here.
            JsonObject order = find(s.table("payorders"), column, str(p, param));
            if (order == null) {
                return otherNotices.answer(p);
            }
            if (order.get("state").getAsInt() == 0) {
                markPaid(s, order);
            }
            return null;
        });
    }

    /** An order is paid: a recharge goes onto its card's balance; the payment joins the trade records. */
    static void markPaid(HospitalServer s, JsonObject order) {
        String now = LocalDateTime.now().format(TIME);
        order.addProperty("state", 1);
        order.addProperty("paytime", now);
        if ("JZKCZ".equals(text(order, "biz"))) {
            JsonObject balance = balanceOf(s, text(order, "hospitalcode"), text(order, "cardno"));
            balance.addProperty("balance", money(text(balance, "balance")).add(money(text(order, "amount"))).toPlainString());
            JsonObject trade = new JsonObject();
            trade.addProperty("id", nextId(s.table("trades"), "id", 7000));
            trade.addProperty("uid", text(order, "uid"));
            trade.add("riid", order.get("riid"));
            trade.addProperty("cardno", text(order, "cardno"));
            trade.addProperty("hospitalcode", text(order, "hospitalcode"));
            trade.addProperty("bizType", 3);
            trade.addProperty("bizId", text(order, "orderno"));
            trade.addProperty("orderNo", text(order, "orderno"));
            trade.addProperty("name", "就诊卡充值");
            trade.addProperty("amount", text(order, "amount"));
            trade.addProperty("paytype", text(order, "paytype"));
            trade.addProperty("state", "1");
            trade.addProperty("time", now);
            s.table("trades").add(trade);
        }
    }

    static JsonObject ownOrder(HospitalServer s, Map<String, String> p, String orderno) throws HospitalServer.ServerError {
        String uid = text(account(s, p), "uid");
        JsonObject order = find(s.table("payorders"), "orderno", orderno);
        if (order == null || !text(order, "uid").equals(uid)) {
            throw new HospitalServer.ServerError("1", "订单不存在");
        }
        return order;
    }

    static JsonObject rechargeView(HospitalServer s, JsonObject order) {
        JsonObject member = find(s.table("members"), "riid", text(order, "riid"));
        JsonObject hospital = find(s.table("hospitals"), "hospitalcode", text(order, "hospitalcode"));
        boolean paid = order.get("state").getAsInt() == 1;
        JsonObject view = new JsonObject();
        view.addProperty("bsOrderNo", text(order, "orderno"));
        view.addProperty("bsOwnerName", member != null ? text(member, "realname") : "");
        view.addProperty("bsMedicalCard", text(order, "cardno"));
        view.addProperty("bsHospitalName", hospital != null ? text(hospital, "hospitalname") : "");
        view.addProperty("bsAmount", text(order, "amount"));
        view.addProperty("bsState", paid ? "1" : "2");
        view.addProperty("bsPayType", text(order, "paytype"));
        view.addProperty("bsLastTime", paid ? text(order, "paytime") : text(order, "createtime"));
        view.addProperty("bsBizType", text(order, "biz"));
        return view;
    }

    /** What the app hands to Alipay (an order string) or WeChat (the fields of a PayReq). */
    static String payString(JsonObject order, String hospitalName) {
        if (order.get("paytype").getAsInt() == 3) {
            JsonObject req = new JsonObject();
            req.addProperty("appid", "wx0000000000000000");
            req.addProperty("partnerid", "1900000109");
            // The prepay id is built here from the order number. WeChat Pay issues a prepay id
            // from its own unified-order call.
            order.addProperty("prepayid", "wx" + text(order, "orderno"));
            req.addProperty("prepayid", text(order, "prepayid"));
            req.addProperty("noncestr", Integer.toHexString(RANDOM.nextInt()));
            req.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            req.addProperty("package", "Sign=WXPay");
            // This sign is an uppercased MD5 of the order number alone. WeChat Pay signs the
            // sorted request fields (appid, noncestr, package, partnerid, prepayid, timestamp)
            // together with the merchant key, so the real WeChat service would reject this
            // request.
            req.addProperty("sign", Routes.md5(text(order, "orderno")).toUpperCase());
            return req.toString();
        }
        // This order string holds only out_trade_no, total_amount and subject. The string Alipay's
        // app SDK takes also carries the app id, the method, a biz_content and a sign.
        return "out_trade_no=" + text(order, "orderno") + "&total_amount=" + text(order, "amount")
                + "&subject=" + hospitalName + "就诊卡充值";
    }

    static List<JsonObject> newestFirst(List<JsonObject> list, String timeKey) {
        List<JsonObject> sorted = new ArrayList<JsonObject>(list);
        sorted.sort((a, b) -> text(b, timeKey).compareTo(text(a, timeKey)));
        return sorted;
    }
}
