/*
 * Turns a dead-key press and the next character into one accented character. The pending accent is
 * kept between calls in combiningCharacter, which is 0 when none is pending.
 */
package unnamed;

import android.view.KeyCharacterMap;

/** Combines dead keys with the character that follows them. */
public final class DeadKeyCombiner {
    int combiningCharacter;

    public Character applyCombiningCharacter(int codePoint) {
        char result = (char) codePoint;
        if ((codePoint & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            int plain = codePoint & KeyCharacterMap.COMBINING_ACCENT_MASK;
            // Two dead keys in a row combine into a single pending accent.
            combiningCharacter = combiningCharacter != 0 ? KeyCharacterMap.getDeadChar(combiningCharacter, plain) : plain;
        } else if (combiningCharacter != 0) {
            int combined = KeyCharacterMap.getDeadChar(combiningCharacter, codePoint);
            if (combined > 0) {
                result = (char) combined;
            }
            // The pending accent is cleared whether or not a combination exists; when none does,
            // the plain character is returned.
            combiningCharacter = 0;
        }
        return result;
    }
}
