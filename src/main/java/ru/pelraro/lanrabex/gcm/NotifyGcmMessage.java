/*
 * Models a push message payload and checks it on access. The type field decides which of the
 * notification, banner and inapp content objects a caller may read, and each getter throws
 * IllegalContentException when the type does not match or the content is null. Nested classes
 * describe toasts, landings, buttons, actions, icons and in-app trigger rules, and most accessors
 * fall back to empty values or throw instead of returning null. Push and message ids come from the
 * metadata JSON and are cached in transient fields on first success. Integer flags count as on
 * only when they equal 1.
 */
package ru.pelraro.lanrabex.gcm;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import lanrabex.annotation.MemberLabel;
import lanrabex.session.Logger;
import ru.pelraro.notify.core.utils.Gsonable;

public final class NotifyGcmMessage implements Gsonable {

    /**
     * Transient, so JsonHelper skips these caches. A cached value is filled on first use and not
     * recomputed if metadata changes later.
     */
    public transient String cachedMetadata;
    /**
     * Stays null while metadata is null, so the lookup is retried on each call until metadata
     * appears.
     */
    public transient String cachedPushId;
    public transient String cachedMessageId;

    /**
     * When this is null, getType and every content getter throw.
     */
    @Nullable
    public MessageType type;
    public long timestamp = 0;

    public String instance_id;
    public Long ttl;
    public long issue_time;
    public JSONObject metadata;

    /**
     * Notification, Banner, InApp - content
     */
    public Notification notification;
    public Banner banner;
    public InApp inapp;

    /**
     * Global parameters
     */
    public Integer deleted;

    /**
     * Integer flags: only the value 1 means on, and null or any other number means off.
     */
    public Integer send_events_immediately;
    public Integer push_status_required;

