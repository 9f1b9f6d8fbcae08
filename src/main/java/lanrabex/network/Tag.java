/*
 * Wraps a single immutable string value as a tag object.
 */
package lanrabex.network;

public class Tag {
    public final String value;

    public Tag(final String value) {
        this.value = value;
    }
}
