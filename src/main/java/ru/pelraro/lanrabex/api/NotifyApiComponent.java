/*
 * Declares the Dagger component graph for the Notify API: bindings come from three modules and an
 * ApiDependencies instance, and it exposes the NotificationApi plus member injection into logic,
 * factory and InjectableApi objects. NotificationFactory.getComponent builds one
 * NotifyApiComponentImpl lazily, under a lock, and keeps it in a volatile static field.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import dagger.Component;

import lanrabex.activity.BaseNotifyLogic;
import lanrabex.core.ApiDependencies;
import lanrabex.component.ActivityLifecycleTracker;
import lanrabex.component.LanraBexModule;
import lanrabex.factory.BannerLogicStateFactory;
import lanrabex.factory.InAppLogicStateFactory;
import lanrabex.factory.PushLogicStateFactory;

import ru.pelraro.notify.core.api.InjectableApi;
import ru.pelraro.notify.core.api.NotifyModule;

@Component(modules = {LanraBexModule.class, NotifyModule.class, ActivityLifecycleTracker.class},
        dependencies = ApiDependencies.class)
public interface NotifyApiComponent {
    NotificationApi get();

    void inject(@NonNull final BaseNotifyLogic baseNotifyLogic);

    // NotificationFactory.injectApi calls this on that static field directly, so getComponent must
    // have run before it.
    void inject(@NonNull final InjectableApi api);

    void inject(@NonNull final BannerLogicStateFactory bannerFactory);

    void inject(@NonNull final InAppLogicStateFactory inAppFactory);

    void inject(@NonNull final PushLogicStateFactory pushLogicStateFactory);
}
