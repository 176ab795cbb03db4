package com.jalvirix.entities;

/**
 * 业务支持的卡类型，不入库
 */
public class CardInfo {

    /**
     * Only cardTypeCode can be read back; the id and the name have setters only.
     */
    private String cardTypeId;

    private String cardType;    //卡类型名称

    private String cardTypeCode;

    public void setCardTypeId(String cardTypeId) {
        this.cardTypeId = cardTypeId;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardTypeCode() {
        return cardTypeCode;
    }

    public void setCardTypeCode(String cardTypeCode) {
        this.cardTypeCode = cardTypeCode;
    }
}
