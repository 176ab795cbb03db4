/*
 * Pairs one medical record with its attachment list. The constructor stores both references as
 * given, with no copy or null check.
 */
package com.jalvirix.entities;

import java.util.List;

public class MedicalRecordBundle {

    public MedicalLRecord medicalRecord;
    public List<MedicalRecordAttach> attachments;

    public MedicalRecordBundle(MedicalLRecord medicalRecord, List<MedicalRecordAttach> attachments) {
        this.medicalRecord = medicalRecord;
        this.attachments = attachments;
    }

}
