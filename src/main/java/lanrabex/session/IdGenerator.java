/*
 * Produces string identifiers; SecureIdGenerator is one implementation.
 */
package lanrabex.session;

public interface IdGenerator {
    String generateId();
}
