/*
 * An immutable holder whose equality, hash and text all derive only from its display-feature list.
 */
package unnamed;

import java.util.List;

/** The display features of a window. */
public final class LayoutInfo {
    public final List displayFeatures;

    public LayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public boolean equals(Object other) {
        // Two infos with equal lists are equal and hash alike, so they can be used interchangeably
        // as keys.
        return other instanceof LayoutInfo && displayFeatures.equals(((LayoutInfo) other).displayFeatures);
    }

    @Override
    public int hashCode() {
        return displayFeatures.hashCode();
    }

    @Override
    public String toString() {
        return "WindowLayoutInfo{ DisplayFeatures" + displayFeatures + " }";
    }
}
