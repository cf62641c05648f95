/*
 * Shows a web page in a centered dialog that is sized as a percentage of the screen and cannot be
 * dismissed by the user. It also bridges that page to native code. The page calls methods on the
 * NativeAPI object. Calls that need a reply, or that close the dialog, post a message code to
 * mHandler, which answers by evaluating a named JavaScript callback in the page. Every navigation
 * goes first through upgradeApp, which sends upgradeapp: links to an app store or a browser, and
 * then through openOutsideSite, which hands other-domain links to an external activity. A failed
 * main-frame load shows an error layout, and tapping it reloads the page.
 */
package com.milevia.cityparking.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.milevia.cityparking.R;
import com.milevia.cityparking.activity.WebActivity;
import com.milevia.cityparking.configs.Utils;
import com.milevia.cityparking.utils.DeviceUtil;
import com.milevia.cityparking.utils.SPUtils;

public class WebviewDialog extends Dialog {

    private MyWebView webView;
    private LinearLayout ll_error_webpage;
    private String loadUrl;
    /**
     * Percent of screen width and height given to the window in onCreate; for example, 80 on a
     * 1080 px wide screen gives 864 px.
     */
    private int fractionW;
    private int fractionH;

    /**
     * JavascriptInterface methods run off the UI thread, so they only post a code here. Handling
     * then runs on the looper of the thread that constructed the dialog, where WebView calls are
     * allowed. Code 1 cancels the dialog, and codes 2 to 5 reply with the device id, app version,
     * channel and policy version.
     */
    private Handler mHandler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    WebviewDialog.this.cancel();
                    break;
                case 2:
                    String imei = DeviceUtil.getDeviceId(getContext());
                    // The reply goes back by calling a global function the page must define, and
                    // the JavaScript result is ignored. The other cases follow the same pattern.
                    webView.evaluateJavascript("javascript:getUniqueIdCallback('" + imei + "')", value -> {
                    });
                    break;
                case 3:
                    String version = Utils.getAppVersion(getContext());
                    webView.evaluateJavascript("javascript:getAppVersionCallback('" + version + "')", value -> {
                    });
                    break;
                case 4:
                    String appChannel = Utils.getAppChannel(getContext());
                    webView.evaluateJavascript("javascript:getAppChannelCallback('"+appChannel+"')", value -> {
                    });
                    break;
                case 5:
                    String policyVersion = SPUtils.getInstance().getPolicyVersion();
                    webView.evaluateJavascript("javascript:getPolicyVersionCallback('" + policyVersion+ "')", value -> {
                    });
                    break;
            }
        }
    };

    public WebviewDialog(Context context, String loadUrl, int fractionW, int fractionH) {
        super(context, R.style.centerDialogStyle);
        this.loadUrl = loadUrl;
        this.fractionW = fractionW;
        this.fractionH = fractionH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        // Multiplying before dividing keeps integer precision: 1080 * 85 / 100 = 918 px, whereas
        // 85 / 100 first would give 0.
        params.width = screenWidth * fractionW / 100;
        params.height = screenHeight * fractionH / 100;
        window.setAttributes(params);

        // Neither the back key nor an outside tap closes the dialog; the page must call
        // cancelDialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming BACK stops it from reaching the dialog at all, while every other key
                // falls through to normal handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        webView = findViewById(R.id.webView);
        ll_error_webpage = findViewById(R.id.ll_error_webpage);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        //设置允许进行文件访问
        webSettings.setAllowFileAccess(true);
        //设置文本缩放
        webSettings.setTextZoom(100);
        //能否访问通过 file scheme URLs，如file:///android_asset/index.html等
        webSettings.setAllowFileAccessFromFileURLs(true);
        String oldAgent = webSettings.getUserAgentString();
        // Appends a platform token to the default agent instead of replacing it, so the WebView's
        // own identification is kept.
        webSettings.setUserAgentString(oldAgent + " Platform/MileviaClient");

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload fires for every failed resource. Only main-frame failures show the
                // error layout, so a failed subresource such as an image does not trigger it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.isForMainFrame()) {
                    ll_error_webpage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                // Order matters: upgrade links are checked before the domain test, so an
                // upgradeapp: URL never reaches openOutsideSite. Returning true stops the WebView
                // from loading the URL itself.
                if (upgradeApp(uri)) return true;
                if (openOutsideSite(uri)) return true;

                return super.shouldOverrideUrlLoading(webView, url);
            }

            // Request-based overload used on API 24 and later, with the same routing as the string
            // version.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (upgradeApp(uri)) return true;
                if (openOutsideSite(uri)) return true;
                return super.shouldOverrideUrlLoading(webView, request);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // From API 23 the request-based onReceivedError above already handles errors, so
                // this legacy overload only acts on older devices and avoids handling the same
                // error twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
                ll_error_webpage.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new DialogJSInterface(), "NativeAPI");
        // Tapping the error layout retries by reloading the current page.
        ll_error_webpage.setOnClickListener(view -> webView.reload());
        // Loading starts last, after both clients and the NativeAPI bridge are attached, so the
        // first page already sees them.
        webView.loadUrl(loadUrl);
    }

    /**
     * 自营app升级跳转
     */
    private boolean upgradeApp(Uri uri) {
        //upgradeapp://upgrade?url=...
        String appChannel = Utils.getAppChannel(getContext());
        String scheme = uri.getScheme();
        // For a known channel, the app opens that store's detail page for this package if the
        // store app is installed. Otherwise, and for any unknown channel, the download URL carried
        // in the link opens in a browser. For example, channel huawei on a device without
        // com.huawei.appmarket falls through to openByBrowser.
        if (scheme.equals("upgradeapp")) {
            if (appChannel.equals("oppo") && Utils.isAvailable(getContext(), "com.oppo.market")) {
                Utils.launchAppDetail(getContext(), getContext().getPackageName(), "com.oppo.market");
            } else if (appChannel.equals("huawei") && Utils.isAvailable(getContext(), "com.huawei.appmarket")) {
                Utils.launchAppDetail(getContext(), getContext().getPackageName(), "com.huawei.appmarket");
            } else if (appChannel.equals("xiaomi") && Utils.isAvailable(getContext(), "com.xiaomi.market")) {
                Utils.launchAppDetail(getContext(), getContext().getPackageName(), "com.xiaomi.market");
            } else if(appChannel.equals("360") && Utils.isAvailable(getContext(), "com.qihoo.appstore")) {
                Utils.launchAppDetail(getContext(), getContext().getPackageName(), "com.qihoo.appstore");
            } else if (appChannel.equals("tencent") && Utils.isAvailable(getContext(), "com.tencent.android.qqdownloader")){
                Utils.launchAppDetail(getContext(), getContext().getPackageName(), "com.tencent.android.qqdownloader");
            } else if (appChannel.equals("guiyang")) { //贵阳用默认的跳转
                // This channel chooses the store by device brand instead of channel, lower-cased
                // so that HUAWEI matches huawei.
                String brand = Build.BRAND.toLowerCase();
                if (brand.equals("oppo") && Utils.isAvailable(getContext(), "com.oppo.market")) {
                    Utils.launchAppDetail(getContext(), getContext().getPackageName(), "com.oppo.market");
                } else if (brand.equals("huawei") && Utils.isAvailable(getContext(), "com.huawei.appmarket")) {
                    Utils.launchAppDetail(getContext(), getContext().getPackageName(), "com.huawei.appmarket");
                } else if (brand.equals("xiaomi") && Utils.isAvailable(getContext(), "com.xiaomi.market")) {
                    Utils.launchAppDetail(getContext(), getContext().getPackageName(), "com.xiaomi.market");
                } else {
                    openByBrowser(uri);
                }
            } else {
                openByBrowser(uri);
            }
            // Any upgradeapp link is consumed here, whichever branch ran, so the WebView never
            // tries to load it.
            return true;
        }
        return false;
    }

    /**
     * App网页域名以外的页面不在对话框中打开, 交给浏览器
     */
    private boolean openOutsideSite(Uri uri) {
        // Links the helper does not flag as outside return false and load inside the dialog.
        // Outside links always return true, even when no activity can handle them and only the
        // toast appears.
        if (!Utils.isOutsideSite(uri)) return false;
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(getContext(), "跳转失败", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * 使用浏览器打开url连接
     *
     * @param uri 集成应用apk下载连接
     */
    private void openByBrowser(Uri uri) {
        String url;
        try {
            url = uri.toString();
            //获取下载地址
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.split("url=")[1]));
            System.out.println("openByBrowser -> " + url.split("url=")[1]);
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "跳转失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Exposed to page JavaScript as NativeAPI. Only the annotated methods are callable, and they
     * run on a WebView background thread rather than the UI thread.
     */
    public class DialogJSInterface {

        @JavascriptInterface
        public void openInNewWindow(String url, String nativeBack) {
            // Opens the URL in a separate WebActivity rather than in this dialog, and an empty or
            // null url does nothing. parseBoolean gives true only for "true" in any letter case;
            // null or any other text gives false.
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("url", url);
                try {
                    intent.putExtra("nativeback", Boolean.parseBoolean(nativeBack));
                } catch (Exception e) {
                    intent.putExtra("nativeback", true);
                }
                getContext().startActivity(intent);
            }
        }

        @JavascriptInterface
        public void cancelDialog() {
            // Posted rather than called directly, so that cancel runs on the handler's thread.
            mHandler.sendEmptyMessage(1);
        }


        /*获取唯一标识码*/
        @JavascriptInterface
        public void getUniqueId() {
            // The value arrives later through getUniqueIdCallback, not as a return value; the
            // three getters below work the same way.
            mHandler.sendEmptyMessage(2);
        }

        /*获取app版本号*/
        @JavascriptInterface
        public void getAppVersion() {
            mHandler.sendEmptyMessage(3);
        }


        @JavascriptInterface
        public void getAppChannel() {
            mHandler.sendEmptyMessage(4);
        }

        @JavascriptInterface
        public void getPolicyVersion() {
            mHandler.sendEmptyMessage(5);
        }

        @JavascriptInterface
        public void setPolicyVersion(String version) {
            // Stored straight from the bridge thread without going through the handler; later
            // getPolicyVersion calls read it back.
            SPUtils.getInstance().setPolicyVersion(version);
        }

        @JavascriptInterface
        public void exitApp(){
            // Ends the whole process, not just the dialog.
            System.exit(0);
        }
    }
}
