/*
 * Resolves a platform manager at run time by class name, calling that class's static no-argument
 * getInstance through reflection, so the class need not be linked at compile time. Reflection
 * failures are logged and turned into a null result instead of being thrown. StubPlatformManager
 * is a do-nothing implementation that reports the platform as unavailable and supplies no ids,
 * token or status.
 */
package ru.pelraro.notify.core.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import lanrabex.session.Logger;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.service.IdException;

public class PlatformManagerResolver {

    public static List<PlatformManager> platformManagers;

    /**
     * Obtains the platform manager singleton by calling the static getInstance() of the given class.
     */
    @Nullable
    public static PlatformManager resolve(@NonNull String className) {
        PlatformManager platformManager = null;
        try {
            Class<?> cls = Class.forName(className);
            Method method = cls.getMethod("getInstance");
            // The receiver is null because getInstance is expected to be static; the result is
            // cast straight to PlatformManager.
            platformManager = (PlatformManager) method.invoke(null);

            if (platformManager == null) {
                return null;
            }

        } catch (InvocationTargetException | NoSuchMethodException
                | IllegalAccessException | ClassNotFoundException e) {
            // A missing class, a missing or inaccessible getInstance, or an exception thrown
            // inside it all end here, and the method then returns null.
            e.printStackTrace();
            Logger.logError("PlatformManagerResolver", "Get " + className + " failed", e);
        }

        return platformManager;
    }

    /**
     * Every query returns false or null, except getName, which returns "unknown". getToken never
     * calls its listener, so a caller waiting on that callback gets no result.
     */
    public static final class StubPlatformManager implements PlatformManager {

        @Override
        public boolean isPlatformAvailable(@NonNull Context context) {
            return false;
        }

        @Nullable
        @Override
        public String getId(@NonNull Context context) {
            // no id available
            return null;
        }

        @Nullable
        @Override
        public String getAdvertisingId(@NonNull Context context) throws IOException {
            // no advertising id available
            return null;
        }

        @Override
        public void getToken(
                @NonNull Context context,
                @NonNull String tokenSenderId,
                @NonNull OnResultListener<String> listener) {
            // no token available
        }

        @Override
        public void deleteToken(@NonNull Context context) throws IdException {
            // nothing to delete
        }

        @Override
        public void enable(@NonNull Context context) {
            // nothing to enable
        }

        @Nullable
        @Override
        public String getStatus(@NonNull Context context) {
            return null;
        }

        @NonNull
        @Override
        public String getName() {
            return "unknown";
        }
    }
}
