package lanrabex.state;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.LinkedList;
import java.util.List;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.image.ImageLoader;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

/**
 * Waits while banner images download, and moves to LANDED once they are all downloaded. Any message
 * it handles after that lands it as well; before that, or after a failed download, it stays
 * waiting.
 */
public class BannerWaitingState extends NotifyLogicState {

    public final NotifyBannerLogicData bannerData;
    public final ImageLoader downloader;

    @Nullable
    public String batchId;

    /**
     * Set once every image of this banner is downloaded.
     */
    public boolean allDownloaded = false;

    public BannerWaitingState(NotifyLogicData logicData,
                              Lazy<MessageDispatcher> dispatcher,
                              ImageLoader downloader,
                              Lazy<NotifyApiSettings> settings,
                              Lazy<NetworkManager> network) {
        super(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, logicData, dispatcher, settings, network);
        this.batchId = null;
        this.downloader = downloader;
        // logicData must be a NotifyBannerLogicData, or the cast throws ClassCastException.
        this.bannerData = (NotifyBannerLogicData) logicData;
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        Logger.logVerboseFormat("NotifyBannerStateWaiting", "Init for message %s", logicData.getKey());
        // A null batch id means every image is already downloaded, so the banner lands at once.
        final String batchId = downloader.downloadBatch(getImageUrls());
        if (batchId == null) {
            Logger.logVerboseFormat("NotifyBannerStateWaiting", "All file already download for %s", logicData.getKey());
            allDownloaded = true;
            return NotifyLogicStateEnum.LANDED;
        }
        this.batchId = batchId;
        // The state stays at WAITING_FOR_CONTENT_AND_EVENT while the batch downloads.
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull MessageType type,
                                              @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        switch (type) {
            case NOTIFY_BANNER_REMOVE:
                final String campaignId = MessageHelper.getArg(message);

                if (TextUtils.equals(logicData.getKey(), campaignId)) {
                    // removal of this banner leaves the resulting state unchanged
                }
                break;
            case NOTIFY_DOWNLOAD_BATCH:
                final String downloadedBatchId = MessageHelper.getArg(message, 0);
                final Boolean isSuccessfullyDownloaded = MessageHelper.getArg(message, 1);

                // Only the result of this banner's own batch counts.
                if (TextUtils.equals(downloadedBatchId, batchId)) {
                    Logger.logVerboseFormat("NotifyBannerStateWaiting", "Download content for %s is %s", logicData.getKey(), isSuccessfullyDownloaded);
                    allDownloaded = isSuccessfullyDownloaded;
                }
                break;
        }
        // Reached for every message type; the banner lands only with its images downloaded.
        return allDownloaded ? NotifyLogicStateEnum.LANDED : NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    @Override
    public List<String> getImageUrls() throws NotifyGcmMessage.IllegalContentException {
        final Notification.Icon[] icons = logicData.message.getBanner().getIcons();
        // Base URLs come first, then one per landing icon in order. For example, 2 base URLs and 3
        // icons give 5 entries.
        final List<String> result = new LinkedList<String>(super.getImageUrls());
        for (Notification.Icon icon : icons) {
            result.add(NotifyGcmMessage.requireString(icon.icon_url, "IconUrl"));
        }
        return result;
    }
}
