package ru.pelraro.notify.core.api;

import javax.inject.Inject;

import lanrabex.component.AppResources;

/**
 * An object that NotificationFactory.injectApi hands to the API component for injection.
 */
public class InjectableApi {

    /**
     * The app's resources over the library's context, set by the injection.
     */
    @Inject
    public AppResources resources;
}
