/*
 * Builds a JSON description of the device around a per-install identifier kept in private
 * preferences.
 */
package com.milevia.cityparking.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class DeviceUtil {

    /**
     * 本次安装的唯一标识, 首次调用时生成并保存
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("deviceId", null);
        // The method is synchronized so two first calls cannot create and store different ids.
        // apply writes asynchronously, but later reads see the new value at once.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            // The id is created on first use.
            info.put("deviceId", getDeviceId(context));
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("osVersion", Build.VERSION.RELEASE);
            // Stored as a number, not as a string.
            info.put("sdkInt", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            // A JSONException leaves the object holding only the fields put before it.
            e.printStackTrace();
        }
        return info;
    }
}
