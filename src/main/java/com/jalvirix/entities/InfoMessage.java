/*
 * Holds two kinds of record in the "ZiXun" table. The fields above the 消息体 marker describe a
 * pushed message; those below describe a published article with its counters and read flags. The
 * article constructor and toString cover only the article fields, so the message fields keep their
 * defaults there. Most fields map to columns of the same name, and mraid, mtype and isDelete also
 * take named JSON keys.
 */
package com.jalvirix.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 消息
 */
@Table(name = "ZiXun")
public class InfoMessage extends BaseEntity {
    @Column(column = "mid")
    public int mid;

    @SerializedName("mraid")
    @Column(column = "mraid")
    public int mraid;

    @Column(column = "uid")
    public int uid;

    @Column(column = "devicenum")
    public String devicenum;
    /**
     * 消息内容
     */
    @Column(column = "msgcontent")
    public String msgcontent;
    /**
     * 消息状态
     */
    @Column(column = "state")
    public int state;
    /**
     * 发送时间
     */
    @Column(column = "sendtime")
    public long sendtime;
    /**
     * 发送状态；1发送成功 2发送失败
     */
    @Column(column = "sendstate")
    public String sendstate;
    /**
     * 消息创建时间
     */
    @Column(column = "createtime")
    public String createtime;

    /**
     * Starts at -1, which is outside the listed type codes, so an instance never given an mtype
     * stays distinct from a news item (0). Because the class has a no-arg constructor, Gson runs
     * it and keeps this default when the JSON lacks "mtype".
     */
    @SerializedName("mtype")
    @Column(column = "mtype")
    public int mtype = -1;  //0 新闻 1预约 2 叫号  3 预约速览  4推广  5 自定义 99  消息  go :(1,2) 进入公众号  go:（5） ios:url android:url 跳转自定义url

    @Column(column = "mriid")
    public int mriid;

    @Column(column = "riid")
    public int riid;

    @Column(column = "cityinfo")
    public int cityinfo;

    /**
     * The JSON key is lower-case "isdelete" while the column is "isDelete". Both names refer to
     * this single flag.
     */
    @SerializedName("isdelete")
    @Column(column = "isDelete")
    public int isDelete;  //：0未删除  1 已删除

    @Column(column = "suspend")
    public int suspend;  //：0未置顶   1 置顶

    @Column(column = "category")
    public String category; //json


    /**
     * Kept as a long, like sendtime and bsPublishTime, while createtime is a String. Ordering by
     * these fields therefore compares numbers, not text.
     */
    @Column(column = "bsTime")
    public long bsTime;   //更新时间   作为时间快照

    @Column(column = "bsIsRead")
    public int bsIsRead;  //0  未读 1 已读


    @Column(column = "bsPublishTime")
    public long bsPublishTime; //发布时间


    /*以上为   消息体*/

    @Column(column = "zid")
    public String zid;

    @Column(column = "pkCmsCatalog")
    public String pkCmsCatalog; //栏目id

    @Column(column = "bsTitle")
    public String bsTitle; //标题

    @Column(column = "bsSubTitle")
    public String bsSubTitle; //副标题

    @Column(column = "bsPicUrl")
    public String bsPicUrl; //图片URL

    @Column(column = "bsAuthor")
    public String bsAuthor;  //作者

    @Column(column = "bsSource")
    public String bsSource;  //来源

    @Column(column = "bsDescription")
    public String bsDescription;  //简介

    @Column(column = "bsFileName")
    public String bsFileName;  //主体 声音 视频 HTML 路径

    /**
     * The counters below are Strings. Updating one means parse, add and write back; for example
     * "12" plus one like becomes "13". A null counter must be treated as absent before parsing.
     */
    @Column(column = "bsCountOfAgree")
    public String bsCountOfAgree;  //赞

    @Column(column = "bsCountOfCollection")
    public String bsCountOfCollection; //收藏

    @Column(column = "bsCountOfShare")
    public String bsCountOfShare; //分享

    @Column(column = "bsCountOfRead")
    public String bsCountOfRead; //阅读

    @Column(column = "bsIsAgreed")
    public String bsIsAgreed; //是否已点赞  0  false  1 ture

    @Column(column = "bsIsCollected")
    public String bsIsCollected; //是否已收藏  0 false 1 ture


    @Column(column = "type")
    public String type; //健康速递  ，饮食健康，医院新闻  医院公告



    /**
     * Leaves the article fields null and the numeric fields 0, except mtype, which starts at -1.
     */
    public InfoMessage() {

    }

    /**
     * Fills only the 16 article fields. mid, uid, mtype, the timestamps and the other message
     * fields keep their defaults, so objects built here carry only article data.
     */
    public InfoMessage(String zid, String pkCmsCatalog, String bsTitle, String bsSubTitle, String bsPicUrl, String bsAuthor, String bsSource, String bsDescription, String bsFileName, String bsCountOfAgree, String bsCountOfCollection, String bsCountOfShare, String bsCountOfRead, String bsIsAgreed, String bsIsCollected, String type) {

        this.zid = zid;
        this.pkCmsCatalog = pkCmsCatalog;
        this.bsTitle = bsTitle;
        this.bsSubTitle = bsSubTitle;
        this.bsPicUrl = bsPicUrl;
        this.bsAuthor = bsAuthor;
        this.bsSource = bsSource;
        this.bsDescription = bsDescription;
        this.bsFileName = bsFileName;
        this.bsCountOfAgree = bsCountOfAgree;
        this.bsCountOfCollection = bsCountOfCollection;
        this.bsCountOfShare = bsCountOfShare;
        this.bsCountOfRead = bsCountOfRead;
        this.bsIsAgreed = bsIsAgreed;
        this.bsIsCollected = bsIsCollected;
        this.type = type;
    }

    /**
     * Prints only the article fields, so a logged message-type instance shows nulls here and none
     * of its mid, mtype or msgcontent values.
     */
    @Override
    public String toString() {
        return "InfoMessage{" +
                "zid='" + zid + '\'' +
                ", pkCmsCatalog='" + pkCmsCatalog + '\'' +
                ", bsTitle='" + bsTitle + '\'' +
                ", bsSubTitle='" + bsSubTitle + '\'' +
                ", bsPicUrl='" + bsPicUrl + '\'' +
                ", bsAuthor='" + bsAuthor + '\'' +
                ", bsSource='" + bsSource + '\'' +
                ", bsDescription='" + bsDescription + '\'' +
                ", bsFileName='" + bsFileName + '\'' +
                ", bsCountOfAgree='" + bsCountOfAgree + '\'' +
                ", bsCountOfCollection='" + bsCountOfCollection + '\'' +
                ", bsCountOfShare='" + bsCountOfShare + '\'' +
                ", bsCountOfRead='" + bsCountOfRead + '\'' +
                ", bsIsAgreed='" + bsIsAgreed + '\'' +
                ", bsIsCollected='" + bsIsCollected + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
