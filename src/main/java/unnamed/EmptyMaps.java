/*
 * Holds one shared immutable empty map with Object keys and values.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class EmptyMaps {
    public static final Map<Object, Object> INSTANCE = Collections.emptyMap();

    private EmptyMaps() {
    }
}
