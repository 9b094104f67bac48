/*
 * Static wrappers that forward each nested scroll and fling callback unchanged to the given
 * ViewParent, returning its result when the callback has one. The parent is passed explicitly, so
 * one helper serves any parent. In the accept and start calls, view is the parent's child that
 * contains target, the view that began the nested scroll.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

public abstract class ViewParentCompat {
    public static boolean nestedFling(ViewParent viewParent, View view, float velocityX, float velocityY, boolean consumed) {
        return viewParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public static boolean nestedPreFling(ViewParent viewParent, View view, float velocityX, float velocityY) {
        return viewParent.onNestedPreFling(view, velocityX, velocityY);
    }

    public static void nestedPreScroll(ViewParent viewParent, View view, int dx, int dy, int[] consumed) {
        viewParent.onNestedPreScroll(view, dx, dy, consumed);
    }

    public static void nestedScroll(ViewParent viewParent, View view, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        viewParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    public static void nestedScrollAccepted(ViewParent viewParent, View view, View target, int axes) {
        viewParent.onNestedScrollAccepted(view, target, axes);
    }

    public static boolean startNestedScroll(ViewParent viewParent, View view, View target, int axes) {
        return viewParent.onStartNestedScroll(view, target, axes);
    }

    public static void stopNestedScroll(ViewParent viewParent, View view) {
        viewParent.onStopNestedScroll(view);
    }
}
