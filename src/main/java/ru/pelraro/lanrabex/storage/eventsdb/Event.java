/*
 * Models one stored event record: a key, an optional value and property set, optional sum/max/min
 * aggregates, bit flags, a count, a timestamp and the temp ids it came from. Instances are pooled
 * in a static queue. obtain reuses or creates one, the three factories fill it from a full cursor
 * row, a short cursor row or caller data through assign, and recycle returns events under a size
 * cap. trimPool drops entries that have sat idle. equals and hashCode define which events may be
 * merged by join, and events with the aggregated flag merge on key and flags alone.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;
import lanrabex.permissions.EventPropertiesConverter;
import ru.pelraro.notify.core.utils.Gsonable;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

@SuppressWarnings({ "deprecation", "PMD" })
public class Event {
    // A name/value pair compared on both parts, so a Set<Property> keeps one entry per distinct
    // pair. Both parts must be non-null for equals and hashCode to work.
    public static final class Property implements Gsonable {
        @NonNull
        public String name;
        @NonNull
        public Object value;

        public Property() { }

        public Property(@NonNull String name, @NonNull Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final Property property = (Property) o;
            return name.equals(property.name) && value.equals(property.value);
        }

        @Override
        public int hashCode() {
            return 31 * name.hashCode() + value.hashCode();
        }

        @Override
        public String toString() {
            return "{" +
                    "name='" + name + ('\'') +
                    ", value=" + value +
                    '}';
        }
    }

    // The JSON shape stored in the raw value column when flag 8 is set: the plain value plus its
    // property set. getValueString builds it, and fromFullCursor reads it back.
    public static final class StorageValue implements Gsonable {
        @Nullable
        public String value;

        @NonNull
        public Set<Property> properties;

        public StorageValue() { }

        public StorageValue(@Nullable String value, @NonNull Set<Property> properties) {
            this.value = value;
            this.properties = properties;
        }
    }

    // A FIFO pool of reusable events. recycle offers at the tail, while obtain and trimPool poll
    // from the head, so the head is the event that has been pooled longest. recycle stops adding
    // once a snapshot of the size passes 1000.
    public static final ConcurrentLinkedQueue<Event> pool = new ConcurrentLinkedQueue<>();
    // Only the constructor here increments it, so it counts events ever created, not events alive.
    // Events dropped by trimPool leave it unchanged.
    public static final AtomicInteger objectCount = new AtomicInteger(0);
    // These two counters only drive the periodic verbose logs in obtain and recycle.
    public static final AtomicInteger recycleCount = new AtomicInteger(0);
    public static final AtomicInteger obtainCount = new AtomicInteger(0);

    // Reuses the head of the pool when there is one, clearing its recycled mark so recycle will
    // accept it again; otherwise it constructs a new event. A reused event keeps its old field
    // values, so callers must call assign, as all three factories here do.
    @NonNull
    public static Event obtain() {
        final int currentTotalCount = obtainCount.incrementAndGet();
        // Logs on every 1000th call, for example calls 1000 and 2000. obtainCount is read again
        // for the message, so under concurrency the logged figure may be higher.
        if (currentTotalCount % 1000 == 0) {
            Logger.logVerbose("Event", String.format(Locale.US, "total event object count: %d (from: %d)",
                    objectCount.get(), obtainCount.get()));
        }
        final Event event = pool.poll();
        if (event != null) {
            event.recycled = false;
            event.recycledAtNanos = 0;
            return event;
        }

        return new Event();
    }

    // Returns events to the pool for reuse. The pool size is read once at the start, and every cap
    // below is computed from that snapshot, not from the live size.
    @WorkerThread
    @SuppressWarnings("StatementWithEmptyBody")
    public static void recycle(@Nullable Event latestEvent, @Nullable Collection<Event> oldEvents) {
        // At least one of the two arguments must be given.
        if (latestEvent == null && oldEvents == null) {
            throw new IllegalArgumentException();
        }

        final int currentPoolSize = pool.size();
        final int currentRecycleCount = recycleCount.incrementAndGet();
        if (currentRecycleCount % 100 == 0) {
            Logger.logVerbose("Event", String.format(Locale.US, "event object "
                            + "pool size: %d (total recycle count: %d)", currentPoolSize, recycleCount.get()));
        }

        // Above 1000 pooled events nothing is offered to the pool, and the given events are simply
        // not kept.
        if (currentPoolSize > 1000) {
            Logger.logDebug("Event", "peak object pool size reached");
            return;
        }

        if (latestEvent != null) {
            // The recycled flag keeps one object from entering the pool twice, which would hand
            // the same event to two obtain callers.
            if (latestEvent.recycled) {
                throw new IllegalStateException("Can't recycle one object twice");
            }
            trimPool(currentPoolSize);
            latestEvent.recycled = true;
            latestEvent.recycledAtNanos = System.nanoTime();
            pool.offer(latestEvent);
        }
        if (oldEvents != null) {
            final int freeSpace;
            // With no latest event, room is sought for the whole collection. With a latest event,
            // only one old event is taken: a latest event plus five old ones pools the latest and
            // the first old one.
            if (latestEvent == null) {
                freeSpace = oldEvents.size();
            } else {
                freeSpace = 1;
            }
            final int maxEventsToRecycle;
            // Caps the total at 1000. With a snapshot of 995 and ten old events,
            // maxEventsToRecycle is 5, so reaching the sixth event ends the loop.
            if (currentPoolSize + freeSpace > 1000) {
                maxEventsToRecycle = 1000 - currentPoolSize;
            } else {
                maxEventsToRecycle = freeSpace;
            }

            trimPool(currentPoolSize);

            int i = 0;
            for (Event oldEvent : oldEvents) {
                // The double-recycle check runs before the cap check, so an already-recycled event
                // throws even when it is the one that would have ended the loop.
                if (oldEvent.recycled) {
                    throw new IllegalStateException("Can't recycle one object twice");
                }

                if (++i > maxEventsToRecycle) {
                    return;
                }

                oldEvent.recycled = true;
                oldEvent.recycledAtNanos = System.nanoTime();
                pool.offer(oldEvent);
            }
        }
    }

    // Drops pooled events once the given size is over 150 and the oldest entry has waited at least
    // 30 seconds (30,000,000,000 ns). Each pass polls size - 99 events from the head without
    // checking their ages; for example, size 200 removes up to 101. Passes repeat while the new
    // head is still old enough. They stop when the pool runs out or drops below 100. size is never
    // re-read, so every pass removes the same count.
    public static void trimPool(int size) {
        if (size > 150) {
            Event oldEvent;
            do {
                oldEvent = pool.peek();
                if (oldEvent == null) {
                    break;
                }

                final long currentTimeNanos = System.nanoTime();
                final long delta = currentTimeNanos - oldEvent.recycledAtNanos;
                // only trim when the oldest pooled event has been idle long enough
                if (delta < 30000000000L) {
                    break;
                }
                int trimmedCount = (size - 100);
                while (trimmedCount >= 0 && (oldEvent = pool.poll()) != null) {
                    trimmedCount--;
                }
                if (trimmedCount > 0 || pool.size() < 100) {
                    break;
                }
            } while (true);
        }
    }

    // Builds an event from a full row whose columns are, in order: temp id, session id, key, raw
    // value, sum, max, min, timestamp, count, flags, metadata and interval end. Null aggregate
    // columns stay null. Interval end is null for a null column, true for 1 and false for any
    // other number.
    @NonNull
    public static Event fromFullCursor(@NonNull final Cursor cursor) {
        final String sessionId = cursor.getString(1);
        final String actualKey = cursor.getString(2);
        final String actualRawValue = cursor.getString(3);
        final Long actualSumValue = cursor.isNull(4) ? null : cursor.getLong(4);
        final Long actualMaxValue = cursor.isNull(5) ? null : cursor.getLong(5);
        final Long actualMinValue = cursor.isNull(6) ? null : cursor.getLong(6);
        final int actualCount = cursor.getInt(8);
        final long actualTimestamp = cursor.getLong(7);
        int actualFlags = cursor.getInt(9);
        final long tempId = cursor.getLong(0);
        final String metadata = cursor.getString(10);
        final Boolean intervalEnd = cursor.isNull(11) ? null : cursor.getInt(11) == 1;

        final String resultValue;
        final Set<Property> properties;
        if ((actualFlags & 8) == 8) {
            // flag 8 marks a raw value stored as JSON with value and properties
            actualFlags ^= 8;
            StorageValue storageValue;
            try {
                storageValue = JsonHelper.fromJson(actualRawValue, StorageValue.class);
            } catch (JsonParseException e) {
                // Malformed JSON is reported without throwing, and the event is still built, with
                // a null value and null properties.
                ExceptionReporter.reportSilent("JsonParser", "json parse error", e);
                storageValue = null;
            }
            if (storageValue != null) {
                resultValue = storageValue.value == null ? null : storageValue.value;
                properties = storageValue.properties;
            } else {
                resultValue = null;
                properties = null;
            }
        } else {
            resultValue = actualRawValue;
            properties = null;
        }
        final Event event = obtain();
        event.assign(actualKey, resultValue, properties, actualSumValue, actualMaxValue, actualMinValue,
                actualFlags, actualTimestamp, actualCount, sessionId, metadata, tempId, intervalEnd);
        return event;
    }

    // Reads a shorter row layout: key, value, sum, max, min, timestamp and count in columns 1 to
    // 7, with column 0 unread. The event gets flags 0, no properties, session, metadata or temp
    // id, and intervalEnd false.
    @NonNull
    public static Event fromCursor(@NonNull final Cursor cursor) {
        final String actualKey = cursor.getString(1);
        final String actualValue = cursor.getString(2);

        final int actualCount = cursor.getInt(7);
        final long actualTimestamp = cursor.getLong(6);

        final Long actualSumValue = cursor.isNull(3) ? null : cursor.getLong(3);
        final Long actualMaxValue = cursor.isNull(4) ? null : cursor.getLong(4);
        final Long actualMinValue = cursor.isNull(5) ? null : cursor.getLong(5);

        final Event event = obtain();
        event.assign(actualKey, actualValue, null, actualSumValue, actualMaxValue,
                actualMinValue, 0, actualTimestamp, actualCount, null, null, null, false);
        return event;
    }

    // Makes a fresh event with count 1 and no sum, max, min or temp id. The value is stored as its
    // toString() text, and EventPropertiesConverter turns the string map into the property set.
    @NonNull
    public static Event create(@NonNull String key, @Nullable Object value,
                               @Nullable Map<String, String> eventProperties, @NonNull String sessionId,
                               @Nullable String metadata, int flags, long timestamp) {
        final Event event = obtain();
        final String valueString = value == null ? null : value.toString();
        event.assign(key, valueString, EventPropertiesConverter.toEventProperties(eventProperties),
                null, null, null, flags, timestamp, 1, sessionId, metadata, null, false);
        return event;
    }

    // Flag bit 1 marks a permanent event and bit 2 an aggregated one. Bit 8 is the storage flag
    // handled in fromFullCursor.
    public static boolean isPermanent(int flags) {
        return (flags & 1) == 1;
    }

    public static boolean isAggregated(int flags) {
        return (flags & 2) == 2;
    }

    // The library's own (permanent) events may carry longer values than the app's events.
    public static boolean hasExtendedLimits(int flags) {
        return isPermanent(flags);
    }

    // The library's own (permanent) events are never dropped for sending too fast.
    public static boolean bypassesRateLimit(int flags) {
        return isPermanent(flags);
    }

    public Event() {
        objectCount.incrementAndGet();
    }

    // Overwrites every data field, so a pooled event carries nothing from its last use except its
    // tempIds list object, which is cleared and reused. cachedKey is reset because getUniqueKey
    // caches a result built from key, value and properties. recycled and recycledAtNanos are left
    // to obtain and recycle.
    public final void assign(@NonNull String key, @Nullable String value, @Nullable Set<Property> properties,
                        @Nullable Long sumValue, @Nullable Long maxValue, @Nullable Long minValue, int flags,
                        long timestamp, int count, @Nullable String actualSessionId,
                        @Nullable String actualMetadata, @Nullable Long tempId,
                        @Nullable Boolean intervalEnd) {
        this.key = key;
        this.value = value;
        this.properties = properties;
        this.sumValue = sumValue;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.flags = flags;
        this.timestamp = timestamp;
        this.sessionId = actualSessionId;
        this.metadata = actualMetadata;
        this.cachedKey = null;
        this.count = count;
        this.intervalEnd = intervalEnd;

        if (this.tempIds != null) {
            this.tempIds.clear();
        }
        // The list is created lazily, so an event assigned without a temp id keeps tempIds null
        // until a later assign gives it one.
        if (tempId != null) {
            if (this.tempIds == null) {
                this.tempIds = new LinkedList<>();
            }
            this.tempIds.add(tempId);
        }
    }

    // Merges another event with the same identity, as equals defines it, into this one. Counts
    // always add, so 3 and 2 give 5. When timestamps tie, the argument's fields win.
    public void join(@NonNull Event event) {
        if (!this.equals(event)) {
            throw new IllegalArgumentException("Event filter key must be equal before joining");
        }

        count += event.count;
        // Aggregated events were matched on key and flags alone, so their value, properties,
        // session and metadata may differ; only the newest set is kept.
        if (isAggregated(flags)) {
            if (timestamp <= event.timestamp) {
                timestamp = event.timestamp;
                value = event.value;
                properties = event.properties;
                sessionId = event.sessionId;
                metadata = event.metadata;
            }
        } else {
            if (timestamp <= event.timestamp) {
                timestamp = event.timestamp;
                sessionId = event.sessionId;
            }
            // Sum, max and min combine only when this event has a sum. The argument's three
            // values, and this event's max and min, are then unboxed, so all must be non-null.
            if (sumValue != null) { // means - correctly inited
                sumValue += event.sumValue;
                maxValue = Math.max(maxValue, event.maxValue);
                minValue = Math.min(minValue, event.minValue);
            }
        }
        // Temp ids are appended only when this event already has a list, so an event built by
        // create or fromCursor does not take on the argument's ids.
        if (this.tempIds != null && event.tempIds != null && !event.tempIds.isEmpty()) {
            this.tempIds.addAll(event.tempIds);
        }
    }

    // Defines identity for merging. Flags and key must match, and for aggregated events that is
    // enough. Otherwise value, properties and metadata must match too, with null matching only
    // null. Session, timestamp, count and the aggregates are ignored. hashCode mixes the same
    // fields, which keeps the two consistent.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Event.class != o.getClass()) {
            return false;
        }

        final Event that = (Event) o;

        if (flags != that.flags) {
            return false;
        }
        if (!key.equals(that.key)) {
            return false;
        }
        if (isAggregated(flags)) {
            return true;
        }
        if (value != null ? !value.equals(that.value) : that.value != null) {
            return false;
        }

        if (properties != null ? !properties.equals(that.properties) : that.properties != null) {
            return false;
        }

        return metadata != null ? metadata.equals(that.metadata) : that.metadata == null;
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + flags;
        if (isAggregated(flags)) {
            return result;
        }
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        return result;
    }

    // Gives the text to store: the bare value when there are no properties, or else a StorageValue
    // in JSON, the shape that fromFullCursor parses when flag 8 is set. An empty property set
    // counts as none.
    public String getValueString() {
        if (properties == null || properties.isEmpty()) {
            return value;
        } else {
            final StorageValue storageValue = new StorageValue(value, properties);
            return JsonHelper.toJson(storageValue);
        }
    }

    // A cached text key. For aggregated events it is the bare key; otherwise it joins key, value
    // and the set's toString(), so key "open" with value "5" and no properties gives "open5".
    // Metadata is left out, unlike in equals. Only assign clears the cache, so later direct writes
    // to the fields are not reflected.
    public String getUniqueKey() {
        if (cachedKey == null) {
            if (isAggregated(this.flags)) {
                cachedKey = key;
            } else {
                cachedKey = key + (value == null ? "" : value) + (properties == null ? "" : properties);
            }
        }
        return cachedKey;
    }

    // Returns the earliest-added temp id, or null when there is none.
    @Nullable
    public Long getFirstTempId() {
        return this.tempIds != null && !this.tempIds.isEmpty() ? this.tempIds.peekFirst() : null;
    }

    @NonNull
    @SuppressWarnings({ "UnnecessaryUnboxing", "ConstantConditions" })
    @Override
    public String toString() {
        // The longer form, with sum, max and min, is used only when all three are set.
        if (sumValue != null && maxValue != null && minValue != null) {
            return "Event{" +
                    "key='" + key + '\'' +
                    ", tempIds='" + tempIds + '\'' +
                    ", value='" + value + '\'' +
                    ", properties='" + properties + '\'' +
                    ", sumValue='" + sumValue + '\'' +
                    ", maxValue='" + maxValue + '\'' +
                    ", minValue='" + minValue + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", metadata='" + metadata + '\'' +
                    ", timestamp=" + timestamp +
                    ", intervalEnd=" + intervalEnd +
                    ", count=" + count +
                    '}';
        } else {
            return "Event{" +
                    "key='" + key + '\'' +
                    ", tempIds='" + tempIds + '\'' +
                    ", value='" + value + '\'' +
                    ", properties='" + properties + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", metadata='" + metadata + '\'' +
                    ", timestamp=" + timestamp +
                    ", intervalEnd=" + intervalEnd +
                    ", count=" + count +
                    '}';
        }
    }

    public int flags;
    public int count;

    @NonNull
    public String key;

    @Nullable
    public String value;

    @Nullable
    public Set<Property> properties;

    // recycle sets this to true and obtain sets it back to false. recycle throws when asked to
    // pool an event that is already marked.
    @SuppressWarnings("CanBeFinal")
    public volatile boolean recycled = false;
    // Holds System.nanoTime() from the moment of recycling. trimPool reads it to judge how long
    // the pool's head has waited.
    public volatile long recycledAtNanos = 0;

    @Nullable
    public String cachedKey;

    // Sum, max and min are null unless read from a row that sets them, and join combines them.
    @Nullable
    public Long sumValue;

    @Nullable
    public Long maxValue;

    @Nullable
    public Long minValue;

    public long timestamp;

    @Nullable
    public Boolean intervalEnd;

    // Temp ids from cursor column 0 of this event and of the events joined into it. A LinkedList
    // is used so getFirstTempId can call peekFirst.
    public LinkedList<Long> tempIds;

    @NonNull
    public String sessionId;

    @Nullable
    public String metadata;
}
