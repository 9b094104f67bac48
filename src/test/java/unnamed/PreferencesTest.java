/*
 * Exercises the preferences methods of the com.abandoft.base_kit channel through an AppHarness,
 * against the shared-preferences backend and, when useDataStore is passed, a file-backed store.
 * Values travel as strings whose first letter gives their type (b, i, s, d). writeReadClear runs
 * one write, filtered read and clear sequence for whichever backend its extra arguments choose.
 * The other tests check persistence across a fresh store, a corrupt store file, rejected input,
 * and how stored Java types map onto the letters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.args;

import com.brinerex.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own harness and activity.
     */
    private final AppHarness app = new AppHarness();
    private final MainActivity activity = app.activity;

    /**
     * Sends one call and returns its success result; args turns the alternating keys and values
     * into the argument map.
     */
    private Object call(String method, Object... keysAndValues) throws InterruptedException {
        return app.call("com.abandoft.base_kit", method, args(keysAndValues));
    }

    /**
     * Expects the call to fail and returns only its error code.
     */
    private String errorCode(String method, Object... keysAndValues) {
        return app.error("com.abandoft.base_kit", method, args(keysAndValues)).code;
    }

    /** Writes, reads and clears through one backend: the extra arguments choose it. */
    private void writeReadClear(Object... backend) throws Exception {
        // Three keys share the flutter. prefix and one does not, so the prefix filtering can be
        // seen.
        Object[][] writes = {{"flutter.flag", "b1"}, {"flutter.count", "i42"}, {"flutter.name", "sAda"}, {"other.kept", "sYes"}};
        for (Object[] write : writes) {
            assertNull(call("preferences.write", concat(backend, "key", write[0], "value", write[1])));
        }
        assertEquals(args("flutter.flag", "b1", "flutter.count", "i42", "flutter.name", "sAda"),
                call("preferences.read", concat(backend, "keyPrefix", "flutter.")));
        // With both keys and keyPrefix, only listed keys that also carry the prefix come back:
        // other.kept is listed but dropped.
        assertEquals(args("flutter.count", "i42"), call("preferences.read",
                concat(backend, "keyPrefix", "flutter.", "keys", Arrays.asList("flutter.count", "other.kept"))));
        // Clearing with a key list removes only flutter.name and leaves the other prefixed keys in
        // place.
        assertNull(call("preferences.clear", concat(backend, "keyPrefix", "flutter.", "keys", Arrays.asList("flutter.name"))));
        // An empty prefix matches every key.
        assertEquals(args("flutter.flag", "b1", "flutter.count", "i42", "other.kept", "sYes"),
                call("preferences.read", concat(backend, "keyPrefix", "")));
        // A clear with only a prefix removes every flutter. key but leaves other.kept.
        assertNull(call("preferences.clear", concat(backend, "keyPrefix", "flutter.")));
        assertEquals(args("other.kept", "sYes"), call("preferences.read", concat(backend, "keyPrefix", "")));
    }

    /**
     * Appends b after a in a new array, so the backend choice comes first and the call's own pairs
     * follow it.
     */
    private static Object[] concat(Object[] a, Object... b) {
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void sharedPreferencesWriteReadAndClear() throws Exception {
        writeReadClear();
        // The shared-preferences backend keeps entries in the FlutterSharedPreferences file
        // without the type letter, so sYes is stored as Yes.
        assertEquals("Yes", activity.getSharedPreferences("FlutterSharedPreferences", 0).getString("other.kept", null));
    }

    @Test
    public void dataStoreFileWriteReadAndClearSurviveANewStore() throws Exception {
        writeReadClear("useDataStore", true, "fileName", "settings");
        assertNull(call("preferences.write", "useDataStore", true, "fileName", "settings", "key", "flutter.on", "value", "b1"));
        // The store file sits under datastore/ in the files directory, named after fileName with a
        // .preferences_pb suffix.
        assertTrue(new File(activity.getFilesDir(), "datastore/settings.preferences_pb").isFile());
        // Emptying the cached stores under the same lock the store class holds makes the next read
        // open a new store from the file.
        synchronized (PreferencesStore.INSTANCE) {
            PreferencesStore.stores.clear();
        }
        assertEquals(args("flutter.on", "b1", "other.kept", "sYes"),
                call("preferences.read", "useDataStore", true, "fileName", "settings", "keyPrefix", ""));
    }

    @Test
    public void corruptDataStoreFileAnswersAnError() throws Exception {
        File file = new File(activity.getFilesDir(), "datastore/broken.preferences_pb");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // These bytes don't parse as a store file, so the read answers the base_kit error
            // instead of an empty map.
            out.write(new byte[] {10, 50, 1});
        }
        assertEquals("base_kit", errorCode("preferences.read", "useDataStore", true, "fileName", "broken", "keyPrefix", ""));
    }

    @Test
    public void badInputAnswersErrors() throws Exception {
        for (Object[] backend : new Object[][] {{}, {"useDataStore", true}}) {
            // A missing key, a missing value and an i value that isn't a number each fail, for
            // both backends.
            assertEquals("base_kit", errorCode("preferences.write", concat(backend, "value", "b1")));
            assertEquals("base_kit", errorCode("preferences.write", concat(backend, "key", "flutter.x")));
            assertEquals("base_kit", errorCode("preferences.write", concat(backend, "key", "flutter.x", "value", "inot-a-number")));
            // None of the failed writes stored anything.
            assertEquals(args(), call("preferences.read", concat(backend, "keyPrefix", "")));
        }
    }

    @Test
    public void valueEncoding() throws Exception {
        // Ints and floats come only from the file itself; a set does not travel.
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putInt("i", 7).putFloat("f", 0.25f)
                .putStringSet("set", Set.of("x")).commit();
        // The putInt and putFloat entries come back as i7 and d0.25, and the string set is left
        // out.
        assertEquals(args("i", "i7", "f", "d0.25"), call("preferences.read", "keyPrefix", "", "keys", Arrays.asList("i", "f", "set")));
        for (Object[] backend : new Object[][] {{}, {"useDataStore", true}}) {
            // Any b other than b1 is false, and d travels back as a string.
            call("preferences.write", concat(backend, "key", "b", "value", "bx"));
            call("preferences.write", concat(backend, "key", "d", "value", "d1.5"));
            assertEquals(args("b", "b0", "d", "s1.5"), call("preferences.read", concat(backend, "keyPrefix", "")));
        }
    }
}
