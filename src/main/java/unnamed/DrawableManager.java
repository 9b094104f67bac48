/*
 * Supplies drawables by resource id and tints them according to their id and the current theme.
 * loadDrawable first runs a one-time vector check, then tries the per-context cache of weakly held
 * constant states, then a fallback loader, and finally tinting. Tint lists live in per-context
 * arrays of ints sorted by resource id, and these arrays are filled from the delegate when a
 * lookup misses. Color filters are shared through a small static cache keyed by color and mode.
 * Both per-context caches are WeakHashMaps, so a context that is no longer referenced elsewhere
 * does not keep its entries alive.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;

import com.brinerex.app.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.WeakHashMap;

/**
 * Loads and tints drawables, caching constant states and tint lists per context.
 */
public final class DrawableManager {

    public static final PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    /**
     * Created lazily; getInstance is synchronized on the class, so concurrent first calls still
     * create only one instance.
     */
    public static DrawableManager instance;
    /**
     * Static filter cache, created with the argument 6 and shared by every caller of
     * getPorterDuffColorFilter.
     */
    public static final ColorFilterCache colorCache = new ColorFilterCache(6);
    /**
     * Reused across getCachedDrawable calls instead of allocating a new TypedValue for every
     * lookup.
     */
    public TypedValue tmpTypedValue;
    /**
     * When null, tintDrawable skips the layered action bar background, the delegate's tint lists
     * and all id-based tinting.
     */
    public ActivityBinding delegate;
    /**
     * Set once the vector-drawable check in loadDrawable has passed, and cleared again if the
     * check fails.
     */
    public boolean hasCheckedVector;
    /**
     * Maps each context to a long-keyed array of weak references to constant states, keyed by the
     * resolved asset cookie and data.
     */
    public final WeakHashMap drawableCache = new WeakHashMap(0);
    /**
     * Created on the first insert; maps each context to an int-keyed array of tint lists ordered
     * by resource id.
     */
    public WeakHashMap colorStateListCache;

    public static synchronized DrawableManager getInstance() {
        if (instance == null) instance = new DrawableManager();
        return instance;
    }

