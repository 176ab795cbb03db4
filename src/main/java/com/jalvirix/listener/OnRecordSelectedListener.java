/*
 * Single callback that receives the selected MedicalLRecord.
 */
package com.jalvirix.listener;

import com.jalvirix.entities.MedicalLRecord;

/**
 * @Description 选择病历
 */

public interface OnRecordSelectedListener {
    void onRecordSelected(MedicalLRecord medicalLRecord);
}
