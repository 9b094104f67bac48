/*
 * Copies an iterable into a LinkedHashSet, which drops duplicates and keeps first-seen order; an
 * empty iterable gives an empty set.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionConversions {
    private CollectionConversions() {
    }

    public static <T> Set<T> toSet(Iterable<? extends T> items) {
        LinkedHashSet<T> set = new LinkedHashSet<>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }
}
