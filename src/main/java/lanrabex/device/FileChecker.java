/*
 * Holds a static existence check for files inside a nested class.
 */
package lanrabex.device;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * File checks used by InternalFactory.isInstallationVerified.
 */
public final class FileChecker {

    public static final class Checker {
        public static boolean exists(@NonNull File file) {
            return file.exists();
        }
    }
}
