package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;

import com.brinerex.app.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableManagerTest {
    private static final int NORMAL = 0xFF757575;
    private static final int ACTIVATED = 0xFF00897B;

    private final Context context = RuntimeEnvironment.getApplication();
    private DrawableManager manager;

    @Before
    public void setUp() {
        context.setTheme(R.style.AppTheme);
        manager = new DrawableManager();
        manager.delegate = new ActivityBinding();
    }

    private static ColorFilter filter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }

    private static ColorFilter layer(Drawable drawable, int id) {
        return ((LayerDrawable) drawable).findDrawableByLayerId(id).getColorFilter();
    }

    /** A field of a shape drawable's state, which has no public getter for its tint. */
    private static Object shapeState(Drawable shape, String name) throws ReflectiveOperationException {
        Object state = shape.getConstantState();
        Field field = state.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(state);
    }

    private int themeColor(int attr) {
        return ThemeColors.getThemeColor(context, attr);
    }

    @Test
    public void loadsAndTintsEachSpecialCasedDrawable() {
        assertTrue(manager.getDrawable(context, R.drawable.abc_vector_test) instanceof VectorDrawable);

        Drawable seekBar = manager.getDrawable(context, R.drawable.abc_seekbar_track_material);
        assertEquals(filter(NORMAL, PorterDuff.Mode.SRC_IN), layer(seekBar, android.R.id.background));
        assertEquals(filter(NORMAL, PorterDuff.Mode.SRC_IN), layer(seekBar, android.R.id.secondaryProgress));
        assertEquals(filter(ACTIVATED, PorterDuff.Mode.SRC_IN), layer(seekBar, android.R.id.progress));
        for (int id : new int[]{R.drawable.abc_ratingbar_material, R.drawable.abc_ratingbar_indicator_material, R.drawable.abc_ratingbar_small_material}) {
            Drawable ratingBar = manager.getDrawable(context, id);
            // The background takes colorControlNormal at the theme's disabled alpha (0.26).
            assertEquals(filter(0x42757575, PorterDuff.Mode.SRC_IN), layer(ratingBar, android.R.id.background));
            assertEquals(filter(ACTIVATED, PorterDuff.Mode.SRC_IN), layer(ratingBar, android.R.id.progress));
        }

        assertEquals(filter(NORMAL, PorterDuff.Mode.SRC_IN), manager.getDrawable(context, R.drawable.abc_textfield_default_mtrl_alpha).getColorFilter());
        assertEquals(filter(ACTIVATED, PorterDuff.Mode.SRC_IN), manager.getDrawable(context, R.drawable.abc_cab_background_top_mtrl_alpha).getColorFilter());
        assertEquals(filter(themeColor(android.R.attr.colorBackground), PorterDuff.Mode.MULTIPLY),
                manager.getDrawable(context, R.drawable.abc_cab_background_internal_bg).getColorFilter());
        assertEquals(filter(themeColor(android.R.attr.colorBackground), PorterDuff.Mode.SRC_IN),
                manager.getDrawable(context, R.drawable.abc_dialog_material_background).getColorFilter());
        Drawable divider = manager.getDrawable(context, R.drawable.abc_list_divider_mtrl_alpha);
        assertEquals(filter(themeColor(android.R.attr.colorForeground), PorterDuff.Mode.SRC_IN), divider.getColorFilter());
        assertEquals(41, divider.getAlpha());

        // The action bar background is assembled from its two layers and its constant state is cached.
        Drawable actionBar = manager.getDrawable(context, R.drawable.abc_cab_background_top_material);
        assertEquals(2, ((LayerDrawable) actionBar).getNumberOfLayers());
        assertEquals(1, ((LongKeyArray) manager.drawableCache.get(context)).size);
        assertTrue(manager.getDrawable(context, R.drawable.abc_cab_background_top_material) instanceof LayerDrawable);
    }

    @Test
    public void switchThumbTakesItsTintListInMultiplyModeAndListsAreCached() throws Exception {
        Drawable thumb = manager.getDrawable(context, R.drawable.abc_switch_thumb_material);
        assertNull(thumb.getColorFilter());
        ColorStateList tint = manager.getTintList(context, R.drawable.abc_switch_thumb_material);
        assertEquals(ACTIVATED, tint.getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(NORMAL, tint.getDefaultColor());
        assertSame(tint, manager.getTintList(context, R.drawable.abc_switch_thumb_material));
        assertSame(tint, shapeState(thumb, "mTint"));
        // PorterDuff.Mode.MULTIPLY is stored as BlendMode.MODULATE.
        assertEquals(BlendMode.MODULATE, shapeState(thumb, "mBlendMode"));
        assertNull(manager.getTintList(context, R.drawable.abc_seekbar_track_material));

        PorterDuffColorFilter filter = DrawableManager.getPorterDuffColorFilter(ACTIVATED, PorterDuff.Mode.MULTIPLY);
        assertSame(filter, DrawableManager.getPorterDuffColorFilter(ACTIVATED, PorterDuff.Mode.MULTIPLY));
    }

    @Test
    public void tintListCacheGrowsSortedAndReusesDeletedSlots() {
        ColorStateList list = ColorStateList.valueOf(ACTIVATED);
        for (int id = 20; id > 6; id--) {
            manager.addColorStateListToCache(context, id, list);
        }
        IntKeyArray cache = (IntKeyArray) manager.colorStateListCache.get(context);
        assertEquals(14, cache.size);
        assertEquals(29, cache.keys.length);
        assertEquals(7, cache.keys[0]);
        assertEquals(20, cache.keys[13]);

        cache.values[0] = IntArrayMarkers.DELETED;
        manager.addColorStateListToCache(context, 6, list);
        assertEquals(14, cache.size);
        assertEquals(6, cache.keys[0]);
        assertSame(list, manager.getTintList(context, 6));
    }

    @Test
    public void drawableCacheGrowsAndReusesDeletedSlots() {
        LongKeyArray cache = new LongKeyArray();
        cache.keys = new long[14];
        cache.values = new Object[14];
        for (long key = 28; key > 0; key -= 2) {
            cache.put(key, "v" + key);
        }
        cache.values[1] = LongArrayMarkers.DELETED;
        cache.put(3, "v3");
        assertEquals(14, cache.size);
        assertEquals(3, cache.keys[1]);

        // A full array with deleted slots is compacted before it would grow.
        cache.values[2] = LongArrayMarkers.DELETED;
        cache.values[3] = LongArrayMarkers.DELETED;
        cache.garbage = true;
        cache.put(29, "v29");
        assertFalse(cache.garbage);
        assertEquals(13, cache.size);
        assertArrayEquals(new long[]{2, 3, 10}, Arrays.copyOf(cache.keys, 3));
        assertEquals(14, cache.keys.length);

        cache.put(30, "v30");
        cache.put(31, "v31");
        assertEquals(15, cache.size);
        assertEquals(30, cache.keys.length);
        assertEquals("v31", cache.values[14]);
    }
}
