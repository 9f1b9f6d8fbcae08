/*
 * Generates an ID from 16 bytes of SecureRandom output, turned into a hex string by AppUtils. The
 * @Inject constructor lets Dagger create it.
 */
package lanrabex.session;

import java.security.SecureRandom;

import javax.inject.Inject;

import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.AppUtils;

public class SecureIdGenerator implements IdGenerator {
    @Inject
    public SecureIdGenerator() {
    }

    @Override
    public String generateId() {
        InternalFactory.getConfig();

        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);

        return AppUtils.toHexString(bytes);
    }
}
