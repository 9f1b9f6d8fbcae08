/*
 * Declares the two values every stored item must supply: a lookup key and a timestamp.
 */
package lanrabex.device;

/**
 * One object kept by a {@link BannerStorage}: found by its key and dropped once older than the
 * storage's maximum age.
 */
public interface StorageItem {
    String getKey();

    long getTimestamp();
}
