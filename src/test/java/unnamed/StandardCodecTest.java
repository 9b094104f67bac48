package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandardCodecTest {
    private static final StandardCodec STANDARD = MethodCodecs.STANDARD;

    @Test
    public void standardCodecRoundTripsEveryValueType() {
        Map<Object, Object> map = new HashMap<>();
        map.put("key", Arrays.asList(1, "two", null));
        map.put(7L, 2.5);
        List<?> values = Arrays.asList(null, true, false, 1, Long.MAX_VALUE, 3.25, "héllo", map,
                "x".repeat(300), "y".repeat(70000));
        assertEquals(values, STANDARD.decodeMessage(STANDARD.encodeMessage(values)));
        assertEquals(5, STANDARD.decodeMessage(STANDARD.encodeMessage((short) 5)));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) STANDARD.decodeMessage(STANDARD.encodeMessage(new byte[] {1, 2})));
        List<?> arrays = (List<?>) STANDARD.decodeMessage(STANDARD.encodeMessage(Arrays.asList(
                "a", new int[] {1, -2}, "bc", new long[] {3L}, new double[] {0.5})));
        assertArrayEquals(new int[] {1, -2}, (int[]) arrays.get(1));
        assertArrayEquals(new long[] {3L}, (long[]) arrays.get(3));
        assertArrayEquals(new double[] {0.5}, (double[]) arrays.get(4), 0);
        assertNull(STANDARD.encodeMessage(null));
        assertNull(STANDARD.decodeMessage(ByteBuffer.allocate(0)));
    }

    @Test
    public void standardCodecRefusesBadInput() {
        assertThrows(IllegalArgumentException.class, () -> STANDARD.encodeMessage(new Object()));
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeMessage(ByteBuffer.wrap(new byte[] {99})));
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeMessage(ByteBuffer.wrap(new byte[] {0, 0})));
        ByteBuffer notACall = STANDARD.encodeMessage(Arrays.asList(1, 2));
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeMethodCall(notACall));
    }

    @Test
    public void standardMethodCallsAndEnvelopes() {
        Map<String, Object> args = new HashMap<>();
        args.put("path", "/x");
        PlatformChannelHandler call = STANDARD.decodeMethodCall(STANDARD.encodeMethodCall(new PlatformChannelHandler(1, args, "install")));
        assertEquals("install", call.channel);
        assertEquals("/x", call.getValue("path"));
        assertEquals(Arrays.asList(1L), STANDARD.decodeEnvelope(STANDARD.encodeSuccessEnvelope(Arrays.asList(1L))));
        CodedError error = assertThrows(CodedError.class,
                () -> STANDARD.decodeEnvelope(STANDARD.encodeErrorEnvelope("CODE", "message", 42)));
        assertEquals("CODE", error.code);
        assertEquals("message", error.getMessage());
        assertEquals(42, error.details);
        ByteBuffer withTrace = STANDARD.encodeErrorEnvelope("failed", "trace");
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeEnvelope(withTrace));
        CodedError thrown = assertThrows(CodedError.class,
                () -> STANDARD.decodeEnvelope(STANDARD.encodeErrorEnvelope("E", null, new IllegalStateException("boom"))));
        assertTrue(((String) thrown.details).contains("IllegalStateException: boom"));
    }

    @Test
    public void jsonCodecMethodCallsAndEnvelopes() throws Exception {
        StandardCodec json = StandardCodec.JSON_CODEC;
        Map<String, Object> args = new HashMap<>();
        args.put("list", Arrays.asList(1, "a"));
        args.put("none", null);
        PlatformChannelHandler call = json.decodeMethodCall(json.encodeMethodCall(new PlatformChannelHandler(1, args, "m")));
        assertEquals("m", call.channel);
        assertEquals("[1,\"a\"]", call.getValue("list").toString());
        assertEquals(JSONObject.NULL, call.getValue("none"));
        assertEquals("\"text\"", new String(json.encodeMessage("text").array(), "UTF-8"));
        assertEquals(3, json.decodeEnvelope(json.encodeSuccessEnvelope(3)));
        CodedError error = assertThrows(CodedError.class,
                () -> json.decodeEnvelope(json.encodeErrorEnvelope("E", "bad", null)));
        assertEquals("E", error.code);
        assertNull(error.details);
        assertThrows(IllegalArgumentException.class, () -> json.decodeMessage(ByteBuffer.wrap("[1] 2".getBytes("UTF-8"))));
        assertThrows(IllegalArgumentException.class, () -> json.decodeMethodCall(json.encodeMessage(new JSONArray())));
    }

    @Test
    public void methodChannelAnswersErrorsAsEnvelopes() {
        Messenger app = new Messenger();
        Messenger dart = new Messenger();
        app.peer = dart;
        dart.peer = app;
        new NamedChannel(app, "c").setHandler((call, result) -> {
            if (call.channel.equals("throw")) {
                throw new IllegalStateException("broken");
            }
            result.error("BAD", "no", null);
        });
        ByteBuffer[] replies = new ByteBuffer[2];
        dart.send("c", STANDARD.encodeMethodCall(new PlatformChannelHandler(1, null, "refuse")), r -> replies[0] = r);
        dart.send("c", STANDARD.encodeMethodCall(new PlatformChannelHandler(1, null, "throw")), r -> replies[1] = r);
        assertEquals("BAD", assertThrows(CodedError.class, () -> STANDARD.decodeEnvelope(replies[0])).code);
        assertEquals(1, replies[1].get());
        assertEquals("error", STANDARD.readValue(replies[1]));
        assertEquals("broken", STANDARD.readValue(replies[1]));
    }
}
