/*
 * Exposes a list of lazily provided Initializable plugins and an initialize() call.
 */
package ru.pelraro.notify.core.api;

import dagger.Lazy;

import java.util.List;

import lanrabex.core.Initializable;

public interface ApiGroup {
    List<Lazy<Initializable>> getPlugins();

    void initialize();
}
