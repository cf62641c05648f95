/*
 * Drives the native bridge that bridge() returns after launch() and checks what each call leads
 * to: a javascript: string compared through js(), an activity started and read through
 * nextStarted(), a static config field, log lines, or calls on an EventCallback. Several checks
 * compare only against the latest script or the latest started intent, so the calls in each test
 * run in a fixed order and nothing may come between a call and its check. Results that arrive
 * later are waited for with await() or flushed with idle() before they are read.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.amap.api.navi.model.NaviLatLng;
import com.milevia.cityparking.activity.NaviActivity;
import com.milevia.cityparking.configs.AppConfig;
import com.milevia.cityparking.interfaces.EventCallback;
import com.milevia.cityparking.utils.LocationHelper;
import com.milevia.cityparking.widget.MyWebView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BridgeTest extends AppTest {

    @Test
    public void alipayAnswerReachesThePage() throws InterruptedException {
        launch();
        // An empty order string must produce no script at all, so the next assertion still expects
        // null.
        bridge().payByAli("");
        assertNull(js());
        // A non-empty order string is expected to end in payResult(); the answer comes later, so
        // it is awaited rather than asserted at once.
        bridge().payByAli("app_id=2021&biz_content=order");
        await(() -> "javascript:payResult()".equals(js()));
    }

    @Test
    public void wechatRequestsAreBuiltAndSent() throws Exception {
        launch();
        // Each Wx call overwrites the static AppConfig.WX_APP_ID with the app id it was given, so
        // the three calls in turn leave wxpay, wxmini and wx1 there; reordering the calls breaks
        // the assertions.
        bridge().payByWx("wxpay", "1900", "prepay", "nonce", "1700000000", "sign");
        assertEquals("wxpay", AppConfig.WX_APP_ID);
        bridge().launchWXMiniProgram("wxmini", "gh_1", "pages/index", 0);
        assertEquals("wxmini", AppConfig.WX_APP_ID);
        // With an empty thumbnail URL this share needs no network; the second share below names a
        // thumbnail on a local server so the fetch can be observed.
        bridge().share("0", "t", "d", "", "http://127.0.0.1/p", "wx1");
        assertEquals("wx1", AppConfig.WX_APP_ID);

        // Synchronized because the server may record request paths on its own threads while the
        // test thread polls the list.
        List<String> paths = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = serve(200, new byte[]{1, 2, 3}, paths);
        try {
            bridge().share("1", "t", "d", "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png", "http://127.0.0.1/p", "wx2");
            // Success here is judged only by the thumbnail path being requested; share returns
            // nothing the test can read.
            await(() -> paths.contains("/thumb.png"));
        } finally {
            // Stopped in finally so that a failed await does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void startNaviHandsBothPointsToNaviActivity() {
        launch();
        // A longitude that does not parse as a number must start nothing.
        bridge().startNavi("x", "26.6", "106.6", "26.5");
        assertNull(nextStarted());
        // Arguments are start longitude, start latitude, end longitude, end latitude: 106.7 and
        // 26.6 become the start point, 106.6 and 26.5 the end point, as the assertions below
        // check.
        bridge().startNavi("106.7", "26.6", "106.6", "26.5");
        Intent navi = nextStarted();
        assertEquals(NaviActivity.class.getName(), navi.getComponent().getClassName());
        NaviLatLng start = navi.getParcelableExtra("startNaviLatLng");
        NaviLatLng end = navi.getParcelableExtra("endNaviLatLng");
        assertEquals(26.6, start.getLatitude(), 0);
        assertEquals(106.7, start.getLongitude(), 0);
        assertEquals(26.5, end.getLatitude(), 0);
        assertEquals(106.6, end.getLongitude(), 0);
        // NaviActivity started with this intent is expected to be finishing as soon as setup()
        // returns.
        assertTrue(Robolectric.buildActivity(NaviActivity.class, navi).setup().get().isFinishing());
    }

    @Test
    public void pushAliasIsSetOrDeleted() {
        launch();
        bridge().setJPushAlias("u1");
        // An empty alias deletes rather than sets; idle() runs the queued work so both log entries
        // exist, in call order, before the tag's logs are read.
        bridge().setJPushAlias("");
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JPush");
        assertTrue(logs.get(0).msg.startsWith("setAlias") && logs.get(0).msg.endsWith("alias=u1"));
        assertTrue(logs.get(1).msg.startsWith("deleteAlias"));
    }

    @Test
    public void pushBroadcastReachesDefaultAndPushContainer() {
        launch();
        // The home WebView is kept before createOrShowContainer makes the container the current
        // one.
        MyWebView home = fragment.currentWebView;
        bridge().createOrShowContainer("msg", "http://x/msg", 0);
        idle();
        MyWebView container = fragment.currentWebView;
        // Until a push container tag is set, the broadcast's callback goes to the home WebView
        // only.
        app.sendBroadcast(new Intent("com.milevia.cityparking.action.jpush"));
        assertEquals("javascript:onReceiveMessageCallback()", js(home));
        assertNull(js(container));
        // Naming the container as the push target sends the next broadcast's callback to it
        // instead.
        bridge().setPushContainerTag("msg");
        app.sendBroadcast(new Intent("com.milevia.cityparking.action.jpush"));
        assertEquals("javascript:onReceiveMessageCallback()", js(container));
    }

    @Test
    public void citySdkHooksGoToTheCallback() {
        launch();
        List<Object> calls = new ArrayList<>();
        // Records every hook call in order so one list comparison checks both arguments and
        // sequence.
        fragment.setOnSDKScanCallback(new EventCallback() {
            public void onAddWebView(MyWebView webView) { calls.add(webView); }
            public void onScanIDCard(String id) { calls.add("id:" + id); }
            public void onScanBankCard() { calls.add("bank"); }
            public void onReleaseSDK() { calls.add("release"); }
            public void onOpenWebviewMap(String url, String showDefault) { calls.add("map:" + url + "," + showDefault); }
        });
        // The four hooks must pass straight to the callback, in call order, with their arguments
        // unchanged.
        bridge().scanIDCard("x");
        bridge().scanBankCard();
        bridge().releaseSDK();
        bridge().openWebviewMap("http://x/map", "true");
        assertEquals(List.of("id:x", "bank", "release", "map:http://x/map,true"), calls);

        // With the CHANNEL meta-data set to guiyang, a new container is handed to onAddWebView and
        // gets no NativeAPI interface.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("CHANNEL", "guiyang");
        bridge().createOrShowContainer("gy", "http://x/gy", 0);
        idle();
        // Index 4 because the four hook calls above already filled places 0 to 3.
        MyWebView added = (MyWebView) calls.get(4);
        assertEquals("gy", added.getWebTag());
        assertNull(shadowOf(added).getJavascriptInterface("NativeAPI"));
    }

    @Test
    public void locationAndAddressReachThePage() throws InterruptedException {
        launch();
        // The geocoder is taken from the singleton's private field so its answer can be set before
        // any lookup.
        Geocoder geocoder = ReflectionHelpers.getField(LocationHelper.getInstance(), "geocoder");
        shadowOf(geocoder).setFromLocation(List.of(address("贵阳市观山湖区")));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(106.7);
        fix.setLatitude(26.6);
        // The first request comes before the fine-location permission is granted, the second after
        // it.
        bridge().requestLocation();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bridge().requestLocation();
        // The pause gives background work time to run; with no fix simulated yet, no callback may
        // have been sent.
        Thread.sleep(100);
        assertNull(js());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The fix at longitude 106.7 and latitude 26.6 is expected as "106.7,26.6", longitude
        // first, followed by the geocoder's first address line.
        await(() -> "javascript:requestLocationCallback(\"106.7,26.6\",\"贵阳市观山湖区\")".equals(js()));
        // Changing the geocoder's answer and requesting again shows the address is looked up anew
        // for each request, not reused.
        shadowOf(geocoder).setFromLocation(List.of(address("贵阳市南明区")));
        bridge().requestLocation();
        await(() -> "javascript:requestLocationCallback(\"106.7,26.6\",\"贵阳市南明区\")".equals(js()));
    }

    private static Address address(String line) {
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, line);
        return address;
    }

    @Test
    public void deviceAndAppInfoReachThePage() throws Exception {
        launch();
        bridge().getAppVersion();
        // Version and channel are expected as 1.0.0 and official in this test build.
        assertEquals("javascript:getAppVersionCallback('1.0.0')", js());
        bridge().getAppChannel();
        assertEquals("javascript:getAppChannelCallback('official')", js());
        bridge().getUniqueId();
        String id = js();
        // Two calls must give the same id, so the id is stored once and reused; 36 characters of
        // hex digits and dashes is the text form of a UUID.
        bridge().getUniqueId();
        assertEquals(id, js());
        assertTrue(id.matches("javascript:getUniqueIdCallback\\('[-0-9a-f]{36}'\\)"));
        bridge().getDeviceInfo();
        String info = js();
        String prefix = "javascript:getDeviceInfoCallback(";
        assertTrue(info.startsWith(prefix));
        // Cutting the prefix and the final parenthesis leaves the JSON object passed to the
        // callback.
        JSONObject device = new JSONObject(info.substring(prefix.length(), info.length() - 1));
        assertEquals(Build.MODEL, device.getString("model"));
    }

    @Test
    public void policyVersionIsStoredAndReadBack() {
        launch();
        bridge().getPolicyVersion();
        // Before any value is set, the stored policy version comes back as an empty string.
        assertEquals("javascript:getPolicyVersionCallback('')", js());
        bridge().setPolicyVersion("2");
        bridge().getPolicyVersion();
        assertEquals("javascript:getPolicyVersionCallback('2')", js());
    }
}
