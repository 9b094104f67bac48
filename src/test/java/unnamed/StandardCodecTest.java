package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandardCodecTest {
    private static final StandardCodec STANDARD = MethodCodecs.STANDARD;
    private static final StandardCodec JSON = StandardCodec.JSON_CODEC;

    private static Object roundTrip(Object value) {
        return STANDARD.decodeMessage(STANDARD.encodeMessage(value));
    }

    @Test
    public void standardCodecRoundTripsEveryValueTypeAndRefusesBadInput() {
        // Strings of 300 and 70000 bytes take the two longer size forms.
        List<?> values = Arrays.asList(null, true, false, 1, Long.MAX_VALUE, 3.25, "héllo",
                Map.of("key", Arrays.asList(1, "two"), 7L, 2.5), "x".repeat(300), "y".repeat(70000));
        assertEquals(values, roundTrip(values));
        assertEquals(5, roundTrip((short) 5));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) roundTrip(new byte[] {1, 2}));
        // The strings before each array shift it off its alignment.
        List<?> arrays = (List<?>) roundTrip(Arrays.asList("a", new int[] {1, -2}, "bc", new long[] {3L}, new double[] {0.5}));
        assertArrayEquals(new int[] {1, -2}, (int[]) arrays.get(1));
        assertArrayEquals(new long[] {3L}, (long[]) arrays.get(3));
        assertArrayEquals(new double[] {0.5}, (double[]) arrays.get(4), 0);
        assertNull(STANDARD.encodeMessage(null));
        assertNull(STANDARD.decodeMessage(ByteBuffer.allocate(0)));

        assertThrows(IllegalArgumentException.class, () -> STANDARD.encodeMessage(new Object()));
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeMessage(ByteBuffer.wrap(new byte[] {99})));
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeMessage(ByteBuffer.wrap(new byte[] {0, 0})));
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeMethodCall(STANDARD.encodeMessage(List.of(1, 2))));
    }

    @Test
    public void methodCallsAndEnvelopesOfBothCodecs() throws Exception {
        PlatformChannelHandler call = STANDARD.decodeMethodCall(STANDARD.encodeMethodCall(new PlatformChannelHandler(1, Map.of("path", "/x"), "install")));
        assertEquals("install", call.channel);
        assertEquals("/x", call.getValue("path"));
        assertEquals(List.of(1L), STANDARD.decodeEnvelope(STANDARD.encodeSuccessEnvelope(List.of(1L))));
        CodedError error = assertThrows(CodedError.class, () -> STANDARD.decodeEnvelope(STANDARD.encodeErrorEnvelope("CODE", "message", 42)));
        assertEquals("CODE message 42", error.code + " " + error.getMessage() + " " + error.details);
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeEnvelope(STANDARD.encodeErrorEnvelope("failed", "trace")));
        error = assertThrows(CodedError.class, () -> STANDARD.decodeEnvelope(STANDARD.encodeErrorEnvelope("E", null, new IllegalStateException("boom"))));
        assertTrue(((String) error.details).contains("IllegalStateException: boom"));

        call = JSON.decodeMethodCall(JSON.encodeMethodCall(new PlatformChannelHandler(1, Collections.singletonMap("list", Arrays.asList(1, null)), "m")));
        assertEquals("m", call.channel);
        assertEquals("[1,null]", call.getValue("list").toString());
        assertEquals("\"text\"", new String(JSON.encodeMessage("text").array(), "UTF-8"));
        assertEquals(3, JSON.decodeEnvelope(JSON.encodeSuccessEnvelope(3)));
        error = assertThrows(CodedError.class, () -> JSON.decodeEnvelope(JSON.encodeErrorEnvelope("E", "bad", null)));
        assertEquals("E", error.code);
        assertNull(error.details);
        assertThrows(IllegalArgumentException.class, () -> JSON.decodeMessage(ByteBuffer.wrap("[1] 2".getBytes("UTF-8"))));
        assertThrows(IllegalArgumentException.class, () -> JSON.decodeMethodCall(JSON.encodeMessage(new JSONArray())));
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
        // A thrown exception answers an error envelope with its stack trace.
        assertEquals(1, replies[1].get());
        assertEquals("error", STANDARD.readValue(replies[1]));
        assertEquals("broken", STANDARD.readValue(replies[1]));
    }
}
