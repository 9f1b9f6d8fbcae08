/*
 * Drives the banner flow end to end against the test server with Robolectric. Banners queued for
 * the instance are fetched after registration, and only the one whose icon downloads is offered to
 * the view. The view shows that icon, hides and reappears according to the filter's result, opens
 * the landing on click and calls the open-action hook. A banner delivered later by push, whose
 * icon is already downloaded, is offered as well.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lanrabex.cache.MessageFilter;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.ui.views.NotifyBannerView;

public class BannerTest extends LibraryTest {

    @Test
    public void fetchedBannerShowsItsIconAndAClickOpensItsLanding() throws Exception {
        NotificationApi api = start();
        api.setUserId("user-1", false);
        // A real 12 by 8 PNG is served, so the decoded icon's size can be checked against it
        // below.
        server.putContent("content/icon.png", png(12, 8));
        String iconUrl = server.baseUrl() + "content/icon.png";
        // The JSON uses org.json's lenient syntax with single quotes and unquoted keys. The
        // callback open action points back at the test server, so the click shows up as a request.
        server.queueBanner(api.getInstanceId(), new JSONObject("{type:'banner', metadata:{message_id:'spring'},"
                + " banner:{timestamp:1000, icons:[{icon_url:'" + iconUrl + "', landingId:'site',"
                + " open_actions:[{type:'callback', name:'" + server.baseUrl() + "hooks/spring-opened'}]}],"
                + " landings:{site:{type:'weblink', weblink:{url:'https://shop.example/spring'}}}}}"));
        // A banner whose icon can't be downloaded is never offered.
        server.queueBanner(api.getInstanceId(), banner("broken", server.baseUrl() + "content/missing.png"));
        String instanceId = awaitVerifiedRegistration(api);
        openAppAnHourLater();
        // Waits until the POST for this instance's banners has reached the server before the view
        // is built.
        await("banner fetch", () -> server.requests().contains("POST /api/instance/" + instanceId + "/banner"));

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NotifyBannerView banner = new NotifyBannerView(screen);
        screen.setContentView(banner);
        // The app asks for a banner until one is ready to be shown.
        AtomicReference<List<String>> offered = new AtomicReference<>();
        // Records the ids the library offers, then delegates to the default filter, so the test
        // sees both what was offered and what is shown.
        MessageFilter newest = messages -> {
            List<String> ids = new ArrayList<>();
            for (NotifyGcmMessage message : messages) {
                ids.add(message.getMessageId());
            }
            offered.set(ids);
            return new MessageFilter.DefaultFilter().doFilter(messages);
        };
        await("banner icon", () -> {
            banner.initBanner(newest);
            return banner.imageView.getDrawable() != null;
        });
        Bitmap icon = ((BitmapDrawable) banner.imageView.getDrawable()).getBitmap();
        assertEquals(12, icon.getWidth());
        assertEquals(8, icon.getHeight());
        // The broken banner's icon must have been requested before the offered list is cleared and
        // refilled by a fresh initBanner call; only spring is expected in it.
        await("missing icon asked for", () -> server.requests().contains("GET /content/missing.png"));
        Thread.sleep(500);
        offered.set(null);
        banner.initBanner(newest);
        await("offered banners", () -> offered.get() != null);
        assertEquals(Collections.singletonList("spring"), offered.get());

        // No banner hides the view; the next one shows it again.
        banner.initBanner(messages -> null);
        await("banner hidden", () -> banner.getVisibility() == View.GONE);
        banner.initBanner(newest);
        await("banner shown again", () -> banner.getVisibility() == View.VISIBLE);

        // The click must start an ACTION_VIEW activity for the landing URL and also request the
        // callback URL of the icon's open action.
        banner.performClick();
        Intent landing = awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("https://shop.example/spring", landing.getDataString());
        await("icon's open action", () -> server.requests().contains("GET /hooks/spring-opened"));

        // A banner pushed later whose icon is already downloaded is offered at once.
        JSONObject summer = banner("summer", iconUrl).put("issue_time", System.currentTimeMillis());
        summer.getJSONObject("metadata").put("push_id", "summer-push");
        NotificationFactory.deliverGcmMessageIntent(context, SERVER_ID, PushNotificationTest.pushData(summer));
        await("pushed banner offered", () -> {
            banner.initBanner(newest);
            return offered.get().contains("summer");
        });
    }

    /**
     * Builds a minimal banner with one icon linked to a weblink landing whose URL ends in the id;
     * it has no open actions.
     */
    static JSONObject banner(String id, String iconUrl) throws Exception {
        return new JSONObject("{type:'banner', metadata:{message_id:'" + id + "'}, banner:{timestamp:500,"
                + " icons:[{icon_url:'" + iconUrl + "', landingId:'site'}],"
                + " landings:{site:{type:'weblink', weblink:{url:'https://shop.example/" + id + "'}}}}}");
    }

    /**
     * Encodes a blank ARGB_8888 bitmap of the given size as PNG; the quality of 100 has no effect,
     * since PNG is lossless.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
