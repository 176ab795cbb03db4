/*
 * Holds one review filled by Gson from JSON; it has no table mapping and implements Serializable
 * so it can be written with Java serialization. The JSON disease key fills symptom, createtime
 * fills date as text, and a missing isanonymous key leaves 0.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Comment extends BaseEntity implements Serializable {

    @SerializedName("headshoturl")
    public String headshoturl;
    @SerializedName("content")
    public String content;
    @SerializedName("realname")
    public String realname;
    @SerializedName("uservicevaluation")
    public String uservicevaluation;
    // 疾病名称
    @SerializedName("disease")
    public String symptom;
    @SerializedName("utreatmentevaluation")
    public String utreatmentevaluation;
    @SerializedName("userevaluation")
    public String userevaluation;
    @SerializedName("isanonymous")
    public int isanonymous;
    @SerializedName("createtime")
    public String date;

}
