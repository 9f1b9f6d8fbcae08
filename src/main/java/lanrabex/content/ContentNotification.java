/*
 * Turns a parsed push message into the settings a NotificationConfig supplies for building a
 * notification. Sound, vibration and LED flags come from the message's notification block, where
 * only the value 1 counts as enabled. createChannel combines them with the channel fields into a
 * cached Android 8+ channel, which getChannelId prefers unless lowPriority is set. configure
 * applies toast text, icons, accent colour, images and buttons through applyToast, adding a
 * lock-screen public version when both public fields are present. Taps, dismissals and button
 * presses go as broadcasts to NotificationBroadcastReceiver tagged with the message id.
 */
package lanrabex.content;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Random;

import lanrabex.bus.MessageType;
import lanrabex.image.ImageLoader;
import lanrabex.session.Logger;
import lanrabex.session.PendingIntentFlags;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.ui.notifications.NotificationBroadcastReceiver;
import ru.pelraro.notify.core.ui.notifications.NotificationConfig;
import ru.pelraro.notify.core.ui.notifications.NotificationKind;

public class ContentNotification extends NotificationConfig {

    /**
     * When true, getChannelId returns the low-priority channel id without building the message's
     * own channel, isSilent reports true, and the public version uses that same low id.
     */
    public final boolean lowPriority;

    /**
     * Source of the large icon, large-icon thumbnail and big picture; a null bitmap from
     * getCachedBitmap makes applyToast fall back rather than fail.
     */
    @NonNull
    public final ImageLoader bitmapCache;

    @NonNull
    public final NotifyGcmMessage gcmMessage;

    /**
     * Lazily built by createChannel on Android 8+ and then reused; it stays null when the message
     * lacks a channel id or name, so each call retries the build.
     */
    @Nullable
    public NotificationChannel channel;

    public ContentNotification(@NonNull final Context context,
                               @NonNull final ImageLoader bitmapCache,
                               @NonNull final NotifyGcmMessage gcmMessage,
                               final boolean lowPriority) {
        super(context);
        this.bitmapCache = bitmapCache;
        this.gcmMessage = gcmMessage;
        this.lowPriority = lowPriority;
    }

    @Override
    public NotificationKind getType() {
        return NotificationKind.CONTENT;
    }

    /**
     * The message id doubles as the text value, the same id every broadcast intent below carries
     * as notification_id.
     */
    @Override
    public String getText() {
        return gcmMessage.getMessageId();
    }

    @Override
    public String getChannelId() {
        // Order: lowPriority wins outright; otherwise on Android 8+ the message-defined channel is
        // used if it built with a non-empty id; older Android or a failed build falls back to the
        // high-priority id from resources.
        if (lowPriority) {
            return context.getString(R.string.lanrabex_low_notification_id);
        }

        // Building here caches the channel as a side effect, so later createChannel calls return
        // the same object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = createChannel();

            if (channel != null && !TextUtils.isEmpty(channel.getId())) {
                return channel.getId();
            }
        }

