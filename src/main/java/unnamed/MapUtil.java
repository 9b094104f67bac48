/*
 * Delegates to MapBuilder.mapOf for an array of pairs.
 */
package unnamed;

import java.util.Map;

public final class MapUtil {
    private MapUtil() {
    }

    public static Map<Object, Object> mapOf(KeyValue[] pairs) {
        return MapBuilder.mapOf(pairs);
    }
}
