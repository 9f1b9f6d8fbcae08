/*
 * Handles the count of temporary events returned by storage after a successful upload while an
 * immediate event is pending. A zero count removes the immediate-report marker. A nonzero count
 * posts EVENT_MANAGER_CHECK_REPORT only if the marker still exists, so another schedule check runs
 * with the short timeout.
 */
package lanrabex.component;

import androidx.annotation.NonNull;

import java.util.List;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.session.Logger;

public class EventCountListener implements EventsListener
{

    public final EventManager eventManager;

    public EventCountListener(EventManager eventManager)
    {
        this.eventManager = eventManager;
    }

    @Override
    public void onCompleted(long eventsCount, @NonNull List<Event> keys)
    {
        Logger.logVerboseFormat(EventManager.EVENT_MANAGER_TAG, "Unreported events count: %s with immediate flag", eventsCount);
        if (eventsCount == 0)
        {
            eventManager.preferences.get().removeValue(EventManager.PREF_EVENT_HAS_IMMEDIATE_REPORT).commit();
        } else
        {
            if (eventManager.preferences.get().getValue(EventManager.PREF_EVENT_HAS_IMMEDIATE_REPORT) != null)
            {
                eventManager.messageBus.post(MessageHelper.createMessage(MessageType.EVENT_MANAGER_CHECK_REPORT, null));
            }
        }

    }

    @Override
    public void onError(Exception exception)
    {
        // A failed count also removes the marker, so reporting goes back to the normal timeout
        // instead of staying on the fast one.
        eventManager.preferences.get().removeValue(EventManager.PREF_EVENT_HAS_IMMEDIATE_REPORT).commit();
        Logger.logDebugFormat(EventManager.EVENT_MANAGER_TAG, "Failed to query events count", exception);
    }
}
