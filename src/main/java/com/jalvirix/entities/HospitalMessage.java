package com.jalvirix.entities;

/**
 * 医院推送的消息，由消息页面的 JS 回调传入，不入库
 */
public class HospitalMessage {

    /**
     * Many fields have setters only and cannot be read back here; getters exist for cardType,
     * hospitalCode, content, messageType and cardNumber.
     */
    private String messageTime;
    private String patientName;    //就诊人姓名
    private String orderNumber;    //就诊人的预约单号
    private String data;
    private String cardType;
    private String hospitalName;    //医院
    private String title;    //标题
    private String hospitalCode;
    private String content;
    private String peopleNo;
    private String uid;
    private String doctorName;    //医生
    private String lineNo;
    /**
     * Null when the callback did not set it, so the opened page must handle a missing type.
     */
    private String messageType;    //消息类型，决定点击后打开的页面
    private String createTime;    //消息创建时间
    private String department;    //科室
    /**
     * Prices are kept as the strings passed in; no number format is enforced.
     */
    private String allPrice;    //总价
    private String price;
    private String hint;
    /**
     * cardId and cardNumber are separate fields, and only cardNumber has a getter.
     */
    private String cardId;
    private String receiptNo;
    private String deliveryPrice;
    private String cardNumber;

    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHospitalCode() {
        return hospitalCode;
    }

    public void setHospitalCode(String hospitalCode) {
        this.hospitalCode = hospitalCode;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPeopleNo(String peopleNo) {
        this.peopleNo = peopleNo;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public void setLineNo(String lineNo) {
        this.lineNo = lineNo;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setAllPrice(String allPrice) {
        this.allPrice = allPrice;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public void setDeliveryPrice(String deliveryPrice) {
        this.deliveryPrice = deliveryPrice;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }
}
