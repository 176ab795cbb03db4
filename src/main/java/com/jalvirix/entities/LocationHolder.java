/*
 * Shared, eagerly created store for a location made of address parts, longitude and latitude in
 * degrees, and an Area. Every field is public and mutable, so any caller that reaches getInstance
 * can read or overwrite it. The values persist for the life of the class.
 */
package com.jalvirix.entities;

public class LocationHolder {

    private static final LocationHolder instance = new LocationHolder();

    public String addressStr;
    public String province;
    public String city;
    public String district;
    public String street;
    public double longitude;// 经度
    public double latitude;// 纬度
    public Area area;

    /**
     * Private, so the instance returned by getInstance is the only one.
     */
    private LocationHolder() {
    }

    public static LocationHolder getInstance() {
        return instance;
    }

    /**
     * The Area is printed through its own toString.
     */
    @Override
    public String toString() {
        return "Location{" +
                "addressStr='" + addressStr + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", district='" + district + '\'' +
                ", street='" + street + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", area=" + area +
                '}';
    }
}
