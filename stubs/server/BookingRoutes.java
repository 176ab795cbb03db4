/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of appointments, same-day registration, registration orders, reviews, taking a number.
 *
 * Registrations live in the table "registrations" (status 0 booked, 1 cancelled, 3 seen, 4 number taken; paystatus
 * 1 unpaid, 4 paid, 5 refunded; paytype 1 at the hospital, 2 Alipay, 3 WeChat, 4 patient card). A doctor's places
 * come from the weekly "schedules" of the seeded doctors (week 1 = Monday), split evenly over the periods of
 * "timeslots". Card balances are in "balances", the card types a hospital takes in "cardtypes", third-party
 * pay orders waiting for payment in "regpayorders". Seeded rows with "dayoffset" are dated that many days from today.
 */
package server;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalvirix.common.AppConfig;
import com.jalvirix.common.constants.ApiUrls;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static server.Routes.account;
import static server.Routes.familyOf;
import static server.Routes.find;
import static server.Routes.nextId;
import static server.Routes.md5;
import static server.Routes.memberOf;
import static server.Routes.number;
import static server.Routes.out;
import static server.Routes.page;
import static server.Routes.rows;
import static server.Routes.select;
import static server.Routes.str;
import static server.Routes.text;
import static server.Routes.toArray;

final class BookingRoutes {

    private static final String[] WEEKDAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private BookingRoutes() {
    }

