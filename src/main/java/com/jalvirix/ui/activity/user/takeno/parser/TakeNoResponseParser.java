package com.jalvirix.ui.activity.user.takeno.parser;

import com.jalvirix.common.utils.JsonParseUtil;

import org.json.JSONObject;

/**
 * Reads the take-number replies, whose outcome is "data"."bsrestut" (0 = success).
 */
public class TakeNoResponseParser {

    /**
     * The "data" object of the reply; empty when the reply has none.
     */
    public static JSONObject parseData(String response) {
        JSONObject object = JsonParseUtil.parseJsonObject(response);
        JSONObject data = object == null ? null : object.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    /**
     * True when bsrestut is 0; a missing value counts as 1.
     */
    public static boolean isSuccess(String response) {
        return parseData(response).optInt("bsrestut", 1) == 0;
    }
}
