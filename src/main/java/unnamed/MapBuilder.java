package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    private MapBuilder() {
    }

    /** The pairs as a map in their order; null values are kept. */
    public static Map<Object, Object> mapOf(KeyValue... pairs) {
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>(MapSizing.capacityFor(pairs.length));
        for (KeyValue pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
