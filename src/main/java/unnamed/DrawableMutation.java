/*
 * Decides recursively whether a drawable tree may be mutated. Containers check each non-null child
 * of their constant state, and wrappers check their inner drawable. Any other drawable counts as
 * mutable.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.DrawableWrapper;

public final class DrawableMutation {
    private DrawableMutation() {
    }

    /** Whether mutate() is safe: containers and wrappers are only as safe as what they hold. */
    public static boolean canMutate(Drawable d) {
        if (d instanceof DrawableContainer) {
            Drawable.ConstantState state = d.getConstantState();
            // A container whose constant state is not a DrawableContainerState passes without its
            // children being checked.
            if (state instanceof DrawableContainer.DrawableContainerState) {
                for (Drawable child : ((DrawableContainer.DrawableContainerState) state).getChildren()) {
                    if (child != null && !canMutate(child)) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (d instanceof DrawableWrapper) {
            Drawable inner = ((DrawableWrapper) d).getDrawable();
            return inner == null || canMutate(inner);
        }
        return true;
    }
}
