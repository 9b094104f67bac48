// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class CustomAttributeParser {
    public static void parse(android.content.Context context, org.xmlpull.v1.XmlPullParser parser, java.util.HashMap<String, Object> attributes) { throw new UnsupportedOperationException(); }
}
