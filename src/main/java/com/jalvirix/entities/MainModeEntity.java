/*
 * Describes one function entry configured for a client and hospital. It is read from JSON through
 * mostly bs-prefixed keys and passed between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor move the seven String fields in one fixed order, and CREATOR is what
 * Android uses to rebuild instances from a parcel. Unlike the other entities, it has no table
 * annotations and its fields are private behind getters and setters.
 */
package com.jalvirix.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MainModeEntity implements Parcelable {

    @SerializedName("id")
    private String id;

    @SerializedName("bsClientId")
    private String clientId;

    @SerializedName("bsHospitalCode")
    private String hospitalCode;

    @SerializedName("bsFunctionCode")
    private String functionCode;

    @SerializedName("bsFunctionName")
    private String functionName;

    @SerializedName("bsOrderNo")
    private String orderNo;

    @SerializedName("bsEnableState")
    private String enableState; //1启用  0停用

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getHospitalCode() {
        return hospitalCode;
    }

    public void setHospitalCode(String hospitalCode) {
        this.hospitalCode = hospitalCode;
    }

    public String getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(String functionCode) {
        this.functionCode = functionCode;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getEnableState() {
        return enableState;
    }

    public void setEnableState(String enableState) {
        this.enableState = enableState;
    }

    /**
     * Returns 0 because none of the fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor exactly. A new
     * field needs a write here and a read at the same position there, or every later field is read
     * shifted into the wrong slot. writeString accepts null, so unset fields come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.clientId);
        dest.writeString(this.hospitalCode);
        dest.writeString(this.functionCode);
        dest.writeString(this.functionName);
        dest.writeString(this.orderNo);
        dest.writeString(this.enableState);
    }

    public MainModeEntity() {
    }

    /**
     * Reads the strings back in the order writeToParcel wrote them; any other order would swap
     * values such as hospitalCode and functionCode without error.
     */
    protected MainModeEntity(Parcel in) {
        this.id = in.readString();
        this.clientId = in.readString();
        this.hospitalCode = in.readString();
        this.functionCode = in.readString();
        this.functionName = in.readString();
        this.orderNo = in.readString();
        this.enableState = in.readString();
    }

    /**
     * Android looks up this static field by name to unparcel instances, and newArray lets it build
     * typed arrays when a list of entries is unparcelled.
     */
    public static final Parcelable.Creator<MainModeEntity> CREATOR = new Parcelable.Creator<MainModeEntity>() {
        @Override
        public MainModeEntity createFromParcel(Parcel source) {
            return new MainModeEntity(source);
        }

        @Override
        public MainModeEntity[] newArray(int size) {
            return new MainModeEntity[size];
        }
    };
}
