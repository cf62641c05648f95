/*
 * Exercises the web page fragment inside the launched activity: error and link handling in its
 * WebViewClient, swipe gestures, back handling, stacked WebViews in new windows, pull to refresh,
 * the file chooser, tagged places in history, window styling, containers, cookies and the
 * fragment's public calls. HistoryWebView replaces Robolectric's WebView shadow for the whole
 * class so going back is decided from a pushed history. Tests drive the page through bridge()
 * calls and the clients taken from the WebView shadow, then read the outcome from views, started
 * intents or the expected script.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.milevia.cityparking.R;
import com.milevia.cityparking.activity.PDFReaderActivity;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.configs.Utils;
import com.milevia.cityparking.widget.MyWebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Config(shadows = WebPageTest.HistoryWebView.class)
public class WebPageTest extends AppTest {

    /** Robolectric's WebView answers canGoBackOrForward with false: this one looks at its history. */
    @Implements(WebView.class)
    public static class HistoryWebView extends ShadowWebView {
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            // With two entries and the current index at 1, steps -1 gives 0 and is allowed, while
            // steps -2 gives -1 and is refused.
            int index = copyBackForwardList().getCurrentIndex() + steps;
            return index >= 0 && index < copyBackForwardList().getSize();
        }
    }

    @Test
    public void mainFrameErrorShowsRetryThatReloads() {
        launch();
        MyWebView web = fragment.currentWebView;
        View errorView = activity.findViewById(R.id.ll_error_webpage);
        // An error on a resource outside the main frame must leave the error view hidden; only a
        // main-frame error shows it.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("http://x/a.js", false), error());
        assertEquals(View.GONE, errorView.getVisibility());
        shadowOf(web).getWebViewClient().onReceivedError(web, request("http://x/", true), error());
        assertEquals(View.VISIBLE, errorView.getVisibility());

        // Tapping the error view hides it, shows the loading overlay again and reloads exactly
        // once.
        errorView.performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_loading).getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void linksGoToAppsThePdfReaderOrTheWebView() {
        launch();
        MyWebView web = fragment.currentWebView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // tel: links are handed out as ACTION_VIEW, and .pdf links go to PDFReaderActivity with
        // the link in the url extra.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:10086", true)));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, request("http://x/rules.pdf", true)));
        Intent pdf = nextStarted();
        assertEquals(PDFReaderActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("http://x/rules.pdf", pdf.getStringExtra("url"));

        // Links on the app's own site load in place: false, and the container still holds one
        // WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://www.citylot.example/carowner/b.html", true)));
        assertEquals(1, activity.<FrameLayout>findViewById(R.id.webContainer).getChildCount());

        assertTrue(client.shouldOverrideUrlLoading(web, request("http://x/b.html", true)));
        assertEquals("http://x/b.html", nextStarted().getDataString());
        // The String overload of shouldOverrideUrlLoading is handled the same way as the request
        // overload.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://x/c.html"));
        assertEquals("https://x/c.html", nextStarted().getDataString());

        // checkActivities(true) makes starting an activity with no handler fail, so the alipays
        // link ends in the failure toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("alipays://platformapi/startapp", true)));
        assertEquals("跳转失败,请检查应用是否安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeRightGoesBackThenFinishes() {
        launch();
        MyWebView web = fragment.currentWebView;
        shadowOf(web).pushEntryToHistory("http://x/1");
        shadowOf(web).pushEntryToHistory("http://x/2");
        // Neither a short move nor a mostly vertical one may count as a right swipe, so no goBack
        // yet.
        swipe(web, 10, 200, 60, 210);
        swipe(web, 10, 100, 100, 300);
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        // With history behind it the long right swipe goes back; once nothing is left behind, the
        // same swipe finishes the activity.
        swipe(web, 10, 200, 300, 210);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        swipe(web, 10, 200, 300, 210);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disabledNativeBackAndSwipeLeftGoToThePage() {
        launch();
        // With native back turned off, back presses and left swipes are passed to the page as
        // onNativeBack and onSlideToLeft, and the activity stays open.
        bridge().setNativeBackBtnEnable("false");
        activity.onBackPressed();
        assertEquals("javascript:onNativeBack()", js());
        swipe(fragment.currentWebView, 300, 200, 10, 210);
        assertEquals("javascript:onSlideToLeft()", js());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newWindowWithNativebackStacksWebViews() {
        launch();
        // An empty URL opens no window.
        bridge().openInNewWindow("", "true");
        assertNull(nextStarted());
        bridge().openInNewWindow("http://www.citylot.example/order", "true");
        Intent window = nextStarted();
        assertEquals(WebActivity.class.getName(), window.getComponent().getClassName());

        // The new window is launched in turn; with nativeback true, a site link opens a new
        // stacked WebView instead of loading in place.
        launch(window);
        MyWebView first = fragment.currentWebView;
        assertEquals("http://www.citylot.example/order", shadowOf(first).getLastLoadedUrl());
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, request("http://www.citylot.example/detail", true)));
        FrameLayout container = activity.findViewById(R.id.webContainer);
        assertEquals(2, container.getChildCount());
        assertEquals("http://www.citylot.example/detail", shadowOf(fragment.currentWebView).getLastLoadedUrl());
        // Back removes the top WebView first, and closes the activity only when one is left.
        activity.onBackPressed();
        assertEquals(1, container.getChildCount());
        assertSame(first, fragment.currentWebView);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshFollowsTheScroll() {
        launch();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        MyWebView web = fragment.currentWebView;
        web.scrollTo(0, 100);
        web.scrollTo(0, 0);
        // Refresh stays off while the page has not enabled it, whatever the scroll position.
        assertFalse(refresh.isEnabled());
        bridge().setNativeRefreshEnable("true");
        idle();
        assertTrue(refresh.isEnabled());
        // Once enabled, refresh follows the scroll: off when scrolled down, on again at the top.
        web.scrollTo(0, 100);
        assertFalse(refresh.isEnabled());
        web.scrollTo(0, 0);
        assertTrue(refresh.isEnabled());

        // A long downward drag from near the top starts refreshing.
        swipe(refresh, 100, 10, 100, 600);
        assertTrue(refresh.isRefreshing());
        // the spinner calls the listener at the end of an animation that runs only when drawn on a screen
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Progress reaching 100 ends the refreshing state.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void fileChooserHandsThePickedImageOrNull() {
        launch();
        MyWebView web = fragment.currentWebView;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        Uri image = Uri.parse("content://media/external/images/media/7");

        assertTrue(chrome.onShowFileChooser(web, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, received.get(0));

        chrome.onShowFileChooser(web, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void webTagsMoveInTheHistory() {
        launch();
        MyWebView web = fragment.currentWebView;
        shadowOf(web).pushEntryToHistory("http://x/list");
        // The tag marks the current history entry, so backToWebTag can return to it after later
        // pages.
        bridge().setWebTag("list");
        idle();
        shadowOf(web).pushEntryToHistory("http://x/a");
        shadowOf(web).pushEntryToHistory("http://x/b");
        bridge().backToWebTag("list");
        idle();
        assertEquals("http://x/list", web.copyBackForwardList().getCurrentItem().getUrl());

        // A tag that was never set closes the activity.
        bridge().backToWebTag("unknown");
        idle();
        assertTrue(activity.isFinishing());
        bridge().clearWebHistory();
        idle();
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void windowAndPageStyle() {
        launch();
        View decor = activity.getWindow().getDecorView();
        // Style 1 gives a transparent status bar with full-screen layout, 2 adds a light status
        // bar, and 0 restores a white bar without full-screen layout.
        bridge().setPageStyle(1);
        assertEquals(0, activity.getWindow().getStatusBarColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        bridge().setPageStyle(2);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        bridge().setPageStyle(0);
        assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        int height = Utils.getStatusBarHeight(activity);
        assertTrue(height > 0);
        bridge().getStatusBarHeight();
        // The status bar height is sent as a bare number, not quoted.
        assertEquals("javascript:getStatusBarHeightCallback(" + height + ")", js());
        bridge().closeWindow();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void containersAreTaggedWebViewsAboveABottomMargin() {
        launch();
        MyWebView home = fragment.currentWebView;
        bridge().createOrShowContainer("map", "http://x/map", 50);
        idle();
        MyWebView map = fragment.currentWebView;
        // The bottom margin is given in dp: at density 1.5, 50 becomes 75 px, applied to both the
        // WebView and the loading overlay.
        int margin = (int) (50 * activity.getResources().getDisplayMetrics().density);
        assertEquals("map", map.getWebTag());
        assertEquals("http://x/map", shadowOf(map).getLastLoadedUrl());
        assertEquals(margin, ((FrameLayout.LayoutParams) map.getLayoutParams()).bottomMargin);
        assertEquals(margin, ((FrameLayout.LayoutParams) activity.findViewById(R.id.fl_loading).getLayoutParams()).bottomMargin);
        bridge().getCurrentContainerTag();
        assertEquals("javascript:getCurrentContainerTagCallback('map')", js());

        // Asking for an existing tag again shows that WebView, calls onNativePageShowCallback on
        // its page and adds no third WebView.
        bridge().createOrShowContainer("map", "http://x/map", 50);
        assertEquals("javascript:onNativePageShowCallback()", js(map));
        assertEquals(2, activity.<FrameLayout>findViewById(R.id.webContainer).getChildCount());
    }

    @Test
    public void cookieIsStoredForTheSite() {
        launch();
        // The cookie must be readable for the site's base URL.
        bridge().storeCookie("token", "abc");
        assertTrue(CookieManager.getInstance().getCookie("http://www.citylot.example/").contains("token=abc"));
    }

    @Test
    public void publicCallsLoadReloadAndReportPayment() {
        launch();
        MyWebView home = fragment.currentWebView;
        // With false the URL loads into the current WebView; with true the home WebView is brought
        // back, made visible and loads it.
        fragment.loadUrl("http://x/p", false);
        assertEquals("http://x/p", shadowOf(home).getLastLoadedUrl());
        bridge().createOrShowContainer("me", "http://x/me", 0);
        idle();
        fragment.loadUrl("http://x/home", true);
        assertSame(home, fragment.currentWebView);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals("http://x/home", shadowOf(home).getLastLoadedUrl());
        fragment.reload();
        assertEquals(1, shadowOf(home).getReloadInvocations());
        // A successful payment result is passed to the page as payResult().
        fragment.onPayResult(true);
        assertEquals("javascript:payResult()", js());
    }
}
