/*
 * Stateless helpers: SHA-256 hex hashing, bundle formatting for logs, manifest meta-data and
 * package lookups, permission checks, locale text, and colour resolution from a payload or a named
 * resource. Every method reads from the Context it is given and keeps nothing. Depending on the
 * method, a failure becomes null, a default value or an IllegalStateException.
 */
package ru.pelraro.notify.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Static helpers for the application's package, resources and permissions, and for hashing.
 */
public final class AppUtils {

    /**
     * Indexes 0 to 15 map a 4-bit value to its lowercase hex digit.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private AppUtils() {
    }

    /**
     * Lowercase hex of the SHA-256 of the UTF-8 bytes, for example "" gives "e3b0c442...b855".
     */
    @NonNull
    public static String hash(@NonNull String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // UTF-8 bytes make the hash the same whatever the platform's default charset is.
            return toHexString(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Android version provides SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lowercase hex digits per byte.
     */
    @NonNull
    public static String toHexString(@NonNull byte[] bytes) {
        // Two chars per byte, so a 32-byte SHA-256 digest gives 64 chars.
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops the sign bits Java spreads when it shifts a negative
            // byte. For example, byte -1 gives "ff" and byte 10 gives "0a".
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * The bundle's keys and values for logging, for example "{id=5, name=abc}"; null for a null
     * bundle.
     */
    @Nullable
    public static String describeBundle(@Nullable Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // A length above 1 means something already follows "{", so a separator is needed; an
            // empty bundle gives "{}".
            if (builder.length() > 1) {
                builder.append(", ");
            }
            // Values are printed with their toString, so an array shows as its type and hash
            // rather than its contents.
            builder.append(key).append('=').append(bundle.get(key));
        }
        return builder.append('}').toString();
    }

    @NonNull
    public static String getFilesDir(@NonNull Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * A value of the application's meta-data in the manifest as text, or null when the key is not
     * there.
     */
    @Nullable
    public static String getMetaData(@NonNull Context context, @NonNull String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A null metaData means the manifest has no meta-data at all. A number or boolean
            // value comes back through toString, e.g. 5 as "5".
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The application's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The application's first install time, or defaultTime when the package reports none.
     */
    @NonNull
    public static InstallTime getInstallTime(@NonNull Context context, long defaultTime)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // firstInstallTime is in milliseconds since the epoch. A value of zero or less falls back
        // to defaultTime, and the Source tells callers which one they got.
        if (info.firstInstallTime > 0) {
            return new InstallTime(InstallTime.Source.FIRST_INSTALL_TIME, info.firstInstallTime);
        }
        return new InstallTime(InstallTime.Source.DEFAULT_TIME, defaultTime);
    }

    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // ContextCompat also covers Android versions before runtime permissions, where
        // install-time grants count.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Language and country, for example "ru_RU", or the language alone when the country is empty.
     */
    @NonNull
    public static String localeToString(@NonNull Locale locale) {
        String country = locale.getCountry();
        // Example: Locale("en") gives "en" and Locale("ru", "RU") gives "ru_RU"; any variant is
        // dropped.
        return TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    /**
     * The color from the payload wins. Otherwise the string resource idRes may name a color
     * resource of the application, whose value is used; with neither the result is null.
     */
    @Nullable
    public static Integer resolveColor(@NonNull Context context, @Nullable Integer colorFromPayload, @StringRes int idRes) {
        if (colorFromPayload != null) {
            return colorFromPayload;
        }
        // getIdentifier is called with no default type, so the name must include one, e.g.
        // "color/brand"; the package defaults to the application's.
        String colorName = context.getString(idRes);
        if (TextUtils.isEmpty(colorName)) {
            return null;
        }
        int colorResource = context.getResources().getIdentifier(colorName, null, context.getPackageName());
        // getIdentifier returns 0 for an unknown name, which gives null instead of a
        // Resources.NotFoundException.
        return colorResource > 0 ? ContextCompat.getColor(context, colorResource) : null;
    }
}
