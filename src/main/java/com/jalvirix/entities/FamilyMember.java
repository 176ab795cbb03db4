/*
 * Describes one family member of the user. Gson fills it from server JSON and xUtils stores it in
 * a local Family table. Each field carries a JSON key and a column name, and these often differ,
 * so a value is read under one name and saved under another. The constructors offer a short form,
 * a contact form and two full forms. rowId is the local key, and only the last full constructor
 * sets it.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "Family")
public class FamilyMember implements Serializable {

    /**
     * 成员ID
     */
    @SerializedName("userID")
    @Column(column = "userID")
    public int userId;
    /**
     * 家庭成员ID
     */
    @SerializedName("riid")
    @Column(column = "familyid")
    public int familyId;
    /**
     * 真实姓名
     */
    @SerializedName("realname")
    @Column(column = "name")
    public String name;
    /**
     * 呢称
     */
    @SerializedName("nickName")
    @Column(column = "nickName")
    public String nickName;
    /**
     * 电话
     */
    @SerializedName("mobile")
    @Column(column = "mobile")
    public String mobile;
    /**
     * 卡号
     */
    @SerializedName("cid")
    @Column(column = "cid")
    public String cid;
    /**
     * An int flag read from key isregbyself and stored under the same name; no value is checked
     * here.
     */
    @SerializedName("isregbyself")
    @Column(column = "isregbyself")
    public int isRegisteredBySelf;
    /**
     * 关系
     */
    @SerializedName("relation")
    @Column(column = "relation")
    public String relation;

    /**
     * A String kept beside relation. Every constructor that takes relation also takes this, so the
     * two are set together.
     */
    @SerializedName("relationFlag")
    @Column(column = "relationflag")
    public String relationFlag;
    /**
     * 医保类型
     */
    @SerializedName("insuranceid")
    @Column(column = "insuranceid")
    public String insuranceId;
    /**
     * 就诊卡类型
     */
    @SerializedName("medicalcardlist")
    @Column(column = "medicalcardlist")
    public String medicalCardList;
    /**
     * 性别
     */
    @SerializedName("gender")
    @Column(column = "gender")
    public String gender;
    /**
     * 出生日期
     */
    @SerializedName("birthday")
    @Column(column = "birthday")
    public String birthday;
    /**
     * 头像url
     */
    @SerializedName("photo")
    @Column(column = "headshoturl")
    public String headShotUrl;
    /**
     * 信息完善度
     */
    @SerializedName("infoCompletion")
    @Column(column = "infocompletion")
    public String infoCompletion;
    /**
     * 注册时间
     */
    @SerializedName("createtime")
    @Column(column = "createtime")
    public String createTime;
    /**
     * 年龄
     */
    @SerializedName("age")
    @Column(column = "age")
    public String age;
    /**
     * 血型
     */
    @SerializedName("blood_type")
    @Column(column = "blood_type")
    public String bloodType;
    /**
     * 身高
     */
    @SerializedName("height")
    @Column(column = "height")
    public String height;
    /**
     * 体重
     */
    @SerializedName("weight")
    @Column(column = "weight")
    public String weight;
    /**
     * JSON key isauth lands in column isrealname, so renaming either side touches only its own
     * annotation.
     */
    @SerializedName("isauth")
    @Column(column = "isrealname")
    public int isRealName;// 是否已实名认证
    @SerializedName("isbindedcard")
    @Column(column = "isbindedcard")
    public int isBindedCard;// 是否已绑定就诊卡

    /**
     * 本地数据库id
     */
    @Id(column = "id")
    public int rowId;

    /**
     * Every String starts null and every int starts 0, rowId included.
     */
    public FamilyMember() {
    }

    /**
     * Short form for a member identified by relation; familyId, rowId and all flags stay 0.
     */
    public FamilyMember(int userId, String name, String relation, String relationFlag, String cid) {
        this.userId = userId;
        this.name = name;
        this.relation = relation;
        this.relationFlag = relationFlag;
        this.cid = cid;
    }

    /**
     * Contact form without the relation fields, so relation and relationFlag stay null.
     */
    public FamilyMember(int userId, int familyId, String name, String nickName, String mobile, String cid) {
        this.userId = userId;
        this.familyId = familyId;
        this.name = name;
        this.nickName = nickName;
        this.mobile = mobile;
        this.cid = cid;
    }

    /**
     * Full form without rowId. userId comes first and familyId second, while the rowId constructor
     * starts with familyId and rowId and moves userId near the end.
     */
    public FamilyMember(int userId, int familyId, String name, String nickName, String mobile, String cid, int isRegisteredBySelf,
                        String relation, String relationFlag, String insuranceId, String medicalCardList, String gender, String birthday,
                        String headShotUrl, String infoCompletion, String createTime, String age, String bloodType, String height, String weight, int isRealName, int isBindedCard) {
        this.userId = userId;
        this.familyId = familyId;
        this.name = name;
        this.nickName = nickName;
        this.mobile = mobile;
        this.cid = cid;
        this.isRegisteredBySelf = isRegisteredBySelf;
        this.relation = relation;
        this.relationFlag = relationFlag;
        this.insuranceId = insuranceId;
        this.medicalCardList = medicalCardList;
        this.gender = gender;
        this.birthday = birthday;
        this.headShotUrl = headShotUrl;
        this.infoCompletion = infoCompletion;
        this.createTime = createTime;
        this.age = age;
        this.bloodType = bloodType;
        this.height = height;
        this.weight = weight;
        this.isRealName = isRealName;
        this.isBindedCard = isBindedCard;
    }

    /**
     * 含本地数据库id的构造
     */
    public FamilyMember(int familyId, int rowId, String name, String nickName, String mobile, String cid, int isRegisteredBySelf,
                        String relation, String relationFlag, String insuranceId, String medicalCardList, String gender, String birthday,
                        String headShotUrl, String infoCompletion, String createTime, String age, String bloodType, String height, String weight, int userId, int isRealName, int isBindedCard) {
        // Here the first int is familyId and the second is rowId. A caller switching between the
        // two full constructors must reorder its arguments, because the lists differ by rowId and
        // by where userId sits.
        this.familyId = familyId;
        this.rowId = rowId;
        this.name = name;
        this.nickName = nickName;
        this.mobile = mobile;
        this.cid = cid;
        this.isRegisteredBySelf = isRegisteredBySelf;
        this.relation = relation;
        this.relationFlag = relationFlag;
        this.insuranceId = insuranceId;
        this.medicalCardList = medicalCardList;
        this.gender = gender;
        this.birthday = birthday;
        this.headShotUrl = headShotUrl;
        this.infoCompletion = infoCompletion;
        this.createTime = createTime;
        this.age = age;
        this.bloodType = bloodType;
        this.height = height;
        this.weight = weight;
        this.userId = userId;
        this.isRealName = isRealName;
        this.isBindedCard = isBindedCard;
    }

    /**
     * Labels mostly follow column or JSON names, with familyId shown as fid and rowId shown as id.
     */
    @Override
    public String toString() {
        return "Family{" +
                "fid=" + familyId +
                ", id=" + rowId +
                ", name='" + name + '\'' +
                ", nickName='" + nickName + '\'' +
                ", mobile='" + mobile + '\'' +
                ", cid='" + cid + '\'' +
                ", isregbyself=" + isRegisteredBySelf +
                ", relation='" + relation + '\'' +
                ", relationFlag='" + relationFlag + '\'' +
                ", insuranceid='" + insuranceId + '\'' +
                ", medicalcardlist='" + medicalCardList + '\'' +
                ", gender='" + gender + '\'' +
                ", birthday='" + birthday + '\'' +
                ", headshoturl='" + headShotUrl + '\'' +
                ", infoCompletion='" + infoCompletion + '\'' +
                ", createtime='" + createTime + '\'' +
                ", age='" + age + '\'' +
                ", blood_type='" + bloodType + '\'' +
                ", height='" + height + '\'' +
                ", weight='" + weight + '\'' +
                ", userID=" + userId +
                ", isrealname=" + isRealName +
                '}';
    }

}
