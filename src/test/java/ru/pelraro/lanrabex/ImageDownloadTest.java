/*
 * Checks the library's image loader. The first request for a URL fetches from the server, and
 * repeat requests are answered without a new GET, even after the app trims memory. A URL the
 * server does not have gives the listener a null bitmap. download turns the listener-based API
 * into a blocking call.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lanrabex.image.ImageLoader;
import lanrabex.image.ReadyListener;

public class ImageDownloadTest extends LibraryTest {

    @Test
    public void imageIsDownloadedOnceThenServedFromTheCachesAndABadUrlFails() throws Exception {
        ImageLoader images = start().getNotifyDownloadManager();
        // BannerTest.png builds a 10 by 6 image, so checking width and height shows the bitmap was
        // decoded intact.
        server.putContent("content/photo.png", BannerTest.png(10, 6));
        String url = server.baseUrl() + "content/photo.png";

        Bitmap downloaded = download(images, url);
        assertEquals(10, downloaded.getWidth());
        assertEquals(6, downloaded.getHeight());
        assertEquals(6, download(images, url).getHeight());
        // With the memory cache dropped on low memory, the disk cache still holds the image.
        context.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals(6, download(images, url).getHeight());
        // A single GET across three successful requests shows the later ones were answered from
        // cache.
        assertEquals(1, Collections.frequency(server.requests(), "GET /content/photo.png"));

        // A failed download still calls the listener, with null; otherwise the await inside
        // download would never finish.
        assertNull(download(images, server.baseUrl() + "content/missing.png"));
    }

    /** Asks for the image as an app does and waits for the listener's answer. */
    private Bitmap download(ImageLoader images, String url) throws Exception {
        // Synchronized because onReady may run on another thread while the test thread polls.
        final List<Bitmap> answers = Collections.synchronizedList(new ArrayList<Bitmap>());
        images.downloadImage(url, new ReadyListener() {
            @Override
            public void onReady(Bitmap bitmap) {
                answers.add(bitmap);
            }
        }, "test");
        await("image " + url, () -> !answers.isEmpty());
        // Only the first answer is used.
        return answers.get(0);
    }
}
