package unnamed;

import android.content.Context;

public final class StaticPlatformViewFactory implements ViewFactory {
    @Override
    public final void createView(final Context context, final TaskExecutor viewId, ResultConsumer createParams) {
        // Every call gets a LayoutInfo over Defaults.EMPTY; context and viewId are ignored.
        createParams.accept(new LayoutInfo(Defaults.EMPTY));
    }

    @Override
    public final void dispose(ResultConsumer disposeParams) {
        // Nothing to dispose.
    }
}
