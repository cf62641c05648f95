/*
 * Base for Robolectric tests that start WebActivity with an intent and then inspect its web
 * fragment, its current web view and the activities it starts. Most helpers end by idling the main
 * looper, so posted work such as the fragment transaction and script evaluation has run before a
 * test checks the result. await also waits for other threads, which makes it suitable for the
 * local HTTP server that serve starts.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.milevia.cityparking.R;
import com.milevia.cityparking.activity.WebActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Launches WebActivity as the app does and reaches the page's bridge and the pages' scripts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected WebActivity activity;
    protected BaseWebFragment fragment;

    protected WebActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity commits the fragment into fl_container, so it is found there.
        fragment = (BaseWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        // Runs work posted during start-up before the test continues.
        idle();
        return activity;
    }

    protected WebActivity launch() {
        return launch(new Intent(app, WebActivity.class));
    }

    protected BaseWebFragment.JSInterface bridge() {
        // Returns the object the page would call as NativeAPI on the fragment's current web view.
        return (BaseWebFragment.JSInterface) shadowOf(fragment.currentWebView).getJavascriptInterface("NativeAPI");
    }

    /** The script the current web view was sent last, once the main looper has run. */
    protected String js() {
        return js(fragment.currentWebView);
    }

    protected static String js(WebView webView) {
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected Intent nextStarted() {
        // Pops the oldest activity start not yet consumed, so successive calls return successive
        // starts.
        return shadowOf(app).getNextStartedActivity();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until work of other threads makes the condition hold. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds in all. The main looper is idled
        // between checks so callbacks posted from other threads can run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // The condition is checked once more, so a success on the last round still passes.
        if (!condition.getAsBoolean()) fail("timed out");
    }

    /** A finger moving over the view from one point to another. */
    protected static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // All three events share the down time. The move half-way and the up, at 100 and 200 ms
        // later, form one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /** Serves the body with the status on 127.0.0.1 and records the paths asked for. */
    protected static HttpServer serve(int status, byte[] body, List<String> paths) throws IOException {
        // Port 0 lets the system pick a free port, which server.getAddress reports back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path is recorded before the response is sent.
            paths.add(exchange.getRequestURI().getPath());
            // A length of -1 means no body, used for an empty array. Otherwise the exact length is
            // declared.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    protected static WebResourceRequest request(String url, boolean mainFrame) {
        // A fixed GET request with a gesture and no headers; only the URL and the main-frame flag
        // vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    protected static WebResourceError error() {
        // A fixed failure whose description names an unresolved host.
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
