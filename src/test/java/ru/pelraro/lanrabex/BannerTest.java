package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

import lanrabex.cache.MessageFilter;
import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.ui.views.NotifyBannerView;

public class BannerTest extends LibraryTest {

    @Test
    public void fetchedBannerShowsItsIconAndAClickOpensItsLanding() throws Exception {
        NotificationApi api = start();
        api.setUserId("user-1", false);
        server.putContent("content/icon.png", png(12, 8));
        String iconUrl = server.baseUrl() + "content/icon.png";
        server.queueBanner(api.getInstanceId(), new JSONObject("{type:'banner', metadata:{message_id:'spring'},"
                + " banner:{timestamp:1000, icons:[{icon_url:'" + iconUrl + "', landingId:'site',"
                + " open_actions:[{type:'callback', name:'" + server.baseUrl() + "hooks/spring-opened'}]}],"
                + " landings:{site:{type:'weblink', weblink:{url:'https://shop.example/spring'}}}}}"));
        String instanceId = awaitVerifiedRegistration(api);
        openAppAnHourLater();
        await("banner fetch", () -> server.requests().contains("POST /api/instance/" + instanceId + "/banner"));

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        NotifyBannerView banner = new NotifyBannerView(screen);
        screen.setContentView(banner);
        // The app asks for a banner until one is ready to be shown.
        await("banner icon", () -> {
            banner.initBanner(new MessageFilter.DefaultFilter());
            return banner.imageView.getDrawable() != null;
        });
        Bitmap icon = ((BitmapDrawable) banner.imageView.getDrawable()).getBitmap();
        assertEquals(12, icon.getWidth());
        assertEquals(8, icon.getHeight());

        banner.performClick();
        Intent landing = awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("https://shop.example/spring", landing.getDataString());
        await("icon's open action", () -> server.requests().contains("GET /hooks/spring-opened"));
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
