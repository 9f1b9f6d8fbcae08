/*
 * Contract for a component's one-time setup, run on the core thread.
 */
package lanrabex.core;

/**
 * A component that sets itself up once on the core thread, for example by registering its
 * message handlers with the MessageDispatcher.
 */
public interface Initializable {
    void initialize();
}
