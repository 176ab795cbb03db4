/*
 * Keeps one inquiry order per row in the "inquiryorder" table, linking an order id and a family
 * member id to the patient, project, department and fee. The full constructor sets all seven
 * columns, and the fee stays a String as received.
 */
package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "inquiryorder")
public class InquiryOrder extends BaseEntity {
    @Column(column = "iid")
    public int iid;
    @Column(column = "familyId")
    public int familyId;
    /**
     * The field time is persisted under column "completeTime", so database queries use that name
     * while Java code uses time.
     */
    @Column(column = "completeTime")
    public String time;
    @Column(column = "patientName")
    public String patientName;
    @Column(column = "project")
    public String project;
    @Column(column = "department")
    public String department;
    @Column(column = "feeCount")
    public String feeCount;


    public InquiryOrder() {
    }

    public InquiryOrder(int iid, int familyId, String time, String patientName, String project, String department, String feeCount) {
        this.iid = iid;
        this.familyId = familyId;
        this.time = time;
        this.patientName = patientName;
        this.project = project;
        this.department = department;
        this.feeCount = feeCount;
    }
}