    static void register(final HospitalServer s) {
        datesFromToday(s.table("registrations"), "regdate", "");
        datesFromToday(s.table("doctorreviews"), "createtime", " 18:30:00");

        // ---- 预约 / 当日挂号
        // 确认预约 (BookingRegisterOkActivity): 挂号费到院或取号时再交
        s.route(ApiUrls.SUBMIT_APPOINTMENT, p -> {
            JsonObject r = book(s, p, (int) number(str(p, "regtype")), 1, 1);
            JsonObject data = new JsonObject();
            data.addProperty("reserveid", Long.parseLong(text(r, "reserveid")));
            data.addProperty("reghistoryid", text(r, "reghistoryid"));
            data.addProperty("orderno", text(r, "orderno"));
            data.addProperty("password", text(r, "password"));
            return data;
        });

        // 挂号交费 (TodayRegistrationActivity): paytype 4 从就诊卡余额扣费并即时挂号；2/3 下第三方支付单
        s.route(ApiUrls.registerSignUrl, p -> {
            JsonObject doctor = doctor(s, str(p, "doctorid"));
            if (doctor == null) {
                throw new HospitalServer.ServerError("1", "医生不存在");
            }
            BigDecimal fee = money(str(p, "hosptotalfee"));
            if (fee == null || fee.compareTo(money(text(doctor, "registerfee"))) != 0) {
                throw new HospitalServer.ServerError("1", "挂号费用有误");
            }
            int type = (int) number(str(p, "registrationtype"));
            String payType = str(p, "paytype");
            if ("4".equals(payType)) {
                JsonObject balance = balanceOf(s, str(p, "cardno"), text(doctor, "hospitalcode"));
                if (balance == null) {
                    throw new HospitalServer.ServerError("1", "该卡未开通院内账户，请选择其他支付方式");
                }
                BigDecimal left = money(text(balance, "balance"));
                if (left.compareTo(fee) < 0) {
                    throw new HospitalServer.ServerError("1", "就诊卡余额不足，请先充值");
                }
                JsonObject r = book(s, p, type, 4, 4);
                balance.addProperty("balance", left.subtract(fee).toPlainString());
                JsonObject data = orderDetail(s, r);
                data.addProperty("payresult", "0");
                data.addProperty("totalFee", fee.toPlainString());
                return data;
            }
            if (!"2".equals(payType) && !"3".equals(payType)) {
                throw new HospitalServer.ServerError("1", "不支持的支付方式");
            }
            check(s, p, type);
            JsonObject order = payOrder(s, p, "GH", payType, fee);
            order.add("request", requestOf(p));
            return signReply(order);
        });

        // 订单详情 (TodayRegistrationActivity 用取消订单的接口按单号查询已支付的挂号)
        s.route(ApiUrls.CANCEL_ORDER, p -> {
            JsonObject user = account(s, p);
            JsonObject r = registrationBy(s, user, "orderno", str(p, "orderno"));
            if (r == null) {
                JsonObject order = find(s.table("regpayorders"), "orderno", str(p, "orderno"));
                throw new HospitalServer.ServerError("1", order != null && text(order, "uid").equals(text(user, "uid"))
                        ? "订单尚未支付成功" : "订单不存在");
            }
            return orderDetail(s, r);
        });

        // 挂号订单状态 (PayRegisterActivity)：按订单号或预约号；查无此单时状态 10004
        s.route(ApiUrls.ORDER_STATUS, p -> {
            JsonObject user = account(s, p);
            JsonObject r = registrationBy(s, user, "orderno", str(p, "orderno"));
            if (r == null) {
                r = registrationBy(s, user, "reserveid", str(p, "orderno"));
            }
            if (r == null) {
                throw new HospitalServer.ServerError("10004", "订单不存在");
            }
            JsonObject d = doctor(s, text(r, "doctorid"));
            JsonObject h = hospital(s, text(d, "hospitalcode"));
            JsonObject member = find(s.table("members"), "riid", text(r, "riid"));
            JsonObject o = new JsonObject();
            o.addProperty("id", text(r, "reghistoryid"));
            o.addProperty("bsOrderNo", text(r, "orderno"));
            o.addProperty("bsReserveId", text(r, "reserveid"));
            o.addProperty("bsRegisterFee", text(d, "registerfee"));
            o.addProperty("bsClinicFee", text(d, "clinicfee"));
            o.addProperty("bsExpertFee", text(d, "expertfee"));
            o.addProperty("bsPayStatus", r.get("paystatus").getAsInt());
            o.addProperty("bsPayType", r.get("paytype").getAsInt());
            o.addProperty("bsStatus", r.get("status").getAsInt());
            o.addProperty("bsRegDate", text(r, "regdate"));
            o.addProperty("bsRegTime", regTime(s, r));
            o.addProperty("bsIsExpert", "1".equals(text(d, "isexpert")) ? "true" : "false");
            o.addProperty("bsDoctorName", text(d, "doctorname"));
            o.addProperty("bsDoctorRank", text(d, "doctorrank"));
            o.addProperty("bsRealName", member != null ? text(member, "realname") : "");
            o.addProperty("bsHospital", text(h, "hospitalname"));
            o.addProperty("bsHospitalDeptName", departmentName(s, d));
            o.addProperty("bsQueueNo", text(r, "queueno"));
            o.addProperty("hospitalNotice", text(h, "hospitalnotice"));
            o.addProperty("doctorNotice", text(h, "treatmentnotice"));
            o.addProperty("remark", text(r, "remark"));
            return o;
        });

        // ---- 我的挂号
        // 挂号记录 (regtype 0 预约 / 1 当日；不传时为全部)，新的在前，分页
        s.route(ApiUrls.REG_TYPE_LIST, p -> {
            String uid = text(account(s, p), "uid");
            String type = str(p, "regtype");
            List<JsonObject> list = select(s.table("registrations"), r -> text(r, "uid").equals(uid)
                    && (type.isEmpty() || text(r, "regtype").equals(type)));
            list.sort(Comparator.comparing((JsonObject r) -> text(r, "regdate"))
                    .thenComparingLong(r -> (long) number(text(r, "reghistoryid"))).reversed());
            JsonArray views = new JsonArray();
            for (JsonObject r : list) {
                views.add(view(s, r));
            }
            return page(rows(views), p);
        });

        // 取消预约 (MyRegisterDetailActivity)：就诊日前可退，已付卡费退回卡内
        s.route(ApiUrls.RESERVE_SCHEDULE, p -> {
            JsonObject r = registrationBy(s, account(s, p), "reserveid", str(p, "reserveid"));
            JsonObject d = r == null ? null : doctor(s, text(r, "doctorid"));
            if (r == null || !text(hospital(s, text(d, "hospitalcode")), "pkregHospitalId").equals(str(p, "hospitalid"))) {
                throw new HospitalServer.ServerError("1", "预约记录不存在");
            }
            JsonObject data = new JsonObject();
            if (r.get("status").getAsInt() != 0) {
                data.addProperty("flag", "0");
                data.addProperty("msg", "该预约当前状态不能取消");
            } else if (!LocalDate.parse(text(r, "regdate")).isAfter(LocalDate.now())) {
                data.addProperty("flag", "0");
                data.addProperty("msg", "就诊当日不能在线取消，请到医院窗口办理");
            } else {
                r.addProperty("status", 1);
                if (r.get("paystatus").getAsInt() == 4 && r.get("paytype").getAsInt() == 4) {
                    JsonObject balance = balanceOf(s, text(r, "cardno"), text(d, "hospitalcode"));
                    if (balance != null) {
                        balance.addProperty("balance", money(text(balance, "balance"))
                                .add(money(text(d, "registerfee"))).toPlainString());
                        r.addProperty("paystatus", 5);
                    }
                }
                data.addProperty("flag", "1");
            }
            return data;
        });

        // ---- 就医点评
        // 待评价的就诊记录：该医院已就诊、未评价的挂号
        s.route(ApiUrls.getTodayReviewUrl, p -> {
            String uid = text(account(s, p), "uid");
            JsonObject h = find(s.table("hospitals"), "pkregHospitalId", str(p, "pkreghospital"));
            if (h == null) {
                throw new HospitalServer.ServerError("1", "未找到该医院");
            }
            JsonArray list = new JsonArray();
            for (JsonObject r : select(s.table("registrations"), r -> text(r, "uid").equals(uid)
                    && r.get("status").getAsInt() == 3 && r.get("isreviewed").getAsInt() == 0
                    && text(doctor(s, text(r, "doctorid")), "hospitalcode").equals(text(h, "hospitalcode")))) {
                list.add(view(s, r));
            }
            return list;
        });

        // 提交评价：只有已就诊且未评价的挂号可评，两项评分 1-5
        s.route(ApiUrls.regReviewUrl, p -> {
            JsonObject user = account(s, p);
            JsonObject r = registrationBy(s, user, "reghistoryid", str(p, "reghistoryid"));
            if (r == null) {
                throw new HospitalServer.ServerError("1", "挂号记录不存在");
            }
            if (r.get("status").getAsInt() != 3) {
                throw new HospitalServer.ServerError("1", "就诊后才能评价");
            }
            if (r.get("isreviewed").getAsInt() == 1) {
                throw new HospitalServer.ServerError("1", "该次就诊已评价");
            }
            int service = (int) number(str(p, "servicevaluation"));
            int treatment = (int) number(str(p, "treatmentevaluation"));
            if (service < 1 || service > 5 || treatment < 1 || treatment > 5) {
                throw new HospitalServer.ServerError("1", "请选择服务态度和治疗效果");
            }
            JsonObject member = find(s.table("members"), "riid", text(r, "riid"));
            JsonObject review = new JsonObject();
            review.addProperty("id", nextId(s.table("doctorreviews"), "id", 9100));
            review.addProperty("reghistoryid", text(r, "reghistoryid"));
            review.addProperty("doctorid", text(r, "doctorid"));
            review.addProperty("uid", text(user, "uid"));
            review.addProperty("riid", r.get("riid").getAsInt());
            review.addProperty("realname", member != null ? text(member, "realname") : "");
            review.addProperty("servicevaluation", service);
            review.addProperty("treatmentevaluation", treatment);
            review.addProperty("disease", str(p, "disease"));
            review.addProperty("content", str(p, "content"));
            review.addProperty("isanonymous", (int) number(str(p, "isanonymous")) == 1 ? 1 : 0);
            review.addProperty("createtime", LocalDateTime.now().format(TIME));
            s.table("doctorreviews").add(review);
            r.addProperty("isreviewed", 1);
            JsonObject data = new JsonObject();
            data.add("reviewid", review.get("id"));
            return data;
        });

        // ---- 取号候诊
        // 该医院今天的挂号 (待取号和已取号)
        s.route(ApiUrls.getTodayTakeNoListUrl, p -> {
            String uid = text(account(s, p), "uid");
            String today = LocalDate.now().toString();
            JsonArray list = new JsonArray();
            for (JsonObject r : select(s.table("registrations"), r -> text(r, "uid").equals(uid)
                    && text(r, "regdate").equals(today)
                    && (r.get("status").getAsInt() == 0 || r.get("status").getAsInt() == 4)
                    && text(doctor(s, text(r, "doctorid")), "hospitalcode").equals(str(p, "hospitalcode")))) {
                list.add(view(s, r));
            }
            return list;
        });

        // 是否需要先交挂号费：bsrestut 0 待交费，1 已交费
        s.route(ApiUrls.isPayOrderUrl, p -> {
            JsonObject r = registrationBy(s, account(s, p), "reghistoryid", str(p, "reghistoryid"));
            if (r == null) {
                throw new HospitalServer.ServerError("1", "挂号记录不存在");
            }
            JsonObject data = new JsonObject();
            data.addProperty("bsrestut", r.get("paystatus").getAsInt() == 4 ? 1 : 0);
            return data;
        });

        // 取号：就诊当天、已交费、取号密码对，且用该就诊人在该院可用于门诊的卡 (类型相符)，才排入候诊队列 (bsrestut 0)
        s.route(ApiUrls.getTakeNoUrl, p -> {
            JsonObject r = registrationBy(s, account(s, p), "reghistoryid", str(p, "reghistoryid"));
            if (r == null) {
                throw new HospitalServer.ServerError("1", "挂号记录不存在");
            }
            JsonObject d = doctor(s, text(r, "doctorid"));
            JsonObject card = find(s.table("cards"), "cardno", str(p, "cardno"));
            String refused = null;
            if (!text(r, "reserveid").equals(str(p, "reserveid")) || !text(r, "password").equals(str(p, "password"))) {
                refused = "取号密码不正确";
            } else if (r.get("status").getAsInt() != 0) {
                refused = "该挂号当前状态不能取号";
            } else if (!text(r, "regdate").equals(LocalDate.now().toString())) {
                refused = "只能在就诊当天取号";
            } else if (r.get("paystatus").getAsInt() != 4) {
                refused = "请先交挂号费";
            } else if (card == null || !text(card, "riid").equals(text(r, "riid"))
                    || !text(card, "hospitalcode").equals(text(d, "hospitalcode"))) {
                refused = "该卡不是本院就诊人的卡";
            } else if (!text(card, "cardtype").equals(str(p, "cardtype"))
                    // the card types the hospital takes for registration: its own list, or one with same-day registration
                    || find(toArray(select(s.table("cardtypes"), t -> text(t, "hospitalcode").equals(text(d, "hospitalcode"))
                            && (t.getAsJsonArray("busi").size() == 0 || t.getAsJsonArray("busi").contains(new JsonPrimitive("DRGH"))))),
                    "cardtypeid", text(card, "cardtype")) == null) {
                refused = "该类卡不能用于门诊取号";
            }
            JsonObject data = new JsonObject();
            if (refused != null) {
                data.addProperty("bsrestut", 1);
                data.addProperty("bsmessage", refused);
                return data;
            }
            List<JsonObject> queue = select(s.table("registrations"), q -> q.get("status").getAsInt() == 4
                    && text(q, "doctorid").equals(text(r, "doctorid")) && text(q, "regdate").equals(text(r, "regdate"))
                    && text(q, "worktype").equals(text(r, "worktype")));
            r.addProperty("status", 4);
            r.addProperty("lineno", String.valueOf(queue.size() + 1));
            r.addProperty("cardno", str(p, "cardno"));
            r.addProperty("cardtype", str(p, "cardtype"));
            data.addProperty("bsrestut", 0);
            data.addProperty("lineno", text(r, "lineno"));
            data.addProperty("frontpeople", String.valueOf(queue.size()));
            return data;
        });

        // 取号前交挂号费的第三方支付单 (PayRegistrationFeeActivty, biztype 3)：就诊人今天待交费的挂号
        s.route(ApiUrls.rechargeSignUrl, p -> {
            JsonObject user = account(s, p);
            String riid = memberOf(s, p);
            String today = LocalDate.now().toString();
            List<JsonObject> unpaid = select(s.table("registrations"), r -> text(r, "uid").equals(text(user, "uid"))
                    && text(r, "riid").equals(riid) && text(r, "regdate").equals(today)
                    && r.get("status").getAsInt() == 0 && r.get("paystatus").getAsInt() != 4
                    && text(doctor(s, text(r, "doctorid")), "hospitalcode").equals(str(p, "hospitalcode")));
            if (unpaid.isEmpty()) {
                throw new HospitalServer.ServerError("1", "没有待交费的挂号");
            }
            JsonObject r = unpaid.get(0);
            BigDecimal fee = money(str(p, "thridpayfee"));
            if (fee == null || fee.compareTo(money(text(doctor(s, text(r, "doctorid")), "registerfee"))) != 0) {
                throw new HospitalServer.ServerError("1", "交费金额有误");
            }
            String payType = str(p, "paytype");
            if (!"2".equals(payType) && !"3".equals(payType)) {
                throw new HospitalServer.ServerError("1", "不支持的支付方式");
            }
            JsonObject order = payOrder(s, p, "QH", payType, fee);
            order.addProperty("reghistoryid", text(r, "reghistoryid"));
            return signReply(order);
        });

        // 支付宝客户端支付结果校验：支付结果所指的该账号支付单，支付宝的付款通知已把它记为已付时答已付
        s.route(ApiUrls.validateClientUrl, p -> {
            JsonObject order = ownPayOrder(s, p, OutpatientRoutes.alipayOrderNo(str(p, "aliinfo")));
            if (order.get("status").getAsInt() != 1) {
                throw new HospitalServer.ServerError("1", "支付未完成");
            }
            JsonObject data = new JsonObject();
            data.addProperty("checkresult", "0");
            data.addProperty("orderNo", text(order, "orderno"));
            return data;
        });

        // 挂号交费 (TodayRegistrationActivity) 的支付结果校验，CardRoutes 的同一路径查无其单时转来：支付宝 (paytype 2)
        // 回传 SDK 结果，其所指的该账号支付单已由支付宝的付款通知记为已付 (已挂号) 时答已付；微信 (paytype 3) 回传订单号，
        // 按订单状态答复。checkresult 0 已付，1 待查，2 未付
        s.route(ApiUrls.syncValidateMergeUrl, p -> {
            JsonObject user = account(s, p);
            JsonObject data = new JsonObject();
            JsonObject order;
            if ("2".equals(str(p, "paytype"))) {
                order = find(s.table("regpayorders"), "orderno", OutpatientRoutes.alipayOrderNo(str(p, "payinfo")));
                if (order == null || !text(order, "uid").equals(text(user, "uid")) || order.get("status").getAsInt() != 1) {
                    data.addProperty("checkresult", "2");
                    return data;
                }
            } else {
                order = ownPayOrder(s, p, str(p, "payinfo"));
            }
            data.addProperty("checkresult", order.get("status").getAsInt() == 1 ? "0" : "1");
            data.addProperty("orderNo", text(order, "orderno"));
            return data;
        });

        // 微信支付结果查询 (PayRegistrationFeeActivty)：按订单号答该账号支付单的状态，result_code SUCCESS 为已付
        s.route(ApiUrls.wechatQueryUrl, p -> {
            JsonObject order = ownPayOrder(s, p, str(p, "outtradeno"));
            JsonObject data = new JsonObject();
            data.addProperty("out_trade_no", text(order, "orderno"));
            data.addProperty("result_code", order.get("status").getAsInt() == 1 ? "SUCCESS" : "FAIL");
            return data;
        });

        // 支付宝的付款通知 (用户付款后由支付宝发来)：按商户订单号把挂号 / 取号交费的支付单记为已付
        noticeRoute(s, ApiUrls.baseHost + PayTask.NOTIFY_PATH, "orderno", "out_trade_no");
        // 微信支付的付款通知 (用户付款后由微信支付发来)：按预支付单号把挂号 / 取号交费的支付单记为已付
        noticeRoute(s, ApiUrls.baseHost + WXAPIFactory.NOTIFY_PATH, "prepayid", "prepayid");

        // 就诊人在该医院的卡
        s.route(ApiUrls.getCardInfoUrl, p -> {
            String riid = memberOf(s, p);
            JsonArray cards = new JsonArray();
            for (JsonObject c : select(s.table("cards"), c -> text(c, "riid").equals(riid)
                    && text(c, "hospitalcode").equals(str(p, "hospitalcode")))) {
                cards.add(cardView(s, c));
            }
            JsonObject data = new JsonObject();
            data.addProperty("riid", riid);
            data.add("cardlist", cards);
            return data;
        });

    }

