package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidget.DimensionBehaviour;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;
import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstraintWidgetMeasurerTest {
    /** Wraps to 80 x 30 with baseline 20, or to the exact size it is given. */
    static final class Box extends View {
        int baseline = 20;

        Box(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(resolveSize(80, widthSpec), resolveSize(30, heightSpec));
        }

        @Override
        public int getBaseline() {
            return baseline;
        }
    }

    private Box view;
    private ConstraintWidget widget;
    private ConstraintWidgetMeasurer measurer;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        view = new Box(context);
        view.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
        widget = new ConstraintWidget();
        widget.setCompanionWidget(view);
        measurer = new ConstraintWidgetMeasurer(new ConstraintLayout(context));
        measurer.parentWidth = MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY);
        measurer.parentHeight = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
    }

    private BasicMeasure.Measure measure(DimensionBehaviour h, int width, DimensionBehaviour v, int height) {
        BasicMeasure.Measure result = new BasicMeasure.Measure();
        result.horizontalBehavior = h;
        result.horizontalDimension = width;
        result.verticalBehavior = v;
        result.verticalDimension = height;
        result.measureStrategy = BasicMeasure.Measure.SELF_DIMENSIONS;
        measurer.measure(widget, result);
        return result;
    }

    @Test
    public void measuresEachDimensionBehaviour() {
        BasicMeasure.Measure fixedWrap = measure(DimensionBehaviour.FIXED, 120, DimensionBehaviour.WRAP_CONTENT, 0);
        assertEquals(120, fixedWrap.measuredWidth);
        assertEquals(30, fixedWrap.measuredHeight);
        assertEquals(20, fixedWrap.measuredBaseline);
        assertTrue(fixedWrap.measuredHasBaseline);
        assertTrue(fixedWrap.measuredNeedsSolverPass);

        // Match parent takes the padding and both anchor margins off the parent's size.
        measurer.horizontalPadding = 10;
        widget.mLeft.mMargin = 16;
        widget.mRight.mMargin = 8;
        measurer.leftMargin = 4;
        measurer.rightMargin = 6;
        BasicMeasure.Measure parent = measure(DimensionBehaviour.MATCH_PARENT, 0, DimensionBehaviour.MATCH_PARENT, 0);
        assertEquals(500 - 10 - 24, parent.measuredWidth);
        assertEquals(400 - 10, parent.measuredHeight);

        BasicMeasure.Measure constraint = measure(DimensionBehaviour.MATCH_CONSTRAINT, 0, DimensionBehaviour.FIXED, 30);
        assertEquals(80, constraint.measuredWidth);
        assertTrue(constraint.measuredNeedsSolverPass);
        widget.setBaselineDistance(20);
        BasicMeasure.Measure settled = measure(DimensionBehaviour.FIXED, 80, DimensionBehaviour.FIXED, 30);
        assertFalse(settled.measuredNeedsSolverPass);
    }

    @Test
    public void matchConstraintUsesTheRatioAndTheGivenSize() {
        widget.mDimensionRatio = 3f;
        BasicMeasure.Measure ratio = measure(DimensionBehaviour.MATCH_CONSTRAINT, 0, DimensionBehaviour.FIXED, 40);
        assertEquals(120, ratio.measuredWidth);
        assertEquals(40, ratio.measuredHeight);
        BasicMeasure.Measure byWidth = measure(DimensionBehaviour.FIXED, 100, DimensionBehaviour.MATCH_CONSTRAINT, 0);
        assertEquals(33, byWidth.measuredHeight);

        widget.mDimensionRatio = 0f;
        widget.setWidth(150);
        BasicMeasure.Measure given = new BasicMeasure.Measure();
        given.horizontalBehavior = DimensionBehaviour.MATCH_CONSTRAINT;
        given.verticalBehavior = DimensionBehaviour.WRAP_CONTENT;
        given.measureStrategy = BasicMeasure.Measure.TRY_GIVEN_DIMENSIONS;
        measurer.measure(widget, given);
        assertEquals(150, given.measuredWidth);
    }

    @Test
    public void minAndMaxClampTheSizeWithMaxWinning() {
        widget.mMatchConstraintMinWidth = 100;
        assertEquals(100, measure(DimensionBehaviour.WRAP_CONTENT, 0, DimensionBehaviour.WRAP_CONTENT, 0).measuredWidth);
        widget.mMatchConstraintMaxWidth = 90;
        widget.mMatchConstraintMaxHeight = 25;
        BasicMeasure.Measure clamped = measure(DimensionBehaviour.WRAP_CONTENT, 0, DimensionBehaviour.WRAP_CONTENT, 0);
        assertEquals(90, clamped.measuredWidth);
        assertEquals(25, clamped.measuredHeight);
    }

    @Test
    public void skipsGoneAndUnresolvedWidgetsAndKeepsTheBaselineFlag() {
        BasicMeasure.Measure unresolved = measure(DimensionBehaviour.MATCH_CONSTRAINT, 0, DimensionBehaviour.MATCH_CONSTRAINT, 0);
        assertEquals(0, unresolved.measuredWidth);
        assertEquals(0, unresolved.measuredHeight);

        view.baseline = -1;
        assertFalse(measure(DimensionBehaviour.FIXED, 10, DimensionBehaviour.FIXED, 10).measuredHasBaseline);
        widget.setHasBaseline(true);
        BasicMeasure.Measure forced = measure(DimensionBehaviour.FIXED, 10, DimensionBehaviour.FIXED, 10);
        assertTrue(forced.measuredHasBaseline);
        assertEquals(-1, forced.measuredBaseline);

        widget.setVisibility(View.GONE);
        BasicMeasure.Measure gone = measure(DimensionBehaviour.FIXED, 10, DimensionBehaviour.FIXED, 10);
        assertEquals(0, gone.measuredWidth);
        assertEquals(0, gone.measuredBaseline);
    }
}
