/*
 * Subclasses supply Android string resource ids for a low and a high notification channel, each
 * with id, name and description, plus one for the LED color.
 */
package lanrabex.notification;

import androidx.annotation.StringRes;

public abstract class NotificationResources {

    public @StringRes
    abstract int getLowChannelIdRes();

    public @StringRes
    abstract int getLowChannelNameRes();

    public @StringRes
    abstract int getLowChannelDescriptionRes();

    public @StringRes
    abstract int getHighChannelIdRes();

    public @StringRes
    abstract int getHighChannelNameRes();

    public @StringRes
    abstract int getHighChannelDescriptionRes();

    public @StringRes
    abstract int getLedColorIdRes();
}
