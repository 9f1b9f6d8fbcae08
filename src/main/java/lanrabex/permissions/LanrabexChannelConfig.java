/*
 * Supplies the resource ids that the notification resources base class needs for a low and a high
 * priority notification channel and for the LED color. Every getter returns a string resource id,
 * the LED color one included.
 */
package lanrabex.permissions;

import javax.inject.Inject;

import lanrabex.notification.NotificationResources;

import ru.pelraro.lanrabex.R;

public class LanrabexChannelConfig extends NotificationResources {

    /**
     * Empty injectable constructor; the class keeps no state.
     */
    @Inject
    public LanrabexChannelConfig() {
    }

    @Override
    public int getLowChannelIdRes() {
        return R.string.lanrabex_low_notification_id;
    }

    @Override
    public int getLowChannelNameRes() {
        return R.string.lanrabex_low_notification_name;
    }

    @Override
    public int getLowChannelDescriptionRes() {
        return R.string.lanrabex_low_notification_description;
    }

    @Override
    public int getHighChannelIdRes() {
        return R.string.lanrabex_high_notification_id;
    }

    @Override
    public int getHighChannelNameRes() {
        return R.string.lanrabex_high_notification_name;
    }

    @Override
    public int getHighChannelDescriptionRes() {
        return R.string.lanrabex_high_notification_description;
    }

    @Override
    public int getLedColorIdRes() {
        return R.string.lanrabex_resource_led_color_id;
    }
}
