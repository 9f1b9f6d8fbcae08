/*
 * Uses a content provider's onCreate, which Android runs at process start before
 * Application.onCreate, to call NotificationFactory.initialize with the provider's context. The
 * provider serves no data.
 */
package ru.pelraro.lanrabex.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.api.NotificationFactory;

/**
 * {@link NotifyInitProvider} is a provider which allows lanrabex
 * to autoinitialize its internal parts right after application start
 */
public class NotifyInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // getContext() can be null; then initialization is skipped, but onCreate still returns
        // true, so the provider counts as loaded.
        if (context != null) {
            NotificationFactory.initialize(context);
        }
        return true;
    }

    /**
     * Every data operation does nothing: query, getType and insert return null, and delete and
     * update report zero rows, so callers going through this provider get nothing back.
     */
    @Nullable
    @Override
    public Cursor query(
            @NonNull Uri uri,
            @Nullable String[] projection,
            @Nullable String selection,
            @Nullable String[] selectionArgs,
            @Nullable String sortOrder
    ) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(
            @NonNull Uri uri,
            @Nullable ContentValues values,
            @Nullable String selection,
            @Nullable String[] selectionArgs
    ) {
        return 0;
    }
}