    // ---- 挂号

    /** Checks a booking request, then stores it as a registration with the given pay status and type. */
    private static JsonObject book(HospitalServer s, Map<String, String> p, int regType, int payStatus, int payType)
            throws HospitalServer.ServerError {
        JsonObject doctor = check(s, p, regType);
        JsonArray table = s.table("registrations");
        LocalDate date = LocalDate.parse(str(p, "workdate"));
        List<JsonObject> same = select(table, r -> r.get("status").getAsInt() != 1
                && text(r, "doctorid").equals(text(doctor, "doctorid")) && text(r, "regdate").equals(date.toString())
                && text(r, "worktype").equals(str(p, "worktype")));
        long id = nextId(table, "reghistoryid", 7000);
        JsonObject r = new JsonObject();
        r.addProperty("reghistoryid", String.valueOf(id));
        r.addProperty("reserveid", String.valueOf(nextId(table, "reserveid", 880000)));
        r.addProperty("orderno", String.format("GH%010d", id));
        r.addProperty("uid", str(p, "uid"));
        r.addProperty("riid", Integer.parseInt(str(p, "riid")));
        r.addProperty("doctorid", text(doctor, "doctorid"));
        r.addProperty("regdate", date.toString());
        r.addProperty("worktype", (int) number(str(p, "worktype")));
        r.addProperty("regtime", str(p, "regtime"));
        r.addProperty("regtype", regType);
        r.addProperty("status", 0);
        r.addProperty("paystatus", payStatus);
        r.addProperty("paytype", payType);
        r.addProperty("cardno", str(p, "cardno"));
        r.addProperty("cardtype", str(p, "cardtype"));
        r.addProperty("scheduleid", str(p, "scheduleid"));
        r.addProperty("password", md5(id + str(p, "riid")).replaceAll("[^0-9]", "").concat("000000").substring(0, 6));
        r.addProperty("queueno", String.valueOf(same.size() + 1));
        r.addProperty("lineno", "");
        r.addProperty("isreviewed", 0);
        r.addProperty("remark", "");
        r.addProperty("createtime", LocalDateTime.now().format(TIME));
        table.add(r);
        return r;
    }

