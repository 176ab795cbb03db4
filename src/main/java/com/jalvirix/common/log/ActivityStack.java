/*
 * Keeps a process-wide list of activities in the order they were added, with the last one treated
 * as the top. Activities go in through addActivity and come out through removeActivity. The finish
 * and find methods loop over a snapshot copy, so the loop is unaffected if the shared list changes
 * meanwhile. Lookups match a substring of each activity's toString().
 */
package com.jalvirix.common.log;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

    /**
     * Shared static list with no synchronization; insertion order is the stack order, so index
     * size-1 is the most recently added activity.
     */
    private static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        LogManager.logDebug("ActivityManager", " addActivity : " + activity.toString());
        activities.add(activity);
    }

    /**
     * Removes the given instance; the entry found by class simple name is removed only when it is
     * that same instance, so at most one entry goes per call.
     */
    public static void removeActivity(Activity activity) {
        LogManager.logDebug("ActivityManager", " removeActivity : " + activity.toString());
        // findActivity matches by substring, so it can return another instance of the same class,
        // or a class whose name contains this one; the identity check below guards against
        // removing that entry.
        Activity act = findActivity(activity.getClass().getSimpleName());
        LogManager.logDebug("ActivityManager", " removeActivity : " + act);
        if (act != null && act == activity) {
            boolean result = activities.remove(act);
            LogManager.logDebug("ActivityManager", "" + result);
        }
        boolean result0 = activities.remove(activity);
        LogManager.logDebug("ActivityManager", "" + result0);
    }

    public static void finishAll(Activity act) {
        // Iterate a copy so that finish() calls cannot disturb the loop over the shared list.
        List<Activity> copy = new ArrayList<Activity>(activities);
        for (Activity activity : copy) {
            // Entries whose toString contains "LoginActivity" are not finished, yet the clear
            // below still drops them from the list.
            if (!activity.toString().contains("LoginActivity")) {
                activity.finish();
            }
        }
        copy.clear();
        activities.clear();

    }

    /**
     * Finishes every activity whose toString does not contain s; the shared list itself is not
     * modified here.
     */
    public static void finishExcept(String s) {
        List<Activity> copy = new ArrayList<Activity>(activities);
        List<Activity> exceptActivities = new ArrayList<Activity>();
        for (Activity _act : copy) {
            if (!_act.toString().contains(s)) {
                _act.finish();
            } else {
                exceptActivities.add(_act);
            }
        }
        copy.clear();
        exceptActivities.clear();
        copy.addAll(exceptActivities);
    }

    /**
     * Returns the first match in insertion order, or null; e.g. searching "Main" also matches an
     * activity named "MainDetailActivity".
     */
    public static Activity findActivity(String s) {
        List<Activity> copy = new ArrayList<Activity>(activities);
        for (Activity activity : copy) {
            if (activity.toString().contains(s)) {
                return activity;
            }
        }
        return null;
    }

    public static Activity getTopActivity() {
        // Null when empty; otherwise the last added entry.
        return activities.size() > 0 ? activities.get(activities.size() - 1) : null;
    }

    public static Activity getPreviousActivity() {
        // Needs at least two entries; the second-to-last added, else null.
        return activities.size() > 1 ? activities.get(activities.size() - 2) : null;
    }

    public static int getActivityCount() {
        LogManager.logDebug("ActivityManager", " size : " + activities.size());
        return activities.size();
    }

}
