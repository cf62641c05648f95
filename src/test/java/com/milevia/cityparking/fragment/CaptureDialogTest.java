/*
 * Checks the image dialog opened by getAvatar and getPicture: a button in the latest dialog starts
 * a request for a result, the test answers that request on the activity, and the image sent to the
 * page is decoded from the base64 JPEG inside the callback script. Native graphics mode makes
 * bitmaps really compress and decode, so their sizes can be checked. Avatars are expected to be
 * cropped square while camera pictures keep their size, and a cancel sends nothing.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.milevia.cityparking.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureDialogTest extends AppTest {

    /** Taps the dialog's button and returns the request it started. */
    private Intent choose(int button) {
        // peek leaves the started request queued so answer() can take it afterwards.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    private void answer(int resultCode, Intent data) {
        // getNext removes the request, so each answer uses up one started request; the same intent
        // is handed back so the result is routed to the request that started it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** The image the page was sent, from a call such as javascript:callback({"imageData": ...}). */
    private Bitmap sentImage(String callback) throws Exception {
        String script = js();
        assertTrue(script, script.startsWith("javascript:" + callback + "({"));
        // From the first brace up to, but not including, the final parenthesis is the JSON
        // argument of the callback.
        String data = new JSONObject(script.substring(script.indexOf('{'), script.length() - 1)).getString("imageData");
        byte[] jpeg = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void avatarFromTheAlbumIsCroppedSquare() throws Exception {
        launch();
        // A 60 by 40 photo: cropping to a square keeps the shorter side, so 40 by 40 is expected.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/9");
        // The PNG bytes are registered under the picked URI so the content resolver serves them
        // when the app reads the chosen image.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        bridge().getAvatar();
        assertEquals(Intent.ACTION_PICK, choose(R.id.btn_album).getAction());
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap avatar = sentImage("onGetAvatarData");
        assertEquals(40, avatar.getWidth());
        assertEquals(40, avatar.getHeight());
        // Choosing an image must also close the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pictureFromTheCameraIsKeptWhole() throws Exception {
        launch();
        bridge().getPicture();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, choose(R.id.btn_camera).getAction());
        // The camera result carries a 64 by 48 bitmap in the data extra, and the picture path
        // keeps that size, unlike the avatar path.
        answer(Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        Bitmap picture = sentImage("getPictureCallback");
        assertEquals(64, picture.getWidth());
        assertEquals(48, picture.getHeight());
    }

    @Test
    public void cancelSendsNothing() {
        launch();
        bridge().getPicture();
        choose(R.id.btn_album);
        // A cancelled result must send nothing to the page and still close the dialog.
        answer(Activity.RESULT_CANCELED, null);
        assertNull(js());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        bridge().getAvatar();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's own cancel button closes it without starting any request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(js());
    }
}
