/*
 * Runs the QR scanner end to end: openScanner starts CaptureActivity for a result, the test builds
 * that activity, draws a QR code into a camera preview frame and feeds it through the shadow
 * camera, then passes the scanner's result back to the web activity so the page gets
 * resolveScanner with the text. A contact code instead opens AddContactActivity, which shows the
 * fields and builds a contacts insert intent. Camera permission is granted before scanning because
 * without it the scanner asks for it and closes when refused.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milevia.lib.scannner.AddContactActivity;
import com.milevia.lib.scannner.CaptureActivity;
import com.milevia.lib.scannner.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScannerTest extends AppTest {

    /** Opens the scanner from the page and shows the camera a QR code of the text. */
    private CaptureActivity scan(String text) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        bridge().openScanner();
        // peek leaves the request queued so scanToPage can take it later with getNext.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // The private camera field gives the preview size the frame must match.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is square with the preview height as its side, so it fits inside a frame wider
        // than it is tall.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane,
        // width * height * 3 / 2 bytes; a 640 by 480 preview gives 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame carries no colour; only the luma bytes are
        // overwritten below.
        Arrays.fill(nv21, (byte) 128);
        // Centres the code across the frame: a 640 wide frame with a 480 wide code gives left =
        // 80.
        int left = (size.width - code.getWidth()) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Luma 0 for dark modules of the code and 255 everywhere else, including the
                // columns beside the code.
                boolean dark = x >= left && x < left + code.getWidth() && code.get(x - left, y);
                nv21[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Decoding is expected to happen within this call, leaving the scanner finishing when it
        // returns.
        shadowOf(camera).invokePreviewCallback(nv21);
        assertTrue(capture.isFinishing());
        return capture;
    }

    private String scanToPage(String text) throws Exception {
        CaptureActivity capture = scan(text);
        // Takes the request that scan() only peeked at.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scanner's result code and intent are handed to the web activity as if the scanner
        // had returned.
        shadowOf(activity).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return js();
    }

    @Test
    public void scannedTextReachesThePageWithTheActor() throws Exception {
        launch();
        // actor=carowner-app is appended, joined with & when the URL already has a query and with
        // ? when it has none.
        assertEquals("javascript:resolveScanner(" + JSONObject.quote("http://127.0.0.1/pay?id=7&actor=carowner-app") + ")",
                scanToPage("http://127.0.0.1/pay?id=7"));
        assertEquals("javascript:resolveScanner(" + JSONObject.quote("http://127.0.0.1/lot/3?actor=carowner-app") + ")",
                scanToPage("http://127.0.0.1/lot/3"));
    }

    @Test
    public void withoutCameraPermissionTheScannerAsksAndCloses() {
        launch();
        bridge().openScanner();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        assertTrue(Arrays.asList(shadowOf(capture).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        // -1 is PackageManager.PERMISSION_DENIED; a refused camera permission must close the
        // scanner.
        capture.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(capture.isFinishing());
    }

    @Test
    public void scannedContactIsShownAndAddedToContacts() throws Exception {
        launch();
        // A MECARD with the name given last name first, one organisation and two phone numbers.
        CaptureActivity capture = scan("MECARD:N:Zhang,San;ORG:Milevia;TEL:13800000000;TEL:085112345678;EMAIL:zs@example.com;;");
        // A contact code opens AddContactActivity from the scanner instead of returning text.
        Intent show = shadowOf(capture).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), show.getComponent().getClassName());
        // recreated, as when the device is turned
        AddContactActivity contact = Robolectric.buildActivity(AddContactActivity.class, show).setup().recreate().get();
        // The shown name is first name then last name with a trailing space, while the insert
        // intent below carries it without that space.
        assertEquals("San Zhang ", contact.<TextView>findViewById(R.id.tv_name).getText().toString());
        assertEquals("Milevia", contact.<TextView>findViewById(R.id.tv_company).getText().toString());
        LinearLayout phones = contact.findViewById(R.id.ll_tels);
        assertEquals("13800000000", ((TextView) phones.getChildAt(0)).getText().toString());
        assertEquals("085112345678", ((TextView) phones.getChildAt(1)).getText().toString());

        contact.findViewById(R.id.btn_addcontact).performClick();
        Intent insert = nextStarted();
        assertEquals(Insert.ACTION, insert.getAction());
        assertEquals("San Zhang", insert.getStringExtra(Insert.NAME));
        assertEquals("Milevia", insert.getStringExtra(Insert.COMPANY));
        List<String> numbers = new ArrayList<>();
        // Only the phone rows of the data list are collected; both numbers must be there in the
        // order they were scanned.
        for (ContentValues row : insert.<ContentValues>getParcelableArrayListExtra(Insert.DATA)) {
            if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))) numbers.add(row.getAsString(Phone.NUMBER));
        }
        assertEquals(List.of("13800000000", "085112345678"), numbers);
    }
}
