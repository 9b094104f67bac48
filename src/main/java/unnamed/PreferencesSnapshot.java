/*
 * Holds preferences in insertion order and converts them to and from the protobuf wire bytes of
 * the file. Parsing gives a frozen snapshot. Callers edit a copy from toMutable, and once freeze
 * is called every set or remove throws. Equality compares only the entries, so two snapshots with
 * the same content are equal whatever their frozen state.
 */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The preferences of a DataStore file: immutable once frozen. On disk it is a PreferenceMap message
 * (map&lt;string, Value&gt; preferences = 1), whose Value is a oneof of boolean 1, float 2,
 * integer 3, long 4, string 5, string set 6 (repeated string strings = 1), double 7, bytes 8.
 */
public final class PreferencesSnapshot {
    private final LinkedHashMap<PreferenceKey, Object> map;
    private boolean frozen;

    public PreferencesSnapshot(Map<PreferenceKey, Object> map, boolean mutable) {
        // The given map is copied, so later changes to the caller's map do not reach this
        // snapshot.
        this.map = new LinkedHashMap<>(map);
        this.frozen = !mutable;
    }

    public Map<PreferenceKey, Object> asMap() {
        // A read-only view over the live map, not a copy, so it shows later set and remove calls.
        return Collections.unmodifiableMap(map);
    }

    public PreferencesSnapshot toMutable() {
        // The copy starts unfrozen and shares no map with this snapshot, so a frozen snapshot
        // stays unchanged.
        return new PreferencesSnapshot(map, true);
    }

    public void set(PreferenceKey key, Object value) {
        checkMutable();
        map.put(key, value);
    }

    public void remove(PreferenceKey key) {
        checkMutable();
        map.remove(key);
    }

    private void checkMutable() {
        if (frozen) {
            Checks.illegalState("Do mutate preferences once returned to DataStore.");
        }
    }

    public void freeze() {
        // Freezing is one-way; no method clears the flag.
        frozen = true;
    }

    @Override
    public boolean equals(Object other) {
        // LinkedHashMap equality ignores order, so the same entries added in another order still
        // compare equal.
        return other instanceof PreferencesSnapshot && map.equals(((PreferencesSnapshot) other).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    public static PreferencesSnapshot parse(InputStream stream) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(stream);
        LinkedHashMap<PreferenceKey, Object> entries = new LinkedHashMap<>();
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            // Tag 10 is field 1 with wire type 2 (1<<3|2), meaning one length-delimited map entry.
            // Any other top-level field is skipped.
            if (tag != 10) {
                in.skipField(tag);
                continue;
            }
            // The limit keeps the entry's inner reads inside its declared length. popLimit brings
            // back the outer limit after the entry.
            int limit = in.pushLimit(in.readRawVarint32());
            // An entry with no key field is stored under the empty name.
            String key = "";
            Object value = null;
            for (int field = in.readTag(); field != 0; field = in.readTag()) {
                // Inside an entry, tag 10 is the key (field 1) and tag 18 is the value message
                // (field 2, 2<<3|2).
                if (field == 10) {
                    key = in.readString();
                } else if (field == 18) {
                    int valueLimit = in.pushLimit(in.readRawVarint32());
                    value = readValue(in);
                    in.popLimit(valueLimit);
                } else {
                    in.skipField(field);
                }
            }
            in.popLimit(limit);
            if (value == null) {
                // An entry with no value, or whose Value set no known field, makes the whole parse
                // fail.
                throw new IOException("Value case is null.");
            }
            // A repeated key overwrites the earlier value but keeps the earlier position.
            entries.put(new PreferenceKey(key), value);
        }
        // false means the parsed snapshot starts frozen.
        return new PreferencesSnapshot(entries, false);
    }

    private static Object readValue(CodedInputStream in) throws IOException {
        Object value = null;
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            // The field number is the tag shifted right by 3. If several oneof fields appear, the
            // last one read wins.
            switch (tag >>> 3) {
                case 1: value = in.readBool(); break;
                case 2: value = in.readFloat(); break;
                case 3: value = in.readInt32(); break;
                case 4: value = in.readInt64(); break;
                case 5: value = in.readString(); break;
                case 6: {
                    Set<String> strings = new LinkedHashSet<>();
                    // A string set is its own length-delimited message, in which each tag 10 is
                    // one string. Duplicate strings collapse in the set.
                    int limit = in.pushLimit(in.readRawVarint32());
                    for (int field = in.readTag(); field != 0; field = in.readTag()) {
                        if (field == 10) {
                            strings.add(in.readString());
                        } else {
                            in.skipField(field);
                        }
                    }
                    in.popLimit(limit);
                    // The set is wrapped read-only, so callers cannot change a stored value in
                    // place.
                    value = Collections.unmodifiableSet(strings);
                    break;
                }
                case 7: value = in.readDouble(); break;
                case 8: value = in.readByteArray(); break;
                default: in.skipField(tag);
            }
        }
        return value;
    }

    public void writeTo(OutputStream stream) throws IOException {
        CodedOutputStream out = CodedOutputStream.newInstance(stream);
        for (Map.Entry<PreferenceKey, Object> entry : map.entrySet()) {
            // Each entry is built in its own buffer first, because the outer field needs its byte
            // length ahead of the bytes. For key "a" and true, the value is 08 01, the entry is 0A
            // 01 61 12 02 08 01, and the output is 0A 07 followed by those seven bytes.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream entryOut = CodedOutputStream.newInstance(bytes);
            entryOut.writeString(1, entry.getKey().name);
            entryOut.writeByteArray(2, valueBytes(entry.getValue()));
            // The coded stream buffers internally, so it is flushed before its bytes are read.
            entryOut.flush();
            out.writeByteArray(1, bytes.toByteArray());
        }
        out.flush();
    }

    private static byte[] valueBytes(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        if (value instanceof Boolean) {
            out.writeBool(1, (Boolean) value);
        } else if (value instanceof Float) {
            out.writeFloat(2, (Float) value);
        } else if (value instanceof Integer) {
            // Integer and Long go to different fields (3 and 4), so the boxed type picks the field
            // on disk.
            out.writeInt32(3, (Integer) value);
        } else if (value instanceof Long) {
            out.writeInt64(4, (Long) value);
        } else if (value instanceof String) {
            out.writeString(5, (String) value);
        } else if (value instanceof Set) {
            ByteArrayOutputStream set = new ByteArrayOutputStream();
            CodedOutputStream setOut = CodedOutputStream.newInstance(set);
            for (Object string : (Set<?>) value) {
                // Every element must be a String, or the cast throws.
                setOut.writeString(1, (String) string);
            }
            setOut.flush();
            out.writeByteArray(6, set.toByteArray());
        } else if (value instanceof Double) {
            out.writeDouble(7, (Double) value);
        } else {
            // Any value not matched above is cast to byte[], so other types throw
            // ClassCastException.
            out.writeByteArray(8, (byte[]) value);
        }
        out.flush();
        return bytes.toByteArray();
    }
}
