/*
 * Callbacks the hosting app implements to receive web views, card scan requests, SDK release and
 * map page openings.
 */
package com.milevia.cityparking.interfaces;

import com.milevia.cityparking.widget.MyWebView;

/**
 * 城市SDK接入方的回调
 */
public interface EventCallback {

    void onAddWebView(MyWebView webView);

    void onScanIDCard(String id);

    void onScanBankCard();

    void onReleaseSDK();

    void onOpenWebviewMap(String url, String showDefault);
}
