/*
 * Checks PDFReaderActivity, which takes a url extra, downloads the file into the cache directory
 * and passes it on: serve() provides a local HttpServer that answers with the given status and
 * body and records the request paths. The successful case can only run as far as the hand-over to
 * PdfRenderer, so the test catches the failure raised there and checks the request and the cached
 * bytes instead. The failing case checks the toast and that the activity finishes.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.pdf.PdfRenderer;

import com.milevia.cityparking.activity.PDFReaderActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PdfReaderTest extends AppTest {

    /**
     * The smallest bytes with a PDF header and end marker; they are only compared back byte for
     * byte.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    private PDFReaderActivity open(HttpServer server, String path) {
        Intent intent = new Intent(app, PDFReaderActivity.class).putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        // setup() takes the activity through create, start and resume, which is where the download
        // begins.
        return Robolectric.buildActivity(PDFReaderActivity.class, intent).setup().get();
    }

    @Test
    public void pdfIsFetchedIntoTheCacheAndHandedToTheRenderer() throws Exception {
        List<String> paths = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = serve(200, PDF, paths);
        try {
            Throwable rendering = null;
            try {
                open(server, "/files/rules.pdf");
                await(() -> false); // runs the main looper until the renderer stops it
            } catch (Throwable t) {
                // Kept to check afterwards that the failure came from inside PdfRenderer and not
                // from the download.
                rendering = t;
            }
            // PdfRenderer cannot run on this host: the hand-over to it is where the job ends here
            File cached = new File(app.getCacheDir(), "rules.pdf");
            // Exactly one request is expected, for the given path.
            assertEquals(List.of("/files/rules.pdf"), paths);
            assertArrayEquals(PDF, Files.readAllBytes(cached.toPath()));
            assertTrue(Arrays.stream(rendering.getStackTrace()).anyMatch(e -> e.getClassName().equals(PdfRenderer.class.getName())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedFetchShowsAToastAndCloses() throws Exception {
        // A 404 answer with an empty body is the failing download.
        HttpServer server = serve(404, new byte[0], new ArrayList<>());
        try {
            PDFReaderActivity reader = open(server, "/missing.pdf");
            await(reader::isFinishing);
            assertEquals("文件加载失败", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }
}
