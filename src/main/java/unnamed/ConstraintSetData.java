package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.R;

import java.util.HashMap;

/** A constraint set read from XML: one entry per view id. */
public final class ConstraintSetData {
    public final HashMap<Integer, ConstraintEntry> constraints = new HashMap<>();

    /** Reads a Constraint, Guideline or Barrier tag: its view id, and each part's attributes. */
    public static ConstraintEntry createConstraint(Context context, AttributeSet attrs) {
        ConstraintEntry entry = new ConstraintEntry();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Constraint);
        entry.viewId = a.getResourceId(R.styleable.Constraint_android_id, -1);
        a.recycle();
        entry.layout.fillFromAttributes(context, attrs);
        entry.propertySet.fillFromAttributes(context, attrs);
        entry.motion.fillFromAttributes(context, attrs);
        entry.transform.fillFromAttributes(context, attrs);
        return entry;
    }
}
