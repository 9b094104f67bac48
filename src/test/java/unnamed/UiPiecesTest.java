/*
 * Tests assorted UI helpers under Robolectric: building window insets and reading cutouts,
 * measuring a constraint widget's companion view, loading constraint sets from XML, small view
 * helpers and callbacks, and the drawable manager's tint cache, tinting and drawable cache. The
 * shared fields hold the themed application context, one widget and measurer that the measurement
 * test changes step by step, and one drawable manager. Assertions within a test therefore depend
 * on the settings made before them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.BlendMode;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidget.DimensionBehaviour;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brinerex.app.R;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class UiPiecesTest {
    /**
     * The colours the theme's tinting is expected to produce: NORMAL for ordinary controls,
     * ACTIVATED for activated and checked states.
     */
    private static final int NORMAL = 0xFF757575;
    private static final int ACTIVATED = 0xFF00897B;
    private static final DimensionBehaviour FIXED = DimensionBehaviour.FIXED;
    private static final DimensionBehaviour WRAP = DimensionBehaviour.WRAP_CONTENT;
    private static final DimensionBehaviour MATCH = DimensionBehaviour.MATCH_CONSTRAINT;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConstraintWidget widget = new ConstraintWidget();
    private final ConstraintWidgetMeasurer measurer = new ConstraintWidgetMeasurer(new ConstraintLayout(context));
    /**
     * Read by the test view's getBaseline, so tests change it to vary the reported baseline; -1
     * reports none.
     */
    private int baseline = 20;
    /**
     * The measure strategy handed to each measurement; one step switches it to
     * TRY_GIVEN_DIMENSIONS.
     */
    private int strategy = BasicMeasure.Measure.SELF_DIMENSIONS;
    private final DrawableManager manager = new DrawableManager();

    {
        // The theme must be set before drawables and tints resolve theme attributes.
        context.setTheme(R.style.AppTheme);
        manager.delegate = new ActivityBinding();
    }

    @Test
    public void buildsInsetsAndExposesTheCutout() {
        InsetsBuilder builder = new InsetsBuilder();
        // Each inset kind set on the builder comes back unchanged from the built WindowInsets.
        builder.setSystemWindowInsets(InsetValues.of(1, 2, 3, 4));
        builder.setSystemGestureInsets(InsetValues.of(5, 0, 5, 0));
        builder.setStableInsets(InsetValues.of(0, 24, 0, 48));
        builder.setMandatorySystemGestureInsets(InsetValues.of(0, 0, 0, 30));
        builder.setTappableElementInsets(InsetValues.of(0, 0, 0, 16));
        WindowInsets built = builder.build().toWindowInsets();
        assertEquals(List.of(Insets.of(1, 2, 3, 4), Insets.of(5, 0, 5, 0), Insets.of(0, 24, 0, 48), Insets.of(0, 0, 0, 30), Insets.of(0, 0, 0, 16)),
                List.of(built.getSystemWindowInsets(), built.getSystemGestureInsets(), built.getStableInsets(),
                        built.getMandatorySystemGestureInsets(), built.getTappableElementInsets()));

        // By type (status, navigation, gestures): system window insets take the larger bar.
        builder = new InsetsBuilder();
        builder.insetsByType = new InsetValues[] {InsetValues.of(0, 40, 0, 0), InsetValues.of(0, 0, 12, 56), null, null,
            InsetValues.of(20, 0, 20, 0), null, null};
        InsetsCompat insets = builder.build();
        built = insets.toWindowInsets();
        // Taking the larger value on each side of status (0,40,0,0) and navigation (0,0,12,56)
        // gives system window insets of (0,40,12,56); the gestures entry becomes the gesture
        // insets.
        assertEquals(List.of(Insets.of(0, 40, 12, 56), Insets.of(20, 0, 20, 0)), List.of(built.getSystemWindowInsets(), built.getSystemGestureInsets()));

        insets = InsetsCompat.fromWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 30, 0, 0), null, null, null, null)).build(), null);
        // The cutout's safe top inset is read through the compat wrapper, and consuming the cutout
        // returns insets without one.
        assertEquals(30, insets.impl.getDisplayCutout().cutout.getSafeInsetTop());
        assertNull(insets.impl.consumeDisplayCutout().impl.getDisplayCutout());
    }

    /** "width height baseline hasBaseline needsSolverPass" of a view wanting 80 x 30 in 500 x 400. */
    private String measure(DimensionBehaviour h, int width, DimensionBehaviour v, int height) {
        View view = new View(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // The view asks for 80 by 30, limited by whatever spec the measurer passes.
                setMeasuredDimension(resolveSize(80, widthSpec), resolveSize(30, heightSpec));
            }

            @Override
            public int getBaseline() {
                return baseline;
            }
        };
        // The measurer measures the widget's companion view, so the widget must point at this view
        // first.
        widget.setCompanionWidget(view);
        // An exact 500 by 400 parent, from which match-parent sizes are taken.
        measurer.parentWidthSpec = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY);
        measurer.parentHeightSpec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        BasicMeasure.Measure m = new BasicMeasure.Measure();
        m.horizontalBehavior = h;
        m.horizontalDimension = width;
        m.verticalBehavior = v;
        m.verticalDimension = height;
        m.measureStrategy = strategy;
        measurer.measure(widget, m);
        return m.measuredWidth + " " + m.measuredHeight + " " + m.measuredBaseline + " " + m.measuredHasBaseline + " " + m.measuredNeedsSolverPass;
    }

    @Test
    public void measuresEachBehaviourAndTheBaseline() {
        assertEquals("0 0 0 true false", measure(MATCH, 0, MATCH, 0));
        baseline = -1;
        // A baseline of -1 reports no baseline unless the widget itself says it has one.
        assertEquals("10 10 -1 false false", measure(FIXED, 10, FIXED, 10));
        widget.setHasBaseline(true);
        assertEquals("10 10 -1 true false", measure(FIXED, 10, FIXED, 10));
        baseline = 20;
        widget.setBaselineDistance(20);
        assertEquals("80 30 20 true false", measure(FIXED, 80, FIXED, 30));
        // Match parent: the parent less its padding and both anchor margins.
        measurer.horizontalPadding = 10;
        widget.mLeft.mMargin = 16;
        widget.mRight.mMargin = 8;
        measurer.paddingTop = 4;
        measurer.paddingBottom = 6;
        // 500 − 10 − 16 − 8 = 466 across and 400 − 4 − 6 = 390 down; measuring against the parent
        // also asks for a solver pass.
        assertEquals("466 390 20 true true", measure(DimensionBehaviour.MATCH_PARENT, 0, DimensionBehaviour.MATCH_PARENT, 0));

        // A ratio gives one side from the other; without, the widget's width is tried.
        widget.mDimensionRatio = 3f;
        // With a ratio of 3, a fixed height of 40 gives a width of 120, and a fixed width of 100
        // gives a height of 100 / 3 = 33 after integer division.
        assertEquals("120 40 20 true true", measure(MATCH, 0, FIXED, 40));
        assertEquals("100 33 20 true true", measure(FIXED, 100, MATCH, 0));
        widget.mDimensionRatio = 0f;
        widget.setWidth(150);
        strategy = BasicMeasure.Measure.TRY_GIVEN_DIMENSIONS;
        // The width comes from the widget's 150, and the height wraps the view's 30.
        assertEquals("150 30 20 true true", measure(MATCH, 0, WRAP, 0));

        // Min (80 to 100), then max, which wins.
        widget.mMatchConstraintMinWidth = 100;
        widget.mMatchConstraintMaxWidth = 90;
        widget.mMatchConstraintMaxHeight = 25;
        // The wrapped width of 80 is raised to the minimum 100 and then cut to the maximum 90; the
        // wrapped height of 30 is cut to 25.
        assertEquals("90 25 20 true true", measure(WRAP, 0, WRAP, 0));
        widget.setVisibility(View.GONE);
        // A gone widget measures as zero with no baseline, whatever its behaviours.
        assertEquals("0 0 0 false false", measure(FIXED, 10, FIXED, 10));
    }

    private SparseArray<Object> loadConstraintSet(int setId) throws Exception {
        XmlResourceParser parser = context.getResources().getXml(R.xml.constraint_set_example);
        // Skips ahead to the start tag whose android:id equals setId, so the loader begins at the
        // chosen set.
        while (!(parser.next() == XmlPullParser.START_TAG
                && parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0) == setId)) {
        }
        SparseArray<Object> sets = new SparseArray<>();
        // The loader fills sets, keyed by set id.
        new PlatformChannelHandler(15, sets, null).loadConstraintSet(context, parser);
        return sets;
    }

    @Test
    public void loadsConstraintSetsByViewId() throws Exception {
        // Each constraint entry is keyed by view id and groups the attributes read for that view.
        HashMap<Integer, ConstraintEntry> constraints = ((ConstraintSetData) loadConstraintSet(R.id.example_set).get(R.id.example_set)).constraints;
        ConstraintEntry title = constraints.get(R.id.example_title);
        assertTrue(constraints.get(R.id.example_guide).layout.isGuideline);
        assertEquals(1, constraints.get(R.id.example_barrier).layout.helperType);
        // An alpha of 0.5, a rotation of 15 and a layout width of 120 come back from the title's
        // property, transform and layout groups.
        assertEquals("0.5 15.0 120.0", title.propertySet.values.get(android.R.attr.alpha).getFloat() + " "
                + title.transform.values.get(android.R.attr.rotation).getFloat() + " "
                + TypedValue.complexToFloat(title.layout.values.get(android.R.attr.layout_width).data));
        assertTrue(title.layout.values.containsKey(androidx.constraintlayout.widget.R.attr.layout_constraintTop_toTopOf));
        assertEquals(0xFF00897B, title.customAttributes.get("TextColor").getColorValue());
        // A set whose XML breaks the expected structure fails with a parser error naming the
        // Constraint element.
        String error = assertThrows(RuntimeException.class, () -> loadConstraintSet(R.id.example_broken_set)).getMessage();
        assertTrue(error, error.startsWith("XML parser error must be within a Constraint"));
    }

    @Test
    public void viewHelpersAndCallbacks() {
        View row = LayoutInflater.from(context).inflate(R.layout.abc_search_dropdown_item_icons_2line, null);
        ItemViewHolder holder = new ItemViewHolder(row);
        // The holder finds its child views by id when it is constructed.
        assertSame(row.findViewById(R.id.edit_query), holder.editQueryIcon);
        TextView text = new TextView(context);
        text.setHorizontallyScrolling(true);
        // An empty anonymous subclass relies on the interface's default method to read the
        // scrolling flag.
        assertTrue(new TextViewScrollState() { }.isHorizontallyScrolling(text));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        int[] runs = {0};
        // The listener runs its action on the first draw only; the idle lets any posted work
        // finish before the second draw.
        view.getViewTreeObserver().addOnDrawListener(new OneShotDrawListener(view, () -> runs[0]++));
        view.getViewTreeObserver().dispatchOnDraw();
        AppHarness.idle();
        view.getViewTreeObserver().dispatchOnDraw();
        assertEquals(1, runs[0]);

        // A scroll view takes vertical nested scrolls; this one half of each pre-scroll.
        ScrollView parent = new ScrollView(context) {
            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // Consumes half of each vertical pre-scroll, so 40 becomes 20.
                consumed[1] = dy / 2;
            }
        };
        parent.addView(view = new View(context));
        // A ScrollView parent accepts vertical nested scrolling.
        assertTrue(ViewParentCompat.startNestedScroll(parent, view, view, View.SCROLL_AXIS_VERTICAL));
        int[] consumed = new int[2];
        ViewParentCompat.nestedPreScroll(parent, view, 0, 40, consumed);
        assertArrayEquals(new int[] {0, 20}, consumed);

        WindowTracker tracker = new WindowTracker(activity);
        WindowManagerDelegate windows = new WindowManagerDelegate(activity.getWindowManager(), tracker);
        // Views added through the delegate become children of the tracker, and immediate removal
        // takes them out again.
        windows.addView(view = new View(activity), new WindowManager.LayoutParams());
        assertSame(tracker, view.getParent());
        windows.removeViewImmediate(view);
        assertEquals(0, tracker.getChildCount());

        // On this SDK, the version helper picks ModernPlatformImpl.
        assertTrue(AndroidVersionHelper.platformImpl instanceof ModernPlatformImpl);

        PlayCoreConfig callback = new PlayCoreConfig(4, null);
        PlatformChannelHandler fonts = new PlatformChannelHandler(12, new Handler(Looper.getMainLooper()), callback);
        // The failure code 3 reaches the callback only after the main looper runs, because the
        // handler posts it.
        fonts.onFontRetrieved(new FontResult(null, 3));
        assertNull(callback.value);
        AppHarness.idle();
        assertEquals(3, callback.value);
        // A successful result delivers the typeface itself.
        fonts.onFontRetrieved(new FontResult(Typeface.MONOSPACE, 0));
        AppHarness.idle();
        assertSame(Typeface.MONOSPACE, callback.value);

        PlatformChannelHandler describer = new PlatformChannelHandler(new Sample());
        // Fields appear in the order they were added, after the simple class name.
        describer.addField(1, "a");
        describer.addField(2, "b");
        assertEquals("Sample{a=1, b=2}", describer.toString());
    }

    static final class Sample implements Describable {
    }

    /**
     * The colour filter expected for tints applied in SRC_IN mode.
     */
    private static PorterDuffColorFilter srcIn(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private Drawable drawable(int id) {
        return manager.getDrawable(context, id);
    }

    private Object layerFilter(int drawableId, int layerId) {
        // Reads the colour filter on one layer of a layered drawable.
        return ((LayerDrawable) drawable(drawableId)).findDrawableByLayerId(layerId).getColorFilter();
    }

    @Test
    public void loadsTintsAndCachesDrawables() {
        // Tint lists, each put before the smallest key: 14 outgrow the 13 first slots.
        for (int id = 20; id > 6; id--) {
            // Ids go in from 20 down to 7, so each new key is smaller than every key before it.
            manager.addColorStateListToCache(context, id, ColorStateList.valueOf(ACTIVATED));
        }
        IntKeyArray tints = (IntKeyArray) manager.colorStateListCache.get(context);
        assertEquals(29, tints.keys.length);
        // The keys stay sorted, with 7 first and 20 in slot 13, in an array grown to 29.
        assertEquals("7 20", tints.keys[0] + " " + tints.keys[13]);
        tints.values[0] = IntArrayMarkers.DELETED;
        // Key 6 sorts before 7, whose slot is marked deleted, so it takes that slot and the size
        // stays 14.
        manager.addColorStateListToCache(context, 6, null);
        assertEquals("6 14", tints.keys[0] + " " + tints.size);

        assertTrue(drawable(R.drawable.abc_vector_test) instanceof VectorDrawable);
        assertEquals(srcIn(NORMAL), layerFilter(R.drawable.abc_seekbar_track_material, android.R.id.background));
        // colorControlNormal at the disabled alpha (0.26).
        assertEquals(srcIn(0x42757575), layerFilter(R.drawable.abc_ratingbar_material, android.R.id.background));

        assertEquals(srcIn(NORMAL), drawable(R.drawable.abc_textfield_default_mtrl_alpha).getColorFilter());
        assertEquals(srcIn(ACTIVATED), drawable(R.drawable.abc_cab_background_top_mtrl_alpha).getColorFilter());
        // This background is tinted with the theme's colorBackground in MULTIPLY mode.
        assertEquals(new PorterDuffColorFilter(ThemeColors.getThemeColor(context, android.R.attr.colorBackground), PorterDuff.Mode.MULTIPLY),
                drawable(R.drawable.abc_cab_background_internal_bg).getColorFilter());
        assertEquals(41, drawable(R.drawable.abc_list_divider_mtrl_alpha).getAlpha());
        assertEquals(2, ((LayerDrawable) drawable(R.drawable.abc_cab_background_top_material)).getNumberOfLayers());
        // Only one of the drawables loaded so far is kept in the per-context drawable cache.
        assertEquals(1, ((LongKeyArray) manager.drawableCache.get(context)).size);

        // The switch thumb takes its tint list in MULTIPLY mode (MODULATE in its state).
        Drawable thumb = drawable(R.drawable.abc_switch_thumb_material);
        assertNull(thumb.getColorFilter());
        assertEquals(BlendMode.MODULATE, ReflectionHelpers.getField(thumb.getConstantState(), "mBlendMode"));
        ColorStateList tint = manager.getTintList(context, R.drawable.abc_switch_thumb_material);
        assertEquals(ACTIVATED, tint.getColorForState(new int[] {android.R.attr.state_checked}, 0));
        // The tint list is cached, so a second lookup returns the same object.
        assertSame(tint, manager.getTintList(context, R.drawable.abc_switch_thumb_material));
        // Colour filters are cached by colour and mode, so equal requests share one instance.
        assertSame(DrawableManager.getPorterDuffColorFilter(ACTIVATED, PorterDuff.Mode.SRC_IN),
                DrawableManager.getPorterDuffColorFilter(ACTIVATED, PorterDuff.Mode.SRC_IN));
    }
}
