package ru.pelraro.notify.core.ui.notifications;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * Builder settings for one notification; the channel, sound, lights and type come from subclasses.
 */
public abstract class NotificationConfig {

    public final Context context;

    public NotificationConfig(@NonNull Context context) {
        this.context = context;
    }

    public int notificationCount = 0;

    public abstract String getChannelId();

    public abstract String getText();

    public abstract NotificationChannel createChannel();

    public abstract NotificationChannelGroup createChannelGroup();

    public abstract boolean isVisible();

    public abstract boolean isOngoing();

    public abstract boolean isSilent();

    public abstract boolean isAutoCancel();

    public abstract boolean isSoundEnabled();

    public abstract boolean isLightsEnabled();

    public abstract int getLightsColor();

    public abstract Uri getSoundUri();

    @Nullable
    public abstract Long getTimestamp();

    public abstract NotificationKind getType();

    /**
     * PRIORITY_MAX goes to ongoing or non-silent notifications. On Android 8 and later, the
     * channel's importance decides instead.
     */
    public void configure(NotificationCompat.Builder builder) throws IllegalArgumentException {
        if (isOngoing() || !isSilent()) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
        builder.setOngoing(isOngoing());
        // With defaults cleared, sound and lights come only from the explicit calls below, so a
        // disabled sound plays nothing.
        builder.setDefaults(0);
        builder.setLocalOnly(true);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        if (isSilent()) {
            builder.setSound(null);
            // On and off times of zero keep the lights dark for silent notifications.
            builder.setLights(getLightsColor(), 0, 0);
        } else {
            if (isSoundEnabled()) {
                builder.setSound(getSoundUri());
            }
            if (isLightsEnabled()) {
                // The lights blink 1500 ms on and 1500 ms off.
                builder.setLights(getLightsColor(), 1500, 1500);
            }
        }
    }
}
