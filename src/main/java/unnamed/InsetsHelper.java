/*
 * Static one-line wrappers over platform insets calls: edge getters for Insets,
 * WindowInsets.CONSUMED, and helpers that throw IllegalArgumentException or RuntimeException. As a
 * transform it returns insets unchanged, and its focus check is true when the view or one of its
 * descendants has focus.
 */
package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsHelper implements InsetsTransform, FocusCheck {
    @Override
    public final InsetsCompat applyWindowInsets(InsetsCompat insets) {
        return insets;
    }

    @Override
    public final boolean isViewFocused(View view) {
        return view.hasFocus();
    }



    public static int getInsetsLeft(Insets insets) {
        return insets.left;
    }
    public static WindowInsets consumedInsets() {
        return WindowInsets.CONSUMED;
    }
    public static void throwIllegalArgument(Object o) {
        throw new IllegalArgumentException(o.toString());
    }
    public static void throwRuntime(String s) {
        throw new RuntimeException(s);
    }
    public static int getInsetsTop(Insets insets) {
        return insets.top;
    }
    public static int getInsetsRight(Insets insets) {
        return insets.right;
    }
    public static int getInsetsBottom(Insets insets) {
        return insets.bottom;
    }
}