        return context.getString(R.string.lanrabex_high_notification_id);
    }

    @Override
    public void configure(final NotificationCompat.Builder builder) throws IllegalArgumentException {
        // The base configuration runs first, so the toast settings applied below override any of
        // the same builder properties it sets.
        super.configure(builder);

        try {
            final NotifyGcmMessage.Notification.Toast toast = gcmMessage.getNotification().getToast();

            // The public version is built only when both public_title and public_content are
            // non-empty; with either missing the notification has none.
            final boolean isPublicVersionNeeded = !TextUtils.isEmpty(toast.public_content) &&
                    !TextUtils.isEmpty(toast.public_title);

            //Applying general content
            applyToast(builder, toast, false);


            if (isPublicVersionNeeded) {
                // The public builder uses the resource-defined low or high channel id, never the
                // message's own channel.
                final NotificationCompat.Builder publicVersion = new NotificationCompat.Builder(
                        context,
                        context.getString(lowPriority
                                ? R.string.lanrabex_low_notification_id
                                : R.string.lanrabex_high_notification_id));
                applyToast(publicVersion, toast, true);
                builder.setPublicVersion(publicVersion.build());
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            // Content errors, including any raised while reading button text in applyToast,
            // surface from configure as IllegalArgumentException wrapping the original.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean isSilent() {
        return lowPriority;
    }

    @Nullable
    @Override
    public NotificationChannel createChannel() {
        // Channels exist only from Android 8 (O); older versions get null, which getChannelId
        // treats as a fallback to the high-priority id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        if (channel == null) {
            try {
                final NotifyGcmMessage.Notification notification = gcmMessage.getNotification();

                // Both channel_id and channel_name must be non-empty; otherwise no channel is
                // built and the method returns null.
                final boolean supportsNotificationChannels = !TextUtils.isEmpty(notification.channel_id) && !TextUtils.isEmpty(notification.channel_name);
                if (supportsNotificationChannels) {
                    final String channelId = notification.channel_id;
                    final String channelName = notification.channel_name;
                    final int importance;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        importance = NotificationManager.IMPORTANCE_NONE;
                    } else {
                        // A missing channel_importance raises IllegalContentException, which the
                        // catch below logs, leaving the channel null.
                        if (notification.channel_importance == null) {
                            throw new NotifyGcmMessage.IllegalContentException("channel_importance (ChannelImpotrance) cannot be null!");
                        }
                        // Maps the message's DEFAULT, HIGH and LOW to the platform importance
                        // constants; any other value throws IllegalArgumentException.
                        switch (notification.channel_importance) {
                            case DEFAULT:
                                importance = NotificationManager.IMPORTANCE_DEFAULT;
                                break;
                            case HIGH:
                                importance = NotificationManager.IMPORTANCE_HIGH;
                                break;
                            case LOW:
                                importance = NotificationManager.IMPORTANCE_LOW;
                                break;
                            default:
                                throw new IllegalArgumentException();
                        }
                    }

                    final NotificationChannel newChannel = new NotificationChannel(channelId, channelName, importance);
                    newChannel.setDescription(notification.channel_description);

                    // Lights need both use_led equal to 1 and a non-zero colour; since
                    // getLightsColor returns white when led_color does not parse, an enabled LED
                    // without a usable colour lights white.
                    if (isLightsEnabled() && getLightsColor() != 0) {
                        newChannel.enableLights(true);
                        newChannel.setLightColor(getLightsColor());
                    } else {
                        newChannel.enableLights(false);
                    }

                    // Vibration follows isVisible, that is use_vibration equal to 1, with a
                    // pattern of a 500 ms wait then 500 ms of vibration.
                    if (isVisible()) {
                        newChannel.enableVibration(true);
                        newChannel.setVibrationPattern(new long[]{500, 500});
                    } else {
                        newChannel.enableVibration(false);
                    }

                    // With use_sound not equal to 1 the importance drops to LOW after
                    // construction, overriding whatever channel_importance mapped to, HIGH
                    // included.
                    if (!isSoundEnabled()) {
                        newChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
                    }

                    // The group is attached only under the same condition createChannelGroup uses
                    // to build it, both group_id and group_name non-empty.
                    if (!TextUtils.isEmpty(notification.group_id) && !TextUtils.isEmpty(notification.group_name)) {
                        newChannel.setGroup(notification.group_id);
                    }

                    // Stored only after every setting succeeded, so a partly configured channel is
                    // never cached.
                    channel = newChannel;
                }
            } catch (NotifyGcmMessage.IllegalContentException e) {
                Logger.logError("ContentNotification", "Failed to build notification channel", e);
                // Only IllegalContentException is handled here; IllegalArgumentException from the
                // importance switch or from the wrapped flag getters escapes this method.
                channel = null;
            }
        }
        return channel;
    }

    @Override
    public NotificationChannelGroup createChannelGroup() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        try {
            final NotifyGcmMessage.Notification notification = gcmMessage.getNotification();

            // A group needs both group_id and group_name; either empty yields null and no group.
            if (TextUtils.isEmpty(notification.group_id)) {
                return null;
            }

            if (TextUtils.isEmpty(notification.group_name)) {
                return null;
            }

            return new NotificationChannelGroup(notification.group_id, notification.group_name);
        } catch (NotifyGcmMessage.IllegalContentException e) {
            Logger.logError("ContentNotification", "Failed to build notification channel group", e);
            return null;
        }
    }

    @Override
    @Nullable
    public Long getTimestamp() {
        // No timestamp is supplied through this hook; applyToast sets the when-time directly from
        // the message timestamp.
        return null;
    }

    @Override
    public boolean isOngoing() {
        return false;
    }

    @Override
    public boolean isVisible() {
        try {
            Integer use_vibration = gcmMessage.getNotification().use_vibration;
            // Only the exact value 1 enables vibration; null, 0 or any other number means off, and
            // content errors surface as IllegalArgumentException.
            return use_vibration != null && use_vibration == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean isLightsEnabled() {
        try {
            Integer use_led = gcmMessage.getNotification().use_led;
            // Same rule as vibration: use_led must be exactly 1.
            return use_led != null && use_led == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean isSoundEnabled() {
        try {
            Integer use_sound = gcmMessage.getNotification().use_sound;
            // use_sound must be exactly 1; when false, createChannel also lowers the channel
            // importance to LOW.
            return use_sound != null && use_sound == 1;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @ColorInt
    @Override
    public int getLightsColor() {
        try {
            // When parseColor yields null the colour defaults to Color.WHITE.
            Integer parseColor = NotifyGcmMessage.parseColor(gcmMessage.getNotification().led_color);

            if (parseColor == null) {
                return Color.WHITE;
            }
            return parseColor;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Uri getSoundUri() {
        final String resourceSoundName = context.getString(R.string.lanrabex_resource_sound);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (!TextUtils.isEmpty(resourceSoundName)) {
            final int resourceSoundId = context.getResources().getIdentifier(resourceSoundName, null, context.getPackageName());

            // getIdentifier returns 0 when nothing matches, which is the id logged below; the
            // default sound is then kept.
            if (resourceSoundId > 0) {
                defaultSoundUri = Uri.parse("android.resource://" +
                        context.getResources().getResourcePackageName(resourceSoundId) + '/' +
                        context.getResources().getResourceTypeName(resourceSoundId) + '/' +
                        context.getResources().getResourceEntryName(resourceSoundId)
                );
            } else {
                Logger.logErrorFormatted("ContentNotification", "Sound id %d not found for sound name (from resources) %s", resourceSoundId, resourceSoundName);
            }
        }

        return defaultSoundUri;
    }

    @Override
    public boolean isAutoCancel() {
        return false;
    }

    /**
     * Fills one builder from the toast; configure calls it once for the main notification and
     * again with isPublicVersion true for the lock-screen copy, so every setting here applies to
     * each builder separately.
     */
    public final void applyToast(@NonNull final NotificationCompat.Builder builder,
                                 @NonNull final NotifyGcmMessage.Notification.Toast toast,
                                 final boolean isPublicVersion) throws NotifyGcmMessage.IllegalContentException {

        // Title and text switch to the public fields for the public copy, but the ticker always
        // uses the private content.
        builder.setContentTitle(isPublicVersion ? toast.public_title : toast.title);
        builder.setContentText(isPublicVersion ? toast.public_content : toast.content);
        builder.setTicker(toast.content);
        builder.setWhen(gcmMessage.timestamp);
        builder.setContentIntent(PendingIntent.getActivity(
                context,
                0,
                new Intent(),
                PendingIntentFlags.addImmutableFlag(0)
        ));

        // Icon precedence: the toast's icon_name, then the app's lanrabex_resource_icon_id, then
        // the library default. A toast name that fails to resolve goes straight to the default and
        // skips the app resource.
        int smallIconId = R.drawable.lanrabex_default_icon;

        if (!TextUtils.isEmpty(toast.icon_name)) {
            final int iconResource = context.getResources().getIdentifier(toast.icon_name, null, context.getPackageName());

            if (iconResource > 0) {
                smallIconId = iconResource;
            } else {
                Logger.logErrorFormatted("ContentNotification", "Resource id %d not found for icon name %s", iconResource, toast.icon_name);
            }
        } else {
            final String resourceIconName = context.getString(R.string.lanrabex_resource_icon_id);

            if (!TextUtils.isEmpty(resourceIconName)) {
                final int iconResource = context.getResources().getIdentifier(resourceIconName, null, context.getPackageName());

                if (iconResource > 0) {
                    smallIconId = iconResource;
                } else {
                    Logger.logErrorFormatted("ContentNotification", "Resource id %d not found for icon name (from resources) %s", iconResource, resourceIconName);
                }
            }
        }

        builder.setSmallIcon(smallIconId);

        // Accent colour precedence: the toast's accent_color, then the lanrabex_resource_color_id
        // resource; if neither resolves, no colour is set at all.
        Integer accentColor = NotifyGcmMessage.parseColor(toast.accent_color);

        if (accentColor == null) {
            final String resourceColorName = context.getString(R.string.lanrabex_resource_color_id);

            if (!TextUtils.isEmpty(resourceColorName)) {
                final int colorResource = context.getResources().getIdentifier(resourceColorName, null, context.getPackageName());

                if (colorResource > 0) {
                    accentColor = ContextCompat.getColor(context, colorResource);
                } else {
                    Logger.logErrorFormatted("ContentNotification", "Color id %d not found for color name (from resources) %s", colorResource, resourceColorName);
                }
            }
        }

        if (accentColor != null) {
            builder.setColor(accentColor);
        }

        // Dismissal and tap both become broadcasts to NotificationBroadcastReceiver carrying the
        // message id, rather than launching an activity directly.
        builder.setDeleteIntent(buildActionIntent(MessageType.NOTIFY_MANAGER_DISMISS_ACTION));
        builder.setContentIntent(buildActionIntent(MessageType.NOTIFY_MANAGER_OPEN_ACTION));

        // The large icon is optional: a bitmap missing from the cache is logged verbosely and any
        // exception is logged, leaving the notification without one.
        if (!TextUtils.isEmpty(toast.getDisplayImageUrl())) {
            try {
                final Bitmap bitmap = bitmapCache.getCachedBitmap(toast.getDisplayImageUrl(), "ContentNotification");

                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                } else {
                    Logger.logVerbose("ContentNotification", "Not found bitmap to show small image notification");
                }
            } catch (Exception e) {
                Logger.logError("ContentNotification", "Failed to show image small image.", e);
            }
        }

        // Labelled block so the missing-large-icon case can break out early; big text is used when
        // there is no big_image_url or any needed image is missing or fails, big picture
        // otherwise.
        styleSelection:
        if (TextUtils.isEmpty(toast.big_image_url)) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(toast.getDisplayContent()));
        } else {
            try {
                final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                // When a display image URL exists its bitmap must be cached; otherwise the whole
                // notification falls back to big text even if the big image itself is cached.
                final boolean isLargeIconHas = !TextUtils.isEmpty(toast.getDisplayImageUrl());

                if (isLargeIconHas) {
                    final Bitmap bitmap = bitmapCache.getCachedBitmap(toast.getDisplayImageUrl(), "ContentNotification");

                    if (bitmap != null) {
                        final int largeIconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                        final int largeIconHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

                        // Bitmaps that fit within both system large-icon dimensions are used as
                        // is; otherwise extractThumbnail centre-crops and scales, so a 512x256
                        // image against a 64x64 slot becomes a 64x64 crop of its middle.
                        if (bitmap.getWidth() <= largeIconWidth && bitmap.getHeight() <= largeIconHeight) {
                            bigPictureStyle.bigLargeIcon(bitmap);
                        } else {
                            Logger.logVerboseFormat("ContentNotification", "Downscale image to %s %d x %d", toast.getDisplayImageUrl(), largeIconWidth, largeIconHeight);
                            bigPictureStyle.bigLargeIcon(ThumbnailUtils.extractThumbnail(bitmap, largeIconWidth, largeIconHeight));
                        }
                    } else {
                        Logger.logVerbose("ContentNotification", "Not found bitmap for show big large icon image notification. Fallback to text");

                        builder.setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(toast.getDisplayContent()));
                        break styleSelection;
                    }
                }

                final Bitmap bigImage = bitmapCache.getCachedBitmap(toast.big_image_url, "ContentNotification");

                if (bigImage != null) {
                    bigPictureStyle.bigPicture(bigImage);

                    // The summary line under the picture follows the same public/private choice as
                    // the content text.
                    bigPictureStyle.setSummaryText(isPublicVersion ? toast.public_content : toast.content);

                    builder.setStyle(bigPictureStyle);
                } else {
                    Logger.logVerbose("ContentNotification", "Not found bitmap for show big image notification. Fallback to text");

                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(toast.getDisplayContent()));
                }
            } catch (Exception e) {
                Logger.logError("ContentNotification", "Failed to show image notification. Fallback to text.", e);
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(toast.getDisplayContent()));
            }
        }

        // One action per button, in array order; the index sent as button_index identifies which
        // button was pressed.
        for (int i = 0; i < toast.getButtonsOrEmpty().length; i++) {
            final Intent actionIntent = new Intent(context, NotificationBroadcastReceiver.class)
                    .setAction(MessageType.NOTIFY_MANAGER_BUTTON_ACTION.toString())
                    .putExtra("notification_id", gcmMessage.getMessageId())
                    .putExtra("button_index", i);

            // PendingIntent matching ignores extras, so buttons differing only in button_index
            // would otherwise share one PendingIntent; a random request code keeps them apart, and
            // FLAG_CANCEL_CURRENT replaces any existing match.
            final PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
                    context,
                    new Random().nextInt(),
                    actionIntent,
                    PendingIntentFlags.addImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT)
            );

            final NotifyGcmMessage.Notification.Button button = toast.getButtonsOrEmpty()[i];

            // A button icon name that does not resolve silently keeps the default icon, unlike the
            // small icon, which logs the failure.
            int iconId = R.drawable.lanrabex_default_icon;

            if (!TextUtils.isEmpty(button.icon_name)) {
                int resId = context.getResources().getIdentifier(button.icon_name, null, context.getPackageName());

                if (resId > 0) {
                    iconId = resId;
                }
            }

            // Any IllegalContentException raised while reading the button text propagates out of
            // applyToast, and configure rethrows it as IllegalArgumentException.
            builder.addAction(iconId, NotifyGcmMessage.requireString(button.text, "Text"), actionPendingIntent);
        }
    }

    /**
     * Builds the dismiss or open broadcast tagged only with the message id; the random request
     * code makes each call almost certainly yield a fresh PendingIntent even when action and
     * extras repeat.
     */
    public final PendingIntent buildActionIntent(final MessageType actionType) {
        final Intent actionIntent = new Intent(context, NotificationBroadcastReceiver.class)
                .setAction(actionType.toString())
                .putExtra("notification_id", gcmMessage.getMessageId());

        return PendingIntent.getBroadcast(
                context,
                new Random().nextInt(),
                actionIntent,
                PendingIntentFlags.addImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT)
        );
    }
}
