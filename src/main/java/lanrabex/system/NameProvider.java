/*
 * Lets a screen supply its own name through one getter.
 */
package lanrabex.system;

/**
 * An Activity or Fragment that names itself for the screen events, instead of its class name.
 */
public interface NameProvider {
    String getName();
}
