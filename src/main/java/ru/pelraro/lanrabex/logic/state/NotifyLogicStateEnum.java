/*
 * Lists the stages a notification logic moves through, from INITIAL to COMPLETED.
 */
package ru.pelraro.lanrabex.logic.state;

/**
 * States of a notification logic; StateSwitchValidator lists the allowed switches between them.
 */
public enum NotifyLogicStateEnum {
    INITIAL,
    PRE_SHOW,
    NOTIFIED,
    WAITING_FOR_CONTENT,
    WAITING_FOR_CONTENT_AND_EVENT,
    LANDED,
    COMPLETED
}
