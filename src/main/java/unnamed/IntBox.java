/*
 * A mutable int cell that can be serialized.
 */
package unnamed;

import java.io.Serializable;

public final class IntBox implements Serializable {
    public int value;
}
