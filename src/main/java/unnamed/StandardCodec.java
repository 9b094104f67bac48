/*
 * Turns values, method calls and result envelopes into byte buffers and back, either as
 * little-endian tagged binary or, for type 1, as UTF-8 JSON text. Each public encode or decode
 * method checks type and takes one of the two paths. The binary path writes a tag byte per value
 * through writeValue and reads it back through readValue and readValueOfType, with sizes,
 * alignment padding and numbers handled by the static helpers. Decoders reject leftover bytes or a
 * wrong shape with IllegalArgumentException, and an error envelope becomes a thrown CodedError.
 */
package unnamed;

import android.util.Log;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Message and method codecs. Type 0 is the standard binary codec, 1 the JSON codec, 16 the
 * default back-gesture handler and 23 a background task-queue token; 19 is the pigeon Certificate
 * API and 21 the pigeon CustomViewCallback API.
 */
public class StandardCodec implements ValueCodec, CallHandler {
    /**
     * A shared instance whose type 1 selects the JSON path in every encode and decode method.
     */
    public static final StandardCodec JSON_CODEC = new StandardCodec(1);

    /**
     * Tag bytes written before each binary value; readValueOfType maps each back to a Java value,
     * and any other byte fails as a corrupted message.
     */
    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 7;
    private static final byte BYTE_ARRAY = 8;
    private static final byte INT_ARRAY = 9;
    private static final byte LONG_ARRAY = 10;
    private static final byte DOUBLE_ARRAY = 11;
    private static final byte LIST = 12;
    private static final byte MAP = 13;

    /**
     * Only 1 switches encoding to JSON; every other value, including the handler roles, uses the
     * binary path.
     */
    public final int type;

