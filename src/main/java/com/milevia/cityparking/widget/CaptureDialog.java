/*
 * Offers camera, album and cancel buttons. The first two start an activity for result through the
 * web fragment, and that result must be passed back to onActivityResult. There the image is
 * optionally cropped to a centred square, compressed to JPEG at quality 90 and handed to the
 * callback as Base64 without line breaks.
 */
package com.milevia.cityparking.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import com.milevia.cityparking.R;
import com.milevia.cityparking.fragment.BaseWebFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 拍照或从相册选择图片, 以Base64编码的JPEG返回
 */
public class CaptureDialog extends Dialog {

    private static final int REQUEST_CAMERA = 201;
    private static final int REQUEST_ALBUM = 202;

    public interface Callback {
        void onImage(String imageData);
    }

    private BaseWebFragment webFragment;
    private Callback callback;
    private boolean cropAble;

    public CaptureDialog(Context context) {
        super(context, R.style.centerDialogStyle);
        setContentView(R.layout.dialog_capture);
        // setWebFragment has to be called before a button is tapped, because these listeners start
        // activities through that fragment.
        findViewById(R.id.btn_camera).setOnClickListener(v ->
                webFragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA));
        findViewById(R.id.btn_album).setOnClickListener(v ->
                webFragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ALBUM));
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
    }

    public void setWebFragment(BaseWebFragment webFragment) {
        this.webFragment = webFragment;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * @param cropAble 是否裁剪为居中的正方形(头像)
     */
    public void setCropAble(boolean cropAble) {
        this.cropAble = cropAble;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes belong to other callers and are left alone.
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) return;
        // The dialog closes on both success and cancellation.
        dismiss();
        if (resultCode != Activity.RESULT_OK || data == null) return;
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CAMERA) {
            // Without an output file, the camera app returns only a small thumbnail under the data
            // extra.
            if (data.getExtras() != null) bitmap = (Bitmap) data.getExtras().get("data");
        } else if (data.getData() != null) {
            try (InputStream in = getContext().getContentResolver().openInputStream(data.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Stops silently if neither source yields a bitmap or if decoding failed.
        if (bitmap == null) return;
        if (cropAble) {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Cuts out the centred square: a 400×300 image gives size 300 and starts at x 50, y 0.
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        // NO_WRAP keeps the Base64 on one line. Nothing is delivered when no callback is set.
        if (callback != null) callback.onImage(Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
    }
}
