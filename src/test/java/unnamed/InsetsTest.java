package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Insets;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsetsTest {
    @Test
    public void buildsEachKindOfInsetsAndReadsThemBack() {
        InsetsBuilder builder = new InsetsBuilder();
        builder.setSystemWindowInsets(InsetValues.of(1, 2, 3, 4));
        builder.setSystemGestureInsets(InsetValues.of(5, 0, 5, 0));
        builder.setStableInsets(InsetValues.of(0, 24, 0, 48));
        builder.setMandatorySystemGestureInsets(InsetValues.of(0, 0, 0, 30));
        builder.setTappableElementInsets(InsetValues.of(0, 0, 0, 16));
        WindowInsets built = builder.build().toWindowInsets();

        assertEquals(Insets.of(1, 2, 3, 4), built.getSystemWindowInsets());
        assertEquals(Insets.of(5, 0, 5, 0), built.getSystemGestureInsets());
        assertEquals(Insets.of(0, 24, 0, 48), built.getStableInsets());
        assertEquals(Insets.of(0, 0, 0, 30), built.getMandatorySystemGestureInsets());
        assertEquals(Insets.of(0, 0, 0, 16), built.getTappableElementInsets());
    }

    @Test
    public void valuesByTypeReachTheBuiltInsets() {
        InsetsBuilder builder = new InsetsBuilder();
        InsetValues[] byType = new InsetValues[10];
        byType[0] = InsetValues.of(0, 40, 0, 0);
        byType[1] = InsetValues.of(0, 0, 12, 56);
        byType[4] = InsetValues.of(20, 0, 20, 0);
        builder.insetsByType = byType;
        InsetsCompat insets = builder.build();

        // The system window insets are the larger of status and navigation bars on each side.
        assertEquals(Insets.of(0, 40, 12, 56), insets.toWindowInsets().getSystemWindowInsets());
        assertEquals(Insets.of(20, 0, 20, 0), insets.toWindowInsets().getSystemGestureInsets());
        assertSame(byType, insets.impl.insetsByType);
    }

    @Test
    public void exposesAndConsumesTheDisplayCutout() {
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 30, 0, 0), null, null, null, null);
        InsetsCompat insets = InsetsCompat.fromWindowInsets(
                new WindowInsets.Builder().setDisplayCutout(cutout).build(), null);

        assertEquals(30, insets.impl.getDisplayCutout().cutout.getSafeInsetTop());
        assertNull(insets.impl.consumeDisplayCutout().impl.getDisplayCutout());
    }

    @Test
    public void helperPassesInsetsThroughAndReadsSides() {
        InsetsHelper helper = new InsetsHelper();
        InsetsCompat insets = new InsetsBuilder().build();
        assertSame(insets, helper.applyWindowInsets(insets));
        assertFalse(helper.isViewFocused(new View(RuntimeEnvironment.getApplication())));

        Insets sides = Insets.of(1, 2, 3, 4);
        assertEquals(1, InsetsHelper.getInsetsLeft(sides));
        assertEquals(2, InsetsHelper.getInsetsTop(sides));
        assertEquals(3, InsetsHelper.getInsetsRight(sides));
        assertEquals(4, InsetsHelper.getInsetsBottom(sides));
        assertSame(WindowInsets.CONSUMED, InsetsHelper.consumedInsets());
    }
}
