package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.banner.InAppComponent;
import lanrabex.image.ImageLoader;

/**
 * Главный интерфейс для доступа к функциональности библиотеки.
 * Экземпляр возвращается методом {@link NotificationFactory#get}.
 */
public interface NotificationApi extends EventsCollector, UserPropertyApi {

    /**
     * Задаёт значение нового свойства.
     *
     * @param key   имя свойства
     * @param value значение свойства
     */
    @Deprecated
    void setProperty(@NonNull String key, @Nullable Object value);

    /**
     * Задаёт значение нового свойства.
     *
     * @param key        имя свойства
     * @param properties набор объектов-свойств
     */
    @Deprecated
    void setPropertyObjects(@NonNull String key, @NonNull Map<String, Object> properties);

    /**
     * Задаёт строковое значение нового свойства.
     *
     * @param key        имя свойства.
     * @param properties набор строковых строк-свойств.
     */
    @Deprecated
    void setPropertyParams(@NonNull String key, @NonNull Map<String, String> properties);

    /**
     * Пакетное задание пользовательских свойств.
     * Свойства задаются в формате ключ -> объект.
     *
     * @param properties коллекция свойств
     */
    @Deprecated
    void setPropertyBatch(@NonNull Map<String, Object> properties);

    /**
     * Задаёт индивидуальный идентификатор пользователя.
     *
     * @param id      идентификатор пользователя
     */
    void setUserId(@Nullable String id, boolean forward);

    /**
     * Позволяет получить сохраненный ранее userId
     */
    void getLastUserId(@NonNull UserIdListener listener);

    /**
     * Возвращает идентификатор экземпляра
     */
    String getInstanceId();

    /**
     * Возвращает менеджер загрузок.
     */
    ImageLoader getNotifyDownloadManager();

    /**
     * Запрашивает токен устройства.
     * @param listener слушатель результата
     */
    void getPushToken(@NonNull PushTokenListener listener);

    /**
     * Переключает отслеживание идентификатора устройства.
     * @param on значение флага
     */
    void allowDeviceIdTracking(boolean on, boolean apply);

    /** Задаёт отображение классов на имена событий.
     * @param trackingMap сопоставление класса имени события
     */
    void setTrackingNameMap(Map<Class, String> trackingMap);

    /**
     * Returns the in-app component under this name; nothing in the interface limits it to debug
     * use.
     */
    InAppComponent getNotifyManagerDebug();


    /**
     * Получить список сохранённых событий и статистику по ним
     * (количество, минимальное значение, максимальное значение, сумма)
     * @param listener слушатель
     */
    void queryStoredEvents(@NonNull StoredEventListener listener);

    /**
     * Отсылает событие.
     * @param code код события
     */
    @Override
    void collectEvent(@NonNull String code);

    /**
     * Отсылает событие.
     * @param code код события
     * @param immediately признак немедленной отправки (если <code>true</code>).
     */
    @Override
    void collectEvent(@NonNull String code, boolean immediately);

    /**
     * Отсылает событие.
     * @param code       код события
     * @param parameters коллекция параметров события
     */
    @Override
    void collectEvent(@NonNull String code, @NonNull Map<String, String> parameters);

    /**
     * Отсылает событие.
     * @param code       код события
     * @param parameters коллекция параметров события
     * @param immediately признак немедленной отправки (если <code>true</code>).
     */
    @Override
    void collectEvent(@NonNull String code, @NonNull Map<String, String> parameters, boolean immediately);

    /**
     * Отсылает событие.
     * @param code  код события
     * @param value значение события
     */
    @Override
    void collectEvent(@NonNull String code, @NonNull Object value);

    /**
     * Отсылает событие.
     * @param code  код события
     * @param value значение события
     * @param immediately признак немедленной отправки (если <code>true</code>).
     */
    @Override
    void collectEvent(@NonNull String code, @NonNull Object value, boolean immediately);

    /**
     * Отсылает событие.
     * @param code        код события
     * @param value       значение события
     * @param stringParams коллекция параметров события
     */
    @Override
    void collectEvent(@NonNull String code, @NonNull Object value, @NonNull Map<String, String> stringParams);

    /**
     * Отсылает событие.
     * @param code  код события
     * @param value значение события
     * @param immediately признак немедленной отправки (если <code>true</code>).
     */
    @Override
    void collectEvent(@NonNull String code, @NonNull Object value, @NonNull Map<String, String> stringParams, boolean immediately);

