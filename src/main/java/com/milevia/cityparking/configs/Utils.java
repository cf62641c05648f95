/*
 * Static helpers over PackageManager, resources and URIs. Each lookup returns a fallback (null, an
 * empty string, zero or false) instead of throwing when the data is absent.
 */
package com.milevia.cityparking.configs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class Utils {

    private static final String DEFAULT_CHANNEL = "official";

    /**
     * 渠道名, 取自AndroidManifest中的meta-data CHANNEL
     */
    public static String getAppChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Null when the manifest has no meta-data or no string CHANNEL. Bundle.getString also
            // gives null for a value that is not a string.
            return metaData == null ? null : metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDefaultChannel(Context context) {
        String channel = getAppChannel(context);
        // Falls back to "official" whenever getAppChannel gives null.
        return channel == null ? DEFAULT_CHANNEL : channel;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string stands for an unknown version.
            return "";
        }
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Zero when the platform dimension is not found.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 是否安装了该应用
     */
    public static boolean isAvailable(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 是否是App网页域名以外的http/https地址, 这样的链接交给浏览器打开
     */
    public static boolean isOutsideSite(Uri uri) {
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !AppConfig.WEB_HOST.equalsIgnoreCase(uri.getHost());
    }

    /**
     * 在应用市场中打开应用详情页
     */
    public static void launchAppDetail(Context context, String appPackage, String marketPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
        // Restricting the intent to the given store package makes startActivity throw
        // ActivityNotFoundException when that store is absent. isAvailable can check for the store
        // first.
        intent.setPackage(marketPackage);
        // Needed when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
