// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class ConstraintSetData {
    public final java.util.HashMap<Integer, ConstraintEntry> constraints = new java.util.HashMap<>();
    public static ConstraintEntry createConstraint(android.content.Context context, android.util.AttributeSet attrs) { throw new UnsupportedOperationException(); }
}
