/*
 * Posts and cancels the app's notifications, keeping a thread-safe set of the tags it has shown so
 * that cancelAll removes only those. show checks that notifications are enabled. On Android O and
 * later it creates the default low and high importance channels plus any group or channel the
 * config supplies. It then builds the notification from the config and posts it with the config's
 * text as tag. Both cancel forms end in the id version, so the set stays in step however a
 * notification is cancelled.
 */
package lanrabex.notification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.core.HandlerProvider;
import lanrabex.session.Logger;

import ru.pelraro.notify.core.ui.notifications.NotificationConfig;

/**
 * Shows notifications through the system notification manager. A notification is identified by
 * its config's text (the message id), used as the notification tag.
 */
public class NotificationDisplayerImpl implements NotificationDisplayer {

    private static final String TAG = "NotificationDisplayer";
    /**
     * Every notification uses this same id, so only the tag tells them apart: showing a tag that
     * is already shown replaces that notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    public final Context context;
    public final MessageDispatcher messageBus;
    public final HandlerProvider handlerProvider;
    public final NotificationResources resources;

    /**
     * Tags shown and not cancelled since, so cancelAll leaves the app's own notifications alone.
     */
    public final Set<String> shownTags = Collections.synchronizedSet(new HashSet<String>());

    @Inject
    public NotificationDisplayerImpl(@NonNull Context context, @NonNull MessageDispatcher messageBus,
                                     @NonNull HandlerProvider handlerProvider,
                                     @NonNull NotificationResources resources) {
        this.context = context;
        this.messageBus = messageBus;
        this.handlerProvider = handlerProvider;
        this.resources = resources;
    }

    /**
     * When the user has turned the app's notifications off, nothing is shown and
     * NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER is posted with the notification's id.
     */
    @Override
    public void show(@NonNull NotificationConfig config) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        String tag = config.getText();
        // The check runs before any channel is created, so a blocked app gets no channels from
        // this call either.
        if (!manager.areNotificationsEnabled()) {
            Logger.logDebugFormat(TAG, "notifications are blocked, %s is not shown", tag);
            messageBus.post(MessageHelper.createMessage(MessageType.NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER, tag));
            return;
        }
        // Channels exist only from Android O on, and this runs on every show so the channel the
        // builder names exists before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDefaultChannels(manager);
            NotificationChannelGroup group = config.createChannelGroup();
            if (group != null) {
                manager.createNotificationChannelGroup(group);
            }
            NotificationChannel channel = config.createChannel();
            if (channel != null) {
                manager.createNotificationChannel(channel);
            }
        }
        // The channel id must match one of the default channels or the config's own channel
        // created above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, config.getChannelId());
        config.configure(builder);
        // Set after configure, so the config's isAutoCancel wins over anything configure put on
        // the builder.
        builder.setAutoCancel(config.isAutoCancel());
        Long timestamp = config.getTimestamp();
        // With no timestamp the builder keeps its default time.
        if (timestamp != null) {
            builder.setWhen(timestamp);
        }
        manager.notify(tag, NOTIFICATION_ID, builder.build());
        // The tag is recorded only after notify returns, so a failing notify leaves the set
        // unchanged.
        shownTags.add(tag);
        Logger.logVerboseFormat(TAG, "show %s in channel %s", tag, config.getChannelId());
    }

    @Override
    public void cancel(@NonNull NotificationConfig config) {
        cancel(config.getText());
    }

    @Override
    public void cancel(@NonNull String id) {
        NotificationManagerCompat.from(context).cancel(id, NOTIFICATION_ID);
        shownTags.remove(id);
    }

    @Override
    public void cancelAll() {
        // The loop walks a copy because cancel removes each tag from shownTags while the loop is
        // still running; iterating the synchronized set directly would also need a lock held.
        for (String tag : new ArrayList<>(shownTags)) {
            cancel(tag);
        }
    }

    /**
     * The low and high priority channels that notifications use when their message names no
     * channel of its own.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public final void createDefaultChannels(@NonNull NotificationManagerCompat manager) {
        // The id, name and description of each channel come from string resources, so the app can
        // rename the channels without changing this code.
        NotificationChannel low = new NotificationChannel(context.getString(resources.getLowChannelIdRes()),
                context.getString(resources.getLowChannelNameRes()), NotificationManager.IMPORTANCE_LOW);
        low.setDescription(context.getString(resources.getLowChannelDescriptionRes()));
        manager.createNotificationChannel(low);
        NotificationChannel high = new NotificationChannel(context.getString(resources.getHighChannelIdRes()),
                context.getString(resources.getHighChannelNameRes()), NotificationManager.IMPORTANCE_HIGH);
        high.setDescription(context.getString(resources.getHighChannelDescriptionRes()));
        manager.createNotificationChannel(high);
    }
}
