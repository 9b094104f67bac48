/*
 * Receives an activity result's request code, result code and intent, and returns a boolean.
 */
package unnamed;

import android.content.Intent;

public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
