/*
 * Holds the JSON message channel "flutter/keyevent", made on the given messenger.
 */
package unnamed;

/** The framework's key event channel. */
public final class KeyEventSender {
    public final ApiChannel messageChannel;

    public KeyEventSender(Messenger messenger) {
        this.messageChannel = new ApiChannel(messenger, "flutter/keyevent", StandardCodec.JSON_CODEC);
    }
}
