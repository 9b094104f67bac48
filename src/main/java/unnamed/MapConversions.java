package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapConversions {
    private MapConversions() {
    }

    /** Later pairs win over earlier ones with the same key. */
    public static Map<Object, Object> toMap(List<KeyValue> pairs) {
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
