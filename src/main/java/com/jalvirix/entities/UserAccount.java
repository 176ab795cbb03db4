/*
 * Stores a user account in the xUtils table UserEntity: identifiers, password, token, device
 * number, profile fields and invite data. Fields are public, and most also have getters and
 * setters that only copy the field, so both styles reach the same value. The constructor fills the
 * server-side values and leaves rowId, headShotUrlLocal and status at their defaults.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "UserEntity")
public class UserAccount {

    /**
     * The local key. It stays 0 until it is set, and the constructor never takes it.
     */
    @Id(column = "id")
    public int rowId;
    @Column(column = "uid")
    public String uid;
    @Column(column = "password")
    public String password;
    @Column(column = "token")
    public String token;
    @Column(column = "devicenum")
    public String deviceNum;
    @Column(column = "mobile")
    public String mobile;
    @Column(column = "nickname")
    public String nickname;
    @Column(column = "headshoturl")
    public String headShotUrl;
    /**
     * Local counterpart to headShotUrl, set only through its field or setter.
     */
    @Column(column = "headshoturlLocal")
    public String headShotUrlLocal;
    @Column(column = "state")
    public int state;
    /**
     * The column is spelled isrecommende, and queries must use that exact string.
     */
    @Column(column = "isrecommende")
    public String isRecommended;// 是否已填写邀请码
    @Column(column = "recommendedcode")
    public String recommendedCode;// 邀请码
    /**
     * The column is spelled recommendeurl, unlike the field name.
     */
    @Column(column = "recommendeurl")
    public String recommendUrl;// 邀请链接
    /**
     * state and status are separate int columns. Only state has accessors, so status is reached
     * through the field.
     */
    @Column(column = "status")
    public int status;

    public UserAccount() {
    }

    /**
     * Parameters follow the field order, but headShotUrlLocal, rowId and status are skipped.
     */
    public UserAccount(String uid, String password, String token, String deviceNum, String mobile, String nickname, String headShotUrl, int state, String isRecommended, String recommendedCode, String recommendUrl) {
        this.uid = uid;
        this.password = password;
        this.token = token;
        this.deviceNum = deviceNum;
        this.mobile = mobile;
        this.nickname = nickname;
        this.headShotUrl = headShotUrl;
        this.state = state;
        this.isRecommended = isRecommended;
        this.recommendedCode = recommendedCode;
        this.recommendUrl = recommendUrl;
    }

    /**
     * Each accessor below only copies to or from one field; none of them validates or converts.
     */
    public void setIsRecommended(String isRecommended) {
        this.isRecommended = isRecommended;
    }

    public String getIsRecommended() {
        return isRecommended;
    }

    public void setRecommendedCode(String recommendedCode) {
        this.recommendedCode = recommendedCode;
    }

    public String getRecommendedCode() {
        return recommendedCode;
    }

    public void setRecommendUrl(String recommendUrl) {
        this.recommendUrl = recommendUrl;
    }

    public String getRecommendUrl() {
        return recommendUrl;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getRowId() {
        return rowId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }

    public String getDeviceNum() {
        return deviceNum;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile() {
        return mobile;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setHeadShotUrl(String headShotUrl) {
        this.headShotUrl = headShotUrl;
    }

    public String getHeadShotUrl() {
        return headShotUrl;
    }


    public void setHeadShotUrlLocal(String headShotUrlLocal) {
        this.headShotUrlLocal = headShotUrlLocal;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getHeadShotUrlLocal() {
        return headShotUrlLocal;
    }

    /**
     * Lists every column except status, labelled by column names, with the table name UserEntity
     * as the prefix.
     */
    @Override
    public String toString() {
        return "UserEntity{" +
                "id=" + rowId +
                ", uid='" + uid + '\'' +
                ", password='" + password + '\'' +
                ", token='" + token + '\'' +
                ", devicenum='" + deviceNum + '\'' +
                ", mobile='" + mobile + '\'' +
                ", nickname='" + nickname + '\'' +
                ", headshoturl='" + headShotUrl + '\'' +
                ", headshoturlLocal='" + headShotUrlLocal + '\'' +
                ", state=" + state +
                ", isrecommende='" + isRecommended + '\'' +
                ", recommendedcode='" + recommendedCode + '\'' +
                ", recommendeurl='" + recommendUrl + '\'' +
                '}';
    }

}
