package ru.pelraro.lanrabex.requests.response;

import ru.pelraro.lanrabex.requests.EventsApiRequest;

/**
 * Adds no fields; success is status OK as defined in the base class.
 */
public class EventsApiResponse extends NotifyApiResponseBase<EventsApiRequest> {
}
