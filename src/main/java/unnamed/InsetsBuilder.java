/*
 * Builds InsetsCompat values on top of the platform WindowInsets.Builder. Each setter converts
 * InsetValues with toPlatformInsets and passes it to the builder, and build returns the finished
 * WindowInsets wrapped as an InsetsCompat.
 */
package unnamed;

import android.view.WindowInsets;

public class InsetsBuilder extends InsetsBuilderBase {

    public final WindowInsets.Builder builder;

    @Override
    public void setSystemWindowInsets(InsetValues values) {
        builder.setSystemWindowInsets(values.toPlatformInsets());
    }

    @Override
    public void setSystemGestureInsets(InsetValues values) {
        builder.setSystemGestureInsets(values.toPlatformInsets());
    }

    @Override
    public void setStableInsets(InsetValues values) {
        builder.setStableInsets(values.toPlatformInsets());
    }

    @Override
    public void setMandatorySystemGestureInsets(InsetValues values) {
        builder.setMandatorySystemGestureInsets(values.toPlatformInsets());
    }

    @Override
    public void setTappableElementInsets(InsetValues values) {
        builder.setTappableElementInsets(values.toPlatformInsets());
    }

    public InsetsBuilder() {
        builder = InsetsBuilderFactory.create();
    }
    public InsetsBuilder(InsetsCompat source) {
        super(source);
        WindowInsets insets = source.toWindowInsets();
        // Seeds the builder from the source's platform insets when it has them; otherwise it
        // starts empty, as the no-argument constructor does.
        builder = insets != null ? InsetsBuilderFactory.createFrom(insets) : InsetsBuilderFactory.create();
    }

    @Override
    public InsetsCompat build() {
        // Runs before builder.build so that values the base class still holds reach the platform
        // builder. The per-type insets are then copied onto the result.
        applyPendingInsets();
        InsetsCompat insets = InsetsCompat.fromWindowInsets(builder.build(), null);
        insets.impl.setInsetsByType(this.insetsByType);
        return insets;
    }
}
