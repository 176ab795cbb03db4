/*
 * Plain holder of an indicator's names, introduction, clinical use, specimen and comparison text
 * plus the high-prefixed advice fields; it has no table annotations, so it is not mapped to a
 * table.
 */
package com.jalvirix.entities;

public class ExceptionIndicator extends BaseEntity {
    public String projectName;
    public String englishName;
    public String englishAbbreviation;
    public String introduction;
    public String clinicalUse;
    public String specimenRequirements;
    public String compValue;
    public String highAbnormalReason;
    public String highFocusObservation;
    public String highHealthyTips;
    public String highExpertAdvice;
    public String highResult;
}
