/*
 * Six availability states: OK, two required, two invalid-time, UNKNOWN.
 */
package lanrabex.cache;

public enum Availability {
    OK,

    REQUIRED_BACKGROUND,

    REQUIRED_FOREGROUND,

    BACKGROUND_TIME_INVALID,

    FOREGROUND_TIME_INVALID,

    UNKNOWN;
}
