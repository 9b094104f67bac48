package unnamed;

import android.view.View;

/** A view the host shows inside the Flutter UI: created by a platform view factory, disposed once. */
public interface ManagedView {
    View getView();

    void dispose();
}
