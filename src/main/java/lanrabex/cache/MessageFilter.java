/*
 * Defines how one banner is chosen from the candidates, with a default that takes the latest by
 * timestamp.
 */
package lanrabex.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Picks the banner a NotifyBannerView shows from the banners ready to be shown.
 */
public interface MessageFilter {

    /**
     * @return the banner to show, or null to show none
     */
    @Nullable
    NotifyGcmMessage doFilter(@NonNull List<NotifyGcmMessage> messages);

    /**
     * Picks the newest banner.
     */
    class DefaultFilter implements MessageFilter {

        @Nullable
        @Override
        public NotifyGcmMessage doFilter(@NonNull List<NotifyGcmMessage> messages) {
            NotifyGcmMessage newest = null;
            for (NotifyGcmMessage message : messages) {
                // The strict > keeps the earlier entry on a tie, so timestamps 5, 9, 9 pick the
                // first 9; an empty list returns null.
                if (newest == null || message.timestamp > newest.timestamp) {
                    newest = message;
                }
            }
            return newest;
        }
    }
}
