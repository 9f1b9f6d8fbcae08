/*
 * Counts a NotifyUserPropertiesRequest response as OK only when its status is ACCEPTED, so a plain
 * OK status fails.
 */
package ru.pelraro.lanrabex.requests.response;

import ru.pelraro.lanrabex.requests.NotifyUserPropertiesRequest;

public class NotifyUserPropertiesResponse extends NotifyApiResponseBase<NotifyUserPropertiesRequest> {
    @Override
    public boolean isOk() {
        return getStatus() == Status.ACCEPTED;
    }
}
