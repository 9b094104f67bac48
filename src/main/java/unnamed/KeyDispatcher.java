package unnamed;

import android.view.KeyEvent;
import android.view.PointerIcon;

/** The host view's side of the keyboard manager and the mouse cursor plugin. */
public interface KeyDispatcher {
    void redispatch(KeyEvent event);

    PointerIcon getSystemPointerIcon(int type);

    void setPointerIcon(PointerIcon icon);
}
