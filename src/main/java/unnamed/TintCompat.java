/*
 * Applies a tint list or a tint blend mode to a Drawable through the framework's own setters, with
 * no version check.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class TintCompat {
    private TintCompat() {
    }

    public static void setTintList(Drawable d, ColorStateList tint) {
        d.setTintList(tint);
    }

    public static void setTintMode(Drawable d, PorterDuff.Mode mode) {
        d.setTintMode(mode);
    }
}
