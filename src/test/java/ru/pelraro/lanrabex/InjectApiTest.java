/*
 * Checks that injectApi, called after start, fills a target's resources so they report the app id
 * the library was started with.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.pelraro.lanrabex.api.NotificationFactory;
import ru.pelraro.notify.core.api.InjectableApi;

public class InjectApiTest extends LibraryTest {

    @Test
    public void injectApiHandsTheAppResources() throws Exception {
        start();
        InjectableApi target = new InjectableApi();
        NotificationFactory.injectApi(target);
        assertEquals(APP_ID, target.resources.getApplicationId());
    }
}
