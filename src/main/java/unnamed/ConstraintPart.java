/*
 * Keeps a TypedValue for each attribute the XML sets, keyed by the attribute's resource id rather
 * than by its styleable index.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.HashMap;

/** One group of a constraint's attributes (layout, property set, motion or transform), kept by attribute id. */
public final class ConstraintPart {
    public final int[] styleable;
    public final HashMap<Integer, TypedValue> values = new HashMap<>();
    public int helperType;
    public boolean isGuideline;

    public ConstraintPart(int[] styleable) {
        this.styleable = styleable;
    }

    public void fillFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, styleable);
        // Only attributes present in the set are visited: getIndex maps position i to a styleable
        // index, and styleable turns that index into the attribute id.
        for (int i = 0; i < a.getIndexCount(); i++) {
            int index = a.getIndex(i);
            TypedValue value = new TypedValue();
            a.getValue(index, value);
            values.put(styleable[index], value);
        }
        // Recycling returns the TypedArray to the pool, so it must not be read afterwards.
        a.recycle();
    }
}
