package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.SparseArray;
import android.util.TypedValue;

import com.brinerex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ConstraintSetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A parser at the start tag of the constraint set with the given id. */
    private XmlResourceParser parserAt(int setId) throws Exception {
        XmlResourceParser parser = context.getResources().getXml(R.xml.constraint_set_example);
        while (!(parser.next() == XmlPullParser.START_TAG && "ConstraintSet".equals(parser.getName())
                && parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0) == setId)) {
        }
        return parser;
    }

    @Test
    public void loadsTheConstraintsOfASetByViewId() throws Exception {
        SparseArray<Object> sets = new SparseArray<>();
        new PlatformChannelHandler(15, sets, null).loadConstraintSet(context, parserAt(R.id.example_set));

        ConstraintEntry title = ((ConstraintSetData) sets.get(R.id.example_set)).constraints.get(R.id.example_title);
        assertEquals(R.id.example_title, title.viewId);
        assertEquals(0.5f, title.propertySet.values.get(android.R.attr.alpha).getFloat(), 0f);
        assertEquals(15f, title.transform.values.get(android.R.attr.rotation).getFloat(), 0f);
        TypedValue width = title.layout.values.get(android.R.attr.layout_width);
        assertEquals(TypedValue.TYPE_DIMENSION, width.type);
        assertEquals(120f, TypedValue.complexToFloat(width.data), 0f);
        assertTrue(title.layout.values.containsKey(androidx.constraintlayout.widget.R.attr.layout_constraintTop_toTopOf));
        assertEquals(0xFF00897B, title.customAttributes.get("TextColor").getColorValue());
    }

    @Test
    public void refusesAChildTagOutsideAConstraint() throws Exception {
        XmlResourceParser parser = parserAt(R.id.example_broken_set);
        PlatformChannelHandler loader = new PlatformChannelHandler(15, new SparseArray<>(), null);
        RuntimeException error = assertThrows(RuntimeException.class, () -> loader.loadConstraintSet(context, parser));
        assertTrue(error.getMessage().startsWith("XML parser error must be within a Constraint"));
    }
}
