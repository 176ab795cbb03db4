package com.jalvirix;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.google.gson.JsonObject;

import server.HospitalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app's host under Robolectric. Starts the server stand-in once, on a free port of
 * this machine that ApiUrls.baseHost points at, lets the main looper run while the app waits for
 * replies, and reads what a screen shows.
 */
public final class AppHost {

    private static HospitalServer server;

    private AppHost() {
    }

    /**
     * Starts the server stand-in afresh, with the data of its data file, on the port of this JVM.
     * Must first run before ApiUrls is loaded.
     */
    public static synchronized void startServer() throws IOException {
        if (server != null) {
            server.stop();
        }
        if (System.getProperty("app.baseHost") == null) {
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            System.setProperty("app.baseHost", "http://localhost:" + port);
        }
        server = new HospitalServer("stubs/server/data.json").start();
        forgetEarlierScreens();
    }

    /**
     * The app's callback dispatcher outlives a test here (the host keeps static state from test to
     * test, where a device would start a new process): screens earlier tests left open would still
     * hear it.
     */
    private static void forgetEarlierScreens() {
        com.jalvirix.common.log.CallbackDispatcher dispatcher = com.jalvirix.common.log.CallbackDispatcher.getInstance();
        for (java.lang.reflect.Field field : dispatcher.getClass().getDeclaredFields()) {
            if (java.util.Collection.class.isAssignableFrom(field.getType())
                    && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    ((java.util.Collection<?>) field.get(dispatcher)).clear();
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The server stand-in's live data, table by table; lock it while reading or changing it. */
    public static JsonObject serverData() throws Exception {
        java.lang.reflect.Field data = HospitalServer.class.getDeclaredField("data");
        data.setAccessible(true);
        return (JsonObject) data.get(server);
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Signs in the seeded account through LoginActivity, as a user does. */
    public static void signIn() throws Exception {
        final com.jalvirix.ui.activity.user.LoginActivity login = org.robolectric.Robolectric
                .buildActivity(com.jalvirix.ui.activity.user.LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(com.quanliucheng.jxrmyy.R.id.txt_phone_num)).setText("13807910001");
        ((android.widget.EditText) login.findViewById(com.quanliucheng.jxrmyy.R.id.txt_password)).setText("abc123");
        login.findViewById(com.quanliucheng.jxrmyy.R.id.btn_login).performClick();
        if (!waitFor(login::isFinishing)) {
            throw new AssertionError("sign-in did not finish");
        }
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The text of the latest toast, which the app shows as a custom view. */
    public static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        List<String> texts = new ArrayList<String>();
        collect(toast.getView(), texts);
        return texts.isEmpty() ? null : texts.get(0);
    }

    /** The first visible text view under the given view that shows the text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible text views under the given view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
