/*
 * Runs one preferences edit on a mutable snapshot. For preferences.clear it removes the matching
 * entries; otherwise it stores one decoded value under key. create makes a fresh task bound to the
 * snapshot passed in, and invokeSuspend then does the whole edit in a single step.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * The edit of a DataStore write or clear, run on a mutable snapshot; it stores what the
 * SharedPreferences branch of PreferencesCallContinuation stores.
 */
public final class WriteTask extends CoroutineBlock implements TwoArgFunction {
    public final PlatformChannelHandler call;
    public final Set<String> allowList;
    public final String prefix;
    public final String key;
    public final String encoded;
    private PreferencesSnapshot preferences;

    public WriteTask(PlatformChannelHandler call, Set<String> allowList, String prefix, String key, String encoded, Resumable completion) {
        super(2, completion);
        this.call = call;
        this.allowList = allowList;
        this.prefix = prefix;
        this.key = key;
        this.encoded = encoded;
    }

    /**
     * The snapshot arrives here rather than in the constructor, so invokeSuspend needs a task made
     * by create.
     */
    @Override
    public Resumable create(Resumable completion, Object value) {
        WriteTask task = new WriteTask(call, allowList, prefix, key, encoded, completion);
        task.preferences = (PreferencesSnapshot) value;
        return task;
    }

    @Override
    public Object invokeSuspend(Object result) {
        KtSupport.throwOnFailure(result);
        if ("preferences.clear".equals(call.channel)) {
            ArrayList<PreferenceKey> removed = new ArrayList<>();
            for (Map.Entry<PreferenceKey, Object> entry : preferences.asMap().entrySet()) {
                Object value = entry.getValue();
                // Without a key list only entries of the four supported types go.
                boolean supported = value instanceof Boolean || value instanceof Long || value instanceof String || value instanceof Double;
                // With a key list, any matching entry goes whatever its type. Without one, an
                // entry must be of the four types and also pass the key filter.
                if ((allowList != null || supported) && PreferencesCallContinuation.matchesKeyFilter(prefix, entry.getKey().name, allowList)) {
                    removed.add(entry.getKey());
                }
            }
            // Keys are collected first and removed afterwards, so the map is not edited while its
            // entries are being iterated.
            for (PreferenceKey name : removed) {
                preferences.remove(name);
            }
            return UnitValue.INSTANCE;
        }
        if (key == null || encoded == null) {
            Checks.illegalState("Required value was null.");
        }
        PreferenceKey name = new PreferenceKey(key);
        // The first character picks the type. 'b' stores true only for exactly "b1". 'i' parses
        // the rest as a long, so "i42" stores 42L. Anything else is decoded as a whole string. An
        // empty string fails at charAt.
        char kind = encoded.charAt(0);
        if (kind == 'b') {
            preferences.set(name, encoded.equals("b1"));
        } else if (kind == 'i') {
            preferences.set(name, Long.parseLong(encoded.substring(1)));
        } else {
            preferences.set(name, PreferencesStore.decodeValue(encoded));
        }
        return UnitValue.INSTANCE;
    }
}
