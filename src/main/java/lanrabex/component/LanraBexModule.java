/*
 * Declares a Dagger module that has no bindings or other members.
 */
package lanrabex.component;

import dagger.Module;

@Module
public abstract class LanraBexModule {
}
