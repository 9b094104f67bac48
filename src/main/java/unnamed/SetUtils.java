/*
 * A class with no instances; toSet keeps the first of each equal element in its first position, so
 * [b, a, b] gives [b, a].
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtils {
    private SetUtils() {
    }

    /** The distinct elements, in their first order. */
    public static Set<Object> toSet(Iterable<?> elements) {
        LinkedHashSet<Object> set = new LinkedHashSet<>();
        for (Object element : elements) {
            set.add(element);
        }
        return set;
    }
}
