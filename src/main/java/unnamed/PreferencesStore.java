package unnamed;

import android.content.Context;

import java.util.HashMap;

/**
 * Serves the preferences calls from SharedPreferences or from a DataStore file. Values travel as
 * text: a kind letter (b, i, d or s), then the value.
 */
public final class PreferencesStore {
    public static final PreferencesStore INSTANCE = new PreferencesStore();

    /** One store per absolute file path; guarded by INSTANCE. */
    public static final HashMap<String, KeyValueStore> stores = new HashMap<>();

    private PreferencesStore() {
    }

    public Object handle(Context context, PlatformChannelHandler call, Resumable completion) {
        boolean useSharedPreferences = !Boolean.TRUE.equals(call.getValue("useDataStore"));
        String name = (String) call.getValue("fileName");
        PreferencesCallContinuation block = new PreferencesCallContinuation(call, useSharedPreferences, context,
                name != null ? name : "FlutterSharedPreferences", completion);
        return Coroutines.withContextIn(EmptyExecutionContext.INSTANCE, block, completion);
    }

    /** The text of a value, or null for a type that does not travel (sets, bytes, null). */
    public static String encodeValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "b1" : "b0";
        }
        if (value instanceof Long || value instanceof Integer) {
            return "i" + value;
        }
        if (value instanceof Double || value instanceof Float) {
            return "d" + ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return "s" + value;
        }
        return null;
    }

    public static String decodeValue(String encoded) {
        return encoded.substring(1);
    }
}
