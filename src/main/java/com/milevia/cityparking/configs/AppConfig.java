package com.milevia.cityparking.configs;

public class AppConfig {

    /**
     * 微信开放平台的AppID, 由网页调起支付、小程序或分享时传入
     */
    public static String WX_APP_ID;
}
