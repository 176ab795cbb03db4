package com.jalvirix.entities;

/**
 * 医生排班（一天的一个班次）
 */
public class DoctorSchedule {
    public String workDate;    //出诊日期
    public int workType;       //班次
    public String workWeek;    //星期
    public int hasNo;          //是否有号
    public String expertFee;
    public String clinicFee;
    /**
     * Counts arrive and stay as strings; parse them before comparing numerically.
     */
    public String countOfReg;  //已挂号数
    public String registerFee;
    public String sumOfReg;    //号源总数
}
