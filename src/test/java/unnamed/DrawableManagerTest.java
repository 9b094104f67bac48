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
    private static final PorterDuff.Mode SRC_IN = PorterDuff.Mode.SRC_IN;

    private final Context context = RuntimeEnvironment.getApplication();
    private final DrawableManager manager = new DrawableManager();

    @Before
    public void setUp() {
        context.setTheme(R.style.AppTheme);
        manager.delegate = new ActivityBinding();
    }

    private ColorFilter filterOf(int resId) {
        return manager.getDrawable(context, resId).getColorFilter();
    }

    private static ColorFilter layer(Drawable drawable, int id) {
        return ((LayerDrawable) drawable).findDrawableByLayerId(id).getColorFilter();
    }

    private int themeColor(int attr) {
        return ThemeColors.getThemeColor(context, attr);
    }

    @Test
    public void loadsAndTintsEachSpecialCasedDrawable() {
        assertTrue(manager.getDrawable(context, R.drawable.abc_vector_test) instanceof VectorDrawable);

        Drawable seekBar = manager.getDrawable(context, R.drawable.abc_seekbar_track_material);
        assertEquals(new PorterDuffColorFilter(NORMAL, SRC_IN), layer(seekBar, android.R.id.background));
        assertEquals(new PorterDuffColorFilter(ACTIVATED, SRC_IN), layer(seekBar, android.R.id.progress));
        for (int id : new int[]{R.drawable.abc_ratingbar_material, R.drawable.abc_ratingbar_indicator_material, R.drawable.abc_ratingbar_small_material}) {
            Drawable ratingBar = manager.getDrawable(context, id);
            // The background is colorControlNormal at the theme's disabled alpha (0.26).
            assertEquals(new PorterDuffColorFilter(0x42757575, SRC_IN), layer(ratingBar, android.R.id.background));
            assertEquals(new PorterDuffColorFilter(ACTIVATED, SRC_IN), layer(ratingBar, android.R.id.progress));
        }

        assertEquals(new PorterDuffColorFilter(NORMAL, SRC_IN), filterOf(R.drawable.abc_textfield_default_mtrl_alpha));
        assertEquals(new PorterDuffColorFilter(ACTIVATED, SRC_IN), filterOf(R.drawable.abc_cab_background_top_mtrl_alpha));
        int background = themeColor(android.R.attr.colorBackground);
        assertEquals(new PorterDuffColorFilter(background, PorterDuff.Mode.MULTIPLY), filterOf(R.drawable.abc_cab_background_internal_bg));
        Drawable divider = manager.getDrawable(context, R.drawable.abc_list_divider_mtrl_alpha);
        assertEquals(new PorterDuffColorFilter(themeColor(android.R.attr.colorForeground), SRC_IN), divider.getColorFilter());
        assertEquals(41, divider.getAlpha());

        // The action bar background is assembled from two layers, and its constant state is cached.
        assertEquals(2, ((LayerDrawable) manager.getDrawable(context, R.drawable.abc_cab_background_top_material)).getNumberOfLayers());
        assertEquals(1, ((LongKeyArray) manager.drawableCache.get(context)).size);
    }

    @Test
    public void switchThumbTakesItsTintListInMultiplyModeAndTintsAreCached() throws Exception {
        Drawable thumb = manager.getDrawable(context, R.drawable.abc_switch_thumb_material);
        assertNull(thumb.getColorFilter());
        ColorStateList tint = manager.getTintList(context, R.drawable.abc_switch_thumb_material);
        assertEquals(ACTIVATED, tint.getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(NORMAL, tint.getDefaultColor());
        assertSame(tint, manager.getTintList(context, R.drawable.abc_switch_thumb_material));
        // The shape's state has no public getters; PorterDuff's MULTIPLY is kept as MODULATE.
        Object state = thumb.getConstantState();
        Field mode = state.getClass().getDeclaredField("mBlendMode");
        mode.setAccessible(true);
        assertEquals(BlendMode.MODULATE, mode.get(state));

        PorterDuffColorFilter filter = DrawableManager.getPorterDuffColorFilter(ACTIVATED, SRC_IN);
        assertSame(filter, DrawableManager.getPorterDuffColorFilter(ACTIVATED, SRC_IN));
    }

    @Test
    public void tintListCacheGrowsSortedAndReusesDeletedSlots() {
        ColorStateList list = ColorStateList.valueOf(ACTIVATED);
        for (int id = 20; id > 6; id--) {
            manager.addColorStateListToCache(context, id, list);
        }
        IntKeyArray cache = (IntKeyArray) manager.colorStateListCache.get(context);
        assertEquals(29, cache.keys.length);
        assertEquals(7, cache.keys[0]);
        assertEquals(20, cache.keys[13]);

        cache.values[0] = IntArrayMarkers.DELETED;
        manager.addColorStateListToCache(context, 6, list);
        assertEquals(14, cache.size);
        assertEquals(6, cache.keys[0]);
    }

    @Test
    public void drawableCacheGrowsCompactsAndReusesDeletedSlots() {
        LongKeyArray cache = new LongKeyArray();
        cache.keys = new long[14];
        cache.values = new Object[14];
        for (long key = 28; key > 0; key -= 2) {
            cache.put(key, key);
        }
        cache.values[1] = LongArrayMarkers.DELETED;
        cache.put(3, 3L);
        assertEquals(3, cache.keys[1]);

        // Full with deleted slots: compacted instead of grown.
        cache.values[2] = LongArrayMarkers.DELETED;
        cache.values[3] = LongArrayMarkers.DELETED;
        cache.garbage = true;
        cache.put(29, 29L);
        assertFalse(cache.garbage);
        assertEquals(13, cache.size);
        assertArrayEquals(new long[]{2, 3, 10}, Arrays.copyOf(cache.keys, 3));

        cache.put(30, 30L);
        cache.put(31, 31L);
        assertEquals(30, cache.keys.length);
        assertEquals(31L, cache.values[14]);
    }
}
