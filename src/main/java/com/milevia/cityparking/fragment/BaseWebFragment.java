/*
 * Hosts one or more MyWebView pages stacked in webContainer and bridges them to native features
 * such as payment, sharing, scanning, navigation, push aliases and window styling. initData
 * registers a push broadcast receiver and creates the default web view through addWebView, which
 * hands it to configWebview for settings, the NativeAPI bridge, link routing and the loading
 * overlay. JSInterface methods run on the WebView's bridge thread, so most of them post a message
 * to mHandler, which runs on the main thread and changes currentWebView, tagMap, webviewMap and
 * the window flags. Back navigation first walks the current page history, then pops stacked
 * untagged web views, and finally hands off to the host activity's WebViewCallback. onDestroyView
 * unregisters the receiver and destroys every web view in the container.
 */
package com.milevia.cityparking.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.navi.model.NaviLatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.milevia.cityparking.App;
import com.milevia.cityparking.R;
import com.milevia.cityparking.activity.NaviActivity;
import com.milevia.cityparking.activity.PDFReaderActivity;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.configs.AppConfig;
import com.milevia.cityparking.configs.Utils;
import com.milevia.cityparking.interfaces.EventCallback;
import com.milevia.cityparking.interfaces.WebViewCallback;
import com.milevia.cityparking.utils.DeviceUtil;
import com.milevia.cityparking.utils.LocationHelper;
import com.milevia.cityparking.utils.SPUtils;
import com.milevia.cityparking.widget.CaptureDialog;
import com.milevia.cityparking.widget.MyWebView;
import com.milevia.cityparking.widget.WebviewDialog;
import com.milevia.lib.scannner.CaptureActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class BaseWebFragment extends BaseFragment {

    /**
     * The web view that reload, back handling, handler messages and bridge callbacks act on;
     * configWebview, onBack, loadUrl with toMainPage and message 7 all reassign it.
     */
    protected MyWebView currentWebView;
    /**
     * pushTag is set by the page through setPushContainerTag so the push receiver also notifies
     * that container; currentTag is "default" after addWebView or the container tag after message
     * 7, and message 8 reports it to the page.
     */
    private String pushTag, currentTag;
    /**
     * When nativeback is true, in-app link clicks and loadUrl stack a new web view instead of
     * loading in place; refreshAble is set by message 2 and gates the scroll listener; when
     * isNativeBackBtnEnable is false, back presses go to the page's onNativeBack().
     */
    private boolean nativeback, refreshAble, isNativeBackBtnEnable = true;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView iv_loading;
    private LinearLayout ll_error_webpage;
    private FrameLayout webContainer, fl_loading;
    /**
     * Screen density, used by message 7 to turn the page's container height into pixels.
     */
    private float density;

    private CaptureDialog dialog;
    private WebViewCallback webViewCallback;
    private EventCallback scanCallback;
    private GifDrawable gifDrawable;
    /**
     * File chooser callback waiting for the result of request code 102; onActivityResult clears it
     * after answering.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private AMapLocationClient locationClient;
    private WebviewDialog webviewDialog;
    /**
     * Last progress value from onProgressChanged; message 9 reads it to decide whether the overlay
     * is still needed.
     */
    private int currentProgress;
    /**
     * Maps page-chosen tag names to the back-forward list index recorded by message 3, so message
     * 4 can compute a relative jump.
     */
    private Map<String, Integer> tagMap = new HashMap<>();
    /**
     * Web views by tag: "default" is the first view from addWebView, the others are containers
     * created by message 7; views stacked for nativeback get no tag and are not stored here.
     */
    private Map<String, MyWebView> webviewMap = new HashMap<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web;
    }

    @Override
    public void initView() {
        swipeRefreshLayout = contentView.findViewById(R.id.swipeRefreshLayout);
        webContainer = contentView.findViewById(R.id.webContainer);
        ll_error_webpage = contentView.findViewById(R.id.ll_error_webpage);
        iv_loading = contentView.findViewById(R.id.iv_loading);
        fl_loading = contentView.findViewById(R.id.fl_loading);
        // Pull-to-refresh stays off until the page turns it on with setNativeRefreshEnable.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#99cc00"), Color.WHITE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
    }

    @Override
    public void initAction() {
        // Reloading clears the refresh spinner later, when onProgressChanged reaches 100.
        swipeRefreshLayout.setOnRefreshListener(() -> currentWebView.reload());
        // A tap on the error view hides it, brings back the loading overlay and restarts the GIF
        // before reloading; the error view comes back only if the main frame fails again.
        ll_error_webpage.setOnClickListener(v -> {
            ll_error_webpage.setVisibility(View.GONE);
            fl_loading.setVisibility(View.VISIBLE);
            if (gifDrawable != null && !gifDrawable.isRunning()) {
                gifDrawable.start();
            }
            currentWebView.reload();
        });
    }

    @Override
    public void initData() {
        Bundle arguments = getArguments();
        // Without arguments nothing is registered or loaded, which is why onDestroyView checks
        // getArguments() before unregistering.
        if (arguments == null) return;
        IntentFilter filter = new IntentFilter("com.milevia.cityparking.action.jpush");
        // The receiver is registered on the activity, so it must be unregistered on that activity
        // in onDestroyView.
        requireActivity().registerReceiver(receiver, filter);
        String url = arguments.getString("url", "http://www.citylot.example/carowner/app/index.html");
        nativeback = arguments.getBoolean("nativeback", false);
        // The location client has to exist before addWebView, because configWebview calls
        // startAssistantLocation on it for every web view it sets up.
        locationClient = new AMapLocationClient(App.getApp().getApplicationContext());
        addWebView(url);
        // The listener keeps the decoded GifDrawable so the page callbacks and handler can start
        // and stop it; returning false still lets Glide place it into iv_loading. Until it is
        // ready gifDrawable is null, so every caller checks for null.
        Glide.with(requireContext()).asGif().load(R.drawable.ic_loading).override(Target.SIZE_ORIGINAL)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        gifDrawable = resource;
                        return false;
                    }
                }).into(iv_loading);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity has to implement WebViewCallback or this cast throws; because it is
        // set on the first resume, titles that arrive earlier are not forwarded.
        if (webViewCallback == null) webViewCallback = (WebViewCallback) requireActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) dialog.cancel();
        dialog = null;
        // Drops pending messages, including the delayed 9 and 98 to 100, so none of them run on a
        // destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
        // Stops the assistant location that configWebview started for each web view, then releases
        // the client.
        if (locationClient != null) {
            locationClient.stopAssistantLocation();
            locationClient.onDestroy();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void addWebView(String url) {
        // The first call creates the "default" view and stores it; later calls, made by nativeback
        // routing, create untagged views that stack on top, while currentTag is still reset to
        // "default".
        MyWebView myWebView = new MyWebView(requireContext());
        if (webviewMap.get("default") == null) {
            myWebView.setWebTag("default");
            webviewMap.put("default", myWebView);
        }
        currentTag = "default";
        // A bottom margin of 0 lets the view fill the whole container.
        configWebview(url, myWebView, 0);
    }

    /**
     * 配置WebView
     *
     * @param url      加载的地址
     * @param myWebView App使用的WebView
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configWebview(String url, MyWebView myWebView, int bottomMargin) {
        // Hands this web view to the location client's assistant-location feature; onDestroy stops
        // it.
        locationClient.startAssistantLocation(myWebView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.bottomMargin = bottomMargin;
        // Each view is added as the last child, so it draws above the earlier ones, and onBack
        // pops the last child.
        webContainer.addView(myWebView, lp);
        final WebSettings mWebSettings = myWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);//启用js
        mWebSettings.setGeolocationEnabled(true);//启用地理定位
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setLoadWithOverviewMode(true);//设置适应屏幕
        mWebSettings.setSupportMultipleWindows(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过js打开新窗口
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setTextZoom(100);
        mWebSettings.setAllowFileAccessFromFileURLs(true);//允许file url中的js访问其他file url
        // Keeps the system user agent and appends a marker that pages can detect.
        mWebSettings.setUserAgentString(mWebSettings.getUserAgentString() + " Platform/MileviaClient");
        // For the channel named here, and only when setOnSDKScanCallback ran before initData, the
        // callback attaches its own interface; otherwise the NativeAPI bridge below is exposed.
        String name = Utils.getDefaultChannel(requireContext());
        if (name.equals("guiyang") && scanCallback != null) {
            scanCallback.onAddWebView(myWebView);
        } else {
            myWebView.addJavascriptInterface(new JSInterface(), "NativeAPI");
        }
        myWebView.setOnScrollChangeListener(new MyWebView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Scroll position toggles pull-to-refresh only after the page has enabled it
                // through message 2.
                if (!refreshAble) return;
                // Refresh stays possible only near the top: with a touch slop of 24 px, t = 10
                // enables it and t = 30 disables it, so a pull in mid-page scrolls instead of
                // refreshing.
                if (ViewConfiguration.get(requireContext()) != null && t > ViewConfiguration.get(requireContext()).getScaledTouchSlop()) {
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    swipeRefreshLayout.setEnabled(true);
                }
            }

            @Override
            public void onSlideToRight() {
                // A right swipe counts as back, with the same page-override rule as the back
                // button.
                onBackPressed();
            }

            @Override
            public void onSlideToLeft() {
                if (myWebView != null) {
                    // A left swipe is only reported to the page's onSlideToLeft(); nothing native
                    // happens.
                    myWebView.evaluateJavascript("javascript:onSlideToLeft()", value -> {
                    });
                }
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Branches are checked in order: scheme prefixes, or an outside site that is not a
                // PDF, go to an external app; then nativeback stacks a new view; then PDFs open
                // the reader. Because && binds tighter than ||, an outside PDF skips the first
                // branch, so with nativeback true it opens in a stacked view and never reaches the
                // reader.
                if (url.startsWith("tel") || url.startsWith("sms") || url.startsWith("wtai") || url.startsWith("dc") || url.startsWith("alipays")
                        || Utils.isOutsideSite(Uri.parse(url)) && !url.endsWith(".pdf") && !url.endsWith(".PDF")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no installed app can handle the intent, the exception is caught and
                        // the toast asks the user to check that the app is installed.
                        startActivity(intent);
                    } catch (Exception ignored) {
                        Toast.makeText(requireContext(), "跳转失败,请检查应用是否安装", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (nativeback) {
                    addWebView(url);
                    return true;
                } else if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    Intent intent = new Intent(requireActivity(), PDFReaderActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("tel") || url.startsWith("sms") || url.startsWith("wtai") || url.startsWith("dc") || url.startsWith("alipays")
                        || Utils.isOutsideSite(Uri.parse(url)) && !url.endsWith(".pdf") && !url.endsWith(".PDF")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception ignored) {
                        Toast.makeText(requireContext(), "跳转失败,请检查应用是否安装", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (nativeback) {
                    addWebView(url);
                    return true;
                } else if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
                    Intent intent = new Intent(requireActivity(), PDFReaderActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
                super.doUpdateVisitedHistory(webView, url, isReload);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
                super.onReceivedSslError(view, handler, sslError);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures show the error view; failed images or scripts leave the
                // page visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.isForMainFrame()) {
                    ll_error_webpage.setVisibility(View.VISIBLE);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // From API 23 on, the request-based overload handles the error, so this early
                // return keeps the error view coming from one place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;//根据api具体实现区分判断网络连接错误
                ll_error_webpage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Finishing cancels the delayed overlay check from onPageStarted and hides any
                // overlay it already showed.
                mHandler.removeMessages(9);
                fl_loading.setVisibility(View.INVISIBLE);
                if (gifDrawable != null) gifDrawable.stop();
                // Tells the page it is shown; the empty callback ignores the return value.
                view.evaluateJavascript("javascript:onNativePageShowCallback()", value -> {

                });
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The overlay appears only if the page has not finished, set a title or reached
                // 100 within 2 seconds of starting, so fast loads never flash the spinner.
                mHandler.removeMessages(9);
                mHandler.sendEmptyMessageDelayed(9, 2000);
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin without keeping the grant, so the prompt is
                // answered again on later requests.
                callback.invoke(origin, true, false);//直接允许定位，不保存授权
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Keeps the callback so onActivityResult can answer it under request code 102.
                BaseWebFragment.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                chooser.putExtra(Intent.EXTRA_INTENT, intent);
                chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

                startActivityForResult(chooser, 102);
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A received title counts as loaded enough to hide the overlay; only non-empty
                // titles are passed to the host.
                mHandler.removeMessages(9);
                fl_loading.setVisibility(View.INVISIBLE);
                if (gifDrawable != null) gifDrawable.stop();
                if (webViewCallback != null && !TextUtils.isEmpty(title)) {
                    webViewCallback.onGetTitle(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Stored for message 9, which can fire before the load reaches 100.
                currentProgress = newProgress;
                if (newProgress == 100) {
                    mHandler.removeMessages(9);
                    fl_loading.setVisibility(View.INVISIBLE);
                    if (gifDrawable != null) gifDrawable.stop();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        myWebView.loadUrl(url);
        // currentWebView is switched only after loading begins, so the new view becomes the target
        // of back handling and bridge callbacks.
        currentWebView = myWebView;
    }

    /**
     * public方法
     **/
    public void loadUrl(String url, boolean toMainPage) {
        if (toMainPage) {
            try {
                currentWebView.setVisibility(View.GONE);
                currentWebView = webviewMap.get("default");
                currentWebView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (currentWebView != null) {
            if (nativeback) {
                addWebView(url);
            } else {
                currentWebView.loadUrl(url);
            }
        }
    }

    public void reload() {
        if (currentWebView != null) currentWebView.reload();
    }

    /**
     * The page can take over the back action by calling setNativeBackBtnEnable("false"), and then
     * gets onNativeBack() instead.
     */
    public void onBackPressed() {
        if (isNativeBackBtnEnable) {
            onBack();
        } else if (currentWebView != null) {
            currentWebView.evaluateJavascript("javascript:onNativeBack()", value -> {
            });
        }
    }

    /**
     * Back order: page history first, then the top stacked view, then the host. Example: default
     * plus two stacked views with no history gives three presses, which remove the third view,
     * remove the second, then call webViewCallback.onBack().
     */
    private void onBack() {
        if (currentWebView.canGoBack()) {
            currentWebView.goBack();
        } else {
            int childCount = webContainer.getChildCount();
            // Only an untagged top view is popped, so a tagged container or the default view on
            // top sends back to the host; the cast expects every child to be a MyWebView, as
            // configWebview adds them.
            if (childCount > 1 && ((MyWebView) webContainer.getChildAt(childCount - 1)).getWebTag() == null) {
                webContainer.removeViewAt(childCount - 1);
                currentWebView = (MyWebView) webContainer.getChildAt(webContainer.getChildCount() - 1);
            } else {
                if (webViewCallback != null) webViewCallback.onBack();
            }
        }
    }

    /**
     * Both outcomes lead to the same payResult() call, so the page receives no success flag from
     * this path.
     */
    public void onPayResult(boolean paid) {
        mHandler.sendEmptyMessage(paid ? 0 : 1);
    }

    /**
     * Has to be set before initData for the channel check in configWebview to use it; the scan,
     * release and map bridge methods also forward to it.
     */
    public void setOnSDKScanCallback(EventCallback eventCallback) {
        scanCallback = eventCallback;
    }

    /**
     * 构造一个用于请求的唯一标识
     *
     * @param type 分享的类型, 图片类型、文本类型、网页类型、音乐类型、视频类型
     * @return 唯一标识
     */
    private String buildTransaction(final String type) {
        // Appends the current millisecond count to the type, for example "webpage" followed by
        // that number; with a null type the number alone is used.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Bitmap转ByteArray
     *
     * @param bmp          图片
     * @param needRecycler 是否回收
     * @return 字节数组
     */
    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycler) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling comes after compress, so the bytes are already in the stream when the bitmap
        // is freed.
        if (needRecycler) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                case 1:
                    currentWebView.evaluateJavascript("javascript:payResult()", value -> {
                    });
                    break;
                case 2:
                    // parseBoolean gives true only for "true" in any letter case; null and any
                    // other text turn refresh off.
                    if (swipeRefreshLayout != null) {
                        try {
                            String enableValue = (String) msg.obj;
                            refreshAble = Boolean.parseBoolean(enableValue);
                            swipeRefreshLayout.setEnabled(refreshAble);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    String webTag = (String) msg.obj;
                    // Stores the current position under the tag, for example "list" at index 2,
                    // for a later backToWebTag.
                    int currentIndex = currentWebView.copyBackForwardList().getCurrentIndex();
                    tagMap.put(webTag, currentIndex);
                    break;
                case 4:
                    String tag = (String) msg.obj;
                    // An empty tag keeps the step at -1, which means one entry back.
                    int backToTag = -1;
                    try {
                        if (!TextUtils.isEmpty(tag)) {
                            // Step is the recorded index minus the current one: recorded 2 and
                            // current 5 give -3, three entries back. An unknown tag unboxes null
                            // and throws, and the catch falls back to onBack.
                            backToTag = tagMap.get(tag) - currentWebView.copyBackForwardList().getCurrentIndex();
                        }
                        // A step the history cannot make, for example past its start, falls back
                        // to onBack, which can pop a stacked view or leave the page.
                        if (currentWebView.canGoBackOrForward(backToTag)) {
                            currentWebView.goBackOrForward(backToTag);
                        } else {
                            onBack();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onBack();
                    }
                    break;
                case 5:
                    currentWebView.clearHistory();
                    break;
                case 6:
                    String alias = (String) msg.obj;
                    if (TextUtils.isEmpty(alias)) {
                        // The sequence argument is the current time in whole minutes cast to int,
                        // so two calls in the same minute share it; an empty alias deletes the
                        // alias instead of setting it.
                        JPushInterface.deleteAlias(requireActivity(), (int) (System.currentTimeMillis() / (1000 * 60)));
                    } else {
                        JPushInterface.setAlias(requireActivity(), (int) (System.currentTimeMillis() / (1000 * 60)), alias);
                    }
                    break;
                case 7:
                    // Skips the message once the fragment is detached, because requireContext and
                    // requireActivity would throw.
                    if (!isAdded()) return;
                    Bundle data = msg.getData();
                    String containerTag = data.getString("tag");
                    String containerUrl = data.getString("url");
                    // Converts the page's height in dp to pixels: 56 at density 3.0 gives a margin
                    // of 168 px.
                    int bottomHeight = (int) (data.getInt("height") * density);
                    if (containerTag != null && containerUrl != null) {
                        // The error and loading overlays get the same bottom margin as the
                        // container, so they leave the native area below uncovered.
                        FrameLayout.MarginLayoutParams layoutParams = (FrameLayout.MarginLayoutParams) ll_error_webpage.getLayoutParams();
                        layoutParams.bottomMargin = bottomHeight;
                        ll_error_webpage.setLayoutParams(layoutParams);
                        FrameLayout.MarginLayoutParams loadingLayoutParams = (FrameLayout.MarginLayoutParams) fl_loading.getLayoutParams();
                        loadingLayoutParams.bottomMargin = bottomHeight;
                        fl_loading.setLayoutParams(loadingLayoutParams);
                        // Hides every container except "default" before the requested one is made
                        // visible again below.
                        for (Map.Entry<String, MyWebView> entry : webviewMap.entrySet()) {
                            if (!entry.getKey().equals("default")) {
                                webviewMap.get(entry.getKey()).setVisibility(View.GONE);//隐藏其他
                            }
                        }
                        MyWebView containerWebView;
                        // An unknown tag creates, tags, stores and configures a new container with
                        // the computed bottom margin.
                        if (webviewMap.get(containerTag) == null) {
                            containerWebView = new MyWebView(requireContext());
                            containerWebView.setWebTag(containerTag);
                            webviewMap.put(containerTag, containerWebView);
                            configWebview(containerUrl, containerWebView, bottomHeight);
                        } else {
                            containerWebView = webviewMap.get(containerTag);
                            // A known container is reloaded only when the URL differs and is not
                            // empty; otherwise the page is just told it is shown again.
                            if (containerUrl.equals(containerWebView.getUrl()) || TextUtils.isEmpty(containerUrl)) {
                                containerWebView.evaluateJavascript("javascript:onNativePageShowCallback()", value -> {
                                });
                            } else {
                                containerWebView.loadUrl(containerUrl);
                            }
                        }
                        currentTag = containerTag;
                        currentWebView = containerWebView;
                        currentWebView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 8:
                    // Sends the current tag back as a single-quoted string argument.
                    currentWebView.evaluateJavascript("javascript:getCurrentContainerTagCallback('" + currentTag + "')", value -> {

                    });
                    break;
                case 9:
                    // Runs 2 seconds after a page starts: if loading has reached 100 the overlay
                    // is kept hidden, otherwise it is shown and the GIF started, once only,
                    // because of the visibility check.
                    if (currentProgress == 100) {
                        fl_loading.setVisibility(View.INVISIBLE);
                        if (gifDrawable != null) gifDrawable.stop();
                    } else {
                        if (fl_loading.getVisibility() != View.VISIBLE) {
                            fl_loading.setVisibility(View.VISIBLE);
                            if (gifDrawable != null && !gifDrawable.isRunning()) gifDrawable.start();
                        }
                    }
                    break;
                case 98:
                    if (!isAdded()) return;
                    // Posted 100 ms after setPageStyle type 1, it sets the stable fullscreen
                    // layout again without the hide-navigation flag.
                    requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    break;
                case 99:
                    if (!isAdded()) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Posted after setPageStyle type 2, it sets the flags again; the light
                        // status bar flag exists only from API 23, so older versions get the plain
                        // fullscreen layout.
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                    break;
                case 100:
                    if (!isAdded()) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Posted after the default page style, it switches the status bar to the
                        // light style on API 23 and above, replacing the flags that style had just
                        // set.
                        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    break;
            }
        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (dialog != null && dialog.isShowing()) {
            dialog.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 101) {
                if (!data.hasExtra("resultText")) return;
                String resultText = data.getStringExtra("resultText");
                try {
                    Uri uri = Uri.parse(resultText);
                    if (uri.getQueryParameterNames() != null && uri.getQueryParameterNames().size() > 0) {
                        resultText = resultText + "&actor=carowner-app";
                    } else {
                        resultText = resultText + "?actor=carowner-app";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 扫码内容作为转义后的字符串字面量传给js
                currentWebView.evaluateJavascript("javascript:resolveScanner(" + JSONObject.quote(resultText) + ")", value -> {

                });
            } else if (requestCode == 102) {
                Uri result = data.getData();
                // Passes the picked content Uri to the page as a one-element array, then drops the
                // callback so a later chooser can store a new one.
                if (filePathCallback != null && result != null) filePathCallback.onReceiveValue(new Uri[]{result});
                filePathCallback = null;
            }
        } else {
            if (requestCode == 102) {
                // A cancelled or failed pick answers with null, which the WebView needs before it
                // will open another chooser.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webviewDialog != null) webviewDialog.cancel();
        // Unregisters only when initData registered, which happens only if arguments were present.
        if (getArguments() != null) requireActivity().unregisterReceiver(receiver);//没有参数时initData未注册
        mHandler.removeCallbacksAndMessages(null);
        // Each web view is destroyed before removal, including hidden containers and stacked
        // views.
        for (int i = 0; i < webContainer.getChildCount(); i++) ((WebView) webContainer.getChildAt(i)).destroy();
        webContainer.removeAllViews();
    }

    /**
     * 提供给网页调用的原生接口
     */
    public class JSInterface {

        /**
         * Alipay's payV2 blocks until the payment UI finishes, so it runs on a new thread; a
         * resultStatus of "9000" posts message 0 and anything else posts 1.
         */
        @JavascriptInterface
        public void payByAli(String orderInfo) {
            if (TextUtils.isEmpty(orderInfo)) return;
            Runnable payRunnable = () -> {
                PayTask alipay = new PayTask(requireActivity());
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("map", result.toString());
                if (result.get("resultStatus").equals("9000")) {
                    mHandler.sendEmptyMessage(0);
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            };
            new Thread(payRunnable).start();
        }

        @JavascriptInterface
        public void payByWx(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
            // Writes the page's app id into the shared AppConfig.WX_APP_ID before registering, so
            // the last bridge call decides the id that other code reads.
            AppConfig.WX_APP_ID = appId;
            IWXAPI wxapi = WXAPIFactory.createWXAPI(requireActivity(), AppConfig.WX_APP_ID, true);
            wxapi.registerApp(AppConfig.WX_APP_ID);
            PayReq payReq = new PayReq();
            payReq.appId = appId;
            payReq.partnerId = partnerId;
            payReq.prepayId = prepayId;
            // "Sign=WXPay" is the fixed package value the WeChat pay request expects; the result
            // is not handled here.
            payReq.packageValue = "Sign=WXPay";
            payReq.nonceStr = nonceStr;
            payReq.timeStamp = timeStamp;
            payReq.sign = sign;
            wxapi.sendReq(payReq);
        }

        @JavascriptInterface
        public void launchWXMiniProgram(String appId, String userName, String path, int type) {
            AppConfig.WX_APP_ID = appId;
            IWXAPI wxapi = WXAPIFactory.createWXAPI(requireActivity(), AppConfig.WX_APP_ID, true);
            wxapi.registerApp(AppConfig.WX_APP_ID);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName; // 填小程序原始id
            req.path = path;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
            // Type 0 opens the release build, 1 the test build, and any other value the preview
            // build.
            if (type == 0) {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            } else if (type == 1) {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
            } else {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
            }
            wxapi.sendReq(req);
        }

        @JavascriptInterface
        public void share(String scene, String title, String description, String thumbUrl, String webpageUrl, String appId) {
            AppConfig.WX_APP_ID = appId;
            IWXAPI wxapi = WXAPIFactory.createWXAPI(requireActivity(), AppConfig.WX_APP_ID, true);
            wxapi.registerApp(AppConfig.WX_APP_ID);
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = webpageUrl;
            WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
            mediaMessage.title = title;
            mediaMessage.description = description;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.message = mediaMessage;
            req.transaction = buildTransaction("webpage");
            // "0" shares to a chat session; any other value shares to the timeline.
            if (scene.equals("0")) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            // With no thumbnail URL, the bundled logo is scaled to 150 by 150; the original is
            // recycled at once and the scaled copy after PNG encoding.
            if (TextUtils.isEmpty(thumbUrl)) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                bitmap.recycle();
                mediaMessage.thumbData = bmpToByteArray(scaleBitmap, true);
                wxapi.sendReq(req);
            } else {
                // The thumbnail is fetched with OkHttp; on failure or a read error the share is
                // still sent, only without the thumbnail.
                new Thread(() -> {
                    Request request = new Request.Builder().url(thumbUrl).get().build();
                    OkHttpClient client = new OkHttpClient();
                    Call call = client.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            requireActivity().runOnUiThread(() -> wxapi.sendReq(req));//缩略图下载失败时不带缩略图分享
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // In onResponse 方法之内,不可直接对UI进行操作,需要放入到主线程中
                                mediaMessage.thumbData = response.body().bytes();
                                // OkHttp callbacks run off the main thread, so sending is moved
                                // back with runOnUiThread.
                                requireActivity().runOnUiThread(() -> wxapi.sendReq(req));
                            } catch (IOException e) {
                                e.printStackTrace();
                                requireActivity().runOnUiThread(() -> wxapi.sendReq(req));
                            }
                        }
                    });
                }).start();
            }
        }

        @JavascriptInterface
        public void startNavi(String startLng, String startLat, String endLng, String endLat) {
            try {
                Intent intent = new Intent(requireActivity(), NaviActivity.class);
                // The page passes longitude first, but NaviLatLng takes latitude first, so the
                // arguments are swapped here; text that cannot be parsed throws and is caught, and
                // nothing opens.
                NaviLatLng start = new NaviLatLng(Double.parseDouble(startLat), Double.parseDouble(startLng));
                NaviLatLng end = new NaviLatLng(Double.parseDouble(endLat), Double.parseDouble(endLng));
                intent.putExtra("startNaviLatLng", start);
                intent.putExtra("endNaviLatLng", end);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openInNewWindow(String url, String nativeback) {
            if (TextUtils.isEmpty(url)) return;
            Intent intent = new Intent(requireActivity(), WebActivity.class);
            intent.putExtra("url", url);
            try {
                intent.putExtra("nativeback", Boolean.parseBoolean(nativeback));
            } catch (Exception e) {
                intent.putExtra("nativeback", true);
            }
            startActivity(intent);
        }

        @JavascriptInterface
        public void openInNewWindow(String url) {
            if (TextUtils.isEmpty(url)) return;
            Intent intent = new Intent(requireActivity(), WebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("nativeback", true);
            startActivity(intent);
        }

        @JavascriptInterface
        public void setNativeRefreshEnable(String enable) {
            // The value is handed to message 2, so the SwipeRefreshLayout changes on the main
            // thread.
            Message message = mHandler.obtainMessage(2);
            message.obj = enable;
            message.sendToTarget();
        }

        @JavascriptInterface
        public void openScanner() {
            // The result comes back to onActivityResult under request code 101 and is sent to
            // resolveScanner.
            startActivityForResult(new Intent(requireActivity(), CaptureActivity.class), 101);
        }

        @JavascriptInterface
        public void setJPushAlias(String tag) {
            Message message = mHandler.obtainMessage(6);
            message.obj = tag;
            message.sendToTarget();
        }

        @JavascriptInterface
        public void setWebTag(String tag) {
            // Must be called while the page is at the history entry that backToWebTag should later
            // return to.
            Message message = mHandler.obtainMessage(3);
            message.obj = tag;
            message.sendToTarget();
        }

        @JavascriptInterface
        public void backToWebTag(String tag) {
            Message message = mHandler.obtainMessage(4);
            message.obj = tag;
            message.sendToTarget();
        }

        @JavascriptInterface
        public void clearWebHistory() {
            mHandler.sendEmptyMessage(5);
        }

        @JavascriptInterface
        public void setNativeBackBtnEnable(String enable) {
            try {
                // Written straight from the bridge thread; onBackPressed reads it on the main
                // thread at the next back press.
                isNativeBackBtnEnable = Boolean.parseBoolean(enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getAvatar() {
            // Avatar and picture requests share one CaptureDialog; each call replaces its
            // callback, so the last requester gets the image. Cropping is on here and off in
            // getPicture.
            requireActivity().runOnUiThread(() -> {
                try {
                    if (dialog == null) {
                        dialog = new CaptureDialog(requireContext());
                        dialog.setWebFragment(BaseWebFragment.this);
                    }
                    dialog.setCallback(s -> {
                        try {
                            // Wrapping the image string in a JSONObject gives the page a properly
                            // escaped object literal as the argument.
                            JSONObject json = new JSONObject();
                            json.put("imageData", s);
                            currentWebView.evaluateJavascript("javascript:onGetAvatarData(" + json.toString() + ")", value -> {
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    dialog.setCropAble(true);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void getPicture() {
            requireActivity().runOnUiThread(() -> {
                try {
                    if (dialog == null) {
                        dialog = new CaptureDialog(requireContext());
                        dialog.setWebFragment(BaseWebFragment.this);
                    }
                    dialog.setCallback(s -> {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("imageData", s);
                            currentWebView.evaluateJavascript("javascript:getPictureCallback(" + json.toString() + ")", value -> {
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    dialog.setCropAble(false);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void closeWindow() {
            requireActivity().runOnUiThread(() -> requireActivity().finish());
        }

        @JavascriptInterface
        public void setPageStyle(int type) {
            // Type 1 draws under a transparent status bar, type 2 does the same with a light
            // status bar from API 23 on, and any other value puts content below a white status
            // bar; the top margin is changed only on API 22 and below.
            requireActivity().runOnUiThread(() -> {
                Window window = requireActivity().getWindow();
                if (type == 1) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    mHandler.sendEmptyMessageDelayed(98, 100);
                    // Type 1 sets the status bar colour only when it is not already transparent;
                    // type 2 sets it every time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && window.getStatusBarColor() != Color.TRANSPARENT)
                        window.setStatusBarColor(Color.TRANSPARENT);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
                        lp.topMargin = 0;
                        swipeRefreshLayout.setLayoutParams(lp);

                    }
                } else if (type == 2) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    } else {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    }
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
                        lp.topMargin = 0;
                        swipeRefreshLayout.setLayoutParams(lp);
                    }
                    mHandler.sendEmptyMessageDelayed(99, 100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.setStatusBarColor(Color.TRANSPARENT);
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
                        // On API 22 and below the content is moved down by the status bar height
                        // itself, since it is not drawn under the bar.
                        lp.topMargin = Utils.getStatusBarHeight(requireContext());
                        swipeRefreshLayout.setLayoutParams(lp);
                    }
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    mHandler.sendEmptyMessageDelayed(100, 100);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        window.setStatusBarColor(Color.WHITE);
                }
            });
        }

        @JavascriptInterface
        public void getStatusBarHeight() {
            requireActivity().runOnUiThread(() -> {
                int statusBarHeight = Utils.getStatusBarHeight(requireContext());
                // The height is inserted as a bare number, so the page receives a numeric
                // argument.
                currentWebView.evaluateJavascript("javascript:getStatusBarHeightCallback(" + statusBarHeight + ")", value -> {
                });
            });
        }

        @JavascriptInterface
        public void createOrShowContainer(String tag, String url, int height) {
            // Parameters go through a Bundle to message 7, because containers must be created and
            // shown on the main thread.
            Message message = mHandler.obtainMessage(7);
            Bundle bundle = new Bundle();
            bundle.putString("tag", tag);
            bundle.putString("url", url);
            bundle.putInt("height", height);
            message.setData(bundle);
            message.sendToTarget();
        }

        @JavascriptInterface
        public void setPushContainerTag(String tag) {
            // Read by the push receiver, which also notifies this container if it exists in
            // webviewMap.
            pushTag = tag;
        }

        @JavascriptInterface
        public void getCurrentContainerTag() {
            mHandler.sendEmptyMessage(8);
        }

        @JavascriptInterface
        public void storeCookie(String key, String value) {
            Uri gy = Uri.parse("http://www.citylot.example/carowner/app/index.html");
            // The cookie is set on the scheme and authority of the fixed home page, as a bare
            // key=value with no attributes.
            CookieManager.getInstance().setCookie(gy.getScheme() + "://" + gy.getAuthority(), key + "=" + value);
            // flush writes cookies to storage from API 21; older versions use CookieSyncManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
        }

        @JavascriptInterface
        public void scanIDCard(String id) {
            // These scanner and map calls do nothing unless setOnSDKScanCallback supplied a
            // callback.
            if (scanCallback != null) scanCallback.onScanIDCard(id);
        }

        @JavascriptInterface
        public void scanBankCard() {
            if (scanCallback != null) scanCallback.onScanBankCard();
        }

        @JavascriptInterface
        public void releaseSDK() {
            if (scanCallback != null) scanCallback.onReleaseSDK();
        }

        @JavascriptInterface
        public void requestLocation() {
            // Each request replaces the singleton helper's callback, so only the latest page
            // request is answered; both values are JSON-quoted before they reach the page.
            LocationHelper.getInstance().setOnLocationCallback((local, address) -> {
                requireActivity().runOnUiThread(() -> currentWebView.evaluateJavascript("javascript:requestLocationCallback(" + JSONObject.quote(local) + "," + JSONObject.quote(address) + ")", value -> {

                }));
            });
            LocationHelper.getInstance().startLocation();
        }

        @JavascriptInterface
        public void getUniqueId() {
            requireActivity().runOnUiThread(() -> {
                String uniqueId = DeviceUtil.getDeviceId(requireContext());
                // Values from these getters are placed inside single quotes as string arguments to
                // the page callbacks.
                currentWebView.evaluateJavascript("javascript:getUniqueIdCallback('" + uniqueId + "')", value -> {

                });
            });
        }

        @JavascriptInterface
        public void getAppVersion() {
            requireActivity().runOnUiThread(() -> {
                String version = Utils.getAppVersion(requireContext());
                currentWebView.evaluateJavascript("javascript:getAppVersionCallback('" + version + "')", value -> {

                });
            });
        }

        @JavascriptInterface
        public void getAppChannel() {
            requireActivity().runOnUiThread(() -> {
                String channel = Utils.getAppChannel(requireContext());
                currentWebView.evaluateJavascript("javascript:getAppChannelCallback('" + channel + "')", value -> {

                });
            });
        }

        @JavascriptInterface
        public void getPolicyVersion() {
            requireActivity().runOnUiThread(() -> {
                // Returns whatever setPolicyVersion last stored through SPUtils, so the page can
                // compare versions across launches.
                String policyVersion = SPUtils.getInstance().getPolicyVersion();
                currentWebView.evaluateJavascript("javascript:getPolicyVersionCallback('" + policyVersion + "')", value -> {

                });
            });
        }

        @JavascriptInterface
        public void setPolicyVersion(String policyVersion) {
            SPUtils.getInstance().setPolicyVersion(policyVersion);
        }

        @JavascriptInterface
        public void showDialog(String url, int width, int height) {
            requireActivity().runOnUiThread(() -> {
                // Each call creates a new dialog and replaces the reference, so cancelDialog and
                // onDestroyView reach only the most recent one.
                webviewDialog = new WebviewDialog(requireContext(), url, width, height);
                webviewDialog.show();
            });
        }

        @JavascriptInterface
        public void cancelDialog() {
            if (webviewDialog == null) return;
            requireActivity().runOnUiThread(() -> webviewDialog.cancel());
        }

        @JavascriptInterface
        public void exitApp() {
            // Ends the whole app process at once, skipping the normal lifecycle callbacks.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        @JavascriptInterface
        public void openWebviewMap(String url, String showDefault) {
            if (scanCallback != null) scanCallback.onOpenWebviewMap(url, showDefault);
        }

        @JavascriptInterface
        public void getDeviceInfo() {
            requireActivity().runOnUiThread(() -> {
                JSONObject deviceInfo = DeviceUtil.getDeviceInfo(requireContext());
                // The JSONObject's string form is inserted unquoted, so the page receives an
                // object literal.
                currentWebView.evaluateJavascript("javascript:getDeviceInfoCallback(" + deviceInfo + ")", value -> {

                });
            });
        }
    }

    /**
     * Registered in initData before addWebView creates "default"; both run on the main thread, so
     * a broadcast is never handled before that view exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (intent.getAction().equals("com.milevia.cityparking.action.jpush")) {
                // Every push notifies the default page, and also the container named by pushTag
                // when that container has been created.
                webviewMap.get("default").evaluateJavascript("javascript:onReceiveMessageCallback()", value -> {
                });
                if (pushTag != null && webviewMap.get(pushTag) != null) {
                    webviewMap.get(pushTag).evaluateJavascript("javascript:onReceiveMessageCallback()", value -> {
                    });
                }
            }
        }
    };

}