    public StandardCodec(int type) {
        this.type = type;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and
            // -6 & 0xf is 10, so the byte prints as "ab" in lowercase.
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    @Override
    public void onMethodCall(PlatformChannelHandler call, MethodResult result) {
        // Type 16: the framework's back-gesture calls need no platform work.
        result.success(null);
    }

    public byte[] getEncoded(Certificate certificate) throws CertificateEncodingException {
        return certificate.getEncoded();
    }

    public void onCustomViewHidden(WebChromeClient.CustomViewCallback callback) {
        callback.onCustomViewHidden();
    }

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        if (type == 1) {
            Object wrapped = JSONObject.wrap(message);
            // JSONObject.wrap returns a String unchanged, so it is quoted here to become a JSON
            // string; other wrapped values already print as JSON.
            return encodeText(wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, message);
        return toBuffer(out);
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        // Null and empty buffers both decode to null, matching encodeMessage's null for a null
        // message.
        if (message == null || !message.hasRemaining()) {
            return null;
        }
        if (type == 1) {
            try {
                JSONTokener tokener = new JSONTokener(decodeText(message));
                Object value = tokener.nextValue();
                // Text left after the first JSON value means the message was not a single value,
                // so it is rejected rather than ignored.
                if (tokener.more()) {
                    throw new IllegalArgumentException("Invalid JSON");
                }
                return value;
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON", e);
            }
        }
        // The caller's buffer may be in the default big-endian order while the format is
        // little-endian; the whole buffer must hold exactly one value.
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object value = readValue(message);
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return value;
    }

    public ByteBuffer encodeMethodCall(PlatformChannelHandler call) {
        if (type == 1) {
            try {
                JSONObject map = new JSONObject();
                map.put("method", call.channel);
                // The JSON form is an object with method and args keys; the binary form below is
                // just the method value followed by the arguments value.
                map.put("args", JSONObject.wrap(call.state));
                return encodeMessage(map);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON", e);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeValue(out, call.channel);
        writeValue(out, call.state);
        return toBuffer(out);
    }

    public PlatformChannelHandler decodeMethodCall(ByteBuffer message) {
        if (type == 1) {
            Object json = decodeMessage(message);
            if (json instanceof JSONObject) {
                JSONObject map = (JSONObject) json;
                Object method = map.opt("method");
                if (method instanceof String) {
                    return new PlatformChannelHandler(1, unwrapNull(map.opt("args")), method);
                }
            }
            throw new IllegalArgumentException("Invalid method call: " + json);
        }
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = readValue(message);
        Object arguments = readValue(message);
        // Both values are read before the check, so a method that is not a String, or trailing
        // bytes, fail as corrupted.
        if (method instanceof String && !message.hasRemaining()) {
            return new PlatformChannelHandler(1, arguments, method);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        if (type == 1) {
            // A success is a one-element JSON array, or a 0 byte followed by the value;
            // decodeEnvelope tells it apart from an error by these shapes.
            return encodeMessage(new JSONArray().put(JSONObject.wrap(result)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        writeValue(out, result);
        return toBuffer(out);
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return encodeError(code, message, details, null);
    }

    public ByteBuffer encodeErrorEnvelope(String message, String stacktrace) {
        return encodeError("error", message, null, stacktrace);
    }

    private ByteBuffer encodeError(String code, String message, Object details, String stacktrace) {
        // A Throwable detail is replaced by its stack-trace text, since writeValue throws on a
        // Throwable.
        if (details instanceof Throwable) {
            details = Log.getStackTraceString((Throwable) details);
        }
        if (type == 1) {
            // The JSON error is [code, message, details] with an optional fourth stack trace; the
            // binary error is a 1 byte followed by the same three or four values.
            JSONArray array = new JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details));
            if (stacktrace != null) {
                array.put(stacktrace);
            }
            return encodeMessage(array);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        writeValue(out, code);
        writeValue(out, message);
        writeValue(out, details);
        if (stacktrace != null) {
            writeValue(out, stacktrace);
        }
        return toBuffer(out);
    }

    /** Returns the result of a success envelope, or throws the CodedError of an error envelope. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        if (type == 1) {
            Object json = decodeMessage(envelope);
            if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                // One element is a success; three or more with a String code and a null or String
                // message is an error, and any other array is invalid.
                if (array.length() == 1) {
                    return unwrapNull(array.opt(0));
                }
                if (array.length() >= 3) {
                    Object code = array.opt(0);
                    Object message = unwrapNull(array.opt(1));
                    if (code instanceof String && (message == null || message instanceof String)) {
                        throw new CodedError((String) code, (String) message, unwrapNull(array.opt(2)));
                    }
                }
            }
            throw new IllegalArgumentException("Invalid envelope: " + json);
        }
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        // Flag 0 with bytes after the result, an unknown flag, or an error with mistyped fields
        // all fall through to the corrupted-envelope exception.
        if (flag == 0) {
            Object result = readValue(envelope);
            if (!envelope.hasRemaining()) {
                return result;
            }
        } else if (flag == 1) {
            Object code = readValue(envelope);
            Object message = readValue(envelope);
            Object details = readValue(envelope);
            // A handler that threw adds its stack trace, which is read and dropped, as Dart does.
            Object stacktrace = envelope.hasRemaining() ? readValue(envelope) : null;
            if (code instanceof String && (message == null || message instanceof String)
                    && (stacktrace == null || stacktrace instanceof String) && !envelope.hasRemaining()) {
                throw new CodedError((String) code, (String) message, details);
            }
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    protected void writeValue(ByteArrayOutputStream out, Object value) {
        // JSONObject.NULL is written as a plain null so values decoded by the JSON path can be
        // re-encoded in binary.
        if (value == null || value.equals(JSONObject.NULL)) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(INT);
            writeInt(out, ((Number) value).intValue());
        } else if (value instanceof Long) {
            out.write(LONG);
            writeLong(out, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            out.write(DOUBLE);
            writeAlignment(out, 8);
            writeLong(out, Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof CharSequence) {
            out.write(STRING);
            // The size prefix counts UTF-8 bytes, not chars: "é" has length 1 but is written with
            // size 2.
            writeBytes(out, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(BYTE_ARRAY);
            writeBytes(out, (byte[]) value);
        } else if (value instanceof int[]) {
            int[] array = (int[]) value;
            out.write(INT_ARRAY);
            // The element count comes before the padding, so the reader takes the size from the
            // bytes after the tag and then skips to the same boundary.
            writeSize(out, array.length);
            writeAlignment(out, 4);
            for (int n : array) {
                writeInt(out, n);
            }
        } else if (value instanceof long[]) {
            long[] array = (long[]) value;
            out.write(LONG_ARRAY);
            writeSize(out, array.length);
            writeAlignment(out, 8);
            for (long n : array) {
                writeLong(out, n);
            }
        } else if (value instanceof double[]) {
            double[] array = (double[]) value;
            out.write(DOUBLE_ARRAY);
            writeSize(out, array.length);
            writeAlignment(out, 8);
            for (double d : array) {
                writeLong(out, Double.doubleToLongBits(d));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.write(LIST);
            writeSize(out, list.size());
            for (Object element : list) {
                writeValue(out, element);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write(MAP);
            writeSize(out, map.size());
            // Entries go out in the map's own iteration order; readValueOfType rebuilds them into
            // a HashMap, so that order is not kept.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    protected Object readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return readValueOfType(buffer.get(), buffer);
    }

    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                // Multi-byte reads use the buffer's order, which each decode entry point sets to
                // little-endian first.
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                readAlignment(buffer, 8);
                return buffer.getDouble();
            case STRING:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTE_ARRAY:
                return readBytes(buffer);
            case INT_ARRAY: {
                int[] array = new int[readSize(buffer)];
                readAlignment(buffer, 4);
                // The view buffer starts at the current position but does not move it, so the
                // position is advanced by hand: three ints move it 12 bytes.
                buffer.asIntBuffer().get(array);
                buffer.position(buffer.position() + 4 * array.length);
                return array;
            }
            case LONG_ARRAY: {
                long[] array = new long[readSize(buffer)];
                readAlignment(buffer, 8);
                buffer.asLongBuffer().get(array);
                buffer.position(buffer.position() + 8 * array.length);
                return array;
            }
            case DOUBLE_ARRAY: {
                double[] array = new double[readSize(buffer)];
                readAlignment(buffer, 8);
                buffer.asDoubleBuffer().get(array);
                buffer.position(buffer.position() + 8 * array.length);
                return array;
            }
            case LIST: {
                int size = readSize(buffer);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    // Java evaluates arguments left to right, so each entry's key is read before
                    // its value, matching the write order.
                    map.put(readValue(buffer), readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    protected static void writeSize(ByteArrayOutputStream out, int size) {
        // Sizes under 254 take one byte; 254 marks a two-byte size and 255 a four-byte size. For
        // 300 the bytes are 254, 0x2C, 0x01, since write keeps only the low eight bits of each
        // int.
        if (size < 254) {
            out.write(size);
        } else if (size <= 0xffff) {
            out.write(254);
            out.write(size);
            out.write(size >>> 8);
        } else {
            out.write(255);
            writeInt(out, size);
        }
    }

    protected static int readSize(ByteBuffer buffer) {
        // Masking makes the byte unsigned, so 254 and 255 are seen as markers rather than -2 and
        // -1; getChar reads the two-byte size as an unsigned 16-bit value.
        int value = buffer.get() & 0xff;
        if (value < 254) {
            return value;
        }
        return value == 254 ? buffer.getChar() : buffer.getInt();
    }

    protected static void writeAlignment(ByteArrayOutputStream out, int alignment) {
        // Padding is measured from the start of the output, envelope flag byte included; with 5
        // bytes written and alignment 8, three zero bytes are added.
        int mod = out.size() % alignment;
        if (mod != 0) {
            for (int i = 0; i < alignment - mod; i++) {
                out.write(0);
            }
        }
    }

    private static void readAlignment(ByteBuffer buffer, int alignment) {
        // Measured from index 0 of the buffer, so it matches the writer's padding only when the
        // message begins at a position that is a multiple of 8.
        int mod = buffer.position() % alignment;
        if (mod != 0) {
            buffer.position(buffer.position() + alignment - mod);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            // Lowest byte first: 0x01020304 is written as 04 03 02 01.
            out.write(value >>> (8 * i));
        }
    }

    private static void writeLong(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 8; i++) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) {
        writeSize(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[readSize(buffer)];
        // Throws BufferUnderflowException when fewer bytes remain than the size claims.
        buffer.get(bytes);
        return bytes;
    }

    private static ByteBuffer toBuffer(ByteArrayOutputStream out) {
        return ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer encodeText(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeText(ByteBuffer buffer) {
        // Reads every remaining byte; the JSON path has no framing, so the whole rest of the
        // buffer is one text.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Object unwrapNull(Object value) {
        // The JSON library stands for null with JSONObject.NULL; callers get a Java null instead.
        return value == JSONObject.NULL ? null : value;
    }
}
