/*
 * Sends result objects to JS callbacks, each carrying a boolean "success" key.
 */
package com.xx.uniplugin.camera;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 回调 JS 的通用返回
 */
public class JSTools {

    // 返回 {"success":true}
    public static void success(UniJSCallback callback) {
        success(callback, new JSONObject());
    }

    // 在数据里加上 "success":true 再返回
    public static void success(UniJSCallback callback, JSONObject data) {
        // Writes into the caller's object, so the data passed in is modified and any existing
        // "success" value is overwritten.
        data.put("success", true);
        callback.invoke(data);
    }

    // 返回 {"success":false}
    public static void error(UniJSCallback callback) {
        JSONObject data = new JSONObject();
        data.put("success", false);
        callback.invoke(data);
    }
}
