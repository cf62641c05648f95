/*
 * Downloads a PDF from the url extra into the cache directory, then renders every page to a bitmap
 * as wide as the screen and stacks the pages in a vertical scrolling list. The download runs on an
 * OkHttp worker thread. The success path and every failure return to the UI thread before touching
 * views. Any failure shows a toast and closes the activity.
 */
package com.milevia.cityparking.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载PDF到缓存目录, 逐页渲染后上下排列显示
 */
public class PDFReaderActivity extends Activity {

    /**
     * The vertical container inside the ScrollView that receives one ImageView per page.
     */
    private LinearLayout pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pages);
        setContentView(scrollView);
        String url = getIntent().getStringExtra("url");
        // The cache file is named after the URL's last path segment, so two URLs ending in the
        // same name write to the same file.
        File file = new File(getCacheDir(), Uri.parse(url).getLastPathSegment());
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> onLoadFailed());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The file stream is opened before the status check. A non-success response
                // therefore still creates or truncates the file before the IOException sends it to
                // the failure path.
                try (Response r = response; InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                } catch (IOException e) {
                    runOnUiThread(() -> onLoadFailed());
                    return;
                }
                // Reached only when the whole body has been copied without an exception.
                runOnUiThread(() -> showPages(file));
            }
        });
    }

    private void showPages(File file) {
        // Runs on the UI thread after the download has completed.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next one opens, because the renderer allows only
                // one open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio, using integer division: a 612×792
                    // page on a 1080-pixel-wide screen gets a 1080×1397 bitmap.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // Pages render onto a transparent bitmap, so it is filled with white first.
                    bitmap.eraseColor(Color.WHITE);
                    // With no clip and no transform, the page is scaled to fill the whole bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(this);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    pages.addView(imageView);
                }
            }
        } catch (IOException e) {
            onLoadFailed();
        }
    }

    private void onLoadFailed() {
        Toast.makeText(this, "文件加载失败", Toast.LENGTH_SHORT).show();
        finish();
    }
}
