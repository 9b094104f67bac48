/*
 * Measures the Android view behind each ConstraintWidget during a ConstraintLayout solver pass,
 * and reports its size, its baseline and whether the solver must run again. measure turns each
 * axis's behaviour into a child MeasureSpec and calls View.measure. It then clamps the result to
 * the widget's match-constraint min and max, applies the dimension ratio, and measures again with
 * exact specs if any of that changed the size. The caller must set the parent specs and paddings
 * in the fields before calling measure. wrapMeasures carries per-widget numbers from one call to
 * the next.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;
import java.util.WeakHashMap;

public final class ConstraintWidgetMeasurer {
    /**
     * Holds four ints per widget, created zeroed on first use. Indexes 0 and 1 keep the measured
     * width and height when that axis depends on its content, and 0 otherwise. Indexes 2 and 3 are
     * set by the behaviour switches and overwritten once the view is measured. Because the keys
     * are weak, an entry goes away when its widget is no longer referenced.
     */
    public final WeakHashMap<ConstraintWidget, int[]> wrapMeasures = new WeakHashMap<>();
    public Object layout;

    /**
     * These are the parent MeasureSpecs passed to ViewGroup.getChildMeasureSpec for the wrap and
     * match-parent cases. They must hold the parent's current specs before measure is called.
     */
    public int parentWidthSpec;
    public int parentHeightSpec;
    /**
     * horizontalPadding is the width taken off in every width spec. Height specs use paddingTop
     * plus paddingBottom instead.
     */
    public int horizontalPadding;
    public int verticalPadding;
    public int paddingTop;
    public int paddingBottom;

    public ConstraintWidgetMeasurer(ConstraintLayout layout) {
        this.layout = layout;
    }

    /**
     * Measures widget's view into result's measuredWidth, measuredHeight, measuredBaseline and
     * measuredHasBaseline. measuredNeedsSolverPass is set when the size or baseline
     * differs from the request.
     */
    public void measure(ConstraintWidget widget, BasicMeasure.Measure result) {
        int childMeasureSpec;
        int childMeasureSpec1;
        boolean horizontalDependency;
        boolean verticalDependency;
        ConstraintAnchor left = widget.mLeft;
        ConstraintAnchor right = widget.mRight;
        // The array is fetched before the GONE check, so a GONE widget also gets an entry.
        int[] wrapMeasure = wrapMeasures.computeIfAbsent(widget, w -> new int[4]);
        // When the widget is GONE the view is not measured and result is zeroed. measuredHasBaseline
        // and measuredNeedsSolverPass keep their previous values.
        if (widget.getVisibility() == ConstraintWidget.GONE) {
            result.measuredWidth = 0;
            result.measuredHeight = 0;
            result.measuredBaseline = 0;
            return;
        }
        // Behaviour values are the enum ordinal plus one. The checks below therefore use 3 for the
        // behaviour that the min, max and ratio logic keys on, and 1 or 4 for the behaviours whose
        // size counts as known.
        int widthBehavior = result.horizontalBehavior.ordinal() + 1;
        int heightBehavior = result.verticalBehavior.ordinal() + 1;
        int widthDimension = result.horizontalDimension;
        int heightDimension = result.verticalDimension;
        int heightPadding = this.paddingTop + this.paddingBottom;
        int widthPadding = this.horizontalPadding;
        // The companion widget must be a View, or this cast fails.
        View view = (View) widget.getCompanionWidget();
        switch (EnumUtils.ordinal(widthBehavior)) {
            case 0:
                childMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthDimension, View.MeasureSpec.EXACTLY);
                wrapMeasure[2] = widthDimension;
                horizontalDependency = false;
                break;
            case 1:
                childMeasureSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec, widthPadding, ViewGroup.LayoutParams.WRAP_CONTENT);
                wrapMeasure[2] = ViewGroup.LayoutParams.WRAP_CONTENT;
                horizontalDependency = true;
                break;
            // wrapMeasure[3] and wrapMeasure[0] still hold values from the previous call for this
            // widget when they are read here, because the height switch below has not run yet.
            case 2: {
                childMeasureSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec, widthPadding, ViewGroup.LayoutParams.WRAP_CONTENT);
                boolean wrapWidth = widget.mMatchConstraintDefaultWidth == ConstraintWidget.MATCH_CONSTRAINT_WRAP;
                wrapMeasure[2] = 0;
                // Measure exactly unless the wrapped width still depends on the other side
                if (result.measureStrategy != BasicMeasure.Measure.SELF_DIMENSIONS && (!wrapWidth
                        || (wrapMeasure[3] != 0 && wrapMeasure[0] != widget.getWidth()))) {
                    childMeasureSpec = View.MeasureSpec.makeMeasureSpec(widget.getWidth(), View.MeasureSpec.EXACTLY);
                    horizontalDependency = false;
                } else {
                    horizontalDependency = true;
                }
                break;
            }
            case 3: {
                // Both anchor margins are taken off the available width. For example, right.mMargin = 8
                // and left.mMargin = 16 reduce it by 24 beyond widthPadding.
                int anchorMargin = right != null ? right.mMargin : 0;
                childMeasureSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec,
                        widthPadding + (left != null ? anchorMargin + left.mMargin : anchorMargin), ViewGroup.LayoutParams.MATCH_PARENT);
                wrapMeasure[2] = ViewGroup.LayoutParams.MATCH_PARENT;
                horizontalDependency = false;
                break;
            }
            default:
                childMeasureSpec = 0;
                horizontalDependency = false;
        }

        switch (EnumUtils.ordinal(heightBehavior)) {
            case 0:
                childMeasureSpec1 = View.MeasureSpec.makeMeasureSpec(heightDimension, View.MeasureSpec.EXACTLY);
                wrapMeasure[3] = heightDimension;
                verticalDependency = false;
                break;
            case 1:
                childMeasureSpec1 = ViewGroup.getChildMeasureSpec(this.parentHeightSpec, heightPadding, ViewGroup.LayoutParams.WRAP_CONTENT);
                wrapMeasure[3] = ViewGroup.LayoutParams.WRAP_CONTENT;
                verticalDependency = true;
                break;
            // Unlike the width case, wrapMeasure[2] has already been written by the width switch
            // during this call when this test reads it.
            case 2: {
                childMeasureSpec1 = ViewGroup.getChildMeasureSpec(this.parentHeightSpec, heightPadding, ViewGroup.LayoutParams.WRAP_CONTENT);
                boolean wrapHeight = widget.mMatchConstraintDefaultHeight == ConstraintWidget.MATCH_CONSTRAINT_WRAP;
                wrapMeasure[3] = 0;
                if (result.measureStrategy != BasicMeasure.Measure.SELF_DIMENSIONS && (!wrapHeight
                        || (wrapMeasure[2] != 0 && wrapMeasure[1] != widget.getHeight()))) {
                    childMeasureSpec1 = View.MeasureSpec.makeMeasureSpec(widget.getHeight(), View.MeasureSpec.EXACTLY);
                    verticalDependency = false;
                } else {
                    verticalDependency = true;
                }
                break;
            }
            case 3: {
                // The bottom and top margins are taken off the available height, following the
                // same pattern as the width case.
                int anchorMargin = right != null ? widget.mBottom.mMargin : 0;
                childMeasureSpec1 = ViewGroup.getChildMeasureSpec(this.parentHeightSpec,
                        heightPadding + (left != null ? anchorMargin + widget.mTop.mMargin : anchorMargin), ViewGroup.LayoutParams.MATCH_PARENT);
                wrapMeasure[3] = ViewGroup.LayoutParams.MATCH_PARENT;
                verticalDependency = false;
                break;
            }
            default:
                childMeasureSpec1 = 0;
                verticalDependency = false;
        }
        boolean widthMatchConstraint = widthBehavior == 3;
        boolean heightMatchConstraint = heightBehavior == 3;
        boolean heightDimensionKnown = heightBehavior == 4 || heightBehavior == 1;
        boolean widthDimensionKnown = widthBehavior == 4 || widthBehavior == 1;
        boolean ratioMatchWidth = widthMatchConstraint && widget.mDimensionRatio > 0.0f;
        boolean ratioMatchHeight = heightMatchConstraint && widget.mDimensionRatio > 0.0f;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        int width;
        int height;
        int baseline;
        // With both sides MATCH_CONSTRAINT in MATCH_CONSTRAINT_SPREAD, the view is not measured at all. The
        // size stays 0 and the baseline is 0, not -1.
        if (result.measureStrategy == BasicMeasure.Measure.SELF_DIMENSIONS && widthMatchConstraint && widget.mMatchConstraintDefaultWidth == ConstraintWidget.MATCH_CONSTRAINT_SPREAD && heightMatchConstraint && widget.mMatchConstraintDefaultHeight == ConstraintWidget.MATCH_CONSTRAINT_SPREAD) {
            width = 0;
            height = 0;
            baseline = 0;
        } else {
            // This is the first pass, using the specs chosen above. The clamping and ratio steps
            // below work on the sizes it reports.
            view.measure(childMeasureSpec, childMeasureSpec1);
            int measuredWidth = view.getMeasuredWidth();
            int measuredHeight = view.getMeasuredHeight();
            baseline = view.getBaseline();

            // Dependent axes record what the view reported. The next call's wrap test can then
            // compare that value with the widget's current width or height.
            if (horizontalDependency) {
                wrapMeasure[0] = measuredWidth;
                wrapMeasure[2] = measuredHeight;
            } else {
                wrapMeasure[0] = 0;
                wrapMeasure[2] = 0;
            }

            if (verticalDependency) {
                wrapMeasure[1] = measuredHeight;
                wrapMeasure[3] = measuredWidth;
            } else {
                wrapMeasure[1] = 0;
                wrapMeasure[3] = 0;
            }

            // Min and max apply only when they are positive, and min is applied first. For
            // example, min 40, max 35 and a measured width of 30 give max(40, 30) = 40, then
            // min(35, 40) = 35.
            int minWidth = widget.mMatchConstraintMinWidth;
            if (minWidth > 0) {
                width = Math.max(minWidth, measuredWidth);
            } else {
                width = measuredWidth;
            }

            int maxWidth = widget.mMatchConstraintMaxWidth;
            if (maxWidth > 0) {
                width = Math.min(maxWidth, width);
            }

            int minHeight = widget.mMatchConstraintMinHeight;
            if (minHeight > 0) {
                height = Math.max(minHeight, measuredHeight);
            } else {
                height = measuredHeight;
            }

            int maxHeight = widget.mMatchConstraintMaxHeight;
            if (maxHeight > 0) {
                height = Math.min(maxHeight, height);
            }

            // The ratio replaces the clamped size of an axis only when the other axis has
            // behaviour 1 or 4. Both branches cannot match at once, because the second one needs
            // height behaviour 3.
            if (ratioMatchWidth && heightDimensionKnown) {
                // Rounds half up. For example, height 33 with mDimensionRatio = 1.5 gives 49.5 + 0.5, so width
                // is 50.
                width = (int) ((height * widget.mDimensionRatio) + 0.5f);
            } else if (ratioMatchHeight && widthDimensionKnown) {
                // For example, width 100 with mDimensionRatio = 3 gives 33.33 + 0.5, so height is 33.
                height = (int) ((width / widget.mDimensionRatio) + 0.5f);
            }

            // Only an axis whose size changed gets an EXACTLY spec in the second pass; the other
            // axis keeps its first spec. The view's answer is taken as final, so it may still
            // differ from the requested width or height.
            if (measuredWidth != width || measuredHeight != height) {
                view.measure(measuredWidth != width ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : childMeasureSpec,
                        measuredHeight != height ? View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY) : childMeasureSpec1);
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
                baseline = view.getBaseline();
            }
        }

        // -1 is what View.getBaseline returns when the view has no baseline.
        boolean hasBaseline = baseline != -1;
        // This compares against the requested dimensions, not against the first measurement. For
        // example, a request of 100 answered with 96 sets the flag.
        result.measuredNeedsSolverPass = (width != result.horizontalDimension) || (height != result.verticalDimension);

        // widget.hasBaseline() forces the baseline flag on even when baseline is -1. In that case
        // measuredBaseline is still -1.
        if (widget.hasBaseline()) {
            hasBaseline = true;
        }

        // A baseline that differs from the widget's stored baseline distance also forces another
        // pass, but only when the view reported a baseline.
        if (hasBaseline && baseline != -1 && widget.getBaselineDistance() != baseline) {
            result.measuredNeedsSolverPass = true;
        }

        result.measuredWidth = width;
        result.measuredHeight = height;
        result.measuredHasBaseline = hasBaseline;
        result.measuredBaseline = baseline;
    }

    /**
     * Leaves layout null, and all measurement fields start at zero.
     */
    public ConstraintWidgetMeasurer() {}
}
