package com.jg;

/**
 * Values are FIRST 0, SECOND 1 and THIRD 2; the declaration order differs from the value order.
 */
public class ModeCodes {
    public static final int MODE_SECOND = 1;
    public static final int MODE_THIRD = 2;
    public static final int MODE_FIRST = 0;
}
