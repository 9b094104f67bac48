/*
 * Checks that clicking an AccessibilityClickableSpan performs its action id on the host node,
 * passing the span id 7 in the action's bundle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Pair;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityClickableSpanTest {
    @Test
    public void clickPerformsTheSpanActionOnTheNode() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        // onClick is given a null view, so the action must come from the span's own node host and
        // not from a clicked widget.
        new AccessibilityClickableSpan(7, new NodeHost(node), 0x7f0a0042).onClick(null);
        Pair<Integer, Bundle> action = shadowOf(node).getPerformedActionsWithArgs().get(0);
        assertEquals(0x7f0a0042, (int) action.first);
        assertEquals(7, action.second.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
    }
}
