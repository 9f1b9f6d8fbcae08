/*
 * Keyed byte store: get yields a stream or null; put yields an Editor to commit or abort.
 */
package lanrabex.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Интерфейс дискового кеша
 */
public interface ResourceCache {
    @Nullable
    InputStream get(@NonNull String key);

    @Nullable
    Editor put(@NonNull String key);

    interface Editor {
        OutputStream getStream();

        @Nullable
        InputStream commit();

        void abort();
    }
}
