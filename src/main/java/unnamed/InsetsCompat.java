package unnamed;

import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;

/** Wraps one platform WindowInsets through its implementation. */
public final class InsetsCompat {
    public WindowInsetsBase impl;

    private InsetsCompat() {
    }

    /** The view may be null: from API 30 the root view adds nothing to the insets. */
    public static InsetsCompat fromWindowInsets(WindowInsets insets, View view) {
        Objects.requireNonNull(insets);
        InsetsCompat compat = new InsetsCompat();
        compat.impl = new DisplayCutoutInsets(compat, insets);
        return compat;
    }

    public WindowInsets toWindowInsets() {
        return impl.platformInsets;
    }
}
