/*
 * Holds one public, mutable map from string keys to lists of ListenerEntry.
 */
package lanrabex.component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListenerRegistry {
    public final Map<String, List<ListenerEntry>> listeners = new HashMap<>();
}