    /** The rules a booking must meet; returns the doctor. */
    private static JsonObject check(HospitalServer s, Map<String, String> p, int regType) throws HospitalServer.ServerError {
        String riid = memberOf(s, p);
        JsonObject member = find(s.table("members"), "riid", riid);
        if (!"1".equals(text(member, "isauth"))) {
            throw new HospitalServer.ServerError("1", "就诊人未实名认证");
        }
        JsonObject doctor = doctor(s, str(p, "doctorid"));
        if (doctor == null) {
            throw new HospitalServer.ServerError("1", "医生不存在");
        }
        LocalDate date;
        try {
            date = LocalDate.parse(str(p, "workdate"));
        } catch (DateTimeParseException e) {
            throw new HospitalServer.ServerError("1", "就诊日期有误");
        }
        LocalDate today = LocalDate.now();
        if (date.isBefore(today)) {
            throw new HospitalServer.ServerError("1", "不能挂已过去日期的号");
        }
        if (regType == 1 && !date.equals(today)) {
            throw new HospitalServer.ServerError("1", "当日挂号只能挂今天的号");
        }
        if (date.isAfter(today.plusDays(7))) {
            throw new HospitalServer.ServerError("1", "只能预约7天内的号源");
        }
        String workType = str(p, "worktype");
        JsonObject schedule = null;
        for (JsonObject sc : rows(doctor.getAsJsonArray("schedules"))) {
            if (sc.get("week").getAsInt() == date.getDayOfWeek().getValue() && text(sc, "worktype").equals(workType)) {
                schedule = sc;
            }
        }
        if (schedule == null) {
            throw new HospitalServer.ServerError("1", "该医生当日该时段不出诊");
        }
        JsonObject slots = find(s.table("timeslots"), "worktype", workType);
        JsonArray periods = slots.getAsJsonArray("periods");
        if (!periods.contains(new JsonPrimitive(str(p, "regtime")))) {
            throw new HospitalServer.ServerError("1", "就诊时段有误");
        }
        int places = (schedule.get("sumofreg").getAsInt() + periods.size() - 1) / periods.size();
        List<JsonObject> taken = select(s.table("registrations"), r -> r.get("status").getAsInt() != 1
                && text(r, "doctorid").equals(text(doctor, "doctorid")) && text(r, "regdate").equals(date.toString())
                && text(r, "worktype").equals(workType));
        if (select(toArray(taken), r -> text(r, "regtime").equals(str(p, "regtime"))).size() >= places) {
            throw new HospitalServer.ServerError("1", "该时段号源已约满，请选择其他时段");
        }
        if (!select(toArray(taken), r -> text(r, "riid").equals(riid)).isEmpty()) {
            throw new HospitalServer.ServerError("1", "该就诊人已挂该医生同一时段的号");
        }
        String cardNo = str(p, "cardno");
        if (!cardNo.isEmpty()) {
            JsonObject card = find(s.table("cards"), "cardno", cardNo);
            if (card == null || !text(card, "riid").equals(riid)
                    || !text(card, "hospitalcode").equals(text(doctor, "hospitalcode"))) {
                throw new HospitalServer.ServerError("1", "该卡不是本院就诊人的卡");
            }
        }
        return doctor;
    }

