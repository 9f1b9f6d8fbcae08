/*
 * Builds a new MessageDispatcherImpl on each get call, giving it a Dagger lazy wrapper so the
 * HandlerProvider is fetched from the provider once, on first use, and then reused.
 */
package lanrabex.bus;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.core.HandlerProvider;

public final class MessageDispatcherFactory implements Factory<MessageDispatcherImpl> {
    public final Provider<HandlerProvider> dispatcherProvider;

    public MessageDispatcherFactory(Provider<HandlerProvider> dispatcherProvider) {
        this.dispatcherProvider = dispatcherProvider;
    }

    @Override
    public MessageDispatcherImpl get() {
        return new MessageDispatcherImpl(DoubleCheck.lazy(dispatcherProvider));
    }
}
