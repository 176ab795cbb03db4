/*
 * Holds a Weibo user's profile as plain string fields with getters and setters, and builds new
 * instances from key-value maps. fromFullMap copies the screen name, the VIP flags, gender, avatar
 * URL, city and province. fromBasicMap copies only the screen name, avatar URL and location,
 * storing location as the city, and it logs every pair it sees. Both return a new object and leave
 * the one they are called on unchanged.
 */
package com.jalvirix.common.utils;

import android.util.Log;

import java.util.Map;
import java.util.Set;

/**
 * 微博用户信息详情
 */
public class WeiboUser {

    /**
     * Every field is a String; values taken from the maps are stored via toString(), so numbers
     * and flags arrive as text.
     */
    private String uid;
    private String name;
    private String profileImageUrl;
    private String description;
    private String province;
    private String city;
    private String gender;
    private String screenName;
    private String vip;
    private String followersCount;
    private String isYellowVip;
    private String remark;
    private String url;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(String followersCount) {
        this.followersCount = followersCount;
    }

    public String getIsYellowVip() {
        return isYellowVip;
    }

    public void setIsYellowVip(String isYellowVip) {
        this.isYellowVip = isYellowVip;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Calls toString() on every value before checking the key, so a null value throws
     * NullPointerException even for keys that are not copied. Unmatched keys are skipped, and uid,
     * name, description, followersCount, remark and url stay null.
     */
    public WeiboUser fromFullMap(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        Set<String> set = map.keySet();
        WeiboUser weiboUser = new WeiboUser();
        for (String key : set) {
            sb.append(key + "=" + map.get(key).toString() + "\r\n");
            if (key.equals("screen_name")) {
                weiboUser.setScreenName(map.get(key).toString());
            } else if (key.equals("vip")) {
                weiboUser.setVip(map.get(key).toString());
            } else if (key.equals("gender")) {
                weiboUser.setGender(map.get(key).toString());
            } else if (key.equals("profile_image_url")) {
                weiboUser.setProfileImageUrl(map.get(key).toString());
            } else if (key.equals("city")) {
                weiboUser.setCity(map.get(key).toString());
            } else if (key.equals("province")) {
                weiboUser.setProvince(map.get(key).toString());
            } else if (key.equals("is_yellow_vip")) {
                weiboUser.setIsYellowVip(map.get(key).toString());
            }
        }
        return weiboUser;
    }

    /**
     * Walks the map the same way as fromFullMap but with a smaller key set. The "location" entry
     * goes through setCity, so getCity returns the whole location text.
     */
    public WeiboUser fromBasicMap(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        Set<String> set = map.keySet();
        WeiboUser weiboUser = new WeiboUser();
        for (String key : set) {
            sb.append(key + "=" + map.get(key).toString() + "\r\n");
            if (key.equals("screen_name")) {
                weiboUser.setScreenName(map.get(key).toString());
            } else if (key.equals("profile_image_url")) {
                weiboUser.setProfileImageUrl(map.get(key).toString());
            } else if (key.equals("location")) {
                weiboUser.setCity(map.get(key).toString());
            }
        }
        // Logs all key=value pairs, one per line, under the icon tag before returning.
        Log.d("icon", "新浪获取的数据为　　：　" + sb.toString());
        return weiboUser;
    }
}
