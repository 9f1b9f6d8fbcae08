/*
 * Creates every request type of this module, either from direct arguments or from a stored
 * ActionDescriptor, and turns requests back into descriptors. Most collaborators are held as
 * dagger Lazy and resolved with get() each time a request is built; a few are passed on still
 * unresolved. createDescriptor records the request type and uses getSerializedData as the payload.
 * createRequest switches on that type and passes the descriptor's Tag to the tag-based
 * constructors, which parse the stored JSON back into request data. EVENTS is the exception: it is
 * rebuilt from current storage and ignores the tag.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.net.MalformedURLException;
import java.util.List;

import javax.inject.Inject;

import lanrabex.cache.ResourceCache;
import lanrabex.component.AppResources;
import lanrabex.component.EventsStorage;
import lanrabex.config.ConfigCache;
import lanrabex.device.DataStore;
import lanrabex.device.InstanceInfo;
import lanrabex.network.Tag;
import lanrabex.request.RequestFactory;
import lanrabex.session.Logger;
import lanrabex.sim.SimCardDataProvider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.ActionDescriptor.ActionType;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestHandler;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public class NotifyRequestFactory implements RequestFactory, RequestHandler {

	/**
	 * Dagger Lazy: the first get() creates the instance and later calls return the same one, so
	 * resolving on each request creation does not build new objects.
	 */
	public final Lazy<NetworkManager> networkManager;
	public final CoreState coreState;
	public final Lazy<InstanceInfo> instanceInfo;

	public final Lazy<DataStore> locationProvider;
	public final Lazy<ConfigCache> storage;
	public final Lazy<ResourceCache> resourceCache;
	public final Lazy<NotifyApiSettings> apiSettings;
	public final Lazy<EventsStorage> eventStorage;

	public final Lazy<SimCardDataProvider> simCardProvider;
	/**
	 * Held directly rather than as Lazy, like coreState and platformManager, and handed to every
	 * request that needs it.
	 */
	public final AppResources appConfig;
	public final PlatformManager platformManager;

	@Inject
	public NotifyRequestFactory(
			@NonNull final AppResources appConfig,
			@NonNull final Lazy<InstanceInfo> instanceInfo,
			@NonNull final Lazy<DataStore> locationProvider,
			@NonNull final Lazy<ConfigCache> storage,
			@NonNull final Lazy<NotifyApiSettings> apiSettings,
			@NonNull final Lazy<EventsStorage> eventStorage,
			@NonNull final Lazy<ResourceCache> resourceCache,
			@NonNull final Lazy<SimCardDataProvider> simCardProvider,
			@NonNull final Lazy<NetworkManager> networkManager,
			@NonNull final CoreState coreState,
			@NonNull final PlatformManager platformManager) {
		this.appConfig = appConfig;
		this.instanceInfo = instanceInfo;
		this.locationProvider = locationProvider;
		this.storage = storage;
		this.apiSettings = apiSettings;
		this.eventStorage = eventStorage;
		this.resourceCache = resourceCache;
		this.simCardProvider = simCardProvider;
		this.networkManager = networkManager;
		this.coreState = coreState;
		this.platformManager = platformManager;
	}

	/**
	 * Unlike the descriptor path in createRequest, this constructor also receives the resolved
	 * ConfigCache from storage.
	 */
	@Override
	public InstanceRequest instanceApiRequest() {
		// locationProvider and simCardProvider are handed over as Lazy, so the request resolves them
		// itself.
		return new InstanceRequest(networkManager.get(), appConfig, instanceInfo.get(),
				locationProvider, simCardProvider, storage.get(), apiSettings.get(),
				platformManager, coreState);
	}

	@Override
	public EventsApiRequest eventsApiRequest() {
		// createRequest also uses this method for EVENTS, so a replayed events request takes its
		// data from the current event storage.
		return new EventsApiRequest(instanceInfo.get(), networkManager.get(), appConfig,
				coreState, apiSettings.get(), eventStorage.get());
	}

	@Override
	public NotifyInAppUpdateRequest inAppApiRequest(@Nullable final List<RequestTimestamp> items) {
		return new NotifyInAppUpdateRequest(
				instanceInfo.get(), networkManager.get(), appConfig,
				coreState, apiSettings.get(), items);
	}

	@Override
	public NotifyBannerUpdateRequest bannerApiRequest(@Nullable final List<RequestTimestamp> items) {
		return new NotifyBannerUpdateRequest(
				instanceInfo.get(), networkManager.get(), appConfig,
				coreState, apiSettings.get(), items);
	}

	/**
	 * Content and callback requests take the Android context from InstanceInfo instead of
	 * InstanceInfo itself.
	 */
	@Override
	public ContentApiRequest contentApiRequest(@NonNull final String resourceId, @NonNull final String checksum) {
		// resourceCache is handed over unresolved.
		return new ContentApiRequest(instanceInfo.get().getContext(),
				networkManager.get(), coreState, resourceCache, resourceId, checksum);
	}

	@Override
	public CallbackRequest createCallbackRequest(@NonNull final String actionTag) {
		return new CallbackRequest(
				instanceInfo.get().getContext(),
				networkManager.get(), coreState, actionTag);
	}

	@Override
	public NotifyPushStatusRequest createPushStatusRequest(@NonNull final String id,
	                                                       @NonNull final String status,
	                                                       long timeStamp) {
		return new NotifyPushStatusRequest(
				instanceInfo.get(), networkManager.get(), coreState,
				id, status, timeStamp);
	}

	@Override
	public NotifyUserPropertiesRequest userPropertiesRequest(@NonNull final List<UserProperty> items) {
		// The list is wrapped without checks; an empty list fails later, when getPostData throws
		// ClientException.
		return new NotifyUserPropertiesRequest(instanceInfo.get(), networkManager.get(),
				coreState, apiSettings.get(), appConfig,
				new NotifyUserPropertiesRequestData(items));
	}

	@Nullable
	@Override
	public RequestBase<?> createRequest(@NonNull final ActionDescriptor descriptor)
			throws MalformedURLException, JsonParseException {
		// Switching on a null enum would throw NullPointerException, so a null type is rejected
		// first with an explicit message.
		if (descriptor.type == null) {
			throw new IllegalArgumentException("Null type is not supported");
		}
		switch (descriptor.type) {
			case INSTANCE:
				// The tag-based instance constructor takes no ConfigCache, unlike
				// instanceApiRequest, and gets coreState and platformManager in the opposite
				// order.
				return new InstanceRequest(
						networkManager.get(), appConfig, instanceInfo.get(),
						locationProvider, simCardProvider, apiSettings.get(),
						coreState, platformManager, descriptor.getTag());
			case EVENTS:
				// The descriptor's tag is not read here; see eventsApiRequest.
				return eventsApiRequest();
			case NOTIFY_INAPP_UPDATE:
				return new NotifyInAppUpdateRequest(
						instanceInfo.get(), networkManager.get(),
						coreState, descriptor.getTag());
			case NOTIFY_BANNER_UPDATE:
				return new NotifyBannerUpdateRequest(
						instanceInfo.get(), networkManager.get(),
						coreState, descriptor.getTag());
			case CONTENT:
				return new ContentApiRequest(instanceInfo.get().getContext(),
						networkManager.get(), coreState,
						resourceCache, descriptor.getTag());
			case CALLBACK:
				return new CallbackRequest(
						instanceInfo.get().getContext(),
						networkManager.get(), coreState, descriptor.getTag());
			case NOTIFY_PUSH_STATUS:
				return new NotifyPushStatusRequest(
						instanceInfo.get(), networkManager.get(),
						coreState, descriptor.getTag());
			case NOTIFY_USER_PROPERTY: {
				// This type parses the tag in the factory itself, so a malformed value surfaces as
				// the JsonParseException this method declares.
				final Tag tag = descriptor.getTag();
				return new NotifyUserPropertiesRequest(
						instanceInfo.get(), networkManager.get(), coreState,
						apiSettings.get(), appConfig, JsonHelper.fromJson(
						tag.value, NotifyUserPropertiesRequestData.class));
			}

			default:
				// Reached by any ActionType value not listed above.
				throw new IllegalArgumentException(descriptor.type + " type is not supported");
		}
	}

	@Nullable
	@Override
	public ActionDescriptor createDescriptor(@NonNull RequestBase<?> request) throws JsonParseException {
		// Each branch pairs a request class with its ActionType, the reverse of the switch in
		// createRequest; a class that is not listed is logged and rejected below.
		if (request instanceof InstanceRequest) {
			return new ActionDescriptor(ActionType.INSTANCE, request.getSerializedData());
		}
		if (request instanceof EventsApiRequest) {
			return new ActionDescriptor(ActionType.EVENTS, request.getSerializedData());
		}
		if (request instanceof ContentApiRequest) {
			return new ActionDescriptor(ActionType.CONTENT, request.getSerializedData());
		}
		if (request instanceof CallbackRequest) {
			return new ActionDescriptor(ActionType.CALLBACK, request.getSerializedData());
		}
		if (request instanceof NotifyPushStatusRequest) {
			return new ActionDescriptor(ActionType.NOTIFY_PUSH_STATUS, request.getSerializedData());
		}
		if (request instanceof NotifyInAppUpdateRequest) {
			return new ActionDescriptor(ActionType.NOTIFY_INAPP_UPDATE, request.getSerializedData());
		}
		if (request instanceof NotifyBannerUpdateRequest) {
			return new ActionDescriptor(ActionType.NOTIFY_BANNER_UPDATE, request.getSerializedData());
		}
		if (request instanceof NotifyUserPropertiesRequest) {
			return new ActionDescriptor(ActionType.NOTIFY_USER_PROPERTY, request.getSerializedData());
		}
		// The log names the concrete class, while the exception message stays generic.
		Logger.logErrorMessage("NotifyRequestFactoryImpl", request.getClass().getName() + " type is not supported");
		throw new IllegalArgumentException("Request type is not supported");
	}

}