    /** A registration of the signed-in account, by one of its keys. */
    private static JsonObject registrationBy(HospitalServer s, JsonObject user, String key, String value) {
        List<JsonObject> found = select(s.table("registrations"), r -> !value.isEmpty()
                && text(r, key).equals(value) && text(r, "uid").equals(text(user, "uid")));
        return found.isEmpty() ? null : found.get(0);
    }

    /** A registration under the keys of the app's registration entity (lists, take-number, reviews). */
    private static JsonObject view(HospitalServer s, JsonObject r) {
        JsonObject d = doctor(s, text(r, "doctorid"));
        JsonObject h = hospital(s, text(d, "hospitalcode"));
        JsonObject member = find(s.table("members"), "riid", text(r, "riid"));
        JsonObject slots = find(s.table("timeslots"), "worktype", text(r, "worktype"));
        String week = WEEKDAYS[LocalDate.parse(text(r, "regdate")).getDayOfWeek().getValue() - 1];
        JsonObject v = new JsonObject();
        v.addProperty("reghistoryid", text(r, "reghistoryid"));
        v.addProperty("reserveid", text(r, "reserveid"));
        v.addProperty("orderno", text(r, "orderno"));
        v.addProperty("password", text(r, "password"));
        v.addProperty("mid", text(r, "uid"));
        v.addProperty("riid", r.get("riid").getAsInt());
        v.addProperty("realname", member != null ? text(member, "realname") : "");
        v.addProperty("doctorid", doctorNo(d));
        v.addProperty("doctorname", text(d, "doctorname"));
        v.addProperty("doctorrank", text(d, "doctorrank"));
        v.addProperty("doctorphoto", Routes.abs(text(d, "doctorphoto")));
        v.addProperty("doctorspecialty", text(d, "doctorspecialty"));
        v.addProperty("isexpert", text(d, "isexpert"));
        v.addProperty("hospitalid", text(h, "id"));
        v.addProperty("hospitalname", text(h, "hospitalname"));
        v.addProperty("departmentname", departmentName(s, d));
        v.addProperty("treatmentnotice", text(h, "treatmentnotice"));
        v.addProperty("regdate", text(r, "regdate"));
        v.addProperty("regtime", regTime(s, r));
        v.addProperty("regweek", week);
        v.addProperty("weekday", week);
        v.addProperty("regtype", r.get("regtype").getAsInt());
        v.addProperty("status", r.get("status").getAsInt());
        v.addProperty("isreviewed", r.get("isreviewed").getAsInt());
        v.addProperty("queueno", text(r, "queueno"));
        v.addProperty("lineno", text(r, "lineno"));
        v.addProperty("frontpeople", r.get("status").getAsInt() == 4 ? String.valueOf(ahead(s, r)) : "");
        v.addProperty("cantaketime", text(slots, "cantaketime"));
        v.addProperty("endtaketime", text(slots, "endtaketime"));
        v.addProperty("registerfee", text(d, "registerfee"));
        v.addProperty("bsregisterfee", text(d, "registerfee"));
        v.addProperty("bsclinicfee", text(d, "clinicfee"));
        v.addProperty("bsexpertfee", text(d, "expertfee"));
        v.addProperty("cardno", text(r, "cardno"));
        v.addProperty("cardtype", text(r, "cardtype"));
        v.addProperty("countofreview", select(s.table("doctorreviews"), x -> text(x, "doctorid").equals(text(d, "doctorid"))).size());
        v.addProperty("countofreghistory", select(s.table("registrations"), x -> text(x, "doctorid").equals(text(d, "doctorid"))).size());
        v.addProperty("countofcollection", 0);
        return v;
    }

