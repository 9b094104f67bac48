// Stand-in for the Dart side's pigeon codec: {"$ref": n} stands for the instance reference to
// instance n (type 128 and n) in both directions.
package io.flutter.embedding.engine;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

import unnamed.PlainCodec;

public final class DartPigeonCodec extends PlainCodec {
    public static final DartPigeonCodec INSTANCE = new DartPigeonCodec();

    public static Map<String, Object> ref(long id) {
        return Collections.singletonMap("$ref", id);
    }

    @Override
    protected void writeValue(ByteArrayOutputStream out, Object value) {
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("$ref")) {
            out.write(128);
            super.writeValue(out, ((Number) ((Map<?, ?>) value).get("$ref")).longValue());
        } else {
            super.writeValue(out, value);
        }
    }

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        return type == (byte) 128 ? ref((Long) readValue(buffer)) : super.readValueOfType(type, buffer);
    }
}
