/*
 * Checks WebviewDialog as opened by showDialog: its window takes the given percentages of the
 * screen, the back key leaves it open, and its WebView has its own NativeAPI object whose
 * callbacks go back to that WebView. Its WebViewClient keeps links of the app's own site inside,
 * hands others to a viewer, and turns upgradeapp links into a browser download, a failure toast or
 * a store listing, chosen by the CHANNEL meta-data and the packages installed.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.milevia.cityparking.R;
import com.milevia.cityparking.widget.MyWebView;
import com.milevia.cityparking.widget.WebviewDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogTest extends AppTest {

    @Test
    public void webDialogIsSizedBlocksBackAndHasItsOwnBridge() {
        launch();
        bridge().showDialog("file:///x.html", 80, 50);
        WebviewDialog dialog = (WebviewDialog) ShadowDialog.getLatestDialog();
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // Width and height are percentages of the screen in integer arithmetic: on a 320 px wide
        // screen, 80 gives 320 * 80 / 100 = 256.
        assertEquals(screen.widthPixels * 80 / 100, dialog.getWindow().getAttributes().width);
        assertEquals(screen.heightPixels * 50 / 100, dialog.getWindow().getAttributes().height);
        MyWebView web = dialog.findViewById(R.id.webView);
        assertEquals("file:///x.html", shadowOf(web).getLastLoadedUrl());

        // A full press of back, down then up, is sent, and the dialog must stay showing.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        WebviewDialog.DialogJSInterface api = (WebviewDialog.DialogJSInterface) shadowOf(web).getJavascriptInterface("NativeAPI");
        // The dialog's interface answers into its own WebView, not into the fragment's.
        api.getAppChannel();
        assertEquals("javascript:getAppChannelCallback('official')", js(web));
        bridge().cancelDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void upgradeLinkOpensTheMarketOrTheBrowser() {
        launch();
        bridge().showDialog("file:///upgrade.html", 80, 50);
        MyWebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link on the app's own site stays in the dialog's WebView (false); any other host is
        // handed to an outside viewer (true).
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://www.citylot.example/notes.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://x/notes.html", true)));
        assertEquals("http://x/notes.html", nextStarted().getDataString());

        // With no store channel, the url parameter of an upgradeapp link is opened with
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, request("upgradeapp://upgrade?url=http://127.0.0.1/app.apk", true)));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/app.apk", browser.getDataString());
        // Without a url parameter the link is still consumed, and the failure toast is shown
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("upgradeapp://upgrade", true)));
        assertEquals("跳转失败", ShadowToast.getTextOfLatestToast());

        // With CHANNEL set to a store and that store's package installed, the same link opens the
        // store's details page for this app's package instead of the browser.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("CHANNEL", "huawei");
        PackageInfo market = new PackageInfo();
        market.packageName = "com.huawei.appmarket";
        shadowOf(app.getPackageManager()).installPackage(market);
        client.shouldOverrideUrlLoading(web, request("upgradeapp://upgrade?url=http://127.0.0.1/app.apk", true));
        Intent detail = nextStarted();
        assertEquals("com.huawei.appmarket", detail.getPackage());
        assertEquals("market://details?id=com.milevia.cityparking", detail.getDataString());
    }
}