    /**
     * Отсылает событие с параметрами из {@link Bundle}.
     * @param code     код события.
     * @param pairList параметры события
     */
    @Override
    @Deprecated
    void collectEvent(@NonNull String code, @NonNull Bundle pairList);

    /**
     * Отсылает событие с параметрами из {@link Bundle}.
     * @param code     код события.
     * @param pairList параметры события
     * @param immediately признак немедленной отправки (если <code>true</code>).
     */
    @Override
    @Deprecated
    void collectEvent(@NonNull String code, @NonNull Bundle pairList, boolean immediately);

    /**
     * Отсылает событие.
     *
     * @param code               код события
     * @param propertyParamsList коллекция параметров события
     */
    @Override
    @Deprecated
    void collectEventParams(@NonNull String code, @NonNull Map<String, String> propertyParamsList);

    /**
     * Отсылает событие.
     * @param code        код события.
     * @param parameters  коллекция параметров события.
     * @param immediately признак немедленной отправки (если <code>true</code>).
     */
    @Override
    @Deprecated
    void collectEventParams(@NonNull String code, @NonNull Map<String, String> parameters, boolean immediately);

    /**
     * Отсылает событие.
     *
     * @param code         код события.
     * @param parameterMap коллекция параметров события.
     */
    @Override
    @Deprecated
    void collectEventObjects(@NonNull String code, @NonNull Map<String, Object> parameterMap);

    /**
     * Отсылает событие.
     *
     * @param code         код события.
     * @param parameterMap коллекция параметров события.
     * @param immediately  признак немедленной отправки (если <code>true</code>).
     */
    @Override
    @Deprecated
    void collectEventObjects(@NonNull String code, @NonNull Map<String, Object> parameterMap, boolean immediately);

    /**
     * Отсылает батч событий.
     *
     * @param eventMessage сообщение
     */
    @Override
    void collectEventBatch(@NonNull Map<String, Object> eventMessage);

    /**
     * Отсылает батч событий.
     *
     * @param parameters  сообщение
     * @param immediately признак немедленной отправки (если <code>true</code>).
     */
    @Override
    void collectEventBatch(@NonNull Map<String, Object> parameters, boolean immediately);

    /**
     * Отсылает установку пользовательского свойства.
     *
     * @param userProperty     установка пользовательского свойства
     * @param onResultListener колбэк результата отсылки
     */
    @Override
    void setUserProperty(@NonNull UserProperty userProperty,
                         @NonNull OnResultListener onResultListener);

    /**
     * Отсылает установку множества пользовательских свойств.
     *
     * @param userProperties   список свойств
     * @param onResultListener колбэк результата отсылки
     */
    @Override
    void setUserProperty(@NonNull List<UserProperty> userProperties,
                         @NonNull OnResultListener onResultListener);

    /**
     * Callback for getLastUserId. Both arguments are nullable, so a listener has to cope with a
     * missing user id, a missing install timestamp, or both.
     */
    interface UserIdListener {

        /**
         * installTimeStamp is a boxed Long. Unboxing it into a long without a null check throws
         * NullPointerException when no timestamp is passed.
         */
        void onReceived(@Nullable String userId, @Nullable Long installTimeStamp);
    }

    /**
     * Callback for getPushToken. The token is nullable, so a listener must check it before sending
     * or storing it.
     */
    interface PushTokenListener {

        void onReceived(@Nullable String pushToken);
    }

    /**
     * Callback for queryStoredEvents. The constants below are key names for reading entries from
     * each Bundle in the list. They match the statistics described on queryStoredEvents (count,
     * minimum, maximum and sum), plus key, value and timestamp.
     */
    interface StoredEventListener {

        /**
         * These strings are part of the public API. Callers read Bundle entries by them, so
         * changing a value breaks every listener that uses the old name, even though the code
         * still compiles.
         */
        String KEY = "key";
        String VALUE = "value";
        String COUNT = "count";
        String MIN = "min";
        String MAX = "max";
        String TIMESTAMP = "timestamp";
        /**
         * Interface fields are implicitly public static final, so these compile-time constants are
         * inlined into callers. A changed value only reaches code that is recompiled.
         */
        String SUM = "sum";

        /**
         * The list is nullable. A listener must handle null separately from an empty list before
         * iterating.
         */
        void onReceived(@Nullable List<Bundle> storedEventInfo);
    }
}
