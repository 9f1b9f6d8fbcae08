/*
 * Acts as the public notification API facade: each call is validated on the caller's thread,
 * packed into a typed message and queued, and the work itself happens later in handleMessage. Most
 * calls queue their message on the Handler returned by controller.getDispatcher(); device-id
 * tracking (when not waiting) and user properties are posted through messageBus instead. The
 * constructor registers the instance with the controller, and initialize() subscribes
 * handleMessage on messageBus to twelve message types, which are the same twelve the switch
 * handles. handleMessage sends each message on to the events storage, the settings, the push token
 * cache or the user property manager, and gives results to listeners. getPlugins exposes most of
 * the lazily created collaborators so the controller can initialize them.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import lanrabex.banner.InAppComponent;
import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.AppSessionProvider;
import lanrabex.component.ComponentCallbacksListener;
import lanrabex.component.EventsStorage;
import lanrabex.core.HandlerProvider;
import lanrabex.core.Initializable;
import lanrabex.device.InstanceInfo;
import lanrabex.events.EventsDatabase;
import lanrabex.image.ImageLoader;
import lanrabex.permissions.InstallReferrerComponent;
import lanrabex.config.ConfigCache;
import lanrabex.session.Logger;
import lanrabex.system.ActivityTracker;
import lanrabex.system.FragmentTracker;

import ru.pelraro.notify.core.api.ApiGroup;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.RequestExecutor;

public final class NotificationApiImpl implements NotificationApi, ApiGroup, MessageHandler {

	/**
	 * Its enabled flag selects the message mode in handleMessage, and when false it makes
	 * stored-event queries answer null.
	 */
	@NonNull
	public final NotifyModule.CoreState config;
	/**
	 * Supplies the Handler that most API calls post to, and receives this instance through
	 * addApiGroup.
	 */
	@NonNull
	public final HandlerProvider controller;
	/**
	 * Target of the subscription made in initialize(), and the direct post route for user
	 * properties and the non-blocking device-id tracking call.
	 */
	@NonNull
	public final MessageDispatcher messageBus;

	@NonNull
	public final Lazy<AppSessionProvider> statsComponent;
	/**
	 * Never used inside this class; it is only handed out through getPlugins().
	 */
	@NonNull
	public final Lazy<Object> dependencyHolder;
	@NonNull
	public final Lazy<EventsStorage> analytics;
	@NonNull
	public final Lazy<InstanceInfo> instanceIdProvider;
	@NonNull
	public final Lazy<NotifyApiSettings> settings;
	@NonNull
	public final Lazy<ConfigCache> pushTokenProvider;
	@NonNull
	public final Lazy<RequestExecutor> requestManager;
	@NonNull
	public final Lazy<EventsDatabase> eventsDatabase;
	@NonNull
	public final Lazy<NetworkManager> networkManager;
	@NonNull
	public final Lazy<UserPropertyManager> userPropertyManager;
	@NonNull
	public final Lazy<InAppComponent> notifyManager;
	@NonNull
	public final Lazy<ImageLoader> downloadManager;
	/**
	 * Held directly rather than lazily, because setTrackingNameMap writes into it on the caller's
	 * thread.
	 */
	@NonNull
	public final ActivityTracker trackingNameHolder;
	@NonNull
	public final Lazy<ComponentCallbacksListener> eventRouter;
	@NonNull
	public final Lazy<InstallReferrerComponent> installReferrerComponent;

	@Inject
	public NotificationApiImpl(
			@NonNull final MessageDispatcher messageDispatcher,
			@NonNull final HandlerProvider controller,
			@NonNull final NotifyModule.CoreState config,
			@NonNull final Lazy<InstanceInfo> instanceIdProvider,
			@NonNull final Lazy<AppSessionProvider> statsComponent,
			@NonNull final Lazy<RequestExecutor> requestManager,
			@NonNull final Lazy<EventsStorage> analytics,
			@NonNull final Lazy<NotifyApiSettings> settings,
			@NonNull final Lazy<ConfigCache> pushTokenProvider,
			@NonNull final Lazy<EventsDatabase> eventsDatabase,
			@NonNull final Lazy<Object> dependencyHolder,
			@NonNull final Lazy<NetworkManager> networkManager,
			@NonNull final Lazy<InAppComponent> notifyManager,
			@NonNull final Lazy<ImageLoader> downloadManager,
			@NonNull final ActivityTracker trackingNameHolder,
			@NonNull final Lazy<ComponentCallbacksListener> eventRouter,
			@NonNull final Lazy<InstallReferrerComponent> installReferrerComponent,
			@NonNull final Lazy<UserPropertyManager> userPropertyManager) {
		this.config = config;
		this.instanceIdProvider = instanceIdProvider;
		this.statsComponent = statsComponent;
		this.messageBus = messageDispatcher;
		this.controller = controller;
		this.requestManager = requestManager;
		this.analytics = analytics;
		this.settings = settings;
		this.pushTokenProvider = pushTokenProvider;
		this.eventsDatabase = eventsDatabase;
		this.dependencyHolder = dependencyHolder;
		this.networkManager = networkManager;
		this.notifyManager = notifyManager;
		this.downloadManager = downloadManager;
		this.trackingNameHolder = trackingNameHolder;
		this.eventRouter = eventRouter;
		this.installReferrerComponent = installReferrerComponent;
		this.userPropertyManager = userPropertyManager;

		// Runs after every field is assigned, so the instance handed to the controller is already
		// complete.
		controller.addApiGroup(this);
	}

	/**
	 * An empty or null key throws before anything is queued; otherwise the four arguments are
	 * packed in the order key, value, tags, defer, which is the order handleMessage reads them
	 * back as indexes 0 to 3.
	 */
	public final void sendEvent(@NonNull final String key, @Nullable final Object value, @Nullable final Map<String, String> tags, final boolean defer) {
		if (!TextUtils.isEmpty(key)) {
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT, key, value, tags, defer));
		} else {
			throw new IllegalArgumentException("Key must be non null");
		}
	}

	@Deprecated
	public final <T> void sendEventMap(@NonNull final String key, @NonNull final Map<String, T> tags, final boolean permanent, final boolean defer) {
		if (!TextUtils.isEmpty(key)) {
			final Message request;
			if ((tags != null) && !tags.isEmpty()) {
				if (tags.size() == 1) {
					final Map.Entry<String, T> tag = tags.entrySet().iterator().next();
					final String eventKey = key + tag.getKey();
					final T eventValue = tag.getValue();
					if (permanent) {
						// Property messages carry three arguments (key, value, defer), while event
						// messages below carry four, with null tags in the third place.
						request = MessageHelper.createMessage(MessageType.NOTIFY_API_SET_PROPERTY, eventKey, eventValue, defer);
					} else {
						request = MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT, eventKey, eventValue, null, defer);
					}
				} else {
					// On key collisions after prefixing, the later entry wins, as HashMap.put
					// overwrites.
					final HashMap<String, T> tagsExt = new HashMap<>();
					for (final Map.Entry<String, T> tag : tags.entrySet()) {
						tagsExt.put(key + tag.getKey(), tag.getValue());
					}
					final Handler requestHandler = controller.getDispatcher();
					if(permanent) {
						requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_SET_PROPERTY_BATCH, tagsExt, defer));
					} else {
						requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT_BATCH, tagsExt, defer));
					}
					// The batch was already sent here and request is still unassigned, so the
					// shared send below must be skipped.
					return;
				}
			} else {
				if (permanent) {
					request = MessageHelper.createMessage(MessageType.NOTIFY_API_SET_PROPERTY, key, null, defer);
				} else {
					request = MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT, key, null, null, defer);
				}
			}
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(request);
		} else {
			throw new IllegalArgumentException("Key must be non null");
		}
	}

	@Override
	public void collectEvent(@NonNull final String key) {
		sendEvent(key, null, null, false);
	}

	@Override
	public void collectEvent(@NonNull final String key, final boolean defer) {
		sendEvent(key, null, null, defer);
	}

	@Override
	public void collectEvent(@NonNull final String key, @NonNull final Map<String, String> context) {
		sendEvent(key, null, context, false);
	}

	@Override
	public void collectEvent(@NonNull final String key, @NonNull final Map<String, String> eventParams, final boolean defer) {
		sendEvent(key, null, eventParams, defer);
	}

	@Override
	public void collectEvent(@NonNull final String key, @NonNull final Object value) {
		sendEvent(key, value, null, false);
	}

	@Override
	public void collectEvent(@NonNull final String key, @NonNull final Object value, final boolean defer) {
		sendEvent(key, value, null, defer);
	}

	@Override
	@Deprecated
	public void collectEvent(@NonNull final String key, @NonNull final Bundle value) {
		// Uses the same flattening as sendEventMap but takes its keys from the Bundle; Bundle.get
		// returns each value as an untyped Object.
		if ((value != null) && !value.isEmpty()) {
			if (value.size() == 1) {
				final String tag = value.keySet().iterator().next();
				final Object content = value.get(tag);
				final Handler requestHandler = controller.getDispatcher();
				requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT, key + tag, content, null, false));
			} else {
				final HashMap<String, Object> map = new HashMap<>();
				for (final String tag : value.keySet()) {
					final Object content = value.get(tag);
					map.put(key + tag, content);
				}
				final Handler requestHandler = controller.getDispatcher();
				requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT_BATCH, map, false));
			}
		} else {
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT, key, null, null, false));
		}
	}

	@Override
	@Deprecated
	public void collectEvent(@NonNull final String key, @NonNull final Bundle eventParams, final boolean defer) {
		// Identical to the overload above, except that defer is passed through instead of false.
		if ((eventParams != null) && !eventParams.isEmpty()) {
			if (eventParams.size() == 1) {
				final String tag = eventParams.keySet().iterator().next();
				final Object content = eventParams.get(tag);
				final Handler requestHandler = controller.getDispatcher();
				requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT, key + tag, content, null, defer));
			} else {
				final HashMap<String, Object> map = new HashMap<>();
				for (final String tag : eventParams.keySet()) {
					final Object content = eventParams.get(tag);
					map.put(key + tag, content);
				}
				final Handler requestHandler = controller.getDispatcher();
				requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT_BATCH, map, defer));
			}
		} else {
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT, key, null, null, defer));
		}
	}

	@Override
	@Deprecated
	public void collectEventParams(@NonNull final String key, @NonNull final Map<String, String> values) {
		// Delegates with permanent false, so each tag becomes a prefixed event key rather than a
		// property.
		sendEventMap(key, values, false, false);
	}

	@Override
	@Deprecated
	public void collectEventParams(@NonNull final String key, @NonNull final Map<String, String> values, final boolean defer) {
		sendEventMap(key, values, false, defer);
	}

	@Override
	public void setProperty(@NonNull final String key, @Nullable final Object value) {
		// Same empty-key rule as sendEvent; the message carries key, value and defer, and defer is
		// always false here.
		if (!TextUtils.isEmpty(key)) {
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_SET_PROPERTY, key, value, false));
		} else {
			throw new IllegalArgumentException("Key must be non null");
		}
	}

	@Override
	public void setPropertyObjects(@NonNull final String key, @NonNull final Map<String, Object> properties) {
		// permanent true routes the prefixed keys to SET_PROPERTY or SET_PROPERTY_BATCH.
		sendEventMap(key, properties, true, false);
	}

	@Override
	public void setPropertyBatch(@NonNull final Map<String, Object> batch) {
		// A null or empty batch posts nothing and returns without an error, unlike the key checks
		// elsewhere.
		if ((batch != null) && !batch.isEmpty()) {
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_SET_PROPERTY_BATCH, batch, false));
		} else {
			// nothing to do here
		}
	}

	@Override
	public void setPropertyParams(@NonNull final String key, @NonNull final Map<String, String> values) {
		sendEventMap(key, values, true, false);
	}

	@Override
	public void collectEvent(@NonNull final String key, @NonNull final Object value, @NonNull final Map<String, String> tags) {
		sendEvent(key, value, tags, false);
	}

	@Override
	public void collectEvent(@NonNull final String key, @NonNull final Object value, @NonNull final Map<String, String> eventParams, final boolean defer) {
		sendEvent(key, value, eventParams, defer);
	}

	@Override
	@Deprecated
	public void collectEventObjects(@NonNull final String key, @NonNull final Map<String, Object> values) {
		sendEventMap(key, values, false, false);
	}

	@Override
	@Deprecated
	public void collectEventObjects(@NonNull final String key, @NonNull final Map<String, Object> values, final boolean defer) {
		sendEventMap(key, values, false, defer);
	}

	@Override
	public void collectEventBatch(@NonNull final Map<String, Object> batch) {
		// Entries are sent as given, with no key prefixing; a null or empty map is silently
		// ignored.
		if ((batch != null) && !batch.isEmpty()) {
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT_BATCH, batch, false));
		} else {
			// nothing to do here
		}
	}

	@Override
	public void collectEventBatch(@NonNull final Map<String, Object> batch, final boolean defer) {
		if ((batch != null) && !batch.isEmpty()) {
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_COLLECT_EVENT_BATCH, batch, defer));
		} else {
			// nothing to do here
		}
	}

	@Override
	public void setUserId(@Nullable final String userId, boolean complete) {
		// With complete set, the caller blocks until the message has been handled. A single-thread
		// executor hands it to the core with postAndWait(), which returns once it was handled, and
		// get() waits for that. Any failure, including interruption, is logged and swallowed, so the call still
		// returns normally. The executor is shut down afterwards, so its thread ends.
		if(complete) {
			// Run the task on a separate thread and wait for its completion
			ExecutorService executor = Executors.newFixedThreadPool(1);
			// get() blocks until the submitted task finishes, which covers the whole postAndWait
			// call.
			try {
				executor.submit(new Runnable() {
					@Override
					public void run() {
						controller.getDispatcher()
								.postAndWait(MessageHelper.createMessage(MessageType.NOTIFY_API_SET_USER_ID, userId));
					}
				}).get();
			} catch (Exception e) {
				Logger.logError("NotificationApi", "Failed to run setUserId synchronous method", e);
			} finally {
				executor.shutdown();
			}
		} else {
			// Non-blocking path: returns as soon as the message is queued.
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_SET_USER_ID, userId));
		}
	}

	@Override
	public void getLastUserId(@Nullable final NotificationApi.UserIdListener userIdListener) {
		// The listener is called later from handleMessage, not during this call; a null listener
		// is rejected at once.
		if (userIdListener != null) {
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_REQUEST_USER_ID, userIdListener));
		} else {
			throw new IllegalArgumentException("Listener must be non null");
		}
	}

	@Override
	public String getInstanceId() {
		// Synchronous: it resolves the lazy provider on first use and reads the id directly,
		// without going through the message queue.
		return this.instanceIdProvider.get().getId();
	}

	@Override
	public ImageLoader getNotifyDownloadManager() {
		return downloadManager.get();
	}

	@Override
	public void getPushToken(@Nullable final NotificationApi.PushTokenListener pushTokenlistener) {
		if (pushTokenlistener != null) {
			final Handler requestHandler = controller.getDispatcher();
			requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_REQUEST_PUSH_TOKEN, pushTokenlistener));
		} else {
			throw new IllegalArgumentException("Listener must be non null");
		}
	}

	@Override
	public void allowDeviceIdTracking(final boolean allowed, final boolean complete) {
		// Blocking path uses the same single-thread executor pattern as setUserId, and failures
		// are logged and swallowed there too.
		if(complete) {
			ExecutorService executor = Executors.newFixedThreadPool(1);
			try {
				// Run the task on a separate thread and wait for its completion
				executor.submit(new Runnable() {
					@Override
					public void run() {
						controller.getDispatcher().postAndWait(MessageHelper.createMessage(MessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allowed));
					}
				}).get();
			} catch (Exception e) {
				Logger.logError("NotificationApi", "Failed to run allowDeviceIdTracking synchronous method", e);
			} finally {
				executor.shutdown();
			}
		} else {
			// Unlike setUserId's non-blocking branch, this posts through messageBus rather than
			// the dispatcher Handler.
			messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING, allowed));
		}
	}

	@Override
	public void setTrackingNameMap(final Map<Class, String> nameMap) {
		// Applied immediately on the caller's thread; the same map reference is shared by the
		// activity tracker and, when one exists, the fragment tracker.
		final ActivityTracker tracker = this.trackingNameHolder;
		tracker.nameOverrides = nameMap;
		final FragmentTracker fragmentTracker = tracker.fragmentTracker;
		// With no fragment tracker, only the activity tracker receives the overrides.
		if (fragmentTracker != null) {
			fragmentTracker.nameOverrides = nameMap;
		}
	}

	@Override
	public InAppComponent getNotifyManagerDebug() {
		// Logs at error level on every call, then still returns the component.
		Logger.logErrorMessage("NotificationApi", "Use method *getNotifyManagerDebug* only in debug!");
		return notifyManager.get();
	}

	@Override
	public void queryStoredEvents(@NonNull final StoredEventListener listener) {
		// The listener is not checked for null here; when config.enabled is false at handling
		// time, it receives null instead of stored events.
		final Handler requestHandler = controller.getDispatcher();
		requestHandler.sendMessage(MessageHelper.createMessage(MessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS, listener));
	}

	@Override
	public boolean handleMessage(@NonNull final Message message) {
		// Stays false only for unsupported types, which reach the default branch.
		boolean result = false;
		// check for a certain message in incoming message to determine our route behaviour
		final MessageType msgType = MessageHelper.getType(message, "NotificationApi",
				(config.enabled ? MessageHelper.MessageMode.EXTENDED : MessageHelper.MessageMode.NONE));
		switch (msgType) {
			case NOTIFY_API_COLLECT_EVENT: {
				final String key = (String) MessageHelper.getArg(message, 0);
				final Object value = MessageHelper.getArg(message, 1);
				final Map<String, String> context = (Map<String, String>) MessageHelper.getArg(message, 2);
				// Unboxing fails if the defer argument is null, so every producer of this message
				// must supply a Boolean.
				final boolean defer = (Boolean) MessageHelper.getArg(message, 3);
				// Passes 4 when deferred and 0 otherwise; property messages below pass 6 or 2, so
				// in both cases deferral adds 4.
				analytics.get().collectEvent(key, value, context, null, defer ? 4 : 0);
				result = true;
			}
			break;
			case NOTIFY_API_SET_PROPERTY: {
				final String key = (String) MessageHelper.getArg(message, 0);
				final Object value = MessageHelper.getArg(message, 1);
				final boolean defer = (Boolean) MessageHelper.getArg(message, 2);
				analytics.get().collectEvent(key, value, null, null, defer ? 6 : 2);
				result = true;
			}
			break;
			case NOTIFY_API_SET_PROPERTY_BATCH: {
				// A batch map from any producer arrives here unchanged; emptiness was already
				// filtered out by the public batch methods.
				final Map<String, Object> batch = MessageHelper.getArg(message, 0);
				final boolean defer = (Boolean) MessageHelper.getArg(message, 1);
				analytics.get().collectEventBatch(batch, null, defer ? 6 : 2);
				result = true;
			}
			break;
			case NOTIFY_API_COLLECT_EVENT_BATCH: {
				final Map<String, Object> batch = MessageHelper.getArg(message, 0);
				final boolean defer = (Boolean) MessageHelper.getArg(message, 1);
				analytics.get().collectEventBatch(batch, null, defer ? 4 : 0);
				result = true;
			}
			break;
			case NOTIFY_API_SET_USER_ID: {
				// Reads message.obj directly rather than through getArg; the id may be null, since
				// setUserId accepts null.
				final String userId = (String) message.obj;
				settings.get().setUserId(userId);
				result = true;
			}
			break;
			case NOTIFY_API_ALLOW_DEVICE_ID_TRACKING: {
				// Unboxing in allowDeviceIdTracking needs a non-null Boolean, which both producers
				// supply from a primitive.
				final Boolean allowed = (Boolean) MessageHelper.getArg(message);
				settings.get().allowDeviceIdTracking(allowed);
				result = true;
			}
			break;
			case API_INTERNAL_UNHANDLED_EXCEPTION: {
				final Pair<Thread, Throwable> exceptionData = (Pair<Thread, Throwable>) MessageHelper.getArg(message);
				final Throwable throwable = exceptionData.second;
				// Caps the recorded text at 500 characters: for a 1200-character trace only the
				// first 500 are kept, so the thread name line and the top frames survive.
				final Integer symbolLimit = 500;
				final Thread thread = exceptionData.first;

				// Stays null if the stream cannot be created or printing fails, and the event is
				// then recorded with a null value.
				String exceptionDescription = null;
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					final PrintStream ps = new PrintStream(bos, false, "UTF-8");
					try {
						if (thread != null) {
							// The thread name is written first, on its own line, followed by the
							// full stack trace.
							ps.append(thread.getName()).append("\n");
						}
						throwable.printStackTrace(ps);
						exceptionDescription = bos.toString("UTF-8");
						if ((symbolLimit != null) && (exceptionDescription.length() > symbolLimit)) {
							exceptionDescription = exceptionDescription.substring(0, symbolLimit);
						}
					} catch (Exception ignored) {
					} finally {
						ps.close();
					}
				} catch (UnsupportedEncodingException ignored) {
				}
				// Both exception events are recorded with the fixed value 5, whatever the defer
				// setting.
				analytics.get().collectEvent("UnhandledException", exceptionDescription, null, null, 5);
				result = true;
			}
			break;
			case API_INTERNAL_SILENT_EXCEPTION: {
				final Pair<Thread, Throwable> exceptionData = (Pair<Thread, Throwable>) MessageHelper.getArg(message);
				final Thread thread = exceptionData.first;
				final Throwable throwable = exceptionData.second;

				// Builds "message (class)", where class is the cause's class if there is one,
				// otherwise the throwable's own class. For example, thread "main" and a throwable
				// with message "boom" caused by a SocketException give "main: boom
				// (java.net.SocketException)".
				String metadata = "Throwable is null";
				if (throwable != null) {
					final Throwable cause = (throwable.getCause() != null) ? throwable.getCause() : throwable;
					metadata = String.format(Locale.US,
							"%s (%s)",
							throwable.getMessage(),
							cause.getClass().getName()
					);
				}
				// The thread prefix is added even when metadata is still "Throwable is null".
				if (thread != null) {
					metadata = String.format(Locale.US,
							"%s: %s",
							thread.getName(),
							metadata
					);
				}
				analytics.get().collectEvent("SilentException", metadata, null, null, 5);
				result = true;
			}
			break;
			case NOTIFY_API_REQUEST_PUSH_TOKEN: {
				final NotificationApi.PushTokenListener pushTokenListener = (NotificationApi.PushTokenListener) MessageHelper.getArg(message);
				try {
					// getRegistrationId runs inside the try as well, so a failure there is logged
					// the same way as a failure in the app's listener.
					pushTokenListener.onReceived(this.pushTokenProvider.get().getRegistrationId());
				} catch (Throwable throwable) {
					Logger.logError("NotificationApi", "Error in application's push token listener call", throwable);
				}
				// Reports the message as handled even when the listener threw.
				result = true;
			}
			break;
			case NOTIFY_API_REQUEST_USER_ID: {
				final UserIdListener userIdListener = (UserIdListener) MessageHelper.getArg(message);
				try {
					// A null pair makes the listener get two nulls; otherwise the pair's String
					// and Long are passed in order.
					final Pair<String, Long> userID = settings.get().getUserId();
					if (userID == null) {
						userIdListener.onReceived(null, null);
					} else {
						userIdListener.onReceived(userID.first, userID.second);
					}
				} catch (Throwable throwable) {
					Logger.logError("NotificationApi", "Error in application's user id listener call", throwable);
				}
				result = true;
			}
			break;
			case NOTIFY_API_QUERY_PERMANENT_EVENTS: {
				final StoredEventListener listener = (StoredEventListener) MessageHelper.getArg(message);

				// The break skips the query entirely, so a disabled configuration never reaches
				// the events storage.
				if (!config.enabled) {
					listener.onReceived(null);
					result = true;
					break;
				}

				// The adapter wraps both this instance and the app's listener, and it is what
				// receives the query result.
				analytics.get().queryPermanentEvents(null, null, new StoredEventsAdapter(this, listener));
				result = true;
			}
			break;
			case NOTIFY_API_SET_USER_PROPERTY: {
				// first arg
				@SuppressWarnings("unchecked")
				final List<UserProperty> property = (List<UserProperty>) MessageHelper.getArg(message, 0);
				// second arg
				final UserPropertyApi.OnResultListener listener = (UserPropertyApi.OnResultListener) MessageHelper.getArg(message, 1);
				// Arguments 0 and 1 match the order in which both setUserProperty overloads build
				// the message; a single property arrives as a one-element list.
				userPropertyManager.get().setUserProperty(property, listener);
				result = true;
			}
			break;
			default: {
				// Unexpected types only get logged, and the method returns false.
				Logger.logErrorFormatted("NotificationApi", "message %s is not supported", msgType);
			}
			break;
		}
		return result;
	}

	@NonNull
	@Override
	public List<Lazy<Initializable>> getPlugins() {
		// Builds a fresh list of twelve lazies on each call, in a fixed order; instanceIdProvider,
		// userPropertyManager and trackingNameHolder are not included.
		final List<Lazy<Initializable>> list = new LinkedList<>();
		// The raw Lazy casts let lazies of unrelated types share one List<Lazy<Initializable>>, at
		// the cost of the compiler's generic check.
		list.add((Lazy) analytics);
		list.add((Lazy) settings);
		list.add((Lazy) dependencyHolder);
		list.add((Lazy) pushTokenProvider);
		list.add((Lazy) eventsDatabase);
		list.add((Lazy) requestManager);
		list.add((Lazy) notifyManager);
		list.add((Lazy) statsComponent);
		list.add((Lazy) networkManager);
		list.add((Lazy) downloadManager);
		list.add((Lazy) eventRouter);
		list.add((Lazy) installReferrerComponent);
		return list;
	}

	@Override
	public void initialize() {
		// These are the same types as the handleMessage switch cases; a type added there must also
		// be added here, or the switch will never see it.
		final List<MessageType> types = Arrays.asList(
				MessageType.NOTIFY_API_COLLECT_EVENT,
				MessageType.NOTIFY_API_COLLECT_EVENT_BATCH,
				MessageType.NOTIFY_API_SET_PROPERTY,
				MessageType.NOTIFY_API_SET_PROPERTY_BATCH,
				MessageType.NOTIFY_API_SET_USER_ID,
				MessageType.NOTIFY_API_ALLOW_DEVICE_ID_TRACKING,
				MessageType.NOTIFY_API_REQUEST_PUSH_TOKEN,
				MessageType.NOTIFY_API_REQUEST_USER_ID,
				MessageType.NOTIFY_API_QUERY_PERMANENT_EVENTS,
				MessageType.NOTIFY_API_SET_USER_PROPERTY,
				MessageType.API_INTERNAL_UNHANDLED_EXCEPTION,
                MessageType.API_INTERNAL_SILENT_EXCEPTION);
		messageBus.register(types, this);
	}

	@Override
	public void setUserProperty(@NonNull UserProperty property,
								@NonNull UserPropertyApi.OnResultListener resultListener) {
		// Wraps the single property in a list so that the handler always receives a
		// List<UserProperty>, whichever overload was called.
		final List<UserProperty> propertyList = Collections.singletonList(property);
		messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_API_SET_USER_PROPERTY, propertyList, resultListener));
	}

	@Override
	public void setUserProperty(@NonNull List<UserProperty> propertyList,
								@NonNull UserPropertyApi.OnResultListener resultListener) {
		// Posts through messageBus like the single-property overload; the list is passed as given,
		// without copying or checks.
		messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_API_SET_USER_PROPERTY, propertyList, resultListener));
	}
}
