package ru.pelraro.notify.core.api;

/**
 * An object that NotificationFactory.injectApi hands to the API component for injection.
 */
public interface InjectableApi {
}
