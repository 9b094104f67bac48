/*
 * A base for inset builders. Per-type values are kept in insetsByType, each at the index of the
 * single bit of its WindowInsets.Type constant. applyPendingInsets pushes them into the abstract
 * setters. Status and navigation bars together give the system window insets, and a bar with no
 * entry falls back to the source insets. Gesture, mandatory gesture and tappable insets are set
 * only when their entry exists.
 */
package unnamed;

import android.view.WindowInsets;

/** Builds insets; values kept per type (index = bit of WindowInsets.Type) are pushed into the setters by applyPendingInsets. */
public abstract class InsetsBuilderBase {
    public final InsetsCompat source;
    /**
     * Indexed by the trailing zero count of a type bit; a null array means applyPendingInsets does
     * nothing.
     */
    public InsetValues[] insetsByType;

    public InsetsBuilderBase() {
        this(null);
    }

    public InsetsBuilderBase(InsetsCompat source) {
        this.source = source;
    }

    public abstract void setSystemWindowInsets(InsetValues values);

    public abstract void setSystemGestureInsets(InsetValues values);

    public abstract void setStableInsets(InsetValues values);

    public abstract void setMandatorySystemGestureInsets(InsetValues values);

    public abstract void setTappableElementInsets(InsetValues values);

    public abstract InsetsCompat build();

    public final void applyPendingInsets() {
        InsetValues[] byType = insetsByType;
        if (byType == null) {
            return;
        }
        InsetValues status = typeOrSource(byType, WindowInsets.Type.statusBars());
        InsetValues navigation = typeOrSource(byType, WindowInsets.Type.navigationBars());
        // The system window insets take the larger of status and navigation bars on each side. For
        // example a 24 px top status bar and a 48 px bottom navigation bar give (0,24,0,48).
        setSystemWindowInsets(InsetValues.max(status, navigation));
        // No source fallback for the gesture type: a missing entry leaves the setter uncalled.
        InsetValues gestures = byType[Integer.numberOfTrailingZeros(WindowInsets.Type.systemGestures())];
        if (gestures != null) {
            setSystemGestureInsets(gestures);
        }
        InsetValues mandatory = byType[Integer.numberOfTrailingZeros(WindowInsets.Type.mandatorySystemGestures())];
        if (mandatory != null) {
            setMandatorySystemGestureInsets(mandatory);
        }
        InsetValues tappable = byType[Integer.numberOfTrailingZeros(WindowInsets.Type.tappableElement())];
        if (tappable != null) {
            setTappableElementInsets(tappable);
        }
    }

    /**
     * Returns the stored entry, or else the source's platform insets of that type, or else NONE
     * when there is no source or it has no platform insets.
     */
    private InsetValues typeOrSource(InsetValues[] byType, int type) {
        InsetValues values = byType[Integer.numberOfTrailingZeros(type)];
        if (values != null) {
            return values;
        }
        WindowInsets insets = source == null ? null : source.toWindowInsets();
        return insets == null ? InsetValues.NONE : InsetValues.of(insets.getInsets(type));
    }
}
