package unnamed;

import android.content.Context;

public final class StaticPlatformViewFactory implements ViewFactory {
    @Override
    public final void createView(final Context context, final TaskExecutor executor, ResultConsumer callback) {
        // Every call gets a LayoutInfo over Defaults.EMPTY; context and executor are ignored.
        callback.accept(new LayoutInfo(Defaults.EMPTY));
    }

    @Override
    public final void dispose(ResultConsumer callback) {
        // Nothing to dispose.
    }
}
