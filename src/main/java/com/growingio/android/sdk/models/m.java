package com.growingio.android.sdk.models;

import android.text.TextUtils;

import com.growingio.android.sdk.collection.af;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the upload JSON from the raw event once and caches it; a(), a_() and i() reflect only
 * what the last c() run set.
 */
public class m extends h {
    /**
     * 原始JSON
     */
    String a;

    /**
     * 对应的节点
     */
    j b;

    /**
     * 对应json
     */
    JSONObject d;

    int g = 0;

    String h = "hybrid";

    String c;

    public m(String rawJson, j node, String page) {
        this.a = rawJson;
        this.b = node;
        this.c = page;
    }

    /**
     * Returns "hybrid" until c() has parsed the raw JSON, then that JSON's "t" value.
     */
    @Override
    public String a() {
        return h;
    }

    /**
     * Same as a() except that "clck" is reported as "click".
     */
    @Override
    public String a_() {
        return h.equals("clck") ? "click" : h;
    }

    @Override
    public JSONObject c() {
        // Only a successful build is cached; after a failure d stays null and the next call parses
        // again.
        if (d != null) {
            return d;
        }
        JSONObject jobj = null;
        try {
            jobj = new JSONObject(a);
            // A missing "t", or a missing "e" array for imp and clck, throws and makes this method
            // return null.
            h = jobj.getString("t");
            jobj.put("s", af.a());

            a(jobj, "d", j().b());

            a(jobj, "p", c);

            if (h.equals("imp") || h.equals("clck")) {
                JSONArray jitems = jobj.getJSONArray("e");
                g = jitems.length();

                a(jobj, true);

                for (int i = 0; i < g; i++) {
                    JSONObject jevent = jitems.getJSONObject(i);
                    // Elements with their own idx take the b.i prefix; others take b.j and get b.e
                    // as idx when b.e is 0 or more.
                    if (jevent.opt("idx") != null) {
                        a(jevent, "x", b.i);
                    } else {
                        a(jevent, "x", b.j);
                        if (b.e > -1) {
                            jevent.put("idx", b.e);
                        }
                    }
                    // Only "ex" is tested; when it is present, all four ex, ey, ew and eh keys are
                    // dropped.
                    if (jevent.has("ex")) {
                        jevent.remove("ex");
                        jevent.remove("ey");
                        jevent.remove("ew");
                        jevent.remove("eh");
                    }
                }
            } else if (h.equals("page")) {
                g = 1;

                c(jobj);

                a(jobj, false);

                String referralPage = jobj.optString("rp");
                // An absent or empty rp is left as it is, without a prefix.
                if (!TextUtils.isEmpty(referralPage)) {
                    a(jobj, "rp", c);
                }
            }

            // imp events skip both steps.
            if (!h.equals("imp")) {
                a(jobj);
                b(jobj);
            }

            // 没有时间戳时使用当前时间
            Object v = jobj.opt("tm");
            if (v == null) {
                jobj.put("tm", System.currentTimeMillis());
            }

            this.d = jobj;
        } catch (Exception e) {
            e.printStackTrace();
            jobj = null;
        }
        return jobj;
    }

    // 给key对应的值加上 "name::" 前缀
    private void a(JSONObject jobj, String key, String name) throws JSONException {
        // getString throws on a missing key and fails the whole build. Example: name "A", value
        // "/p" gives "A::/p".
        String origin = jobj.getString(key);
        if (origin != null) {
            jobj.put(key, name + "::" + origin);
        }
    }

    /**
     * Element count from the last build: size of "e" for imp and clck, 1 for page, otherwise 0.
     */
    @Override
    public int i() {
        return g;
    }

}
