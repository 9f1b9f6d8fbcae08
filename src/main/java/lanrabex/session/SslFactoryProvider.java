/*
 * Supplies an SSLSocketFactory given an optional existing one; both the argument and the result
 * may be null.
 */
package lanrabex.session;

import androidx.annotation.Nullable;

import javax.net.ssl.SSLSocketFactory;

public interface SslFactoryProvider {
    @Nullable
    SSLSocketFactory getSSLFactory(@Nullable SSLSocketFactory factory);
}
