/*
 * Collects analytics events, validates and rate-limits them, hands them to an events database and
 * schedules their upload. Callers enter through collectEvent or collectEventBatch, which pass the
 * rate limiter, validation, registered listeners and the pending counter before storage. Storage
 * confirmations, alarms and delayed handler messages arrive in handleMessage, which calls
 * checkReportSchedule, and that either uploads at once or posts a delayed check. Two preference
 * keys carry state across runs: the time of the last report, and an immediate-report marker that
 * shortens the timeout and holds a device lock until pending events are stored. initialize must
 * run first so that messages and the periodic alarm reach this handler.
 */
package lanrabex.component;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.device.DeviceLock;
import lanrabex.device.StorageConfig;
import lanrabex.events.EventsDatabase;
import lanrabex.request.RequestFactory;
import lanrabex.session.Logger;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.TimestampWindow;
import lanrabex.core.AlarmScheduler;
import lanrabex.core.HandlerProvider;
import lanrabex.network.RequestLauncher;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.EventsApiRequest;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestExecutor;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.AlarmReceiver;

public final class EventManager implements MessageHandler, EventsStorage
{
    /**
     * Shared sliding window of nanoTime stamps; isSendingTooFast also uses this object as its
     * lock, so every check and update of the deque is serialized.
     */
    public final TimestampWindow rateLimiter = new TimestampWindow(100);
    public final CoreState config;
    public final Lazy<AlarmScheduler> alarmBuilderFactory;
    public final Lazy<RequestExecutor> requestExecutor;
    public final Lazy<EventsDatabase> storage;
    /**
     * Preference store holding PREF_EVENT_LAST_REPORT_TIMESTAMP and
     * PREF_EVENT_HAS_IMMEDIATE_REPORT; each write here is followed by commit.
     */
    public final Lazy<StorageConfig> preferences;
    public final Lazy<NotifyApiSettings> apiSettings;
    public final Lazy<RequestFactory> apiRequestFactory;
    public final MessageDispatcher messageBus;
    public final HandlerProvider handlerProvider;
    public final AppSessionProvider sessionProvider;
    public final Lazy<DeviceLock> wakeLockManager;
    /**
     * Maps an event name to the entries that notifyListeners calls; filled by addListener and
     * emptied by removeEventList.
     */
    public final ListenerRegistry listeners = new ListenerRegistry();

    /**
     * Counts events handed to storage whose save has not yet been confirmed by
     * EVENT_STORAGE_EVENTS_COLLECTED; when it returns to zero, the wake lock taken for an
     * immediate event is released.
     */
    public int uncollectedCount = 0;

    @Inject
    public EventManager(@NonNull MessageDispatcher messageBus,
                 @NonNull HandlerProvider handlerProvider,
                 @NonNull AppSessionProvider sessionProvider,
                 @NonNull CoreState config,
                 @NonNull Lazy<AlarmScheduler> alarmBuilderFactory,
                 @NonNull Lazy<RequestExecutor> requestExecutor,
                 @NonNull Lazy<StorageConfig> preferences,
                 @NonNull Lazy<EventsDatabase> storage,
                 @NonNull Lazy<NotifyApiSettings> apiSettings,
                 @NonNull Lazy<RequestFactory> apiRequestFactory,
                 @NonNull Lazy<DeviceLock> wakeLockManager)
    {
        this.config = config;
        this.alarmBuilderFactory = alarmBuilderFactory;
        this.requestExecutor = requestExecutor;
        this.storage = storage;
        this.messageBus = messageBus;
        this.preferences = preferences;
        this.handlerProvider = handlerProvider;
        this.sessionProvider = sessionProvider;
        this.apiSettings = apiSettings;
        this.apiRequestFactory = apiRequestFactory;
        this.wakeLockManager = wakeLockManager;
    }

