package lanrabex.permissions;

import javax.inject.Inject;

import lanrabex.notification.NotificationResources;

import ru.pelraro.lanrabex.R;

/**
 * Every getter returns an R.string ID, not text. The strings are resolved through resources, so an
 * app can override them by defining strings with the same names.
 */
public class LanrabexChannelConfig extends NotificationResources {

    @Inject
    public LanrabexChannelConfig() {
    }

    @Override
    public int getTitleRes() {
        return R.string.lanrabex_low_notification_id;
    }

    @Override
    public int getMessageRes() {
        return R.string.lanrabex_low_notification_name;
    }

    @Override
    public int getActionRes() {
        return R.string.lanrabex_low_notification_description;
    }

    @Override
    public int getSmallIconRes() {
        return R.string.lanrabex_high_notification_id;
    }

    @Override
    public int getChannelNameRes() {
        return R.string.lanrabex_high_notification_name;
    }

    @Override
    public int getDescriptionRes() {
        return R.string.lanrabex_high_notification_description;
    }

    @Override
    public int getTickerRes() {
        return R.string.lanrabex_resource_led_color_id;
    }
}
