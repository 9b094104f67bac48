/*
 * Stores a coroutine context as a flat array of elements. get scans that array, compares keys by
 * identity, and returns the first match or null.
 */
package unnamed;

import java.util.Arrays;

public final class ExecutionContext implements CoroutineContext {
    private final ContextElement[] elements;

    public ExecutionContext(ContextElement... elements) {
        this.elements = elements;
    }

    @Override
    public ContextElement get(Object key) {
        for (ContextElement element : elements) {
            if (element.getKey() == key) {
                return element;
            }
        }
        return null;
    }

    @Override
    public ContextElement[] elements() {
        return elements;
    }

    /** An empty side returns the other side itself; an element of b replaces a's under the same key. */
    static CoroutineContext combine(CoroutineContext a, CoroutineContext b) {
        ContextElement[] added = b.elements();
        ContextElement[] merged = a.elements();
        if (added.length == 0) {
            return a;
        }
        if (merged.length == 0) {
            return b;
        }
        for (ContextElement element : added) {
            int i = 0;
            while (i < merged.length && merged[i].getKey() != element.getKey()) {
                i++;
            }
            // The array is copied before it changes, so neither input context is altered. A
            // replaced key keeps its slot and a new key is appended at the end; for example,
            // merging [A, B] with C under a new key gives [A, B, C].
            merged = i < merged.length ? merged.clone() : Arrays.copyOf(merged, i + 1);
            merged[i] = element;
        }
        return new ExecutionContext(merged);
    }
}
