/*
 * Declares initialization plus access to the in-app manager and the banner manager.
 */
package lanrabex.banner;

import lanrabex.core.Initializable;

public interface InAppComponent extends Initializable {

    @Override
    void initialize();

    InAppManager getInAppManager();

    BannerManager getBannerManager();

}
