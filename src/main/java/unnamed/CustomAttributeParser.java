package unnamed;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintAttribute;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public final class CustomAttributeParser {
    private CustomAttributeParser() {
    }

    /** Reads a CustomAttribute tag into the map under its attribute name. */
    public static void parse(Context context, XmlPullParser parser, HashMap<String, ConstraintAttribute> custom) {
        ConstraintAttribute.parse(context, parser, custom);
    }
}
