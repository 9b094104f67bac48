/*
 * Lays out tracked window views. Each child is measured up to this view's size and then placed by
 * the gravity and x/y offsets in its WindowManager.LayoutParams, within this view's bounds.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;

/** The fake window root: each child is a window added through WindowManagerWrapper. */
public class WindowTracker extends ViewGroup {
    private final Rect bounds = new Rect();
    private final Rect childRect = new Rect();

    public WindowTracker(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the parent's size lets each window take any size up to the available space,
        // whatever mode the parent passed.
        int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthSpec, heightSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child must carry WindowManager.LayoutParams, because other params fail this
            // cast.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) child.getLayoutParams();
            bounds.set(l, t, r, b);
            // For example, gravity TOP|LEFT with x 10, y 20 and a 100x50 child in bounds
            // 0,0,1080,1920 gives the rect 10,20,110,70.
            Gravity.apply(params.gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), bounds, params.x, params.y, childRect);
            child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
        }
    }
}
