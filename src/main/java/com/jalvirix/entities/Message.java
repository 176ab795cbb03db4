/*
 * Stores one pushed message in the "Message" table: the user uid, device number, content, state,
 * send status and times, plus the mriid and riid links. It repeats the message half of InfoMessage
 * but without mraid, mtype or the article fields. The ten-argument constructor sets every column
 * and toString prints them all.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 消息
 */
@Table(name = "Message")
public class Message extends BaseEntity {
    @Column(column = "mid")
    public int mid;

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

    @Column(column = "mriid")
    public int mriid;

    @Column(column = "riid")
    public int riid;


    public Message() {

    }

    /**
     * sendtime is a long while createtime is a String, so one is numeric time and the other is
     * kept as text. sendstate is a String as well, so compare it as text, not as a number.
     */
    public Message(int mid, int uid, String devicenum, String msgcontent, int state, long sendtime, String sendstate, String createtime, int mriid,int riid) {
        this.mid = mid;
        this.uid = uid;
        this.devicenum = devicenum;
        this.msgcontent = msgcontent;
        this.state = state;
        this.sendtime = sendtime;
        this.sendstate = sendstate;
        this.createtime = createtime;
        this.mriid=mriid;
        this.riid=riid;
    }

    @Override
    public String toString() {
        return "Message{" +
                "mid=" + mid +
                ", uid=" + uid +
                ", devicenum='" + devicenum + '\'' +
                ", msgcontent='" + msgcontent + '\'' +
                ", state=" + state +
                ", sendtime=" + sendtime +
                ", sendstate='" + sendstate + '\'' +
                ", createtime='" + createtime + '\'' +
                ", mriid=" + mriid +
                ", riid=" + riid +
                '}';
    }
}
