/*
 * Seeds the shared preferences with in-app and banner logic data as an earlier run would have
 * saved them, starts the library, and checks which messages its managers load back. Each kind gets
 * three messages built by the same helper. Message a is marked COMPLETED, and b and c keep the
 * state their logic data starts in. The test waits until b and c are in both managers' maps, then
 * asserts that a is in neither.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import lanrabex.banner.InAppComponent;
import lanrabex.banner.BannerObjectStorage;
import lanrabex.inapp.InAppObjectStorage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.notify.core.utils.json.JsonHelper;

public class RestoreMessagesTest extends LibraryTest {

    @Test
    public void storedMessagesAfterACompletedOneAreRestoredAtStart() throws Exception {
        // What the app's last run left: of each kind a completed message ahead of two active ones
        // (a, b, c is the order the stores read them in).
        context.getSharedPreferences("NOTIFY_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("notify_inapp_objects", stored(true))
                .putInt("notify_inapp_objects_version", InAppObjectStorage.VERSION)
                .putString("notify_banner_objects", stored(false))
                .putInt("notify_banner_objects_version", BannerObjectStorage.VERSION)
                .commit();

        // The preferences are committed before start(), so they are already there when the library
        // starts. Each list is written beside its store's own VERSION constant.
        InAppComponent managers = start().getNotifyManagerDebug();
        await("restored messages", () -> managers.getInAppManager().logics.containsKey("b")
                && managers.getInAppManager().logics.containsKey("c")
                && managers.getBannerManager().banners.containsKey("b")
                && managers.getBannerManager().banners.containsKey("c"));
        // Checked only after the wait, so a has had as long as b and c to show up.
        assertFalse(managers.getInAppManager().logics.containsKey("a"));
        assertFalse(managers.getBannerManager().banners.containsKey("a"));
    }

    private String stored(boolean inApps) throws Exception {
        JSONArray items = new JSONArray();
        for (String id : new String[]{"a", "b", "c"}) {
            JSONObject json = inApps ? InAppMessageTest.inApp(id, "any", "Buy")
                    : BannerTest.banner(id, server.baseUrl() + "content/" + id + ".png");
            // Each message is parsed from the test JSON plus a current timestamp, then wrapped in
            // the in-app or banner logic data that the stores save.
            NotifyGcmMessage message = JsonHelper.fromJson(json.put("timestamp", System.currentTimeMillis()).toString(), NotifyGcmMessage.class);
            NotifyLogicData data = inApps ? new NotifyInAppLogicData(message) : new NotifyBannerLogicData(message);
            if (id.equals("a")) {
                data.state = NotifyLogicStateEnum.COMPLETED;
            }
            items.put(JsonHelper.toJson(data));
        }
        return items.toString();
    }
}
