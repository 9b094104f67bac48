// Stand-in for the Flutter engine's accessibility bridge: keeps the accessibility feature flags it is told.
package io.flutter.view;

import android.view.View;

public final class a {
    /** The feature flags, one bit per feature index. */
    public static int A;
    public final View a;

    public a(View view) {
        this.a = view;
    }

    public void m(int feature, boolean enabled) {
        A = enabled ? A | (1 << feature) : A & ~(1 << feature);
    }
}
