/*
 * Groups one view's constraints: its id, which stays -1 until read from XML, four attribute parts
 * each bound to its styleable array, and custom attributes keyed by name.
 */
package unnamed;

import androidx.constraintlayout.widget.ConstraintAttribute;
import androidx.constraintlayout.widget.R;

import java.util.HashMap;

/** The constraints of one view. */
public final class ConstraintEntry {
    public int viewId = -1;
    public final ConstraintPart layout = new ConstraintPart(R.styleable.Layout);
    public final ConstraintPart propertySet = new ConstraintPart(R.styleable.PropertySet);
    public final ConstraintPart motion = new ConstraintPart(R.styleable.Motion);
    public final ConstraintPart transform = new ConstraintPart(R.styleable.Transform);
    public final HashMap<String, ConstraintAttribute> customAttributes = new HashMap<>();
}
