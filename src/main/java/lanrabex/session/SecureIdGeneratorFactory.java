/*
 * Dagger Factory that returns a new SecureIdGenerator on every get(). Holder lazily creates the
 * single shared factory instance.
 */
package lanrabex.session;

import dagger.internal.Factory;

public final class SecureIdGeneratorFactory implements Factory<SecureIdGenerator> {
    @Override
    public SecureIdGenerator get() {
        return new SecureIdGenerator();
    }

    public static final class Holder {
        public static final SecureIdGeneratorFactory INSTANCE = new SecureIdGeneratorFactory();
    }
}
