/*
 * Round-trips values through the standard message codec and checks the JSON codec's refusals. It
 * covers every supported value type, the longer string size forms, typed arrays placed after
 * strings that misalign them, null and empty buffers, and error envelopes that decode into a
 * thrown CodedError. Unencodable objects and malformed buffers must raise IllegalArgumentException
 * rather than yield a value.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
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

    /**
     * Encodes, then decodes, so any mismatch between the two sides shows up as a changed value.
     */
    private static Object roundTrip(Object value) {
        return STANDARD.decodeMessage(STANDARD.encodeMessage(value));
    }

    @Test
    public void standardCodecRoundTripsEveryValueTypeAndRefusesBadInput() {
        // Strings of 300 and 70000 bytes take the two longer size forms.
        List<?> values = Arrays.asList(null, true, false, 1, Long.MAX_VALUE, 3.25, "héllo",
                Map.of("key", Arrays.asList(1, "two"), 7L, 2.5), "x".repeat(300), "y".repeat(70000));
        assertEquals(values, roundTrip(values));
        // A short comes back as the Integer 5, which is why comparing with an int passes.
        assertEquals(5, roundTrip((short) 5));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) roundTrip(new byte[] {1, 2}));
        // The strings before each array shift it off its alignment.
        List<?> arrays = (List<?>) roundTrip(Arrays.asList("a", new int[] {1, -2}, "bc", new long[] {3L}, new double[] {0.5}));
        assertArrayEquals(new int[] {1, -2}, (int[]) arrays.get(1));
        assertArrayEquals(new long[] {3L}, (long[]) arrays.get(3));
        assertArrayEquals(new double[] {0.5}, (double[]) arrays.get(4), 0);
        // A null message encodes to no buffer, and an empty buffer decodes to null.
        assertNull(STANDARD.encodeMessage(null));
        assertNull(STANDARD.decodeMessage(ByteBuffer.allocate(0)));

        // A plain Object has no encoding, the two short buffers aren't accepted as messages, and
        // an encoded list isn't taken as a method call.
        assertThrows(IllegalArgumentException.class, () -> STANDARD.encodeMessage(new Object()));
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeMessage(ByteBuffer.wrap(new byte[] {99})));
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeMessage(ByteBuffer.wrap(new byte[] {0, 0})));
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeMethodCall(STANDARD.encodeMessage(List.of(1, 2))));
    }

    @Test
    public void envelopesCarryErrorsAndRefuseBadInput() throws Exception {
        // Calls and envelopes round-trip in every channel call of the tests (a thrown exception's
        // envelope in SystemChannelsTest); these are the other branches.
        CodedError error = assertThrows(CodedError.class, () -> STANDARD.decodeEnvelope(STANDARD.encodeErrorEnvelope("E", null, new IllegalStateException("boom"))));
        assertTrue(((String) error.details).contains("IllegalStateException: boom"));
        // In the two-string form, the first string becomes the error's message.
        assertEquals("failed", assertThrows(CodedError.class, () -> STANDARD.decodeEnvelope(STANDARD.encodeErrorEnvelope("failed", "trace"))).getMessage());
        assertThrows(IllegalArgumentException.class, () -> STANDARD.decodeEnvelope(ByteBuffer.wrap(new byte[] {2})));
        // JSON with content after its first value is refused, as is an empty array offered as a
        // method call.
        assertThrows(IllegalArgumentException.class, () -> JSON.decodeMessage(ByteBuffer.wrap("[1] 2".getBytes("UTF-8"))));
        assertThrows(IllegalArgumentException.class, () -> JSON.decodeMethodCall(JSON.encodeMessage(new JSONArray())));
    }
}
