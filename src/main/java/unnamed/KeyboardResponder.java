/*
 * Turns key down and up events into little-endian key data packets on "flutter/keydata".
 * pressedKeys maps each held physical key to its logical key: a down adds an entry and an up
 * removes it. This lets a down on a held key be sent as a repeat and an up without a down be
 * dropped. Dart's reply reaches the callback through a ReplyAdapter.
 */
package unnamed;

import android.view.KeyEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Sends key events as key data packets on "flutter/keydata" and tracks the pressed keys. */
public final class KeyboardResponder implements KeyResponder {
    /**
     * Ids are put into this plane with a bitwise OR: key code 29 gives 0x110000001D.
     */
    private static final long ANDROID_PLANE = 0x1100000000L;

    public final HashMap<Long, Long> pressedKeys = new HashMap<>();
    private final Messenger messenger;

    public KeyboardResponder(Messenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void handleKeyEvent(KeyEvent event, KeyResponseCallback callback) {
        // The scan code is used when it is nonzero, and the key code otherwise.
        long physical = (event.getScanCode() != 0 ? event.getScanCode() : event.getKeyCode()) | ANDROID_PLANE;
        long logical = event.getKeyCode() | ANDROID_PLANE;
        long type;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Packet types: 0 for a first down, 2 for a down on a key already held, 1 for an up.
            type = pressedKeys.containsKey(physical) ? 2 : 0;
            pressedKeys.put(physical, logical);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // An up with no recorded down is answered as handled and not sent.
            if (pressedKeys.remove(physical) == null) {
                callback.onKeyEventHandled(true);
                return;
            }
            type = 1;
        } else {
            // Any other action is reported unhandled without a packet.
            callback.onKeyEventHandled(false);
            return;
        }
        int unicode = event.getUnicodeChar();
        byte[] character = unicode == 0 ? new byte[0] : new String(Character.toChars(unicode)).getBytes(StandardCharsets.UTF_8);
        // Seven 8-byte fields plus the character bytes, so "a" gives a 57-byte packet.
        ByteBuffer packet = ByteBuffer.allocate(7 * 8 + character.length).order(ByteOrder.LITTLE_ENDIAN);
        // Event time in milliseconds times 1000 gives microseconds.
        packet.putLong(character.length).putLong(event.getEventTime() * 1000).putLong(type)
                .putLong(physical).putLong(logical).putLong(0).putLong(0).put(character);
        // Flipping sets the limit to the written length, so the receiver reads from the start.
        packet.flip();
        messenger.send("flutter/keydata", packet, new ReplyAdapter(3, callback));
    }
}
