/*
 * The extra stores the constant's name, so renaming a constant changes the value that is sent.
 */
package ru.pelraro.notify.core.utils;

/**
 * Why the push token is checked: once (a new token or a changed user), or by the periodic alarm.
 * Passed by name in the "gcm_token_check_type" extra.
 */
public enum TokenCheckType {
    ONCE,
    PERIODIC
}
