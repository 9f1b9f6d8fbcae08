/*
 * Gives access to the current app session, plus an initialize step required by Initializable.
 */
package lanrabex.component;

import lanrabex.core.Initializable;

public interface AppSessionProvider extends Initializable {

    AppSession getSession();

    @Override
    void initialize();

}
