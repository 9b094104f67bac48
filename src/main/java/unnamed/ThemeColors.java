package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;

public final class ThemeColors {
    private ThemeColors() {
    }

    /** The theme's colour for attr; 0 when the theme does not set it. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The disabled form of the theme's colour for attr: a list's disabled colour, else the colour at android:disabledAlpha. */
    public static int getThemeColorValue(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        ColorStateList list;
        try {
            list = a.getColorStateList(0);
        } finally {
            a.recycle();
        }
        if (list != null && list.isStateful()) {
            return list.getColorForState(new int[]{-android.R.attr.state_enabled}, list.getDefaultColor());
        }
        int color = getThemeColor(context, attr);
        TypedArray alpha = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float disabledAlpha;
        try {
            disabledAlpha = alpha.getFloat(0, 0f);
        } finally {
            alpha.recycle();
        }
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * disabledAlpha) << 24);
    }
}
