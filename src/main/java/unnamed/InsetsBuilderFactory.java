/*
 * Makes platform WindowInsets builders, either empty or starting from the values of existing
 * insets.
 */
package unnamed;

import android.view.WindowInsets;

public final class InsetsBuilderFactory {
    private InsetsBuilderFactory() {
    }

    public static WindowInsets.Builder create() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder createFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }
}
