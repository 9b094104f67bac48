/*
 * Loads a drawable by resource id through the given context.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ResourceDrawables {
    private ResourceDrawables() {
    }

    public static Drawable loadFallback(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
