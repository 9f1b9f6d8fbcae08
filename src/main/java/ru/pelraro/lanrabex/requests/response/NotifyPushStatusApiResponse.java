/*
 * Status-only response for NotifyPushStatusRequest, adding nothing to NotifyApiResponseBase.
 */
package ru.pelraro.lanrabex.requests.response;

import ru.pelraro.lanrabex.requests.NotifyPushStatusRequest;

public class NotifyPushStatusApiResponse extends NotifyApiResponseBase<NotifyPushStatusRequest> {
}
