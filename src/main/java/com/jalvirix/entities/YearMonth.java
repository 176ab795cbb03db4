/*
 * Holds a year and a month as Strings. toString prints them unquoted under the label Date.
 */
package com.jalvirix.entities;

/**
 * 多少年多少月
 */
public class YearMonth {

    public String year;//年份
    public String month;//月

    @Override
    public String toString() {
        return "Date{" +
                "year=" + year +
                ", month=" + month +
                '}';
    }

}
