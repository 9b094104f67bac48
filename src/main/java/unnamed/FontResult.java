package unnamed;

import android.graphics.Typeface;

/** A font request's outcome: status 0 carries the typeface, any other status is the failure reason. */
public final class FontResult {
    public final Typeface typeface;
    public final int status;

    public FontResult(Typeface typeface, int status) {
        this.typeface = typeface;
        this.status = status;
    }
}