    /** The patients still waiting before a registration that has taken a number. */
    private static int ahead(HospitalServer s, JsonObject r) {
        int mine = (int) number(text(r, "lineno"));
        return select(s.table("registrations"), q -> q.get("status").getAsInt() == 4
                && text(q, "doctorid").equals(text(r, "doctorid")) && text(q, "regdate").equals(text(r, "regdate"))
                && text(q, "worktype").equals(text(r, "worktype")) && number(text(q, "lineno")) < mine).size();
    }

    /** A paid registration under the keys of the app's order detail (TodayOrderDetailActivity). */
    private static JsonObject orderDetail(HospitalServer s, JsonObject r) {
        JsonObject d = doctor(s, text(r, "doctorid"));
        JsonObject h = hospital(s, text(d, "hospitalcode"));
        JsonObject member = find(s.table("members"), "riid", text(r, "riid"));
        JsonObject o = new JsonObject();
        o.addProperty("orderNo", text(r, "orderno"));
        o.addProperty("reserveId", text(r, "reserveid"));
        o.addProperty("queueNo", text(r, "queueno"));
        o.addProperty("realName", member != null ? text(member, "realname") : "");
        o.addProperty("doctorName", text(d, "doctorname"));
        o.addProperty("doctorRank", text(d, "doctorrank"));
        o.addProperty("doctorSpecialty", text(d, "doctorspecialty"));
        o.addProperty("dotcorPhoto", Routes.abs(text(d, "doctorphoto")));
        o.addProperty("hospitalName", text(h, "hospitalname"));
        o.addProperty("hospitalDeptName", departmentName(s, d));
        o.addProperty("regDate", text(r, "regdate"));
        o.addProperty("regTime", regTime(s, r));
        o.addProperty("hospitalNotice", text(h, "hospitalnotice"));
        o.addProperty("doctorNotice", text(h, "treatmentnotice"));
        o.addProperty("totalFee", text(d, "registerfee"));
        return o;
    }

