// Stands in for xUtils' DbUtils (com.lidroid.xutils): a small replacement written from the project's callers.
package com.lidroid.xutils.util;

public class OtherUtils {

    private OtherUtils() {
    }

    /**
     * The frame of the code that called the method which called this one (for log tags). Found by
     * walking the stack, so it holds on Dalvik/ART and on the JVM alike.
     */
    public static StackTraceElement getCallerStackTraceElement() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stack.length - 2; i++) {
            if (OtherUtils.class.getName().equals(stack[i].getClassName())) {
                return stack[i + 2];
            }
        }
        return stack[stack.length - 1];
    }
}
