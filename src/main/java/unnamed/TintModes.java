/*
 * Holds SRC_IN as the default PorterDuff tint mode; it cannot be instantiated.
 */
package unnamed;

import android.graphics.PorterDuff;

public final class TintModes {
    public static final PorterDuff.Mode DEFAULT = PorterDuff.Mode.SRC_IN;

    private TintModes() {
    }
}