    /**
     * Returns the object unchanged when it is non-null, and otherwise logs the given name and
     * throws, so callers never receive null.
     */
    @NonNull
    public static <T> T requireValue(@Nullable T object, @NonNull String name)
            throws IllegalContentException
    {
        if (object == null) {
            Logger.logErrorMessage("NotifyGcmMessage", name + " must be set");
            throw new IllegalContentException("Alias must be set");
        } else {
            return object;
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both cause the throw.
     */
    public static String requireString(String s, String name) throws IllegalContentException {
        if (TextUtils.isEmpty(s)) {
            Logger.logErrorMessage("NotifyGcmMessage", name + " must be set");
            throw new IllegalContentException("Alias must be set");
        }

        return s;
    }

    /**
     * A null color passes through as null, so optional colors need no separate check.
     */
    public static Integer parseColor(String color) throws IllegalContentException {
        if (color == null)
            return null;

        // A string is rejected here only when it lacks '#' and has length 6 or 8, for example
        // "FF0000". Any other string goes on to Color.parseColor.
        if (!color.startsWith("#") && (color.length() == 6 || color.length() == 8)) {
            throw new IllegalContentException("Color must start with '#' and have valid length");
        }
        try {
            // For example, "#FF0000" yields the packed int 0xFFFF0000. The
            // IllegalArgumentException from parseColor is rethrown as IllegalContentException, so
            // callers handle one exception type.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e){
            throw new IllegalContentException("Illegal color format");
        }
    }

    public enum ChannelImportance {
        @MemberLabel("default")
        DEFAULT,
        @MemberLabel("high")
        HIGH,
        @MemberLabel("low")
        LOW,
    }

    /**
     * Each type maps to one content getter: NOTIFICATION to getNotification, BANNER to getBanner
     * and INAPP to getInApp. PING and FETCH_CONTENT have no content getter here.
     */
    public enum MessageType {
        @MemberLabel("ping")
        PING,
        @MemberLabel("notification")
        NOTIFICATION,
        @MemberLabel("fetch_content")
        FETCH_CONTENT,
        @MemberLabel("inapp")
        INAPP,
        @MemberLabel("banner")
        BANNER,
    }

    // helper methods
    @Nullable
    public final String getPushId() {
        // If metadata is {"push_id":"abc"}, the result is "abc". If push_id is missing, getString
        // throws a JSONException, which is swallowed, and an empty push_id is skipped. In both
        // cases the whole metadata JSON text becomes the id.
        if (cachedPushId == null) {
            if (metadata != null) {
                try {
                    final String push_id = metadata.getString("push_id");
                    if(!TextUtils.isEmpty(push_id)) {
                        cachedPushId = push_id;
                    }
                } catch (JSONException e) {
                    // do nothing
                }

                if (cachedPushId == null) {
                    cachedPushId = metadata.toString();
                }
            }
        }
        return cachedPushId;
    }

    /**
     * A checked exception, so every accessor that validates content forces callers to handle bad
     * payloads.
     */
    public static final class IllegalContentException extends Exception {
        public IllegalContentException(String detailMessage) {
            super(detailMessage);
        }
    }

    public enum ApplicationState {
        @MemberLabel("any")
        ANY,
        @MemberLabel("background")
        BACKGROUND,
        @MemberLabel("foreground")
        FOREGROUND,
    }

    /**
     * Display settings for a system notification: channel and group details, a toast, and a map of
     * landings that buttons and toasts refer to by id.
     */
    public static final class Notification implements Gsonable {
        //Common

        public String led_color;
        public Integer use_vibration;
        public Integer use_sound;
        public Integer use_led;
        public Integer show_expired;

        /**
         * Identifier of Notification Channel.
         */
        public String channel_id;
        /**
         * Name of Notification Channel.
         */
        public String channel_name;
        /**
         * Description of Notification Channel.
         */
        public String channel_description;

        /**
         * Name of Notification Group.
         */
        public String group_name;
        /**
         * Identifier of Notification Group.
         */
        public String group_id;

        /**
         * Defaults to HIGH when the payload omits it.
         */
        public ChannelImportance channel_importance = ChannelImportance.HIGH;

        /**
         * Notification is shown only if application is in proper state.
         */
        public ApplicationState required_application_state = ApplicationState.ANY;

        /**
         * Notification is shown only if [application state] is minimal [time] milliseconds
         */
        public Long min_application_state_time;

        public Toast toast;

        /**
         * Resolves a landing id: the built-in DISMISS and OPEN_MAIN landings first,
         * then the given dictionary.
         */
        public static Landing getLanding(@NonNull String id, @Nullable Map<String, Landing> landings)
                throws IllegalContentException
        {
            // The built-in ids are checked only when the map is non-null and the id is non-empty.
            // "dismiss" equals "DISMISS" ignoring case, so it returns the shared DISMISS instance
            // even if the map holds its own "dismiss" entry.
            if (landings != null && !TextUtils.isEmpty(id)) {
                if (Landing.LandingType.DISMISS.name().equalsIgnoreCase(id)) {
                    return NotifyGcmMessage.DISMISS;
                }
                if (Landing.LandingType.OPEN_MAIN.name().equalsIgnoreCase(id)) {
                    return NotifyGcmMessage.OPEN_MAIN;
                }
                Landing landing = landings.get(id);
                if (landing != null) {
                    return landing;
                }
                // An unknown id throws instead of returning null.
                throw new IllegalContentException("Landing not found in dictionary");
            }
            // A null map or an empty id is logged together with the map and rejected.
            Logger.logErrorFormatted("ERROR", "%s - %s", id, landings);
            throw new IllegalContentException("Landing must be configured");
        }

        public static final class Action implements Gsonable {
            public String name;
            public String value;
            @Nullable
            public ActionType type;

            @NonNull
            public String getName() throws IllegalContentException {
                return requireString(name, "Name");
            }

            public enum ActionType {
                @MemberLabel("event")
                EVENT,
                @MemberLabel("callback")
                CALLBACK,
            }
        }

        /**
         * Describes where a tap leads. Only the field that matches type is read by the typed
         * getters.
         */
        public static final class Landing implements Gsonable {
            public enum LandingType {
                @MemberLabel("activity")
                ACTIVITY,
                @MemberLabel("webview")
                WEBVIEW,
                @MemberLabel("deeplink")
                DEEPLINK,
                @MemberLabel("weblink")
                WEBLINK,
                @MemberLabel("share")
                SHARE,
                @MemberLabel("dismiss")
                DISMISS,
                @MemberLabel("open_main")
                OPEN_MAIN,
            }

            @NonNull
            public LandingType getLandingType() throws IllegalContentException {
                if (type != null) {
                    return type;
                } else {
                    throw new IllegalContentException("Type cannot be null!");
                }
            }

            /**
             * Only a WEBLINK landing has a web link. Every other type, including null, throws, and
             * the type is shown in the message.
             */
            @NonNull
            public Link getWebLink() throws IllegalContentException {
                if (type == LandingType.WEBLINK) {
                    return requireValue(weblink, "WebLink");
                }
                throw new IllegalContentException("No link for type " + type);
            }

            @NonNull
            public Link getDeepLink() throws IllegalContentException {
                if (type == LandingType.DEEPLINK) {
                    return requireValue(deeplink, "Link");
                }
                throw new IllegalContentException("No link for type " + type);
            }

            /**
             * For ACTIVITY a null activity throws. For any other type the activity field is
             * returned unchanged, which may be null.
             */
            @NonNull
            public Activity getActivity() throws IllegalContentException {
                if (type == LandingType.ACTIVITY) {
                    return requireValue(activity, "Activity");
                }
                return activity;
            }

            @Nullable
            public LandingType type;

            public Activity activity;
            public Link weblink;
            public Link deeplink;
            public static final class Link implements Gsonable {
                public String url;
            }

            public static final class WebView implements Gsonable {
            }

            public static final class Share implements Gsonable {
            }

            public static final class Activity implements Gsonable {
                public Button[] buttons;
                /**
                 * Returns the shared zero-length EMPTY_BUTTONS when buttons is null, so callers
                 * can loop without a null check.
                 */
                @NonNull
                public Button[] getButtonsOrEmpty() {
                    return buttons == null ? EMPTY_BUTTONS : buttons;
                }

                /**
                 * Defaults to "DISMISS", which getLanding matches, ignoring case, to the built-in
                 * DISMISS landing.
                 */
                public String dismiss_landing = LandingType.DISMISS.name();

                public Template template;
                /**
                 * Throws rather than returning a null template.
                 */
                @NonNull
                public Template getTemplate() throws IllegalContentException {
                    return requireValue(template, "Template");
                }

                public Action[] open_actions;
                public Action[] dismiss_actions;
            }

            public static final class Template implements Gsonable {
                public String image_url;
                public String dm_image_url;
                public String top_image_url;
                public String title;
                public String content;

                public ColorScheme colors;
                public ColorScheme dm_colors;
            }

            public static final class ColorScheme implements Gsonable {
                public String accent;
                public String text;
                public String bg;
                public String btn_text;
                public String close_btn;
            }
        }
        /**
         * Landings keyed by id. getLandings returns this map or throws when it is null.
         */
        public Map<String, Landing> landing;

        @NonNull
        public Map<String, Landing> getLandings() throws IllegalContentException {
            return requireValue(landing, "LandingMap");
        }

        @NonNull
        public Toast getToast() throws IllegalContentException {
            return requireValue(toast, "Toast");
        }

        /**
         * Text and images for the visible notification, plus the landing id and the actions run on
         * open and on dismiss.
         */
        public static final class Toast implements Gsonable {

            public String public_title;
            public String public_content;

            public String title;
            public String content;
            public String icon_url;
            public String big_image_url;
            public String big_content;

            public String icon_name;
            public String accent_color;

            /**
             * big_content wins when it is non-empty. For example, content "a" with big_content ""
             * returns "a".
             */
            @Nullable
            public String getDisplayContent() {
                return TextUtils.isEmpty(big_content) ? content : big_content;
            }

            /**
             * - if main icon is set - then use only it
             * - else then use big_image_url
             */
            @Nullable
            public String getDisplayImageUrl() {
                // An empty icon_url counts as unset. In that case big_image_url is returned as
                // given, possibly null.
                return TextUtils.isEmpty(icon_url) ? big_image_url : icon_url;
            }


            /**
             * A landing id to be resolved, for example through getLanding.
             */
            public String landing;
            public Button[] buttons;
            /**
             * Same null-to-empty rule as Activity.getButtonsOrEmpty, using the same shared array.
             */
            @NonNull
            public Button[] getButtonsOrEmpty() {
                return buttons == null ? EMPTY_BUTTONS : buttons;
            }

            public Action[] open_actions;

            public Action[] dismiss_actions;
        }

        public static final class Button implements Gsonable {
            public String text;
            public String icon_name;

            public String landing;

            public Action[] actions;
        }

        /**
         * A banner icon and what opening it does. getLandingId rejects a null or empty id.
         */
        public static final class Icon implements Gsonable {

            @NonNull
            public String icon_url;
            @NonNull
            public Action[] open_actions;

            @NonNull
            public String landingId;

            @NonNull
            public String getLandingId() throws IllegalContentException {
                return requireString(landingId, "Landing");
            }
        }

    }

    /**
     * Shared zero-length arrays. Having no elements, they can be handed out to every caller.
     */
    public static final Notification.Action[] EMPTY_ACTIONS = new Notification.Action[]{};

    public static final Notification.Button[] EMPTY_BUTTONS = new Notification.Button[]{};

    /**
     * Shared sentinel landings returned by getLanding for the built-in ids. They carry only a
     * type.
     */
    public static final Notification.Landing DISMISS = new Notification.Landing();

    public static final Notification.Landing OPEN_MAIN = new Notification.Landing();

    static {
        // The static initializer runs when the class is initialized, before any getLanding call
        // can return these sentinels, so they always have their type set.
        DISMISS.type = Notification.Landing.LandingType.DISMISS;
        OPEN_MAIN.type = Notification.Landing.LandingType.OPEN_MAIN;
    }

    /**
     * Only exactly 1 means deleted. Null, 0 and 2 all return false.
     */
    public boolean isDeleted() {
        return deleted != null && deleted == 1;
    }

    /**
     * Rules for showing an in-app message: landings, show limits and timeouts, and the events that
     * trigger it.
     */
    public static final class InApp implements Gsonable {

        @NonNull
        public Boolean no_check_before_showing;
        @NonNull
        public Integer min_show_timeout;
        @NonNull
        public String inapp_landing;
        @NonNull
        public Integer track_single_session;
        @NonNull
        public Integer show_count_period;

        @NonNull
        public Map<String, Notification.Landing> landing;

        public enum TriggerMode {
            @MemberLabel("all")
            ALL,
            @MemberLabel("any")
            ANY,
        }

        @NonNull
        public Long timestamp;


        @NonNull
        public Integer max_track_time;

        @NonNull
        public Integer show_count_limit;
        /**
         * Passed through as is, so null means the limit is not set.
         */
        @Nullable
        public Integer getShowCountLimit() {
            return show_count_limit;
        }

        @Nullable
        public TriggerMode trigger_mode;

        @Nullable
        public List<TriggerEvent> trigger_events;

        // methods

        @NonNull
        public Map<String, Notification.Landing> getLandings() throws IllegalContentException {
            return requireValue(landing, "InAppLandingMap");
        }

        /**
         * Replaces a null list with Collections.emptyList and stores it. That list is immutable,
         * so adding to the returned list fails.
         */
        @NonNull
        public List<TriggerEvent> getTriggerEvents() {
            if (trigger_events == null) {
                trigger_events = Collections.emptyList();
            }
            return trigger_events;
        }

        /**
         * A missing timeout reads as 0.
         */
        @NonNull
        public Integer getMinShowTimeout() {
            return min_show_timeout == null ? 0 : min_show_timeout;
        }

        @Nullable
        public Integer getShowCountPeriod() {
            return show_count_period;
        }

        /**
         * One trigger condition: an event name, an optional value and a timeout that defaults to
         * 0.
         */
        public static final class TriggerEvent implements Gsonable {

            public String name;

            public Integer timeout;

            public String value;

            /**
             * A null or empty name throws.
             */
            public String getName() throws IllegalContentException {
                return requireString(name, "TriggerEventName");
            }

            public Integer getTimeout() throws IllegalContentException {
                return timeout == null ? 0 : timeout;
            }

            @Nullable
            public String getValue() throws IllegalContentException {
                return value;
            }

            @Override
            public String toString() {
                return "TriggerEvent{" +
                        "name='" + name + '\'' +
                        ", timeout=" + timeout +
                        ", value='" + value + '\'' +
                        '}';
            }
        }

    }

    /**
     * A banner made of icons and the landings they point to. Both getters throw on null.
     */
    public static final class Banner implements Gsonable {
        @NonNull
        public Notification.Icon[] icons;

        @NonNull
        public Map<String, Notification.Landing> landings;

        // methods

        @NonNull
        public Map<String, Notification.Landing> getLandings() throws IllegalContentException {
            return requireValue(landings, "Landings");
        }

        @NonNull
        public Notification.Icon[] getIcons() throws IllegalContentException {
            return requireValue(icons, "Icons");
        }

        @NonNull
        public Long timestamp;
    }

    /**
     * The type is checked before the field, so a message carrying notification content with type
     * BANNER still throws.
     */
    @NonNull
    public Notification getNotification() throws IllegalContentException {
        if (type == MessageType.NOTIFICATION) {
            return requireValue(notification, "Notification");
        }
        throw new IllegalContentException("No notification for type " + type);
    }

    @NonNull
    public Banner getBanner() throws IllegalContentException {
        if (type == MessageType.BANNER) {
            return requireValue(banner, "Banner");
        }
        throw new IllegalContentException("No banner for type " + type);
    }

    @NonNull
    public InApp getInApp() throws IllegalContentException {
        if (type == MessageType.INAPP) {
            return requireValue(inapp, "InApp");
        }
        throw new IllegalContentException("No inapp for type " + type);
    }

    /**
     * Gives callers a non-null type or an exception, so they can switch on the result without a
     * null case.
     */
    @NonNull
    public MessageType getType() throws IllegalContentException {
        if (type != null) {
            return type;
        } else {
            throw new IllegalContentException("Type cannot be null!");
        }
    }

    /**
     * While metadata is null the cache stays null, and the conversion is retried on the next call.
     */
    public String getMetadataString() {
        if (cachedMetadata == null) {
            if (metadata != null) {
                cachedMetadata = metadata.toString();
            }
        }
        return cachedMetadata;
    }

    /**
     * For INAPP and BANNER, a non-empty metadata message_id wins. For example, {"message_id":"m1"}
     * returns "m1", and a missing one falls back to getPushId. With null metadata, cachedMessageId
     * stays null and null is returned.
     */
    public String getMessageId() {
        if (type == MessageType.INAPP || type == MessageType.BANNER) {
            if (cachedMessageId == null) {
                if (metadata != null) {
                    try {
                        final String message_id = metadata.getString("message_id");
                        if(!TextUtils.isEmpty(message_id)) {
                            cachedMessageId = message_id;
                        }
                    } catch (JSONException e) {
                        // do nothing
                    }

                    if (cachedMessageId == null) {
                        cachedMessageId = getPushId();
                    }
                }
            }
            return cachedMessageId;
        }
        // All other types, including null, use the push id directly.
        return getPushId();
    }

    /**
     * Same rule as isDeleted: only exactly 1 is true.
     */
    public boolean isSendEventsImmediately() {
        return send_events_immediately != null && send_events_immediately == 1;
    }

    public boolean isPushStatusRequired() {
        return push_status_required != null && push_status_required == 1;
    }

    @Override
    public String toString() {
        // The metadata object is printed under the label id.
        return "NotifyGcmMessage{" +
                "id='" + metadata +
                ", ttl=" + ttl +
                ", issue_time=" + issue_time +
                ", timestamp=" + timestamp +
                ", type=" + type +
                '}';
    }

}
