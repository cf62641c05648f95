/*
 * Stores the accepted policy version in the "config" preferences. These are reached through
 * App.getApp, so the class works only after App.onCreate has run.
 */
package com.milevia.cityparking.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.milevia.cityparking.App;

public class SPUtils {

    private static final SPUtils instance = new SPUtils();

    public static SPUtils getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return App.getApp().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public String getPolicyVersion() {
        // Returns an empty string when nothing has been saved.
        return preferences().getString("policyVersion", "");
    }

    public void setPolicyVersion(String policyVersion) {
        preferences().edit().putString("policyVersion", policyVersion).apply();
    }
}
