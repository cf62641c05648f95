/*
 * Starts the app the way the launcher does and checks the home page comes up: the launcher
 * activity is looked up in the package manager and launched with an optional url system property,
 * then its WebView, loading image, page-finished and title handling are checked. A second test
 * puts a BaseWebFragment with no arguments into the container and removes it again, checking that
 * nothing is left behind.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.milevia.cityparking.R;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.widget.MyWebView;

import org.junit.Test;

/**
 * Job 1, and the README's start command: launches the manifest's launcher activity (given -Durl=…
 * as its url) and prints what it shows.
 */
public class StartAppTest extends AppTest {

    @Test
    public void launcherActivityShowsTheHomePage() throws InterruptedException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity of this package that answers MAIN with the LAUNCHER category.
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(WebActivity.class.getName(), launcher);
        String url = System.getProperty("url");
        // A null url extra makes the activity fall back to its built-in home page, which the
        // assertion below expects.
        launch(new Intent(main).setClassName(app, launcher).putExtra("url", url));

        MyWebView web = fragment.currentWebView;
        String expected = url == null ? "http://www.citylot.example/carowner/app/index.html" : url;
        assertEquals(expected, shadowOf(web).getLastLoadedUrl());
        assertSame(activity.findViewById(R.id.webContainer), web.getParent());
        assertNotNull(bridge());
        ImageView loading = activity.findViewById(R.id.iv_loading);
        // Glide loads the loading GIF off the main thread, so the drawable is awaited rather than
        // asserted at once.
        await(() -> loading.getDrawable() instanceof GifDrawable);

        // Finishing the page hides the loading overlay, as INVISIBLE rather than GONE.
        shadowOf(web).getWebViewClient().onPageFinished(web, expected);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fl_loading).getVisibility());
        // The page's title becomes the activity's title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "停车首页");
        assertEquals("停车首页", activity.getTitle().toString());
        System.out.println("Started " + launcher + ": " + web.getClass().getSimpleName() + " in webContainer loaded "
                + shadowOf(web).getLastLoadedUrl() + ", NativeAPI bound, page title \"" + activity.getTitle() + "\"");
    }

    @Test
    public void fragmentWithoutArgumentsIsRemovedCleanly() {
        launch();
        FragmentManager manager = activity.getSupportFragmentManager();
        // Built with no arguments; adding it and removing it at once must not throw.
        BaseWebFragment bare = new BaseWebFragment();
        manager.beginTransaction().replace(R.id.fl_container, bare).commitNow();
        manager.beginTransaction().remove(bare).commitNow();
        assertNull(manager.findFragmentById(R.id.fl_container));
    }
}
