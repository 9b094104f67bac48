/*
 * Pairs platform WindowInsets with the InsetsCompat that wraps them. The base cutout methods
 * report no cutout and return the host unchanged, and the per-type values are stored as given.
 */
package unnamed;

import android.view.WindowInsets;

/** The platform insets behind an InsetsCompat, with the values set per inset type. */
public abstract class WindowInsetsBase {
    public final InsetsCompat host;
    public final WindowInsets platformInsets;
    public InsetValues cachedInsets;
    public InsetValues[] insetsByType;

    public WindowInsetsBase(InsetsCompat host, WindowInsets platformInsets) {
        this.host = host;
        this.platformInsets = platformInsets;
    }

    public InsetsCompat consumeDisplayCutout() {
        return host;
    }

    public DisplayCutoutCompat getDisplayCutout() {
        return null;
    }

    public void setInsetsByType(InsetValues[] values) {
        insetsByType = values;
    }
}