    /**
     * Accepts a key of 1 to 100 characters and, when present, a value and parameter values that
     * each pass isValidValue. For example, a 101-character key or an empty key fails, while a key
     * with no value and no params passes. The first failing parameter stops the loop.
     */
    public static boolean isValidEvent(@NonNull String key,
                                        @Nullable Object value,
                                        @Nullable Map<String, String> params,
                                        int eventFlags,
                                        boolean isDebugMode)
    {
        boolean keyAllowed = false;
        if (!TextUtils.isEmpty(key))
        {
            int keyLength = key.length();
            // the result does not change the key length limit
            Event.hasExtendedLimits(eventFlags);
            keyAllowed = keyLength <= 100;
        }

        if (!keyAllowed)
        {
            Logger.logErrorFormatted(EVENT_MANAGER_TAG, "Empty or too big key: %s", key);
            return false;
        }

        // In debug mode, a key with characters other than letters, digits and '_' is only logged:
        // the method still goes on and may return true, for example for "my-event".
        if (isDebugMode)
        {
            boolean validName = true;
            for (int index = 0; index < key.length(); index++)
            {
                char symbol = key.charAt(index);
                if (!Character.isLetterOrDigit(symbol) && symbol != '_')
                {
                    validName = false;
                    break;
                }
            }
            if (!validName)
            {
                Logger.logErrorFormatted(EVENT_MANAGER_TAG, "Invalid key name: %s (must contain only alphanumeric symbols and '_')", key);
            }
        }

        if (value == null && params == null)
        {
            return true;
        }

        if (value != null)
        {
            if (!isValidValue(value, eventFlags))
            {
                return false;
            }
        }

        if (params != null)
        {
            for (Map.Entry<String, String> param : params.entrySet())
            {
                if (!isValidValue(param.getValue(), eventFlags))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Numbers always pass; everything else is measured by the length of its text against 200
     * characters, or 500 when the flags carry extended limits.
     */
    public static boolean isValidValue(@NonNull Object value,
                                        int  eventsFlags)
    {
        if (value instanceof Number)
        {
            return true;
        }

        if (value instanceof String)
        {
            String strValue = (String)value;
            int maxAllowedLength = Event.hasExtendedLimits(eventsFlags) ? 500 : 200;
            if (strValue.length() > maxAllowedLength)
            {
                Logger.logErrorFormatted(EVENT_MANAGER_TAG, "Too big value: %s", strValue);
                return false;
            }
            return true;
        }

        // int, long and String arrays are measured by their Arrays.toString text, so new int[]{1,
        // 22} counts as "[1, 22]", which is 7 characters including brackets and separator. Other
        // arrays and objects are measured by their own toString.
        Class<?> valueClass = value.getClass();
        String strValue;
        if (valueClass.isArray())
        {
            Class<?> elementClass = valueClass.getComponentType();
            if (elementClass == int.class)
            {
                strValue = Arrays.toString((int[]) value);
            } else if (elementClass == long.class)
            {
                strValue = Arrays.toString((long[]) value);
            } else if (elementClass == String.class)
            {
                strValue = Arrays.toString((String[]) value);
            } else
            {
                strValue = value.toString();
            }
        }
        else
        {
            strValue = value.toString();
        }

        int maxAllowedLength = Event.hasExtendedLimits(eventsFlags) ? 500 : 200;
        boolean hasCorrectSize = strValue.length() <= maxAllowedLength;
        if (!hasCorrectSize)
        {
            Logger.logErrorFormatted(EVENT_MANAGER_TAG, "Too big value: %s", strValue);
        }
        return hasCorrectSize;
    }

    /**
     * Entry point for a single event with an explicit timestamp. The steps run in a fixed order.
     * The rate limit is checked first, so even an event that then fails validation uses a slot in
     * the window. Invalid input throws only when config.ready is set and is otherwise dropped
     * silently. Listeners are told before storage is asked to save.
     */
    public void storeEvent(@NonNull String eventKey,
                            @Nullable Object eventValue,
                            @Nullable Map<String, String> eventParams,
                            @Nullable String tag,
                            long timestamp,
                            int eventFlags)
    {
        if (!Event.bypassesRateLimit(eventFlags) && isSendingTooFast())
        {
            return;
        }

        if (!isValidEvent(eventKey, eventValue, eventParams, eventFlags, config.enabled))
        {
            if (config.ready)
            {
                throw new RuntimeException("Not valid key, value or properties for event " + eventKey);
            }
            return;
        }

        // Listeners receive local wall-clock milliseconds, while storage receives the timestamp
        // argument, which collectEvent has already converted to server time.
        notifyListeners(eventKey, eventValue, System.currentTimeMillis());
        // flag 4 marks an event that must be reported as soon as possible
        boolean hasImmediateEvent = (eventFlags & 4) == 4;
        // Counting before the storage call keeps uncollectedCount above zero until the
        // confirmation arrives, so the wake lock is not released before the save.
        trackPendingEvents(hasImmediateEvent, 1, timestamp);
        storage.get().collectEvent(eventKey, eventValue, eventParams, sessionProvider.getSession().getId(), tag, eventFlags, timestamp);
    }

    /**
     * With the immediate flag, stores the event time under PREF_EVENT_HAS_IMMEDIATE_REPORT and
     * takes the device lock; the key's presence then switches getReportTimeout to 10000 ms. Every
     * call adds eventsCount to uncollectedCount, so a batch of 3 raises it by 3.
     */
    public void trackPendingEvents(boolean hasImmediateEvent,
                                    int eventsCount,
                                    long timestamp)
    {
        if (hasImmediateEvent)
        {
            preferences.get().putValue(PREF_EVENT_HAS_IMMEDIATE_REPORT, timestamp).commit();
            wakeLockManager.get().acquireLock(this, false, 0);
        }
        uncollectedCount += eventsCount;
    }

    /**
     * Returns true when the call must be rejected. Up to capacity stamps are kept. When the window
     * is full, stamps older than ONE_SECOND_NANOS are dropped first.
     */
    public boolean isSendingTooFast()
    {
        boolean accepted;
        synchronized (rateLimiter)
        {
            // A window with no capacity rejects every call.
            if (rateLimiter.capacity <= 0)
            {
                accepted = false;
            } else
            {
                long now = System.nanoTime();
                accepted = true;
                boolean historyReset = false;
                // Pruning only starts once the window is full. Example with capacity 3 and W =
                // ONE_SECOND_NANOS: stamps 0.2W, 0.5W, 0.9W with now at 1.1W are all within W, so
                // nothing is pruned, the oldest is dropped and the call is rejected, leaving 0.5W,
                // 0.9W, 1.1W. A later call at 1.6W prunes 0.5W, finds 2 stamps and is accepted.
                if (!rateLimiter.timestamps.isEmpty() && rateLimiter.timestamps.size() >= rateLimiter.capacity)
                {
                    while (!rateLimiter.timestamps.isEmpty())
                    {
                        Long oldest = rateLimiter.timestamps.peekFirst();
                        // A null head is removed without measuring its age.
                        if (oldest != null)
                        {
                            long age = now - oldest;
                            if (age < 0)
                            {
                                // stored stamps are newer than now: forget the history
                                rateLimiter.timestamps.clear();
                                historyReset = true;
                                break;
                            }
                            if (age <= TimestampWindow.ONE_SECOND_NANOS)
                            {
                                break;
                            }
                        }
                        rateLimiter.timestamps.removeFirst();
                    }
                    // If the window is still full after pruning, the oldest stamp is dropped and
                    // now is appended below, so rejected calls also occupy the window and its size
                    // stays at capacity.
                    if (!historyReset && rateLimiter.timestamps.size() >= rateLimiter.capacity)
                    {
                        rateLimiter.timestamps.removeFirst();
                        accepted = false;
                    }
                }
                // After a reset, the current call is accepted without being recorded, which leaves
                // the window empty.
                if (!historyReset)
                {
                    rateLimiter.timestamps.addLast(now);
                }
            }
        }

        if (accepted)
        {
            return false;
        }
        Logger.logErrorFormatted(EVENT_MANAGER_TAG, "Too fast event sending detected (discard current)");
        return true;
    }

    /**
     * Decides when the next upload happens and always returns true. With no stored last-report
     * time, it records now and schedules EVENT_MANAGER_FIRST_REPORT; otherwise it compares the
     * elapsed time with getReportTimeout.
     */
    public boolean checkReportSchedule()
    {
        Long lastReportTimestamp = preferences.get().getLongValue(PREF_EVENT_LAST_REPORT_TIMESTAMP, null);
        long currentTimeStamp = System.currentTimeMillis();

        if (lastReportTimestamp == null)
        {
            Logger.logVerboseFormat(EVENT_MANAGER_TAG, "First event report for instance scheduled");
            // Storing now before scheduling means later checks measure from this first scheduling
            // rather than from an upload.
            preferences.get().putValue(PREF_EVENT_LAST_REPORT_TIMESTAMP, currentTimeStamp).commit();

            // Takes the smaller of 20000 ms and the current timeout: 10000 ms with a pending
            // immediate event, otherwise 20000 ms, since every other timeout is at least 60000 ms.
            long firstReportTimeStampOffset = Math.min(DEFAULT_FIRST_REPORT_TIMEOUT, getReportTimeout());

            Logger.logVerboseFormat(EVENT_MANAGER_TAG, "Schedule first report in %d", firstReportTimeStampOffset);
            // Both pending kinds are removed so that only the newly posted first report stays
            // queued.
            handlerProvider.getDispatcher().removeMessages(MessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());
            handlerProvider.getDispatcher().removeMessages(MessageType.EVENT_MANAGER_FIRST_REPORT.ordinal());
            if (firstReportTimeStampOffset == 0)
            {
                uploadEvents();
            } else
            {
                handlerProvider.getDispatcher().sendEmptyMessageDelayed(MessageType.EVENT_MANAGER_FIRST_REPORT.ordinal(), firstReportTimeStampOffset);
            }
        } else
        {
            // A negative difference (the clock moved back) or one past the timeout uploads at
            // once. Example: with a timeout of 600000 ms and the last report 450000 ms ago, a
            // delayed check is posted for 150000 ms.
            long reportTimeDiff = currentTimeStamp - lastReportTimestamp;
            if (reportTimeDiff < 0 || reportTimeDiff > getReportTimeout())
            {
                scheduleReport(0);
            } else
            {
                scheduleReport(getReportTimeout() - reportTimeDiff);
            }
        }

        return true;
    }

    /**
     * Returns 10000 ms while the immediate marker exists. Otherwise the server value is used only
     * if it is at least the floor, which is 60000 ms in debug mode and 600000 ms in normal mode.
     * For example, a server value of 30000 in normal mode gives 600000, a server value of 900000
     * gives 900000, and null gives the floor.
     */
    public long getReportTimeout()
    {
        if (preferences.get().getValue(PREF_EVENT_HAS_IMMEDIATE_REPORT) != null)
        {
            return FAST_EVENT_REPORT_TIMEOUT;
        }
        Long serverTimeout = apiSettings.get().getUploadEventsTimeout();
        long minimumTimeout = config.enabled ? DEFAULT_TEST_REPORT_TIMEOUT : DEFAULT_REPORT_TIMEOUT;
        return serverTimeout == null || serverTimeout <= 0 || serverTimeout < minimumTimeout ? minimumTimeout : serverTimeout;
    }

    /**
     * Drops any queued EVENT_MANAGER_CHECK_REPORT first, so repeated calls here leave one delayed
     * check, which re-enters checkReportSchedule through handleMessage.
     */
    public void scheduleReport(long timeout)
    {
        Logger.logVerboseFormat(EVENT_MANAGER_TAG, "Schedule report in %d", timeout);

        handlerProvider.getDispatcher().removeMessages(MessageType.EVENT_MANAGER_CHECK_REPORT.ordinal());
        if (timeout == 0)
        {
            uploadEvents();
        } else
        {
            handlerProvider.getDispatcher().sendEmptyMessageDelayed(MessageType.EVENT_MANAGER_CHECK_REPORT.ordinal(), timeout);
        }
    }

    /**
     * Returns false and does nothing while the server feature flag is off; in that case the
     * last-report time is not refreshed, so the next check again finds the period elapsed.
     * Otherwise the time is stored before the request is launched, so the next timeout counts from
     * the attempt.
     */
    public boolean uploadEvents()
    {
        Logger.logVerboseFormat(EVENT_MANAGER_TAG, "Start upload event request");
        if (apiSettings.get().isFeatureEnabled(FEATURE_UPLOAD_EVENTS))
        {
            preferences.get().putValue(PREF_EVENT_LAST_REPORT_TIMESTAMP, System.currentTimeMillis()).commit();
            RequestLauncher.launch(EVENT_MANAGER_TAG, requestExecutor.get(), apiRequestFactory.get().eventsApiRequest());
            return true;
        }
        return false;
    }

    /**
     * Listeners registered for exactly this key are called with the value as text, or null. The
     * loop walks a copy, so a listener that adds or removes entries during its callback does not
     * disturb the iteration.
     */
    public void notifyListeners(@NonNull String eventKey,
                                 @Nullable Object eventValue,
                                 @Nullable Long eventTimestamp)
    {
        List<ListenerEntry> listenerEntries = listeners.listeners.get(eventKey);
        if (listenerEntries == null)
        {
            return;
        }

        Logger.logDebugFormat(EVENT_LISTENER_DELEGATE_TAG, "Emit event %s (%s) to %s listeners",
                 eventKey,
                 eventValue,
                 listenerEntries.size());

        for (ListenerEntry entry : new ArrayList<>(listenerEntries))
        {
            entry.handleEventWithName(eventKey, eventValue == null ? null : eventValue.toString(), eventTimestamp);
        }
    }

    //region EventsStorage

    @Override
    public void collectEvent(@NonNull String eventKey,
                             @Nullable Object eventValue,
                             @Nullable Map<String, String> params,
                             @Nullable String tag,
                             int eventFlags)
    {
        // Converts the current wall-clock time to server time before storing; inside storeEvent,
        // listeners still receive the local time.
        storeEvent(eventKey,
                       eventValue,
                       params,
                       tag,
                       apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis()),
                       eventFlags);
    }

    /**
     * Stores several key/value events in one call under a single timestamp and tag. The whole
     * batch is rejected if the map is null or if any entry fails isValidEvent, with no params
     * checked; rejection throws only when config.ready is set. As in storeEvent, the rate limit is
     * consulted first and counts the whole batch as one call.
     */
    @Override
    public void collectEventBatch(@NonNull Map<String, Object> events,
                                  @Nullable String tag,
                                  int eventFlags)
    {
        if (!Event.bypassesRateLimit(eventFlags) && isSendingTooFast())
        {
            return;
        }

        boolean validInput = true;
        boolean debugMode = config.enabled;
        if (events != null)
        {
            for (Map.Entry<String, Object> eventEntry : events.entrySet())
            {
                if (!isValidEvent(eventEntry.getKey(), eventEntry.getValue(), null, eventFlags, debugMode))
                {
                    validInput = false;
                    break;
                }
            }
        } else
        {
            Logger.logErrorFormatted(EVENT_MANAGER_TAG, "Null event mapping is not allowed");
            validInput = false;
        }

        if (!validInput)
        {
            if (config.ready)
            {
                throw new RuntimeException("Not valid key, value or properties for event batch");
            }
        } else
        {
            // Uses one local timestamp for all listeners and its server-time form for storage, so
            // every event in the batch shares the same time.
            long timestamp = System.currentTimeMillis();
            long eventsTime = apiSettings.get().convertToServerTimeStamp(timestamp);

            for (Map.Entry<String, Object> entry : events.entrySet())
            {
                notifyListeners(entry.getKey(), entry.getValue(), timestamp);
            }

            boolean hasImmediateEvent = (eventFlags & 4) == 4;
            // Raises uncollectedCount by the number of map entries.
            trackPendingEvents(hasImmediateEvent, events.size(), eventsTime);
            storage.get().collectEventBatch(events, sessionProvider.getSession().getId(), tag, eventFlags, eventsTime);
        }

    }

    @Override
    public void queryPermanentEvents(@Nullable String eventKey,
                                     @Nullable String tag,
                                     @NonNull EventsListener listener)
    {
        storage.get().queryPermanentEvents(eventKey, tag, listener);
    }

    /**
     * Blocks the calling thread until storage delivers temporary events or 120 seconds pass. A
     * count of 0 or less throws IllegalArgumentException. After a storage error, a timeout or an
     * interruption, it returns an empty list unless the callback already set the events.
     */
    @Override
    @NonNull
    public List<Event> queryTemporaryEventsSync(int eventLimitsCount,
                                                @Nullable List<Event> eventsToExclude)
    {
        if (eventLimitsCount > 0)
        {
            final CountDownLatch latch = new CountDownLatch(1);
            // Holder written by the callback thread; countDown happens-before await returns, so
            // the read below sees the stored list.
            final EventsResult result = new EventsResult();

            storage.get().queryTemporaryEvents(eventLimitsCount, eventsToExclude, new EventsListener()
            {
                @Override
                public void onCompleted(long nextTime, @NonNull List<Event> events)
                {
                    result.events = events;
                    Logger.logDebugFormat(EVENT_MANAGER_TAG, "Storage request completed (count = %d)", events.size());
                    latch.countDown();
                }

                @Override
                public void onError(Exception e)
                {
                    // Counting down on error frees the waiting caller at once instead of after the
                    // full timeout.
                    latch.countDown();
                    ExceptionReporter.reportSilent(EVENT_MANAGER_TAG, "Storage request failed", e);
                }
            });
            try
            {
                if (!latch.await(120 * 1000, TimeUnit.MILLISECONDS))
                {
                    ExceptionReporter.reportSilent(EVENT_MANAGER_TAG, "Timeout to storage request expired", new IllegalStateException("Timeout to storage request expired"));
                }
            } catch (InterruptedException e)
            {
                Logger.logDebugFormat(EVENT_MANAGER_TAG, "Failed to wait for storage", e);
            }

            return result.events == null ? new ArrayList<Event>() : result.events;
        } else
        {
            throw new IllegalArgumentException("Count must be greater than 0");
        }
    }


    /**
     * Registers this handler for seven message types, starts a repeating exact alarm every 12
     * hours that delivers EVENT_MANAGER_PERIODIC_REPORT, then counts the events left from a
     * previous run.
     */
    @Override
    public void initialize()
    {
        messageBus.register(Arrays.asList(MessageType.EVENT_MANAGER_PERIODIC_REPORT,
                                          MessageType.EVENT_MANAGER_CHECK_REPORT,
                                          MessageType.EVENT_MANAGER_FIRST_REPORT,
                                          MessageType.EVENT_STORAGE_EVENTS_COLLECTED,
                                          MessageType.APP_STATE_TRACKER_STATE_CHANGED,
                                          MessageType.SERVER_ACTION_RESULT,
                                          MessageType.API_RESET), this);

        Logger.logVerboseFormat(EVENT_MANAGER_TAG, "Check unreported events");
        AlarmReceiver.Builder alarmBuilder = alarmBuilderFactory.get().createBuilder();
        // The action name identifies this alarm; API_RESET builds a builder with the same action
        // in order to cancel it.
        alarmBuilder.intent.setAction(MessageType.EVENT_MANAGER_PERIODIC_REPORT.name());
        alarmBuilder.exact = true;
        alarmBuilder.setInterval(REPORT_CHECK_PERIOD).schedule();

        storage.get().queryTemporaryEventsCount(new EventsListener()
        {
            @Override
            public void onCompleted(long eventsCount, @NonNull List<Event> keys)
            {
                Logger.logVerboseFormat(EVENT_MANAGER_TAG, "Unreported events on start count: %d", eventsCount);
                // Leftover events trigger a schedule check through the bus rather than a direct
                // call.
                if (eventsCount > 0)
                {
                    messageBus.post(MessageHelper.createMessage(MessageType.EVENT_MANAGER_CHECK_REPORT, null));
                }
            }

            @Override
            public void onError(Exception exception)
            {
                ExceptionReporter.reportSilent(EVENT_MANAGER_TAG, "Failed to check events count", exception);
            }
        });
    }

    /**
     * Returns true for the types it handles. A SERVER_ACTION_RESULT counts as handled only for a
     * successful events upload, and EVENT_MANAGER_FIRST_REPORT returns the upload result.
     */
    @Override
    public boolean handleMessage(@NonNull Message message)
    {
        // Extended message mode is used only when config.enabled is set.
        final MessageType type = MessageHelper.getType(message, EVENT_MANAGER_TAG, config.enabled ? MessageHelper.MessageMode.EXTENDED : MessageHelper.MessageMode.NONE);
        switch (type)
        {
            case EVENT_STORAGE_EVENTS_COLLECTED:
            {
                // The message argument is the number of events just saved. Clamping at zero keeps
                // the counter valid if more saves are reported than were counted; for example, 2
                // pending and 3 reported gives 0.
                int savedEventsCount = (Integer) MessageHelper.getArg(message);
                uncollectedCount -= savedEventsCount;
                if (uncollectedCount < 0)
                {
                    uncollectedCount = 0;
                }
                if (config.enabled)
                {
                    Logger.logVerboseFormat(EVENT_MANAGER_TAG, "Uncollected event count: %d", uncollectedCount);
                }

                // The lock is released only once nothing remains unsaved and the immediate marker
                // exists; the schedule is checked after every confirmation.
                if (uncollectedCount == 0 && preferences.get()
                                                        .getValue(PREF_EVENT_HAS_IMMEDIATE_REPORT) != null)
                {
                    wakeLockManager.get().releaseLock(this);
                }
                checkReportSchedule();
                return true;
            }

            case APP_STATE_TRACKER_STATE_CHANGED:
            {
                // Records the session's foreground or background duration as an event, sent
                // directly to storage with flags 1 and skipping validation and listeners. It still
                // passes the rate limiter and is dropped if the limiter rejects it.
                AppSession session = (AppSession) MessageHelper.getArg(message);
                if (!isSendingTooFast())
                {
                    long eventsTime = apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis());
                    trackPendingEvents(false, 1, eventsTime);
                    storage.get().collectEvent(session.foreground ? "ForegroundTimePerSession" : "BackgroundTimePerSession",
                                               session.getDuration(),
                                               null,
                                               session.getId(),
                                               null,
                                               1,
                                               eventsTime);
                }
                return true;
            }

            case EVENT_MANAGER_PERIODIC_REPORT:
            {
                checkReportSchedule();
                return true;
            }

            case EVENT_MANAGER_CHECK_REPORT:
            {
                checkReportSchedule();
                return true;
            }

            // The first report uploads directly without checking the schedule, and returns false
            // when uploading is disabled.
            case EVENT_MANAGER_FIRST_REPORT:
            {
                return uploadEvents();
            }

            case SERVER_ACTION_RESULT:
            {
                boolean handled = false;
                ResponseBase response = (ResponseBase) MessageHelper.getArg(message);
                Logger.logVerboseFormat(EVENT_MANAGER_TAG, "Handle action response: %s", response);

                // Only successful responses to an events request are processed: the uploaded
                // events are removed from temporary storage and the last-report time is refreshed.
                if (response.isOk())
                {
                    RequestBase request = response.request;
                    if (request instanceof EventsApiRequest)
                    {
                        List<Event> sentEvents = ((EventsApiRequest) request).sentEvents;
                        Logger.logVerboseFormat(EVENT_MANAGER_TAG, "Uploaded events count: %s",
                                 sentEvents == null ? null : sentEvents.size());

                        if (sentEvents != null)
                        {
                            Logger.logDebugFormat(EVENT_MANAGER_TAG, "Remove uploaded events count: %d", sentEvents.size());
                            preferences.get().putValue(PREF_EVENT_LAST_REPORT_TIMESTAMP, System.currentTimeMillis()).commit();
                            storage.get().removeTemporaryEvents(sentEvents);
                        }

                        // While the immediate marker exists, the remaining events are counted
                        // again; EventCountListener clears the marker when none remain and
                        // otherwise posts another check.
                        final String timestamp = preferences.get().getValue(PREF_EVENT_HAS_IMMEDIATE_REPORT);

                        if (timestamp != null)
                        {
                            Logger.logVerboseFormat(EVENT_MANAGER_TAG, "Check unsent events due to immediate event flag (timestamp: %s)", timestamp);
                            storage.get().queryTemporaryEventsCount(new EventCountListener(EventManager.this));
                        }
                        handled = true;
                    }
                }
                return handled;
            }

            // Cancels the periodic alarm, clears both report preferences and deletes stored
            // events, so the next check starts again as a first report.
            case API_RESET:
            {
                Logger.logVerboseFormat(EVENT_MANAGER_TAG, "reset state and events");
                AlarmReceiver.Builder alarmBuilder = alarmBuilderFactory.get().createBuilder();
                alarmBuilder.intent.setAction(MessageType.EVENT_MANAGER_PERIODIC_REPORT.name());
                alarmBuilder.cancel();
                preferences.get()
                           .removeValue(PREF_EVENT_HAS_IMMEDIATE_REPORT)
                           .removeValue(PREF_EVENT_LAST_REPORT_TIMESTAMP)
                           .commit();

                storage.get().delete();
                return true;
            }
        }
        return false;
    }

    //endregion

    //region Listeners

    @Override
    public void addListener(@NonNull List<String> eventNames,
                            @NonNull ListenerEntry listenerEntry)
    {
        // Registers the entry under each name, creating the list on first use; adding the same
        // entry twice for a name makes it receive that event twice.
        for (String eventName : eventNames)
        {
            List<ListenerEntry> listenerEntries = listeners.listeners.get(eventName);
            if (listenerEntries == null)
            {
                listenerEntries = new ArrayList<>();
                listeners.listeners.put(eventName, listenerEntries);
            }
            listenerEntries.add(listenerEntry);
        }
    }

    /**
     * Removes one occurrence of the entry per name. A name without that entry is logged as an
     * error with a fresh exception for its stack trace, and the loop continues with the other
     * names.
     */
    @Override
    public void removeEventList(@NonNull List<String> eventNames,
                                @NonNull ListenerEntry listenerEntry)
    {
        for (String eventName : eventNames)
        {
            List<ListenerEntry> listenerEntries = listeners.listeners.get(eventName);
            if (listenerEntries == null || !listenerEntries.remove(listenerEntry))
            {
                Logger.logErrorFormat(EVENT_LISTENER_DELEGATE_TAG, new RuntimeException(),
                         "Trying remove listener, but listener not register with this event (%s)", eventName);
            }
        }
    }

    //endregion

    //region Constants

    static final String EVENT_MANAGER_TAG = "EventManager";
    private static final String EVENT_LISTENER_DELEGATE_TAG = "EventListenersHandlerDelegate";

    /**
     * The presence of this key marks a pending immediate event; its value is that event's
     * timestamp.
     */
    static final String PREF_EVENT_HAS_IMMEDIATE_REPORT = "events_has_immediate";
    /**
     * Wall-clock milliseconds of the last upload attempt or success; if the key is absent,
     * checkReportSchedule treats the next check as the first report.
     */
    static final String PREF_EVENT_LAST_REPORT_TIMESTAMP = "events_last_report";
    private static final String FEATURE_UPLOAD_EVENTS = "notify_upload_events";

    /**
     * Alarm interval of 12 hours in milliseconds, that is 43200000.
     */
    private static final long REPORT_CHECK_PERIOD = 12 * 60 * 60 * 1000L;
    /**
     * Timeouts in milliseconds: 20 s for the first report, 10 min as the normal floor, 1 min as
     * the debug floor and 10 s while an immediate event is pending.
     */
    private static final long DEFAULT_FIRST_REPORT_TIMEOUT = 20000;
    private static final long DEFAULT_REPORT_TIMEOUT = 10 * 60 * 1000L;
    private static final long DEFAULT_TEST_REPORT_TIMEOUT = 60000;
    private static final long FAST_EVENT_REPORT_TIMEOUT = 10000;

    //endregion

    public static class EventsResult
    {
        /**
         * Filled by the storage callback in queryTemporaryEventsSync; stays null when the query
         * fails or does not complete in time.
         */
        public List<Event> events;
    }
}
