/*
 * An eagerly built shared holder that exposes one mutable Hospital field through getInstance.
 */
package com.jalvirix.entities;

public class HospitalHolder {

    private static final HospitalHolder instance = new HospitalHolder();

    public Hospital hospital;

    public static HospitalHolder getInstance() {
        return instance;
    }
}
