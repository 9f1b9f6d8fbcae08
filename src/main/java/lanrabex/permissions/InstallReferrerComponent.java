/*
 * Gathers install referrer data until it has been reported once. initialize starts two referrer
 * sources with this object as their callback, and each report is turned into an event and marked
 * as sent in settings. The sent flag is checked only in initialize, so a later startup skips the
 * sources entirely. Failures and disconnects only log and leave the flag unset, so the next
 * initialize tries again.
 */
package lanrabex.permissions;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lanrabex.referrer.GooglePlayReferrer;
import lanrabex.referrer.HmsReferrer;
import lanrabex.referrer.ReferrerListener;
import lanrabex.component.EventManager;
import lanrabex.session.Logger;
import lanrabex.core.Initializable;

import ru.pelraro.lanrabex.api.NotifyApiSettings;

public class InstallReferrerComponent implements Initializable, ReferrerListener.Callback {
    public final Context context;
    public final NotifyApiSettings settings;
    public final Lazy<EventManager> eventCollector;

    /**
     * Fixed-size list built at construction; its order decides which source is initialized first.
     */
    public final List<ReferrerListener> componentList = Arrays.asList(
            new GooglePlayReferrer(),
            new HmsReferrer()
    );

    @Inject
    public InstallReferrerComponent(@NonNull Context context,
                                    @NonNull NotifyApiSettings settings,
                                    @NonNull Lazy<EventManager> eventCollector) {
        this.context = context;
        this.settings = settings;
        this.eventCollector = eventCollector;
    }

    @Override
    public void initialize() {
        if (settings.isSentInstallReferrerInfo()) {
            Logger.logVerbose("InstallReferrer", "Disable InstallReferrerComponent because info already sent");
            return;
        }

        for (ReferrerListener component : componentList) {
            component.initialize(context, this);
        }
    }

    @Override
    public void onReceived(@NonNull String url, @NonNull Map<String, String> properties) {
        // The event manager is resolved lazily here, on the first report. The flag is set only
        // after the event is collected, so a throw from collectEvent leaves it unset.
        eventCollector.get().collectEvent("InstallReferrer", url, properties, null, 1);
        Logger.logVerboseFormat("InstallReferrer", "Send install referrer info. (url=%s, properties=%s)", url, properties);
        settings.markSentInstallReferrerInfo();
    }

    @Override
    public void onFailed(@NonNull Throwable throwable) {
        Logger.logErrorMessage("InstallReferrer", "Failed get referrer details: " + throwable.getMessage());
    }

    @Override
    public void onDisconnected() {
        Logger.logVerbose("InstallReferrer", "Disconnected from install referrer service");
    }
}
