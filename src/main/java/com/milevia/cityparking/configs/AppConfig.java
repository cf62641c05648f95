/*
 * Holds app-wide values: the WeChat app id, which is assigned at runtime, and the host whose pages
 * stay in the WebView.
 */
package com.milevia.cityparking.configs;

public class AppConfig {

    /**
     * 微信开放平台的AppID, 由网页调起支付、小程序或分享时传入
     */
    public static String WX_APP_ID;

    /**
     * App网页所在的域名, 其他站点的链接不在WebView中打开, 以免它们的页面调用NativeAPI
     */
    public static final String WEB_HOST = "www.citylot.example";
}
