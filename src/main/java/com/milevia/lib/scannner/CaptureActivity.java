/*
 * Scans codes from the camera preview. The camera opens once permission is granted, each preview
 * frame goes to a zxing reader, and the first decoded frame releases the camera and ends scanning.
 * The preview starts when the later of the camera and the surface becomes ready, since
 * startPreview skips until both exist. Address book codes go to AddContactActivity; any other text
 * returns to the caller as the resultText extra with RESULT_OK.
 */
package com.milevia.lib.scannner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.milevia.lib.scannner.result.ResultHandler;

import java.io.IOException;

/**
 * 扫码页面: 相机预览, 用zxing解码预览帧
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView sv_preview;
    private Camera camera;

    @Override
    public int getLayoutId() {
        return R.layout.activity_capture;
    }

    @Override
    public void initView() {
        setTvTitle("扫一扫");
        sv_preview = findViewById(R.id.sv_preview);
    }

    @Override
    public void initAction() {
        // Lets surfaceCreated start the preview when the camera was opened before the surface
        // existed.
        sv_preview.getHolder().addCallback(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera permission is ever requested here, so the request code is not checked. A
        // denial closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    private void openCamera() {
        // Opens the first back-facing camera. The 90-degree display rotation suits a portrait
        // screen.
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        startPreview(sv_preview.getHolder());
    }

    private void startPreview(SurfaceHolder holder) {
        // Returns early until the camera is open and the surface is valid; the other path calls
        // again later.
        if (camera == null || holder.getSurface() == null || !holder.getSurface().isValid()) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open here; releaseCamera frees it.
        if (camera != null) camera.stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames come as NV21 by default. Their first width×height bytes are the luminance plane,
        // and that plane is read here over the full frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            // NotFoundException means this frame holds no code; the next frame tries again.
            return;
        } finally {
            reader.reset();
        }
        // The camera is released before the result is handled, so no further frames are decoded.
        releaseCamera();
        ParsedResult parsedResult = ResultParser.parseResult(result);
        if (parsedResult instanceof AddressBookParsedResult) {
            // This branch leaves the activity open.
            AddContactActivity.startAddContactActivity(this, (AddressBookParsedResult) parsedResult, new ResultHandler(this));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("resultText", result.getText()));
            finish();
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also covers leaving before any code was found. releaseCamera does nothing once the
        // camera is null.
        releaseCamera();
    }
}
