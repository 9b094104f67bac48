/*
 * Receives whether one responder handled a key event.
 */
package unnamed;

public interface KeyResponseCallback {
    void onKeyEventHandled(boolean handled);
}
