/*
 * Part of the stand-in for the hospital's server (see HospitalServer): the paths of accounts: registration, password reset, settings, profile, feedback.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.utils.AesCipher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static server.Routes.account;
import static server.Routes.find;
import static server.Routes.md5;
import static server.Routes.rows;
import static server.Routes.select;
import static server.Routes.str;
import static server.Routes.text;

final class AccountRoutes {

    /** An SMS code is good for ten minutes. */
    private static final long CODE_LIFE = 10 * 60 * 1000L;

    private static final Random RANDOM = new Random();

    private AccountRoutes() {
    }

    static void register(final HospitalServer s) {
        // ---- 注册
        s.route(ApiUrls.getRegisterCodeUrl, p -> {
            String mobile = encryptedMobile(p, "mobile");
            if (find(s.table("users"), "mobile", mobile) != null) {
                throw new HospitalServer.ServerError("1", "该手机号已注册，请直接登录");
            }
            return sendCode(s, mobile, "register");
        });

        s.route(ApiUrls.registerUrl, p -> {
            String mobile = str(p, "mobile");
            if (find(s.table("users"), "mobile", mobile) != null) {
                throw new HospitalServer.ServerError("1", "该手机号已注册，请直接登录");
            }
            checkCode(s, mobile, "register", str(p, "identifycode"));
            String recommended = str(p, "recommendednumber");
            if (!recommended.isEmpty() && find(s.table("users"), "recommend_number", recommended) == null) {
                throw new HospitalServer.ServerError("1", "推荐码不存在");
            }
            useCode(s, mobile, "register");
            int uid = 10000;
            for (JsonObject u : rows(s.table("users"))) {
                uid = Math.max(uid, u.get("uid").getAsInt());
            }
            JsonObject user = new JsonObject();
            user.addProperty("uid", String.valueOf(uid + 1));
            user.addProperty("mobile", mobile);
            user.addProperty("pwd", str(p, "pwd"));
            user.addProperty("token", Long.toHexString(RANDOM.nextLong()));
            user.addProperty("devicenum", "D" + System.currentTimeMillis());
            user.addProperty("nickname", mobile.substring(0, 3) + "****" + mobile.substring(7));
            user.addProperty("headshoturl", "/static/head/icon.png");
            user.addProperty("is_recommend", "0");
            user.addProperty("recommend_number", "");
            user.addProperty("recommend_qr_code_url", "");
            user.addProperty("recommendedby", recommended);
            s.table("users").add(user);
            return reply(user);
        });

        // ---- 找回密码：验证码 -> (实名) -> 新密码
        s.route(ApiUrls.getFindPwdCodeUrl, p -> {
            String mobile = encryptedMobile(p, "mobile");
            if (find(s.table("users"), "mobile", mobile) == null) {
                throw new HospitalServer.ServerError("10002", "该手机号未注册，请先注册");
            }
            return sendCode(s, mobile, "findpwd");
        });

        // 1: the account has no verified member of its own, so the new password follows at once
        s.route(ApiUrls.validateMobileInfoUrl, p -> {
            JsonObject user = registered(s, str(p, "mobile"));
            checkCode(s, str(p, "mobile"), "findpwd", str(p, "identifycode"));
            return new JsonPrimitive(self(s, user) == null ? "1" : "0");
        });

        s.route(ApiUrls.validateRelativeInfoUrl, p -> {
            JsonObject user = registered(s, str(p, "mobile"));
            checkCode(s, str(p, "mobile"), "findpwd", str(p, "identifycode"));
            JsonObject self = self(s, user);
            if (self != null && !text(self, "realname").equals(str(p, "realName"))) {
                throw new HospitalServer.ServerError("1", "姓名与实名信息不符");
            }
            return JsonNull.INSTANCE;
        });

        s.route(ApiUrls.resetPwdUrl, p -> {
            JsonObject user = registered(s, str(p, "mobile"));
            checkCode(s, str(p, "mobile"), "findpwd", str(p, "identifycode"));
            if (str(p, "newPwd").isEmpty()) {
                throw new HospitalServer.ServerError("1", "请输入新密码");
            }
            useCode(s, str(p, "mobile"), "findpwd");
            setPassword(user, str(p, "newPwd"));
            return JsonNull.INSTANCE;
        });

        // ---- 登录后的账号设置
        s.route(ApiUrls.logoutUrl, p -> {
            account(s, p).addProperty("devicenum", "");
            return JsonNull.INSTANCE;
        });

        s.route(ApiUrls.updateUserInfoUrl, p -> {
            JsonObject user = account(s, p);
            if (!digest(user).equalsIgnoreCase(str(p, "pwd"))) {
                throw new HospitalServer.ServerError("1", "原密码错误");
            }
            setPassword(user, str(p, "newpwd"));
            return JsonNull.INSTANCE;
        });

        s.route(ApiUrls.getUpdateMobileCodeUrl, p -> {
            account(s, p);
            String mobile = encryptedMobile(p, "newmobile");
            if (find(s.table("users"), "mobile", mobile) != null) {
                throw new HospitalServer.ServerError("1", "该手机号已注册");
            }
            return sendCode(s, mobile, "updatemobile");
        });

        s.route(ApiUrls.updateUserMobileUrl, p -> {
            JsonObject user = account(s, p);
            String mobile = str(p, "newmobile");
            if (!digest(user).equalsIgnoreCase(str(p, "pwd"))) {
                throw new HospitalServer.ServerError("1", "密码错误");
            }
            if (find(s.table("users"), "mobile", mobile) != null) {
                throw new HospitalServer.ServerError("1", "该手机号已注册");
            }
            checkCode(s, mobile, "updatemobile", str(p, "identifycode"));
            useCode(s, mobile, "updatemobile");
            user.addProperty("mobile", mobile);
            return JsonNull.INSTANCE;
        });

        s.route(ApiUrls.updateUserUrl, p -> {
            JsonObject user = account(s, p);
            String nickname = str(p, "nickname").trim();
            if (nickname.isEmpty() || nickname.length() > 16) {
                throw new HospitalServer.ServerError("1", "昵称应为1-16个字");
            }
            user.addProperty("nickname", nickname);
            return JsonNull.INSTANCE;
        });

        // ---- 意见反馈
        s.route(ApiUrls.FEEDBACK, p -> {
            String uid = text(account(s, p), "uid");
            String content = str(p, "feedback").trim();
            if (content.isEmpty() || content.length() > 500) {
                throw new HospitalServer.ServerError("1", "反馈内容应为1-500个字");
            }
            JsonObject feedback = new JsonObject();
            feedback.addProperty("id", s.table("feedbacks").size() + 1);
            feedback.addProperty("uid", uid);
            feedback.addProperty("content", content);
            feedback.addProperty("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            s.table("feedbacks").add(feedback);
            return JsonNull.INSTANCE;
        });
    }

    /** What login compares the request's md5 password with: a stored md5, else the md5 of the seeded password. */
    static String digest(JsonObject user) {
        return user.has("pwd") ? text(user, "pwd") : md5(text(user, "password"));
    }

    private static void setPassword(JsonObject user, String md5Password) {
        user.remove("password");
        user.addProperty("pwd", md5Password);
    }

    /** The account as login answers it, without its password. */
    private static JsonObject reply(JsonObject user) {
        JsonObject reply = Routes.out(user);
        reply.remove("pwd");
        reply.remove("password");
        reply.remove("recommendedby");
        return reply;
    }

    private static JsonObject registered(HospitalServer s, String mobile) throws HospitalServer.ServerError {
        JsonObject user = find(s.table("users"), "mobile", mobile);
        if (user == null) {
            throw new HospitalServer.ServerError("1", "该手机号未注册");
        }
        return user;
    }

    /** The account's own member once it is verified (本人, real name checked), else null. */
    private static JsonObject self(HospitalServer s, JsonObject user) {
        List<JsonObject> own = select(s.table("members"), m -> text(m, "uid").equals(text(user, "uid"))
                && "1".equals(text(m, "isregself")) && "1".equals(text(m, "isauth")));
        return own.isEmpty() ? null : own.get(0);
    }

    /** The mobile the app sent AES-encrypted (hex) under the given key. */
    private static String encryptedMobile(Map<String, String> p, String key) throws HospitalServer.ServerError {
        String mobile;
        try {
            mobile = AesCipher.decrypt(str(p, key), Routes.MOBILE_KEY);
        } catch (Exception e) {
            mobile = "";
        }
        if (mobile == null || !mobile.matches("^1[3-9]\\d{9}$")) {
            throw new HospitalServer.ServerError("1", "手机号错误，请重新输入");
        }
        return mobile;
    }

    /** "Sends" a new six-digit code: it is kept in the smscodes table, one per mobile and purpose. */
    private static JsonElement sendCode(HospitalServer s, String mobile, String purpose) {
        JsonObject sms = code(s, mobile, purpose);
        if (sms == null) {
            sms = new JsonObject();
            sms.addProperty("mobile", mobile);
            sms.addProperty("purpose", purpose);
            s.table("smscodes").add(sms);
        }
        sms.addProperty("code", String.format("%06d", RANDOM.nextInt(1000000)));
        sms.addProperty("sendtime", System.currentTimeMillis());
        return JsonNull.INSTANCE;
    }

    private static JsonObject code(HospitalServer s, String mobile, String purpose) {
        List<JsonObject> found = select(s.table("smscodes"),
                c -> text(c, "mobile").equals(mobile) && text(c, "purpose").equals(purpose));
        return found.isEmpty() ? null : found.get(0);
    }

    private static void checkCode(HospitalServer s, String mobile, String purpose, String given)
            throws HospitalServer.ServerError {
        JsonObject sms = code(s, mobile, purpose);
        if (sms == null || !text(sms, "code").equals(given)) {
            throw new HospitalServer.ServerError("1", "验证码错误，请重新输入");
        }
        if (System.currentTimeMillis() - sms.get("sendtime").getAsLong() > CODE_LIFE) {
            throw new HospitalServer.ServerError("1", "验证码已过期，请重新获取");
        }
    }

    /** A code serves once. */
    private static void useCode(HospitalServer s, String mobile, String purpose) {
        s.table("smscodes").remove(code(s, mobile, purpose));
    }
}