    private static String regTime(HospitalServer s, JsonObject r) {
        JsonObject slots = find(s.table("timeslots"), "worktype", text(r, "worktype"));
        return (slots != null ? text(slots, "name") : "") + text(r, "regtime");
    }

    // ---- 支付

    /** A third-party pay order waiting for its payment. */
    private static JsonObject payOrder(HospitalServer s, Map<String, String> p, String biz, String payType, BigDecimal fee) {
        JsonArray table = s.table("regpayorders");
        long id = nextId(table, "id", 0);
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("orderno", biz + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%06d", id));
        order.addProperty("uid", str(p, "uid"));
        order.addProperty("riid", str(p, "riid"));
        order.addProperty("paytype", payType);
        order.addProperty("fee", fee.toPlainString());
        order.addProperty("status", 0);
        order.addProperty("createtime", LocalDateTime.now().format(TIME));
        table.add(order);
        return order;
    }

    /** A pay order of the signed-in account, by its number. */
    private static JsonObject ownPayOrder(HospitalServer s, Map<String, String> p, String orderNo)
            throws HospitalServer.ServerError {
        JsonObject order = find(s.table("regpayorders"), "orderno", orderNo);
        if (order == null || !text(order, "uid").equals(text(account(s, p), "uid"))) {
            throw new HospitalServer.ServerError("1", "订单不存在");
        }
        return order;
    }

    /** A payment service's notice: the pay order whose column holds the notice's parameter is settled. */
    private static void noticeRoute(HospitalServer s, String url, String column, String param) {
        s.route(url, p -> {
            JsonObject order = find(s.table("regpayorders"), column, str(p, param));
            if (order == null) {
                throw new HospitalServer.ServerError("1", "订单不存在");
            }
            settle(s, order);
            return null;
        });
    }

    /**
     * Marks a pay order paid and does what it pays for: a registration order (with its request) books
     * the registration from that request, paid, under the order's number; a fee order marks its
     * registration paid.
     */
    private static void settle(HospitalServer s, JsonObject order) throws HospitalServer.ServerError {
        if (order.get("status").getAsInt() == 1) {
            return;
        }
        int payType = (int) number(text(order, "paytype"));
        if (order.has("request")) {
            Map<String, String> p = new HashMap<String, String>();
            for (Map.Entry<String, JsonElement> e : order.getAsJsonObject("request").entrySet()) {
                p.put(e.getKey(), e.getValue().getAsString());
            }
            // the request was kept without its ticket; the booking is checked as the account's own
            p.put("ticket", text(find(s.table("users"), "uid", text(order, "uid")), "token"));
            JsonObject r = book(s, p, (int) number(str(p, "registrationtype")), 4, payType);
            r.addProperty("orderno", text(order, "orderno"));
        } else {
            JsonObject r = find(s.table("registrations"), "reghistoryid", text(order, "reghistoryid"));
            if (r != null) {
                r.addProperty("paystatus", 4);
                r.addProperty("paytype", payType);
            }
        }
        order.addProperty("status", 1);
    }

    /** The order string handed to the pay SDK: Alipay's key=value form, or WeChat's PayReq fields as JSON. */
    private static String payString(JsonObject order, String subject) {
        String no = text(order, "orderno");
        if ("3".equals(text(order, "paytype"))) {
            JsonObject req = new JsonObject();
            req.addProperty("appid", AppConfig.wechatPayAppId);
            req.addProperty("partnerid", "1480012345");
            order.addProperty("prepayid", "wx" + md5(no).substring(0, 28));
            req.addProperty("prepayid", text(order, "prepayid"));
            req.addProperty("noncestr", md5(no + "nonce").substring(0, 16));
            req.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            req.addProperty("package", "Sign=WXPay");
            req.addProperty("sign", md5(req.toString()).toUpperCase());
            return req.toString();
        }
        String content = "app_id=2016091800543210&method=alipay.trade.app.pay&charset=utf-8&out_trade_no=" + no
                + "&subject=" + subject + "&total_amount=" + text(order, "fee");
        return content + "&sign=" + md5(content);
    }

    private static JsonObject requestOf(Map<String, String> p) {
        JsonObject request = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!"ticket".equals(e.getKey())) {
                request.addProperty(e.getKey(), e.getValue());
            }
        }
        return request;
    }

    private static JsonObject balanceOf(HospitalServer s, String cardNo, String hospitalCode) {
        return find(toArray(select(s.table("balances"), b -> text(b, "hospitalcode").equals(hospitalCode))), "cardno", cardNo);
    }

    /** The signed third-party order the pay screens hand to Alipay or WeChat. */
    private static JsonObject signReply(JsonObject order) {
        JsonObject data = new JsonObject();
        data.addProperty("signresult", "0");
        data.addProperty("orderNo", text(order, "orderno"));
        data.addProperty("payString", payString(order, "挂号费"));
        return data;
    }

    private static BigDecimal money(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- 医生 / 医院 / 卡

    /** A doctor by its id ("D1001") or by the number the app carries for it (1001). */
    static JsonObject doctor(HospitalServer s, String id) {
        for (JsonObject d : rows(s.table("doctors"))) {
            if (!id.isEmpty() && (text(d, "doctorid").equals(id) || doctorNo(d).equals(id))) {
                return d;
            }
        }
        return null;
    }

    static String doctorNo(JsonObject d) {
        return d == null ? "" : text(d, "doctorid").replaceAll("[^0-9]", "");
    }

    private static JsonObject hospital(HospitalServer s, String code) {
        JsonObject h = find(s.table("hospitals"), "hospitalcode", code);
        return h != null ? h : new JsonObject();
    }

    private static String departmentName(HospitalServer s, JsonObject d) {
        JsonObject dept = find(s.table("departments"), "id", text(d, "departmentid"));
        return dept != null ? text(dept, "name") : "";
    }

    private static boolean isMemberOf(HospitalServer s, String riid, String uid) {
        JsonObject member = find(s.table("members"), "riid", riid);
        return member != null && text(member, "uid").equals(uid);
    }

    private static JsonObject cardView(HospitalServer s, JsonObject c) {
        JsonObject card = out(c);
        JsonObject h = hospital(s, text(c, "hospitalcode"));
        JsonObject area = find(s.table("areas"), "id", text(h, "cityid"));
        card.addProperty("hospitalname", text(h, "hospitalname"));
        card.addProperty("area", text(h, "cityid"));
        card.addProperty("areaname", area != null ? text(area, "name") : "");
        card.addProperty("medicalnum", text(c, "cardno"));
        return card;
    }

    // ---- 通用

    /** Dates seeded rows by their "dayoffset" from today, so the data stays current. */
    private static void datesFromToday(JsonArray table, String key, String suffix) {
        if (table == null) {
            return;
        }
        for (JsonObject row : rows(table)) {
            if (row.has("dayoffset")) {
                row.addProperty(key, LocalDate.now().plusDays(row.get("dayoffset").getAsLong()) + suffix);
                row.remove("dayoffset");
            }
        }
    }
}
