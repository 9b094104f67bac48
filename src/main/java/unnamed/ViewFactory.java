package unnamed;

import android.content.Context;

/** The window layout backend: reports the layout of a window's context until disposed. */
public interface ViewFactory {
    void createView(Context context, TaskExecutor executor, ResultConsumer callback);

    void dispose(ResultConsumer callback);
}
