/*
 * Opens the map SDK's driving route page from a start and an end point passed as intent extras,
 * then closes itself at once, so it never stays on screen or in the back stack.
 */
package com.milevia.cityparking.activity;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.model.NaviLatLng;

/**
 * 把起点和终点交给高德的驾车路线规划和导航页面
 */
public class NaviActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NaviLatLng start = getIntent().getParcelableExtra("startNaviLatLng");
        NaviLatLng end = getIntent().getParcelableExtra("endNaviLatLng");
        // The privacy show and agree settings are made before the navigation page is opened.
        NaviSetting.updatePrivacyShow(this, true, true);
        NaviSetting.updatePrivacyAgree(this, true);
        // No waypoint is passed. Both extras are required, since toPoi reads coordinates from its
        // argument.
        AmapNaviParams params = new AmapNaviParams(toPoi(start), null, toPoi(end), AmapNaviType.DRIVER);
        AmapNaviPage.getInstance().showRouteActivity(getApplicationContext(), params, null);
        finish();
    }

    private static Poi toPoi(NaviLatLng point) {
        // The Poi carries only coordinates, with no name or id.
        return new Poi(null, new LatLng(point.getLatitude(), point.getLongitude()), null);
    }
}
