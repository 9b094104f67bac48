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
    private static final DimensionBehaviour FIXED = DimensionBehaviour.FIXED;
    private static final DimensionBehaviour WRAP = DimensionBehaviour.WRAP_CONTENT;
    private static final DimensionBehaviour MATCH = DimensionBehaviour.MATCH_CONSTRAINT;

    private int baseline = 20;
    private final ConstraintWidget widget = new ConstraintWidget();
    private ConstraintWidgetMeasurer measurer;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(resolveSize(80, widthSpec), resolveSize(30, heightSpec));
            }

            @Override
            public int getBaseline() {
                return baseline;
            }
        };
        view.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
        widget.setCompanionWidget(view);
        measurer = new ConstraintWidgetMeasurer(new ConstraintLayout(context));
        measurer.parentWidth = MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY);
        measurer.parentHeight = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
    }

    private BasicMeasure.Measure measure(DimensionBehaviour h, int width, DimensionBehaviour v, int height, int strategy) {
        BasicMeasure.Measure result = new BasicMeasure.Measure();
        result.horizontalBehavior = h;
        result.horizontalDimension = width;
        result.verticalBehavior = v;
        result.verticalDimension = height;
        result.measureStrategy = strategy;
        measurer.measure(widget, result);
        return result;
    }

    private BasicMeasure.Measure measure(DimensionBehaviour h, int width, DimensionBehaviour v, int height) {
        return measure(h, width, v, height, BasicMeasure.Measure.SELF_DIMENSIONS);
    }

    @Test
    public void measuresEachDimensionBehaviour() {
        BasicMeasure.Measure fixedWrap = measure(FIXED, 120, WRAP, 0);
        assertEquals(120, fixedWrap.measuredWidth);
        assertEquals(30, fixedWrap.measuredHeight);
        assertEquals(20, fixedWrap.measuredBaseline);
        assertTrue(fixedWrap.measuredHasBaseline);
        assertTrue(fixedWrap.measuredNeedsSolverPass);

        // Match parent takes the padding, and across both anchor margins, off the parent's size.
        measurer.horizontalPadding = 10;
        widget.mLeft.mMargin = 16;
        widget.mRight.mMargin = 8;
        measurer.leftMargin = 4;
        measurer.rightMargin = 6;
        BasicMeasure.Measure parent = measure(DimensionBehaviour.MATCH_PARENT, 0, DimensionBehaviour.MATCH_PARENT, 0);
        assertEquals(466, parent.measuredWidth);
        assertEquals(390, parent.measuredHeight);

        assertEquals(80, measure(MATCH, 0, FIXED, 30).measuredWidth);
        widget.setBaselineDistance(20);
        assertFalse(measure(FIXED, 80, FIXED, 30).measuredNeedsSolverPass);
    }

    @Test
    public void matchConstraintUsesTheRatioOrTheGivenSize() {
        widget.mDimensionRatio = 3f;
        BasicMeasure.Measure byHeight = measure(MATCH, 0, FIXED, 40);
        assertEquals(120, byHeight.measuredWidth);
        assertEquals(40, byHeight.measuredHeight);
        assertEquals(33, measure(FIXED, 100, MATCH, 0).measuredHeight);

        widget.mDimensionRatio = 0f;
        widget.setWidth(150);
        assertEquals(150, measure(MATCH, 0, WRAP, 0, BasicMeasure.Measure.TRY_GIVEN_DIMENSIONS).measuredWidth);
    }

    @Test
    public void minAndMaxClampTheSizeWithMaxWinning() {
        widget.mMatchConstraintMinWidth = 100;
        assertEquals(100, measure(WRAP, 0, WRAP, 0).measuredWidth);
        widget.mMatchConstraintMaxWidth = 90;
        widget.mMatchConstraintMaxHeight = 25;
        BasicMeasure.Measure clamped = measure(WRAP, 0, WRAP, 0);
        assertEquals(90, clamped.measuredWidth);
        assertEquals(25, clamped.measuredHeight);
    }

    @Test
    public void skipsGoneAndUnresolvedWidgetsAndForcesTheBaselineFlag() {
        assertEquals(0, measure(MATCH, 0, MATCH, 0).measuredWidth);

        baseline = -1;
        assertFalse(measure(FIXED, 10, FIXED, 10).measuredHasBaseline);
        widget.setHasBaseline(true);
        BasicMeasure.Measure forced = measure(FIXED, 10, FIXED, 10);
        assertTrue(forced.measuredHasBaseline);
        assertEquals(-1, forced.measuredBaseline);

        widget.setVisibility(View.GONE);
        assertEquals(0, measure(FIXED, 10, FIXED, 10).measuredWidth);
    }
}
