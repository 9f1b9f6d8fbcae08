/*
 * Pairs an install timestamp with its Source, so a caller can tell a real first-install time from
 * a fallback time it supplied itself.
 */
package ru.pelraro.notify.core.utils;

/**
 * When the application was installed, and where that time was taken from.
 */
public class InstallTime {

    public enum Source {
        /**
         * PackageInfo.firstInstallTime of the application.
         */
        FIRST_INSTALL_TIME,
        /**
         * The install time could not be read; the time given by the caller is used.
         */
        DEFAULT_TIME
    }

    public final Source source;
    public final long timestamp;

    public InstallTime(Source source, long timestamp) {
        this.source = source;
        this.timestamp = timestamp;
    }
}
