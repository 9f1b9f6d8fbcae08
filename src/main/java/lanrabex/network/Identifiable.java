/*
 * Declares a single string identifier accessor for implementing types.
 */
package lanrabex.network;

public interface Identifiable {
    String getId();
}