    public static synchronized PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode tint) {
        ColorFilterCache cache = colorCache;
        // Folds the mode and the color into one int key; for example, color 0 contributes (31 + 0)
        // * 31 = 961, to which the mode's hash is added.
        int hash = tint.hashCode() + ((31 + color) * 31);
        PorterDuffColorFilter colorFilter = (PorterDuffColorFilter) cache.get(hash);
        // On a miss the filter is built and stored, so later calls with the same color and mode
        // return the same instance.
        if (colorFilter == null) {
            colorFilter = new PorterDuffColorFilter(color, tint);
            cache.put(hash, colorFilter);
        }
        return colorFilter;
    }

    /**
     * Keeps the keys sorted through three paths: an existing key is overwritten, a deleted slot at
     * the insertion point is reused, and otherwise the tail is shifted to make room; ids above the
     * current maximum go straight to the append path.
     */
    public final void addColorStateListToCache(Context context, int resId, ColorStateList cl) {
        if (colorStateListCache == null) colorStateListCache = new WeakHashMap();
        IntKeyArray stateListCache = (IntKeyArray) colorStateListCache.get(context);
        if (stateListCache == null) {
            stateListCache = new IntKeyArray();
            // Initial capacity for ten entries.
            stateListCache.keys = new int[13];
            stateListCache.values = new Object[13];
            colorStateListCache.put(context, stateListCache);
        }
        int size = stateListCache.size;
        // An empty array, or an id greater than the last key, skips the search and is appended at
        // the end.
        if (size != 0 && resId <= stateListCache.keys[size - 1]) {
            // Keys are kept sorted, so the entry goes in place.
            int index = ArraySearch.searchInts(size, resId, stateListCache.keys);
            if (index >= 0) {
                stateListCache.values[index] = cl;
                return;
            }
            // For example, a search result of -3 gives insertion point 2.
            index = ~index;
            // A deleted marker at the insertion point can be overwritten in place, because the
            // sorted order still holds without any shifting.
            if (index < stateListCache.size && stateListCache.values[index] == IntArrayMarkers.DELETED) {
                stateListCache.keys[index] = resId;
                stateListCache.values[index] = cl;
                return;
            }
            if (stateListCache.size >= stateListCache.keys.length) {
                // Growth works in bytes: (size + 1) * 4 is rounded up to the first 2^bits - 12
                // that is at least as large, then divided by 4; size 13 gives 56, which rounds to
                // 116, so the arrays get 29 slots.
                int capacity = (stateListCache.size + 1) * 4;
                for (int bits = 4; bits < 32; bits++) {
                    int ideal = (1 << bits) - 12;
                    if (capacity <= ideal) {
                        capacity = ideal;
                        break;
                    }
                }
                stateListCache.keys = Arrays.copyOf(stateListCache.keys, capacity / 4);
                stateListCache.values = Arrays.copyOf(stateListCache.values, capacity / 4);
            }
            // Shifts every entry from index onward one slot to the right, so the new key lands at
            // index and the order holds; at the end of the array nothing needs to move.
            if (stateListCache.size - index != 0) {
                int[] keys = stateListCache.keys;
                ArrayCopy.copyInts(index + 1, index, stateListCache.size, keys, keys);
                Object[] values = stateListCache.values;
                ArrayCopy.copyObjects(values, values, index + 1, index, stateListCache.size);
            }
            stateListCache.keys[index] = resId;
            stateListCache.values[index] = cl;
            stateListCache.size++;
            return;
        }
        // Appends after the largest key.
        if (size >= stateListCache.keys.length) {
            // Uses the same growth rule as the insert path; for example, a full array of 29 gives
            // 120 bytes, which rounds up to 244, so the arrays get 61 slots.
            int capacity = (size + 1) * 4;
            for (int bits = 4; bits < 32; bits++) {
                int ideal = (1 << bits) - 12;
                if (capacity <= ideal) {
                    capacity = ideal;
                    break;
                }
            }
            stateListCache.keys = Arrays.copyOf(stateListCache.keys, capacity / 4);
            stateListCache.values = Arrays.copyOf(stateListCache.values, capacity / 4);
        }
        stateListCache.keys[size] = resId;
        stateListCache.values[size] = cl;
        stateListCache.size = size + 1;
    }

    /**
     * Builds the key from the resolved value and uses a live cached constant state when one
     * exists. On a miss, it builds only the layered action bar background, and only when a
     * delegate is set. It caches that drawable's constant state weakly and returns null for every
     * other uncached id.
     */
    public final Drawable getCachedDrawable(Context context, int resId) {
        if (tmpTypedValue == null) tmpTypedValue = new TypedValue();
        TypedValue typedValue = tmpTypedValue;
        context.getResources().getValue(resId, typedValue, true);
        // Shifts the asset cookie into the high 32 bits and ORs in the value's data to form the
        // key, so the cache follows the resolved resource value rather than the raw resId.
        long key = (((long) typedValue.assetCookie) << 32) | ((long) typedValue.data);
        int changingConfigurations = typedValue.changingConfigurations;

        Drawable dr;
        synchronized (this) {
            LongKeyArray drawableCaches = (LongKeyArray) drawableCache.get(context);
            dr = null;
            if (drawableCaches != null) {
                int index = ArraySearch.searchLongs(drawableCaches.keys, drawableCaches.size, key);
                // A missing key and a deleted marker both count as no entry.
                Object value = index < 0 || drawableCaches.values[index] == LongArrayMarkers.DELETED ? null : drawableCaches.values[index];
                WeakReference wr = (WeakReference) value;
                if (wr != null) {
                    Drawable.ConstantState cs = (Drawable.ConstantState) wr.get();
                    // Each hit yields a fresh drawable from the shared constant state, so two
                    // callers never receive the same Drawable object.
                    if (cs != null) dr = cs.newDrawable(context.getResources());
                    else {
                        // The constant state was collected: mark the entry deleted.
                        int staleIndex = ArraySearch.searchLongs(drawableCaches.keys, drawableCaches.size, key);
                        if (staleIndex >= 0 && drawableCaches.values[staleIndex] != LongArrayMarkers.DELETED) {
                            drawableCaches.values[staleIndex] = LongArrayMarkers.DELETED;
                            drawableCaches.garbage = true;
                        }
                    }
                }
            }
        }

        if (dr == null) {
            // Builds the layered background from two drawables loaded through getDrawable, which
            // applies the same caching and tinting to each layer.
            if (delegate != null && resId == R.drawable.abc_cab_background_top_material) {
                dr = new LayerDrawable(new Drawable[]{
                        getDrawable(context, R.drawable.abc_cab_background_internal_bg),
                        getDrawable(context, R.drawable.abc_cab_background_top_mtrl_alpha),
                });
            }
            if (dr != null) {
                dr.setChangingConfigurations(changingConfigurations);
                Drawable.ConstantState cs;
                synchronized (this) {
                    cs = dr.getConstantState();
                    // A drawable without a constant state is returned but not cached, so it is
                    // rebuilt on every call.
                    if (cs != null) {
                        LongKeyArray drawableCaches = (LongKeyArray) drawableCache.get(context);
                        if (drawableCaches == null) {
                            drawableCaches = new LongKeyArray();
                            // Initial capacity for ten entries.
                            drawableCaches.keys = new long[14];
                            drawableCaches.values = new Object[14];
                            drawableCache.put(context, drawableCaches);
                        }
                        // Stored behind a WeakReference, so the cache alone does not keep the
                        // constant state alive; later lookups then find it cleared and mark the
                        // entry deleted.
                        drawableCaches.put(key, new WeakReference(cs));
                    }
                }
            }
        }
        return dr;
    }

    /**
     * Both this method and loadDrawable lock the manager, and because Java monitors are reentrant,
     * the nested calls from the vector check and from layered drawables do not block.
     */
    public final synchronized Drawable getDrawable(Context context, int resId) {
        return loadDrawable(context, resId);
    }

    /**
     * Order matters here: the vector check runs first, then the cache, then the fallback loader
     * only on a miss, and tinting runs last on whichever drawable was found. A null result skips
     * tinting.
     */
    public final synchronized Drawable loadDrawable(Context context, int resId) {
        if (!hasCheckedVector) {
            // Set before the test load, so the nested getDrawable call skips this block instead of
            // recursing forever.
            hasCheckedVector = true;
            Drawable dr = getDrawable(context, R.drawable.abc_vector_test);
            // The test drawable must be exactly a platform VectorDrawable; a null result or any
            // other class fails the check.
            if (dr == null || !"android.graphics.drawable.VectorDrawable".equals(dr.getClass().getName())) {
                // Reset so the check runs again on the next call.
                hasCheckedVector = false;
                throw new IllegalStateException("This app has been built with an incorrect configuration. Please configure your build for VectorDrawableCompat.");
            }
        }
        Drawable drawable = getCachedDrawable(context, resId);
        if (drawable == null) drawable = ResourceDrawables.loadFallback(context, resId);
        if (drawable != null) drawable = tintDrawable(context, resId, drawable);
        return drawable;
    }

    /**
     * Checks the context's cached tint list first, then asks the delegate and caches a non-null
     * answer; it returns null when neither has one.
     */
    public final synchronized ColorStateList getTintList(Context context, int resId) {
        WeakHashMap cache = colorStateListCache;
        IntKeyArray stateListCaches;
        ColorStateList tint = null;
        if (cache != null && (stateListCaches = (IntKeyArray) cache.get(context)) != null) {
            int index = ArraySearch.searchInts(stateListCaches.size, resId, stateListCaches.keys);
            Object value = index < 0 || stateListCaches.values[index] == IntArrayMarkers.DELETED ? null : stateListCaches.values[index];
            tint = (ColorStateList) value;
        }
        if (tint == null) {
            ActivityBinding delegate = this.delegate;
            if (delegate != null) tint = delegate.getTintList(context, resId);
            // Null answers are not cached, so the delegate is asked again on every call for such
            // an id.
            if (tint != null) addColorStateListToCache(context, resId, tint);
        }
        return tint;
    }

    /**
     * A tint list takes priority: the drawable is mutated where allowed and then tinted, and only
     * the switch thumb switches to multiply mode. Without a tint list, seek and rating bar layers
     * get per-layer theme colors. Other ids in the delegate's sets get a shared color filter taken
     * from a theme attribute.
     */
    public final Drawable tintDrawable(Context context, int resId, Drawable drawable) {
        ColorStateList tintList = getTintList(context, resId);
        if (tintList != null) {
            // Mutating first keeps the tint from reaching other drawables that share the same
            // constant state.
            if (DrawableMutation.canMutate(drawable)) {
                drawable = drawable.mutate();
            }

            TintCompat.setTintList(drawable, tintList);

            PorterDuff.Mode mode = null;
            ActivityBinding delegate = this.delegate;
            if (delegate != null && resId == R.drawable.abc_switch_thumb_material) mode = PorterDuff.Mode.MULTIPLY;
            if (mode != null) TintCompat.setTintMode(drawable, mode);

            return drawable;
        }

        ActivityBinding delegate = this.delegate;
        if (delegate != null) {
            if (resId == R.drawable.abc_seekbar_track_material) {
                // The cast requires the seek bar track to be a LayerDrawable. The background and
                // secondary-progress layers take the normal control color, and the progress layer
                // takes the activated color.
                LayerDrawable ld = (LayerDrawable) drawable;
                ActivityBinding.setTint(ld.findDrawableByLayerId(android.R.id.background), ThemeColors.getThemeColor(context, R.attr.colorControlNormal), TintModes.DEFAULT);
                ActivityBinding.setTint(ld.findDrawableByLayerId(android.R.id.secondaryProgress), ThemeColors.getThemeColor(context, R.attr.colorControlNormal), TintModes.DEFAULT);
                ActivityBinding.setTint(ld.findDrawableByLayerId(android.R.id.progress), ThemeColors.getThemeColor(context, R.attr.colorControlActivated), TintModes.DEFAULT);
                return drawable;
            }
            if (resId == R.drawable.abc_ratingbar_material || resId == R.drawable.abc_ratingbar_indicator_material || resId == R.drawable.abc_ratingbar_small_material) {
                LayerDrawable ld = (LayerDrawable) drawable;
                // Unlike the other layers, the rating bar background reads its color through
                // getThemeColorValue instead of getThemeColor.
                ActivityBinding.setTint(ld.findDrawableByLayerId(android.R.id.background), ThemeColors.getThemeColorValue(context, R.attr.colorControlNormal), TintModes.DEFAULT);
                ActivityBinding.setTint(ld.findDrawableByLayerId(android.R.id.secondaryProgress), ThemeColors.getThemeColor(context, R.attr.colorControlActivated), TintModes.DEFAULT);
                ActivityBinding.setTint(ld.findDrawableByLayerId(android.R.id.progress), ThemeColors.getThemeColor(context, R.attr.colorControlActivated), TintModes.DEFAULT);
                return drawable;
            }
        }

        ActivityBinding delegate1 = this.delegate;
        if (delegate1 != null) {
            int attr;
            PorterDuff.Mode attrMode = TintModes.DEFAULT;
            boolean colorAttrSet = true;
            int alpha = -1;
            // The delegate's id arrays are checked in the order normal, activated, multiply, and
            // the first match sets the attribute and mode.
            if (ActivityBinding.contains((int[]) delegate1.normalIds, resId)) {
                attr = R.attr.colorControlNormal;
            } else if (ActivityBinding.contains((int[]) delegate1.activatedIds, resId)) {
                attr = R.attr.colorControlActivated;
            } else if (ActivityBinding.contains((int[]) delegate1.multiplyIds, resId)) {
                attr = android.R.attr.colorBackground;
                attrMode = PorterDuff.Mode.MULTIPLY;
            } else if (resId == R.drawable.abc_list_divider_mtrl_alpha) {
                attr = android.R.attr.colorForeground;
                attrMode = TintModes.DEFAULT;
                // Rounds to 41 on the 0–255 alpha scale.
                alpha = Math.round(40.8F);             // 16% of 255
            } else if (resId == R.drawable.abc_dialog_material_background) {
                attr = android.R.attr.colorBackground;
            } else {
                // An id that matches no set and no listed resource gets no filter and is returned
                // unchanged.
                attr = 0;
                colorAttrSet = false;
            }
            if (colorAttrSet) {
                Drawable target = drawable;
                // The drawable is mutated before filtering when allowed, but the original
                // reference is what gets returned.
                if (DrawableMutation.canMutate(drawable)) {
                    target = drawable.mutate();
                }
                int color = ThemeColors.getThemeColor(context, attr);
                PorterDuffColorFilter filter;
                synchronized (TintModes.class) {
                    filter = getPorterDuffColorFilter(color, attrMode);
                }
                target.setColorFilter(filter);
                // Only the list divider sets an alpha; the value -1 means the drawable's alpha is
                // left as it is.
                if (alpha != -1) {
                    target.setAlpha(alpha);
                }
            }
        }
        return drawable;
    }
}
