package ru.pelraro.notify.core.utils;

/**
 * Marks a class that is written to and read from JSON by JsonHelper, field by field. Such a class
 * keeps a no-arg constructor for the reader.
 */
public interface Gsonable {
}
