package unnamed;

import android.view.KeyEvent;

/** One responder of the keyboard manager; answers the callback exactly once per event. */
public interface KeyResponder {
    void handleKeyEvent(KeyEvent event, KeyResponseCallback callback);
}
