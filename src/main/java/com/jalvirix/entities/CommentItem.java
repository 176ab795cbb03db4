package com.jalvirix.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 待点评的就诊记录，在页面之间以 Parcelable 传递，不入库
 */
public class CommentItem implements Parcelable {
    public String regHistoryId;   //挂号历史Id
    public String reserveId;      //医生预约时间段ID
    public int doctorId;
    public String hospitalName;
    public String departmentName;
    public String doctorName;
    public String doctorPhoto;
    public String doctorRank;
    public String realName;       //患者名字
    public String regTime;        //就诊日期和时间
    public String registerFee;

    public CommentItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any new field must be added to
     * both at the same position, or every later value shifts.
     */
    protected CommentItem(Parcel in) {
        regHistoryId = in.readString();
        reserveId = in.readString();
        doctorId = in.readInt();
        hospitalName = in.readString();
        departmentName = in.readString();
        doctorName = in.readString();
        doctorPhoto = in.readString();
        doctorRank = in.readString();
        realName = in.readString();
        regTime = in.readString();
        registerFee = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(regHistoryId);
        dest.writeString(reserveId);
        // The int sits between strings; its position must match the readInt in the constructor.
        dest.writeInt(doctorId);
        dest.writeString(hospitalName);
        dest.writeString(departmentName);
        dest.writeString(doctorName);
        dest.writeString(doctorPhoto);
        dest.writeString(doctorRank);
        dest.writeString(realName);
        dest.writeString(regTime);
        dest.writeString(registerFee);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parceled, hence 0.
        return 0;
    }

    /**
     * Parcelable requires this public static field named CREATOR to rebuild instances.
     */
    public static final Creator<CommentItem> CREATOR = new Creator<CommentItem>() {
        @Override
        public CommentItem createFromParcel(Parcel in) {
            return new CommentItem(in);
        }

        @Override
        public CommentItem[] newArray(int size) {
            return new CommentItem[size];
        }
    };
}
