package lanrabex.notification;

import androidx.annotation.StringRes;

/**
 * Resource ids the notification code reads. Each subclass supplies the values.
 */
public abstract class NotificationResources {

    public @StringRes
    abstract int getTitleRes();

    public @StringRes
    abstract int getMessageRes();

    public @StringRes
    abstract int getActionRes();

    public @StringRes
    abstract int getSmallIconRes();

    public @StringRes
    abstract int getChannelNameRes();

    public @StringRes
    abstract int getDescriptionRes();

    public @StringRes
    abstract int getTickerRes();
}
