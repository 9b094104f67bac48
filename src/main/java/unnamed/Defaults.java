/*
 * Holds one shared immutable empty list as a raw List constant.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class Defaults {
    public static final List EMPTY = Collections.emptyList();

    private Defaults() {
    }
}
