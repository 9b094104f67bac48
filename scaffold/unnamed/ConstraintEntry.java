// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class ConstraintEntry {
    public int viewId;
    public final Part layout = new Part(), propertySet = new Part(), motion = new Part(), transform = new Part();
    public final java.util.HashMap<String, Object> customAttributes = new java.util.HashMap<>();
    public static final class Part {
        public int helperType; public boolean isGuideline;
        public void fillFromAttributes(android.content.Context context, android.util.AttributeSet attrs) { throw new UnsupportedOperationException(); }
    }
}
